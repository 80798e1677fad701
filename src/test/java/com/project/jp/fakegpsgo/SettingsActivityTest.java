/*
 * Checks the settings flow from start to finish. The main screen's settings button opens
 * SettingsActivity, and an empty interval is refused with a toast. A saved interval of 2 seconds
 * then sets the pace of the fake-location playback.
 */
package com.project.jp.fakegpsgo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SettingsActivityTest extends AppTest {

    @Test
    public void settingsButtonOpensScreenWhoseSecondsDrivePlayback() throws Exception {
        start(true);
        click(R.id.btSettings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Robolectric only records the started intent, so the settings screen is built here on its
        // own.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText seconds = settings.findViewById(R.id.etInterval);
        assertEquals("5", seconds.getText().toString());
        SharedPreferences prefs = settings.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        seconds.setText("");
        settings.findViewById(R.id.btSaveSettings).performClick();
        assertEquals(settings.getString(R.string.empty_interval), ShadowToast.getTextOfLatestToast());
        // A refused save must neither store the key nor close the screen.
        assertFalse(prefs.contains("interval") || settings.isFinishing());

        seconds.setText("2");
        settings.findViewById(R.id.btSaveSettings).performClick();
        assertEquals(2, prefs.getInt("interval", 5));
        assertTrue(settings.isFinishing());

        addPoint(43.0, -7.5);
        addPoint(43.001, -7.5);
        click(R.id.btStartFakeLoc);
        waitFor(() -> pushed().size() == 1);
        // Only 2 seconds of main-looper time pass, so the second push shows that the saved
        // interval, not the default 5, sets the pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> pushed().size() >= 2);
        assertEquals(43.001, pushed().get(1).getLatitude(), 1e-9);
    }
}
