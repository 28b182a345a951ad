/*
 * Supplies bitmaps for named images in rendered articles and draws them. A few known names map to
 * bundled drawables scaled down to fit the screen width, and any other name yields a blank strip
 * one pixel high. The size limits are taken from the display once, at construction. drawImage
 * expects the BitmapDimensions objects that loadImage returns.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

import rtf.Dimensioned;
import rtf.ImageLoader;

public class LogoImageProvider implements ImageLoader, ArticleView.ArticleDrawer {
    Context context;

    int maxWidth;
    int maxHeight;

    public LogoImageProvider(Context context, Display display) {
        // Keeps the application context, so the provider does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        // Images may take at most four fifths of the display width. For example, 1080 px gives
        // 4320 / 5 = 864, with integer division truncating.
        maxWidth = display.getWidth() * 4 / 5;
        maxHeight = display.getHeight();
    }

    public Dimensioned loadImage(String imgName) {
        // Names compare case-insensitively; imgName must be non-null or equalsIgnoreCase throws.
        if (imgName.equalsIgnoreCase("Collins")) {
            return loadScaledBitmap(R.drawable.logo_collins);
        } else if (imgName.equalsIgnoreCase("WordNet")) {
            return loadScaledBitmap(R.drawable.logo_wordnet);
        } else if (imgName.equalsIgnoreCase("Catalana")) {
            return loadScaledBitmap(R.drawable.logo_catalana);
        } else if (imgName.equalsIgnoreCase("Vox")) {
            return loadScaledBitmap(R.drawable.logo_vox);
        } else if (imgName.equalsIgnoreCase("Handmark")) {
            return loadScaledBitmap(R.drawable.handmark);
        }
        // Fallback strip at most 320 px wide. 0xFFFFFF has zero alpha in ARGB_8888, so the strip
        // is transparent and only reserves space.
        int width = 320 > maxWidth ? maxWidth : 320;
        int[] buffer = new int[width];
        Arrays.fill(buffer, 0xFFFFFF);
        Bitmap spaceBitmap = Bitmap.createBitmap(buffer, width, 1,
                Bitmap.Config.ARGB_8888);
        return new BitmapDimensions(spaceBitmap);
    }

    /**
     * Scales proportionally when the image is wider than maxWidth. For example, 1000x300 with
     * maxWidth 864 becomes 864 x (864*300/1000) = 864x259. Narrower images keep their decoded
     * size.
     */
    BitmapDimensions loadScaledBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context
                .getResources(), id);
        if (bitmap.getWidth() > maxWidth) {
            int newHeight = maxWidth * bitmap.getHeight() / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true);
        }
        return new BitmapDimensions(bitmap);
    }

    public void drawImage(Canvas c, Paint p, int x, int y, Dimensioned
            imgResult) {
        // The cast throws ClassCastException for any Dimensioned not created by this provider.
        BitmapDimensions bmpDim = (BitmapDimensions) imgResult;
        c.drawBitmap(bmpDim.bitmap, x, y, p);
    }
}
