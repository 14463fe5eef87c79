/*
 * Stand-in for the PDF SDK (not served here): the PDF viewer control. The SDK's control is a
 * renderer; this one is a plain View that draws nothing. It keeps the document, the current page
 * (from 1), the zoom and the text selection, fires the page-change callbacks, and hands its
 * gestures to the tool manager (taps, long presses that select the word under the finger, drags
 * that extend the selection, pinches that zoom). Screen points map to page space as if the page
 * were drawn centred and fitted to the view at the current zoom.
 */
package com.soldebex.pdf;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PDFViewCtrl extends View {

    public enum ZoomLimitMode { RELATIVE }

    public enum PageViewMode { FIT_PAGE }

    public enum PagePresentationMode { SINGLE, SINGLE_VERT }

    /** BEGIN: a document was set and its first page is shown; END: a page change is done. */
    public enum PageChangeState { BEGIN, END }

    /** What the gesture that ends with an up event did before. */
    public enum PriorEventMode { OTHER, SCROLLING, PINCH }

    public interface PageChangeListener {
        void onPageChange(int oldPage, int newPage, PageChangeState pageChangeState);
    }

    /** Work run while the document is locked. */
    public interface LockRunnable {
        void run() throws Exception;
    }

    /** Takes the view's gestures; each method returns true when it consumed the gesture. */
    public interface ToolManager {
        boolean onDown(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        boolean onLongPress(MotionEvent e);

        boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist);

        boolean onUp(MotionEvent e, PriorEventMode priorEventMode);

        boolean onScaleBegin(float x, float y);

        boolean onScale(float x, float y);

        boolean onScaleEnd(float x, float y);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /** The selected text on one page and its quads. */
    public static class Selection {

        private final String text;
        private final double[] quads;

        Selection(String text, double[] quads) {
            this.text = text;
            this.quads = quads;
        }

        public String getAsUnicode() {
            return text;
        }

        /** Eight numbers per quad in page space: lower left, lower right, upper right, upper left. */
        public double[] getQuads() {
            return quads.clone();
        }
    }

    /** How far (in points) from a character a press may land and still pick it. */
    private static final double SELECT_TOLERANCE = 12;

    private PDFDoc mDoc;
    private int mCurrentPage = 0;
    private double mZoom = 1;
    private double mMinZoom = 0.1;
    private double mMaxZoom = 20;
    private final List<PageChangeListener> mPageChangeListeners = new CopyOnWriteArrayList<>();
    private ToolManager mToolManager;

    private int mSelPage = 0;
    private int mSelStart;
    private int mSelEnd;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private MotionEvent mDownEvent;
    private boolean mLongPressed;
    private float mLastX;
    private float mLastY;
    private PriorEventMode mPriorEventMode = PriorEventMode.OTHER;

    // Rendering settings: kept, though nothing is drawn.
    private long mRenderedContentCacheSize;
    private boolean mProgressiveRendering;
    private boolean mImageSmoothing;
    private boolean mHighlightFields;
    private boolean mCaching;
    private PageViewMode mPageViewMode = PageViewMode.FIT_PAGE;
    private PageViewMode mPageRefViewMode = PageViewMode.FIT_PAGE;
    private PagePresentationMode mPagePresentationMode = PagePresentationMode.SINGLE;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mToolManager.onDown(e);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mToolManager.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mToolManager.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLongPressed = true;
                mToolManager.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mPriorEventMode = PriorEventMode.SCROLLING;
                return mToolManager.onMove(e1, e2, distanceX, distanceY);
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mPriorEventMode = PriorEventMode.PINCH;
                mToolManager.onScaleBegin(detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mToolManager.onScale(detector.getFocusX(), detector.getFocusY())) {
                    setZoom(mZoom * detector.getScaleFactor());
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mToolManager.onScaleEnd(detector.getFocusX(), detector.getFocusY());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mToolManager == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPriorEventMode = PriorEventMode.OTHER;
                mLongPressed = false;
                if (mDownEvent != null) {
                    mDownEvent.recycle();
                }
                mDownEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // the gesture detector reports no scrolling after a long press: a drag then
                // extends the selection the long press made
                if (mLongPressed && mDownEvent != null) {
                    mToolManager.onMove(mDownEvent, event, mLastX - event.getX(), mLastY - event.getY());
                }
                break;
            default:
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mToolManager.onUp(event, mPriorEventMode);
        }
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mToolManager != null) {
            mToolManager.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    public void addPageChangeListener(PageChangeListener listener) {
        mPageChangeListeners.add(listener);
    }

    /**
     * Shows the document from its first page. Listeners hear of it with BEGIN: only the pages
     * the view goes to afterwards are reported with END.
     */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        int pageCount = doc.getPageCount();
        mDoc = doc;
        clearSelection();
        int oldPage = mCurrentPage;
        mCurrentPage = pageCount > 0 ? 1 : 0;
        if (mCurrentPage != oldPage) {
            firePageChange(oldPage, mCurrentPage, PageChangeState.BEGIN);
        }
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    /** The page shown, from 1; 0 without a document. */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Shows page pageNum; false (and no change) when the document has no such page. */
    public boolean setCurrentPage(int pageNum) {
        if (mDoc == null) {
            return false;
        }
        try {
            if (pageNum < 1 || pageNum > mDoc.getPageCount()) {
                return false;
            }
        } catch (PDFNetException e) {
            return false;
        }
        if (pageNum != mCurrentPage) {
            int oldPage = mCurrentPage;
            mCurrentPage = pageNum;
            firePageChange(oldPage, pageNum, PageChangeState.END);
        }
        return true;
    }

    public boolean gotoNextPage() {
        return setCurrentPage(mCurrentPage + 1);
    }

    public boolean gotoPreviousPage() {
        return setCurrentPage(mCurrentPage - 1);
    }

    private void firePageChange(int oldPage, int newPage, PageChangeState state) {
        for (PageChangeListener listener : mPageChangeListeners) {
            listener.onPageChange(oldPage, newPage, state);
        }
    }

    /** The zoom relative to the fitted page: 1 shows the whole page. */
    public double getZoom() {
        return mZoom;
    }

    /** Sets the zoom, held within the zoom limits. */
    public boolean setZoom(double zoom) {
        mZoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
        return true;
    }

    /** Limits relative to the fitted page. */
    public void setZoomLimits(ZoomLimitMode mode, double min, double max) {
        mMinZoom = min;
        mMaxZoom = max;
        setZoom(mZoom);
    }

    public void setRenderedContentCacheSize(long allowedMax) {
        mRenderedContentCacheSize = allowedMax;
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean useTransparentColor) {
        setBackgroundColor(useTransparentColor ? Color.TRANSPARENT : Color.rgb(r, g, b));
    }

    public void setProgressiveRendering(boolean progressive) {
        mProgressiveRendering = progressive;
    }

    public void setImageSmoothing(boolean smoothing) {
        mImageSmoothing = smoothing;
    }

    public void setHighlightFields(boolean highlightFields) {
        mHighlightFields = highlightFields;
    }

    public void setCaching(boolean enabled) {
        mCaching = enabled;
    }

    public void setPageViewMode(PageViewMode mode) {
        mPageViewMode = mode;
    }

    public void setPageRefViewMode(PageViewMode mode) {
        mPageRefViewMode = mode;
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        mPagePresentationMode = mode;
    }

    /** Takes the document's lock. */
    public void docLock(boolean cancelThreads) {
        if (mDoc != null) {
            mDoc.lock();
        }
    }

    /** Releases the document's lock; true when nothing is left to release. */
    public boolean docUnlock() {
        if (mDoc != null) {
            mDoc.unlock();
        }
        return true;
    }

    /** Runs the work with the document locked. */
    public void docLock(boolean cancelThreads, LockRunnable runnable) throws Exception {
        PDFDoc doc = mDoc;
        if (doc != null) {
            doc.lock();
        }
        try {
            runnable.run();
        } finally {
            if (doc != null) {
                doc.unlock();
            }
        }
    }

    /** The topmost annotation under the screen point on the current page, or null. */
    public Annot getAnnotationAt(int x, int y) {
        if (mDoc == null || mCurrentPage < 1) {
            return null;
        }
        try {
            double[] point = toPagePoint(x, y);
            Page page = mDoc.getPage(mCurrentPage);
            for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
                Annot annot = page.getAnnot(i);
                if (annot.contains(point[0], point[1])) {
                    return annot;
                }
            }
        } catch (PDFNetException e) {
            return null;
        }
        return null;
    }

    /** Follows a go-to action to its page. */
    public void executeAction(Action action) throws PDFNetException {
        if (action.isValid() && action.getType() == Action.e_GoTo) {
            Destination destination = action.getDest();
            if (destination.isValid()) {
                setCurrentPage(destination.getPage().getIndex());
            }
        }
    }

    /**
     * Selects the text on the current page from the character at screen point (x1, y1) to the
     * one at (x2, y2); when both are the same character, its whole word. False when a point is
     * on no text.
     */
    public boolean select(double x1, double y1, double x2, double y2) {
        if (mDoc == null || mCurrentPage < 1) {
            return false;
        }
        try {
            PDFDoc.PageText pageText = mDoc.getPageText(mCurrentPage);
            double[] from = toPagePoint(x1, y1);
            double[] to = toPagePoint(x2, y2);
            int start = pageText.charAt(from[0], from[1], SELECT_TOLERANCE);
            int end = pageText.charAt(to[0], to[1], SELECT_TOLERANCE);
            if (start < 0 || end < 0) {
                return false;
            }
            if (start > end) {
                int swap = start;
                start = end;
                end = swap;
            }
            if (start == end) {
                start = pageText.wordStart(start);
                end = pageText.wordEnd(end);
            } else {
                end++;
            }
            mSelPage = mCurrentPage;
            mSelStart = start;
            mSelEnd = end;
            return true;
        } catch (PDFNetException e) {
            return false;
        }
    }

    public boolean hasSelection() {
        return mSelPage > 0 && mSelEnd > mSelStart;
    }

    /** The page holding the selection; 0 without one. */
    public int getSelectionBeginPage() {
        return hasSelection() ? mSelPage : 0;
    }

    /** The selection on page pageNum; empty when the selection is not on that page. */
    public Selection getSelection(int pageNum) {
        if (hasSelection() && pageNum == mSelPage) {
            try {
                PDFDoc.PageText pageText = mDoc.getPageText(pageNum);
                return new Selection(pageText.text.substring(mSelStart, mSelEnd),
                        pageText.quads(mSelStart, mSelEnd));
            } catch (PDFNetException e) {
                return new Selection("", new double[0]);
            }
        }
        return new Selection("", new double[0]);
    }

    public void clearSelection() {
        mSelPage = 0;
        mSelStart = 0;
        mSelEnd = 0;
    }

    /** Nothing is drawn, so there is nothing to redraw. */
    public void update() {
    }

    public void update(boolean all) {
    }

    public void update(Annot annot, int pageNum) {
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Drops the document's extracted page texts. */
    public void purgeMemory() {
        if (mDoc != null) {
            mDoc.clearPageTexts();
        }
    }

    /** Lets go of the document and the listeners. */
    public void destroy() {
        mPageChangeListeners.clear();
        mToolManager = null;
        clearSelection();
        mDoc = null;
    }

    /** The point on the current page under the screen point. */
    private double[] toPagePoint(double x, double y) throws PDFNetException {
        PDRectangle box = mDoc.getCropBox(mCurrentPage);
        double scale = mZoom;
        if (getWidth() > 0 && getHeight() > 0) {
            scale *= Math.min(getWidth() / box.getWidth(), getHeight() / box.getHeight());
        }
        double offsetX = (getWidth() - box.getWidth() * scale) / 2;
        double offsetY = (getHeight() - box.getHeight() * scale) / 2;
        return new double[]{box.getLowerLeftX() + (x - offsetX) / scale,
                box.getUpperRightY() - (y - offsetY) / scale};
    }
}
