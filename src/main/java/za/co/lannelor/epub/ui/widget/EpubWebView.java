/*
 * A WebView for book pages. It sends taps and horizontal flings to a host listener, and hands
 * text-selection starts to a second listener in place of the built-in action mode. setupDefaults
 * must run before gestures are seen: it applies the web settings and creates the GestureDetector.
 * onTouchEvent feeds that detector first and falls back to the base touch handling. destroy
 * detaches and clears the view before the base release.
 */
package za.co.lannelor.epub.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import timber.log.Timber;

import za.co.lannelor.ui.widget.LannelorWebView;
import za.co.lannelor.util.DeviceUtil;

public class EpubWebView extends LannelorWebView {

    /**
     * Used to build the GestureDetector and by the fling check; cleared in destroy.
     */
    public Context context;
    public EpubGestureListener gestureListener;
    public EpubContextActionBarListener cabListener;
    public GestureDetector gestureDetector;

    public EpubWebView(Context context) {
        super(context);
        this.context = context;
    }

    public EpubWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public EpubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Both overloads notify cabListener and return a do-nothing ActionMode, so the supplied
     * callback never runs. cabListener must be set first through setContextActionBarListener.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        cabListener.onStartActionMode();
        return dummyActionMode();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        cabListener.onStartActionMode();
        return dummyActionMode();
    }

    /**
     * Every setter ignores its input, and every getter returns null, including getMenu.
     */
    public final ActionMode dummyActionMode() {
        return new ActionMode() {
            @Override
            public void setTitle(CharSequence charSequence) {
            }

            @Override
            public void setTitle(int i) {
            }

            @Override
            public void setSubtitle(CharSequence charSequence) {
            }

            @Override
            public void setSubtitle(int i) {
            }

            @Override
            public void setCustomView(View view) {
            }

            @Override
            public void invalidate() {
            }

            @Override
            public void finish() {
            }

            @Override
            public Menu getMenu() {
                return null;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public CharSequence getSubtitle() {
                return null;
            }

            @Override
            public View getCustomView() {
                return null;
            }

            @Override
            public MenuInflater getMenuInflater() {
                return null;
            }
        };
    }

    public void setContextActionBarListener(EpubContextActionBarListener cabListener) {
        this.cabListener = cabListener;
    }

    public interface EpubContextActionBarListener {

        void onStartActionMode();
    }

    /**
     * Remove this view from its parent and release it
     */
    @Override
    public void destroy() {
        // With the detector dropped, any later touch goes straight to the base handler.
        context = null;
        gestureDetector = null;

        // Detaching from the parent comes before super.destroy, since a WebView is to be removed
        // from the view hierarchy before it is destroyed.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null)
            parent.removeView(this);

        this.clearCache(true);
        this.clearHistory();
        this.removeAllViews();

        super.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Timber.d("Touch event - %s", event.toString());
        // Until setupDefaults has run, or after destroy, there is no detector, and the base class
        // handles the touch.
        if (gestureDetector == null)
            return super.onTouchEvent(event);
        // A gesture the detector consumes does not reach the base WebView handling.
        if (gestureDetector.onTouchEvent(event))
            return true;
        if (super.onTouchEvent(event))
            return true;
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupDefaults() {

        // Web settings are skipped in the layout editor preview; the scroll bars and the detector
        // below are set in both cases.
        if (!isInEditMode()) {

            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setAllowFileAccess(true);
            settings.setSupportMultipleWindows(false);
            settings.setDatabaseEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Allow access to local file system
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            clearCache(true);
        }
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);

        setDrawingCacheEnabled(false);

        // Replaces any detector from an earlier call; it uses the context field set by the
        // constructor.
        gestureDetector = new GestureDetector(context, new EpubWebViewGestureListener());
    }

    public void setGestureListener(EpubGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public class EpubWebViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The host listener goes first. If it returns true, the base call is skipped;
            // otherwise the base result is returned, which is false for SimpleOnGestureListener.
            if (gestureListener != null)
                return (gestureListener.onSingleTapUp(e) || super.onSingleTapUp(e)) ;
            else
                return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gestureListener != null && !DeviceUtil.isArc(context)) {
                float deltaX = e2.getX() - e1.getX();
                float deltaY = e2.getY() - e1.getY();

                // A fling counts as a swipe only when it is mostly horizontal. From (100, 200) to
                // (40, 220), deltaX is -60 and deltaY is 20, so onSwipeLeft is called.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    // Horizontal movement
                    if (deltaX > 0) {
                        return gestureListener.onSwipeRight();
                    } else {
                        return gestureListener.onSwipeLeft();
                    }
                }
            }
            // Vertical flings, a missing listener, or isArc being true fall through to the base
            // result.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    public interface EpubGestureListener {

        boolean onSingleTapUp(MotionEvent event);

        boolean onSwipeLeft();

        boolean onSwipeRight();
    }

    /**
     * Formats the current size as "{width, height}", such as "{1080, 1920}", or "{0, 0}" before
     * layout.
     */
    public String displaySize() {
        return "{" + getWidth()  + ", " + getHeight() + "}";
    }
}
