package za.co.lannelor.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.WorkerThread;

import timber.log.Timber;

import za.co.lannelor.LannelorApplication;

/**
 * Finishes the move from the legacy app. LannelorApplication has already copied the legacy
 * application_uuid and auth_token into the settings and set requires_upgraded_from_old_app; the
 * start-up sync then renews that token into a user session before this runs.
 */
public class LegacyUpgradeUtil {

    /**
     * Does nothing unless requires_upgraded_from_old_app is set. Otherwise the rest of the legacy
     * "lannelor_prefs" preferences are removed and the flag is cleared, so later launches no
     * longer route through the upgrade.
     */
    @WorkerThread
    public void executeUpgrade(final Context context) {
        final SharedPreferences settings = LannelorApplication.one().getSettings();

        if (!settings.getBoolean("requires_upgraded_from_old_app", false)) {
            return;
        }

        Timber.i("Completing the upgrade from the legacy app.");

        context.getSharedPreferences("lannelor_prefs", Context.MODE_PRIVATE).edit().clear().apply();

        settings.edit().putBoolean("requires_upgraded_from_old_app", false).apply();
    }
}
