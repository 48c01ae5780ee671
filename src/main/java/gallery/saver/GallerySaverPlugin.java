/*
 * Connects the Flutter method channel "flutter_gallery_saver" to GallerySaver. onAttachedToEngine
 * stores the application context and registers this object as the handler, and
 * onDetachedFromEngine unregisters it. onMethodCall reads the arguments for three method names and
 * passes them, the context and the reply object on to GallerySaver, which sends the answer. The
 * context and channel fields are only set on attach, so attach must happen before any call or
 * detach.
 */
package gallery.saver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class GallerySaverPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  private Context context;
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
    Context applicationContext = flutterPluginBinding.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(applicationContext, "flutterPluginBinding.applicationContext");
    this.context = applicationContext;
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_gallery_saver");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    Intrinsics.checkNotNullParameter(binding, "binding");
    // A detach without an earlier attach throws here rather than failing on a null channel.
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("channel");
    }
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    Integer qualityValue;
    Context currentContext;
    // The method name picks the branch; each branch checks its required argument before it touches
    // the context.
    if (Intrinsics.areEqual(call.method, "saveImageToGallery")) {
      byte[] image = call.argument("imageBytes");
      // A missing argument ends the call here without sending any reply on result.
      if (image == null) {
        return;
      }

      qualityValue = call.argument("quality");
      if (qualityValue == null) {
        return;
      }

      // The name is not checked, so a null name is passed on to GallerySaver as it is.
      String name = call.argument("name");
      currentContext = this.context;
      if (currentContext == null) {
        Intrinsics.throwUninitializedPropertyAccessException("context");
      }

      // The whole byte array is decoded; bytes that cannot be decoded give null, and the check on
      // the next line then throws.
      Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
      Intrinsics.checkNotNullExpressionValue(bitmap, "decodeByteArray(image,0,image.size)");
      // The result is passed along, so GallerySaver sends the reply.
      GallerySaver.INSTANCE.saveImageToGallery(currentContext, bitmap, qualityValue, name, result);
    } else {
      String file;
      if (Intrinsics.areEqual(call.method, "saveImageToGalleryForUrl")) {
        file = call.argument("file");
        if (file == null) {
          return;
        }
        currentContext = this.context;
        if (currentContext == null) {
          Intrinsics.throwUninitializedPropertyAccessException("context");
        }

        GallerySaver.INSTANCE.saveImageFileToGallery(currentContext, file, result);
      } else if (Intrinsics.areEqual(call.method, "saveVideoToGallery")) {
        file = call.argument("file");
        if (file == null) {
          return;
        }

        currentContext = this.context;
        if (currentContext == null) {
          Intrinsics.throwUninitializedPropertyAccessException("context");
        }

        GallerySaver.INSTANCE.saveVideoToGallery(currentContext, file, result);
      } else {
        // Any other method name is answered as not implemented.
        result.notImplemented();
      }
    }
  }
}
