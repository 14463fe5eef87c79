/*
 * Checks that the footer zoom buttons and the settings dialog both move the stored fontSize in
 * steps of 25, show it as a percentage and send it to Readium. They stop at 200 and 25, where a
 * step is refused and the matching dialog button is disabled. Clicks run queued work through
 * host.idle(), and the dialog is dismissed before the footer is used again.
 */
package za.co.lannelor.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;

/** The font size moves in steps of 25 between 25 and 200, from the footer and from the settings dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadiumPage.class)
public class ViewerSettingsTest {
    final Host host = new Host(null);
    Activity reader;
    ReadiumPage page;

    void click(int id) {
        reader.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Reads 0 when no size is stored.
     */
    int fontSize() {
        return LannelorApplication.one().getSettings().getInt("fontSize", 0);
    }

    View dialog() {
        click(R.id.settings);
        DialogFragment fragment = (DialogFragment) ((AppCompatActivity) reader).getSupportFragmentManager().findFragmentByTag("dialog");
        return fragment.getDialog().getWindow().getDecorView();
    }

    @Test
    public void keepsTheFontSizeBetween25And200() throws Exception {
        // Stored before the book opens, so openBook already carries 175.
        LannelorApplication.one().getSettings().edit().putInt("fontSize", 175).commit();
        page = Books.read(host, 1002);
        reader = host.current();
        assertTrue(page.openBook().toString().contains("\"fontSize\":175"));

        click(R.id.zoom_in);
        assertEquals(200, fontSize());
        assertEquals("200%", ((TextView) reader.findViewById(R.id.zoom_level)).getText().toString());
        assertTrue(page.last("ReadiumSDK.reader.updateSettings(").contains("\"fontSize\":200"));
        page.sent.clear();
        // At 200 another zoom in changes nothing and sends no script at all.
        click(R.id.zoom_in);
        assertEquals(200, fontSize());
        assertTrue(page.sent.isEmpty());

        View settings = dialog();
        assertFalse(settings.findViewById(R.id.increaseFont).isEnabled());
        assertTrue(settings.findViewById(R.id.decreaseFont).isEnabled());
        settings.findViewById(R.id.decreaseFont).performClick();
        host.idle();
        assertEquals(175, fontSize());
        assertTrue(settings.findViewById(R.id.increaseFont).isEnabled());
        ((DialogFragment) ((AppCompatActivity) reader).getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        host.idle();

        // From 175, six steps reach 25 (175 − 6 × 25); the seventh is refused, so the size stays
        // 25 and does not go to 0.
        for (int i = 0; i < 7; i++) {
            click(R.id.zoom_out);
        }
        assertEquals(25, fontSize());
        assertEquals("25%", ((TextView) reader.findViewById(R.id.zoom_level)).getText().toString());
        settings = dialog();
        assertFalse(settings.findViewById(R.id.decreaseFont).isEnabled());
        assertTrue(settings.findViewById(R.id.increaseFont).isEnabled());
    }
}
