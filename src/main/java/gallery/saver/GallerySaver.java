/*
 * Writes bitmaps as JPEG, or copies existing files, into the device's shared Pictures or Movies
 * directory, asks the media scanner to index the new file, and answers the Flutter call with its
 * path. The public methods only choose the directory, the file name and how to open the input.
 * save creates the directory, overwrites any file of the same name, and answers exactly once, with
 * SAVE_ERROR on any failure.
 */
package gallery.saver;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/** Saves into the shared Pictures and Movies directories and replies with the saved file's path. */
public final class GallerySaver {
  public static final GallerySaver INSTANCE = new GallerySaver();
  private static final String SAVE_ERROR = "SAVE_ERROR";

  private GallerySaver() {
  }

  public void saveImageToGallery(Context context, Bitmap bitmap, int quality, String name, MethodChannel.Result result) {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
    // A null name falls back to the current time in milliseconds, and ".jpg" is always appended,
    // so "photo" gives photo.jpg.
    String fileName = (name == null ? String.valueOf(System.currentTimeMillis()) : name) + ".jpg";
    save(context, Environment.DIRECTORY_PICTURES, fileName, () -> new ByteArrayInputStream(jpeg.toByteArray()), result);
  }

  public void saveImageFileToGallery(Context context, String file, MethodChannel.Result result) {
    save(context, Environment.DIRECTORY_PICTURES, new File(file).getName(), () -> new FileInputStream(file), result);
  }

  public void saveVideoToGallery(Context context, String file, MethodChannel.Result result) {
    save(context, Environment.DIRECTORY_MOVIES, new File(file).getName(), () -> new FileInputStream(file), result);
  }

  private void save(Context context, String type, String fileName, Callable<InputStream> source, MethodChannel.Result result) {
    File dir = Environment.getExternalStoragePublicDirectory(type);
    dir.mkdirs();
    File file = new File(dir, fileName);
    // The input is opened inside the try, so a missing source file becomes a SAVE_ERROR reply
    // instead of an exception, and the stream is closed on both paths.
    try (InputStream in = source.call()) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      result.error(SAVE_ERROR, e.getMessage(), null);
      return;
    }
    // The scan runs asynchronously with no callback, so success is sent without waiting for it to
    // finish.
    MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    result.success(file.getPath());
  }
}
