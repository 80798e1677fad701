package com.project.jp.fakegpsgo;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RoutesTest extends AppTest {

    private void option(int pos) {
        click(R.id.btSave);
        inDialog(ListView.class).performItemClick(null, pos, 0);
        idle();
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(MainActivity.getDb(activity), table);
    }

    private void save(String name) throws InterruptedException {
        long before = rows("points");
        option(0);
        inDialog(EditText.class).setText(name);
        ok();
        if (!name.isEmpty()) {
            waitFor(() -> !dialog().isShowing());
            assertTrue(rows("points") > before);
        }
    }

    @Test
    public void saveStoresRouteAndPointsOrSaysWhyNot() throws Exception {
        start(true);
        option(0);
        assertEquals(activity.getString(R.string.no_points), ShadowToast.getTextOfLatestToast());

        addPoint(43.0, -7.5);
        addPoint(43.001, -7.5);
        save("");
        assertEquals(activity.getString(R.string.nombre_vacio), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("route"));

        save("Walk");
        assertEquals(1, rows("route"));
        assertEquals(2, rows("points"));
        assertEquals("43.001", DatabaseUtils.stringForQuery(MainActivity.getDb(activity),
                "SELECT latitude FROM points ORDER BY _id DESC LIMIT 1", null));
    }

    @Test
    public void loadPutsRouteBackOnMapAsMarkersOrAsOneLine() throws Exception {
        start(true);
        addPoint(43.0, -7.5);
        addPoint(43.001, -7.5);
        save("Short");
        straightLine("1");
        waitFor(() -> map.getPolylines().size() == 1);
        save("Long");
        click(R.id.btErase);

        option(1);
        inDialog(ListView.class).performItemClick(null, 0, 0);
        waitFor(() -> map.getMarkers().size() == 2 && activity.findViewById(R.id.btStartFakeLoc).isEnabled());
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(new LatLng(43.001, -7.5), map.getMarkers().get(1).getPosition());
        click(R.id.btStartFakeLoc);
        waitFor(() -> pushed().size() == 1);
        assertEquals(43.0, pushed().get(0).getLatitude(), 1e-9);
        click(R.id.btStop);

        option(1);
        inDialog(ListView.class).performItemClick(null, 1, 0);
        waitFor(() -> map.getMarkers().size() == 2 && map.getPolylines().size() == 1);
        assertTrue(map.getPolylines().get(0).getPoints().size() > 100);
    }

    @Test
    public void deleteRemovesRouteAndItsPointsAndReopensList() throws Exception {
        start(true);
        addPoint(43.0, -7.5);
        save("Walk");
        option(2);
        inDialog(ListView.class).performItemClick(null, 0, 0);
        idle();
        ok();
        assertEquals(0, rows("route"));
        assertEquals(0, rows("points"));
        assertEquals(0, inDialog(ListView.class).getAdapter().getCount());
    }
}
