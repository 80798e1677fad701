package com.project.jp.fakegpsgo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

public class PlaybackTest extends AppTest {

    private static final LatLng A = new LatLng(43.0, -7.5), B = new LatLng(43.001, -7.5),
            C = new LatLng(43.001, -7.501);

    private void route(LatLng... points) {
        start(true);
        add(points);
    }

    private void add(LatLng... points) {
        for (LatLng p : points) {
            addPoint(p.latitude, p.longitude);
        }
    }

    private void play(LatLng... points) throws InterruptedException {
        route(points);
        click(R.id.btStartFakeLoc);
        assertPushed(1, points[0]);
    }

    private static void seconds(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertPushed(int n, LatLng last) throws InterruptedException {
        waitFor(() -> pushed().size() >= n);
        assertEquals(n, pushed().size());
        Location l = pushed().get(n - 1);
        assertEquals("gps", l.getProvider());
        assertEquals(last, new LatLng(l.getLatitude(), l.getLongitude()));
    }

    private int icon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.btStartFakeLoc)).getDrawable()).getCreatedFromResId();
    }

    private Marker orangeMarker() {
        for (Marker m : map.getMarkers()) {
            if (m.getIcon().hue == BitmapDescriptorFactory.HUE_ORANGE) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void playPushesEachPointWithNotificationPausesAndEndsPausedOnLastPoint() throws Exception {
        play(A, B);
        assertEquals(A, orangeMarker().getPosition());
        assertEquals(R.drawable.pause_32, icon());
        Notification n = notifications().getNotification(12345);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(activity.getString(R.string.pause), n.actions[0].title.toString());
        assertEquals(activity.getString(R.string.stop), n.actions[1].title.toString());

        click(R.id.btStartFakeLoc);
        assertEquals(R.drawable.play_32, icon());
        seconds(5);
        assertPushed(3, A);

        click(R.id.btStartFakeLoc);
        seconds(5);
        assertPushed(6, B);
        assertEquals(B, orangeMarker().getPosition());
        seconds(5);
        assertPushed(7, B);
        controller.pause().resume();
        assertEquals(R.drawable.play_32, icon());
    }

    @Test
    public void longIntervalRepushesEveryFourSecondsAndAdvancesAfterTheIntervalAlsoAfterAStop() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE)
                .edit().putInt("interval", 10).commit();
        play(A, B);
        seconds(4);
        assertPushed(2, A);
        seconds(6);
        assertPushed(4, B);

        click(R.id.btStop);
        seconds(4);
        add(A, B);
        click(R.id.btStartFakeLoc);
        assertPushed(5, A);
        seconds(6);
        assertEquals(A, orangeMarker().getPosition());
        seconds(4);
        assertPushed(8, B);
    }

    @Test
    public void stopEndsPlaybackAndClearsEverything() throws Exception {
        play(A, B);
        click(R.id.btStop);
        assertNull(notifications().getNotification(12345));
        assertTrue(map.getMarkers().isEmpty() && map.getPolylines().isEmpty());
        assertFalse(activity.findViewById(R.id.btStartFakeLoc).isEnabled());
        assertTrue(activity.findViewById(R.id.btMeetingPoint).isEnabled());
        seconds(10);
        Thread.sleep(100);
        assertEquals(1, pushed().size());
    }

    @Test
    public void closedPerimeterLoopsBackToFirstPointAndStopDropsTheReturn() throws Exception {
        route(A, B, C);
        click(R.id.btClosePerimeter);
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals(A, map.getPolylines().get(0).getPoints().get(3));
        assertPushed(1, A);
        seconds(10);
        assertPushed(3, C);
        seconds(5);
        assertPushed(4, A);

        seconds(10);
        click(R.id.btStop);
        seconds(2);
        add(A, B, C);
        click(R.id.btClosePerimeter);
        seconds(3);
        assertEquals(A, orangeMarker().getPosition());
    }

    @Test
    public void notificationActionsPauseAndStop() throws Exception {
        play(A, B);
        notifications().getNotification(12345).actions[0].actionIntent.send();
        idle();
        assertEquals(R.drawable.play_32, icon());
        assertTrue(notifications().getNotification(12345).extras.getString(Notification.EXTRA_TEXT)
                .endsWith(activity.getString(R.string.pause2)));
        notifications().getNotification(12345).actions[1].actionIntent.send();
        idle();
        assertNull(notifications().getNotification(12345));
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void closingEndsPlaybackCancelsNotificationAndUnregistersReceiver() throws Exception {
        play(A, B);
        controller.pause().stop().destroy();
        assertNull(notifications().getNotification(12345));
        seconds(10);
        Thread.sleep(100);
        assertEquals(1, pushed().size());
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.intentFilter.hasAction("PAUSE"));
        }
    }
}
