/*
 * Lets the user mark points at the map's screen centre, join them into a route (straight-line
 * steps computed here or a path downloaded from directions), save, load and delete routes in a
 * database, and then replay the route as mock GPS positions on a timer. onCameraChange keeps
 * currentCoordinates at the visible centre; the meeting-point button turns that into a violet
 * marker in listaPuntos and a position in listaPuntosLatLng. Playback goes btStartFakeLocAction →
 * startFakeLocation2, whose runFakeLoc pushes listaPuntosLatLng[contador] through a fresh
 * MockLocationProvider2, moves the orange marker and refreshes the notification. It then
 * reschedules itself through checkContador2. The state contador, pausa, stopAll, perimeterStart
 * and firstPlay is shared by the buttons, the notification receiver and the timers, and stopMethod
 * resets all of it.
 */
package com.project.jp.fakegpsgo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// TODO: Llevar a una clase las líneas y métodos relacionados con ellas
// TODO: Ver cómo poner iconos a los puntos personalizados
// TODO: Poder insertar en medio de otros puntos??

public class MainActivity extends AppCompatActivity
        implements GoogleMap.OnCameraChangeListener, View.OnClickListener, TareaDescarga.Cliente
{

    // Cosas para la geolocalización
    private MockLocationProvider2 mock;
    private LocationManager lm;
    private LocationManager locMgr;
    // Coordenadas
    private LatLng currentCoordinates = new LatLng(43.019281909033396, -7.5646754913032055);

    private double longitude;
    /**
     * Used as the title of the orange current-position marker during playback; it starts empty.
     */
    private String addressCurrentPoint = "";

    /**
     * Set by dialogTransportRoute: "rect" interpolates the last leg locally, any other value is
     * passed to Urls.getPolyline, and "superfast" also thins the downloaded points in
     * recibirDocumento.
     */
    private String transport;

    // Vistas
    private TextView tvLatitude;
    private TextView tvLongitude;
    private TextView tvDistance;
    private EditText etAddress;

    private FloatingActionButton btMeetingPoint;
    private FloatingActionButton btStartFakeLoc;
    private FloatingActionButton btUndo;
    private FloatingActionButton btStop;
    private FloatingActionButton btClosePerimeter;
    private FloatingActionButton btSettings;
    private FloatingActionButton btSave;
    private FloatingActionButton btRoute;
    private FloatingActionButton btErase;

    // Algunos controladores
    private boolean perimeterStart;
    /**
     * Only set by startFakeLocation: true before its first tick, false after it.
     */
    private boolean first;
    /**
     * Guards the once-per-run setup in startFakeLocation2 (reset distance, draw the red route
     * polyline); stopMethod clears it so the next run draws the route again.
     */
    private boolean firstPlay;
    /**
     * True while a long-interval runnableBig is pending, so the frequent ticks in that mode do not
     * post a second one.
     */
    private boolean lanzado;

    // Clases que rellenan los mapas del programa
    private SupportMapFragment map;
    private GoogleMap mapa;

    // Marcador que indica al usuario la posición que está fingiendo
    private Marker currentPositionMarker;

    // El último punto marcado por el usuario
    private Marker lastPlace;

    // El último círculo marcado por el usuario
    private Circle lastCircle;

    // La distancia total entre los puntos marcados
    private int totalDistance = 0;

    // Las posiciones donde se ha colocado al usuario (marcadores)
    private List<Marker> listaPuntos = new ArrayList<>();

    // Las posiciones donde se ha colocado al usuario (lat lng)
    private List<LatLng> listaPuntosLatLng = new ArrayList<>();

    // Manejador que lanza los sucesos cada 'x' tiempo
    private Handler handler;

    /**
     * Timer for the long-interval branch of startFakeLocation, which resumes the paused loop after
     * the full interval.
     */
    private Handler handler2;

    // Manejador especial sólo cuando el número de segundos elegido es superior a 8
    private Handler handlerBig;

    /**
     * Runs the playback loop of startFakeLocation2; a new one is created on every call, after the
     * old pending tick is removed.
     */
    private Handler handlerFakeLocation;

    // Controlador de los Flash Dialogs
    private boolean checkLocationDialogVisible;

    /**
     * Starts paused; btStartFakeLocAction toggles it before starting, so the first press of play
     * sets it to false.
     */
    private boolean pausa = true;

    // Intervalo antes de cambiar localización
    private int interval;

    // Lista de distancias entre puntos
    private List<Integer> listDistances = new ArrayList<>();

    // Polyline que indica la ruta
    private Polyline routePolyline;

    /**
     * One polyline per drawn segment (a straight-line leg or a loaded route); undo removes the
     * last one.
     */
    private List<Polyline> routePolylines = new ArrayList<>();

    /**
     * Points of each drawn segment, each list ending at the segment's destination marker, so undo
     * can tell whether the last marker closed a segment.
     */
    private List<List<LatLng>> routePolylinesPoints = new ArrayList<>();

    // Notificación de estado y marca de parada total
    private NotificationManager mNotificationManager;
    /**
     * Set by stopMethod and onDestroy; every scheduled runnable checks it and ends without pushing
     * or rescheduling.
     */
    private boolean stopAll = false;

    // Algunos controladores más
    private int currentPosition = 0;
    /**
     * Index into listaPuntosLatLng of the position the next tick pushes; also shown in the
     * notification text.
     */
    private int contador;
    /**
     * Number of points interpolated by calculateRectRoute, used only for logging.
     */
    private int contadorStack;
    /**
     * Set in onDestroy so createNotification no longer posts notifications.
     */
    private boolean destroy;
    /**
     * Milliseconds added to the delay in startFakeLocation, alternating between 0 and 150 on each
     * reschedule.
     */
    private int fix = 150;
    private Runnable counter;
    private Runnable counter2;
    private Runnable runFakeLoc;
    private Runnable runnableBig;
    /**
     * Set from the permission check or result; the route button refuses to work while it is false.
     */
    private boolean permissionsGaranted;

    /**
     * Points produced by the latest calculateRectRoute, later extended with the leg's destination
     * and stored in routePolylinesPoints.
     */
    private ArrayList<LatLng> listaPuntosRectLine;
    /**
     * Spacing in metres between interpolated points, taken from the dialog in calculateRectRoute.
     */
    private int distanceToNewPoint;

    /**
     * Static, so the database is opened once per process and shared through getDb.
     */
    private static SQLiteDatabase db;

    // *******************************************************************************
    // ********************************** Métodos **********************************
    // *******************************************************************************

    /**
     * Método en ejecución
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag is set while the mock-location warning is showing, so resuming does not stack a
        // second dialog on top of it.
        if (!checkLocationDialogVisible)
        {
            checkMockLocation();
        }
        // Runs on every resume, including after returning from SettingsActivity, so the buttons
        // match the playback state.
        statusButtonsOnResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Instancia la base de datos
        if (db == null)
        {
            // Opened once and kept in the static field; getDb opens the same database lazily if it
            // is first needed elsewhere.
            db = new BD(this).getWritableDatabase();
        }

        // Broadcast para recibir los botones implementados por la barra de notificación
        IntentFilter i = new IntentFilter();
        i.addAction("PAUSE");
        i.addAction("STOP");
        registerReceiver(alarmReceiver, i);

        // Instancia y recoge el mapa
        map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Recupera el mapa si aún no se tiene
        if (mapa == null)
        {
            // Every later map call uses mapa, so the layout must contain the map fragment with id
            // map.
            mapa = map.getMap();
        }

        // Recupera los TextView implementados en la interfaz
        tvLatitude = findViewById(R.id.tvLatitude);
        tvLongitude = findViewById(R.id.tvLongitude);
        tvDistance = findViewById(R.id.tvDistance);

        // Implementa los botones
        btMeetingPoint = findViewById(R.id.btMeetingPoint);
        btStartFakeLoc = findViewById(R.id.btStartFakeLoc);
        btUndo = findViewById(R.id.btUndo);
        btStop = findViewById(R.id.btStop);
        btClosePerimeter = findViewById(R.id.btClosePerimeter);
        btSettings = findViewById(R.id.btSettings);
        btSave = findViewById(R.id.btSave);
        btRoute = findViewById(R.id.btRoute);
        btErase = findViewById(R.id.btErase);

        etAddress = findViewById(R.id.etAddress);
        // The keyboard's search action geocodes the typed text, takes only the first match and
        // zooms the camera to it at level 15.
        etAddress.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Acción de búsqueda del teclado
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    Geocoder geocoder = new Geocoder(MainActivity.this);

                    List<Address> addresses = null;

                    try
                    {
                        // An IOException leaves addresses null, so nothing happens and no toast is
                        // shown.
                        addresses = geocoder.getFromLocationName(v.getText().toString(), 1);
                    }
                    catch (IOException e)
                    {
                        //TODO mensaje toast
                        e.printStackTrace();
                    }

                    if (addresses != null)
                    {
                        if (addresses.size() > 0)
                        {
                            double latitude = addresses.get(0).getLatitude();
                            double longitude = addresses.get(0).getLongitude();

                            CameraUpdate location =
                                    CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15);

                            mapa.animateCamera(location);
                        }
                        else
                        {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.lugar_desconocido), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        // Reconoce con qué botones se va a interactuar
        mapa.setOnCameraChangeListener(this);

        btMeetingPoint.setOnClickListener(this);
        btStartFakeLoc.setOnClickListener(this);
        btUndo.setOnClickListener(this);
        btStop.setOnClickListener(this);
        btClosePerimeter.setOnClickListener(this);
        btSettings.setOnClickListener(this);
        btSave.setOnClickListener(this);
        btRoute.setOnClickListener(this);
        btErase.setOnClickListener(this);

        // Estado inicial de los botones
        btStartFakeLoc.setEnabled(false);
        btStop.setEnabled(false);
        btErase.setEnabled(true);
        btUndo.setEnabled(false);
        btClosePerimeter.setEnabled(false);

        // Lanza el método de permisos
        requestPermissions();
    }

    /**
     * Método para pedir permisos de localización
     */
    private void requestPermissions()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // Both the fine and the coarse permission must already be granted; otherwise both are
        // requested with request code 0.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED
                && permissionCheck2 == PackageManager.PERMISSION_GRANTED)
        {
            // The my-location layer needs the location permission, so it is only enabled once both
            // are granted.
            mapa.setMyLocationEnabled(true);
            permissionsGaranted = true;
        }
        else
        {
            // No tiene permiso: se solicitan
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            }, 0);
        }
    }

    /**
     * Resultado de petición de permisos
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request arrives with no results, and grants nothing.
        boolean resultado = grantResults.length > 0;

        for (int grantResult : grantResults)
        {
            // One denial marks the whole request as not granted.
            if (grantResult == PackageManager.PERMISSION_DENIED)
            {
                resultado = false;
                break;
            }
        }

        if (!resultado)
        {
            permissionsGaranted = false;
            // Permiso no garantizado
            // TODO: Mostrar mensaje explicativo
        }
        else
        {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {

            }
            // The request code is not checked: any non-empty result without a denial enables the
            // route button and the my-location layer.
            permissionsGaranted = true;
            mapa.setMyLocationEnabled(true);
        }
    }

    /**
     * Método que crea las notificaciones en la barra de estado
     */
    public void createNotification()
    {
        // After onDestroy no notification is posted, so the one cancelled there cannot reappear
        // from a late tick.
        if (!destroy)
        {
            // stopAll is checked before pausa, so a stopped run shows "stop" even though
            // stopMethod also sets pausa.
            String msg;
            // Diseña un constructor de notificaciones
            if (stopAll)
            {
                // Si está parado
                msg = "Position: " + contador + " - " + getString(R.string.status) + " " +
                        getString(R.string.stop);
            }
            else if (pausa)
            {
                // Si está en pausa
                msg = "Position: " + contador + " - " + getString(R.string.status) + " " +
                        getString(R.string.pause2);
            }
            else
            {
                // Si va corriendo
                msg = "Position: " + contador + " -  " + getString(R.string.status) + " " +
                        getString(R.string.running);
            }

            // Rebuilt on every playback tick, so the text always shows the current contador index.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_fgps2_mini2)
                    .setContentTitle(getString(R.string.current_location))
                    .setContentText(msg)
                            // Esto es para que el usuario no pueda deslizar y borrar la notificación
                    .setOngoing(true);

            // Crea los botones que se disponen en la propia barra de estado para interactuar desde allí
            // Botón pause/play

            Intent pauseIntent = new Intent();
            pauseIntent.setAction("PAUSE");
            // Both PendingIntents use request code 12345, but their actions differ, so the system
            // keeps them as separate intents; FLAG_UPDATE_CURRENT refreshes an existing one.
            PendingIntent pendingIntentPause = PendingIntent.getBroadcast(this, 12345, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.addAction(R.drawable.play_pause_not, getString(R.string.pause), pendingIntentPause);
            // Botón stop
            Intent stopIntent = new Intent();
            stopIntent.setAction("STOP");
            PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 12345, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.stop_not, getString(R.string.stop), pendingIntentStop);

            mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 12345 makes each tick replace the same notification; stopMethod and
            // onDestroy cancel it with that id.
            mNotificationManager.notify(12345, mBuilder.build());
        }
    }

    /**
     * Si la localización simulada no está activada muestra un Dialog interactivo avisando al usuario
     */
    private void checkMockLocation()
    {
        // The static activation flag is read after a GPS test provider is built, and the provider
        // is shut down again in both branches.
        mock = new MockLocationProvider2(LocationManager.GPS_PROVIDER, this);

        if (!MockLocationProvider2.isMockLocationActivated)
        {
            // Keeps onResume from opening this dialog again while it is showing.
            checkLocationDialogVisible = true;

            AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this);
            alertDialogBuilder2.setTitle(getString(R.string.activate_mock_title));

            // Not cancelable, so the only way out is the accept button, which opens
            // SettingsActivity.
            alertDialogBuilder2.setMessage(getString(R.string.activate_mock)).
                    setCancelable(false).
                    setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            checkLocationDialogVisible = false;
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.disabled_mock),
                                    Toast.LENGTH_LONG).show();

                            // Redirige a los ajustes de la aplicación
                            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        }
                    });

            AlertDialog alertDialog2 = alertDialogBuilder2.create();

            alertDialog2.show();
        }

        // En ambos casos parará el proveedor de localización simulado
        mock.shutdown();
    }

    /**
     * Método que reconoce cambios en la cámara del mapa
     *
     * @param cameraPosition
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        // Uses the centre of the visible bounds, so the readout and new points match the middle of
        // the screen.
        LatLngBounds curScreen = mapa.getProjection().getVisibleRegion().latLngBounds;
        currentCoordinates = curScreen.getCenter();

        tvLongitude.setText(getString(R.string.longitude) + ": " + currentCoordinates.longitude);
        tvLatitude.setText(getString(R.string.latitude) + ": " + currentCoordinates.latitude);

        Log.v("Coordinates", currentCoordinates + "");
    }

    /**
     * Crea un marcador de posición
     *
     * @param latLng
     * @return
     */
    private MarkerOptions generateMeetingPoint(LatLng latLng)
    {
        // Se crean las opciones para el marcador que queremos
        MarkerOptions mo = new MarkerOptions().position(latLng)
                .title("")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));

        // Every route marker is violet with an empty title; the moving position uses orange.
        return mo;
    }

    /**
     * Método que reconoce los clicks en los botones
     *
     * @param v la vista que ha sufrido el evento click
     */
    @Override
    public void onClick(View v)
    {
        if (v == btMeetingPoint)
        {
            // With no centre known, a warning dialog is shown, but the code below still runs.
            if (currentCoordinates == null)
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.lugar_desconocido));

                alertDialogBuilder.setMessage(getString(R.string.lugar_desconocido2)).
                        setPositiveButton(getString(R.string.aceptar), null);

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
            else
            {
                // Only the newest point keeps its small blue circle; the previous one is removed
                // first.
                if (lastCircle != null)
                {
                    lastCircle.remove();
                }
            }

            // A filled circle of 5 metres radius marks the most recent point.
            lastCircle = mapa.addCircle(new CircleOptions()
                    .center(currentCoordinates)
                    .radius(5)
                    .fillColor(Color.BLUE));

            // Finalmente se añade el marcador al mapa con el método addMarker y lo almacena en la variable lastPlace
            lastPlace = mapa.addMarker(generateMeetingPoint(currentCoordinates));

            // Una vez generado el icono se añade a la lista para tener el control
            listaPuntos.add(lastPlace);
            listaPuntosLatLng.add(lastPlace.getPosition());

            // Each new point after the first adds one leg. For markers A, B, C, adding C gives
            // contador 2, so the distance B→C is stored; distanceTo returns metres and the cast
            // truncates, so 123.9 becomes 123.
            if (listaPuntos.size() > 1)
            {
                Location targetLocation = new Location("");//provider name is unecessary
                int contador = listaPuntos.size() - 1;
                targetLocation.setLatitude(listaPuntos.get(contador - 1).getPosition().latitude);
                targetLocation.setLongitude(listaPuntos.get(contador - 1).getPosition().longitude);
                Location targetLocation2 = new Location("");//provider name is unecessary
                targetLocation2.setLatitude(listaPuntos.get(contador).getPosition().latitude);
                targetLocation2.setLongitude(listaPuntos.get(contador).getPosition().longitude);
                int distance = (int) targetLocation.distanceTo(targetLocation2);
                listDistances.add(distance);
                totalDistance += listDistances.get(listDistances.size() - 1);
                tvDistance.setText(getString(R.string.distance_meters) + " " + totalDistance);
            }
            // A closed perimeter needs at least three points, so the button only becomes active
            // with the third marker.
            if (listaPuntos.size() > 2)
            {
                btClosePerimeter.setEnabled(true);
            }
            btStartFakeLoc.setEnabled(true);
            btUndo.setEnabled(true);
        }
        else if (v == btStartFakeLoc)
        {
            btStartFakeLocAction();
        }
        else if (v == btUndo)
        {
            // Si hay más de un punto marcado
            if (listDistances.size() > 0)
            {
                // Lo quita de las distancias totales
                totalDistance -= listDistances.get(listDistances.size() - 1);
                listDistances.remove(listDistances.size() - 1);
                tvDistance.setText(getString(R.string.distance_meters) + " " + totalDistance);
            }
            // Sin suficientes puntos no se puede cerrar el perímetro
            if (listaPuntos.size() < 3)
            {
                btClosePerimeter.setEnabled(false);
            }
            // Es necesario comprobar que hay puntos de ruta
            if (listaPuntos != null)
            {
                if (listaPuntos.size() > 0)
                {
                    List<LatLng> lastPoints = null;
                    // lastPoints is kept only when the last segment ends at the last marker,
                    // meaning the marker being undone closed a straight-line segment; with no
                    // segment, the get throws, the exception is caught and lastPoints stays null.
                    try
                    {
                        lastPoints = routePolylinesPoints.get(routePolylinesPoints.size() - 1);
                        if (!lastPoints.get(lastPoints.size() - 1).equals(listaPuntos.get(listaPuntos.size() - 1).getPosition()))
                        {
                            lastPoints = null;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if (lastPoints != null)
                    {
                        // Elimina todos los puntos del último tramo de ruta
                        int max = listaPuntosLatLng.size() - lastPoints.size();

                        for (int i = listaPuntosLatLng.size() - 1; i >= max; i--)
                        {
                            listaPuntosLatLng.remove(i);
                        }

                        // The drawn polyline of that segment is removed from the map and from the
                        // list, together with its stored points.
                        routePolylines.get(routePolylines.size() - 1).remove();
                        routePolylines.remove(routePolylines.size() - 1);

                        routePolylinesPoints.remove(lastPoints);
                    }
                    else
                    {
                        // Borra la última posición de la ruta
                        listaPuntosLatLng.remove(listaPuntosLatLng.get(listaPuntosLatLng.size() - 1));
                    }
                    // Borra el último punto en el MapView
                    listaPuntos.get(listaPuntos.size() - 1).remove();
                    // Elimina el último marcador
                    listaPuntos.remove(listaPuntos.get(listaPuntos.size() - 1));
                    // With no markers left, play and undo are disabled and the distance totals
                    // restart.
                    if (listaPuntos.size() == 0)
                    {
                        btUndo.setEnabled(false);
                        btStartFakeLoc.setEnabled(false);
                        totalDistance = 0;
                        listDistances = new ArrayList<>();
                    }
                }
            }
        }
        else if (v == btStop)
        {
            stopMethod();
        }
        else if (v == btClosePerimeter)
        {
            // Closing adds the leg from the last marker back to the first to the total and starts
            // playback unpaused, with perimeterStart making the loop return to index 0.
            stopAll = false;
            perimeterStart = true;
            btMeetingPoint.setEnabled(false);
            Location targetLocation = new Location("");//provider name is unecessary
            targetLocation.setLatitude(listaPuntos.get(0).getPosition().latitude);
            targetLocation.setLongitude(listaPuntos.get(0).getPosition().longitude);
            Location targetLocation2 = new Location("");//provider name is unecessary
            targetLocation2.setLatitude(listaPuntos.get(listaPuntos.size() - 1).getPosition().latitude);
            targetLocation2.setLongitude(listaPuntos.get(listaPuntos.size() - 1).getPosition().longitude);
            int distance = (int) targetLocation.distanceTo(targetLocation2);
            totalDistance += distance;
            tvDistance.setText(getString(R.string.distance_meters) + " " + totalDistance);
            // Assigned directly rather than toggled, so the loop starts moving whatever the
            // earlier state was.
            pausa = false;
            btClosePerimeter.setEnabled(false);
            // Building a route is blocked while the perimeter loop runs; stopMethod enables it
            // again.
            btRoute.setEnabled(false);
            btStartFakeLoc.setImageResource(R.drawable.pause_32);
            startFakeLocation2();
        }
        else if (v == btSettings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else if (v == btSave)
        {
            dialogSelectSaveOrView();
        }
        else if (v == btRoute)
        {
            // The route needs the location permission and at least two markers.
            if (!permissionsGaranted)
            {
                Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (listaPuntos.size() < 2)
                {
                    Toast.makeText(this, getString(R.string.error_points_route), Toast.LENGTH_LONG).show();
                }
                else
                {
                    dialogTransportRoute();
                }
            }
        }
        else if (v == btErase)
        {
            // Clears the point, distance and segment lists; mapa.clear removes every marker,
            // circle and polyline from the map.
            listaPuntos = new ArrayList<>();
            listaPuntosLatLng = new ArrayList<>();
            listDistances = new ArrayList<>();
            routePolylinesPoints = new ArrayList<>();
            totalDistance = 0;
            mapa.clear();
            btStartFakeLoc.setEnabled(false);
            btClosePerimeter.setEnabled(false);
            btUndo.setEnabled(false);
        }
    }

    /**
     * Asks how to fill the last leg between markers and dispatches on the chosen list position.
     */
    private void dialogTransportRoute()
    {
        AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
        adb2.setIcon(android.R.drawable.ic_dialog_info);

        ListView lvOptions = new ListView(this);
        // The list holds one entry, the straight-line option, at position 0.
        ArrayAdapter<String> aa = new ArrayAdapter<String>
                (
                        this, android.R.layout.simple_list_item_1, new String[]{getString(R.string.rect_line)}
                );
        lvOptions.setAdapter(aa);

        adb2.setView(lvOptions);

        final AlertDialog ad = adb2.create();

        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                ad.dismiss();
                if (pos == 0)
                {
                    transport = "rect";
                }
                else if (pos == 1)
                {
                    transport = "driving";
                }
                else if (pos == 2)
                {
                    transport = "bicycling";
                }
                else
                {
                    transport = "superfast";
                }

                if (transport.equals("rect"))
                {
                    listaPuntosRectLine = new ArrayList<>();

                    // The straight line runs from the second-to-last marker to the last one, so
                    // only the newest leg is filled in.
                    LatLng origin = listaPuntos.get(listaPuntos.size() - 2).getPosition();

                    // Reset so the log count covers just this leg.
                    contadorStack = 0;

                    calculateRectRoute(origin);
                }
                else
                {
                    // Descarga la ruta
                    TareaDescarga td = new TareaDescarga(MainActivity.this, "polyline");
                    try
                    {
                        // Downloads directions between the first two markers; the JSON result
                        // arrives in recibirDocumento with type "polyline".
                        td.execute(Urls.getPolyline(transport, listaPuntos.get(0).getPosition(), listaPuntos.get(1).getPosition()));
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        ad.show();
    }

    /**
     * Asks for the spacing in metres, then fills the leg from origin to the last position with
     * evenly spaced points on a worker thread.
     */
    private void calculateRectRoute(final LatLng origin)
    {
        distanceToNewPoint = 100;

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(getString(R.string.hint_distance));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(editText);

        alertDialogBuilder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    // An empty or non-numeric entry throws here; the catch shows an "Error" toast
                    // and no thread is started.
                    distanceToNewPoint = Integer.parseInt(editText.getText().toString());

                    // A non-cancelable spinner stays up until the worker dismisses it.
                    final ProgressBar progressBar = new ProgressBar(MainActivity.this);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder.setView(progressBar);
                    alertDialogBuilder.setCancelable(false);
                    final AlertDialog alertDialog2 = alertDialogBuilder.create();
                    alertDialog2.show();

                    // Lanza hilo para generar los puntos...
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            float[] distances = new float[1];

                            // The destination is the last position in listaPuntosLatLng, which is
                            // the last marker's position.
                            LatLng destiny = listaPuntosLatLng.get(listaPuntosLatLng.size() - 1);
                            Location.distanceBetween(origin.latitude, origin.longitude,
                                    destiny.latitude, destiny.longitude, distances);

                            double newLatitude;
                            double newLongitude;

                            LatLng newPoint;
                            LatLng realOrigin = origin;

                            double T;

                            // Each pass moves a fraction T of the remaining straight line.
                            // Example: 350 m left, step 100 gives T≈0.286 and a point 100 m on;
                            // then 250 m (T=0.4), then 150 m (T≈0.667); with 50 m left the loop
                            // stops after 3 points.
                            while (distances[0] > distanceToNewPoint)
                            {
                                // Fracción del tramo que corresponde a la distancia elegida
                                T = distanceToNewPoint / distances[0];

                                // Obtengo la latitud del nuevo punto
                                newLatitude = ((1 - T) * realOrigin.latitude) + destiny.latitude * T;

                                // Obtengo la longitud del nuevo punto
                                newLongitude = ((1 - T) * realOrigin.longitude) + destiny.longitude * T;

                                newPoint = new LatLng(newLatitude, newLongitude);
                                listaPuntosRectLine.add(newPoint);

                                // Recalcula con el nuevo punto la distancia
                                realOrigin = newPoint;
                                distances = new float[1];

                                Location.distanceBetween(realOrigin.latitude, realOrigin.longitude,
                                        destiny.latitude, destiny.longitude, distances);
                                contadorStack++;
                                Log.v("DEV", "contador: " + contadorStack);
                                Log.v("DEV", "distancia: " + distances[0]);
                            }

                            alertDialog2.dismiss();

                            // The destination is taken off, the interpolated points appended and
                            // the destination put back, so the order runs origin, steps,
                            // destination.
                            if (listaPuntosRectLine.size() > 0)
                            {
                                LatLng mLastPoint = listaPuntosLatLng.get(listaPuntosLatLng.size() - 1);
                                listaPuntosLatLng.remove(listaPuntosLatLng.size() - 1);
                                listaPuntosLatLng.addAll(listaPuntosRectLine);
                                listaPuntosLatLng.add(mLastPoint);
                            }

                            // Ending the segment with the destination lets undo match it against
                            // the last marker's position.
                            listaPuntosRectLine.add(listaPuntosLatLng.get(listaPuntosLatLng.size() - 1));

                            routePolylinesPoints.add(listaPuntosRectLine);

                            // Map objects must be added on the UI thread; the red line simply
                            // joins the last two markers.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    PolylineOptions polylineRectLine = new PolylineOptions();
                                    polylineRectLine.color(Color.RED);
                                    polylineRectLine.width(5);
                                    polylineRectLine.add(listaPuntos.get(listaPuntos.size() - 2).getPosition());
                                    polylineRectLine.add(listaPuntos.get(listaPuntos.size() - 1).getPosition());

                                    routePolylines.add(mapa.addPolyline(polylineRectLine));
                                }
                            });
                        }
                    });
                    t.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Offers three actions: save the current points, load a saved route, or delete one.
     */
    private void dialogSelectSaveOrView()
    {
        AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
        adb2.setIcon(android.R.drawable.ic_dialog_info);

        ListView lvOptions = new ListView(this);
        ArrayAdapter<String> aa = new ArrayAdapter<String>
                (
                        this, android.R.layout.simple_list_item_1, new String[]{getString(R.string.save_route),
                        getString(R.string.your_routes), getString(R.string.delete_route)}
                );
        lvOptions.setAdapter(aa);

        adb2.setView(lvOptions);

        final AlertDialog ad = adb2.create();

        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                ad.dismiss();
                if (pos == 0)
                {
                    // Saving needs at least one marker.
                    if (listaPuntos.size() > 0)
                    {
                        dialogSaveRoute();
                    }
                    else
                    {
                        Toast.makeText(MainActivity.this, getString(R.string.no_points), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (pos == 1)
                {
                    dialogViewRoutes(false);
                }
                else
                {
                    dialogViewRoutes(true);
                }
            }
        });

        ad.show();
    }

    /**
     * Asks for confirmation, deletes the route, then closes the old list and reopens a fresh
     * delete list that reflects the removal.
     */
    private void confirmDeleteRoute(final Route r, final AlertDialog ad)
    {
        AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
        adb2.setTitle(getString(R.string.delete_route_title));
        adb2.setMessage(getString(R.string.are_you_sure));
        adb2.setIcon(android.R.drawable.ic_delete);

        adb2.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                r.deleteRoute(MainActivity.this);

                try
                {
                    if (ad != null)
                    {
                        ad.dismiss();
                    }

                    // Exceptions while closing or reopening are caught and ignored.
                    dialogViewRoutes(true);
                }
                catch (Exception e)
                {

                }
            }
        });

        adb2.setNegativeButton(getString(R.string.cancelar), null);

        adb2.create().show();
    }

    /**
     * Lists the saved routes by name; in delete mode a click asks for confirmation, otherwise it
     * closes the list and loads the route.
     */
    private void dialogViewRoutes(final boolean delete)
    {
        AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
        adb2.setTitle(getString(R.string.routes));
        adb2.setIcon(android.R.drawable.ic_dialog_info);

        ListView lvRoutes = new ListView(this);
        // Routes are read once when the dialog is built; names has the same order, so a clicked
        // position maps back to its Route.
        final List<Route> routes = Route.getAllRoutes(this);
        List<String> names = new ArrayList<>();
        for (Route r : routes)
        {
            names.add(r.getName());
        }
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        lvRoutes.setAdapter(aa);

        adb2.setView(lvRoutes);

        final AlertDialog ad = adb2.create();

        lvRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                if (delete)
                {
                    confirmDeleteRoute(routes.get(pos), ad);
                }
                else
                {
                    ad.dismiss();

                    loadSavedPoints(routes.get(pos));
                }
            }
        });

        ad.show();
    }

    /**
     * Replaces the current route with a saved one: clears the map, stops playback, then rebuilds
     * the lists and markers on a worker thread while a horizontal progress bar shows.
     */
    private void loadSavedPoints(Route r)
    {
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.loading_route));
        alertDialogBuilder.setView(progressBar);
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertDialog2 = alertDialogBuilder.create();
        alertDialog2.show();

        try
        {
            mapa.clear();
            // Si está corriendo para
            if (btStop.isEnabled())
            {
                stopMethod();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Read on the UI thread before the worker starts.
        final List<Points> points = Points.getPointsFromRoute(this, r);

        final PolylineOptions po = new PolylineOptions();

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                po.color(Color.RED);
                po.width(5);
                // All route lists are replaced, so nothing from the previous route survives.
                listaPuntos = new ArrayList<>();
                listaPuntosLatLng = new ArrayList<>();
                routePolylines = new ArrayList<>();
                totalDistance = 0;
                listDistances = new ArrayList<>();
                routePolylinesPoints = new ArrayList<>();
                for (int i = 0; i < points.size(); i++)
                {
                    Points p = points.get(i);
                    // Coordinates are stored as strings; a comma is changed to a dot so a value
                    // such as "43,0192" parses as 43.0192.
                    final LatLng latLng = new LatLng(Double.parseDouble(p.getLatitude().replace(",", ".")),
                            Double.parseDouble(p.getLongitude().replace(",", ".")));

                    // Progress in percent; e.g. point 25 of 200 gives 12.
                    progressBar.setProgress((int) ((double) i / points.size() * 100));

                    // Routes of up to 50 points get a marker per point, each added on the UI
                    // thread; longer routes get only start and end markers and one polyline below.
                    if (points.size() <= 50)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listaPuntos.add(mapa.addMarker(generateMeetingPoint(latLng)));
                            }
                        });
                    }

                    // The polyline options are built for every route, but only long routes draw
                    // them.
                    po.add(latLng);

                    // Add to list
                    listaPuntosLatLng.add(latLng);
                }

                alertDialog2.dismiss();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (points.size() > 50)
                        {
                            listaPuntos.add(mapa.addMarker(generateMeetingPoint(listaPuntosLatLng.get(0))));
                            listaPuntos.add(mapa.addMarker(generateMeetingPoint(listaPuntosLatLng.get(listaPuntosLatLng.size() - 1))));
                            routePolylines.add(mapa.addPolyline(po));
                            // The drawn points without the first one are stored as a segment,
                            // matching the straight-line segments (no origin, ending at the
                            // destination) so undo can remove it.
                            List<LatLng> points = routePolylines.get(routePolylines.size() - 1).getPoints();
                            points.remove(0);
                            routePolylinesPoints.add(points);
                        }
                    }
                });

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // One position enables play and undo; two or more also enable closing the
                        // perimeter.
                        if (listaPuntosLatLng.size() == 1)
                        {
                            btStartFakeLoc.setEnabled(true);
                            btUndo.setEnabled(true);
                        }
                        else if (listaPuntosLatLng.size() >= 2)
                        {
                            btStartFakeLoc.setEnabled(true);
                            btUndo.setEnabled(true);
                            btClosePerimeter.setEnabled(true);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Asks for a name and saves the current positions as a new route.
     */
    private void dialogSaveRoute()
    {
        AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
        adb2.setTitle(getString(R.string.new_route));
        adb2.setMessage(getString(R.string.new_route_name));
        adb2.setIcon(android.R.drawable.ic_input_add);

        final EditText etNombrePersonalRuta = new EditText(this);

        etNombrePersonalRuta.setSingleLine(true);
        adb2.setView(etNombrePersonalRuta);

        adb2.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name = etNombrePersonalRuta.getText().toString();
                // An empty name only shows a toast; nothing is saved.
                if (name == null || name.equals(""))
                {
                    Toast.makeText(MainActivity.this, R.string.nombre_vacio, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Route r = new Route(0, name, new ArrayList<Points>());
                    List<Points> points = new ArrayList<>();
                    Points p;

                    for (LatLng latLng : listaPuntosLatLng)
                    {
                        // Each coordinate is its double turned into a string, which
                        // loadSavedPoints parses back.
                        p = new Points(r, 0, latLng.latitude + "", latLng.longitude + "");
                        points.add(p);
                    }

                    r.setPoints(points);

                    r.saveRoute(MainActivity.this);
                }
            }
        });

        adb2.setNegativeButton(getString(R.string.cancelar), null);

        adb2.create().show();
    }

    /**
     * El método stop es llamado desde el código y desde listener. Por eso está separado
     */
    public void stopMethod()
    {
        // Ends a run from the button, the notification or loadSavedPoints: cancels the
        // notification and timers, resets counters and lists, and clears the map.
        if (mNotificationManager != null)
        {
            mNotificationManager.cancel(12345);
        }

        // Stops the provider most recently assigned to mock.
        mock.stop();
        contador = 0;
        stopAll = true;
        perimeterStart = false;

        if (handler != null)
        {
            // Also drops a closed perimeter's pending restart, posted on handler.
            handler.removeCallbacksAndMessages(null);
        }
        if (handler2 != null)
        {
            handler2.removeCallbacks(counter2);
        }
        if (handlerFakeLocation != null)
        {
            handlerFakeLocation.removeCallbacks(runFakeLoc);
        }
        // A pending long-interval advance would otherwise run into the next start.
        if (handlerBig != null)
        {
            handlerBig.removeCallbacks(runnableBig);
        }
        // Lets the next long-interval run post its first runnableBig.
        lanzado = false;

        // The points are cleared, so a new route must be built before playing again.
        listaPuntos = new ArrayList<>();
        listaPuntosLatLng = new ArrayList<>();
        listDistances = new ArrayList<>();

        pausa = true;

        btMeetingPoint.setEnabled(true);
        totalDistance = 0;
        btStartFakeLoc.setImageResource(R.drawable.play_32);
        btStartFakeLoc.setEnabled(false);
        btUndo.setEnabled(false);
        btStop.setEnabled(false);
        btErase.setEnabled(true);
        btRoute.setEnabled(true);

        routePolylinesPoints = new ArrayList<>();

        // The next start draws the route polyline again.
        firstPlay = false;

        mapa.clear();
    }

    /**
     * Shared by the play button and the notification's pause action: each call toggles between
     * running and paused, then restarts the loop.
     */
    public void btStartFakeLocAction()
    {
        stopAll = false;
        pausa = !pausa;
        btMeetingPoint.setEnabled(false);
        btClosePerimeter.setEnabled(false);
        if (!pausa)
        {
            // Si no se detiene, cambia la imagen del botón
            btStartFakeLoc.setImageResource(R.drawable.pause_32);
            btClosePerimeter.setEnabled(false);
        }
        else
        {
            // Si se detiene cambia al Play de nuevo
            btStartFakeLoc.setImageResource(R.drawable.play_32);
            // En la posición donde se ha quedado la simulación al detenerse
            contador = currentPosition;
        }
        // Runs in both cases; while paused the loop keeps ticking and re-pushes the same position
        // without advancing.
        startFakeLocation2();
    }

    /**
     * Starts, or restarts, the playback loop on the main thread; each tick of runFakeLoc pushes
     * one position and checkContador2 decides when the next tick comes.
     */
    private void startFakeLocation2()
    {
        SharedPreferences prefs = getSharedPreferences(
                "MisPreferencias", Context.MODE_PRIVATE);

        // Read again on every restart, so a changed setting takes effect on the next start or
        // pause toggle.
        interval = prefs.getInt("interval", 5);

        // Removes the previous loop's pending tick so that two loops never run at once.
        if (handlerFakeLocation != null)
        {
            handlerFakeLocation.removeCallbacks(runFakeLoc);
        }

        System.gc();

        btStop.setEnabled(true);
        btErase.setEnabled(false);
        btUndo.setEnabled(false);
        // Only on the first start of a run: the distance resets and the whole route is drawn,
        // closed back to the first marker for a perimeter.
        if (!firstPlay)
        {
            totalDistance = 0;
            listDistances = new ArrayList<>();
            firstPlay = true;
            PolylineOptions ruta = new PolylineOptions();
            ruta.color(Color.RED);
            ruta.width(5);
            ruta.addAll(listaPuntosLatLng);
            if (perimeterStart)
            {
                ruta.add(listaPuntos.get(0).getPosition());
            }
            routePolyline = mapa.addPolyline(ruta);
        }

        // Created on the UI thread, so its runnables run there and may touch views and the map.
        handlerFakeLocation = new Handler();

        runFakeLoc = new Runnable()
        {
            @Override
            public void run()
            {
                if (!stopAll)
                {
                    // Read now: the tick moves contador on before the worker thread runs.
                    final LatLng punto = listaPuntosLatLng.get(contador);
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mock = new MockLocationProvider2(LocationManager.GPS_PROVIDER, MainActivity.this);
                            // A fresh provider is created, used for one point and shut down on a
                            // worker thread.
                            mock.pushLocation(punto.latitude, punto.longitude);
                            mock.shutdown();
                        }
                    });

                    t.start();

                    // Refreshes the status text for the new index every tick.
                    createNotification();

                    if (currentPositionMarker != null)
                    {
                        currentPositionMarker.remove();
                    }

                    // The orange marker is moved by removing the old one and adding a new one at
                    // the current index.
                    LatLng latLng = new LatLng(listaPuntosLatLng.get(contador).latitude, listaPuntosLatLng.get(contador).longitude);

                    // The moving position gets an orange marker, distinct from the violet route
                    // markers.
                    MarkerOptions mo = new MarkerOptions().position(latLng)
                            .title(addressCurrentPoint)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));

                    currentPositionMarker = mapa.addMarker(mo);

                    currentPosition = contador;

                    // Long-interval mode (over 8 s): the index advances only when runnableBig
                    // fires after the full interval, while the loop keeps ticking every 4 s on the
                    // same point. Example: 12 s posts runnableBig at 12000 ms.
                    if (prefs.getInt("interval", 5) > 8)
                    {
                        int intervaloReal = prefs.getInt("interval", 5) * 1000;
                        Log.v("DEV", "intervalo real " + intervaloReal);
                        if (!lanzado)
                        {
                            // Kept with the runnable it posts, so stopMethod can remove it.
                            handlerBig = new Handler();
                            lanzado = true;
                            runnableBig = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!stopAll)
                                    {
                                        if (!pausa)
                                        {
                                            contador++;
                                            Log.v("DEV", "el contador suma uno después de s: " + prefs.getInt("interval", 5));
                                        }
                                        // Called with big set, so the next tick is posted at once
                                        // and pushes the new point without waiting.
                                        checkContador2(true);
                                        lanzado = false;
                                    }
                                }
                            };
                            System.gc();
                            handlerBig.postDelayed(runnableBig, intervaloReal);
                        }
                        // Short repeat of the unchanged point while the advance is pending.
                        interval = 4;
                    }

                    // Short-interval mode: each unpaused tick advances one point and the next tick
                    // waits the full interval.
                    if (prefs.getInt("interval", 5) <= 8)
                    {
                        if (!pausa)
                        {
                            contador++;
                        }
                    }

                    checkContador2(false);
                }
            }

            // Schedules the next tick: the next point while any remain, a restart from index 0 for
            // a perimeter, or a paused hold at the last point.
            private void checkContador2(boolean big)
            {
                if (handlerFakeLocation != null)
                {
                    // Prevents a duplicate tick when both the loop and runnableBig schedule one.
                    handlerFakeLocation.removeCallbacks(runFakeLoc);
                }

                if (contador < listaPuntosLatLng.size())
                {
                    handlerFakeLocation.removeCallbacks(runFakeLoc);
                    if (big)
                    {
                        System.gc();
                        // Posted without delay because runnableBig already waited the full
                        // interval.
                        handlerFakeLocation.post(runFakeLoc);
                    }
                    else
                    {
                        System.gc();
                        handlerFakeLocation.postDelayed(runFakeLoc, interval * 1000);
                    }
                }
                else if (perimeterStart)
                {
                    // The perimeter wraps to the first point; after one interval
                    // startFakeLocation2 restarts the loop, unless stopped meanwhile. stopMethod
                    // clears this post through handler.
                    contador = 0;
                    System.gc();
                    handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!stopAll)
                            {
                                startFakeLocation2();
                            }
                        }
                    }, interval * 1000);
                }
                else
                {
                    // At the end of a line the index stays on the last point and playback pauses,
                    // so the restarted loop keeps pushing that final position.
                    contador = listaPuntosLatLng.size() - 1;
                    pausa = true;
                    startFakeLocation2();
                }
            }
        };

        System.gc();
        // The first tick runs as soon as the main thread is free.
        handlerFakeLocation.post(runFakeLoc);
    }

    /**
     * Timer-based playback using handler and counter; the delay alternates with fix, and the
     * long-interval mode pauses between points through handler2.
     */
    private void startFakeLocation()
    {
        if (handler != null)
        {
            handler.removeCallbacks(counter);
        }
        if (handler2 != null)
        {
            handler2.removeCallbacks(counter2);
        }

        btStop.setEnabled(true);
        btErase.setEnabled(false);
        btUndo.setEnabled(false);
        if (!firstPlay)
        {
            totalDistance = 0;
            listDistances = new ArrayList<>();
            firstPlay = true;
            PolylineOptions ruta = new PolylineOptions();
            ruta.color(Color.RED);
            ruta.width(5);
            ruta.addAll(listaPuntosLatLng);
            if (perimeterStart)
            {
                ruta.add(listaPuntos.get(0).getPosition());
            }
            routePolyline = mapa.addPolyline(ruta);
        }

        // Cleared after the first tick.
        first = true;

        handler = new Handler();
        counter = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!stopAll)
                    {
                        // While paused the index is rewound to the last shown position, so the
                        // same point is pushed again.
                        if (pausa)
                        {
                            contador = currentPosition;
                        }

                        // Runs on the UI thread here, unlike the worker-thread push in
                        // startFakeLocation2.
                        mock = new MockLocationProvider2(LocationManager.GPS_PROVIDER, MainActivity.this);
                        mock.pushLocation(listaPuntosLatLng.get(contador).latitude, listaPuntosLatLng.get(contador).longitude);
                        mock.shutdown();

                        createNotification();

                        if (currentPositionMarker != null)
                        {
                            currentPositionMarker.remove();
                        }

                        LatLng latLng = new LatLng(listaPuntosLatLng.get(contador).latitude, listaPuntosLatLng.get(contador).longitude);

                        MarkerOptions mo = new MarkerOptions().position(latLng)
                                .title(addressCurrentPoint)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));

                        currentPositionMarker = mapa.addMarker(mo);

                        currentPosition = contador;

                        first = false;

                        // Si quedan puntos por recorrer, no está en pausa y hay más de un punto
                        if (contador < listaPuntosLatLng.size() && !pausa && listaPuntosLatLng.size() > 1)
                        {
                            // Distance is only added from the third position on, the leg from
                            // contador - 1 to contador.
                            if (contador > 1)
                            {
                                Location targetLocation = new Location("");//provider name is unecessary
                                targetLocation.setLatitude(listaPuntosLatLng.get(contador - 1).latitude);
                                targetLocation.setLongitude(listaPuntosLatLng.get(contador - 1).longitude);
                                Location targetLocation2 = new Location("");//provider name is unecessary
                                targetLocation2.setLatitude(listaPuntosLatLng.get(contador).latitude);
                                targetLocation2.setLongitude(listaPuntosLatLng.get(contador).longitude);
                                int distance = (int) targetLocation.distanceTo(targetLocation2);
                                totalDistance += distance;
                            }
                            int interval = getSharedPreferences(
                                    "MisPreferencias", Context.MODE_PRIVATE).getInt("interval", 5);
                            // Up to 10 s the index advances every tick; above that the advance
                            // comes from counter2.
                            if (interval <= 10)
                            {
                                contador++;
                            }
                            // A perimeter wraps back to 0; a plain route reaching its end steps
                            // back to the last index, pauses and disables play.
                            if (perimeterStart && contador >= listaPuntosLatLng.size())
                            {
                                contador = 0;
                            }
                            else if (contador == listaPuntosLatLng.size())
                            {
                                pausa = true;
                                contador--;
                                btStartFakeLoc.setEnabled(false);
                                btStartFakeLoc.setImageResource(R.drawable.play_32);
                                btClosePerimeter.setEnabled(false);
                            }
                            if (listaPuntosLatLng.size() > 1)
                            {
                                Log.v("START", "caminando" + listaPuntosLatLng.get(contador).latitude
                                        + " lng: " + listaPuntosLatLng.get(contador).longitude);
                            }
                            // Long interval: the loop is paused and reposted at once, and counter2
                            // unpauses, advances and reposts it after interval seconds plus fix.
                            if (interval > 10)
                            {
                                pausa = true;
                                handler2 = new Handler();
                                counter2 = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!stopAll)
                                        {
                                            pausa = false;
                                            contador++;
                                            handler.removeCallbacks(counter);
                                            handler.post(counter);
                                        }
                                    }
                                };
                                handler.removeCallbacks(counter);
                                handler.post(counter);
                                // Example: interval 12 gives delays of 12000 and 12150 ms in turn.
                                if (fix == 150)
                                {
                                    fix = 0;
                                }
                                else
                                {
                                    fix = 150;
                                }
                                handler2.postDelayed(counter2, (interval * 1000) + fix);
                            }
                            else
                            {
                                // Alterna un desfase de 150 ms entre ejecuciones
                                if (fix == 150)
                                {
                                    fix = 0;
                                }
                                else
                                {
                                    fix = 150;
                                }
                                handler.postDelayed(counter, (interval * 1000) + fix);
                            }
                        }
                        else
                        {
                            // Cada x segundos va arrancando y mirando si hay movimiento y arranca el propio
                            // método recursivamente
                            int interval_refresh = getSharedPreferences(
                                    "MisPreferencias", Context.MODE_PRIVATE).getInt("interval_refresh", 5);
                            if (fix == 150)
                            {
                                fix = 0;
                            }
                            else
                            {
                                fix = 150;
                            }
                            handler.postDelayed(counter, (interval_refresh * 1000) + fix);
                            Log.v("START", "quieto");
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        handler.post(counter);
    }

    /**
     * Método que se ejecuta al terminar la app, por si se hubiera quedado una notificación activa
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops createNotification from posting again after the activity is gone.
        destroy = true;
        // Scheduled ticks then end without pushing or rescheduling.
        stopAll = true;
        // Si aún tenemos la notificación la destruye
        if (mNotificationManager != null)
        {
            mNotificationManager.cancel(12345);
        }
        // Deja de recibir los eventos de la notificación
        unregisterReceiver(alarmReceiver);

        // Cancela el servicio de localizaciones simuladas
        try
        {
            // Any failure while stopping the provider is caught and printed.
            mock.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receiver que recoge los eventos de los botones colocados en la notificación de la barra de estado
     */
    BroadcastReceiver alarmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // STOP behaves like the stop button and PAUSE like the play/pause button; exceptions
            // are caught so a broadcast cannot crash the activity.
            if ("STOP".equals(action))
            {
                try
                {
                    stopMethod();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Log.v("shuffTest", "Pressed STOP");
            }
            else if ("PAUSE".equals(action))
            {
                try
                {
                    btStartFakeLocAction();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Log.v("shuffTest", "Pressed PAUSE");
            }
        }
    };

    /**
     * Restores button states and the play/pause icon from stopAll and pausa after returning to the
     * activity.
     */
    private void statusButtonsOnResume()
    {
        if (stopAll)
        {
            btMeetingPoint.setEnabled(true);
            totalDistance = 0;
            btStartFakeLoc.setImageResource(R.drawable.play_32);
            btStartFakeLoc.setEnabled(false);
            btUndo.setEnabled(false);
            btStop.setEnabled(false);
            btErase.setEnabled(true);
        }

        if (pausa)
        {
            btStartFakeLoc.setImageResource(R.drawable.play_32);
        }
        else
        {
            btStartFakeLoc.setImageResource(R.drawable.pause_32);
            btClosePerimeter.setEnabled(false);
        }
    }

    /**
     * Returns the shared static database, opening it with the given context if onCreate has not
     * done so yet.
     */
    public static SQLiteDatabase getDb(Context ctx)
    {
        if (db == null)
        {
            db = new BD(ctx).getWritableDatabase();
        }

        return db;
    }

    /**
     * Es llamado para recibir un objeto de clases que heredan de una Tarea AsyncTask
     *
     * @param object el objeto a pasar
     * @param tipoDocumento el tipo de documento
     */
    @Override
    public void recibirDocumento(JSONArray object, String tipoDocumento)
    {
        // Only "polyline" documents are handled; any other type or a null array is ignored.
        if (object != null && tipoDocumento.equals("polyline"))
        {
            String distance = null;
            String duration;

            // Minimum spacing in metres between kept points for the "superfast" transport.
            int jumping = 150;

            try
            {
                DirectionsJSONParser parser = new DirectionsJSONParser();

                // Only the first object of the array is parsed.
                List<List<HashMap<String, String>>> routes = parser.parse(object.getJSONObject(0));

                double lat;
                double lng;

                LatLng lastLatlng = null;
                LatLng position;

                if (routes.size() > 0)
                {
                    // Each route resets both lists, so only the last route's points remain after
                    // the loop.
                    for (int i = 0; i < routes.size(); i++)
                    {
                        // Reinicia los listados de puntos
                        listaPuntos = new ArrayList<>();
                        listaPuntosLatLng = new ArrayList<>();
                        List<HashMap<String, String>> path = routes.get(i);
                        if (path.size() == 0)
                        {
                            // Si no hay puntos para esa petición
                            Toast.makeText(this, getString(R.string.route_not_available), Toast.LENGTH_SHORT).show();
                        }

                        // Empezamos a leer el documento sacando los puntos
                        for (int j = 0; j < path.size(); j++)
                        {
                            // Primera posición, la 0, tiene la distancia
                            // Segunda posición, la 1, la duración
                            // Resto, puntos
                            HashMap<String, String> point = path.get(j);
                            if (j == 0)
                            {
                                distance = point.get("distance");
                            }
                            else if (j == 1)
                            {
                                duration = point.get("duration");
                                Log.v("DEV", "duration: " + duration);
                            }
                            else
                            {
                                lat = Double.parseDouble(point.get("lat"));
                                lng = Double.parseDouble(point.get("lng"));

                                position = new LatLng(lat, lng);

                                // The first coordinate only seeds lastLatlng and is not added to
                                // the list.
                                if (j == 2)
                                {
                                    lastLatlng = position;
                                }
                                else
                                {
                                    // "superfast" keeps a point only at 150 m or more from the
                                    // last kept one. Example: points 80, 160 and 240 m along from
                                    // the seed keep only 160, since 240 is 80 m past it.
                                    if ("superfast".equals(transport) && j > 2 && lastLatlng != null)
                                    {
                                        if (distanceBeetween(lastLatlng, position) >= jumping)
                                        {
                                            listaPuntosLatLng.add(position);
                                            lastLatlng = position;
                                        }
                                    }
                                    else
                                    {
                                        listaPuntosLatLng.add(position);
                                    }
                                }
                            }
                        }
                    }
                }

                // The red polyline is drawn from the collected positions; it is not added to
                // routePolylines.
                PolylineOptions ruta = new PolylineOptions();
                ruta.color(Color.RED);
                ruta.width(5);
                for (LatLng punto : listaPuntosLatLng)
                {
                    ruta.add(new LatLng(punto.latitude, punto.longitude));
                }
                // The distance text is shown as the parser returned it.
                if (distance != null)
                {
                    tvDistance.setText(getString(R.string.distance) + " " + distance);
                }
                routePolyline = mapa.addPolyline(ruta);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A JSON error shows the same toast as a route with no points.
                Toast.makeText(this, getString(R.string.route_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Distance in whole metres between two coordinates; Location.distanceTo returns a float that
     * the cast truncates.
     */
    public int distanceBeetween(LatLng origen, LatLng destino)
    {
        Location targetLocation = new Location("");//provider name is unecessary
        targetLocation.setLatitude(origen.latitude);
        targetLocation.setLongitude(origen.longitude);
        Location targetLocation2 = new Location("");//provider name is unecessary
        targetLocation2.setLatitude(destino.latitude);
        targetLocation2.setLongitude(destino.longitude);
        return (int) targetLocation.distanceTo(targetLocation2);
    }
}
