// Stand-in for the image cropper of the vendor's file-manager library (libfilemng, not served
// here). Its crop screen is not here: start() crops the picture itself, to the middle square when
// asked, scaled down to the maximum size, writes it as PNG to the output file and hands the result
// to the activity as the crop screen would: request code 6709, RESULT_OK, or 5234 when the
// picture could not be read or written.
package com.fenlerel.libfilemng.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class ImageCropFragment {
    public static final int REQUEST_CROP = 6709;
    public static final int RESULT_ERROR = 5234;

    private final Uri source;
    private final File output;
    private boolean square;
    private int maxWidth;
    private int maxHeight;

    private ImageCropFragment(Uri source, File output) {
        this.source = source;
        this.output = output;
    }

    public static ImageCropFragment of(Uri source, File output) {
        return new ImageCropFragment(source, output);
    }

    public ImageCropFragment asSquare() {
        square = true;
        return this;
    }

    public ImageCropFragment withMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public void start(Activity activity) {
        int resultCode;
        try (InputStream in = activity.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(output)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (square) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            }
            if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
                float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            resultCode = Activity.RESULT_OK;
        } catch (Exception e) {
            resultCode = RESULT_ERROR;
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, REQUEST_CROP, resultCode, new Intent());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
