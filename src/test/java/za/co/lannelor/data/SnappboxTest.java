package za.co.lannelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.Host;
import za.co.lannelor.domain.SnappBox;
import za.co.lannelor.manager.SnappboxManager;
import za.co.lannelor.repository.SnappboxRepo;

/**
 * While the app is open, SnappboxManager's discovery finds the stand-in's box, checks its
 * health, stores it online, and the next connect round picks it; losing the network marks it
 * offline and its return brings it back online.
 */
@RunWith(RobolectricTestRunner.class)
public class SnappboxTest {

    @Test
    public void theStandInsBoxIsFoundCheckedAndPicked() {
        Host.api();
        Host host = new Host(null);
        host.start(host.launcher());
        List<Intent> found = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent);
            }
        }, new IntentFilter("za.co.lannelor.snappbox.found"));

        // Five minutes with the app open: a discovery round, then a connect round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        SnappBox stored = SnappboxRepo.findOneBy("identifier = ?", new String[]{"snappbox-stand-in-1"});
        assertNotNull(stored);
        assertEquals("127.0.0.1:8765/box", stored.getAddress());
        assertEquals(3, stored.getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(stored.getId(), SnappboxManager.getSnappbox().getId());
        assertTrue(found.size() > 0);

        // The network goes: the picked box is marked offline. It comes back: online again.
        host.network(false);
        host.await("the box offline", () -> SnappboxRepo.findOneBy("_id = ?",
                new String[]{String.valueOf(stored.getId())}).getStatus() == 2);
        host.network(true);
        host.await("the box online", () -> SnappboxRepo.findOneBy("_id = ?",
                new String[]{String.valueOf(stored.getId())}).getStatus() == 3);
        assertEquals(stored.getId(), SnappboxManager.getSnappbox().getId());
    }
}
