/*
 * Imports an offline deployment package: the user picks a JSON package file and, from Android O
 * on, the folder holding its preload files, then confirms. A background task then writes the user,
 * app checksum, licences, assets and collections into the content provider, and copies each asset
 * file and jacket image into the downloads directory. The picker callbacks set mPackageUri,
 * mPreloadUri and mPreloadDir, and readImportFile parses the package into mAppData; ImportDataTask
 * reads all of these later, so selection must finish before the import button is pressed. Status
 * text and button visibility act as the screen's state, and both the UI thread and the worker
 * thread change them through setStatus.
 */
package za.co.lannelor.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Category;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.repository.CategoryRepo;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.util.LicenceUtil;
import za.co.lannelor.util.PackageUtil;
import za.co.lannelor.util.PathHelper;
import za.co.lannelor.util.StorageUtil;

/**
 * Screen and controller for the deployment import: button1 picks the package, button2 confirms the
 * import and button3 asks again for storage permission.
 */
public class AppDeployment extends BaseActivity {

    @BindView(android.R.id.text1)
    TextView mText1;
    @BindView(android.R.id.text2)
    TextView mText2;
    @BindView(android.R.id.progress)
    ProgressBar mProgress;
    @BindView(android.R.id.button1)
    Button mBtn1;
    @BindView(android.R.id.button2)
    Button mBtn2;
    @BindView(android.R.id.button3)
    Button mBtn3;

    /**
     * Target for copied asset files and jacket images; it is set once in onCreate and handed to
     * ImportDataTask.
     */
    public File mDownloadsDir;
    /**
     * Parsed package, or null until a file parses. Gson yields null for an empty file, so
     * importFile then reports invalid data instead of starting the task.
     */
    public JsonObject mAppData;
    /**
     * Package document picked by the user; it is set only on Android O and later, where
     * choosePreloadFolder and the folder callback reuse it.
     */
    public Uri mPackageUri;
    /**
     * Folder picked in the preload chooser; it is passed with mPreloadDir to
     * PackageUtil.getInputStreamForFileName when asset and jacket files are opened.
     */
    public Uri mPreloadUri;

    /**
     * Both launchers are registered in onCreate through setupChoosers, since the activity result
     * API requires registration before the activity is started.
     */
    public ActivityResultLauncher packageChooserLauncher;
    public ActivityResultLauncher preloadFolderLauncher;

