/*
 * Shows a licensed PDF book in a PDF view control, keeps the last-read page, and mirrors the
 * user's stored highlights, notes and links as annotations on the pages. loadReader opens the
 * document and reads the saved page, and onReaderLoaded attaches it to the view.
 * applyCurrentPageHighlights then turns each row of the inherited highlights cursor into a
 * highlight annotation, plus a text marker when the row has a note, and records it in
 * appliedHighlights by id and page. Tool manager callbacks carry changes the other way:
 * annotations the user adds, recolours or removes are written through the content resolver as
 * location, highlight and note rows. The contextual action bar buttons set flags that the later
 * annotationAdded callback reads and clears.
 */
package za.co.lannelor.ui.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Action;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Link;
import com.soldebex.pdf.annots.Text;
import com.soldebex.pdf.controls.ThumbnailSlider;
import com.soldebex.pdf.dialog.pagelabel.PageLabelUtils;
import com.soldebex.pdf.tools.QuickMenu;
import com.soldebex.pdf.tools.QuickMenuItem;
import com.soldebex.pdf.tools.TextHighlightCreate;
import com.soldebex.pdf.tools.Tool;
import com.soldebex.pdf.tools.ToolManager;
import com.soldebex.pdf.utils.Utils;
import com.soldebex.sdf.Obj;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import java8.util.stream.StreamSupport;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.pdf.PdfHighlightAnnotMeta;
import za.co.lannelor.pdf.PdfUtil;
import za.co.lannelor.pdf.LannelorPDFViewCtrl;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.ui.reader.printing.PrintHelper;
import za.co.lannelor.ui.reader.search.PDFSearchHelper;
import za.co.lannelor.ui.reader.sharing.ShareHelper;
import za.co.lannelor.util.Highlight.NoteHelper;
import za.co.lannelor.util.MenuUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.helper.UrlHelper;
import za.co.lannelor.util.input.AlertHelper;
import za.co.lannelor.util.input.NumberOnClickListener;

/**
 * Registers itself with the tool manager for tool changes, annotation edits and raw gestures, and
 * with the view for page changes. It depends on inherited state such as highlights, product,
 * readerReady and licenceKey, and on inherited UI fields such as mainContent, lZoomLevel and the
 * cab buttons.
 */
