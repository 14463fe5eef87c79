/*
 * Image button that draws two filled circles centred on the view on top of its normal content: an
 * outer disc in a fixed theme colour and an inner disc in a colour set by the caller. Every
 * constructor calls setup, so the anti-aliased fill paint exists before the first draw. setColor
 * stores the colour and invalidates the view, so the next draw uses it.
 */
package za.co.lannelor.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import za.co.lannelor.R;

public class CabColorBtn extends AppCompatImageButton {
    public Paint paint;
    /**
     * Starts at 0, which draws as fully transparent until setColor is called.
     */
    public int color;

    public CabColorBtn(Context context) {
        super(context);

        setup();
    }

    public final void setup() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public CabColorBtn(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public CabColorBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth()/2F;
        float centerY = getHeight()/2F;

        canvas.translate(centerX, centerY);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.dark_surface_3));
        // Both radii come from the width only, so a non-square view can clip the circles
        // vertically.
        canvas.drawCircle(0, 0, getWidth() / 2F, paint);

        paint.setColor(getColor());
        // The inner radius is 8 px smaller. For a 48 px wide view that gives radii of 24 and 16,
        // which leaves an 8 px outer ring.
        canvas.drawCircle(0, 0, getWidth() / 2F - 8, paint);
    }

    private int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
