package com.project.jp.fakegpsgo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// Clase que sirve para almacenar los nodos de una ruta.
public class Points extends Route{

    private int pointId;
    private String latitude;
    private String longitude;

    private static final String TABLA = "points";
    private static final String[] COLUMNAS = {"_id", "id_route", "latitude", "longitude"};


    // Crea un punto con todos sus atributos, indicando la ruta a la que pertenece.
    public Points(Route r, int pointId, String latitude, String longitude){
        // Shares the route's list object rather than building a new one.
        super(r.getId(), r.getName(), r.getPoints());
        this.pointId = pointId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // Setters y getters
    public int getPointId() {
        return pointId;
    }

    public void setPointId(int pointId) {
        this.pointId = pointId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    // Métodos
    // Función que recibe el contexto donde se llama a la función, e inserta un punto en la BD.
    public boolean savePoint(Context ctx) {
        ContentValues cv = new ContentValues();
        // getId() is the inherited route id, stored as id_route. pointId is not written; the
        // database assigns _id.
        cv.put(COLUMNAS[1], this.getId());
        cv.put(COLUMNAS[2], this.latitude);
        cv.put(COLUMNAS[3], this.longitude);
        long resultado = MainActivity.getDb(ctx).insert(TABLA, null, cv);
        Log.v("PEDRO", "insertar_punto");
        // insert returns -1 on failure.
        return resultado != -1;
    }

    // Función que elimina marcadores de una ruta.(Funcion static)
    public static boolean deletePoints(Context ctx, Route r) {
        // delete returns the number of rows removed, so deleting zero rows still gives true.
        int delete = MainActivity.getDb(ctx).delete(TABLA, COLUMNAS[1] + " = ?", new String[] { r.getId()+"" });
        return delete != -1;
    }


    // Función que devuelve todos los puntos de una ruta.(Función static)
    public static List<Points> getPointsFromRoute(Context ctx, Route r) {
        List<Points> points = new ArrayList<>();
        Cursor c = MainActivity.getDb(ctx).query(TABLA, COLUMNAS, COLUMNAS[1] + " = ?", new String[]{r.getId() + ""}, null, null, null);

        c.moveToFirst();
        // Walks the cursor by count, so an empty result gives an empty list.
        for(int i=0;i<c.getCount();i++) {

            // Creamos un nuevo punto con los datos recibidos.
            Points p = new Points(r, c.getInt(c.getColumnIndex(COLUMNAS[0])),
                        c.getString(c.getColumnIndex(COLUMNAS[2])),
                        c.getString(c.getColumnIndex(COLUMNAS[3])));
            points.add(p);
            c.moveToNext();
        }
        c.close();
        return points;
    }
}
