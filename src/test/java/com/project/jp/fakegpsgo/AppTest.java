package com.project.jp.fakegpsgo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Helpers for the app's tests, and shadows that stand for the device's location and geocoding
// services, which Robolectric does not keep.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.Gps.class, AppTest.Places.class})
public abstract class AppTest {

    @Implements(LocationManager.class)
    public static class Gps extends ShadowLocationManager {
        static final List<Location> pushed = new ArrayList<>();
        static boolean refuse;

        @Implementation
        protected void addTestProvider(String name, boolean net, boolean sat, boolean cell, boolean cost,
                boolean alt, boolean speed, boolean bearing, int power, int accuracy) {
            if (refuse) {
                throw new SecurityException("mock locations are off");
            }
        }

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            if (!location.isComplete()) {
                throw new IllegalArgumentException("incomplete location");
            }
            synchronized (pushed) {
                pushed.add(location);
            }
        }
    }

    @Implements(Geocoder.class)
    public static class Places {
        static final List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return new ArrayList<>(found);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected GoogleMap map;

    @Before
    public void resetDevice() {
        // Robolectric closes every database after each test; the app keeps its handle in a static.
        ReflectionHelpers.setStaticField(MainActivity.class, "db", null);
        Gps.pushed.clear();
        Gps.refuse = false;
        Places.found.clear();
    }

    protected MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void moveTo(double lat, double lng) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    // A point at the map centre, as the user adds it.
    protected void addPoint(double lat, double lng) {
        moveTo(lat, lng);
        click(R.id.btMeetingPoint);
    }

    protected static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // A straight-line route between the last two points, spaced as typed.
    protected void straightLine(String metres) {
        click(R.id.btRoute);
        inDialog(ListView.class).performItemClick(null, 0, 0);
        idle();
        inDialog(EditText.class).setText(metres);
        ok();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the app's worker threads have done what is waited for.
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected static List<Location> pushed() {
        synchronized (Gps.pushed) {
            return new ArrayList<>(Gps.pushed);
        }
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // The first view of the given type in the latest dialog.
    protected static <T extends View> T inDialog(Class<T> type) {
        return find(dialog().getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
