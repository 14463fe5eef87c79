package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.ui.auth.SignInActivity;

/** The start command's path: a fresh install launched from the launcher lands on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsSignIn() {
        Host.api();
        Host host = new Host(null);
        host.start(host.launcher());
        assertEquals(SignInActivity.class, host.current().getClass());
        assertEquals(1, host.stack.size());
        assertTrue(host.screen(), host.screen().contains("[field signInPasswordText]"));
    }
}
