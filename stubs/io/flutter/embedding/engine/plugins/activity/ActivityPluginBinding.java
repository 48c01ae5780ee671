// Stand-in for the Flutter engine.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
  private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    resultListeners.add(listener);
  }

  public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    permissionListeners.add(listener);
  }

  /**
   * These are test entry points: Flutter's binding is an interface without these dispatch methods,
   * and its engine delivers results to the listeners itself.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return resultListeners.stream().anyMatch(l -> l.onActivityResult(requestCode, resultCode, data));
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    return permissionListeners.stream()
        .anyMatch(l -> l.onRequestPermissionsResult(requestCode, permissions, grantResults));
  }
}
