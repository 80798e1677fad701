/*
 * Opens the SQLite file saveroutes.db at version 1 and, on first open, creates a route table
 * holding a name per row and a points table holding latitude and longitude text tied to a route
 * through id_route.
 */
package com.project.jp.fakegpsgo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BD extends SQLiteOpenHelper{

    public BD(Context context) {
        super(context, "saveroutes.db", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        String sqlCrearRoute = "CREATE TABLE route " +
                " (     _id   INTEGER PRIMARY KEY AUTOINCREMENT," +
                "     name text INTEGER NOT NULL);";
        String sqlCrearPoints = "CREATE TABLE points " +
                " (  _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id_route INTEGER NOT NULL, " +
                "latitude varchar(50) NOT NULL, " +
                "longitude varchar(50) NOT NULL);";

        db.execSQL(sqlCrearRoute);
        // id_route has no foreign key, so the database keeps a route's points when the route row
        // is removed unless they are deleted separately.
        db.execSQL(sqlCrearPoints);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
