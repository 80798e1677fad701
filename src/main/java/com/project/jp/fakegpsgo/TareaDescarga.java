/*
 * Runs one HTTP request off the UI thread and hands the parsed JSON to a Cliente on the UI thread,
 * tagged with the tipoDocumento given at construction. execute takes three strings: a base URL, a
 * query string and a form-encoded POST body, where null means absent. The result is always a
 * JSONArray, or null when the request fails before the body is read.
 */
package com.project.jp.fakegpsgo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Tarea que sirve para hacer peticiones a un servidor y devolver un documento JSON.
public class TareaDescarga extends AsyncTask<String, Void, JSONArray> {

    Cliente cliente;
    private String tipoDocumento;

    public TareaDescarga(Cliente cliente, String tipoDocumento){
        this.cliente = cliente;
        this.tipoDocumento = tipoDocumento;
    }

    @Override
    protected JSONArray doInBackground(String... datos) {
        String response = "";
        HttpURLConnection conn;
        URL url;
        JSONArray jsonArray = null;
        try {
            // All three slots are read, so callers pass three values even when the last two are
            // null; e.g. ("base", "a=1", null) sends a GET to base?a=1.
            if(datos[1] == null) {
                url = new URL(datos[0]);
            }
            else {
                url = new URL(datos[0] + "?" + datos[1]);
                Log.v("PEDRO", "Hay parámetros get " + datos[1]);
            }
            Log.v("PEDRO", url.toString());
            conn = (HttpURLConnection) url.openConnection();
            if(datos[2] != null) {
                Log.v("PEDRO", "Hay parámetros post " + datos[2]);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // The byte count uses the platform default charset, which PrintWriter also uses,
                // so the declared length matches what is written.
                conn.setFixedLengthStreamingMode(datos[2].getBytes().length);

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(datos[2]);
                out.close();
            }


            Scanner inStream = new Scanner(conn.getInputStream());

            while (inStream.hasNextLine())
                response += (inStream.nextLine());
            // Closing the stream also releases the connection.
            inStream.close();
            Log.v("PEDRO", "YA tenemos el response" + response);
            JSONObject jsonObject = null;
            try {
                // A single object becomes a one-element array; a body that is neither object nor
                // array leaves this empty array, since the second parse's JSONException is caught
                // below.
                jsonArray = new JSONArray();
                // Primero se intenta leer un objeto; si falla, la respuesta se lee como array.
                try {
                    jsonObject = new JSONObject(response);
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    jsonArray = new JSONArray(response);

                }
                Log.v("PEDRO", "YA tenemos el jsonObject" + jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            return null;
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    @Override
    protected void onPostExecute(JSONArray object) {
        // Runs on the UI thread and may receive null, so the client must handle it.
        cliente.recibirDocumento(object, tipoDocumento);
    }

    // Interfaz utilizada para recibir datos.
    public static interface Cliente {
        public void recibirDocumento(JSONArray object, String tipoDocumento);
    }
}
