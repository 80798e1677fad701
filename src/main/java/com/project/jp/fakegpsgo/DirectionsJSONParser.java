package com.project.jp.fakegpsgo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Lee un documento de direcciones: una lista por ruta con la distancia, la duración y sus puntos.
public class DirectionsJSONParser {

    // Item 0 of each route holds "distance", item 1 "duration" (of its first leg), every later item
    // "lat" and "lng" of one point of its steps. A route without legs gives an empty list.
    public List<List<HashMap<String, String>>> parse(JSONObject document) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = document.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray legs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < legs.length(); j++) {
                JSONObject leg = legs.getJSONObject(j);
                if (j == 0) {
                    path.add(item("distance", leg.getJSONObject("distance").getString("text")));
                    path.add(item("duration", leg.getJSONObject("duration").getString("text")));
                }
                JSONArray steps = leg.getJSONArray("steps");
                for (int k = 0; k < steps.length(); k++) {
                    String encoded = steps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    for (LatLng p : PolyUtil.decode(encoded)) {
                        HashMap<String, String> point = new HashMap<>();
                        point.put("lat", Double.toString(p.latitude));
                        point.put("lng", Double.toString(p.longitude));
                        path.add(point);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    private static HashMap<String, String> item(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
