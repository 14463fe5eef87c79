package za.co.lannelor;

/**
 * The app as Robolectric runs it in the tests and the start command (Robolectric takes this class
 * in place of the manifest's LannelorApplication): its process dies as each test ends, when
 * Robolectric terminates the application, and the app's threads end with it (see Host.end).
 */
public class TestLannelorApplication extends LannelorApplication {
    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            Host.end(this);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
