/*
 * Abstract base activity for the eBook reader, shared by concrete readers that supply loading,
 * unloading, highlighting and navigation. onCreate takes the product, library item, licence key,
 * action and location from the launching intent or saved state, and wires annotation and bookmark
 * loaders to fields that later UI calls read. onPostCreate runs initReader on the app executor; it
 * checks the file and keys, calls the subclass's loadReader, then posts either onReaderLoaded or
 * an error dialog back to the UI thread. When onReaderReady is called it marks the reader ready,
 * which changes how closing works: prepareToCloseReader delegates to rememberLastPosition when
 * ready and finishes directly otherwise. An idle timer posts a tracking callback after 15 minutes
 * without interaction, and the contextual action bar (CAB) is shown, hidden and configured per
 * highlight.
 */
package za.co.lannelor.ui.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.LocationRepo;
import za.co.lannelor.repository.NoteRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.services.ClipboardService;
import za.co.lannelor.services.SpeechService;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.ui.journal.JournalActivity;
import za.co.lannelor.ui.reader.dialogs.BookmarksDialog;
import za.co.lannelor.ui.reader.dialogs.ResourcesDialog;
import za.co.lannelor.ui.reader.dialogs.TOCDialog;
import za.co.lannelor.ui.widget.CabColorBtn;
import za.co.lannelor.util.Highlight.NoteHelper;
import za.co.lannelor.util.InvalidPermissionsException;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.UIUtil;
import za.co.lannelor.util.helper.StringHelper;
import za.co.lannelor.util.loader.AnnotationLoader;
import za.co.lannelor.util.loader.BookmarkLoader;
import za.co.lannelor.util.loader.ContentLoader;

/**
 * Displays an eBook document and toolbar
 */
