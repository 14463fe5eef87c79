/*
 * Runs the EPUB reading screen. It opens the book file, decrypting it with a licence key cipher
 * when the library item is encrypted, and serves the book's resources from a loopback HTTP server
 * through fileResolver. A Readium reader page loaded into a WebView is driven through
 * ReadiumJSApi. Events from the page script reach this activity as pagination, bookmark,
 * highlight, selection and tap callbacks; these update shared state such as paginationInfo,
 * paginated and numPages, then refresh the seek bar, page label and on-page highlights. Before
 * reader.html finishes loading, loadReader must have built book, mPackage, viewerSettings and
 * openPageRequestData, because onPageFinished passes them to openBook. Font size, font, light
 * mode, scroll mode and pagination mode are stored in the application's shared preferences and
 * sent to the script whenever they change.
 */
package za.co.lannelor.ui.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.launcher.model.OpenPageRequest;
import org.readium.sdk.android.launcher.model.Page;
import org.readium.sdk.android.launcher.model.PaginationInfo;
import org.readium.sdk.android.launcher.model.ReadiumJSApi;
import org.readium.sdk.android.launcher.model.ViewerSettings;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.UserProductMeta;
import za.co.lannelor.epub.JSInterface.EpubJavascriptEventsListener;
import za.co.lannelor.epub.JSInterface.JavascriptListener;
import za.co.lannelor.epub.helper.DefinedPageBreakHelper;
import za.co.lannelor.epub.helper.PaginationHelper;
import za.co.lannelor.epub.pagination.BookPaginationListener;
import za.co.lannelor.epub.pagination.PaginationListener;
import za.co.lannelor.epub.server.EpubFileDescriptor;
import za.co.lannelor.epub.server.EpubPreProcessor;
import za.co.lannelor.epub.server.EpubServer;
import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebView;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.epub.util.EncryptedEpubReader;
import za.co.lannelor.epub.util.EpubReader;
import za.co.lannelor.epub.util.EpubZipFile;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.BookmarkRepo;
import za.co.lannelor.repository.HighlightRepo;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.PaginationRepo;
import za.co.lannelor.repository.ProductsUserMetaDataRepo;
import za.co.lannelor.search.ProductFileSearchResult;
import za.co.lannelor.ui.reader.settings.EPubViewerSettingsDialog;
import za.co.lannelor.ui.reader.sharing.ShareHelper;
import za.co.lannelor.util.Highlight.NoteHelper;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.MimeTypeUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.helper.UrlHelper;
import za.co.lannelor.util.input.AlertHelper;
import za.co.lannelor.util.input.NumberOnClickListener;

