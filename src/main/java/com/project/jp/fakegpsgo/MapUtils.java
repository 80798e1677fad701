package com.project.jp.fakegpsgo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

// Clase con métodos auxiliares para el mapa.
public class MapUtils {

    // Este método sirve para conseguir un cuadrado que encierra a un círculo.
    public static LatLngBounds circleToBounds(LatLng center, double radius) {
        // A square's corner lies radius·√2 from a circle's center, at bearing 225 (southwest) or
        // 45 (northeast). For example, a radius of 100 m gives corners about 141.4 m away.
        LatLng southwest = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 225);
        LatLng northeast = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 45);
        return new LatLngBounds(southwest, northeast);
    }
}
