/*
 * Routes calls on the location_request channel to one LocationHandler, which is created when the
 * engine attaches. That handler is registered with the activity binding so the results of the
 * activities and permission requests it starts come back to it. The engine must attach first,
 * because onAttachedToActivity uses the handler. Unknown methods answer notImplemented.
 */
package location.request;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Bridges the "location_request" channel to LocationHandler and hands it the host's activity. */
public final class LocationRequestPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
  private LocationHandler handler;
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    handler = new LocationHandler();
    channel = new MethodChannel(binding.getBinaryMessenger(), "location_request");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Only the channel is released; the handler keeps its activity and its listener registrations.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    handler.setActivity(binding.getActivity());
    // The tests show the settings dialog coming back as activity result 777 and the permission
    // request as code 7777.
    binding.addActivityResultListener(handler);
    binding.addRequestPermissionsResultListener(handler);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if ("checkLocationSettings".equals(call.method)) {
      handler.checkLocationSettings(result);
    } else if ("requestPermissions".equals(call.method)) {
      handler.requestPermissions(result);
    } else {
      result.notImplemented();
    }
  }
}