public abstract class ReaderActivity extends AppCompatActivity
  implements ResourcesDialog.ResourceSelector {

  /**
   * Only used to post and cancel idleCallback; its handleMessage is empty. The no-argument Handler
   * binds to the looper of the thread that builds the activity.
   */
  public final IdleHandler idleHandler = new IdleHandler();
  @BindView(R.id.book_title)
  protected TextView bookTitle;
  @BindView(R.id.btnSettings)
  protected ImageButton btnSettings;
  @BindView(R.id.drawWebView)
  WebView drawWebView;
  @BindView(R.id.loading_content)
  protected FrameLayout loadingContent;
  @BindView(R.id.main_content)
  protected LinearLayout mainContent;
  @BindView(R.id.lZoomLevel)
  protected TextView lZoomLevel;
  @BindView(R.id.cab)
  protected LinearLayout mCab;
  @BindView(R.id.cab_color)
  protected LinearLayout mCabColorSelector;
  @BindView(R.id.cab_color1)
  protected CabColorBtn mCabColor1;
  @BindView(R.id.cab_color2)
  protected CabColorBtn mCabColor2;
  @BindView(R.id.cab_color3)
  protected CabColorBtn mCabColor3;
  @BindView(R.id.cab_color4)
  protected CabColorBtn mCabColor4;
  @BindView(R.id.cab_color5)
  protected CabColorBtn mCabColor5;
  @BindView(R.id.cab_highlight)
  AppCompatImageButton mCabHighlight;
  @BindView(R.id.cab_remove)
  AppCompatImageButton mCabRemove;
  @BindView(R.id.cab_note)
  ImageButton mCabNote;
  @BindView(R.id.container)
  protected FrameLayout mContainer;
  @BindView(R.id.footer)
  protected LinearLayout mFooter;
  @BindView(R.id.toolbar)
  protected Toolbar mAppBar;
  @BindView(R.id.cab_link)
  ImageButton mCabLink;
  @BindView(R.id.cab_link_resource)
  ImageButton mCabLinkResource;
  /**
   * Deserialized from the intent or saved state; onCreate dereferences it for the loaders, so it
   * must be present.
   */
  public Product product;
  /**
   * Null when the intent carried none; initReader then refuses encrypted items.
   */
  public LicenceKey licenceKey;
  /**
   * Read by onCreateOptionsMenu to show or hide the share item.
   */
  public boolean canShare = true;
  /**
   * Flipped by draw() to track whether the drawing overlay is showing.
   */
  public boolean _isDrawing = false;
  /**
   * Cursor from the annotation loader, or null after a reset or before the first load;
   * getHighlightById scans it.
   */
  public Cursor highlights;
  public Animation bottomUp;
  public Animation bottomDown;
  /**
   * Set by onReaderReady and decides which branch prepareToCloseReader takes.
   */
  public boolean readerReady = false;
  public File file;
  public UserLibraryItem userLibraryItem;
  /**
   * JSON text of a location to jump to once the reader is ready, or null to stay put.
   */
  public String location;
  /**
   * The value "journal" makes onReaderReady open the journal instead of configuring the seek bar.
   */
  public String action;
  public SpeechService mSpeechService;
  /**
   * Guards idleCallback so the idle event is tracked at most once per timer cycle; resetIdleTimer
   * and stopIdleTimer clear it.
   */
  public boolean mWasIdle = false;
  public final Runnable idleCallback = new Runnable() {
    @Override
    public void run() {
      if (product != null) {
        if (!mWasIdle) {
          TrackingUtil.trackIdle(String.valueOf(product.getEntityId()));
          mWasIdle = true;
        }
      }
    }
  };
  /**
   * Filled by the bookmark loader callback and emptied when the loader resets.
   */
  public List bookmarks = new ArrayList<Bookmark>();
  public BookmarkLoader bookmarkLoader;
  public AnnotationLoader annotationLoader;

  /**
   * Runs on the background executor from initReader; an InvalidPermissionsException becomes the
   * permissions error and any other exception the generic opening error.
   */
  public abstract void loadReader() throws InvalidPermissionsException;
  /**
   * Called from a separate thread started in onDestroy; exceptions are caught and logged there.
   */
  public abstract void unloadReader();
  /**
   * Called when annotations arrive and from onReaderReady when no location is given, so it must
   * cope with highlights being null.
   */
  public abstract void applyCurrentPageHighlights();

  /**
   * Called on the UI thread only after initReader finishes with no error.
   */
  public abstract void onReaderLoaded();
  /**
   * Called by prepareToCloseReader when the reader is ready; the base class does not call finish
   * on that path.
   */
  public abstract void rememberLastPosition();
  /**
   * Also handed to the TOC and bookmark dialogs as their selection callback.
   */
  public abstract void navigateToLocation(Location location);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A fresh launch reads the intent; without both product and libraryItem the activity finishes
    // at once and skips loader setup.
    if (savedInstanceState == null) {
      Intent intent = getIntent();

      if (!intent.hasExtra("product") || !intent.hasExtra("libraryItem")) {
        finish();
        return;
      }

      this.product = (Product) intent.getSerializableExtra("product");
      this.userLibraryItem = (UserLibraryItem) intent.getSerializableExtra("libraryItem");
      this.licenceKey = (LicenceKey) intent.getSerializableExtra("licenceKey");
      this.action = intent.getStringExtra("action");
      this.location = intent.getStringExtra("location");
    } else {
      // onSaveInstanceState stores only product, libraryItem and licenceKey, so action and
      // location read here come back null after a restore.
      this.product = (Product) savedInstanceState.getSerializable("product");
      this.userLibraryItem = (UserLibraryItem) savedInstanceState.getSerializable("libraryItem");
      this.licenceKey = (LicenceKey) savedInstanceState.getSerializable("licenceKey");
      this.action = savedInstanceState.getString("action");
      this.location = savedInstanceState.getString("location");
    }

    // CAB slide animations
    bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
    bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);

    final ReaderActivity self = this;
    LoaderManager mLoaderManager = LoaderManager.getInstance(this);

    // Loads annotations for this product's entity id; each load replaces the highlights cursor and
    // reapplies page highlights, and a reset drops it so getHighlightById returns null.
    annotationLoader = new AnnotationLoader(mLoaderManager,
      this,
      product.getEntityId(),
      new ContentLoader.ContentLoaderInterface() {
        @Override
        public void contentLoaded(Cursor cursor) {
          Timber.d("annotations loaded");
          highlights = cursor;
          applyCurrentPageHighlights();
        }

        @Override
        public void resetContent() {
          highlights = null;
        }
      }
    );

    bookmarkLoader = new BookmarkLoader(mLoaderManager,
      this,
      product.getEntityId(),
      new ContentLoader.ContentLoaderInterface() {
        @Override
        public void contentLoaded(Cursor cursor) {
          // Each row becomes a Bookmark whose Location is looked up by guid and attached only when
          // found, then appended to the list.
          if (cursor.getCount() > 0) {
            // Rewinds before the first row so the loop visits every row whatever position the
            // cursor was left at.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
              Bookmark bookmark = LannelorContract.Bookmarks.fromCursor(cursor);
              Location location = LocationRepo.findOneLocationByGuid(bookmark.getLocationId());
              if (location != null) {
                bookmark.setLocation(location);
              }
              bookmarks.add(bookmark);
            }
          }

          // Rebuilding the menu is forced onto the UI thread because this callback is not tied to
          // it.
          self.runOnUiThread(() -> self.invalidateOptionsMenu());
        }

        @Override
        public void resetContent() {
          bookmarks.clear();
        }
      }
    );

    mSpeechService = new SpeechService(this);
  }

  /**
   * Speech stops before the superclass pause; loaders and the clipboard service are paused in step
   * with onResume, which restarts them.
   */
  @Override
  public void onPause() {
    mSpeechService.stop();
    super.onPause();

    annotationLoader.onPause();
    bookmarkLoader.onPause();

    ClipboardService.one().stop();
  }

  @Override
  public void onResume() {
    super.onResume();

    resetIdleTimer();

    annotationLoader.onResume();
    bookmarkLoader.onResume();

    // The screen stays on only while resumed; onStop clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    ClipboardService.one().start();
  }

  /**
   * Removing the pending callback first keeps only one idle check queued; 900000 ms is 15 × 60 ×
   * 1000. Called from onResume, onReaderReady, onStop and on every user interaction.
   */
  public final void resetIdleTimer() {
    idleHandler.removeCallbacks(idleCallback);
    // report the reader as idle after 15 minutes without interaction
    idleHandler.postDelayed(idleCallback, 900000L);
    mWasIdle = false;
  }

  /**
   * Marked optional so layouts without a book_toc view still bind; the dialog calls
   * navigateToLocation with the chosen entry.
   */
  @OnClick({R.id.book_toc})
  @Optional
  public void showTOC() {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    TOCDialog tocDialog = new TOCDialog(product,
      userLibraryItem,
      licenceKey,
      this::navigateToLocation);
    tocDialog.show(fm, "toc");
    ft.commit();
  }

  @OnClick(R.id.cmdClose)
  @Optional
  public void close() {
    prepareToCloseReader();
  }

  /**
   * Shared by the close button, back press and up navigation. The loading view switches to an
   * indeterminate "please wait" state and the close is tracked before branching on readerReady.
   */
  public final void prepareToCloseReader() {
    Timber.d("Preparing to close reader ...");

    TextView txt = findViewById(R.id.loading_text);
    ProgressBar bar = findViewById(R.id.progress_bar);
    txt.setText(R.string.please_wait);
    bar.setIndeterminate(true);

    TrackingUtil.trackClose(String.valueOf(product.getEntityId()));

    if (readerReady) {
      Timber.d("Reader was ready, remembering last position ...");
      rememberLastPosition();
    } else {
      Timber.d("Reader was not ready, finishing activity ...");
      finish();
    }
  }

  /**
   * Null-safe for layouts without a CAB; the slide-up animation only plays when the bar is
   * actually hidden, so repeated calls do nothing.
   */
  public void showCab() {
    if (mCab == null) return;

    if (!isCabShown()) {
      mCab.startAnimation(bottomUp);
      mCab.setVisibility(View.VISIBLE);
    }
  }

  public boolean isCabShown() {
    return mCab != null && mCab.getVisibility() == View.VISIBLE;
  }

  /**
   * Mirrors showCab: only plays the slide-down animation when the bar is visible.
   */
  public void hideCab() {
    if (mCab == null) return;

    if (isCabShown()) {
      mCab.startAnimation(bottomDown);
      mCab.setVisibility(View.GONE);
    }
  }

  /**
   * Sets readerReady first so a close requested from here on saves the position instead of
   * finishing directly.
   */
  public void onReaderReady() {
    this.readerReady = true;

    resetIdleTimer();

    if (action != null && action.equals("journal")) {
      launchJournal();
    }
    else {
      configureSeekBar();
    }

    // Now jump to the location if one is specified
    if (location != null) {
      // The location must parse as a JSON object; Gson's getAsJsonObject throws otherwise.
      JsonParser parser = new JsonParser();
      JsonObject json = parser.parse(location).getAsJsonObject();
      // a location carrying a contentCFI is wrapped as {"cfi": "<the original json>"}
      if (!StringHelper.getNullAsEmptyString(json.get("contentCFI")).equals("")) {
        JsonObject data = new JsonObject();
        data.addProperty("cfi", json.toString());
        json = data;
      }
      navigateToLocation(JsonMappingUtil.toLocation(json));
    } else {
      // Without a location, highlights are applied to the current page; with one,
      // navigateToLocation takes over.
      applyCurrentPageHighlights();
    }
  }

  /**
   * Only these three values survive recreation; action and location are not saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("product", product);
    outState.putSerializable("libraryItem", userLibraryItem);
    outState.putSerializable("licenceKey", licenceKey);
  }

  @Override
  public void onBackPressed() {
    prepareToCloseReader();
  }

  /**
   * Started for a result with request code 1.
   */
  public void launchJournal() {
    Intent intent = new Intent(this, JournalActivity.class);
    intent.putExtra("product", product);
    startActivityForResult(intent, 1);
  }

  /**
   * A null highlight means a fresh selection: the note, link and resource buttons are shown and
   * the remaining buttons are left as they were.
   */
  public void configureCabForHighlight(Highlight highlight) {
    if (highlight == null) {
      mCabNote.setVisibility(View.VISIBLE);
      mCabLink.setVisibility(View.VISIBLE);
      mCabLinkResource.setVisibility(View.VISIBLE);
      return;
    }
    //configure CAB
    if (highlight.isOwner()){
      mCabRemove.setVisibility(View.VISIBLE);
      mCabColor1.setVisibility(View.VISIBLE);
      mCabColor2.setVisibility(View.VISIBLE);
      mCabColor3.setVisibility(View.VISIBLE);
      mCabColor4.setVisibility(View.VISIBLE);
      mCabColor5.setVisibility(View.VISIBLE);
      Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
      if (note != null){
        if (note.getNoteType().equals("TEXT")){
          mCabNote.setVisibility(View.VISIBLE);
          mCabLink.setVisibility(View.GONE);
          mCabLinkResource.setVisibility(View.GONE);
        }
        else if (note.getNoteType().equals("LINK")){
          mCabNote.setVisibility(View.GONE);
          // A LINK note whose content starts with "resource:" points at another product, so the
          // resource button replaces the plain link button.
          if (note.getContent().startsWith("resource:")) {
            mCabLinkResource.setVisibility(View.VISIBLE);
            mCabLink.setVisibility(View.GONE);
          }
          else {
            mCabLinkResource.setVisibility(View.GONE);
            mCabLink.setVisibility(View.VISIBLE);
          }
        }
      }
      else {
        mCabNote.setVisibility(View.VISIBLE);
        mCabLink.setVisibility(View.VISIBLE);
        mCabLinkResource.setVisibility(View.VISIBLE);
      }
    }
    else {
      // Non-owners lose every editing control; only the button matching an existing note is shown
      // again so they can open it.
      mCabRemove.setVisibility(View.GONE);
      mCabNote.setVisibility(View.GONE);
      mCabLink.setVisibility(View.GONE);
      mCabLinkResource.setVisibility(View.GONE);
      mCabColor1.setVisibility(View.GONE);
      mCabColor2.setVisibility(View.GONE);
      mCabColor3.setVisibility(View.GONE);
      mCabColor4.setVisibility(View.GONE);
      mCabColor5.setVisibility(View.GONE);
      Note note = NoteRepo.findOneByHighlightGuid(highlight.getGuid());
      if (note != null) {
        if (note.getNoteType().equals("TEXT")) {
          mCabNote.setVisibility(View.VISIBLE);
          mCabLink.setVisibility(View.GONE);
          mCabLinkResource.setVisibility(View.GONE);
        } else if (note.getNoteType().equals("LINK")) {
          mCabNote.setVisibility(View.GONE);
          if (note.getContent().startsWith("resource:")){
            mCabLinkResource.setVisibility(View.VISIBLE);
            mCabLink.setVisibility(View.GONE);
          }
          else {
            mCabLinkResource.setVisibility(View.GONE);
            mCabLink.setVisibility(View.VISIBLE);
          }
        } else if (note.getNoteType().equals("RESOURCE")) {
          mCabLinkResource.setVisibility(View.VISIBLE);
          mCabLink.setVisibility(View.GONE);
        }
      }
    }
    // The highlight button is hidden for any existing highlight, owned or not.
    mCabHighlight.setVisibility(View.GONE);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // The toolbar is installed here, after the ButterKnife views bound by the layout are
    // available.
    setSupportActionBar(mAppBar);

    String title = product.getShortLabel();

    if (bookTitle != null) {
      bookTitle.setText(title);
    }

    if (mCab != null) {
      // With annotations disallowed, every CAB editing button is hidden; otherwise each colour
      // button gets its highlight colour from resources.
      if (! LannelorApplication.allowAnnotations()) {
        mCabColor1.setVisibility(View.GONE);
        mCabColor2.setVisibility(View.GONE);
        mCabColor3.setVisibility(View.GONE);
        mCabColor4.setVisibility(View.GONE);
        mCabColor5.setVisibility(View.GONE);
        mCabHighlight.setVisibility(View.GONE);
        mCabRemove.setVisibility(View.GONE);
        mCabNote.setVisibility(View.GONE);
        mCabLink.setVisibility(View.GONE);
        mCabLinkResource.setVisibility(View.GONE);
      } else {
        mCabColor1.setColor(ContextCompat.getColor(this, R.color.highlight_color1));
        mCabColor2.setColor(ContextCompat.getColor(this, R.color.highlight_color2));
        mCabColor3.setColor(ContextCompat.getColor(this, R.color.highlight_color3));
        mCabColor4.setColor(ContextCompat.getColor(this, R.color.highlight_color4));
        mCabColor5.setColor(ContextCompat.getColor(this, R.color.highlight_color5));
      }
    }

    final ReaderActivity self = this;
    // File checks and document loading run off the UI thread; initReader posts its result back
    // itself.
    LannelorApplication.mExecutor.execute(() -> {
      self.initReader();
    });
  }

  /**
   * Checks run in order and the first failure sets the message: missing file, missing item or
   * product, encrypted item without a licence key; only when all pass is the open tracked and
   * loadReader called.
   */
  public final void initReader() {
    String fatalErrorMessage = null;
    final FileNotFoundException fNFE;

    this.file = this.userLibraryItem.getFile();
    if (!this.file.exists()) {
      fNFE = new FileNotFoundException(file.getAbsolutePath());
      Timber.d(fNFE, "Error loading document.");
      fatalErrorMessage = getString(R.string.error_reader_opening_item);
    } else if (this.userLibraryItem == null || this.product == null) {
      fatalErrorMessage = getString(R.string.error_reader_opening_item);
    } else if (this.userLibraryItem.isEncrypted() && this.licenceKey == null) {
      fatalErrorMessage = getString(R.string.error_reader_no_keys);
    } else {
      try {
        TrackingUtil.trackOpen(String.valueOf(product.getEntityId()));
        loadReader();
      } catch (InvalidPermissionsException ipe) {
        fatalErrorMessage = getString(R.string.error_reader_permissions);
        Timber.w(ipe, fatalErrorMessage);
      } catch (Exception e) {
        fatalErrorMessage = getString(R.string.error_reader_opening_item);
        Timber.w(e, fatalErrorMessage);
      }
    }

    // Copied into a final local so the UI-thread lambda can capture it.
    final String f = fatalErrorMessage;
    runOnUiThread(() -> {
      if (f == null) {
        onReaderLoaded();
      } else {
        showReaderCrashDialog(f);
      }
    });
  }

  /**
   * Hides the content and shows the loading view behind the dialog; pressing OK finishes the
   * activity.
   */
  public void showReaderCrashDialog(String message) {
    if (mainContent != null){
      this.mainContent.setVisibility(View.GONE);
    }
    if (loadingContent != null){
      this.loadingContent.setVisibility(View.VISIBLE);
    }

    AlertDialog dlg = new AlertDialog.Builder(this, R.style.WhiteDialogTheme)
      .setTitle(R.string.alert_dialog_error_title)
      .setMessage(message)
      .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> finish())
      .create();

    UIUtil.showActivityDialog(dlg, this);
  }

  @Override
  public void onStop() {
    super.onStop();

    // The timer is restarted rather than cancelled, so the idle callback stays queued while
    // stopped; only onDestroy cancels it.
    resetIdleTimer();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Speech stops before the superclass teardown; unloading runs on its own thread so it does not
   * block destruction, and the loader references are dropped afterwards.
   */
  @Override
  public void onDestroy() {
    if (mSpeechService != null) {
      mSpeechService.stop();
    }

    super.onDestroy();

    stopIdleTimer();

    new Thread() {
      @Override
      public void run() {
        try {
          unloadReader();
        } catch (Exception e) {
          Timber.w(e, "Failed to unload reader.");
        }
      }
    }.start();

    this.annotationLoader = null;
    this.bookmarkLoader = null;
  }

  /**
   * Empty hook for subclasses; onReaderReady calls it unless the action is "journal".
   */
  public void configureSeekBar() {
  }

  public final void stopIdleTimer() {
    idleHandler.removeCallbacks(idleCallback);
    mWasIdle = false;
  }

  @Override
  public boolean onSupportNavigateUp() {
    prepareToCloseReader();
    return true;
  }

  /**
   * Scans the whole cursor from the start and keeps the last row whose "id" column equals id;
   * returns null when there is no cursor or no match. getColumnIndexOrThrow throws if the cursor
   * lacks an "id" column.
   */
  public Highlight getHighlightById(String id) {
    Highlight highlight = null;

    if (highlights != null) {
      highlights.moveToPosition(-1);
      while (highlights.moveToNext()) {
        String idAnnotationCursor = highlights.getString(highlights.getColumnIndexOrThrow("id"));
        if (idAnnotationCursor.equals(id)) {
          highlight = LannelorContract.Highlights.fromCursor(highlights);
        }
      }
    }

    return highlight;
  }

  @Override
  public void onRestart() {
    Timber.d("onRestart");
    super.onRestart();
  }

  /**
   * Every touch or key event restarts the 15-minute idle countdown.
   */
  @Override
  public void onUserInteraction() {
    resetIdleTimer();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The speak and highlight items are always hidden here, when the menu contains them.
    if (menu.findItem(R.id.speak) != null) {
      menu.findItem(R.id.speak).setVisible(false);
    }

    if (menu.findItem(R.id.highlight) != null) {
      menu.findItem(R.id.highlight).setVisible(false);
    }

    for (int i = 0; i < menu.size(); i++) {
      MenuItem mi = menu.getItem(i);

      // Masking keeps only the size bits of screenLayout; large and xlarge screens force every
      // item into the bar, smaller ones place items only if room allows.
      int screenSize = getResources().getConfiguration().screenLayout;
      screenSize &= Configuration.SCREENLAYOUT_SIZE_MASK;
      if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
        || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      } else {
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      }
    }

    MenuItem share = menu.findItem(R.id.share);

    if (share != null) {
      share.setVisible(this.canShare);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    // Only the resources and journal items report the event as consumed.
    switch (item.getItemId()) {
      case R.id.draw:
        result = false;
        draw();
        break;

      case R.id.show_bookmarks:
        result = false;
        showBookmarks();
        break;

      case R.id.show_resources:
        result = true;
        ResourcesDialog.newInstance(product, null)
          .show(getSupportFragmentManager(), "resources");
        break;

      case R.id.show_journal:
        result = true;
        launchJournal();
        break;

      default:
        result = false;
    }

    return result;
  }

  /**
   * Toggles a transparent drawing overlay. Each time it is turned on, the WebView is set up for
   * software rendering, JavaScript, file access and no caching, and draw.html is reloaded from the
   * app assets.
   */
  public void draw() {
    if (drawWebView == null) return;

    if (_isDrawing) {
      _isDrawing = false;
      drawWebView.setVisibility(View.GONE);
    } else {
      _isDrawing = true;
      drawWebView.setVisibility(View.VISIBLE);
      drawWebView.setBackgroundColor(0x00000000);
      drawWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

      WebSettings settings = drawWebView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setAllowFileAccess(true);
      settings.setAllowFileAccessFromFileURLs(true);
      settings.setAllowUniversalAccessFromFileURLs(true);
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      drawWebView.loadUrl("file:///android_asset/shared-js/fabric/draw.html");
    }
  }

  /**
   * The dialog calls navigateToLocation with the chosen bookmark.
   */
  public void showBookmarks() {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    BookmarksDialog bookmarksDialog = new BookmarksDialog(product, this::navigateToLocation);
    bookmarksDialog.show(fm, "bookmarks");
    ft.commit();
  }

  /**
   * Zero resource ids for both enter and exit animations turn off the closing transition for every
   * finish path.
   */
  @Override
  public void finish() {
    super.finish();

    //disable the transition animation
    overridePendingTransition(0, 0);
  }

  /**
   * The dialog is dismissed first, then NoteHelper saves a note tying the highlight guid to the
   * chosen resource's entity id.
   */
  @Override
  public void resourceSelected(
    Product resourceProduct,
    String highlightGuid,
    DialogFragment dialogFragment) {
    dialogFragment.dismiss();

    NoteHelper.saveResource(highlightGuid, String.valueOf(resourceProduct.getEntityId()), this);
  }

  public void prepareToOpen() {
    loadingContent.setVisibility(View.VISIBLE);
    mainContent.setVisibility(View.GONE);
  }

  public void hideFooter() {
    if (mFooter != null) {
      mFooter.setVisibility(View.GONE);
    }
  }

  /**
   * A missing or hidden app bar counts as hidden, so toggling then leaves fullscreen.
   */
  public void toggleToolbar() {
    setFullscreen(! isAppBarHidden());
  }

  /**
   * The app bar and footer are null-checked for layouts without them; system bars are hidden or
   * shown through the container view.
   */
  public void setFullscreen(boolean fullscreen) {
    if (fullscreen) {
      if (mAppBar != null) {
        mAppBar.setVisibility(View.GONE);
      }

      if (mFooter != null) {
        mFooter.setVisibility(View.GONE);
      }

      UIUtil.hideSystemUI(mContainer);
    } else {
      if (mAppBar != null) {
        mAppBar.setVisibility(View.VISIBLE);
      }

      if (mFooter != null) {
        mFooter.setVisibility(View.VISIBLE);
      }

      UIUtil.showSystemUI(mContainer);
    }
  }


  public final boolean isAppBarHidden() {
    return mAppBar == null || mAppBar.getVisibility() != View.VISIBLE;
  }

  /**
   * Unknown view ids fall through to the default and get the first highlight colour.
   */
  public int getColorByCab(View v){
    switch (v.getId()) {
      case R.id.cab_color1:
      default:
        return ContextCompat.getColor(this, R.color.highlight_color1);
      case R.id.cab_color2:
        return ContextCompat.getColor(this, R.color.highlight_color2);
      case R.id.cab_color3:
        return ContextCompat.getColor(this, R.color.highlight_color3);
      case R.id.cab_color4:
        return ContextCompat.getColor(this, R.color.highlight_color4);
      case R.id.cab_color5:
        return ContextCompat.getColor(this, R.color.highlight_color5);
    }
  }

  /**
   * With no note yet, the resources dialog opens for picking one for this highlight; otherwise the
   * existing resource is opened.
   */
  public void chooseResource(String highlightGuid){
    Note note = NoteRepo.findOneByHighlightGuid(highlightGuid);
    if (note == null) {
      ResourcesDialog.newInstance(this.product, highlightGuid)
        .show(getSupportFragmentManager(), "resources");
    }
    else {
      showResource(highlightGuid);
    }
  }

  /**
   * Expects a note to exist for the guid. Content has the form "resource:" plus an entity id;
   * "resource:42" yields "42", and content of nine characters or fewer carries no id and returns.
   */
  public void showResource(String highlightGuid){
    Note noteLink = NoteRepo.findOneByHighlightGuid(highlightGuid);
    String content = noteLink.getContent();
    if (content.length() <= 9) {
      return;
    }

    // content has the form "resource:<entityId>"
    String resourceId = content.substring(9);
    // Parse failures and lookup errors are caught and logged, so a bad id leaves the current
    // reader open.
    try {
      Product resourceProduct = ProductRepo.findOneByEntityId(Integer.parseInt(resourceId));

      Intent intent = new Intent(this, OpenReaderActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      // The launcher receives the product's id, not its entity id.
      intent.putExtra("id", resourceProduct.getId());

      startActivity(intent);
    } catch (Exception ex) {
      Timber.w(ex);
    }
  }

  /**
   * Light mode defaults to on when the setting has never been saved.
   */
  public boolean getLightMode() {
    return LannelorApplication.one().getSettings().getBoolean("lightMode", true);
  }

  public void saveLightMode(boolean isChecked) {
    // apply() writes the preference asynchronously.
    SharedPreferences.Editor editor = LannelorApplication.one().getSettings().edit();
    editor.putBoolean("lightMode", isChecked);
    editor.apply();
  }

  /**
   * A plain Handler subclass whose empty handleMessage means only posted Runnables do anything.
   */
  public static class IdleHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
    }
  }
}
