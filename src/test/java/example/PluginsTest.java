/*
 * Checks both plugins end to end through a fresh Example host per test. Gallery calls must write
 * the expected file in Pictures or Movies, register it with the media scanner, and answer with its
 * path or with an error. Location calls must answer either at once or only after the matching
 * activity or permission result arrives. The assertions read host.reply, which stays null while a
 * call is still waiting.
 */
package example;

import static android.content.pm.PackageManager.*;
import static com.google.android.gms.location.LocationSettingsStatusCodes.*;
import static example.Example.LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  private final Example host = new Example();

  /**
   * Sends a gallery call, takes the path out of a reply such as "saveVideoToGallery: success
   * [/s/Movies/clip.mp4]", and checks that the media scanner got that path. An error reply doesn't
   * match the pattern, so the whole reply fails the scan check.
   */
  private File saved(String method, Map<String, ?> arguments) {
    host.send("flutter_gallery_saver", method, arguments);
    String path = host.reply.replaceFirst(method + ": success \\[(.*)]", "$1");
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    return new File(path);
  }

  @Test
  public void savesImageBytesAsJpegInPictures() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A PNG input shows that the saver re-encodes to JPEG rather than copying the bytes.
    Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    File file = saved("saveImageToGallery", Map.of("imageBytes", png.toByteArray(), "quality", 80, "name", "photo"));
    assertTrue(file.getPath().endsWith("/Pictures/photo.jpg"));
    // JPEG data starts with the bytes FF D8, so byte 1 tells the format.
    assertEquals((byte) 0xD8, Files.readAllBytes(file.toPath())[1]);
    Bitmap saved = BitmapFactory.decodeFile(file.getPath());
    assertEquals(30, saved.getWidth());
    assertEquals(20, saved.getHeight());
  }

  @Test
  public void copiesImageAndVideoFilesOrAnswersError() throws Exception {
    File video = new File(host.activity.getCacheDir(), "clip.mp4");
    Files.write(video.toPath(), new byte[]{4, 5, 6});
    // An .mp4 sent through the image call keeps its name and lands in Pictures, so no type check
    // is made.
    File image = saved("saveImageToGalleryForUrl", Map.of("file", video.getPath()));
    File copy = saved("saveVideoToGallery", Map.of("file", video.getPath()));
    assertTrue(image.getPath().endsWith("/Pictures/clip.mp4"));
    assertTrue(copy.getPath().endsWith("/Movies/clip.mp4"));
    assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(copy.toPath()));

    // A missing file fails when it is opened, and the error message begins with its path.
    host.send("flutter_gallery_saver", "saveVideoToGallery", Map.of("file", "/no/clip.mp4"));
    assertTrue(host.reply.startsWith("saveVideoToGallery: error [SAVE_ERROR, /no/clip.mp4"));
    host.send("flutter_gallery_saver", "saveAudioToGallery", Map.of());
    assertEquals("saveAudioToGallery: notImplemented []", host.reply);
  }

  @Test
  public void checksLocationSettingsThroughPlayServicesAndItsDialog() {
    host.checkLocationSettings(SUCCESS);
    assertEquals("checkLocationSettings: success [true]", host.reply);
    host.checkLocationSettings(SETTINGS_CHANGE_UNAVAILABLE);
    assertEquals("checkLocationSettings: success [false]", host.reply);

    // RESOLUTION_REQUIRED launches the dialog with request code 777 and leaves the call unanswered
    // until the dialog's result arrives.
    host.checkLocationSettings(RESOLUTION_REQUIRED);
    assertEquals(777, shadowOf(host.activity).getLastIntentSenderRequest().requestCode);
    assertNull(host.reply);
    assertTrue(host.binding.onActivityResult(777, Activity.RESULT_OK, null));
    assertEquals("checkLocationSettings: success [true]", host.reply);
    host.checkLocationSettings(RESOLUTION_REQUIRED);
    // A cancelled dialog answers false.
    assertTrue(host.binding.onActivityResult(777, Activity.RESULT_CANCELED, null));
    assertEquals("checkLocationSettings: success [false]", host.reply);
  }

  @Test
  public void asksForLocationPermissionsAndLeavesOtherRequestCodes() {
    // Fine is granted and coarse denied; the tests expect the answer to follow the first entry,
    // the fine one.
    int[] fineOnly = {PERMISSION_GRANTED, PERMISSION_DENIED};
    host.send("location_request", "requestPermissions", null);
    var request = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(7777, request.requestCode);
    assertArrayEquals(LOCATION, request.requestedPermissions);
    assertTrue(host.binding.onRequestPermissionsResult(7777, LOCATION, fineOnly));
    assertEquals("requestPermissions: success [true]", host.reply);

    host.send("location_request", "requestPermissions", null);
    // Other request codes are not consumed and leave the pending call unanswered.
    assertFalse(host.binding.onRequestPermissionsResult(1, LOCATION, fineOnly));
    assertFalse(host.binding.onActivityResult(1, Activity.RESULT_OK, null));
    assertNull(host.reply);
    assertTrue(host.binding.onRequestPermissionsResult(7777, LOCATION, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED}));
    assertEquals("requestPermissions: success [false]", host.reply);
    host.send("location_request", "requestPermissions", null);
    // Empty arrays, which Android sends when a permission request is interrupted, answer false.
    assertTrue(host.binding.onRequestPermissionsResult(7777, new String[0], new int[0]));
    assertEquals("requestPermissions: success [false]", host.reply);
  }
}
