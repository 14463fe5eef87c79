package za.co.lannelor.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchH6 {
    @Test
    public void run() throws Exception {
        za.co.lannelor.Host.api();
        if (!apistub.ApiStub.isRunning()) apistub.ApiStub.start(9765);
        int port = apistub.ApiStub.get().port() + 1;
        System.out.println("providers " + java.util.Arrays.toString(java.security.Security.getProviders()));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://127.0.0.1:" + port + "/stub/ping").openConnection();
        System.out.println("RESULT " + c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes()));
    }
}
