/*
 * Recolours a bitmap with one solid colour while keeping its shape. The String overload normalises
 * a hex code and delegates to the int overload, which draws the source through an SRC_IN colour
 * filter onto a new ARGB_8888 bitmap.
 */
package za.co.lannelor.util.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public abstract class BitmapHelper {

    public static Bitmap tintImage(Bitmap bitmap, String hex) {
        // Adds the "#" that Color.parseColor needs, so "ff0000" and "#ff0000" both parse.
        if (!hex.startsWith("#"))
            hex = "#" + hex;
        int color = Color.parseColor(hex.toUpperCase());
        return tintImage(bitmap, color);
    }

    // 0xAARRGGBB
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }
}
