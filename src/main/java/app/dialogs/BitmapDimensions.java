/*
 * Reports a bitmap's height and width through Dimensioned. When this instance holds no bitmap it
 * uses the static sharedBitmap, and when neither exists it reports zero.
 */
package app.dialogs;

import android.graphics.Bitmap;

import rtf.Dimensioned;

public class BitmapDimensions implements Dimensioned {
    public static Bitmap sharedBitmap;
    public Bitmap bitmap;

    public BitmapDimensions(Bitmap bitmap) {
        super();
        this.bitmap = bitmap;
    }

    @Override
    public int getHeight() {
        // The instance's own bitmap takes priority. For example, a null bitmap with a shared
        // bitmap 40 pixels high reports 40.
        if (bitmap != null) {
            return bitmap.getHeight();
        } else if (sharedBitmap != null) {
            return sharedBitmap.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public int getWidth() {
        if (bitmap != null) {
            return bitmap.getWidth();
        } else if (sharedBitmap != null) {
            return sharedBitmap.getWidth();
        } else {
            return 0;
        }
    }
}