    /**
     * Maps each imported asset's name to its new product row id. importDataAssets fills it and
     * importDataCollections reads it. A repeated name keeps the last id, and the map is replaced
     * with an empty one after a successful import.
     */
    public HashMap mImportedAssets = new HashMap<String, Integer>();
    /**
     * Preload folder resolved next to the package by setupPreloadDir; after a failed lookup it
     * still holds the last candidate tried.
     */
    public File mPreloadDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_deployment);
        ButterKnife.bind(this);

        //First check if we can see a USB Device
        checkPermissionForUSB();

        // Storage is checked before any selection is allowed. If it is unavailable, all three
        // buttons are hidden and the screen offers no way forward.
        mDownloadsDir = LannelorApplication.one().getDownloadsDir();

        if (!StorageUtil.isStorageAvailable(mDownloadsDir)) {

            setStatus("Can't access the downloads storage.", "We won't be able to copy the assets and images with out it! Check the device settings.", false);
            mBtn1.setVisibility(View.GONE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);

        } else {

            setStatus("Waiting for file selection ...", "Select the package file you wish to import by hitting the button below.", false);
            mBtn1.setVisibility(View.VISIBLE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);

            // Permission is checked only when storage is available, so the permission button can
            // appear only on this branch.
            checkPermissions();

        }

        // The launchers must be registered here in onCreate; registerForActivityResult throws once
        // the activity has reached the started state.
        setupChoosers();
    }

    /**
     * Asks for access to the first attached USB mass storage device only. It does nothing when no
     * device is attached or access is already held; the grant comes back as a broadcast with the
     * custom action.
     */
    public final void checkPermissionForUSB() {

        UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(this);

        if(storageDevices.length > 0) {
            UsbMassStorageDevice device = storageDevices[0];

            // We need permission to access the device.
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
            if (!usbManager.hasPermission(device.getUsbDevice())) {
                int flags = 0;
                // Android 12 and later reject a PendingIntent without an explicit mutability flag,
                // so FLAG_IMMUTABLE is added on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags =  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.lannelor.USB_PERMISSION"), flags);
                usbManager.requestPermission(device.getUsbDevice(), mPermissionIntent);
            }
        }
    }

    /**
     * Posts the update to the UI thread so that ImportDataTask can call it from its worker thread.
     * Both texts go through Html.fromHtml, which is why callers embed <b> and <BR> tags; progress
     * true switches the bar to indeterminate.
     */
    public final void setStatus(String text1, String text2, boolean progress) {
        runOnUiThread(() -> {
            mText1.setText(Html.fromHtml(text1));
            mText2.setText(Html.fromHtml(text2));
            mProgress.setIndeterminate(progress);
        });
    }

    /**
     * Applies only below Android 13 when read access is missing. If the system says a rationale
     * should be shown, the screen explains and shows only button3; otherwise the permission dialog
     * opens at once with request code 123, which onRequestPermissionsResult handles.
     */
    public final void checkPermissions() {
        // From Android 13 the storage permission is never granted; the picked documents need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                setStatus("Permissions required!", "We require permission to access files in your external drives!", false);

                mBtn1.setVisibility(View.GONE);
                mBtn2.setVisibility(View.GONE);
                mBtn3.setVisibility(View.VISIBLE);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        123);

            }
        }
    }

    /**
     * Creates the two pickers. The package picker handles the chosen JSON file; on Android O and
     * later it also opens the preload folder picker, whose result re-reads the package once the
     * folder is known.
     */
    public final void setupChoosers() {
        preloadFolderLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {

                            // Only RESULT_OK is handled; a cancelled folder pick leaves the screen
                            // on whatever status readImportFile last set.
                            switch(result.getResultCode()) {

                                case RESULT_OK:

                                    mPreloadUri = result.getData().getData();

                                    // Re-reads the package saved by the package picker, so this
                                    // path relies on mPackageUri having been set in that callback
                                    // first.
                                    readImportFile(mPackageUri);

                                    break;

                            }
                        });

        packageChooserLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {

                            Intent data = result.getData();

                            // A cancel or a missing result intent returns the screen to the
                            // file-selection state.
                            if (result.getResultCode() == RESULT_OK && null != data) {

                                try {

                                    setStatus("File Received ...", "Waiting for the file manager to respond with a valid package file.", true);

                                    // Get the URI of the selected file
                                    Uri uri = data.getData();

                                    Uri outUri = null;

                                    // From Android O the document URI is opened through the
                                    // content resolver. Older versions convert it to a file path
                                    // first, because readImportFile then opens it as a plain File.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                        mPackageUri = uri;

                                        // The package is parsed here only if a preload folder sits
                                        // beside it. The folder picker below opens in either case,
                                        // and its result parses the package again.
                                        if (setupPreloadDir(mPackageUri)) {
                                            readImportFile(mPackageUri);
                                        }

                                        choosePreloadFolder();

                                    } else {

                                        // Before Android O the preload lookup result is ignored,
                                        // so the package is parsed even when no preload folder was
                                        // found.
                                        String docPath = getDocumentFilePath(uri);
                                        outUri = Uri.parse(docPath);

                                        setupPreloadDir(outUri);
                                        readImportFile(outUri);

                                    }

                                } catch (Exception e) {
                                    // Any failure, such as a path that cannot be resolved, is
                                    // logged and the user can pick again.
                                    Timber.w(e, "Error parsing result from document selection.");
                                    setStatus("Waiting for file selection ...", "Select the package file you wish to import by hitting the button below.", false);
                                    mBtn1.setVisibility(View.VISIBLE);
                                    mBtn2.setVisibility(View.GONE);
                                }

                            } else {

                                setStatus("Waiting for file selection ...", "Select the package file you wish to import by hitting the button below.", false);
                                mBtn1.setVisibility(View.VISIBLE);
                                mBtn2.setVisibility(View.GONE);

                            }
                        });
    }

    /**
     * Parses the package into mAppData and switches to the confirm state with button2 shown. The
     * file name, taken as the URI's last path segment, is stored in default preferences under
     * pref_package_key before parsing, so it is saved even when the file turns out to be invalid.
     */
    public final void readImportFile(Uri uri) {
        try {

            setStatus("Reading input file ...", "We're making sure the file is in the correct format.", true);

            Timber.v("Uri: %s", uri.toString());

            mText2.setText(String.format("The file %s has been selected.", uri.getLastPathSegment()));

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(getString(R.string.pref_package_key), uri.getLastPathSegment()).apply();

            InputStream stream;
            // The API level test matches the caller: O and later pass a content URI, older
            // versions a URI holding a plain file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stream = getContentResolver().openInputStream(uri);
            } else {
                File file = new File(uri.getPath());
                stream = new FileInputStream(file);
            }

            InputStreamReader reader;


            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            } else {
                reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            }

            // Closing the reader in finally also closes the underlying stream, whether or not
            // parsing succeeds.
            try {
                mAppData = buildAppData(reader);
            } finally {
                reader.close();
            }

            setStatus("Waiting for confirmation ...", String.format("The file looks good! Confirm the import for <b>%s</b> by hitting the button below.", uri.getLastPathSegment()), false);
            mBtn1.setVisibility(View.GONE);
            mBtn2.setVisibility(View.VISIBLE);

        } catch (IOException | RuntimeException e) {

            // Gson reports malformed JSON as a RuntimeException, so read errors and syntax errors
            // both end up here; the exception message follows an HTML line break.
            String errorMessage = String.format("The file '<b>%s</b>' is corrupt, not an archive, or an incorrect format.", uri.getLastPathSegment()) + "<BR>" + e.getMessage();
            setStatus("Could not read archive!", errorMessage, false);
            mBtn1.setVisibility(View.VISIBLE);
            mBtn2.setVisibility(View.GONE);

            Timber.w(e, errorMessage);
        }
    }

    /**
     * Looks for a preload directory beside the package file, trying preload, Preload and PRELOAD
     * in that order, since file systems may be case sensitive. The parent comes from dropping the
     * last path segment, so a path ending in Download/pkg.json yields the Download directory.
     * Returns false and shows the last candidate path when none of them exists.
     */
    public final boolean setupPreloadDir(Uri uri) {

        boolean isReady = true;
        String filePath = PathHelper.getPath(this,uri);
        Uri fileUri = Uri.parse(filePath);
        List<String> pathSegments = fileUri.getPathSegments();

        File baseDir =
                new File(TextUtils.join("/", pathSegments.subList(0,pathSegments.size()-1)));

        mPreloadDir = new File(baseDir, "preload");
        if (!mPreloadDir.exists()) {

            mPreloadDir = new File(baseDir, "Preload");

            if (!mPreloadDir.exists()) {

                mPreloadDir = new File(baseDir, "PRELOAD");

                if (!mPreloadDir.exists()) {
                    isReady = false;
                    setStatus("Preload path not found!", String.format("Could not find the preload path %s", mPreloadDir.getAbsolutePath()), false);
                }
            }

        }

        if (isReady) {
            Timber.i("Preload Dir: %s", mPreloadDir);
        }

        return isReady;
    }

    /**
     * Opens a chooser for the preload folder, seeded with the package URI; the result arrives in
     * the preloadFolderLauncher callback.
     */
    public final void choosePreloadFolder() {

        Intent intent =
                PackageUtil.createGetPreloadFolderIntent(getApplicationContext(), mPackageUri);

        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.select_a_package_file));
        preloadFolderLauncher.launch(chooserIntent);
    }

    /**
     * Turns a picked document URI into a file system path. On O and later it splits the URI path
     * on colons and takes the piece after the first one, so /document/primary:Download/pkg.json
     * becomes Download/pkg.json. Earlier versions ask FileUtils, and only when that yields null
     * does the external storage fallback below run. The result can still be null when no volume
     * matches.
     */
    public final String getDocumentFilePath(Uri uri) {

        String filePath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String[] pathArr = new File(uri.getPath()).getPath().split(":");
            filePath = pathArr[1];
        } else {
            filePath = FileUtils.getPath(this, uri);
        }

        // DocumentProvider
        if (filePath == null && FileUtils.isExternalStorageDocument(uri)) {
            // ExternalStorageProvider
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            // A document id has the form volume:relative/path. The id primary maps to the main
            // external storage directory; any other prefix is treated as a volume UUID.
            if ("primary".equalsIgnoreCase(type)) {
                filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {

                StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);

                try {

                    // The StorageVolume getters are reached through reflection. Any lookup or
                    // invoke failure is logged and leaves filePath as it was.
                    Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

                    Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                    Method getUuid = storageVolumeClazz.getMethod("getUuid");
                    Method getState = storageVolumeClazz.getMethod("getState");
                    Method getPath = storageVolumeClazz.getMethod("getPath");
                    Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
                    Method isEmulated = storageVolumeClazz.getMethod("isEmulated");

                    Object result = getVolumeList.invoke(storageManager);

                    final int length = Array.getLength(result);
                    for (int i = 0; i < length; i++) {
                        Object storageVolumeElement = Array.get(result, i);
                        String mountState = (String) getState.invoke(storageVolumeElement);
                        final boolean mounted = Environment.MEDIA_MOUNTED.equals(mountState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountState);
                        //if the media is not mounted, we need not get the volume details
                        if (!mounted) continue;
                        //Primary storage is already handled.
                        if ((Boolean) isPrimary.invoke(storageVolumeElement) &&
                                (Boolean) isEmulated.invoke(storageVolumeElement)) {
                            continue;
                        }

                        String uuid = (String) getUuid.invoke(storageVolumeElement);

                        // A volume matches when its UUID equals the id prefix. For example, id
                        // ABCD-1234:Packages/app.json on a volume whose path is /storage/ABCD-1234
                        // gives /storage/ABCD-1234/Packages/app.json.
                        if (uuid != null && uuid.equals(type)) {
                            filePath = getPath.invoke(storageVolumeElement) + "/" + split[1];
                        }
                    }

                } catch (Exception e) {
                    Timber.w(e, "Error getting file path.");
                }
            }
        }

        return filePath;
    }

    /**
     * Parses the whole reader as one JSON object. It returns null for empty input and throws on
     * malformed JSON or on a top-level value that is not an object.
     */
    public final JsonObject buildAppData(Reader importData) {
        Gson gson = new Gson();
        return gson.fromJson(importData, JsonObject.class);
    }

    /**
     * Turns the app bar's navigation into a close button that goes through onBackPressed; it does
     * nothing when the base activity has no app bar.
     */
    @Override
    public void setupDrawerIconAction() {

        if (null != super.mAppBar) {

            mAppBar.setTitle(R.string.APP_TITLE);
            mAppBar.setNavigationIcon(R.drawable.ic_close);
            mAppBar.setNavigationOnClickListener(v -> onBackPressed());

            setSupportActionBar(super.mAppBar);
        }
    }

    /**
     * Back restarts the main activity in a fresh task, which clears this screen and everything
     * beneath it instead of popping the stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LannelorMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Handles only request code 123, the code used by checkPermissions and requestPermissionClick.
     * An empty result array means the request was cancelled and counts as a denial, which shows
     * button3 so the user can ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setStatus("Waiting for file selection ...", "Select the package file you wish to import by hitting the button below.", false);
                    mBtn1.setVisibility(View.VISIBLE);
                    mBtn2.setVisibility(View.GONE);
                    mBtn3.setVisibility(View.GONE);

                } else {

                    setStatus("Permissions denied!", "We require permission to access files in your external drives!", false);
                    mBtn1.setVisibility(View.GONE);
                    mBtn2.setVisibility(View.GONE);
                    mBtn3.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * Asks for read access again after a rationale or a denial, with the same request code so that
     * onRequestPermissionsResult receives the answer.
     */
    @OnClick(android.R.id.button3)
    public void requestPermissionClick() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                123);
    }

    /**
     * Shows the waiting state and opens the package picker; the answer arrives in the
     * packageChooserLauncher callback.
     */
    @OnClick(android.R.id.button1)
    public void selectFile() {

        setStatus("Selecting file ...", "Waiting for the file manager to respond with a valid package file.", true);
        mBtn1.setVisibility(View.VISIBLE);
        mBtn2.setVisibility(View.GONE);
        mBtn3.setVisibility(View.GONE);

        selectPackage();
    }

    public final void selectPackage() {

        Intent intent = PackageUtil.createGetPackageFileIntent();

        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.select_a_package_file));
        packageChooserLauncher.launch(chooserIntent);
    }

    /**
     * Starts the import only when a package has parsed. All buttons are hidden first so the import
     * cannot be started twice while the task runs; the thread pool executor runs it without
     * queueing behind other serial AsyncTasks.
     */
    @OnClick(android.R.id.button2)
    public void importFile() {

        if (null != mAppData) {

            mBtn1.setVisibility(View.GONE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);

            new ImportDataTask(mDownloadsDir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            setStatus("Invalid import data!", "The appData is invalid or null, Try selecting a different file.", false);
            mBtn1.setVisibility(View.VISIBLE);
            mBtn2.setVisibility(View.GONE);
            mBtn3.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the app checksum from the current user's id and the package's public and private
     * keys, then replaces the stored checksum. Deleting this user's rows before the insert keeps
     * one checksum row per user. Both keys are required; a missing key throws, and the task stops
     * the import.
     */
    public final void importDataApp(JsonObject app) {

        Timber.v("App: %s", app);

        setStatus("Importing app data ...", "Please wait while we organise the content.", true);

        //Below Android P, use the BouncyCastle key factory provider.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            // The provider choice is also saved under encrypt_provider, so settings keep it as
            // well as the static field.
            LicenceUtil.KEY_FACTORY_PROVIDER = "BC";

            SharedPreferences settings = LannelorApplication.one().getSettings();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("encrypt_provider", "BC");
            editor.apply();
        }

        AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();
        ContentResolver contentResolver = getContentResolver();

        ApplicationChecksum applicationCheckSum =
                LicenceUtil.buildCheckSum(authCredentials.getUserId(),
                        app.get("publicKey").getAsString(),app.get("privateKey").getAsString());

        contentResolver.delete(LannelorContract.ApplicationCheckSums.buildChecksumsUri(),
                "application_checksum.USER_ID = ?", new String[]{String.valueOf(authCredentials.getUserId())});

        contentResolver.insert(LannelorContract.ApplicationCheckSums.buildChecksumsUri(),
                LannelorContract.ApplicationCheckSums.toValues(applicationCheckSum));

        LannelorApplication.one().setApplicationChecksum(applicationCheckSum);
    }

    /**
     * Stores one licence row per entry for the current user. The expiry arrives encrypted; it is
     * decrypted and then turned into an expiration value by LicenceUtil. Only the insert is
     * guarded, so a failed insert is logged and the loop goes on. A missing key, id or expires
     * field, or a decryption failure, escapes and stops the import.
     */
    public final void importDataLicenses(JsonArray licenses) {

        Timber.v("Licenses: %s", licenses);

        setStatus("Importing license data ...", "Please wait while we organise the content.", true);

        AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();
        ContentResolver contentResolver = getContentResolver();

        JsonObject item;

        for (JsonElement license : licenses) {

            item = license.getAsJsonObject();

            String licenseKey = item.get("key").getAsString();
            String encryptedExpires = item.get("expires").getAsString();

            LicenceKey productLicence = new LicenceKey();
            productLicence.setUserId(authCredentials.getUserId());
            productLicence.setEntityId(item.get("id").getAsLong());
            productLicence.setLicenceKey(licenseKey);
            productLicence.setExpires(LicenceUtil.getLicenseExpiration(LicenceUtil.decryptAsString(encryptedExpires)));

            try {

                contentResolver.insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(),
                        LannelorContract.LicenceKeys.toValues(productLicence));

            } catch (Exception e) {
                Timber.w(e, "Failed to import license");
            }
        }
    }

    /**
     * Builds authenticated credentials from the package's user id and token, saves the token under
     * device_authtoken, persists the credentials and starts a session with them. ImportDataTask
     * runs this first, ahead of the steps that read credentials through
     * LannelorApplication.getAuthCredentials().
     */
    public final void importDataUser(JsonObject user) {

        Timber.v("User: %s", user);

        setStatus("Importing user data ...", "Please wait while we organise the content.", true);

        AuthCredentials authCredentials = new AuthCredentials();
        authCredentials.setUserId(user.get("id").getAsInt());
        authCredentials.setAuthToken(user.get("token").getAsString());
        authCredentials.setAuthProvider("LANNELOR");
        authCredentials.setAuthenticated(true);

        SharedPreferences settings = LannelorApplication.one().getSettings();
        settings.edit().putString("device_authtoken", authCredentials.getAuthToken()).apply();

        UserRepo.save(authCredentials);

        LannelorApplication.one().startUserSession(authCredentials);
    }

    /**
     * For each asset it inserts a product row, records the row id in mImportedAssets, inserts an
     * entitlement, copies the asset file from the preload location into downloadsDir and tries to
     * copy the jacket image. A completed library item is added only if the asset file was copied.
     * The product and entitlement rows are written even when the copy fails.
     */
    public final void importDataAssets(JsonArray assets, File downloadsDir) {

        Timber.v("Assets: %s", assets);

        setStatus("Importing asset data ...", "Please wait while we organise the content.", true);

        AuthCredentials authCredentials = LannelorApplication.getAuthCredentials();
        ContentResolver contentResolver = getContentResolver();

        JsonObject item;

        for (JsonElement asset : assets) {

            item = asset.getAsJsonObject();

            setStatus(String.format("Importing asset %s ...", item.has("name") ? item.get("name").getAsString() : ""), "Please wait while we organise the content.", true);

            Product product = new Product();
            // An absent filename stays empty, and the preload lookup receives it as it is.
            String filename = "";

            if (item.has("name")) product.setName(item.get("name").getAsString());
            if (item.has("id")) product.setEntityId(item.get("id").getAsLong());

            product.setAssetType("user");

            String jacketUrl = null;
            File jacketFile = null;

            // The isbn value is also the reference code and names the jacket image. For example,
            // isbn resource-12 gives asset type resource and jacket file resource-12.jpg in
            // downloadsDir. Without isbn there is no jacket file and the type stays user.
            if (item.has("isbn")) {

                String referenceCode = item.get("isbn").getAsString();

                if (referenceCode.startsWith("resource")) {
                    product.setAssetType("resource");
                }
                product.setReferenceCode(referenceCode);

                jacketUrl = referenceCode + ".jpg";
                jacketFile = new File(downloadsDir.getAbsolutePath(), jacketUrl);
                product.setProductImageURL(jacketFile.getAbsolutePath());
            }

            if (item.has("title")) product.setLabel(item.get("title").getAsString());
            if (item.has("description")) product.setProductDescription(item.get("description").getAsString());
            if (item.has("language")) product.setLanguage(item.get("language").getAsString());
            if (item.has("copyright")) product.setCopyright(item.get("copyright").getAsString());
            if (item.has("authors")) product.setAuthors(item.get("authors").getAsString());
            if (item.has("edition")) product.setEdition(item.get("edition").getAsString());
            if (item.has("publisher")) product.setPublisher(item.get("publisher").getAsString());
            if (item.has("assetUrl")) product.setProductDownloadURL(item.get("assetUrl").getAsString());
            if (item.has("size")) product.setProductDownloadSize(item.get("size").getAsInt());
            if (item.has("imageUrl")) product.setStoredImage(item.get("imageUrl").getAsString());

            // An unrecognised document type leaves the product's type unset.
            if (item.has("documentType")) {

                String documentType = item.get("documentType").getAsString();

                if (documentType.equalsIgnoreCase("epub")) {
                    product.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
                } else if (documentType.equalsIgnoreCase("pdf")) {
                    product.setDocumentType(Product.DOCUMENT_TYPE.PDF);
                } else if (documentType.equalsIgnoreCase("apk")) {
                    product.setDocumentType(Product.DOCUMENT_TYPE.APP);
                } else if (documentType.equalsIgnoreCase("audio")) {
                    product.setDocumentType(Product.DOCUMENT_TYPE.AUDIO);
                } else if (documentType.equalsIgnoreCase("video")) {
                    product.setDocumentType(Product.DOCUMENT_TYPE.VIDEO);
                } else if (documentType.equalsIgnoreCase("snap")) {
                    product.setDocumentType(Product.DOCUMENT_TYPE.SNAP);
                }
            }

            if (item.has("filename")) {
                filename = item.get("filename").getAsString();
            }

            // The new row id is read back from the URI that insert returns and must parse as an
            // int, or the import stops.
            int productId = Integer.parseInt(LannelorContract.Products.getProductId(contentResolver.insert(LannelorContract.Products.buildProductsUri(),
                    LannelorContract.Products.toValues(product))));

            product.setId(productId);

            //Track each imported product's id by name.
            //importDataCollections() uses this to assign collections to the assets.
            mImportedAssets.put(product.getName(), productId);

            Entitlement entitlement = new Entitlement(product, authCredentials.getUserId());

            String entitlementId =
                    LannelorContract.Entitlements.getEntitlementId(contentResolver.insert(LannelorContract.Entitlements.buildEntitlementsUri(),
                            LannelorContract.Entitlements.toValues(entitlement)));

            //Copy the asset file from the preload location into the downloads directory.
            String tempFilename = DownloadService.buildAssetFilename(authCredentials.getUserId(), product.getEntityId());
            // The copy's name comes from DownloadService.buildAssetFilename with the user id and
            // entity id, not from the package's filename.
            File saveTo = new File(downloadsDir.getAbsolutePath(), tempFilename);
            // Only the asset copy decides whether a library item is created; a failed copy is
            // logged and the asset is left without one.
            boolean assetFileWasCopied = true;

            try (InputStream assetIn = PackageUtil.getInputStreamForFileName(mPreloadUri, getApplicationContext(), filename, mPreloadDir);
                 FileOutputStream assetOut = new FileOutputStream(saveTo)) {

                IOUtils.copy(assetIn, assetOut);
                Timber.v("Copied asset file %s", filename);

            } catch (Exception e) {
                Timber.w(e, "Error copying asset.");
                assetFileWasCopied = false;
            }

            try {

                // The canonical path check keeps a jacket name built from isbn, such as one
                // containing ../, from writing outside downloadsDir. With no isbn, jacketFile is
                // null, the check throws and the jacket step is only logged. A jacket failure
                // never affects the library item.
                if (!isWithinDirectory(downloadsDir, jacketFile)) {
                    throw new IOException("Jacket image path is outside the downloads directory: " + jacketUrl);
                }

                try (InputStream jacketIn = PackageUtil.getInputStreamForFileName(mPreloadUri, getApplicationContext(), jacketUrl, mPreloadDir);
                     FileOutputStream jacketOut = new FileOutputStream(jacketFile)) {
                    IOUtils.copy(jacketIn, jacketOut);
                }
                Timber.v("Copied jacket image %s", jacketUrl);

            } catch (Exception e) {
                Timber.w(e, "Error copying jacket image - "+jacketUrl);
            }

            if (assetFileWasCopied) {

                UserLibraryItem userLibraryItem = new UserLibraryItem();

                userLibraryItem.setProductId(productId);
                userLibraryItem.setEntityId(product.getEntityId());
                userLibraryItem.setDateCreated(new Date());
                userLibraryItem.setUserId(authCredentials.getUserId());
                userLibraryItem.setLabel(product.getLabel());
                // The encrypted field is read without a has() check, so every asset entry must
                // carry it; if it is absent the exception stops the whole import.
                userLibraryItem.setEncrypted(item.get("encrypted").getAsBoolean());
                // Downloaded and total bytes are both set to size, and the status is set to
                // COMPLETE, so the item counts as fully present; size defaults to 0 when it is
                // absent.
                userLibraryItem.setDownloadBytes(item.has("size") ? item.get("size").getAsLong() : 0L);
                userLibraryItem.setDownloadSize(item.has("size") ? item.get("size").getAsInt() : 0);
                userLibraryItem.setDownloadTotalBytes(item.has("size") ? item.get("size").getAsLong() : 0L);
                userLibraryItem.setDownloadUrl(item.has("assetUrl") ? item.get("assetUrl").getAsString() : null);
                userLibraryItem.setDownloadId(product.getEntityId());
                userLibraryItem.setEntitlementId(Integer.parseInt(entitlementId));
                userLibraryItem.setImageUrl(product.getProductImageURL());
                userLibraryItem.setStoredImage(product.getProductImageURL());
                userLibraryItem.setStatus(UserLibraryItem.STATUS.COMPLETE);
                userLibraryItem.setFilePath(saveTo);
                userLibraryItem.setDocumentType(product.getDocumentType());

                LannelorContract.UserLibraryItems.getUserLibraryItemId(contentResolver.insert(LannelorContract.UserLibraryItems.buildUserLibraryItemsUri(),
                        LannelorContract.UserLibraryItems.toValues(userLibraryItem)));
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The separator
     * added to the base stops a sibling prefix from matching: with base /sdcard/dl,
     * /sdcard/dl/a.jpg passes, while /sdcard/dl2/a.jpg and /sdcard/dl/../a.jpg (canonically
     * /sdcard/a.jpg) fail. A null file throws.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Creates one category per collection, with the collection id stored as the category name. An
     * existing category with that name is reused, so a repeat import does not duplicate it. Each
     * child is an asset name looked up in mImportedAssets; names not imported in this run are
     * skipped, and each match inserts a product-category link. The label, id and children fields
     * are required.
     */
    public final void importDataCollections(JsonArray collections) {

        Timber.v("Collections: %s", collections);

        ContentResolver contentResolver = getContentResolver();
        JsonObject collection;

        for (JsonElement c : collections) {

            collection = c.getAsJsonObject();

            setStatus(String.format("Importing collections %s ...", collection.get("label").getAsString()), "Please wait while we organise the content.", true);

            Category category = new Category();
            category.setLabel(collection.get("label").getAsString());
            category.setName(collection.get("id").getAsString());

            String categoryId;
            Category existingCategory = CategoryRepo.findOneWhere("name = ?", new String[]{category.getName()});

            if (existingCategory == null) {

                categoryId = LannelorContract.Categories.getCategoryId(contentResolver.insert(LannelorContract.Categories.buildCategoryUri(),
                        LannelorContract.Categories.toValues(category)));

            } else {

                categoryId = String.valueOf(existingCategory.getId());
            }

            JsonArray children = collection.get("children").getAsJsonArray();

            Integer productId = null;

            for (JsonElement child : children) {

                productId = (Integer) mImportedAssets.get(child.getAsString());

                if (productId == null) {
                    continue;
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put("category_id", categoryId);
                contentValues.put("product_id", String.valueOf(productId));

                contentResolver.insert(LannelorContract.Categories.buildProductCategoryItemUri(Long.valueOf(categoryId)), contentValues);
            }
        }
    }

    /**
     * Runs the import steps on a background thread, reading the activity's mAppData and
     * mImportedAssets. The user step goes first, and collections run after assets because they
     * read the ids that the asset step records.
     */
    public class ImportDataTask extends AsyncTask<Void, Void, Void> {

        public final File downloadsDir;
        /**
         * Set on the worker thread only after every step and the settings write finish; AsyncTask
         * makes the value visible to onPostExecute on the main thread.
         */
        private boolean mImportSucceeded = false;

        public ImportDataTask(File downloadsDir) {
            this.downloadsDir = downloadsDir;
        }

        @Override
        public Void doInBackground(Void... voids) {

            if (null != mAppData) {

                try {

                    setStatus("Processing import ...", "Please wait while we organise the content.", true);

                    JsonObject user = mAppData.getAsJsonObject("user");
                    importDataUser(user);

                    JsonObject app = mAppData.getAsJsonObject("app");
                    importDataApp(app);

                    JsonArray licenses = mAppData.getAsJsonArray("licenses");
                    importDataLicenses(licenses);

                    JsonArray assets = mAppData.getAsJsonArray("assets");
                    importDataAssets(assets, downloadsDir);

                    JsonArray collections = mAppData.getAsJsonArray("collections");
                    importDataCollections(collections);

                    setStatus("Cleaning up ...", "Please wait while we organise the content.", true);

                    // Cleared so that a later import in this activity starts with no stale
                    // name-to-id entries.
                    mImportedAssets = new HashMap<String, Integer>();

                    SharedPreferences settings = LannelorApplication.one().getSettings();
                    SharedPreferences.Editor editor = settings.edit();
                    // These settings flags are written only after every step has succeeded.
                    editor.putBoolean("run_startup_load", false);
                    editor.putBoolean("display_sign_out", false);

                    editor.putBoolean("is_deployment", true);
                    editor.apply();

                    mImportSucceeded = true;

                } catch (Exception ex) {

                    // An exception from any step ends the import where it failed. Rows written by
                    // earlier steps remain, and the buttons stay hidden, so the screen stops at
                    // this message.
                    Timber.w(ex, "Error importing.");
                    setStatus("Error occurred during data import.", "The import has been stopped. Please uninstall this application and try again.", false);
                }

            } else {

                setStatus("Error occurred during data import.", "The import has been stopped. Please uninstall this application and try again.", true);
            }

            return null;
        }

        /**
         * After a failure nothing happens and the error text stays on screen. After success it
         * waits 1000 ms on a main-thread handler, then opens BrowseActivity and finishes this
         * screen.
         */
        @Override
        public void onPostExecute(Void aVoid) {

            if (!mImportSucceeded) {
                return;
            }

            Handler h = new Handler();
            h.postDelayed(() -> {

                Intent intent =
                        new Intent(AppDeployment.this, BrowseActivity.class);

                startActivity(intent);
                finish();

            }, 1000);
        }
    }
}
