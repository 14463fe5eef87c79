/*
 * Stand-in for the PDF SDK (not served here): the page thumbnail slider. The SDK's slider draws
 * page thumbnails; this one is a plain View that keeps the page it is set to and draws nothing.
 */
package com.soldebex.pdf.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ThumbnailSlider extends View {

    private int mProgress;

    public ThumbnailSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The page the slider stands at. */
    public void setProgress(int pageNum) {
        mProgress = pageNum;
    }
}
