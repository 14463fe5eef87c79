package za.co.lannelor.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.repository.UserRepo;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.api.LannelorApiUtil;

@RunWith(RobolectricTestRunner.class)
public class ScratchExplore {
    @Test
    public void run() throws Exception {
        for (int w = 0; w < 600 && apistub.ApiStub.answersOn(8765); w++) Thread.sleep(500);
        System.out.println(apistub.ApiStub.answersOn(8765) ? "FOREIGN STUB" : "OWN STUB");
        Host.api();
        if (Boolean.getBoolean("log")) { org.robolectric.shadows.ShadowLog.stream = System.out; timber.log.Timber.plant(new timber.log.Timber.DebugTree()); }
        Host host = new Host(System.out);
        String url = Uri.parse(LannelorApiUtil.getAuthenticationApiEndpoint()).buildUpon()
                .appendPath("AuthenticateUser")
                .appendQueryParameter("appId", LannelorApplication.APP_ID)
                .appendQueryParameter("uuid", LannelorApplication.APP_UUID)
                .appendQueryParameter("userId", System.getProperty("user", "reader"))
                .appendQueryParameter("password", System.getProperty("pass", "reader-pass-1"))
                .appendQueryParameter("provider", "LANNELOR").toString();
        JsonResponse r = LannelorApiUtil.getWithJsonResponseWithSecurity(host.app, url);
        AuthCredentials c = new AuthCredentials();
        LannelorApiUtil.buildFromAuthResponse(c, r);
        System.out.println("auth " + c.isAuthenticated() + " " + c.getUserId());
        LannelorApplication.one().closeUserSession();
        UserRepo.save(c);
        LannelorApplication.one().startUserSession(c);
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_auto_downloads", Boolean.parseBoolean(System.getProperty("auto", "true"))).commit();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(host.app, LannelorMainActivity.class.getName());
        host.start(intent);
        for (int i = 0; i < 20 && !(host.current() instanceof za.co.lannelor.ui.BrowseActivity); i++) { Thread.sleep(300); host.idle(); }
        System.out.println(host.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            Activity a = host.current();
            if (step.startsWith("sleep:")) Thread.sleep(Long.parseLong(step.substring(6)));
            else if (step.startsWith("js:")) Steps.run(host, step.substring(3));
            host.idle();
            System.out.println(host.screen());
        }
    }
}