public class ReaderPdfActivity extends ReaderActivity implements ToolManager.AnnotationModificationListener,
    ToolManager.ToolChangedListener, ToolManager.PreToolManagerListener, PDFViewCtrl.PageChangeListener,
    ShareHelper.ShareInterface {

    /**
     * Kept in step with the view in onPageChange, which sets its progress to the new page number.
     */
    @BindView(R.id.thumbnailSlider)
    protected ThumbnailSlider seekBar;
    /**
     * Shows "page / count", with the page label in front when one exists. Tapping it opens the
     * go-to-page dialog in pageNumberClicked.
     */
    @BindView(R.id.toolbar_page_number)
    TextView toolbarPageNumber;

    /**
     * Released in onDestroy after super.onDestroy.
     */
    public Unbinder butterKnifeUnbinder;
    /**
     * Opened in loadReader with the licence key and closed in unloadReader. onPageChange and
     * pageNumberClicked read its page count.
     */
    public PDFDoc document;
    /**
     * Holds the last-read page as a decimal string. loadReader reads it and saveCurrentViewedPage
     * writes it back.
     */
    public UserProductMeta userProductMeta;
    /**
     * Zero until loadReader parses the saved position, then refreshed by saveCurrentViewedPage.
     * The colour change and highlight removal paths pass this field as the annotation's page
     * number, so it can lag the page shown until the next save.
     */
    public int currentPage;
    public MenuItem bookmarkItem;
    /**
     * Set to null in onDestroy, which is why the lifecycle and gesture callbacks check for null
     * before using it.
     */
    public LannelorPDFViewCtrl pdfViewCtrl;
    /**
     * Maps a highlight id to the page its annotations were drawn on, so they can be found and
     * removed later. For example {"abc" -> 12} means annotations tagged highlightId=abc sit on
     * page 12. The highlight task rebuilds the map, and the modify, remove and note-result paths
     * drop entries.
     */
    public final HashMap<String, Integer> appliedHighlights = new HashMap<String, Integer>();

    //Annotation tools
    public ToolManager mToolManager;
    /**
     * Set when a tap lands on a highlight annotation and cleared when the tool returns to PAN. The
     * cab note, link, resource, colour and remove buttons act on it.
     */
    public Annot mSelectedAnnot = null;
    /**
     * Set by toolChanged and read once by onSingleTapConfirmed. This keeps the tap that ends a
     * selection or edit from also turning a page or toggling the toolbar. Scroll, resume, PAN mode
     * and the cab buttons reset it.
     */
    public boolean justChangedTool = false;
    /**
     * Set by a cab button when no existing highlight is selected. The next annotationAdded creates
     * the highlight first and then acts on the flag. At most one of the three flags is acted on
     * per added annotation, checked in the order note, link, resource.
     */
    public boolean mustAddNoteAfterAnnotation = false;
    public boolean mustAddLinkAfterAnnotation = false;
    public boolean mustAddLinkResourceAfterAnnotation = false;
    /**
     * Set by annotationModified. During the next highlight task run, the annotation built for the
     * first row processed is selected and the flag is cleared.
     */
    public boolean isModifyingAnnot = false;

    /**
     * The content view must be set before the view lookup and ButterKnife binding. The tool
     * manager must exist and have this activity registered before it is handed to the view, so the
     * first gestures already reach these listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reader_pdf);

        pdfViewCtrl = findViewById(R.id.reader_ctrl);
        butterKnifeUnbinder = ButterKnife.bind(this);

        setFullscreen(true);
        prepareToOpen();

        hideCab();

        mToolManager = new ToolManager(pdfViewCtrl);
        mToolManager.addToolChangedListener(this);
        mToolManager.addAnnotationModificationListener(this);
        mToolManager.setPreToolManagerListener(this);
        // The quick menu is turned off. Highlight creation instead comes from the cab buttons,
        // which call onQuickMenuClicked on a highlight tool directly.
        mToolManager.setDisableQuickMenu(true);
        pdfViewCtrl.setToolManager(mToolManager);
        pdfViewCtrl.addPageChangeListener(this);
        // Of the four callbacks, onShowQuickMenu returns true, onQuickMenuClicked returns false,
        // and the shown and dismissed callbacks do nothing.
        mToolManager.setQuickMenuListener(new ToolManager.QuickMenuListener() {
            @Override
            public boolean onQuickMenuClicked(QuickMenuItem menuItem) {
                return false;
            }

            @Override
            public void onQuickMenuShown() {

            }

            @Override
            public void onQuickMenuDismissed() {

            }

            @Override
            public boolean onShowQuickMenu(QuickMenu quickMenu, Annot annot) {
                return true;
            }
        });
    }

    /**
     * Pauses the view's rendering while the activity is in the background. The view field may
     * already be null after onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(pdfViewCtrl != null) {
            pdfViewCtrl.pause();
        }
    }

    /**
     * Clears justChangedTool so a flag left over from before the pause does not swallow the first
     * tap after returning.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(pdfViewCtrl != null) {
            justChangedTool = false;
            pdfViewCtrl.resume();
        }
    }

    /**
     * Does nothing until the reader is ready and a highlights cursor exists. A previous task still
     * reported as RUNNING is cancelled, and a fresh task is started on the shared thread pool
     * executor. The task applies every row of the cursor, whatever page each row is on.
     */
    @Override
    public void applyCurrentPageHighlights() {
        boolean doApply = readerReady && null != highlights;
        Timber.d("Applying page highlights " + doApply);
        if(doApply) {
            if(applyCurrentPageHighlightTask != null &&
                    applyCurrentPageHighlightTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                applyCurrentPageHighlightTask.cancel(true);
            }
            applyCurrentPageHighlightTask = new ApplyCurrentPageHighlightTask();
            applyCurrentPageHighlightTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only the page of the location is used; its text and position are ignored.
     */
    @Override
    public void navigateToLocation(Location location) {
        setCurrentPage(location.getPage());
    }

    /**
     * The page is saved before finish() so the position is read from the view before the activity
     * is torn down.
     */
    @Override
    public void rememberLastPosition() {
        saveCurrentViewedPage();
        finish();
    }

    /**
     * Reads the saved position as a page number: "12" opens at page 12, while a null or empty
     * value keeps page 0. A non-numeric string makes Integer.valueOf throw NumberFormatException.
     * The document is also handed to the application object, which onDestroy clears again.
     */
    @Override
    public void loadReader() {
        document = PdfUtil.getBook(userLibraryItem, licenceKey);
        LannelorApplication.one().setBook(document);
        currentPage = 0;

        userProductMeta = ProductsUserMetaDataRepo.getProductMetaData(userLibraryItem);
        String lastPosition = userProductMeta.getLastPosition();

        if(!StringUtils.isEmpty(lastPosition)) {
            currentPage = Integer.valueOf(lastPosition);
        }
    }

    /**
     * All the work happens in onPreExecute, which AsyncTask runs on the thread that calls
     * executeOnExecutor before doInBackground starts. doInBackground and onPostExecute do nothing.
     */
    public class ApplyCurrentPageHighlightTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
        }

        @Override
        public void onPreExecute() {
            if(readerReady && highlights != null) {
                Timber.d("Applying highlights");
                try {
                    // docUnlock is called once, with any exception ignored, before the write lock
                    // is taken below.
                    pdfViewCtrl.docUnlock();
                }catch (Exception e) {}
                try {
                    pdfViewCtrl.docLock(true);
                    // These four points and one quad object are reused for every row and every
                    // quad. Each quad's values are written into them before setQuadPoint is
                    // called.
                    Point point1 = new Point();
                    Point point2 = new Point();
                    Point point3 = new Point();
                    Point point4 = new Point();
                    QuadPoint quadPoint = new QuadPoint(point1, point2, point3, point4);
                    PDFDoc doc = pdfViewCtrl.getDoc();

                    //Remove all currently applied highlights
                    StreamSupport.stream(appliedHighlights.keySet())
                        .forEach(id -> removeAppliedHighlight(id, appliedHighlights.get(id)));

                    // Every recorded id was just removed from its page, so the map is emptied to
                    // match before rows are drawn again.
                    appliedHighlights.clear();

                    // The cursor is shared with editHighlightNoteByGuid, so it is rewound to
                    // before the first row before iterating.
                    highlights.moveToPosition(-1);
                    while(highlights.moveToNext()) {
                        try {
                            // Columns are looked up by name. getColumnIndexOrThrow throws
                            // IllegalArgumentException for a missing column, which the per-row
                            // catch logs before moving to the next row.
                            String highlightId = highlights.getString(highlights.getColumnIndexOrThrow("id"));
                            String position;

                            try {
                                position = highlights.getString(highlights.getColumnIndexOrThrow("position"));
                            } catch (Exception nfe) {
                                // Highlight without a readable position: delete it and stop applying
                                deleteHighlightFromDB(highlightId);
                                break;
                            }

                            int page = highlights.getInt(highlights.getColumnIndexOrThrow("page"));
                            String color = highlights.getString(highlights.getColumnIndexOrThrow("color"));
                            String text = highlights.getString(highlights.getColumnIndexOrThrow("text"));
                            String note = highlights.getString(highlights.getColumnIndexOrThrow("content"));
                            // The id is recorded before the annotation is built. A row that fails
                            // later still has an entry, and removing it later simply finds no
                            // matching annotations.
                            appliedHighlights.put(highlightId, page);
                            Page pDFPage = doc.getPage(page);

                            // position holds comma-separated numbers, eight per quad (x and y for
                            // four corners). For example "10,20,110,20,110,32,10,32" is one quad.
                            // A non-numeric value makes parseDouble throw, and the row is skipped
                            // by the per-row catch.
                            String quadPoints[] = StringUtils.split(position, ",");
                            double[] quadPointsDbl = new double[quadPoints.length];

                            for (int i = 0; i < quadPoints.length; i += 1) {
                                quadPointsDbl[i] = Double.parseDouble(quadPoints[i]);
                            }

                            // The annotation rectangle spans the first quad's first and third
                            // points: indices 0,1 and 4,5. In the example above that gives (10,20)
                            // to (110,32). With fewer than six values this line throws, and the
                            // row is logged and skipped.
                            Rect highlightRect = new Rect(quadPointsDbl[0], quadPointsDbl[1], quadPointsDbl[4], quadPointsDbl[5]);
                            com.soldebex.pdf.annots.Highlight pdfHighlight = com.soldebex.pdf.annots.Highlight.create(doc, highlightRect);
                            Obj obj;

                            int j = 0;
                            // Integer division drops any partial quad: 17 values give 2 quads and
                            // the last value is ignored. Fewer than 8 values give 0, and the row
                            // is skipped without being pushed to the page.
                            int numOfQuads = quadPointsDbl.length / 8;

                            if(numOfQuads == 0) {
                                continue;
                            }

                            // j steps through the array eight values at a time, so quad k reads
                            // indices 8k to 8k+7.
                            for (int k = 0; k < numOfQuads; k++) {
                                point1.x = quadPointsDbl[j + 0];
                                point1.y = quadPointsDbl[j + 1];
                                point2.x = quadPointsDbl[j + 2];
                                point2.y = quadPointsDbl[j + 3];
                                point3.x = quadPointsDbl[j + 4];
                                point3.y = quadPointsDbl[j + 5];
                                point4.x = quadPointsDbl[j + 6];
                                point4.y = quadPointsDbl[j + 7];
                                quadPoint.p1 = point1;
                                quadPoint.p2 = point2;
                                quadPoint.p3 = point3;
                                quadPoint.p4 = point4;
                                pdfHighlight.setQuadPoint(k, quadPoint);
                                j += 8;
                            }

                            // color is parsed as six hex digits RRGGBB without a leading '#', each
                            // pair scaled to 0..1. For example "FFCC00" gives r=255/255=1.0,
                            // g=204/255=0.8, b=0/255=0.0. A shorter or non-hex string throws, and
                            // the row is skipped.
                            double r = Integer.parseInt(StringUtils.substring(color, 0, 2), 16) / (double)255;
                            double g = Integer.parseInt(StringUtils.substring(color, 2, 4), 16) / (double)255;
                            double b = Integer.parseInt(StringUtils.substring(color, 4, 6), 16) / (double)255;
                            ColorPt colorPt = new ColorPt(r, g, b, 3);
                            pdfHighlight.setColor(colorPt, 3);
                            // The custom keys stored in the annotation dictionary tie the drawn
                            // annotation back to its database row. removeAppliedHighlight and the
                            // tap handler find annotations through highlightId.
                            obj = pdfHighlight.getSDFObj();
                            obj.putName("highlightId", highlightId);
                            obj.putName("quads", position);
                            obj.putName("color", color);
                            obj.putName("sel", text);
                            pdfHighlight.setOpacity(1);
                            pdfHighlight.refreshAppearance();

                            // The annotation is appended to the page first, and then that region
                            // of the view is redrawn.
                            pDFPage.annotPushBack(pdfHighlight);
                            pdfViewCtrl.update(pdfHighlight, page);

                            // This selects the annotation built for whichever row comes first
                            // after annotationModified set the flag, then clears the flag.
                            if (isModifyingAnnot){
                                isModifyingAnnot = false;
                                ((Tool)mToolManager.getTool()).selectAnnot(pdfHighlight, page);
                                Timber.d("Selecting new annot #%s", pdfHighlight.getType());
                            }

                            int noteLength = 0;

                            if(note != null) {
                                noteLength = note.length();
                            }

                            Timber.d("Applied highlight (guid: %s note(length):)", highlightId, noteLength);

                            // A note marker is added only when the note text is non-empty. It is
                            // placed 4 units left of and below the quad's third point: (110,32)
                            // becomes (106,28). It reuses the highlight colour and carries the
                            // same highlightId, so removal and taps treat it as part of the
                            // highlight.
                            if(TextUtils.isEmpty(note) == false) {
                                Point markerLocation = new Point(quadPointsDbl[4] - 4.0, quadPointsDbl[5] - 4.0);
                                Text txt = Text.create(doc, markerLocation);
                                txt.setOpacity(1.0f);
                                obj = txt.getSDFObj();
                                obj.putName("highlightId", highlightId);

                                txt.setColor(colorPt, 3);
                                txt.refreshAppearance();
                                pDFPage.annotPushBack(txt);
                                pdfViewCtrl.update(txt, page);
                            }
                        } catch(Exception e) {
                            // A failing row is logged, and iteration continues with the next row.
                            Timber.w(e, "Error applying annotation.");
                        }
                    }
                } catch (Exception e) {
                    Timber.w(e, "Error applying highlights");
                }

                // Releases the write lock taken above, whether or not applying succeeded.
                if(null != pdfViewCtrl) {
                    pdfViewCtrl.docUnlock();
                }
            }
        }
    }
    /**
     * The most recent task, checked in applyCurrentPageHighlights to cancel one still running.
     */
    public ApplyCurrentPageHighlightTask applyCurrentPageHighlightTask;

    /**
     * The view is initialised, given the document, laid out and moved to the saved page before the
     * content is shown and onReaderReady runs. The zoom label shows the factor as a whole
     * percentage, so a zoom of 1.25 shows "125%". The bookmark icon then reflects whether the
     * opening page is bookmarked. A library exception shows the crash dialog instead.
     */
    @Override
    public void onReaderLoaded() {
        if(null != pdfViewCtrl) {
            try {
                pdfViewCtrl.init();
                pdfViewCtrl.setDoc(document);
                pdfViewCtrl.updateLayout();
                pdfViewCtrl.setCurrentPage(currentPage);
                mainContent.setVisibility(View.VISIBLE);
                removeLoadingScreen();
                onReaderReady();

                DecimalFormat decimalFormat = new DecimalFormat("#");
                lZoomLevel.setText(String.format("%s%%", decimalFormat.format(pdfViewCtrl.getZoom() * 100)));

                boolean bookmarkExists = bookmarkExists(LannelorApplication.getAuthCredentials().getUserId(),
                        String.valueOf(product.getEntityId()),
                        pdfViewCtrl.getCurrentPage());

                setPageBookmarkState(this, bookmarkItem, bookmarkExists);
            } catch (PDFNetException pe) {
                showReaderCrashDialog("Could not display this document.");
                Timber.w(pe, "Error displaying document");
            }
        } else  {
            showReaderCrashDialog("PDF reader failed to load.");
            Timber.w(new RuntimeException("Null PDF Control"), "PDF reader failed to load.");
        }
    }

    /**
     * The view is unlocked and destroyed before super.onDestroy. The field is nulled at the end so
     * later callbacks that check for null skip their work.
     */
    @Override
    public void onDestroy() {
        if(null != pdfViewCtrl) {
            pdfViewCtrl.docUnlock();
            pdfViewCtrl.destroy();
        }

        super.onDestroy();
        butterKnifeUnbinder.unbind();
        LannelorApplication.one().setBook(null);
        pdfViewCtrl = null;
    }

    @Override
    @SneakyThrows
    public void unloadReader() {
        if(document != null) {
            document.close();
        }
    }

    /**
     * Inflates the reading menu into the app bar's ActionMenuView rather than the system menu
     * passed in, and routes its clicks to onOptionsItemSelected. Without an app bar, the cleared
     * system menu goes straight to super.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if(mAppBar == null) {
            return super.onCreateOptionsMenu(menu);
        }
        ActionMenuView appbarActionMenu = mAppBar.findViewById(R.id.menu);
        appbarActionMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
        Menu appbarMenu = appbarActionMenu.getMenu();
        appbarMenu.clear();

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.reading_menu, appbarMenu);

        // Cached so addBookMark, onScrollChanged and onReaderLoaded can swap its icon as the page
        // changes.
        bookmarkItem = appbarMenu.findItem(R.id.add_bookmark);

        boolean bookmarkExists = bookmarkExists(LannelorApplication.getAuthCredentials().getUserId(),
                String.valueOf(product.getEntityId()),
                pdfViewCtrl.getCurrentPage());

        setPageBookmarkState(this, bookmarkItem, bookmarkExists);

        MenuItem menuItem = appbarMenu.findItem(R.id.print);
        // Print appears only when the product allows printing. The four media-overlay items that
        // follow are always hidden for PDFs.
        menuItem.setVisible(product.isCanPrint());

        menuItem = appbarMenu.findItem(R.id.mo_previous);
        menuItem.setVisible(false);

        menuItem = appbarMenu.findItem(R.id.mo_next);
        menuItem.setVisible(false);

        menuItem = appbarMenu.findItem(R.id.mo_play);
        menuItem.setVisible(false);

        menuItem = appbarMenu.findItem(R.id.mo_pause);
        menuItem.setVisible(false);

        return super.onCreateOptionsMenu(appbarMenu);
    }

    /**
     * Bookmark, share and print are handled here and report the click as consumed. Every other id
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.add_bookmark:
                addBookMark(item);

                return true;
            case R.id.share:
                ShareHelper.share(this, userLibraryItem, this);

                return true;
            case R.id.print:
                TrackingUtil.trackPrint(String.valueOf(product.getEntityId()));
                PrintHelper.print(this, document, false);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggles a bookmark for the view's current page, keyed by user id, product id and page. A new
     * bookmark gets a random guid, a page label, deleted=false and modified=true, and is passed to
     * BookmarkRepo.handleSync. In both branches the icon changes before the toast is shown.
     */
    public final void addBookMark(MenuItem menuItem) {
        final int userId = LannelorApplication.getAuthCredentials().getUserId();
        String productId = String.valueOf(product.getEntityId());
        boolean bookmarkExists = bookmarkExists(userId, productId, pdfViewCtrl.getCurrentPage());
        Bookmark b ;

        if(bookmarkExists) {
            BookmarkRepo.removeOneByUserIdAndAssetIdAndPage(userId, productId, pdfViewCtrl.getCurrentPage());
            setPageBookmarkState(this, menuItem, false);

            Toast.makeText(this, getString(R.string.notification_bookmark_removed), Toast.LENGTH_SHORT).show();
        } else {
            b =  new Bookmark();
            b.setGuid(UUID.randomUUID().toString());
            b.setCreatedDate(new Date());
            b.setLabel(getString(R.string.bookmark_label_page, pdfViewCtrl.getCurrentPage()));
            b.setPage(pdfViewCtrl.getCurrentPage());
            b.setOwnerId(userId);
            b.setAssetId(String.valueOf(product.getEntityId()));
            b.setUserId(String.valueOf(userId));
            b.setDeleted(false);
            b.setModified(true);

            setPageBookmarkState(this, menuItem, true);

            BookmarkRepo.handleSync(getContentResolver(), b, null);

            Toast.makeText(this, getString(R.string.notification_bookmark_created), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted to the UI thread, so it can be called from any thread. The loading view may be null.
     */
    public final void removeLoadingScreen() {
        runOnUiThread(() -> {
            if(loadingContent != null) {
                loadingContent.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A bookmark exists when the repository finds a row for the user, product and page.
     */
    public final boolean bookmarkExists(int userId, String productId, int page) {
        return null != BookmarkRepo.findOneByUserIdAndAssetIdAndPage(userId, productId, page);
    }

    /**
     * A null item, for example before the options menu has been created, is ignored.
     */
    public final void setPageBookmarkState(Activity activity, MenuItem menuItem, boolean active) {
        if(null == menuItem) {
            return;
        }
        if(active) {
            MenuUtil.setIcon(activity, menuItem, R.drawable.ic_bookmark_white);
        } else {
            MenuUtil.setIcon(activity, menuItem, R.drawable.ic_bookmark_inactive);
        }
    }

    /**
     * Reads the page from the view and stores it as a decimal string, for example page 42 as "42".
     * Failures, including a null view, are only logged.
     */
    public final void saveCurrentViewedPage() {
        try {
            currentPage = pdfViewCtrl.getCurrentPage();

            if(userProductMeta != null) {
                userProductMeta.setLastPosition(String.valueOf(currentPage));
                ProductsUserMetaDataRepo.updateProductMetaData(userProductMeta);
            }
        } catch (Exception e) {
            Timber.w(e, "Error remembering last position.");
        }
    }

    /**
     * Page numbers come straight from callers such as search results, bookmarks and the page
     * dialog.
     */
    public final void setCurrentPage(int position) {
        pdfViewCtrl.setCurrentPage(position);
    }

    /**
     * justChangedTool is read and cleared up front, so it affects only this one tap. Link,
     * text-marker and highlight annotations are handled inside the switch. Other annotation types
     * fall through to the final return false.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(pdfViewCtrl == null) {
            return false;
        }

        try {
            boolean eventCausedByToolChange = justChangedTool;

            justChangedTool = false;
            ToolManager.Tool cTool = (ToolManager.Tool) mToolManager.getTool();
            Annot annot = pdfViewCtrl.getAnnotationAt((int) e.getX(), (int) e.getY());

            if (annot != null && annot.isValid()) {
                Timber.d("SingleTap annot %s", annot.getType());
                switch (annot.getType()) {
                    case Annot.e_Link:
                        Link link = new Link(annot);
                        Action action = link.getAction();

                        if(action != null && action.isValid()) {
                            switch (action.getType()) {
                                // The URI string comes from the action's "URI" entry. When
                                // UrlHelper.handleExternalUrl does not handle it, control breaks
                                // out and the tap is not consumed.
                                case Action.e_URI:
                                    Obj sdfObj = action.getSDFObj();
                                    Obj uriObj = sdfObj.get("URI");
                                    String url = uriObj.value().getAsPDFText();

                                    if(UrlHelper.handleExternalUrl(url, this)) {
                                        return true;
                                    }

                                    break;
                                case Action.e_GoTo:
                                    if(action.getDest().isValid()) {
                                        pdfViewCtrl.executeAction(action);
                                        return true;
                                    }
                                    break;
                            }
                        }
                        break;
                    case Annot.e_Text: {
                        try {
                            // The marker's highlightId finds the stored note. LINK or RESOURCE
                            // notes whose content starts with "resource:" open the resource, other
                            // LINK or RESOURCE notes open their URL, and any other type opens the
                            // note editor. The tap is consumed even when the lookup throws.
                            Obj highlightAnnot = annot.getSDFObj().findObj("highlightId");
                            String guid = highlightAnnot.getName();

                            Note deleteNote = NoteRepo.findOneByHighlightGuid(guid);

                            if(deleteNote != null) {
                                if(deleteNote.getNoteType().equals("LINK") || deleteNote.getNoteType().equals("RESOURCE")) {
                                    if(deleteNote.getContent().startsWith("resource:")) {
                                        showResource(guid);
                                    } else {
                                        createOrViewLinkForHighlightWithGuid(guid);
                                    }
                                } else {
                                     editHighlightNoteByGuid(guid);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                    case Annot.e_Highlight:
                        // The highlight is remembered for the cab buttons. Returning false lets
                        // the tool manager go on and select it, which leads to toolChanged in
                        // ANNOT_EDIT_TEXT_MARKUP mode.
                        mSelectedAnnot = annot;
                        return false;
                }
            } else {
                // Only in PAN mode, and only when this tap did not follow a tool change, does a
                // tap on empty space navigate. With a 48 px dead area on a 1080 px wide view, x <
                // 48 goes back a page, x > 1032 goes forward, and anything between toggles the
                // toolbar.
                if (cTool.getToolMode() == ToolManager.ToolMode.PAN && !eventCausedByToolChange) {
                    float deadArea = getResources().getDimension(R.dimen.reader_navigation_area_size);
                    if (e.getX() < deadArea) {
                        pdfViewCtrl.gotoPreviousPage();
                    } else if (e.getX() > pdfViewCtrl.getWidth() - deadArea) {
                        pdfViewCtrl.gotoNextPage();
                    } else {
                        toggleToolbar();
                    }
                } else {
                    Timber.d("SingleTap nothing (tool: %s) (justChangedTool: %s)", cTool.getToolMode(), eventCausedByToolChange);
                }

                return false;
            }
        } catch (Exception e1) {
            Timber.w(e1, "Error tapping on annotation");
        }

        return false;
    }

    /**
     * Scrolling can move to another page, so the bookmark icon is refreshed here. A scroll also
     * ends any pending tool-change suppression.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        boolean bookmarkExists = bookmarkExists(LannelorApplication.getAuthCredentials().getUserId(),
                String.valueOf(product.getEntityId()),
                pdfViewCtrl.getCurrentPage());
        setPageBookmarkState(this, bookmarkItem, bookmarkExists);
        justChangedTool = false;
    }

    /**
     * With no stored note, the user is asked for a URL that NoteHelper.saveLink attaches to the
     * highlight. With a stored note, its content is opened in the browser.
     */
    public final void createOrViewLinkForHighlightWithGuid(String guid) {
        Note linkNote = NoteRepo.findOneByHighlightGuid(guid);

        if(linkNote == null) {
            AlertHelper.urlInputDialog(
                    ReaderPdfActivity.this,
                    "Link",
                    null,
                    "URL",
                    url -> {
                        NoteHelper.saveLink(guid, url, ReaderPdfActivity.this);
                    },
                    null);
        } else {
            String url = linkNote.getContent();

            if(!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            UrlHelper.showWebPageInBrowser(url, this);
        }
    }

    /**
     * Walks the shared cursor for the row whose guid matches, and opens the note editor with that
     * highlight and a location holding its text and position. The request code 1 is handled in
     * onActivityResult, and the selection is cleared once the editor starts. When no row matches,
     * or the cursor is null, nothing happens.
     */
    public final void editHighlightNoteByGuid(String guid) {
        if(highlights == null) {
            return;
        }
        try {
            highlights.moveToPosition(-1);
            while (highlights.moveToNext()) {
                Highlight highlight = LannelorContract.Highlights.fromCursor(highlights);

                if (highlight.getGuid().equals(guid)) {
                    //Populate text and position.
                    Location location = new Location();
                    location.setText(highlights.getString(highlights.getColumnIndexOrThrow("text")));
                    location.setPosition(highlights.getString(highlights.getColumnIndexOrThrow("position")));

                    Intent intent = new Intent(ReaderPdfActivity.this, ReaderNoteActivity.class);
                    intent.putExtra("highlight", highlight);
                    intent.putExtra("location", location);
                    startActivityForResult(intent, 1);
                    mToolManager.deselectAll();

                    return;
                }
            }
        } catch (Exception e) {
            Timber.w(e, "Error opening note using selected annotation.");
        }
    }

    @Override
    public void onAnnotationsPreModify(Map<Annot, Integer> map) {}

    /**
     * Runs during page changes, including intermediate states. The slider and label update on
     * every call, but the page is saved and tracked only when the change reaches END. If the page
     * count cannot be read, the method returns before touching the label.
     */
    @Override
    public void onPageChange(int oldPage, int newPage, PDFViewCtrl.PageChangeState pageChangeState) {
        if(seekBar != null) {
            seekBar.setProgress(newPage);
        }

        int numOfPages = 0;
        try {
            numOfPages = document.getPageCount();
        } catch (Exception e) {
            return;
        }

        // Page 3 of 120 shows "3 / 120", or "iii (3 / 120)" when the document labels that page
        // "iii".
        String pageLabelTitle = PageLabelUtils.getPageLabelTitle(pdfViewCtrl, newPage);
        if (pageLabelTitle == null) {
            toolbarPageNumber.setText(newPage + " / " + numOfPages);
        } else {
            toolbarPageNumber.setText(pageLabelTitle + " (" + newPage + " / " + numOfPages + ")");
        }

        if(pageChangeState == PDFViewCtrl.PageChangeState.END) {
            saveCurrentViewedPage();
            trackPageChange(newPage, numOfPages);
        }
    }

    /**
     * Both events get JSON-like strings built by concatenation. Progress is the page's percentage
     * of the count: page 30 of 120 gives "25.0".
     */
    public final void trackPageChange(int newPage, int numOfPages) {
        TrackingUtil.trackPageChanged("{\"asset\":" + product.getEntityId() +
                ", \"page\" : \"" + newPage + "\"}");

        TrackingUtil.trackBookProgress("{\"asset\":" + product.getEntityId() +
                ", \"progress\" : \"" + (((double)newPage / (double)numOfPages) * 100) + "\"}");
    }

    /**
     * Runs before the tool manager removes the annotations, so each annotation's highlightId can
     * still be read while its database rows and related markers are cleared.
     */
    @Override
    public void onAnnotationsPreRemove(Map<Annot, Integer> map) {
        for (Map.Entry<Annot, Integer> entry : map.entrySet()) {
            Annot annot = entry.getKey();
            int pageNum = entry.getValue();

            annotationPreRemove(annot, pageNum);
        }
    }

    /**
     * The typed text is tried first as a page label and then as a plain number. It must end up in
     * 1..page count: "7" in a 200-page document goes to page 7, while "0", "201" or non-numeric
     * text shows an error. If the page count cannot be read it stays 0, so every number is
     * rejected.
     */
    @OnClick(R.id.toolbar_page_number)
    public void pageNumberClicked() {
        NumberOnClickListener numberOnClickListener = text -> {
            //Try get by Page label
            int basePage = PageLabelUtils.getPageNumberFromLabel(pdfViewCtrl, text);

            if(basePage == -1) {
                try {
                    basePage = Integer.parseInt(text);
                } catch (NumberFormatException nfe) {
                    AlertHelper.showError(ReaderPdfActivity.this, getString(R.string.invalid_page_number));
                    return;
                }
            }

            int numOfPages = 0;
            try {
                numOfPages = document.getPageCount();
            } catch (Exception e) {
            }

            if(basePage > numOfPages || basePage < 1) {
                AlertHelper.showError(ReaderPdfActivity.this, getString(R.string.invalid_page_number));
            } else {
                setCurrentPage(basePage);
            }
        };

        AlertHelper.pageInputDialog(ReaderPdfActivity.this,
                getString(R.string.page_number_title),
                getString(R.string.page_number_hint),
                numberOnClickListener,
                null);
    }

    @OnClick(R.id.search)
    public void doSearch() {
        // Request code 1 is shared with the note editor. onActivityResult tells them apart by the
        // "type" in the result bundle.
        Intent intent = new Intent(this, ReaderSearchActivity.class);
        intent.putExtra("term", "");
        intent.putExtra("product", product);
        intent.putExtra("libraryItem", userLibraryItem);
        intent.putExtra("licenceKey", licenceKey);
        startActivityForResult(intent, 1);
    }

    @OnClick(R.id.zoom_out)
    public void zoomOut() {
        // Each press changes the zoom by 0.25, which is 25 percentage points: 1.0 becomes 0.75 and
        // the label shows "75%". The label reads the zoom back from the view after setting it, so
        // it shows the value the view actually applied.
        double zoomLvl = this.pdfViewCtrl.getZoom() - .25;
        this.pdfViewCtrl.setZoom(zoomLvl);

        DecimalFormat decimalFormat = new DecimalFormat("#");
        lZoomLevel.setText(String.format("%s%%", decimalFormat.format(pdfViewCtrl.getZoom() * 100)));
    }

    @OnClick(R.id.zoom_in)
    public void zoomIn() {
        double zoomLvl = this.pdfViewCtrl.getZoom() + .25;
        this.pdfViewCtrl.setZoom(zoomLvl);

        DecimalFormat decimalFormat = new DecimalFormat("#");
        lZoomLevel.setText(String.format("%s%%", decimalFormat.format(pdfViewCtrl.getZoom() * 100)));
    }

    @Override
    public void annotationsCouldNotBeAdded(String s) {

    }

    //Annotation Tools
    @Override
    public void toolChanged(ToolManager.Tool cTool, ToolManager.Tool pTool) {
        // justChangedTool is set on every change, so the tap that caused it is ignored by
        // onSingleTapConfirmed. The PAN branch clears it again.
        Timber.d("toolChanged: %s justChangedTool = true", cTool.getToolMode());
        justChangedTool = true;
        ToolManager.ToolModeBase mode = cTool.getToolMode();

        // Once a text selection exists, the cab shows the highlight button and hides remove, when
        // annotations are allowed. Without a selection the cab stays as it was.
        if(mode == ToolManager.ToolMode.TEXT_SELECT) {
            //Selection Done
            boolean hasSelection = pdfViewCtrl.hasSelection();

            if(hasSelection) {
                setFullscreen(true);

                if(LannelorApplication.allowAnnotations()) {
                    mCabRemove.setVisibility(View.GONE);
                    mCabHighlight.setVisibility(View.VISIBLE);
                }
                showCab();
            }
        } else if(mode == ToolManager.ToolMode.ANNOT_EDIT_TEXT_MARKUP) {
            setFullscreen(true);
            if(LannelorApplication.allowAnnotations()) {
                try {
                    // Without a remembered highlight annotation the method returns here, before
                    // showCab, so the cab stays hidden.
                    if(mSelectedAnnot == null) {
                        return;
                    }
                    PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(mSelectedAnnot);
                    Highlight highlight = getHighlightById(meta.highlightId);
                    configureCabForHighlight(highlight);
                } catch (Exception e) {
                    Timber.w(e, "Error opening selected annotation.");
                }
            }
            showCab();
        } else if(mode == ToolManager.ToolMode.PAN) {
            // Returning to PAN clears the selection state and the tool-change flag, so the next
            // tap can navigate again.
            justChangedTool = false;
            mSelectedAnnot = null;
            hideCab();
        }
    }

    @OnClick({R.id.cab_color1, R.id.cab_color2, R.id.cab_color3, R.id.cab_color4, R.id.cab_color5})
    public void onCabColorSelected(View view) {
        // The colour buttons behave differently by mode. In edit mode they recolour the selected
        // highlight; in text-select mode they create a new highlight in that colour. In any other
        // mode only the flag is reset and the cab hidden.
        Tool cTool = (Tool) mToolManager.getTool();
        justChangedTool = false;

        if (cTool.getToolMode() == ToolManager.ToolMode.ANNOT_EDIT_TEXT_MARKUP) {
            int color = getColorByCab(view);
            ColorPt colorPt = Utils.color2ColorPt(color);
            try {
                pdfViewCtrl.docLock(true);
                com.soldebex.pdf.annots.Highlight pdfHighlight = new com.soldebex.pdf.annots.Highlight(mSelectedAnnot);
                pdfHighlight.setOpacity(1);
                pdfHighlight.setColor(colorPt, 3);
                pdfHighlight.refreshAppearance();
                pdfViewCtrl.update();

                // annotationModified reads the new colour from the annotation, writes it to the
                // highlight row, and removes the drawn annotations for that id.
                annotationModified(pdfHighlight, currentPage);
            } catch(Exception e) {
                Timber.w(e, "Error changing color");
            }
            pdfViewCtrl.docUnlock();
        } else if (cTool.getToolMode() == ToolManager.ToolMode.TEXT_SELECT) {
            try {
                pdfViewCtrl.docLock(true);
                // A highlight tool is created from the current tool and fired as though its
                // quick-menu highlight entry were clicked. The library then adds the annotation,
                // which arrives in onAnnotationsAdded and annotationAdded.
                mToolManager.setCopyAnnotatedTextToNoteEnabled(true);
                TextHighlightCreate create = (TextHighlightCreate) mToolManager.createTool(ToolManager.ToolMode.TEXT_HIGHLIGHT, cTool);

                int color = getColorByCab(view);
                create.setupAnnotProperty(color, 1, 0.0f, 0, null, null);

                QuickMenuItem quickMenuItem = new QuickMenuItem(this, R.id.qm_highlight);
                create.onQuickMenuClicked(quickMenuItem);
            } catch (Exception e) {
                Timber.w(e);
            }

            // The lock is released after either branch, whether or not it succeeded.
            pdfViewCtrl.docUnlock();
        }

        hideCab();
    }

    /**
     * Returns before locking when there is no cursor. For a tagged highlight found in the cursor,
     * it removes the edited annotation and every drawn annotation with the same id, then saves the
     * new quads and selected text to the location row and the colour to the highlight row. Nothing
     * is redrawn here; isModifyingAnnot makes the next highlight task run select the annotation it
     * builds first.
     */
    public final void annotationModified(Annot annot, int pageNum) {
        try {
            if(highlights == null) {
                return;
            }

            pdfViewCtrl.docLock(true);
            PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(annot);

            Timber.d("Modifying annotation %s isValid: %s", annot.getType(), meta.isValid());

            if(meta.isValid()) {
                Highlight highlight = getHighlightById(meta.highlightId);

                if(highlight != null) {
                    Page page = annot.getPage();
                    page.annotRemove(annot);
                    pdfViewCtrl.update(annot, pageNum);
                    isModifyingAnnot = true;
                    removeAppliedHighlight(meta.highlightId, pageNum);
                    appliedHighlights.remove(meta.highlightId);

                    ContentValues locationValue = new ContentValues();
                    locationValue.put("position", meta.quads);
                    locationValue.put("text", meta.selection);

                    getContentResolver().update(
                            LannelorContract.Locations.buildLocationUri(),
                            locationValue,
                            "id = ?",
                            new String[] {highlight.getLocationId()});

                    ContentValues values = new ContentValues();
                    values.put("color", meta.color);

                    getContentResolver().update(
                            LannelorContract.Highlights.buildHighlightUri(),
                            values,
                            "_id = ?",
                            new String[] {String.valueOf(highlight.getId())});
                }
            }
        } catch (Exception e) {
            Timber.w(e, "Error modifying annotation");
        }
        pdfViewCtrl.docUnlock();
    }

    /**
     * Matches only valid highlight and text annotations whose highlightId equals the given id.
     * Matches are collected first and removed afterwards, because removing inside the index loop
     * would shift later annotations and skip some. Annotations without the key are left alone.
     */
    public final void removeAppliedHighlight(String highlightId, int pageNumber) {
        try {
            Page pdfPage = pdfViewCtrl.getDoc().getPage(pageNumber);
            List<Annot> annotsToRemove = new ArrayList<>();
            Timber.d("Removing applied highlight %s numAnnots: %s", highlightId, pdfPage.getNumAnnots());

            for(int i = 0; i < pdfPage.getNumAnnots(); i++) {
                try {
                    Annot annot = pdfPage.getAnnot(i);
                    int annotType = annot.getType();

                    Timber.d("Checking annot for removal %s", annotType);

                    if(annot.isValid() && (annotType == Annot.e_Text || annotType == Annot.e_Highlight)) {
                        Obj highlightAnnot = annot.getSDFObj().findObj("highlightId");
                        String highlightKey;

                        if(highlightAnnot == null) {
                            continue;
                        }

                        highlightKey = highlightAnnot.getName();

                        if(highlightKey.equals(highlightId)) {
                            annotsToRemove.add(annot);
                        }
                    }
                } catch (Exception e) {
                    Timber.w(e, "Error attempting to remove note/icon");
                }
            }


            for(Annot annot : annotsToRemove) {
                pdfPage.annotRemove(annot);
                pdfViewCtrl.update(annot, pageNumber);

                Timber.d("Removing annot (%s) #%s", highlightId, annot.getType());
            }

            Timber.d("Removed %s annot ui", annotsToRemove.size());
            annotsToRemove.clear();
        } catch (Exception e) {
            Timber.w(e, "Error remove annotation note/highlight");
        }
    }

    /**
     * With a selected highlight, opens its note. Otherwise it sets the flag and creates a
     * highlight, and annotationAdded opens the note editor for it once it is stored.
     */
    @OnClick(R.id.cab_btn_note)
    public void onCabNote() {
        justChangedTool = false;

        if(mSelectedAnnot != null && highlights != null) {
            try {
                PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(mSelectedAnnot);
                editHighlightNoteByGuid(meta.highlightId);
            } catch (Exception e) {
                Timber.w(e, "Error opening note using selected annotation.");
            }
        } else {
            mustAddNoteAfterAnnotation = true;
            onCabHighlight();
        }

        hideCab();
    }

    /**
     * Creates a highlight from the current selection in the first highlight colour, using the same
     * tool path as the colour buttons. It neither hides the cab nor resets justChangedTool; the
     * note, link and resource buttons do that after calling it.
     */
    @OnClick(R.id.cab_btn_highlight)
    public void onCabHighlight() {
        try {
            pdfViewCtrl.docLock(true);
            Tool cTool = (Tool) mToolManager.getTool();
            mToolManager.setCopyAnnotatedTextToNoteEnabled(true);
            TextHighlightCreate create = (TextHighlightCreate) mToolManager.createTool(ToolManager.ToolMode.TEXT_HIGHLIGHT, cTool);
            create.setupAnnotProperty(ContextCompat.getColor(this, R.color.highlight_color1), 1, 0.0f, 0, null, null);

            QuickMenuItem quickMenuItem = new QuickMenuItem(this, R.id.qm_highlight);
            create.onQuickMenuClicked(quickMenuItem);
        } catch (Exception e) {
            Timber.w(e);
        }
        pdfViewCtrl.docUnlock();
    }

    /**
     * With a selected highlight, opens or asks for its link. Otherwise annotationAdded asks for
     * the link after the new highlight is stored.
     */
    @OnClick(R.id.cab_btn_link)
    public void onCabLink() {
        justChangedTool = false;

        if(mSelectedAnnot != null && highlights != null) {
            PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(mSelectedAnnot);
            createOrViewLinkForHighlightWithGuid(meta.highlightId);
        } else {
            mustAddLinkAfterAnnotation = true;
            onCabHighlight();
        }

        hideCab();
    }

    /**
     * With a selected highlight, opens the resource chooser for it. Otherwise annotationAdded
     * opens the chooser once the new highlight is stored.
     */
    @OnClick(R.id.cab_btn_link_resource)
    public void onCabLinkResource() {
        justChangedTool = false;

        if(mSelectedAnnot != null && highlights != null) {
            PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(mSelectedAnnot);
            chooseResource(meta.highlightId);
        } else {
            mustAddLinkResourceAfterAnnotation = true;
            onCabHighlight();
        }

        hideCab();
    }

    @OnClick(R.id.cab_btn_speak)
    public void onSpeak(ImageButton speakButton) {
        speakSelectedText(speakButton);
    }

    /**
     * Speaks the text selected on the page the view is showing. The local currentPage hides the
     * field of the same name.
     */
    public final void speakSelectedText(ImageButton speakButton) {
        int currentPage = pdfViewCtrl.getCurrentPage();
        String highlightedText = pdfViewCtrl.getSelection(currentPage).getAsUnicode();

        mSpeechService.speak(highlightedText, speakButton);
    }

    /**
     * Only the highlight's owner may delete it; other users get a toast. A null selection makes
     * the meta lookup throw, which is logged at debug level, and the cab then stays open.
     */
    @OnClick(R.id.cab_btn_highlight_remove)
    public void onCabHighlightRemove() {
        try {
            PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(mSelectedAnnot);
            Highlight upHighlight = HighlightRepo.findOneBy(meta.highlightId);

            if(null != upHighlight) {
                if(upHighlight.isOwner()) {
                    deleteAnnotation(pdfViewCtrl, mSelectedAnnot, currentPage);
                } else {
                    Toast.makeText(ReaderPdfActivity.this, R.string.you_do_not_own_annotation, Toast.LENGTH_SHORT).show();
                }
            }

            mToolManager.deselectAll();
            justChangedTool = false;
            hideCab();
        } catch (Exception e) {
            Timber.d(e, "Error removing highlight");
        }
    }

    /**
     * The parameter hides the view field of the same name. Database cleanup in annotationPreRemove
     * runs before annotRemove, while the annotation's highlightId can still be read.
     */
    public final void deleteAnnotation(PDFViewCtrl pdfViewCtrl, Annot annot, int pageNum) {
        try {
            pdfViewCtrl.docLock(true);
            PDFDoc doc = pdfViewCtrl.getDoc();
            Page page = doc.getPage(pageNum);

            annotationPreRemove(annot, pageNum);

            page.annotRemove(annot);
            pdfViewCtrl.update(annot, pageNum);
        } catch (Exception e) {
            Timber.w(e);
        }

        pdfViewCtrl.docUnlock();
    }

    /**
     * Acts only on highlights present in the cursor. For those, it removes every drawn annotation
     * with the id, forgets the id, and marks the rows deleted.
     */
    public final void annotationPreRemove(Annot annot, int pageNum) {
        try {
            pdfViewCtrl.docLock(true);
            PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(annot);
            Highlight upHighlight = getHighlightById(meta.highlightId);

            if(upHighlight != null) {
                removeAppliedHighlight(meta.highlightId, pageNum);
                appliedHighlights.remove(meta.highlightId);
                deleteHighlightFromDB(meta.highlightId);
            }
        } catch (Exception e) {
            Timber.w(e, "Error removing annotation");
        }

        pdfViewCtrl.docUnlock();

        Timber.d("annotationPreRemove");
    }

    /**
     * Soft-deletes the highlight row by setting deleted=true, and deletes any attached note row
     * outright. It is also used by the highlight task for rows whose position cannot be read.
     */
    public final void deleteHighlightFromDB(String highlightId) {
        Highlight highlight = getHighlightById(highlightId);

        ContentValues values = new ContentValues();
        values.put("deleted", true);

        getContentResolver().update(
                LannelorContract.Highlights.buildHighlightUri(),
                values,
                "_id = ?",
                new String[] {String.valueOf(highlight.getId())});

        Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());

        if(note != null) {
            getContentResolver().delete(LannelorContract.Notes.buildNoteItemUri(String.valueOf(note.getId())), null, null);
        }
    }

    @Override
    public void onAnnotationsRemovedOnPage(int i) {

    }

    /**
     * Each annotation the tool manager reports as added is handed to annotationAdded with its
     * page.
     */
    @Override
    public void onAnnotationsAdded(Map<Annot, Integer> map) {
        for (Map.Entry<Annot, Integer> entry : map.entrySet()) {
            Annot annot = entry.getKey();
            int pageNum = entry.getValue();

            annotationAdded(annot, pageNum);
        }
    }

    @Override
    public void onAnnotationsModified(Map<Annot, Integer> map, Bundle bundle) {
        for (Map.Entry<Annot, Integer> entry : map.entrySet()) {
            Annot annot = entry.getKey();
            int pageNum = entry.getValue();

            annotationModified(annot, pageNum);
        }
    }

    @Override
    public void onAnnotationsRemoved(Map<Annot, Integer> map) {
        for (Map.Entry<Annot, Integer> entry : map.entrySet()) {
            Annot annot = entry.getKey();
            int pageNum = entry.getValue();

            annotationRemoved(annot, pageNum);
        }
    }

    /**
     * Only logs; cleanup has already been done in annotationPreRemove.
     */
    public final void annotationRemoved(Annot annot, int pageNumber) {
        Timber.d("annotationRemoved");
    }

    /**
     * Converts an annotation the library just created into stored rows. A location row gets a
     * random guid, the quads, the page index and the selected text, with empty text ranges. A
     * highlight row gets its own random guid, version 1 and that location guid. Annotations whose
     * meta is not valid are left untouched. The lock is released on every path.
     */
    public final void annotationAdded(Annot annot, int pageNum) {
        try {
            pdfViewCtrl.docLock(true);
            Page page = annot.getPage();
            PdfHighlightAnnotMeta meta = new PdfHighlightAnnotMeta(annot);
            int userId = LannelorApplication.getAuthCredentials().getUserId();

            if(meta.isValid()) {
                Location location = new Location();
                location.setGuid(UUID.randomUUID().toString());
                location.setPosition(meta.quads);
                location.setPage(page.getIndex());
                location.setStart(0);
                location.setEnd(0);
                location.setFile("");
                location.setPreText("");
                location.setPostText("");
                location.setText(meta.selection);

                Highlight highlight = new Highlight();
                highlight.setGuid(UUID.randomUUID().toString());
                highlight.setAssetId(String.valueOf(product.getEntityId()));
                highlight.setOwnerId(userId);
                highlight.setUserId(String.valueOf(userId));
                highlight.setLocation(location);
                highlight.setColor(meta.color);
                highlight.setVersion(1L);
                highlight.setLocationId(location.getGuid());

                //Remove the created annotation and tag it with the highlight guid
                page.annotRemove(annot);
                // The library-made annotation is taken off the page and tagged with the new
                // highlight guid. The highlight task is what draws the highlight from the stored
                // rows.
                annot.setUniqueID(highlight.getGuid());
                pdfViewCtrl.update(annot, pageNum);

                appliedHighlights.remove(highlight.getGuid());

                // The location row is inserted before the highlight row that refers to it through
                // its location id.
                getContentResolver().insert(
                        LannelorContract.Locations.buildLocationUri(),
                        LannelorContract.Locations.toValues(location));

                getContentResolver().insert(
                        LannelorContract.Highlights.buildHighlightUri(),
                        LannelorContract.Highlights.toValues(highlight));

                getContentResolver().insert(
                    LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()),
                        LannelorContract.Highlights.toValues(highlight));

                // At most one follow-up runs, chosen in this order, and its flag is cleared so the
                // next added annotation does not repeat it.
                if(mustAddNoteAfterAnnotation) {
                    mustAddNoteAfterAnnotation = false;
                    Intent intent = new Intent(ReaderPdfActivity.this, ReaderNoteActivity.class);
                    intent.putExtra("highlight", highlight);
                    intent.putExtra("location", location);
                    startActivityForResult(intent, 1);
                } else if(mustAddLinkAfterAnnotation) {
                    mustAddLinkAfterAnnotation = false;
                    createOrViewLinkForHighlightWithGuid(highlight.getGuid());
                } else if(mustAddLinkResourceAfterAnnotation) {
                    mustAddLinkResourceAfterAnnotation = false;
                    chooseResource(highlight.getGuid());
                }

                // Clears the selection so the cab and tool return to their idle state.
                mToolManager.deselectAll();
            }
        } catch (Exception e) {
            Timber.w(e, "Error applying annotation");
        }

        pdfViewCtrl.docUnlock();

        Timber.d("annotationAdded");
    }

    @Override
    public void onLowMemory() {
        // Asks the view to release its cached render memory.
        super.onLowMemory();
        if(null != pdfViewCtrl) {
            pdfViewCtrl.purgeMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation and other configuration changes need the view's page layout recomputed.
        super.onConfigurationChanged(newConfig);

        if(null != pdfViewCtrl) {
            try {
                pdfViewCtrl.updateLayout();
            } catch (Exception ex) {
                Timber.w(ex, "Error updating pdf view dialog_first_login_settings");
            }
        }
    }

    /**
     * These gesture callbacks return false, leaving the event to the tool manager's default
     * handling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored before any extras are read.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        Timber.d("onActivityResult: %s %s %s", requestCode, resultCode, data);

        // Request code 1 is shared by search, the note editor and other screens, so the result's
        // "type" decides the branch. It is upper-cased with Locale.ROOT so the match does not
        // depend on the device language.
        if (requestCode == 1) {
            Bundle resultBundle = data.getBundleExtra("result");
            String tab = resultBundle.getString("type");

            Timber.d("Returning from activity %s", tab);

            if(!StringUtils.isEmpty(tab)) {
                switch (tab.toUpperCase(Locale.ROOT)) {
                    case "SEARCH":
                        Bundle b = data.getBundleExtra("result");
                        ProductFileSearchResult productFileSearchResult = (ProductFileSearchResult) b.getSerializable("result");
                        // The page is set first, then the match with this index is marked on it.
                        int matchIndex = b.getInt("index");
                        if (productFileSearchResult != null) {
                            setCurrentPage(productFileSearchResult.getPage());
                            try {
                                PDFSearchHelper.highlightSearchResultOnPage(pdfViewCtrl, productFileSearchResult, matchIndex);
                            } catch (Exception e) {
                                Timber.w(e, "erorr populating search results");
                            }
                        }
                        break;
                    // Bookmark and highlight lists both return a location, and only its page is
                    // used.
                    case "BOOKMARK":
                    case "HIGHLIGHT":
                        Bundle resultLocationBundle = data.getBundleExtra("result");
                        Location location = (Location) resultLocationBundle.getSerializable("result");

                        if(location != null) {
                            setCurrentPage(location.getPage());
                        }
                        break;
                    case "NOTE":
                        Highlight highlight = (Highlight) resultBundle.getSerializable("highlight");

                        if(highlight != null) {
                            try {
                                // Only annotations on the page the view now shows are removed, and
                                // the id is forgotten so the next highlight pass can draw the
                                // edited note marker again.
                                removeAppliedHighlight(highlight.getGuid(), pdfViewCtrl.getCurrentPage());
                                appliedHighlights.remove(highlight.getGuid());
                                Timber.d("Updated note icon. %s", highlight.getGuid());
                            }catch(Exception e) {
                                Timber.w(e, "Error updating note icon.");
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public String getLocation() {
        // For example, page 12 gives {"page":12}.
        return "{\"page\":" + String.valueOf(pdfViewCtrl.getCurrentPage()) + "}";
    }

    /**
     * The remaining gesture callbacks also return false, so the library keeps its own double-tap,
     * long-press, scale and move handling.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onUp(MotionEvent e, PDFViewCtrl.PriorEventMode priorEventMode) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScaleBegin(float x, float y) {
        return false;
    }

    @Override
    public boolean onScale(float x, float y) {
        return false;
    }

    @Override
    public boolean onScaleEnd(float x, float y) {
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x, float y) {
        return false;
    }
}
