/*
 * Stand-in for the PDF SDK (not served here): the tool manager. It takes the viewer's gestures,
 * offers each to the app's pre-listener first, and otherwise acts as the SDK's tools do: a long
 * press selects the word under the finger (text-select tool), a drag extends that selection, a tap
 * on a highlight selects it (text-markup edit tool), a tap elsewhere ends either (pan tool). It
 * tells its listeners when the tool changes and when a tool adds annotations. The quick menu is
 * never shown.
 */
package com.soldebex.pdf.tools;

import android.os.Bundle;
import android.view.MotionEvent;

import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToolManager implements PDFViewCtrl.ToolManager {

    public interface ToolModeBase {
    }

    public enum ToolMode implements ToolModeBase {
        PAN, TEXT_SELECT, ANNOT_EDIT_TEXT_MARKUP, TEXT_HIGHLIGHT
    }

    public interface Tool {
        ToolModeBase getToolMode();
    }

    public interface ToolChangedListener {
        void toolChanged(Tool newTool, Tool oldTool);
    }

    public interface AnnotationModificationListener {
        void onAnnotationsAdded(Map<Annot, Integer> annots);

        void onAnnotationsPreModify(Map<Annot, Integer> annots);

        void onAnnotationsModified(Map<Annot, Integer> annots, Bundle extra);

        void onAnnotationsPreRemove(Map<Annot, Integer> annots);

        void onAnnotationsRemoved(Map<Annot, Integer> annots);

        void onAnnotationsRemovedOnPage(int pageNum);

        void annotationsCouldNotBeAdded(String errorMessage);
    }

    /** Sees each gesture before the tools; returning true keeps it from them. */
    public interface PreToolManagerListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        void onScrollChanged(int l, int t, int oldl, int oldt);

        boolean onDown(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        boolean onUp(MotionEvent e, PDFViewCtrl.PriorEventMode priorEventMode);

        boolean onLongPress(MotionEvent e);

        boolean onScaleBegin(float x, float y);

        boolean onScale(float x, float y);

        boolean onScaleEnd(float x, float y);

        boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist);
    }

    public interface QuickMenuListener {
        boolean onQuickMenuClicked(QuickMenuItem menuItem);

        void onQuickMenuShown();

        void onQuickMenuDismissed();

        boolean onShowQuickMenu(QuickMenu quickMenu, Annot annot);
    }

    private final PDFViewCtrl mPdfViewCtrl;
    private Tool mTool;
    private final List<ToolChangedListener> mToolChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * Only onAnnotationsAdded is ever raised to these listeners in this stub, whereas the SDK's
     * tools also report annotations being modified and removed.
     */
    private final List<AnnotationModificationListener> mAnnotationListeners = new CopyOnWriteArrayList<>();
    private PreToolManagerListener mPreToolManagerListener;
    /**
     * This stub never calls the listener because it never shows a quick menu, whereas in the SDK
     * it receives the quick menu's clicks and its show and dismiss events.
     */
    private QuickMenuListener mQuickMenuListener;
    /**
     * This stub stores the flag but never reads it, so it changes nothing here, whereas in the SDK
     * it keeps the quick menu from showing.
     */
    private boolean mDisableQuickMenu;
    private boolean mCopyAnnotatedTextToNote;

    public ToolManager(PDFViewCtrl pdfViewCtrl) {
        mPdfViewCtrl = pdfViewCtrl;
        mTool = new com.soldebex.pdf.tools.Tool(this, ToolMode.PAN);
    }

    public void addToolChangedListener(ToolChangedListener listener) {
        mToolChangedListeners.add(listener);
    }

    public void addAnnotationModificationListener(AnnotationModificationListener listener) {
        mAnnotationListeners.add(listener);
    }

    public void setPreToolManagerListener(PreToolManagerListener listener) {
        mPreToolManagerListener = listener;
    }

    public void setQuickMenuListener(QuickMenuListener listener) {
        mQuickMenuListener = listener;
    }

    public void setDisableQuickMenu(boolean disabled) {
        mDisableQuickMenu = disabled;
    }

    /** When set, a highlight made from a selection keeps the selected text as its contents. */
    public void setCopyAnnotatedTextToNoteEnabled(boolean enabled) {
        mCopyAnnotatedTextToNote = enabled;
    }

    public Tool getTool() {
        return mTool;
    }

    /** A new tool of the mode; it does not become the current tool. */
    public Tool createTool(ToolModeBase mode, Tool current) {
        if (mode == ToolMode.TEXT_HIGHLIGHT) {
            return new TextHighlightCreate(this);
        }
        return new com.soldebex.pdf.tools.Tool(this, mode);
    }

    /** Clears the selection and the selected annotation and goes back to the pan tool. */
    public void deselectAll() {
        mPdfViewCtrl.clearSelection();
        if (mTool.getToolMode() != ToolMode.PAN) {
            setTool(new com.soldebex.pdf.tools.Tool(this, ToolMode.PAN));
        }
    }

    PDFViewCtrl getPDFViewCtrl() {
        return mPdfViewCtrl;
    }

    boolean isCopyAnnotatedTextToNoteEnabled() {
        return mCopyAnnotatedTextToNote;
    }

    /** Selects the annotation with the text-markup edit tool. */
    void selectAnnot(Annot annot, int pageNum) {
        // This stub ignores the annot and pageNum arguments and only switches to the text-markup
        // edit tool, so no annotation is actually selected, whereas the SDK selects the given
        // annotation.
        mPdfViewCtrl.clearSelection();
        setTool(new com.soldebex.pdf.tools.Tool(this, ToolMode.ANNOT_EDIT_TEXT_MARKUP));
    }

    void raiseAnnotationsAddedEvent(Map<Annot, Integer> annots) {
        for (AnnotationModificationListener listener : mAnnotationListeners) {
            listener.onAnnotationsAdded(annots);
        }
    }

    private void setTool(Tool tool) {
        Tool oldTool = mTool;
        mTool = tool;
        for (ToolChangedListener listener : mToolChangedListeners) {
            listener.toolChanged(tool, oldTool);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return mPreToolManagerListener != null && mPreToolManagerListener.onDown(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mPreToolManagerListener != null && mPreToolManagerListener.onSingleTapConfirmed(e)) {
            return true;
        }
        Annot annot = mPdfViewCtrl.getAnnotationAt((int) e.getX(), (int) e.getY());
        if (annot != null && annot.getType() == Annot.e_Highlight) {
            selectAnnot(annot, mPdfViewCtrl.getCurrentPage());
            return true;
        }
        if (mTool.getToolMode() != ToolMode.PAN) {
            deselectAll();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return mPreToolManagerListener != null && mPreToolManagerListener.onDoubleTap(e);
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        if (mPreToolManagerListener != null && mPreToolManagerListener.onLongPress(e)) {
            return true;
        }
        if (mPdfViewCtrl.select(e.getX(), e.getY(), e.getX(), e.getY())) {
            setTool(new com.soldebex.pdf.tools.Tool(this, ToolMode.TEXT_SELECT));
            return true;
        }
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist) {
        if (mPreToolManagerListener != null && mPreToolManagerListener.onMove(e1, e2, x_dist, y_dist)) {
            return true;
        }
        if (mTool.getToolMode() == ToolMode.TEXT_SELECT && mPdfViewCtrl.hasSelection()) {
            return mPdfViewCtrl.select(e1.getX(), e1.getY(), e2.getX(), e2.getY());
        }
        return false;
    }

    @Override
    public boolean onUp(MotionEvent e, PDFViewCtrl.PriorEventMode priorEventMode) {
        return mPreToolManagerListener != null && mPreToolManagerListener.onUp(e, priorEventMode);
    }

    @Override
    public boolean onScaleBegin(float x, float y) {
        return mPreToolManagerListener != null && mPreToolManagerListener.onScaleBegin(x, y);
    }

    @Override
    public boolean onScale(float x, float y) {
        return mPreToolManagerListener != null && mPreToolManagerListener.onScale(x, y);
    }

    @Override
    public boolean onScaleEnd(float x, float y) {
        return mPreToolManagerListener != null && mPreToolManagerListener.onScaleEnd(x, y);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mPreToolManagerListener != null) {
            mPreToolManagerListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
