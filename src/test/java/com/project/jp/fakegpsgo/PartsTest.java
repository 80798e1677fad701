package com.project.jp.fakegpsgo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class PartsTest extends AppTest {

    // A platform where Location.makeComplete can't be called.
    @Implements(Location.class)
    public static class NoMakeComplete {
        @Implementation
        protected void makeComplete() {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    @Config(shadows = NoMakeComplete.class)
    public void firstMockProviderPushesCompleteLocationToGpsWhateverItsNameOrSaysItIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        MockLocationProvider mock = new MockLocationProvider("network", app);
        assertTrue(MockLocationProvider.isMockLocationActivated);
        mock.pushLocation(43.0, -7.5);
        mock.shutdown();
        Location l = pushed().get(0);
        assertEquals("gps", l.getProvider());
        assertEquals(43.0, l.getLatitude(), 0);
        assertEquals(-7.5, l.getLongitude(), 0);

        Gps.refuse = true;
        new MockLocationProvider("gps", app);
        assertFalse(MockLocationProvider.isMockLocationActivated);
    }

    @Test
    public void circleToBoundsIsTheSquareAroundTheCircle() {
        LatLng centre = new LatLng(43.0, -7.5);
        LatLngBounds square = MapUtils.circleToBounds(centre, 100);
        assertEquals(100 * Math.sqrt(2), SphericalUtil.computeDistanceBetween(centre, square.southwest), 0.01);
        assertEquals(45, SphericalUtil.computeHeading(centre, square.northeast), 0.01);
        assertEquals(centre.latitude, square.getCenter().latitude, 1e-6);
        assertEquals(centre.longitude, square.getCenter().longitude, 1e-6);
    }

    @Test
    public void alarmReceiverBroadcastsTheSameIntentAgainOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("PAUSE").putExtra("k", 7);
        new AlarmReceiver().onReceive(app, intent);
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("PAUSE", sent.getAction());
        assertEquals(7, sent.getIntExtra("k", 0));
        // Registered for its own action, the receiver gets the relayed copy too and must not loop.
        new AlarmReceiver().onReceive(app, sent);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
