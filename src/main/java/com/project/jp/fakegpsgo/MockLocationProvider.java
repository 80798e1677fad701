package com.project.jp.fakegpsgo;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Clase que sirve para hacer que al llamar a getLatitude() o getLongitude te devuelva
// la posición falsa que has introducido.
public class MockLocationProvider {

    String providerName;
    Context ctx;
    /**
     * Static, so all instances share it. It is set by the last constructor or push.
     */
    public static boolean isMockLocationActivated;
    public boolean advertShow;

    public MockLocationProvider(String name, Context ctx) {
        this.providerName = name;
        this.ctx = ctx;

        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // Always registers the provider "gps", whatever name was passed in. It supports speed
            // and bearing but not altitude.
            lm.addTestProvider ("gps", false, false, false, false, false,
                    true, true, Criteria.NO_REQUIREMENT, Criteria.ACCURACY_HIGH);
            lm.setTestProviderEnabled ("gps", true);
            isMockLocationActivated = true;
        } catch(SecurityException e) {
            isMockLocationActivated = false;
            e.printStackTrace();
        }
    }

    public void pushLocation(double lat, double lon) {

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        Location mockLocation = new Location("gps");
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        // The platform rejects a location without accuracy, so it is set here, not left to
        // makeComplete.
        mockLocation.setAccuracy(2);
        mockLocation.setAltitude(0);

        // Completa la localización mediante makeComplete() si el método existe.
        Method locationJellyBeanFixMethod = null;
        try {
            // makeComplete is looked up by reflection. If it is missing, the error is logged and
            // the location is pushed without it, with the accuracy and elapsed realtime set here.
            locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (locationJellyBeanFixMethod != null) {
            try {
                locationJellyBeanFixMethod.invoke(mockLocation);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Sets the time after makeComplete, so this value is the one sent.
        mockLocation.setTime(System.currentTimeMillis());
        // setTestProviderLocation rejects a location without elapsed realtime.
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        lm.setTestProviderLocation("gps", mockLocation);
        isMockLocationActivated = true;

    }

    public void shutdown() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        try {
            // One try covers all three calls, so the first failure skips the rest.
            lm.clearTestProviderEnabled("gps");
            lm.removeTestProvider("gps");
            lm.clearTestProviderLocation("gps");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty. pushLocation looks up makeComplete on Location, not on this class.
     */
    public void makeComplete() {

    }

}
