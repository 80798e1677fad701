package com.project.jp.fakegpsgo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

public class MainActivityTest extends AppTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int leg(double lat1, double lat2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, -7.5, lat2, -7.5, d);
        return (int) d[0];
    }

    @Test
    public void startShowsLayoutOpensDatabaseRegistersReceiverAndAsksForLocation() {
        start(false);
        for (int id : new int[]{R.id.btMeetingPoint, R.id.btSettings, R.id.btSave, R.id.btRoute, R.id.btErase}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        for (int id : new int[]{R.id.btStartFakeLoc, R.id.btStop, R.id.btUndo, R.id.btClosePerimeter}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertNotNull(map);
        assertNotNull(activity.findViewById(R.id.etAddress));
        assertTrue(MainActivity.getDb(activity).isOpen());
        assertTrue(activity.getDatabasePath("saveroutes.db").exists());
        boolean receiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receiver |= w.intentFilter.hasAction("PAUSE") && w.intentFilter.hasAction("STOP");
        }
        assertTrue(receiver);
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionAnswerSetsMyLocationAndRouteButton() {
        start(false);
        activity.onRequestPermissionsResult(0, LOCATION, new int[0]);
        assertFalse(map.isMyLocationEnabled());
        activity.onRequestPermissionsResult(0, LOCATION, new int[]{0, -1});
        click(R.id.btRoute);
        assertEquals(activity.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isMyLocationEnabled());

        activity.onRequestPermissionsResult(0, LOCATION, new int[]{0, 0});
        assertTrue(map.isMyLocationEnabled());
        click(R.id.btRoute);
        assertEquals(activity.getString(R.string.error_points_route), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedMockLocationShowsDialogWhoseOkOpensSettings() {
        Gps.refuse = true;
        start(true);
        assertTrue(dialog().isShowing());
        ok();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addressSearchMovesCameraOrSaysUnknown() {
        start(false);
        Address lugo = new Address(Locale.getDefault());
        lugo.setLatitude(43.01);
        lugo.setLongitude(-7.55);
        Places.found.add(lugo);
        EditText et = activity.findViewById(R.id.etAddress);
        et.setText("Lugo");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(new LatLng(43.01, -7.55), map.getCameraPosition().target);

        Places.found.clear();
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.lugar_desconocido), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraMoveShowsCentre() {
        start(false);
        moveTo(40.5, -3.25);
        assertEquals(activity.getString(R.string.latitude) + ": 40.5", text(R.id.tvLatitude));
        assertEquals(activity.getString(R.string.longitude) + ": -3.25", text(R.id.tvLongitude));
    }

    @Test
    public void pointsAreAddedUndoneAndErased() {
        start(false);
        addPoint(43.0, -7.5);
        addPoint(43.001, -7.5);
        assertFalse(activity.findViewById(R.id.btClosePerimeter).isEnabled());
        addPoint(43.003, -7.5);
        assertEquals(3, map.getMarkers().size());
        assertEquals(1, map.getCircles().size());
        assertEquals(new LatLng(43.003, -7.5), map.getCircles().get(0).getCenter());
        String meters = activity.getString(R.string.distance_meters) + " ";
        assertEquals(meters + (leg(43.0, 43.001) + leg(43.001, 43.003)), text(R.id.tvDistance));
        for (int id : new int[]{R.id.btStartFakeLoc, R.id.btUndo, R.id.btClosePerimeter}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }

        click(R.id.btUndo);
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(43.001, -7.5), map.getMarkers().get(1).getPosition());
        assertEquals(meters + leg(43.0, 43.001), text(R.id.tvDistance));

        click(R.id.btErase);
        assertTrue(map.getMarkers().isEmpty() && map.getCircles().isEmpty());
        assertFalse(activity.findViewById(R.id.btStartFakeLoc).isEnabled());
        assertFalse(activity.findViewById(R.id.btUndo).isEnabled());
    }

    @Test
    public void straightLineRouteFillsPointsEveryNMetresAndUndoRemovesIt() throws Exception {
        start(true);
        addPoint(43.0, -7.5);
        addPoint(43.0027, -7.5);
        straightLine("");
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        straightLine("100");
        waitFor(() -> map.getPolylines().size() == 1);
        Polyline line = map.getPolylines().get(0);
        assertEquals(Color.RED, line.getColor());
        assertEquals(2, line.getPoints().size());

        click(R.id.btStartFakeLoc);
        for (int i = 0; i < 3; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        waitFor(() -> pushed().size() >= 4);
        assertEquals(100, pushed().get(0).distanceTo(pushed().get(1)), 1);
        assertEquals(100, pushed().get(1).distanceTo(pushed().get(2)), 1);
        assertEquals(43.0027, pushed().get(3).getLatitude(), 1e-9);
    }
}
