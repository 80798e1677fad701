package com.project.jp.fakegpsgo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DownloadTest extends AppTest {

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String reply;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            byte[] out = reply.getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        Urls.directionsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/directions";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void download(String document) throws Exception {
        reply = document;
        ShadowToast.reset();
        new TareaDescarga(activity, "polyline").execute(
                Urls.getPolyline("driving", new LatLng(43.0, -7.5), new LatLng(43.01, -7.5)));
    }

    @Test
    public void downloadedRouteBecomesRedLineAndDistanceOrNotAvailable() throws Exception {
        start(true);
        List<LatLng> points = Arrays.asList(new LatLng(43.0, -7.5), new LatLng(43.005, -7.5),
                new LatLng(43.01, -7.5));
        download("{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"1.1 km\"},\"duration\":{\"text\":\"2 mins\"},"
                + "\"steps\":[{\"polyline\":{\"points\":\"" + PolyUtil.encode(points) + "\"}}]}]}]}");
        waitFor(() -> map.getPolylines().size() == 1);
        assertEquals("GET origin=43.0,-7.5&destination=43.01,-7.5&mode=driving ", requests.get(0));
        Polyline line = map.getPolylines().get(0);
        assertEquals(Color.RED, line.getColor());
        assertEquals(2, line.getPoints().size());
        for (int i = 0; i < 2; i++) {
            assertEquals(points.get(i + 1).latitude, line.getPoints().get(i).latitude, 1e-9);
            assertEquals(-7.5, line.getPoints().get(i).longitude, 1e-9);
        }
        assertEquals(activity.getString(R.string.distance) + " 1.1 km",
                ((TextView) activity.findViewById(R.id.tvDistance)).getText().toString());

        String notAvailable = activity.getString(R.string.route_not_available);
        download("{\"routes\":[{\"legs\":[]}]}");
        waitFor(() -> notAvailable.equals(ShadowToast.getTextOfLatestToast()));
        download("{\"status\":\"ZERO_RESULTS\"}");
        waitFor(() -> notAvailable.equals(ShadowToast.getTextOfLatestToast()));
        download("<html>no</html>");
        waitFor(() -> notAvailable.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void getQueryAndPostBodyReachServerAndObjectOrArrayReachClient() throws Exception {
        List<String> got = new ArrayList<>();
        TareaDescarga.Cliente cliente = (object, tipo) -> got.add(tipo + " " + object);
        reply = "{\"a\":1}";
        new TareaDescarga(cliente, "object").execute(Urls.directionsUrl, "q=1", null);
        waitFor(() -> got.size() == 1);
        assertEquals("object [{\"a\":1}]", got.get(0));
        assertEquals("GET q=1 ", requests.get(0));

        reply = "[1,2]";
        new TareaDescarga(cliente, "array").execute(Urls.directionsUrl, null, "name=ruta");
        waitFor(() -> got.size() == 2);
        assertEquals("array [1,2]", got.get(1));
        assertEquals("POST null name=ruta", requests.get(1));
    }
}
