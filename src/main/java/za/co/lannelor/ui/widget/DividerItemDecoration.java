/*
 * RecyclerView decoration that draws a drawable, loaded from a resource, as a horizontal divider
 * under each attached child. The divider spans the list's width inside its left and right padding.
 */
package za.co.lannelor.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public final static int[] ATTRS = new int[]{ android.R.attr.listDivider };

    public final Drawable mDivider;

    public DividerItemDecoration(Context context, @DrawableRes int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Every child that is laid out gets a divider, including the last one. Only onDraw is
        // overridden and no item offsets are reserved, so the divider sits in whatever gap the
        // bottom margins leave.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height. For example, a child ending at 200 with a 4 px margin and a 2 px
            // drawable gets top 204 and bottom 206.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
