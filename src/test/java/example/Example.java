/*
 * Plays the Flutter host in a Robolectric test. It builds a real Activity and wires both plugins
 * to one messenger and one activity binding. Callers then send channel calls and feed back
 * activity and permission results as the system would. Each answer is kept as text in reply for
 * PluginsTest to read. checkLocationSettings fakes Play services with a chosen status code, and
 * run drives every channel method once using the paths in the "image" and "video" system
 * properties.
 */
package example;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.google.android.gms.location.LocationSettingsStatusCodes.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import gallery.saver.GallerySaverPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import location.request.LocationRequestPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start (see the README), doing the Flutter host's part; the tests share it. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Fine before coarse is the order the permission request must use, as PluginsTest checks with
   * assertArrayEquals.
   */
  static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
  /**
   * setup() takes the activity through create, start and resume, so it can launch the settings
   * dialog and request permissions.
   */
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Tests call this binding's onActivityResult and onRequestPermissionsResult to deliver what the
   * system would after a dialog or permission prompt.
   */
  final ActivityPluginBinding binding = new ActivityPluginBinding(activity);
  private final BinaryMessenger messenger = new BinaryMessenger();
  String reply;

  public Example() {
    FlutterPlugin.FlutterPluginBinding engine =
        new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
    // The location plugin must attach to the engine before the activity, because the activity step
    // uses the handler the engine step creates.
    new GallerySaverPlugin().onAttachedToEngine(engine);
    LocationRequestPlugin location = new LocationRequestPlugin();
    location.onAttachedToEngine(engine);
    location.onAttachedToActivity(binding);
  }

  /** Prints the reply and keeps it in reply. */
  void send(String channel, String method, Map<String, ?> arguments) {
    // Cleared first so that a call answered only later, such as one waiting on a dialog, leaves
    // reply null.
    reply = null;
    // Every Result method lands in this default answer, so success, error and notImplemented all
    // become text; for example, success("/s/Pictures/a.jpg") gives "saveImageToGallery: success
    // [/s/Pictures/a.jpg]".
    messenger.send(channel, new MethodCall(method, arguments), mock(MethodChannel.Result.class, answer -> {
      reply = method + ": " + answer.getMethod().getName() + " " + Arrays.toString(answer.getArguments());
      System.out.println(reply);
      return null;
    }));
  }

  /** Play services' answer, which comes from the device, is the status given. */
  void checkLocationSettings(int status) {
    PendingIntent dialog = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    SettingsClient client = mock(SettingsClient.class);
    // SUCCESS completes the task. Any other status fails it with a ResolvableApiException that
    // carries the dialog. The tests expect RESOLUTION_REQUIRED to launch that dialog and
    // SETTINGS_CHANGE_UNAVAILABLE to answer false.
    when(client.checkLocationSettings(any())).thenReturn(status == SUCCESS ? Tasks.forResult(null)
        : Tasks.forException(new ResolvableApiException(new Status(status, null, dialog))));
    try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class)) {
      services.when(() -> LocationServices.getSettingsClient(activity)).thenReturn(client);
      send("location_request", "checkLocationSettings", null);
      // Task listeners run on the paused main looper, so idling it is what delivers the reply or
      // launches the dialog before the static mock closes.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void run() throws Exception {
    File image = new File(System.getProperty("image"));
    // Drops only the last extension, so cat.png gives cat.
    String name = image.getName().replaceFirst("\\.[^.]*$", "");
    byte[] bytes = Files.readAllBytes(image.toPath());
    send("flutter_gallery_saver", "saveImageToGallery", Map.of("imageBytes", bytes, "quality", 90, "name", name));
    send("flutter_gallery_saver", "saveImageToGalleryForUrl", Map.of("file", image.getPath()));
    send("flutter_gallery_saver", "saveVideoToGallery", Map.of("file", System.getProperty("video")));
    // The next line answers the dialog with code 777 and RESULT_OK; in the same way, 7777 answers
    // the permission request.
    checkLocationSettings(RESOLUTION_REQUIRED);
    binding.onActivityResult(777, Activity.RESULT_OK, null);
    send("location_request", "requestPermissions", null);
    binding.onRequestPermissionsResult(7777, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
  }
}
