/*
 * Extends the PDF view control with a flag that turns repeated document lock and unlock calls into
 * no-ops, a one-time setup of cache, zoom and rendering options, and a page layout that depends on
 * orientation.
 */
package za.co.lannelor.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.soldebex.pdf.PDFViewCtrl;

import lombok.SneakyThrows;

public class LannelorPDFViewCtrl extends PDFViewCtrl {

    /**
     * Records whether this view holds the document lock; docLock and docUnlock both check it
     * first.
     */
    public boolean locked = false;

    public LannelorPDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SneakyThrows
    public void docLock(boolean enable) {
        // A second lock request while already locked returns early without reaching the
        // superclass.
        if (locked) {
            return;
        }
        locked = true;
        super.docLock(enable);
    }

    @Override
    public boolean docUnlock() {
        if (!locked) {
            return true; //nothing is locked, so report success
        }
        locked = false;
        return super.docUnlock();
    }

    @SneakyThrows
    public void init() {
        double percentOfJvmMemoryToUse = 0.25;
        // The heap limit is converted to whole mebibytes and then scaled by 0.25, so a 256 MiB
        // limit gives 64.
        long bytesToUse = (long) ((Runtime.getRuntime().maxMemory() / 1048576L) * percentOfJvmMemoryToUse);
        setRenderedContentCacheSize(bytesToUse);

        setClientBackgroundColor(0, 0, 0, true);

        PDFViewCtrl.ZoomLimitMode zoomLimitMode = ZoomLimitMode.RELATIVE;
        double minZoom = 1;
        double maxZoom = 5;
        setZoomLimits(zoomLimitMode, minZoom, maxZoom);

        setProgressiveRendering(true);
        setImageSmoothing(false);
        setHighlightFields(false);

        setCaching(false);
    }

    @SneakyThrows
    public void updateLayout() {
        final int orientation = getResources().getConfiguration().orientation;
        setPageViewMode(PageViewMode.FIT_PAGE);
        setPageRefViewMode(PageViewMode.FIT_PAGE);

        // Portrait shows one page at a time; any other orientation switches to the vertical
        // single-page mode.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPagePresentationMode(PagePresentationMode.SINGLE);
        } else {
            setPagePresentationMode(PagePresentationMode.SINGLE_VERT);
        }
    }
}
