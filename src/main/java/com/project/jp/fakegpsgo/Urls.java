package com.project.jp.fakegpsgo;

import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;

// Direcciones de los servicios que usa la aplicación, en la forma que espera TareaDescarga.
public class Urls {

    // Base address of the directions service; the system property "directions.url" points it elsewhere.
    public static String directionsUrl = System.getProperty("directions.url",
            "https://maps.googleapis.com/maps/api/directions/json");

    // Returns {url, GET query, POST body} for a directions request from origin to destination.
    // "superfast" travels as driving; recibirDocumento thins its points.
    public static String[] getPolyline(String transport, LatLng origin, LatLng destination)
            throws MalformedURLException {
        String mode = transport.equals("superfast") ? "driving" : transport;
        String query = "origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude
                + "&mode=" + mode;
        return new String[]{new URL(directionsUrl).toString(), query, null};
    }
}