public class ReaderEpubActivity extends ReaderActivity implements SeekBar.OnSeekBarChangeListener, PaginationListener,
		EpubJavascriptEventsListener, BookPaginationListener, ShareHelper.ShareInterface, EPubViewerSettingsDialog.OnEPubViewerSettingsChange {

	/**
	 * Collects, off the UI thread, the highlight rows whose file matches a spine item that is
	 * currently open, as maps with upper-case keys, and hands them to the script when done. If the
	 * task is cancelled, onCancelled starts the collection again through
	 * applyCurrentPageHighlights.
	 */
	public class ApplyCurrentPageHighlightTask extends AsyncTask<Void, Void, List> {

		@Override
		public List doInBackground(Void... voids) {
			// When there is no page info or highlights cursor yet, this list is returned empty, so
			// onPostExecute still sends an empty list to the script.
			List highlights = new ArrayList();
			try {
				if (paginationInfo == null) {
					return highlights;
				}
				if (ReaderEpubActivity.this.highlights == null) {
					return highlights;
				}

				// The lock on the shared cursor matters because removeCurrentPageHighlights and
				// onSingleTapAnnotation also move it. Moving to position -1 lets the moveToNext
				// loop start at the first row.
				synchronized (ReaderEpubActivity.this.highlights) {
				ReaderEpubActivity.this.highlights.moveToPosition(-1);
				List<Page> openPages = paginationInfo.getOpenPages();
				// Each row is checked against each open page, so a row is added once for every
				// open page whose resource matches.
				while (ReaderEpubActivity.this.highlights != null && ReaderEpubActivity.this.highlights.moveToNext()) {
					for (Page openPage : openPages) {
						String file = ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("file"));
						Resource resource = book.getResources().getByIdOrHref(openPage.getIdref());
						if (resource != null) {
							boolean ref = false;
							if (ReaderEpubActivity.this.highlights != null) {
								// A row matches when the resource href or id ends with the stored
								// file, or when the id equals that file's base name; a stored file
								// text/ch03.xhtml matches an id of ch03.
								ref = resource.getHref().endsWith(file) || resource.getId().endsWith(file) || resource.getId().equals(FilenameUtils.getBaseName(file));
							}

							if (ref) {
								Map<String, String> data = new HashMap<>();
								data.put("ID", ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("id")));
								data.put("COLOR", ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("color")));
								data.put("TEXT", ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("text")));
								data.put("POSITION", ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("position")));
								data.put("CFI", ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("cfi")));
								data.put("START", ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("start")));
								data.put("END", ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("end")));
								String note = ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("content"));
								String type = ReaderEpubActivity.this.highlights.getString(ReaderEpubActivity.this.highlights.getColumnIndexOrThrow("note_type"));
								// The note content goes under a single key picked by note_type:
								// RESOURCE, LINK, or NOTE for any other value, including null.
								if (type != null && type.equals("RESOURCE")) {
									data.put("RESOURCE", note);
								} else if (type != null && type.equals("LINK")) {
									data.put("LINK", note);
								} else {
									data.put("NOTE", note);
								}

								// IDREF and HREF are taken from the matched book resource rather
								// than from the cursor, so the script receives the book's own
								// identifiers.
								data.put("IDREF", resource.getId());
								data.put("HREF", resource.getHref());
								highlights.add(data);
							}
						}
					}
				}
				}
			} catch (Exception e) {
				// An error in the cursor or in a lookup is logged, and whatever rows were gathered
				// before it are still returned.
				Timber.w(e,"Error applying highlights");
			}
			return highlights;
		}

		@Override
		public void onPostExecute( List highlights) {
			super.onPostExecute(highlights);
			// onPostExecute runs on the UI thread, so the script call in applyHighlights is made
			// there.
			applyHighlights(highlights);
		}

		public final void applyHighlights( List highlights) {
			try {
				readiumJSApi.applyHighlights(highlights);
			} catch (Exception e) {
				Timber.w(e,"Error applying highlights.");
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
			applyCurrentPageHighlightTask = null;
			applyCurrentPageHighlights();
		}
	}

	@BindView(R.id.epub_web_view)
	EpubWebView epubWebView;
	@SuppressWarnings({"unused", "BindViewIssue"})
	@BindView(R.id.b_prev_web)
	Button bPrev;
	@SuppressWarnings({"unused", "BindViewIssue"})
	@BindView(R.id.b_next_web)
	Button bNext;
	@SuppressWarnings({"unused", "BindViewIssue"})
	@BindView(R.id.e_page)
	EditText ePage;
	@SuppressWarnings({"unused", "BindViewIssue"})
	@BindView(R.id.b_tap_left)
	Button bTapLeft;
	@SuppressWarnings({"unused", "BindViewIssue"})
	@BindView(R.id.b_tap_right)
	Button bTapRight;

	@SuppressWarnings("unused")
	@BindView(R.id.seekbar)
	SeekBar seekBar;

	@SuppressWarnings("unused")
	@BindView(R.id.toolbar_page_number)
	TextView toolbarPageNumber;

	@SuppressWarnings("unused")
	@BindView(R.id.pagination_progress)
	ProgressBar paginationProgressBar;

	@SuppressWarnings("FieldCanBeLocal")
	@BindView(R.id.l_calculated)
	LinearLayout lCalculated;

	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	@BindView(R.id.l_defined)
	LinearLayout lDefined;

	@SuppressWarnings("FieldCanBeLocal")
	@BindView(R.id.l_page_label)
	TextView lPageLabel;

	/**
	 * Set to this activity in onCreate and handed to the JavascriptListener in loadReader, so it
	 * must be assigned before loadReader runs.
	 */
	public PaginationListener paginationListener;
	public JavascriptListener javascriptListener;

	/**
	 * The lazily read EPUB. It is also published to the application in loadReader and cleared
	 * there in onDestroy; fileResolver, navigation and page counting all read it.
	 */
	public Book book;
	public za.co.lannelor.epub.readium.model.Package mPackage;

	public Unbinder butterKnifeUnbinder;

	public ViewerSettings viewerSettings;
	/**
	 * Where openBook starts: the parsed saved position, or else the cover page.
	 */
	public OpenPageRequest openPageRequestData;

	public UserProductMeta userProductMeta;

	/**
	 * Zip file opened in loadReader. fileResolver falls back to its raw entries, and onDestroy
	 * closes it.
	 */
	public ZipFile bookFile;
	/**
	 * URL of the reader page on the local server; onPageFinished compares finished URLs against it
	 * to find the skeleton page.
	 */
	public String readerIndexFile;
	public ReadiumJSApi readiumJSApi;
	/**
	 * Time in milliseconds of the last page change acted on. Zero means none yet, and in that case
	 * saving the position is skipped for the first page shown.
	 */
	public long lastPagination = 0;

	public EpubServer server;

	public EpubJavascriptEventsListener eventsListener;
	/**
	 * Holds the current highlight task so that applyCurrentPageHighlights can tell whether one is
	 * still running.
	 */
	public ApplyCurrentPageHighlightTask applyCurrentPageHighlightTask;
	public PaginationInfo paginationInfo;
	public boolean mWasPaused = false;
	public boolean isMoAvailable = false;
	public boolean isMoPlaying = false;
	/**
	 * True from the automatic bookmarkCurrentPage request made on a page change until its
	 * onBookmarkCreated callback, which then records the position instead of saving a user
	 * bookmark.
	 */
	public boolean isWaitingForCurrentPosition = false;
	/**
	 * Cached total page count. Zero means not computed yet, and numPages() computes it only in
	 * that case.
	 */
	public int numPages = 0;
	public DefinedPageBreakHelper definedPageBreakHelper;

	/**
	 * True once page counts for the whole book are known at the current font size; a change of
	 * font size sets it back to false.
	 */
	public Boolean paginated = false;
	/**
	 * Set while pagination is under way so checkPagination does not start another run;
	 * onBookPaginated clears it.
	 */
	public Boolean isPaginating = false;
	public Highlight mSelectedHighlight;
	public ProductFileSearchResult searchResult;

	public boolean hasCheckedForDefinedPageBreaks = false;
	/**
	 * Which occurrence of the search term in its chapter to highlight once navigation lands there;
	 * -1 means no highlight is pending.
	 */
	public int searchResultIndexInChapter = -1;
	/**
	 * Set when a text selection shows the action bar, so the next tap the script reports neither
	 * hides that bar nor toggles the toolbar.
	 */
	public boolean ignoreNextTapUp = false;

	/**
	 * Builds the screen, starts the local server and creates ReadiumJSApi; the book itself is read
	 * later in loadReader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Timber.d("onCreate start");
		super.onCreate(savedInstanceState);

		Timber.d("super completed");
		try {
			setContentView(R.layout.activity_reader_epub);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("webview")) {
				Timber.w(e);
				finish();
			}
		}

		Timber.d("contentview loaded");

		// Views must be bound before configureViewSizes and setupDefaults touch them.
		butterKnifeUnbinder = ButterKnife.bind(this);
		Timber.d("butterknife configured");

		setFullscreen(true);
		Timber.d("fullscreen completed");
		configureViewSizes();
		prepareToOpen();
		paginationListener = this;
		Timber.d("starting epub server");
		// The server answers on the loopback address through fileResolver, which reads book and
		// bookFile; those are only set in loadReader, so requests have to come after it. If no
		// server is returned, the activity finishes.
		server = EpubServer.createWebServer(fileResolver, "127.0.0.1", new EpubPreProcessor());
		if (server == null) {
			finish();
			return;
		}
		Timber.d("epub server started");
		readerIndexFile = server.getBaseUri() + "readium-shared-js/reader.html";
		// ReadiumJSApi hands each script call over as a URL to load. The load is posted to the UI
		// thread, and the activity finishes if the WebView is gone.
		readiumJSApi = new ReadiumJSApi(url -> runOnUiThread(() -> {
			if (epubWebView != null) {
				epubWebView.loadUrl(url);
			} else {
				finish();
			}
		}));
		epubWebView.setupDefaults();

		// WebView remote debugging is turned on only in debuggable builds.
		boolean isDebuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		if (isDebuggable) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// The overridden hideCab also removes the WebView touch listener.
		hideCab();
		Timber.d("onCreate completed");
	}

	/**
	 * Keeps the top padding, sets the side padding to zero and the bottom padding to the footer
	 * height, and sizes both tap zones to 5% of the screen width; a 1080 px wide screen gives 54
	 * px each. Both buttons share one params object.
	 */
	public final void configureViewSizes() {
		Timber.d("configureViewSizes started");
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		int top = mainContent.getPaddingTop();
		int bottom = (int) getResources().getDimension(R.dimen.dimen_reader_footer_height);
		mainContent.setPadding(0, top, 0, bottom);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bTapLeft.getLayoutParams();
		params.width = (width * 5) / 100;
		bTapLeft.setLayoutParams(params);
		bTapRight.setLayoutParams(params);
		Timber.d("configureViewSizes completed");
	}

	/**
	 * Reads the scroll mode from preferences, with AUTO as the default. valueOf throws if the
	 * stored string is not a ScrollMode name.
	 */
	public final ViewerSettings.ScrollMode getScrollMode() {
		Timber.d("getScrollMode started");
		SharedPreferences settings = LannelorApplication.one().getSettings();
		String scrollMode = settings.getString("scrollMode", ViewerSettings.ScrollMode.AUTO.toString());
		return ViewerSettings.ScrollMode.valueOf(scrollMode);
	}

	/**
	 * Pauses the WebView and its timers while the activity is in the background; pauseTimers
	 * applies to every WebView in the process.
	 */
	@Override
	public void onPause() {
		super.onPause();
		epubWebView.onPause();
		epubWebView.pauseTimers();
		mWasPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		epubWebView.onResume();
		epubWebView.resumeTimers();
		if (mWasPaused) {
			Timber.d("Resumed...");
			mWasPaused = false;
		}
	}

	/**
	 * Acts only when the reader is ready and both the highlights cursor and the page info exist.
	 * If a task is already running, it is cancelled instead of starting a second one; its
	 * onCancelled then calls this method again to start a new task, so quick page changes end in
	 * one up-to-date run.
	 */
	@Override
	public void applyCurrentPageHighlights() {
		boolean apply = readerReady && highlights != null && paginationInfo != null;

		Timber.d("Applying page highlights " + apply);
		if (apply) {
			if (applyCurrentPageHighlightTask != null && applyCurrentPageHighlightTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				Timber.d("Cancelling apply highlights task");
				applyCurrentPageHighlightTask.cancel(true);
			} else {
				Timber.d("Starting new apply highlights task");
				applyCurrentPageHighlightTask = new ApplyCurrentPageHighlightTask();
				applyCurrentPageHighlightTask.executeOnExecutor(ApplyCurrentPageHighlightTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Uses the first location field that is not empty, in this order: cfi, file, position, then
	 * page as a spine index.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void navigateToLocation(Location location) {
		int page = location.getPage();
		String file = location.getFile();
		String position = location.getPosition();
		String cfi = location.getCfi();

		if (!StringUtils.isEmpty(cfi)) {
			try {
				// Strip surrounding quotes and turn escaped quotes into single quotes before parsing
				cfi = cfi.replaceAll("^\"|\"$", "");
				cfi = cfi.replaceAll("\\\\\"", "'");
				// The cfi holds a JSON object with idref plus either cfi or contentCFI. If parsing
				// fails, it is logged and nothing is opened.
				JSONObject object = new JSONObject(cfi);
				if (object.has("cfi")) {
					readiumJSApi.openSpineItemElementCfi(object.getString("idref"), object.getString("cfi"));
				} else {
					readiumJSApi.openSpineItemElementCfi(object.getString("idref"), object.getString("contentCFI"));
				}
			} catch (JSONException e) {
				Timber.w(e,"Error parsing bookmark cfi. %s", cfi);
			}
		}

		else if (!StringUtils.isEmpty(file)) {
			// Opens the first resource whose href ends with file, at element id position when one
			// is given, otherwise at its first page. If no resource matches, nothing happens.
			Collection<Resource> resources = book.getResources().getAll();
			for (Resource resource : resources) {
				if (resource.getHref().endsWith(file)) {
					if (!StringUtils.isEmpty(position)) {
						readiumJSApi.openSpineItemElementId(resource.getId(), position);
					} else {
						readiumJSApi.openSpineItemPage(resource.getId(), 0);
					}
					return;
				}
			}
		}
		else if (!StringUtils.isEmpty(position)) {
			// In this branch, position is used as the spine item idref.
			readiumJSApi.openSpineItemPage(position, 0);
		}
		else {
			// page counts as a spine index. Zero and out-of-range values are ignored; page 3 opens
			// the fourth spine item at its start.
			List<SpineReference> spineReferences = book.getSpine().getSpineReferences();
			if ((spineReferences.size() > page) && page > 0) {
				SpineReference reference = spineReferences.get(page);
				readiumJSApi.openSpineItemPage(reference.getResourceId(), 0);
			}
		}
	}

	/**
	 * Only finishes the activity; the position itself is saved on each page change in
	 * handlePageChange.
	 */
	@Override
	public void rememberLastPosition() {
		finish();
	}

	@Override
	public void hideCab() {
		this.epubWebView.setOnTouchListener(null);
		super.hideCab();
	}

	@Override
	public void onReaderReady() {
		super.onReaderReady();
		Timber.d("onReaderReady completed");
	}

	/**
	 * Does nothing until the book is paginated. After that, it sets the range to numPages() and
	 * tints the bar and thumb with the theme colour, using BlendModeColorFilter from Android Q and
	 * the PorterDuff overload below that.
	 */
	@Override
	public void configureSeekBar() {
		Timber.d("configureSeekBar start");
		if (!paginated) {
			return;
		}

		if (seekBar == null) {
			return;
		}

		super.configureSeekBar();

		runOnUiThread(() -> {
			seekBar.setOnSeekBarChangeListener(this);
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setKeyProgressIncrement(1);
			seekBar.setMax(numPages());

			int color = ContextCompat.getColor(this, R.color.theme_primary);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				seekBar.getProgressDrawable().setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
				seekBar.getThumb().setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
			} else {
				seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		});
	}

	/**
	 * Reads the book and prepares everything openBook needs. SneakyThrows lets checked exceptions
	 * from reading escape without being declared.
	 */
	@SneakyThrows
	@Override
	public void loadReader() {
		Timber.d("loadReader start");
		// Encrypted library items are read through a cipher built from licenceKey.
		EpubReader epubReader = (userLibraryItem.isEncrypted())
				? new EncryptedEpubReader(LicenceUtil.getLicenceKeyCipher(licenceKey))
				: new EpubReader();
		Timber.d("epubReader created");

		userProductMeta = ProductsUserMetaDataRepo.getProductMetaData(userLibraryItem);
		// The last position holds the string saved by handlePageChange and is parsed as an
		// open-page request. If it cannot be parsed, this is logged and the cover page fallback
		// below is used.
		String lastPositionObject = userProductMeta.getLastPosition();

		if (!StringUtils.isEmpty(lastPositionObject)) {
			try {
				openPageRequestData = OpenPageRequest.fromJSON(lastPositionObject);
			} catch (Exception e) {
				Timber.w(e,"Could not parse lastPositionObject");
			}
		} else {
			Timber.d("No last position available.");
		}

		Timber.d("loading zip");
		bookFile = new EpubZipFile(file, this);
		Timber.d("loading zip completed");
		// Resources are read lazily as UTF-8, and the book is published to the application for
		// other readers of it.
		book = epubReader.readEpubLazy(bookFile, "UTF-8");
		LannelorApplication.one().setBook(book);

		setupViewerSettings();
		eventsListener = this;
		// The JavaScript bridge gets the book, the product id, and this activity as both
		// pagination listener and events listener.
		javascriptListener = new JavascriptListener(book, String.valueOf(product.getEntityId()), paginationListener, eventsListener);

		// configureWebView needs javascriptListener and book, so it is posted only after both
		// exist.
		runOnUiThread(this::configureWebView);

		Timber.d("configuring package");
		mPackage = new za.co.lannelor.epub.readium.model.Package(book);
		// Resource URLs in the package are rooted at the local server, which serves them through
		// fileResolver.
		mPackage.setRootUrls(server.getBaseUri(), "/");
		Timber.d("configuring package completed");
		// With no saved position the book opens at the cover page; a book without a cover page
		// throws a RuntimeException.
		if (openPageRequestData == null) {
			Timber.d("Last position NULL going to cover page");
			Resource coverPage = book.getCoverPage();
			if (coverPage != null) {
				openPageRequestData = OpenPageRequest.fromIdref(coverPage.getId());
			} else {
				throw new RuntimeException("Could not open cover page.");
			}
		}
	}

	/**
	 * Builds viewerSettings from stored preferences, showing the font size as a percent label such
	 * as 125%. Books with printed page breaks in AUTO scroll mode are switched to PRINT
	 * pagination, and that choice is saved.
	 */
	@SuppressLint("SetTextI18n")
	public final void setupViewerSettings() {
		int fontSize = getLastFontSize();
		DecimalFormat decimalFormat = new DecimalFormat("#");
		lZoomLevel.setText(decimalFormat.format(fontSize) + "%");
		boolean lightMode = getLightMode();
		String fontName = getFontName();
		ViewerSettings.PaginationMode paginationMode = getPaginationMode();

		ViewerSettings.ScrollMode scrollMode = getScrollMode();

		if (book.hasDefinedPageBreaks() && scrollMode == ViewerSettings.ScrollMode.AUTO) {
			paginationMode = ViewerSettings.PaginationMode.PRINT;
			savePaginationMode(paginationMode);
		}

		viewerSettings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE, scrollMode, fontSize, 0, lightMode, fontName, paginationMode);
	}

	/**
	 * Installs the LauncherUI bridge, a page break helper for books with a page list, URL
	 * handling, swipe gestures and the selection action bar listener. The activity finishes if the
	 * WebView is missing.
	 */
	public final void configureWebView() {
		if (epubWebView == null) {
			finish();
			return;
		}
		epubWebView.addJavascriptInterface(javascriptListener, "LauncherUI");

		if(book.hasDefinedPageBreaks()) {
			definedPageBreakHelper = new DefinedPageBreakHelper(bPrev, bNext, ePage, lPageLabel, book.getPageList(), epubWebView);
		}

		epubWebView.setWebChromeClient(new EpubChromeClient());

		epubWebView.setWebViewClient(new EpubWebViewClient() {
			// Makes sure openBook runs only once, on the first finish of the reader page, even if
			// that URL finishes loading again later.
			private boolean skeletonPageLoaded = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs outside the local server go to UrlHelper; if it does not handle them, the
				// default client decides.
				if (!isLocalResource(url)) {
					boolean handled = UrlHelper.handleExternalUrl(url, ReaderEpubActivity.this);
					return handled || super.shouldOverrideUrlLoading(view, url);
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// The request-based overload from API 24 delegates to the string overload, so both
				// paths follow one rule.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Timber.d("onPageFinished: %s", url);
				if (mainContent != null) {
					if (!skeletonPageLoaded && url.equals(readerIndexFile)) {
						skeletonPageLoaded = true;
						mainContent.setVisibility(View.VISIBLE);
						readiumJSApi.openBook(mPackage, viewerSettings, openPageRequestData);
					}
				}
			}
		});

		// Swiping right turns to the previous page and swiping left to the next. Single taps
		// return false, so they are not consumed here.
		epubWebView.setGestureListener(new EpubWebView.EpubGestureListener() {
			@Override
			public boolean onSwipeRight() { pageLeft(); return true; }

			@Override
			public boolean onSwipeLeft() { pageRight(); return true; }

			@Override
			public boolean onSingleTapUp(MotionEvent e) { return false; }
		});

		epubWebView.setContextActionBarListener(this::showControlsForSelectedText);
	}

	/**
	 * Stored font size percent, defaulting to what getDefaultFontSize picks for this screen.
	 */
	public final int getLastFontSize() {
		Timber.d("getLastFontSize started");
		SharedPreferences settings = LannelorApplication.one().getSettings();
		return settings.getInt("fontSize", getDefaultFontSize());
	}

	public final String getFontName() {
		Timber.d("getFontName started");
		SharedPreferences settings = LannelorApplication.one().getSettings();
		return settings.getString("fontName", "Default");
	}

	/**
	 * Stored pagination mode, defaulting to DIGITAL. valueOf throws if the stored string is not a
	 * PaginationMode name.
	 */
	public final ViewerSettings.PaginationMode getPaginationMode() {
		Timber.d("getPaginationMode started");
		SharedPreferences settings = LannelorApplication.one().getSettings();
		String paginationMode = settings.getString("paginationMode", ViewerSettings.PaginationMode.DIGITAL.toString());
		return ViewerSettings.PaginationMode.valueOf(paginationMode);
	}

	public final void savePaginationMode(ViewerSettings.PaginationMode paginationMode) {
		Timber.d("savePaginationMode started");
		SharedPreferences.Editor settings = LannelorApplication.one().getSettings().edit();
		settings.putString("paginationMode", paginationMode.toString());
		settings.apply();
		Timber.d("savePaginationMode completed");
	}

	/**
	 * Returns false when there is no server; otherwise it checks whether the URL starts with the
	 * server base URI.
	 */
	public final boolean isLocalResource(String url) {
		return server != null && url.startsWith(server.getBaseUri());
	}

	/**
	 * In AUTO scroll mode the script turns back one page. In other modes it jumps to the start of
	 * the previous spine item and does nothing at the first one. Videos are paused and the action
	 * bar hidden first.
	 */
	@SuppressLint("NonConstantResourceId")
	@SuppressWarnings({"unused", "unchecked"})
	@OnClick(R.id.b_prev_web)
	public void pageLeft() {
		hideCab();
		readiumJSApi.pauseAllVideos();
		if (getScrollMode() == ViewerSettings.ScrollMode.AUTO) {
			readiumJSApi.openPageLeft();
		}
		else if (paginationInfo != null && paginationInfo.getOpenPages().size() > 0) {
			int currentSpineIndex = paginationInfo.getOpenPages().get(0).getSpineItemIndex();

			int newSpineIndex = currentSpineIndex - 1;
			List<SpineReference> spineReferences = book.getSpine().getSpineReferences();

			if (spineReferences.size() > newSpineIndex && newSpineIndex >= 0) {
				SpineReference reference = spineReferences.get(newSpineIndex);
				readiumJSApi.openSpineItemPage(reference.getResourceId(), 0);
			}
		}
	}

	@SuppressLint("NonConstantResourceId")
	@SuppressWarnings({"unused", "unchecked"})
	@OnClick(R.id.b_next_web)
	public void pageRight() {
		hideCab();
		readiumJSApi.pauseAllVideos();
		if (getScrollMode() == ViewerSettings.ScrollMode.AUTO) {
			readiumJSApi.openPageRight();
		} else if (paginationInfo != null && paginationInfo.getOpenPages().size() > 0) {
			int currentSpineIndex = paginationInfo.getOpenPages().get(0).getSpineItemIndex();

			int newSpineIndex = currentSpineIndex + 1;
			List<SpineReference> spineReferences = book.getSpine().getSpineReferences();
			if (spineReferences.size() > newSpineIndex) {
				SpineReference reference = spineReferences.get(newSpineIndex);
				readiumJSApi.openSpineItemPage(reference.getResourceId(), 0);
			}
		}
	}

	/**
	 * Clearing mSelectedHighlight makes the colour and annotation buttons act on the new selection
	 * instead of an earlier highlight, and the remove button is hidden for the same reason.
	 */
	public final void showControlsForSelectedText() {
		mSelectedHighlight = null;
		setFullscreen(true);
		showCab();
		if (LannelorApplication.allowAnnotations()) {
			mCabRemove.setVisibility(View.GONE);
			mCabHighlight.setVisibility(View.VISIBLE);
			mCabNote.setVisibility(View.VISIBLE);
			mCabLink.setVisibility(View.VISIBLE);
			mCabLinkResource.setVisibility(View.VISIBLE);
			mCabColor1.setVisibility(View.VISIBLE);
			mCabColor2.setVisibility(View.VISIBLE);
			mCabColor3.setVisibility(View.VISIBLE);
			mCabColor4.setVisibility(View.VISIBLE);
			mCabColor5.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns 75 only when density is at least 3.0, width is at least 1080 px and height is
	 * between 2000 and 2096 px, for example 1080 x 2040 at density 3.0; every other screen gets
	 * 125.
	 */
	public final int getDefaultFontSize() {
		Timber.d("getDefaultFontSize started");
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (metrics.density >= 3.0 && metrics.widthPixels >= 1080 && (metrics.heightPixels >= 2000 && metrics.heightPixels <= 2096)) {
			return 75;
		} else {
			return 125;
		}
	}

	/**
	 * Fixed-layout books get pinch zoom without the on-screen zoom buttons. Then the reader page
	 * is loaded, and the WebView client calls openBook when that load finishes.
	 */
	@Override
	public void onReaderLoaded() {
		Timber.d("onReaderLoaded started");
		if (epubWebView != null) {
			if (book != null) {

				try {
					epubWebView.getSettings().setBuiltInZoomControls(book.getMetadata().getRenditionLayout().isFixedLayout());
					epubWebView.getSettings().setDisplayZoomControls(false);
				} catch (Exception e) {
					Timber.w(e,"Error loading epub dialog_first_login_settings");
				}
			}
			Timber.d("pageload started");
			epubWebView.loadUrl(readerIndexFile);
		}
	}

	/**
	 * Removes the bridge and listeners before destroying the WebView, then unbinds views, clears
	 * the application's book and closes the zip. A failure while closing is only logged.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (epubWebView != null) {
			epubWebView.removeJavascriptInterface("LauncherUI");
			epubWebView.setGestureListener(null);
			epubWebView.setContextActionBarListener(null);
			epubWebView.destroy();
		}
		butterKnifeUnbinder.unbind();
		LannelorApplication.one().setBook(null);
		if (bookFile != null) {
			try {
				bookFile.close();
			} catch (Exception e) {
				Timber.w(e, "Could not close book file.");
			}
		}
	}

	@Override
	public void unloadReader() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Inflates the reading menu into the ActionMenuView in the app bar instead of the system menu
	 * and sends its clicks to onOptionsItemSelected. Without an app bar, the menu is only cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		View view = this.mAppBar;
		if(view == null) {
			return super.onCreateOptionsMenu(menu);
		}
		ActionMenuView toolbar = view.findViewById(R.id.menu);
		toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
		menu = toolbar.getMenu();
		menu.clear();
		getMenuInflater().inflate(R.menu.reading_menu, menu);

		MenuItem mChapterPrevious = menu.findItem(R.id.mo_previous);
		MenuItem mChapterNext = menu.findItem(R.id.mo_next);
		MenuItem mPlay = menu.findItem(R.id.mo_play);
		MenuItem mPause = menu.findItem(R.id.mo_pause);

		// Chapter controls appear only when a media overlay is available. In that case play and
		// pause swap according to isMoPlaying; otherwise they keep the visibility they were
		// inflated with.
		mChapterPrevious.setVisible(isMoAvailable);
		mChapterNext.setVisible(isMoAvailable);
		if (isMoAvailable) {
			mPlay.setVisible(!isMoPlaying);
			mPause.setVisible(isMoPlaying);
		}

		configureBookmarkMenu(menu);
		configureSettingsMenu();
		menu.findItem(R.id.print).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The icon shows as active when hasBookmarkForCurrentPage finds a match.
	 */
	public final void configureBookmarkMenu(Menu menu) {
		MenuItem mBookmark = menu.findItem(R.id.add_bookmark);
		if (hasBookmarkForCurrentPage()) {
			mBookmark.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_white));
		} else {
			mBookmark.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_inactive));
		}
	}

	public final void configureSettingsMenu() {
		if (book == null) {
			return;
		}
		if (book.getMetadata().getRenditionLayout().isFixedLayout()) {
			btnSettings.setVisibility(View.GONE);
		} else {
			btnSettings.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The current page is identified by the saved last position, so a bookmark counts only when
	 * its location cfi equals that string exactly. Bookmarks without a location are skipped, and
	 * false is returned before any metadata is loaded.
	 */
	public final boolean hasBookmarkForCurrentPage() {
		if (userProductMeta == null)
			return false;
		String cfi = userProductMeta.getLastPosition();
		for (Bookmark bookmark : (List<Bookmark>) bookmarks) {
			Location location = bookmark.getLocation();
			if (location == null)
				continue;
			String bookmarkCfi = location.getCfi();
			if (bookmarkCfi != null && bookmarkCfi.equals(cfi))
				return true;
		}
		return false;
	}

	/**
	 * Removes every bookmark matching the last position, both from the repository and from the
	 * in-memory list through the iterator, then rebuilds the menu so the icon updates. The toast
	 * is shown even when nothing matched.
	 */
	public final void removeBookmarkForCurrentPage() {
		String cfi = userProductMeta.getLastPosition();
		Iterator<Bookmark> itr = bookmarks.iterator();
		while (itr.hasNext()) {
			Bookmark bookmark = itr.next();
			Location location = bookmark.getLocation();
			if (location == null)
				continue;
			String bookmarkCfi = location.getCfi();
			if (bookmarkCfi != null && bookmarkCfi.equals(cfi)) {
				BookmarkRepo.removeOne(bookmark);
				itr.remove();
			}
		}
		runOnUiThread(this::invalidateOptionsMenu);
		Toast.makeText(this, getString(R.string.notification_bookmark_removed), Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share: {
				ShareHelper.share(this, userLibraryItem, this);
				return true;
			}
			case R.id.add_bookmark: {
				// The bookmark item works as a toggle. If a bookmark exists it is removed;
				// otherwise the script is asked for the current position. That position returns
				// through onBookmarkCreated and is saved as a bookmark, unless a page-change
				// position request is still pending.
				if (hasBookmarkForCurrentPage()) {
					removeBookmarkForCurrentPage();
				} else {
					readiumJSApi.bookmarkCurrentPage();
				}
				return true;
			}
			case R.id.mo_previous: {
				readiumJSApi.previousMediaOverlay();
				return true;
			}
			case R.id.mo_next: {
				readiumJSApi.nextMediaOverlay();
				return true;
			}
			// Play and pause both map to the same toggle.
			case R.id.mo_pause:
			case R.id.mo_play: {
				readiumJSApi.toggleMediaOverlay();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * In DOCUMENT scroll mode the footer is hidden again after the base class changes fullscreen
	 * state.
	 */
	@Override
	public void setFullscreen(boolean fullscreen) {
		super.setFullscreen(fullscreen);

		if (getScrollMode() == ViewerSettings.ScrollMode.DOCUMENT) {
			hideFooter();
		}
	}

	@SuppressWarnings({"unused", "unchecked", "DuplicatedCode"})
	@OnClick({R.id.bn_cab_color_yellow, R.id.bn_cab_color_red, R.id.bn_cab_color_blue, R.id.bn_cab_color_green, R.id.bn_cab_color_brown})
	public void onCabColorSelected(View view) {
		// Masks the colour to its RGB part and formats it as '#' plus six upper-case hex digits,
		// so an opaque 0xFFFFEB3B becomes #FFEB3B.
		String colorString = String.format("#%06X", 0xFFFFFF & new ColorDrawable(getColorByCab(view)).getColor());
		// With no highlight selected, the script colours the current text selection. Otherwise the
		// stored highlight gets the new colour in the provider, saved without the leading '#'.
		if (mSelectedHighlight == null) {
			readiumJSApi.highlightSelected(colorString);
		} else {
			mSelectedHighlight.setColor(colorString.substring(1));
			getContentResolver().update(LannelorContract.Highlights.buildHighlightItemUri(mSelectedHighlight.getId()), LannelorContract.Highlights.toValues(mSelectedHighlight), null, null);
		}

		mSelectedHighlight = null;
		hideCab();
	}

	/**
	 * Opens the settings dialog with the current viewerSettings and whether the book has printed
	 * page breaks; this activity is passed in as the change listener.
	 */
	@OnClick(R.id.bn_footer_settings)
	@SuppressWarnings({"unused", "unchecked"})
	public void showSettingsDialog() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		EPubViewerSettingsDialog dialogFragment = new EPubViewerSettingsDialog(
				fm,this,
				viewerSettings,
				book.hasDefinedPageBreaks()
		);
		dialogFragment.show(fm, "dialog");
		ft.commit();
	}

	/**
	 * Lowers the font size by 25 and stops at 25: 50 becomes 25, and at 25 nothing happens. All
	 * other settings are copied into the new ViewerSettings.
	 */
	@OnClick(R.id.url_footer_minus)
	@SuppressWarnings({"unused", "unchecked"})
	public void zoomOut() {
		int newZoomSize = viewerSettings.getFontSize() - 25;
		if(newZoomSize < 25) {
			return;
		}

		@SuppressLint("SetTextI18n")
		DecimalFormat decimalFormat = new DecimalFormat("#");
		lZoomLevel.setText(decimalFormat.format(newZoomSize) + "%");

		onEPubViewerSettingsChange(new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE,
				viewerSettings.getScrollMode(),
				newZoomSize,
				0,
				viewerSettings.isLightMode(),
				viewerSettings.getFontName(),
				viewerSettings.getPaginationMode()
		));
	}

	/**
	 * Saves every setting and removes the current page's highlights before the script applies the
	 * new settings. It then puts the highlights back and checks pagination against the new layout.
	 */
	@Override
	public void onEPubViewerSettingsChange(ViewerSettings newSettings) {
		saveFontSize(newSettings.getFontSize());
		saveLightMode(newSettings.isLightMode());
		saveFontName(newSettings.getFontName());
		saveScrollMode(newSettings.getScrollMode());
		savePaginationMode(newSettings.getPaginationMode());
		removeCurrentPageHighlights();

		configureLightMode(newSettings.isLightMode());
		configureFont(newSettings.getFontName());
		readiumJSApi.updateSettings(newSettings);
		// Page counts depend on font size, so a size change marks the book as unpaginated. This
		// check has to run before viewerSettings is replaced on the next line.
		if(viewerSettings.getFontSize() != newSettings.getFontSize()) {
			paginated = false;
		}
		viewerSettings = newSettings;

		applyCurrentPageHighlights();
		checkPagination();

		if (getScrollMode() == ViewerSettings.ScrollMode.DOCUMENT) {
			hideFooter();
		}
	}

	public final void saveFontSize(int size) {
		Timber.d("saveFontSize started");
		SharedPreferences.Editor settings = LannelorApplication.one().getSettings().edit();
		settings.putInt("fontSize", size);
		settings.apply();
		Timber.d("saveFontSize completed");
	}

	public final void saveFontName(String fontName) {
		Timber.d("saveFontName started");
		SharedPreferences.Editor settings = LannelorApplication.one().getSettings().edit();
		settings.putString("fontName", fontName);
		settings.apply();
		Timber.d("saveFontName completed");
	}

	public final void saveScrollMode(ViewerSettings.ScrollMode scrollMode) {
		Timber.d("saveScrollMode started");
		SharedPreferences.Editor settings = LannelorApplication.one().getSettings().edit();
		settings.putString("scrollMode", scrollMode.toString());
		settings.apply();
		Timber.d("saveScrollMode completed");
	}

	/**
	 * Asks the script to remove, by the row's id column, each highlight whose file matches an open
	 * page. It uses the same file matching as ApplyCurrentPageHighlightTask and holds the same
	 * cursor lock. Errors are logged.
	 */
	public void removeCurrentPageHighlights() {
		try {
			if (paginationInfo == null)
				return;
			if (highlights == null)
				return;

			synchronized (highlights) {
			highlights.moveToPosition(-1);
			List<Page> openPages = paginationInfo.getOpenPages();
			while (highlights.moveToNext()) {
				for (Page openPage : openPages) {
					String file = highlights.getString(highlights.getColumnIndexOrThrow("file"));
					Resource resource = book.getResources().getByIdOrHref(openPage.getIdref());
					if (resource != null) {
						if (resource.getHref().endsWith(file) || resource.getId().endsWith(file) || resource.getId().equals(FilenameUtils.getBaseName(file))) {
							String id = highlights.getString(highlights.getColumnIndexOrThrow("id"));
							readiumJSApi.removeHighlight(id);
						}
					}
				}
			}
			}
		} catch (Exception e) {
			Timber.w(e,"Error removing highlights");
		}
	}

	/**
	 * Fixed-layout books always send true to the script and get the white background. Reflowable
	 * books send the current viewerSettings light mode, while the background follows the darkMode
	 * argument: true gives white behind the WebView and its parent, false gives black.
	 */
	public final void configureLightMode(boolean darkMode) {
		if (book.getMetadata().getRenditionLayout().isFixedLayout()) {
			darkMode = true;
			readiumJSApi.setLightMode(darkMode);
		} else {
			readiumJSApi.setLightMode(viewerSettings.isLightMode());
		}

		FrameLayout mediaControlsContainer;
		if (mainContent != null) {
			// The parent of mainContent is cast to FrameLayout, so the layout has to keep that
			// nesting.
			mediaControlsContainer = (FrameLayout) mainContent.getParent();
			if (darkMode) {
				epubWebView.setBackgroundColor(getResources().getColor(R.color.white));
				mediaControlsContainer.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				epubWebView.setBackgroundColor(getResources().getColor(R.color.black));
				mediaControlsContainer.setBackgroundColor(getResources().getColor(R.color.black));
			}
		}
	}

	public final void configureFont(String fontName) {
		readiumJSApi.setFontName(fontName);
	}

	/**
	 * Skips if page counting is already in progress. On the UI thread it updates the footer
	 * layout. When the book is not paginated and not in PRINT mode, it asks PaginationHelper: true
	 * finishes at once through onBookPaginated; false marks pagination as in progress and shows
	 * the progress bar in place of the seek bar.
	 */
	public final void checkPagination() {
		if (isPaginating)
			return;

		runOnUiThread(() -> {
			if (!hasCheckedForDefinedPageBreaks && book.hasDefinedPageBreaks()) {

				hasCheckedForDefinedPageBreaks = true;
			}

			configurePaginationMode();

			if (!paginated) {
				// Checked again because this posted block may run after another call has already
				// started counting.
				if (isPaginating)
					return;

				ViewerSettings.PaginationMode paginationMode = viewerSettings.getPaginationMode();
				// PRINT mode shows the book's defined page labels instead of calculated page
				// numbers.
				if (paginationMode == ViewerSettings.PaginationMode.PRINT)
					return;

				String assetId = String.valueOf(product.getEntityId());
				
				paginated = PaginationHelper.checkPagination(book, this, epubWebView, assetId, viewerSettings, readerIndexFile, mPackage, this);
				if(paginated) {
					onBookPaginated();
				} else {
					isPaginating = true;
					if (paginationProgressBar != null) {
						paginationProgressBar.setVisibility(View.VISIBLE);
					}
					seekBar.setVisibility(View.GONE);
					toolbarPageNumber.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Shows the defined page label row only for books with a page list in PRINT mode, and the
	 * calculated row otherwise. definedPageBreakHelper is created for such books in
	 * configureWebView, which must therefore have run first.
	 */
	public final void configurePaginationMode() {
		if (lDefined == null || lCalculated == null) {
			return;
		}

		ViewerSettings.PaginationMode paginationMode = getPaginationMode();

		if (book.hasDefinedPageBreaks() && paginationMode == ViewerSettings.PaginationMode.PRINT) {
			lDefined.setVisibility(View.VISIBLE);
			lCalculated.setVisibility(View.GONE);
			definedPageBreakHelper.updatePageLabel();
		} else {
			lDefined.setVisibility(View.GONE);
			lCalculated.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The page number is read on the calling thread and shown on the UI thread. Until the book is
	 * paginated, the progress bar is shown; after that, the seek bar and a label such as "42 /
	 * 310".
	 */
	public final void updateBottomBar() {
		Timber.d("updateBottomBar start");
		int currentPage = getCurrentPageNum();
		runOnUiThread(() -> {
			if (!paginated) {
				if (paginationProgressBar != null) {
					paginationProgressBar.setVisibility(View.VISIBLE);
				}
				if (seekBar != null) {
					seekBar.setVisibility(View.GONE);
				}
				if (toolbarPageNumber != null) {
					toolbarPageNumber.setVisibility(View.GONE);
				}
			} else {
				if (paginationProgressBar != null) {
					paginationProgressBar.setVisibility(View.GONE);
				}
				if (seekBar != null) {
					seekBar.setVisibility(View.VISIBLE);
					seekBar.setProgress(currentPage);
					seekBar.setEnabled(true);
				}
				if (toolbarPageNumber != null) {
					toolbarPageNumber.setVisibility(View.VISIBLE);
					toolbarPageNumber.setText(currentPage + " / " + numPages());
				}
			}
			Timber.d("updateBottomBar completed");
		});
	}

	/**
	 * Computed once per pagination and cached until onBookPaginated resets it. Fixed-layout books
	 * count spine items minus one. Reflowable books use PaginationRepo's stored total for this
	 * asset, display size and font size. Returns 0 while the book is unpaginated.
	 */
	public final int numPages() {
		if (numPages == 0) {
			if (paginated) {
				if (book.getMetadata().getRenditionLayout().isFixedLayout()) {
					numPages = book.getSpine().getSpineReferences().size() - 1;
				} else {
					numPages = PaginationRepo.numPagesForAsset(String.valueOf(product.getEntityId()), epubWebView.displaySize(), viewerSettings.getFontSize());
				}
			}
		}
		return numPages;
	}

	/**
	 * Gives a 1-based page number. For reflowable books it adds pageCountUpto for the current
	 * spine index, the script's page index and 1: with a count of 40 and index 2 the result is 43.
	 * Fixed-layout books use the script index plus 1. Returns 0 before any page is open.
	 */
	public final int getCurrentPageNum() {
		if (book != null && paginationInfo != null && paginationInfo.getOpenPages().size() > 0 && epubWebView != null) {
			int pageSpinePageIndex = javascriptListener.getCurrentPageIndex();
			if (!book.getMetadata().getRenditionLayout().isFixedLayout()) {
				int spineItemIndex = paginationInfo.getOpenPages().get(0).getSpineItemIndex();
				String assetId = String.valueOf(product.getEntityId());
				return PaginationHelper.pageCountUpto(assetId, epubWebView.displaySize(), viewerSettings.getFontSize(), spineItemIndex) + pageSpinePageIndex + 1;
			} else {
				return pageSpinePageIndex + 1;
			}
		} else {
			return 0;
		}
	}

	@OnClick(R.id.url_footer_plus)
	@SuppressWarnings({"unused", "unchecked"})
	public void zoomIn() {
		int newZoomSize = viewerSettings.getFontSize() + 25;
		if(newZoomSize > 200) {
			return;
		}

		@SuppressLint("SetTextI18n")
		DecimalFormat decimalFormat = new DecimalFormat("#");
		lZoomLevel.setText(decimalFormat.format(newZoomSize) + "%");

		onEPubViewerSettingsChange(new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE,
				viewerSettings.getScrollMode(),
				newZoomSize,
				0,
				viewerSettings.isLightMode(),
				viewerSettings.getFontName(),
				viewerSettings.getPaginationMode()));
	}

	/**
	 * Called from the script bridge whenever layout reports the open pages.
	 */
	@Override
	public void onChapterPaginated(PaginationInfo paginationInfo) {
		Timber.d("onChapterPaginated start");
		// Repeated reports are dropped. In DOCUMENT mode only a new spine item counts as a change;
		// in other modes a new page index or a new spine item does. A search hit pending in the
		// same chapter is still highlighted, but only the DOCUMENT branch clears the pending
		// index.
		if (this.paginationInfo != null && this.paginationInfo.getOpenPages().size() > 0) {
			Page oldPage = this.paginationInfo.getOpenPages().get(0);
			Page newPage = paginationInfo.getOpenPages().get(0);

			if (getScrollMode() == ViewerSettings.ScrollMode.DOCUMENT) {
				if (oldPage.getSpineItemIndex() == newPage.getSpineItemIndex()) {
					Timber.d("PaginationInfo didn't change");
					if (searchResultIndexInChapter >= 0 && searchResult.getLocation().equals(oldPage.getIdref())) {
						highlightSearchResult();
						searchResultIndexInChapter = -1;
					}
					return;
				}
			} else {
				if ((oldPage.getSpineItemPageIndex() == newPage.getSpineItemPageIndex()) && oldPage.getSpineItemIndex() == newPage.getSpineItemIndex()) {
					Timber.d("PaginationInfo didn't change");
					if (searchResultIndexInChapter >= 0 && searchResult.getLocation().equals(oldPage.getIdref())) {
						highlightSearchResult();
					}
					return;
				}
			}
		}

		Timber.d("PaginationInfo changed");
		this.paginationInfo = paginationInfo;

		try {
			long time = new Date().getTime();
			// Work is limited to once every 500 ms. Reports inside that window only store
			// paginationInfo and refresh the bottom bar. The first report does not save a
			// position; later ones request it, and the answer goes to handlePageChange through
			// onBookmarkCreated.
			if (lastPagination == 0 || time - lastPagination > 500) {
				if (lastPagination != 0) {
					isWaitingForCurrentPosition = true;
					readiumJSApi.bookmarkCurrentPage();
				}
				lastPagination = time;

				checkPagination();
				applyCurrentPageHighlights();
				configureSelection();
				if (searchResultIndexInChapter >= 0) {
					highlightSearchResult();
				}
			}
		} catch (Exception e) {
			Timber.w(e,"Error updating pagination.");
		}
		updateBottomBar();
	}

	/**
	 * Sends the result's label as the text to find and searchResultIndexInChapter to choose which
	 * occurrence to highlight.
	 */
	public final void highlightSearchResult() {
		readiumJSApi.highlightSearchResult(searchResult.getLabel(), searchResultIndexInChapter);
	}

	public final void configureSelection() {
		readiumJSApi.configureSelection();
	}

	/**
	 * Once the script has content, this applies the stored light mode and font, stops page
	 * scrolling, hooks text selection, hides the loading screen, marks the reader ready and checks
	 * pagination.
	 */
	@Override
	public void onContentLoaded() {
		Timber.d("onContentLoaded");
		runOnUiThread( () -> {
			configureLightMode(getLightMode());
			configureFont(getFontName());
			readiumJSApi.preventScroll();
			readiumJSApi.setupTextSelectListener(this);
		});
		removeLoadingScreen();
		Timber.d("loading screen removed");
		onReaderReady();
		checkPagination();
	}

	public final void removeLoadingScreen() {
		runOnUiThread( () -> {
			if (loadingContent != null) {
				loadingContent.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stores the media overlay state and rebuilds the menu on the UI thread, so
	 * onCreateOptionsMenu shows matching controls.
	 */
	@Override
	public void reloadMenu(boolean isMoAvailable, boolean isMoPlaying) {
		this.isMoAvailable = isMoAvailable;
		this.isMoPlaying = isMoPlaying;
		runOnUiThread(this::invalidateOptionsMenu);
	}


	/**
	 * One script callback serves two purposes. When onChapterPaginated has set
	 * isWaitingForCurrentPosition, the cfi is the new page position; otherwise it came from the
	 * bookmark menu and is saved as a bookmark. The menu is rebuilt in both cases so the bookmark
	 * icon updates.
	 */
	@Override
	public void onBookmarkCreated(String cfi) {
		Timber.d("onBookmarkCreated: %s", cfi);
		if (isWaitingForCurrentPosition) {
			handlePageChange(cfi);
		} else {
			saveBookmark(cfi);
		}
		runOnUiThread(this::invalidateOptionsMenu);
	}

	/**
	 * A tap hides the action bar when it is shown, and toggles the toolbar otherwise. The first
	 * tap after a text selection is swallowed through ignoreNextTapUp.
	 */
	@Override
	public void onSingleTapDocument(String cfi) {
		Timber.d("onSingleTapDocument");
		runOnUiThread(() -> {

			if (ignoreNextTapUp) {
				ignoreNextTapUp = false;
				return;
			}

			try {
				if (isCabShown()) {
					hideCab();
				} else {
					toggleToolbar();
				}
			} catch (Exception e) {
				Timber.w(e, "Error running single tap.");
			}
		});
	}

	/**
	 * Inserts the highlight's values at both the highlights collection URI and its item URI, then
	 * inserts its location into the locations table.
	 */
	@Override
	public void onHighlightCreated(Highlight highlight) {
		Location location = highlight.getLocation();
		getContentResolver().insert(LannelorContract.Highlights.buildHighlightUri(), LannelorContract.Highlights.toValues(highlight));
		getContentResolver().insert(LannelorContract.Highlights.buildHighlightItemUri(highlight.getId()), LannelorContract.Highlights.toValues(highlight));
		getContentResolver().insert(LannelorContract.Locations.buildLocationUri(), LannelorContract.Locations.toValues(location));
	}

	/**
	 * Opens search with the selected term; request code 1 sends the chosen result back to
	 * onActivityResult.
	 */
	@Override
	public void onSearchTextSelected(String term) {
		Intent searchIntent = new Intent(this, ReaderSearchActivity.class);
		searchIntent.putExtra("term", term);
		searchIntent.putExtra("product", product);
		searchIntent.putExtra("libraryItem", userLibraryItem);
		searchIntent.putExtra("licenceKey", licenceKey);
		startActivityForResult(searchIntent, 1);
	}

	/**
	 * The script reports back the highlight prepared by prepareSelectedText. It is stored and
	 * saved, then the matching action runs again; since mSelectedHighlight is now set, onCabNote,
	 * onCabLink or onCabLinkResource take their existing-highlight branch.
	 */
	@Override
	public void onTextSelectPrepared(Highlight highlight, String type) {
		mSelectedHighlight = highlight;
		onHighlightCreated(highlight);
		if (type.equals("TEXT")) {
			onCabNote();
		}
		if (type.equals("LINK")) {
			onCabLink();
		}
		if (type.equals("RESOURCE")) {
			onCabLinkResource();
		}
	}

	/**
	 * Finds the cursor row whose id matches the tapped one and builds mSelectedHighlight from it:
	 * a location from the text, position and cfi columns, and the note from content. It then shows
	 * the action bar set up for that highlight on the UI thread. If no row matches,
	 * mSelectedHighlight stays null.
	 */
	@Override
	public void onSingleTapAnnotation(JSONObject idObject) {
		try {
			mSelectedHighlight = null;
			if (highlights != null) {
				synchronized (highlights) {
				highlights.moveToPosition(-1);
				while (highlights.moveToNext()) {
					String id = highlights.getString(highlights.getColumnIndexOrThrow("id"));
					if (idObject.getString("id").equals(id)) {
						Location location = new Location();
						location.setText(highlights.getString(highlights.getColumnIndexOrThrow("text")));
						location.setPosition(highlights.getString(highlights.getColumnIndexOrThrow("position")));
						location.setCfi(highlights.getString(highlights.getColumnIndexOrThrow("cfi")));
						mSelectedHighlight = LannelorContract.Highlights.fromCursor(highlights);
						mSelectedHighlight.setLocation(location);
						mSelectedHighlight.setNote(highlights.getString(highlights.getColumnIndexOrThrow("content")));
						runOnUiThread(() -> {
							setFullscreen(true);
							showCab();
							if (LannelorApplication.allowAnnotations()) {
								configureCabForHighlight(mSelectedHighlight);
							}
						});
					}
				}
				}
			}
		} catch (Exception e) {
			Timber.w(e,"Error selecting highlight.");
		}
	}

	/**
	 * When the script reports a moved highlight, the location's cfi is updated in the background,
	 * but only if it changed. Nothing happens when the cursor is not loaded or the highlight or
	 * its location cannot be found.
	 */
	@Override
	public void onHighlightUpdateCfi(String highlightId, String newCfi) {
		if (highlights == null)
			return;

		AsyncTask.execute(() -> {
			Highlight highlight = HighlightRepo.findOneBy(highlightId);
			if (highlight == null)
				return;
			Location location = LocationRepo.findOneLocationByGuid(highlight.getLocationId());
			if (location == null)
				return;
			String oldCfi = location.getCfi();
			if (oldCfi != null && oldCfi.equals(newCfi)) {
				return;
			}
			long locationId = location.getId();
			String locationGuid = location.getGuid();

			ContentValues values = new ContentValues();
			values.put("cfi", newCfi);
			// The item URI uses the numeric location id, while the selection argument uses the
			// location guid.
			getContentResolver().update(LannelorContract.Locations.buildLocationItemUri(locationId), values, "id = ?", new String[]{String.valueOf(locationGuid)});
		});
	}

	/**
	 * URLs that do not start with the server base URI get it prepended, so relative links resolve
	 * against the local server.
	 */
	@Override
	public void openContent(String url) {
		if (!url.startsWith(server.getBaseUri())) {
			UrlHelper.showWebPage(server.getBaseUri() + url, this);
		} else {
			UrlHelper.showWebPage(url, this);
		}
	}

	/**
	 * Null or empty selections are ignored. Otherwise the selection controls are shown and
	 * ignoreNextTapUp is set, so the next reported tap does not dismiss them.
	 */
	@Override
	public void onTextSelectionChanged(String text) {
		Timber.d("onTextSelectionChanged: %s", text);
		if(text == null || text.isEmpty())
			return;
		runOnUiThread( this::showControlsForSelectedText);
		ignoreNextTapUp = true;
	}

	/**
	 * With a highlight selected, this opens the note editor. Otherwise it asks the script to
	 * highlight the selection in the first highlight colour and report it back through
	 * onTextSelectPrepared with type TEXT.
	 */
	@SuppressWarnings({"unused", "unchecked"})
	@OnClick(R.id.bn_cab_note)
	public void onCabNote() {
		if (mSelectedHighlight != null) {
			Intent noteIntent = new Intent(this, ReaderNoteActivity.class);
			noteIntent.putExtra("highlight", mSelectedHighlight);
			noteIntent.putExtra("type", "TEXT");
			noteIntent.putExtra("location", mSelectedHighlight.getLocation());
			startActivityForResult(noteIntent, 1);
		} else {
			ColorDrawable d = new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.highlight_color1));
			String colorString = String.format("#%06X", 0xFFFFFF & d.getColor());
			readiumJSApi.prepareSelectedText(colorString, "TEXT");
		}
		hideCab();
	}

	@SuppressWarnings({"unused", "unchecked"})
	@OnClick(R.id.bn_cab_link)
	public void onCabLink() {
		if (mSelectedHighlight != null) {

			Note aNote = NoteRepo.findOneByHighlightGuid(mSelectedHighlight.getGuid());

			if (aNote == null) {
				AlertHelper.urlInputDialog(this, "Link", null, "URL", link -> {
					NoteHelper.saveLink(mSelectedHighlight.getGuid(), link, this);
				}, null);
			} else {
				String url = aNote.getContent();
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				UrlHelper.showWebPageInBrowser(url, this);
			}
		} else {
			ColorDrawable d = new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.highlight_color1));
			String colorString = String.format("#%06X", 0xFFFFFF & d.getColor());
			readiumJSApi.prepareSelectedText(colorString, "LINK");
		}
		hideCab();
	}

	/**
	 * With a highlight selected, this picks a resource for its guid. Otherwise the selection is
	 * prepared with type RESOURCE and comes back through onTextSelectPrepared.
	 */
	@SuppressWarnings({"unused", "unchecked"})
	@OnClick(R.id.bn_cab_link_resource)
	public void onCabLinkResource() {
		if (mSelectedHighlight != null) {
			chooseResource(mSelectedHighlight.getGuid());
		} else {
			ColorDrawable d = new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.highlight_color1));
			String colorString = String.format("#%06X", 0xFFFFFF & d.getColor());
			readiumJSApi.prepareSelectedText(colorString, "RESOURCE");
		}
		hideCab();
	}

	/**
	 * Saves the reported position as the last position; hasBookmarkForCurrentPage and getLocation
	 * compare against it. It then applies light mode again, sends tracking, and clears the waiting
	 * flag so the next callback counts as a bookmark.
	 */
	public final void handlePageChange(String cfi) {
		if (userProductMeta != null) {
			userProductMeta.setLastPosition(cfi);
			ProductsUserMetaDataRepo.updateProductMetaData(userProductMeta);
		}
		configureLightMode(getLightMode());
		trackPageChange(cfi);
		this.isWaitingForCurrentPosition = false;
	}

	/**
	 * Builds a bookmark and its location for the first open page, each with a new random guid. The
	 * label is the spine item's title, or the localized page label when the title is empty. Both
	 * are synced through BookmarkRepo. Without paginationInfo nothing is stored, but the created
	 * toast still shows.
	 */
	public final void saveBookmark(String bookmarkPosition) {
		int sessionUserId = LannelorApplication.getAuthCredentials().getUserId();
		Page openPage;
		if (paginationInfo != null) {
			openPage = paginationInfo.getOpenPages().get(0);
			int currentPage = getCurrentPageNum();

			Resource currentSpineItem = book.getResources().getByIdOrHref(openPage.getIdref());

			Location bookmarkLocation = new Location();
			bookmarkLocation.setCfi(bookmarkPosition);
			bookmarkLocation.setGuid(UUID.randomUUID().toString());
			bookmarkLocation.setFile(currentSpineItem.getHref());
			bookmarkLocation.setText("");
			// The chapter field holds the spine index as a string.
			bookmarkLocation.setChapter(String.valueOf(openPage.getSpineItemIndex()));
			bookmarkLocation.setPage(currentPage);

			String title = currentSpineItem.getTitle();
			if (StringUtils.isEmpty(title)) {
				title = getString(R.string.bookmark_label_page, currentPage);
			}

			Bookmark bookmark = new Bookmark();
			bookmark.setGuid(UUID.randomUUID().toString());
			bookmark.setUpdatedDate(new Date());
			bookmark.setCreatedDate(new Date());
			bookmark.setFile(currentSpineItem.getHref());
			bookmark.setLabel(title);
			bookmark.setPage(currentPage);
			bookmark.setOwnerId(sessionUserId);
			bookmark.setUserId(String.valueOf(sessionUserId));
			bookmark.setAssetId(String.valueOf(product.getEntityId()));
			bookmark.setPosition(bookmarkPosition);
			bookmark.setDeleted(false);
			bookmark.setModified(true);
			bookmark.setLocation(bookmarkLocation);
			bookmark.setLocationId(bookmarkLocation.getGuid());

			BookmarkRepo.handleSync(getContentResolver(), bookmark, bookmarkLocation);
		}

		Toast.makeText(this, getString(R.string.notification_bookmark_created), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends two tracking events: the position string, then progress as currentPage divided by
	 * numPages in percent, so page 31 of 310 gives 10.0. With 0 total pages, the double division
	 * yields NaN or infinity instead of throwing.
	 */
	public final void trackPageChange(String cfi) {
		JsonObject data = new JsonObject();
		data.addProperty("asset", String.valueOf(product.getEntityId()));
		data.addProperty("page", cfi);
		TrackingUtil.trackPageChanged(data.toString());

		double currentPage = getCurrentPageNum();
		double numPages = numPages();
		double progress = currentPage/numPages;

		data = new JsonObject();
		data.addProperty("asset", String.valueOf(product.getEntityId()));
		data.addProperty("progress", progress * 100);
		TrackingUtil.trackBookProgress(data.toString());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//Do Nothing
	}

	/**
	 * Navigation happens only when the thumb is released, not on every progress step.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int page = seekBar.getProgress();
		gotoPage(page);
	}

	/**
	 * Fixed-layout books treat page as a spine index. For reflowable books, PaginationHelper maps
	 * the page to a chapter and a 1-based page within it, which becomes 0-based for the script:
	 * (4, 3) opens spine item 4 at index 2. Nothing happens without a display size or a mapping.
	 */
	public final void gotoPage(int page) {
		Spine spine = book.getSpine();
		if (book.getMetadata().getRenditionLayout().isFixedLayout()) {
			SpineReference reference = spine.getSpineReferences().get(page);
			readiumJSApi.openSpineItemPage(reference.getResourceId(), 0);
		} else {
			String assetId = String.valueOf(product.getEntityId());
			if (epubWebView != null && epubWebView.displaySize() != null) {
				Pair<Integer, Integer> location = PaginationHelper.chapterForPage(assetId, epubWebView.displaySize(), viewerSettings.getFontSize(), page);
				if (location != null) {
					int chapterIndex = location.first;
					int pageIndex = location.second - 1;
					SpineReference reference = spine.getSpineReferences().get(chapterIndex);
					readiumJSApi.openSpineItemPage(reference.getResourceId(), pageIndex);
				}
			}
		}
	}

	/**
	 * Keeps the bar at 1 or above, since page numbers start at 1.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (progress < 1) {
			seekBar.setProgress(1);
		}
	}

	/**
	 * Pagination progress comes from another thread and is shown on the UI thread; set the maximum
	 * after the progress, as here, and the bar is updated once both are known.
	 */
	@Override
	public void onPaginationProgress(int paginated, int total) {
		runOnUiThread( () -> {
			if (paginationProgressBar == null) {
				return;
			}
			paginationProgressBar.setProgress(paginated);
			paginationProgressBar.setMax(total);
		});
	}

	/**
	 * Resets the cached count so numPages() recomputes it for the new pagination, then clears
	 * isPaginating and shows the seek bar and page label.
	 */
	@Override
	public void onBookPaginated() {
		Timber.d("onBookPaginated start");
		numPages = 0;
		paginated = true;
		isPaginating = false;
		configureSeekBar();
		updateBottomBar();
		Timber.d("onBookPaginated complete");
	}

	/**
	 * Only portrait and landscape are passed on to the script.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				|| newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			readiumJSApi.orientationChanged(newConfig.orientation);
		}
	}

	/**
	 * Results for request code 1 carry a result bundle whose type decides the action. Bookmarks
	 * and highlights navigate to their Location, and TOC opens its position as a spine idref.
	 * SEARCH opens the hit's chapter and stores its index, so onChapterPaginated highlights it
	 * once the page is laid out.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == 1) {
			Bundle extras = data.getBundleExtra("result");
			String type = extras.getString("type");
			Timber.d("Returning from activity %s", type);

			if (StringUtils.isEmpty(type))
				return;

			switch (type.toUpperCase(Locale.ROOT)) {
				case "BOOKMARK":
				case "HIGHLIGHT": {
					Location location = (Location) extras.getSerializable("result");
					navigateToLocation(location);
					break;
				}
				case "TOC": {
					Location tocLocation = (Location) extras.getSerializable("result");
					if (tocLocation != null) {
						readiumJSApi.openSpineItemPage(tocLocation.getPosition(), 0);
					}
					break;
				}
				case "SEARCH": {
					searchResult = (ProductFileSearchResult) extras.getSerializable("result");
					searchResultIndexInChapter = extras.getInt("index");
					// A null search result clears any result shown on the page.
					if (searchResult != null ) {
						readiumJSApi.openSpineItemPage(searchResult.getLocation(), 0);
					} else {
						clearSearchResult();
					}
					break;
				}
			}
		} else {
			Timber.d("Returning from activity %s %s %s", requestCode, resultCode, data);
		}
	}

	public final void clearSearchResult() {
		readiumJSApi.clearSearchResult();
	}

	@OnClick(R.id.bn_cab_speak)
	@SuppressWarnings({"unused", "unchecked"})
	public void onSpeak(ImageButton button) {
		speakSelectedText(button);
	}

	/**
	 * Runs the page's selected-text function and hands the result to the speech service along with
	 * the button; evaluateJavascript returns the value JSON-encoded.
	 */
	public final void speakSelectedText(ImageButton button) {
		epubWebView.evaluateJavascript("Lannelor.getSelectedText()", s ->
			mSpeechService.speak(s, button));
	}

	/**
	 * An owner's highlight is removed from the page, its row is marked deleted rather than
	 * removed, and any attached note is deleted. Non-owners see a toast instead. The selection is
	 * cleared in both cases.
	 */
	@SuppressWarnings({"unused", "unchecked"})
	@OnClick(R.id.bn_cab_highlight_remove)
	public void onCabHighlightRemove() {
		if (mSelectedHighlight != null) {
			if (mSelectedHighlight.isOwner()) {
				readiumJSApi.removeHighlight(mSelectedHighlight.getGuid());
				ContentValues values = new ContentValues();
				values.put("deleted", true);
				getContentResolver().update(LannelorContract.Highlights.buildHighlightUri(), values, BaseColumns._ID+" = ?", new String[]{String.valueOf(mSelectedHighlight.getId())});

				Note note = NoteRepo.findOneByHighlightGuid(mSelectedHighlight.getGuid());
				if (note != null) {
					getContentResolver().delete(LannelorContract.Notes.buildNoteItemUri(String.valueOf(note.getId())), null, null);
				}
			} else {
				Toast.makeText(this, R.string.you_do_not_own_annotation, Toast.LENGTH_SHORT).show();
			}
			mSelectedHighlight = null;
		}
		hideCab();
	}

	/**
	 * Opens the search screen with an empty term. A chosen result comes back to onActivityResult
	 * as type SEARCH.
	 */
	@OnClick(R.id.search)
	@SuppressWarnings({"unused", "unchecked"})
	public void searchClicked() {
		Intent searchIntent = new Intent(this, ReaderSearchActivity.class);
		searchIntent.putExtra("term", "");
		searchIntent.putExtra("product", product);
		searchIntent.putExtra("libraryItem", userLibraryItem);
		searchIntent.putExtra("licenceKey", licenceKey);
		startActivityForResult(searchIntent, 1);
	}

	/**
	 * Accepts only whole numbers from 1 to numPages(); with 310 pages, 0 or 311 shows an error.
	 */
	@OnClick(R.id.l_page_number)
	@SuppressWarnings({"unused", "unchecked"})
	public void pageNumberClicked() {
		NumberOnClickListener listener = s -> {
			int page;
			try {
				page = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				AlertHelper.showError(this, getString(R.string.invalid_page_number));
				return;
			}

			if (page > numPages() || page < 1) {
				AlertHelper.showError(this, getString(R.string.invalid_page_number));
				return;
			}

			gotoPage(page);
		};
		AlertHelper.pageInputDialog(this, getString(R.string.page_number_title), getString(R.string.page_number_hint), listener, null);
	}

	/**
	 * Returns the saved last position string; this throws if the metadata has not been loaded.
	 */
	@Override
	public String getLocation() {
		return userProductMeta.getLastPosition();
	}

	/**
	 * Maps a server request path to a stream. It first looks up a book resource by href, then
	 * retries with '../' prepended, then falls back to a raw zip entry. Directories and misses
	 * give null, and errors are logged and also give null. The MIME type comes from the resource's
	 * media type, or from the path when that is null.
	 */
	public final EpubServer.EpubFileResolver fileResolver = uri -> {
		String url = uri.getPath();
		Resource resource = book.getResources().getByHref(url);
		if (resource == null) {
			resource = book.getResources().getByHref("../" + url);
		}

		EpubFileDescriptor descriptor = null;
		try {
			if (resource != null) {
				Timber.d("EpubFileResolver [resource=%s]", resource.toString());
				MediaType mediaType = resource.getMediaType();
				String mimeType = (mediaType == null) ? MimeTypeUtil.getMimeTypeFromFilePath(url) : mediaType.toString();
				descriptor = new EpubFileDescriptor(resource.getInputStream(), resource.getHref(), mimeType, resource.getSize());
				Timber.d("EpubFileDescriptor created");
			} else {
				Timber.d("EpubFileResolver [uri=%s]", uri.toString());
				ZipEntry entry = bookFile.getEntry(url);
				if (entry != null && !entry.isDirectory()) {
					String mimeType = MimeTypeUtil.getMimeTypeFromFilePath(url);
					descriptor = new EpubFileDescriptor(bookFile.getInputStream(entry), url, mimeType, entry.getSize());
				}
			}
		} catch (Exception e) {
			Timber.w(e,"Could not create epub file descriptor.");
		}
		return descriptor;
	};
}
