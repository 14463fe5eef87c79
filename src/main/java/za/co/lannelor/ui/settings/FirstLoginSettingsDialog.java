package za.co.lannelor.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import za.co.lannelor.R;

/**
 * Asks a newly signed-in user for the download preferences (downloads enabled, automatic
 * downloads), saves them where BrowseActivity reads them and then runs the callback. It cannot be
 * cancelled, so the callback runs once the user confirms, unless the activity is recreated first.
 */
public class FirstLoginSettingsDialog extends DialogFragment {

    public final FragmentManager fragmentManager;
    public final Runnable onComplete;

    public FirstLoginSettingsDialog(final FragmentManager fragmentManager, final Runnable onComplete) {
        this.fragmentManager = fragmentManager;
        this.onComplete = onComplete;
        setCancelable(false);
    }

    // The fragment manager rebuilds a shown dialog through this constructor when the activity is
    // recreated. Its collaborators are gone then, so the dialog closes.
    public FirstLoginSettingsDialog() {
        this(null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onComplete == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        final String downloadsEnabledKey = getString(R.string.pref_downloads_enabled_key);
        final String autoDownloadsKey = getString(R.string.pref_auto_downloads_key);

        // Both preferences default to on, as BrowseActivity reads them.
        final boolean[] checked = {
                prefs.getBoolean(downloadsEnabledKey, true),
                prefs.getBoolean(autoDownloadsKey, true)
        };

        return new AlertDialog.Builder(requireContext(), R.style.WhiteDialogTheme)
                .setTitle("Download settings")
                .setMultiChoiceItems(new CharSequence[]{"Allow downloads",
                                "Download new items automatically"}, checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.alert_dialog_ok, (dialog, which) -> {
                    prefs.edit()
                            .putBoolean(downloadsEnabledKey, checked[0])
                            .putBoolean(autoDownloadsKey, checked[1])
                            .apply();
                    onComplete.run();
                })
                .create();
    }
}
