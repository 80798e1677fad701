/*
 * Holds a route (its row id, name and point list) and saves, deletes and lists routes in the route
 * table through the database that MainActivity.getDb returns. saveRoute shows a modal progress
 * dialog and inserts the route row on a background thread. It then writes the points in one
 * transaction with the new id, stopping early when the dialog's cancel button sets stopSaving.
 * deleteRoute removes the route row and then its points through Points. getAllRoutes returns
 * routes with empty point lists.
 */
package com.project.jp.fakegpsgo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// Clase que sirve para almacenar las rutas.
public class Route {
    private int id;
    private String name;
    private List<Points> points;
    /**
     * volatile because the dialog button sets it on the UI thread while the saving thread reads it
     * between points.
     */
    private volatile boolean stopSaving;

    private static final String TABLA = "route";
    private static final String[] COLUMNAS = {"_id", "name"};

    public Route(int id, String name, List<Points> points) {
        this.id = id;
        this.name = name;
        this.points = points;
    }

    // Getters y setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Métodos

    // Método que inserta una ruta en la base de datos. Mediante el parámetro ctx podemos acceder a la
    // base de datos.
    public void saveRoute(final Context ctx) {
        final ContentValues cv = new ContentValues();
        cv.put(COLUMNAS[1], name);

        final ProgressBar progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);

        // Reset before each save, so an earlier cancel does not stop this one.
        stopSaving = false;
        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(ctx);
        alertDialogBuilder2.setTitle(ctx.getString(R.string.saving_route));
        alertDialogBuilder2.setView(progressBar);
        alertDialogBuilder2.setCancelable(false)
            .setNegativeButton(ctx.getString(R.string.cancelar),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    stopSaving = true;
                }
            });
        final AlertDialog alertDialog2 = alertDialogBuilder2.create();
        alertDialog2.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                long resultado = MainActivity.getDb(ctx).insert(TABLA, null, cv);
                Log.v("PEDRO", "insertar_ruta");
                if(resultado != -1) {
                    // insert returns the new row id, or -1 on failure; that id is written into
                    // each point before the point is stored.
                    id = (int)resultado;
                    SQLiteDatabase db = MainActivity.getDb(ctx);
                    // All point inserts share one transaction, and setTransactionSuccessful runs
                    // after the loop either way, so a cancel still commits the points written
                    // before it.
                    db.beginTransaction();
                    if(points != null) {
                        for (int i = 0; i < points.size(); i++) {
                            if(stopSaving) {
                                break;
                            }
                            Points p = points.get(i);
                            // Share of points already written, e.g. i = 5 of 20 points gives 25.
                            progressBar.setProgress((int) ((double) i / points.size() * 100));
                            p.setId(id);

                            ContentValues cv = new ContentValues();
                            cv.put("id_route", p.getId());
                            cv.put("latitude", p.getLatitude());
                            cv.put("longitude", p.getLongitude());

                            db.insert("points", null, cv);
                            Log.v("PEDRO", "insertar_punto");
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    alertDialog2.dismiss();
                }
                else {
                    try {
                        ((Activity)ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, ctx.getString(R.string.error_save), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    // Función que elimina una ruta y todos sus puntos hay dentro.
    public boolean deleteRoute(Context ctx) {
        boolean exito;
        int delete = MainActivity.getDb(ctx).delete(TABLA, COLUMNAS[0] + " = ?", new String[] { id+"" });
        exito = delete != -1;
        // Points are deleted only after the route delete reports success, and exito then carries
        // the result of the points delete.
        if(exito) {
            exito = Points.deletePoints(ctx, this);
        }
        if(exito) {
            Log.v("PEDRO", "route deleted");
        }
        return exito;
    }

    // Método estático que devuelve todas las rutas.(Función static)
    public static List<Route> getAllRoutes(Context ctx) {
        List<Route> routes = new ArrayList<>();
        Cursor c = MainActivity.getDb(ctx).query(TABLA, COLUMNAS, null, null, null, null, null);
        // moveToFirst positions the cursor before reading; the loop runs getCount times, so an
        // empty table gives an empty list.
        c.moveToFirst();
        for(int i=0;i<c.getCount();i++) {
            int id = c.getInt(c.getColumnIndex(COLUMNAS[0]));
            String name = c.getString(c.getColumnIndex(COLUMNAS[1]));
            // Points are not loaded here; Points.getPointsFromRoute reads them for a given route.
            Route r = new Route(id, name, new ArrayList<Points>());
            routes.add(r);
            c.moveToNext();
        }
        c.close();
        return routes;
    }

    public List<Points> getPoints() {
        return points;
    }

    public void setPoints(List<Points> points) {
        this.points = points;
    }
}
