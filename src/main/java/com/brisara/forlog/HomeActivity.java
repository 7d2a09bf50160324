/*
 * Drives the home screen: on each creation it reads the saved user and company from shared
 * preferences, checks connectivity, and synchronises a local SQLite database with a remote
 * service, then fills counters and a pie chart from the documents table. The background task it
 * runs depends on local state. A missing database starts DownloadData, which builds the tables.
 * Pending state, attachment or new-return rows are turned into the json_* fields and sent by
 * UploadAll or UploadAll2. A stored sync date earlier than today starts DownloadDoc, which
 * rebuilds documents and returns. Each AsyncTask does its network work in doInBackground and
 * touches the shared db field and the views only in onPostExecute on the main thread; some tasks
 * chain, e.g. UploadAll2 into DownloadDoc, which then restarts the activity.
 */
package com.brisara.forlog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeActivity extends AppCompatActivity {

    /**
     * Name of the private SharedPreferences file that holds id_utente, id_azienda, all_msg, name
     * and the last-sync timestamp THE_DATE; onCreate, the logout handler and the download and
     * upload tasks all open this same file by this name.
     */
    public static final String FILE_NAME = "MYFILE";
    /**
     * Database name passed to openOrCreateDatabase, getDatabasePath and deleteDatabase, so the
     * existence check, every query and the logout deletion all refer to one and the same file.
     */
    public static final String DBNAME = "DATABASE_FORLOG";
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/"+DBNAME;
    /**
     * Opened in onCreate and shared by every task; the tasks touch it only from onPostExecute, on
     * the main thread, never from doInBackground. DownloadDoc closes it just before restarting the
     * activity, so this instance should not query it after that point.
     */
    SQLiteDatabase db;
    SharedPreferences settings;
    /**
     * Filled in onCreate from documents_states and read by UploadAll and UploadAll2 in
     * doInBackground; it has to be assigned before those tasks execute, otherwise String.valueOf
     * puts the text null into the form field.
     */
    JSONArray json_states;
    Map<String,String> mappina_state;
    /**
     * Array with one slot per cursor row, filled in cursor order with one map per row before it is
     * wrapped into the JSON array above; the attachment and returns triples below follow the same
     * pattern.
     */
    Map[] mappona_state;

    JSONArray json_attachments;
    Map<String,String> mappina_attach;
    Map[] mappona_attach;

    JSONArray json_reso;
    Map<String,String> mappina_reso;
    Map[] mappona_reso;

    /**
     * Read from preferences in onCreate, where a missing id_utente yields 0. all_msg decides which
     * downloaded messages DownloadData stores: with 0 only those marked new, with 1 all of them,
     * with any other value none.
     */
    int id_utente,all_msg;
    String id_azienda;
    /**
     * GPSActive is sent as the text 1 or 0 by SendData; trace collects the lines of the
     * stack.trace file in onCreate and is posted as the message field by SendLog.
     */
    String valid_until = "1/1/1990",GPSActive,trace = "";
    String line;
    /**
     * The connectivity flags are fields that the repeated network scans only ever set to true and
     * never set back to false within this instance, so a later scan can add connectivity but not
     * remove it. toogle selects which total the COIMM view shows.
     */
    boolean database_exist,toogle=false,haveConnectedWifi,haveConnectedMobile;
    /**
     * Sum of mark over documents whose esitato equals 1, shown when the user toggles the COIMM
     * view.
     */
    double incassati = 0;
    /**
     * Sum of mark over documents whose esitato is not 1; onCreate resets both totals to 0 before
     * summing, while DownloadData adds onto whatever they already hold.
     */
    double daIncassare = 0;


    /**
     * Receiver for the local REGISTRATION_COMPLETE broadcast; it only logs, is registered in
     * onResume and is removed in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    MarshMallowPermission marshMallowPermission;
    GPSTracker gpsTracker;
    /**
     * Request code for the camera permission request made in launchActivity.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Holds the activity class asked for in launchActivity while the camera permission is still
     * missing.
     */
    private Class<?> mClss;
    /**
     * Guards registerReceiver so repeated onResume calls do not register the same receiver twice;
     * onPause clears it so the next resume registers again.
     */
    private boolean isReceiverRegistered;


    /**
     * Runs on every creation, including the restarts started by DownloadDoc and by DownloadData's
     * error path, so every step below is repeated each time the screen is rebuilt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both location request methods are called only when checkPermissionLocation returns
        // false; with the permission already present nothing is requested.
        marshMallowPermission=new MarshMallowPermission(HomeActivity.this);
        if(!marshMallowPermission.checkPermissionLocation()){
            marshMallowPermission.requestPermissionForLocation();
            marshMallowPermission.requestPermissionCoarseLocation();
        }


        // GPSActive records whether the tracker reports that a location can be obtained at this
        // moment; it is sampled once per creation and sent unchanged by SendData.
        gpsTracker = new GPSTracker(getApplicationContext());
        if(gpsTracker.canGetLocation()) {
            GPSActive = "1";
        }else{
            GPSActive = "0";
        }


        // The receiver is created here, before onResume calls registerReceiver, so it exists by
        // the time it is registered.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Registration complete");
            }
        };
        // RegistrationIntentService starts only when Play services are available; otherwise
        // checkPlayServices has shown a dialog or finished the activity and returned false.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        setContentView(R.layout.activity_home);
        // The ids read here are what every request in this class sends; with no saved login
        // id_utente is 0 and id_azienda is the empty string.
        settings  = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        id_utente = settings.getInt("id_utente", 0);
        id_azienda =settings.getString("id_azienda","");
        all_msg = settings.getInt("all_msg",0);

        // Walks every network the ConnectivityManager reports and sets a flag when a network whose
        // type name is WIFI or MOBILE, compared ignoring case, is connected; other types are
        // ignored.
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connManager.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }

        // SendData runs whenever a Wi-Fi or mobile network is connected; with neither, the device
        // report is skipped for this launch.
        if ( haveConnectedMobile||haveConnectedWifi){
            System.out.println("Entra");
            new SendData().execute();
        }


        // Installs TopExceptionHandler as the default handler for uncaught exceptions on threads
        // that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        try {
            // Reads stack.trace from the app's private files line by line into trace, adding a
            // newline after each line; a missing file throws FileNotFoundException, which the
            // catch below swallows, so nothing is sent.
            InputStream data_saved = openFileInput("stack.trace");
            BufferedReader letture = new BufferedReader(new InputStreamReader(data_saved));
            while ((line = letture.readLine()) != null) {
                trace +=  line+"\n";
            }
            System.out.println("ERROR LOG "+trace);

            // An empty file leaves trace empty and skips the upload; otherwise SendLog posts the
            // text and deletes the file when its request finishes.
            if(!trace.isEmpty()){
                ConnectivityManager connManager2 = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo2 = connManager2.getAllNetworkInfo();

                // Repeats the network scan into the same fields; because they only turn true, the
                // outcome differs from the first scan only if a network connected in between.
                for (NetworkInfo ni : netInfo2) {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (ni.isConnected())
                            haveConnectedWifi = true;
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (ni.isConnected())
                            haveConnectedMobile = true;
                }
                if ( haveConnectedMobile||haveConnectedWifi){
                    new SendLog().execute();
                }
            }


        } catch (FileNotFoundException e) {
        }catch (IOException e){
        }


        // Replaces the action bar content with the action_bar_scan layout on an orange background
        // and hides its left view; onBackPressed is also empty, so this screen offers no way back.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_scan);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFE4E00));
        ImageView indietro = findViewById(R.id.left);
        indietro.setVisibility(View.GONE);

        // The existence check has to run before openOrCreateDatabase on the next line, which would
        // create an empty file and make checkDataBase report true from then on.
        database_exist = checkDataBase();

        // Opens the file, creating it if absent; from here db is the handle every query, the
        // logout check and every task use.
        db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE,null);


        // Third scan into the same fields; the result decides below between a first download, a
        // sync, or only a toast.
        ConnectivityManager connManager3 = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo3 = connManager3.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo3) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }


        // Without a local database the tables are built by DownloadData when online; offline only
        // a toast appears and everything up to the logout button setup, counters included, is
        // skipped.
        if(!database_exist){
            if ( haveConnectedMobile||haveConnectedWifi) new DownloadData(this).execute();

            else Toast.makeText(getApplicationContext(),getString(R.string.carica_dati), Toast.LENGTH_SHORT).show();
        }else{
            // This try spans the sync decision and the whole screen fill, so any failure in either
            // lands in the catch near the end of the method.
            try {
                if ( haveConnectedMobile||haveConnectedWifi){
                    // THE_DATE holds the millisecond time of the last successful DownloadDoc;
                    // getLong returns 0 when it was never stored.
                    long data = settings.getLong("THE_DATE",0);
                    Date date = new Date(data);
                    // A first sync with no stored date, or any returns row with is_new=1, sends
                    // pending data through UploadAll2, which on success chains into DownloadDoc.
                    // queryNumEntries counts only the rows matching the given where clause.
                    if (data == 0 || DatabaseUtils.queryNumEntries(db, "returns", "is_new=1") > 0){

                        // Every row of documents_states and documents_attachments is selected, but
                        // only returns with is_new=1; the state and attachment rows are deleted
                        // locally only after the server reports success.
                        String SELECT_STATES = "SELECT * FROM documents_states";
                        Cursor STATES = db.rawQuery(SELECT_STATES, null);
                        String SELECT_ATTACHEMENTES = "SELECT * FROM documents_attachments";
                        Cursor ATTACCHEES = db.rawQuery(SELECT_ATTACHEMENTES, null);
                        String SELECT_RESO_SICURO = "SELECT * FROM returns where is_new=1";
                        Cursor RESOSICURO = db.rawQuery(SELECT_RESO_SICURO, null);
                        // Nothing is uploaded when there are no state rows and no new returns,
                        // even if documents_attachments holds rows; in this branch attachments
                        // travel only together with one of the other two.
                        if(STATES.getCount() == 0 && RESOSICURO.getCount() == 0){
                            System.out.println("VUOTO");
                        }else{
                            System.out.println("NON VUOTO");

                            // The array has exactly one slot per row and c advances once per
                            // moveToNext, so it is full when the loop ends; an empty cursor gives
                            // a zero-length array, which becomes the JSON text [].
                            mappona_state = new Map[STATES.getCount()];
                            int c = 0;
                            while (STATES.moveToNext()) {
                                mappina_state = new HashMap<>();
                                // AttributiTabelle.documentStates supplies the column index that
                                // Cursor.getString reads; every column, numeric ones included,
                                // goes into the map as a string.
                                mappina_state.put("company_id",STATES.getString(AttributiTabelle.documentStates("company_id")));
                                mappina_state.put("user_id",STATES.getString(AttributiTabelle.documentStates("user_id")));
                                mappina_state.put("border_id",STATES.getString(AttributiTabelle.documentStates("border_id")));
                                mappina_state.put("document_id",STATES.getString(AttributiTabelle.documentStates("document_id")));
                                mappina_state.put("state_id",STATES.getString(AttributiTabelle.documentStates("state_id")));
                                mappina_state.put("note",STATES.getString(AttributiTabelle.documentStates("note")));
                                mappina_state.put("date_hour",STATES.getString(AttributiTabelle.documentStates("date_hour")));
                                mappina_state.put("name",STATES.getString(AttributiTabelle.documentStates("name")));
                                mappina_state.put("td",STATES.getString(AttributiTabelle.documentStates("td")));
                                mappina_state.put("latitude",STATES.getString(AttributiTabelle.documentStates("latitude")));
                                mappina_state.put("longitude",STATES.getString(AttributiTabelle.documentStates("longitude")));
                                mappina_state.put("source",STATES.getString(AttributiTabelle.documentStates("source")));
                                mappona_state[c++] = mappina_state;
                            }

                            // Only returns with is_new=1 were selected, so mappona_reso lists just
                            // those rows.
                            mappona_reso = new Map[RESOSICURO.getCount()];
                            int d = 0;
                            while (RESOSICURO.moveToNext()) {
                                mappina_reso = new HashMap<>();
                                mappina_reso.put("company_id",RESOSICURO.getString(AttributiTabelle.reso("company_id")));
                                mappina_reso.put("user_id",RESOSICURO.getString(AttributiTabelle.reso("user_id")));
                                mappina_reso.put("barcode",RESOSICURO.getString(AttributiTabelle.reso("barcode")));
                                mappina_reso.put("order_reference",RESOSICURO.getString(AttributiTabelle.reso("order_reference")));
                                mappina_reso.put("date_hour",RESOSICURO.getString(AttributiTabelle.reso("date_hour")));
                                mappona_reso[d++] = mappina_reso;
                            }

                            // Attachment maps carry five columns; the document_state_id column of
                            // documents_attachments is not copied into them.
                            mappona_attach = new Map[ATTACCHEES.getCount()];
                            int b = 0;
                            while (ATTACCHEES.moveToNext()) {
                                mappina_attach = new HashMap<>();
                                mappina_attach.put("company_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("company_id")));
                                mappina_attach.put("user_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("user_id")));
                                mappina_attach.put("border_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("border_id")));
                                mappina_attach.put("document_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("document_id")));
                                mappina_attach.put("attached", ATTACCHEES.getString(AttributiTabelle.documentAttachements("attached")));
                                mappona_attach[b++] = mappina_attach;
                            }
                            try {
                                // new JSONArray on an object array wraps each Map as a JSON
                                // object; it throws JSONException only when its argument is not an
                                // array.
                                json_states = new JSONArray(mappona_state);
                                json_reso = new JSONArray(mappona_reso);
                                json_attachments = new JSONArray(mappona_attach);
                                Log.i("STATI => ",String.valueOf(json_states));
                                Log.i("ALLEGATI => ",String.valueOf(json_attachments));

                                // UploadAll2 reads the three json_* fields on its background
                                // thread; they are assigned above, before execute, so the task
                                // sees the finished arrays.
                                new UploadAll2(this).execute();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                    else {
                        // Both dates are formatted as dd/MM/yyyy and parsed back, which drops the
                        // time of day so only the calendar day counts: a stored 23:50 yesterday
                        // against 00:10 now gives now2 after date2 and starts DownloadDoc, while
                        // 08:00 and 17:00 on one day compare equal and fall to the upload branch.
                        try {
                            Date now = new Date();
                            System.out.println("NOW => "+now);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            Date now2 = sdf.parse(sdf.format(now));
                            Date date2 = sdf.parse(sdf.format(date));
                            if(now2.after(date2)) {
                                // On a new day only DownloadDoc runs in this branch; it rewrites
                                // documents and returns and leaves documents_states and
                                // documents_attachments as they are.
                                new DownloadDoc().execute();
                                System.out.println("NUOVA DATA");
                            }else {
                                // Same day: the same three queries and row mapping as the
                                // first-sync branch feed UploadAll, which, unlike UploadAll2, does
                                // not go on to DownloadDoc.
                                System.out.println("STESSA DATA");

                                // Seleziona gli stati che ancora non hanno info
                                String SELECT_STATES = "SELECT * FROM documents_states";
                                Cursor STATES = db.rawQuery(SELECT_STATES, null);
                                String SELECT_ATTACHEMENTES = "SELECT * FROM documents_attachments";
                                Cursor ATTACCHEES = db.rawQuery(SELECT_ATTACHEMENTES, null);
                                String SELECT_RESO_SICURO = "SELECT * FROM returns where is_new=1";
                                Cursor RESOSICURO = db.rawQuery(SELECT_RESO_SICURO, null);
                                if(STATES.getCount() == 0 && RESOSICURO.getCount() == 0){
                                    System.out.println("VUOTO");
                                }else{
                                    System.out.println("NON VUOTO");

                                    // Built with the same one-map-per-row scheme as above; the
                                    // index counters c, d and b start again at 0 in this block.
                                    mappona_state = new Map[STATES.getCount()];
                                    int c = 0;
                                    while (STATES.moveToNext()) {
                                        mappina_state = new HashMap<>();
                                        mappina_state.put("company_id",STATES.getString(AttributiTabelle.documentStates("company_id")));
                                        mappina_state.put("user_id",STATES.getString(AttributiTabelle.documentStates("user_id")));
                                        mappina_state.put("border_id",STATES.getString(AttributiTabelle.documentStates("border_id")));
                                        mappina_state.put("document_id",STATES.getString(AttributiTabelle.documentStates("document_id")));
                                        mappina_state.put("state_id",STATES.getString(AttributiTabelle.documentStates("state_id")));
                                        mappina_state.put("note",STATES.getString(AttributiTabelle.documentStates("note")));
                                        mappina_state.put("date_hour",STATES.getString(AttributiTabelle.documentStates("date_hour")));
                                        mappina_state.put("name",STATES.getString(AttributiTabelle.documentStates("name")));
                                        mappina_state.put("td",STATES.getString(AttributiTabelle.documentStates("td")));
                                        mappina_state.put("latitude",STATES.getString(AttributiTabelle.documentStates("latitude")));
                                        mappina_state.put("longitude",STATES.getString(AttributiTabelle.documentStates("longitude")));
                                        mappina_state.put("source",STATES.getString(AttributiTabelle.documentStates("source")));
                                        mappona_state[c++] = mappina_state;
                                    }

                                    mappona_reso = new Map[RESOSICURO.getCount()];
                                    int d = 0;
                                    while (RESOSICURO.moveToNext()) {
                                        mappina_reso = new HashMap<>();
                                        mappina_reso.put("company_id",RESOSICURO.getString(AttributiTabelle.reso("company_id")));
                                        mappina_reso.put("user_id",RESOSICURO.getString(AttributiTabelle.reso("user_id")));
                                        mappina_reso.put("barcode",RESOSICURO.getString(AttributiTabelle.reso("barcode")));
                                        mappina_reso.put("order_reference",RESOSICURO.getString(AttributiTabelle.reso("order_reference")));
                                        mappina_reso.put("date_hour",RESOSICURO.getString(AttributiTabelle.reso("date_hour")));
                                        mappona_reso[d++] = mappina_reso;
                                    }

                                    mappona_attach = new Map[ATTACCHEES.getCount()];
                                    int b = 0;
                                    while (ATTACCHEES.moveToNext()) {
                                        mappina_attach = new HashMap<>();
                                        mappina_attach.put("company_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("company_id")));
                                        mappina_attach.put("user_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("user_id")));
                                        mappina_attach.put("border_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("border_id")));
                                        mappina_attach.put("document_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("document_id")));
                                        mappina_attach.put("attached", ATTACCHEES.getString(AttributiTabelle.documentAttachements("attached")));
                                        mappona_attach[b++] = mappina_attach;
                                    }
                                    try {
                                        json_states = new JSONArray(mappona_state);
                                        json_reso = new JSONArray(mappona_reso);
                                        json_attachments = new JSONArray(mappona_attach);
                                        Log.i("STATI => ",String.valueOf(json_states));
                                        Log.i("ALLEGATI => ",String.valueOf(json_attachments));
                                        new UploadAll(this).execute();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }


                            }
                        } catch (ParseException h) {
                            h.printStackTrace();
                        }
                    }

                }else Toast.makeText(getApplicationContext(),getString(R.string.carica_dati),Toast.LENGTH_SHORT).show();

            // From here the screen is filled from the local tables; any sync task started above
            // runs asynchronously, so these counts reflect the database as it was before that task
            // finishes.
            TextView autista = findViewById(R.id.nomeAutista);
            autista.setText(settings.getString("name",""));

            String TOTALI = "SELECT * FROM documents";
            Cursor totali = db.rawQuery(TOTALI,null);


            // esitato is declared int(255) and so has INTEGER affinity, which makes SQLite convert
            // the literal '0' to a number before comparing. The five queries split documents by
            // esitato as: not 0, exactly 1, exactly 0, not 1, plus all rows.
            String PRESE = "SELECT * FROM documents where esitato <> '0'";
            Cursor eff = db.rawQuery(PRESE,null);

            String PRESEe = "SELECT * FROM documents where esitato = '1'";
            Cursor effNEw = db.rawQuery(PRESEe,null);

            String da_PRESE = "SELECT * FROM documents where esitato='0'";
            Cursor da_eff = db.rawQuery(da_PRESE,null);

            String da_PRESEa = "SELECT * FROM documents where esitato <> '1'";
            Cursor da_effNEW = db.rawQuery(da_PRESEa,null);

            // Rows with isNew equal to 1 feed the PIMM counter.
            String nuove = "SELECT * FROM documents WHERE isNew='1'";
            Cursor prese_consegne_accettare = db.rawQuery(nuove,null);
            double contra = 0;

            // Both totals restart at 0 each time onCreate reaches this point, so a rebuilt screen
            // does not add onto the previous sums.
            incassati = 0;
            daIncassare = 0;

            while(da_eff.moveToNext()){
                contra = contra + Double.parseDouble(da_eff.getString(AttributiTabelle.documenti("mark")));
            }

            // daIncassare sums mark over rows whose esitato is not 1 and incassati over rows equal
            // to 1: with marks 10.50 (esitato 1), 4.00 (esitato 0) and 2.25 (esitato 2) incassati
            // is 10.50 and daIncassare 6.25. parseDouble throws on a null or non-numeric mark,
            // which the outer catch receives.
            while (da_effNEW.moveToNext()){
                daIncassare = daIncassare + Double.parseDouble(da_effNEW.getString(AttributiTabelle.documenti("mark")));
                System.out.println("DA INCASSARE 1 => "+daIncassare);
            }

            while(effNEw.moveToNext()){
                incassati = incassati + Double.parseDouble(effNEw.getString(AttributiTabelle.documenti("mark")));
            }


            String todo_state = "SELECT * FROM documents_states";
            Cursor todo_states = db.rawQuery(todo_state, null);
            String todo_atta = "SELECT * FROM documents_attachments";
            Cursor todo_attach = db.rawQuery(todo_atta, null);


            // Counts unread messages for the MIMM view; the cursor is closed as soon as its count
            // is read.
            String message = "SELECT * FROM messages where is_new=1";
            Cursor msg = db.rawQuery(message,null);
            TextView mess = findViewById(R.id.MIMM);
            mess.setText(""+msg.getCount());
            msg.close();

            TextView prese = findViewById(R.id.PIMM);
            TextView consegne = findViewById(R.id.CIMM);
            TextView mark = findViewById(R.id.COIMM);

            // Slice colours come from the colors integer-array resource.
            int[] colori = getResources().getIntArray(R.array.colors);

            PieChart pieChart = findViewById(R.id.chart);

            ArrayList<Entry> entries = new ArrayList<>();
            // The first slice is the number of documents with esitato other than 0, the second
            // those with esitato 0, at x-index 0 and 1 to match the two labels; with 3 and 1 rows,
            // percent mode shows 75 and 25.
            entries.add(new Entry(eff.getCount(), 0));
            entries.add(new Entry(da_eff.getCount(), 1));

            PieDataSet dataset = new PieDataSet(entries, "");

            ArrayList<String> labels = new ArrayList<String>();
            labels.add("Effettuate");
            labels.add("Da Effettuare");


            PieData data = new PieData(labels, dataset); // initialize Piedata
            dataset.setColors(colori);
            data.setValueTextSize(15f);
            pieChart.setCenterTextSize(18f);

            // Percent mode makes slices show their share of the total instead of raw counts;
            // MyValueFormatter, set below, formats those values.
            pieChart.setUsePercentValues(true);
            pieChart.setDescription("");

            pieChart.setData(data);
            pieChart.getLegend().setEnabled(false);
            pieChart.animateY(2500);
            pieChart.setCenterTextColor(Color.rgb(58, 58, 58));

            dataset.setValueFormatter(new MyValueFormatter());

            // The centre text depends on whether documents has any rows at all, not on the two
            // slice counts.
            if(totali.getCount() == 0) pieChart.setCenterText("NESSUNA PRESA\nO\nSPEDIZIONE");
            else pieChart.setCenterText("PRESE\nE\nSPEDIZIONI");

            String SELECT_RESO = "SELECT * FROM returns";

            Cursor returns = db.rawQuery(SELECT_RESO,null);

            // PIMM shows new documents, CIMM those with esitato 0, and COIMM the to-collect total
            // with two decimals after a euro sign; String.format uses the default locale, so the
            // decimal separator can be a comma.
            prese.setText(String.valueOf(prese_consegne_accettare.getCount()));
            consegne.setText(String.valueOf(da_eff.getCount()));
            mark.setText("\u20AC " +String.format("%.2f",daIncassare));

            Button resoSicuro = findViewById(R.id.resoSicuroButton);
            // The button shows the number of all returns rows, new or not.
            resoSicuro.setText(""+returns.getCount());
            returns.close();
            totali.close();
            prese_consegne_accettare.close();


        }catch (Exception p){
            System.out.println("QUI 1");

            System.out.println("Exception => "+p);
            db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE,null);

          ConnectivityManager connManager4 = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo4 = connManager4.getAllNetworkInfo();

            for (NetworkInfo ni : netInfo4) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }

            if ( haveConnectedMobile||haveConnectedWifi) new UploadAll(this).execute();

            else Toast.makeText(getApplicationContext(),getString(R.string.carica_dati), Toast.LENGTH_SHORT).show();
        }
        }


        // The logout button is made visible whether or not the database existed, since its setup
        // sits outside the branches above.
        Button logoutB = findViewById(R.id.logout);
        logoutB.setVisibility(View.VISIBLE);
        logoutB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UNION ALL concatenates the ids of all state rows, all attachment rows and
                // returns with is_new=1, so getCount is the total waiting for upload; 2 states, 0
                // attachments and 1 new return give 3 and block logout.
                String controlloStati = "SELECT id FROM documents_states UNION ALL SELECT id FROM documents_attachments UNION ALL SELECT id FROM returns WHERE is_new=1";
                Cursor controlloStati2 = db.rawQuery(controlloStati, null);
                if(controlloStati2.getCount() == 0 ){
                // Deleting the database file discards every local table, so the next onCreate
                // finds no database and, when online, runs DownloadData.
                getApplicationContext().deleteDatabase(DBNAME);

                // Only id_utente and id_azienda are reset; name, all_msg and THE_DATE stay in the
                // preferences file.
                SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("id_utente",0);
                editor.putString("id_azienda","");
                editor.commit();

                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivity(intent);}
                else{
                    // On Lollipop and later the dialog uses the Material alert theme; the Ok
                    // button's handler is empty, so pressing it only closes the dialog and the
                    // pending rows stay untouched.
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(HomeActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(HomeActivity.this);
                    }
                    builder.setTitle("Logout")
                            .setMessage("Sono presenti esitazioni non ancora sincronizzate,prima di effettuare il logout sincronizza i tuoi dati!")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration goes through registerReceiver so the isReceiverRegistered flag prevents a
        // duplicate when the activity resumes repeatedly.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause and clears the flag so the following onResume registers
        // the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    private void registerReceiver(){
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }
    private boolean checkPlayServices() {
        // Returns true only when isGooglePlayServicesAvailable reports SUCCESS. A user-resolvable
        // problem shows the Play services error dialog with request code 9000; any other problem
        // logs and finishes the activity. Both failure cases return false, so onCreate skips
        // RegistrationIntentService.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }



    /**
     * Empty override: the back key does nothing on this screen and does not finish the activity.
     */
    @Override
    public void onBackPressed() {
    }

    public void go(View v) {
        Intent list = new Intent(getApplicationContext(), AllDataActivity.class);
        startActivity(list);
    }

    /**
     * Goes through launchActivity, so the scanner opens directly only when the camera permission
     * is already granted.
     */
    public void scanbar(View v){
        launchActivity(FullScannerActivity.class);
    }

    /**
     * Flips COIMM between the collected and the to-collect total and updates the CO label to
     * match; toogle starts false, so the first tap shows incassati, e.g. € 10.50, and the next tap
     * returns to daIncassare.
     */
    public void change(View v){
        TextView impo = findViewById(R.id.COIMM);
        TextView co = findViewById(R.id.CO);
        if(!toogle){
            impo.setText("\u20AC " +String.format("%.2f",incassati));
            co.setText("Contrassegni"+" "+"incassati");
            toogle = true;
        }else{
            impo.setText("\u20AC " +String.format("%.2f",daIncassare));
            co.setText("Contrassegni"+" "+"da"+" "+"incassare");
            toogle =false;
        }

    }

    public void prese_consegne_accettare(View v){
        Intent nuove = new Intent(getApplicationContext(), NewDataActivity.class);
        startActivity(nuove);
    }

    public void resoSicuro(View v){
        Intent resoSicuro = new Intent(getApplicationContext(),ResoSicuroActivity.class);
        startActivity(resoSicuro);
    }

    /**
     * Returns true when the database file can be opened read-only; a missing file makes
     * openDatabase throw SQLiteException, leaving checkDB null. The handle is closed at once
     * because only whether it opened matters.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = getDatabasePath(DBNAME).getPath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
        } catch (SQLiteException e) {
        }
        return checkDB != null;
    }

    public void prese_consegne_totali(View v){
        Intent allData = new Intent(getApplicationContext(), ToDoActivity.class);
        startActivity(allData);
    }

    public void messaggi(View v){
        Intent msg = new Intent(getApplicationContext(), MessageNewActivity.class);
        startActivity(msg);
    }

    public void contrassegni(View v){
        Intent marker = new Intent(getApplicationContext(), MarkerActivity.class);
        startActivity(marker);
    }

    /**
     * Without the camera permission the target class is stored in mClss and the permission is
     * requested with code ZXING_CAMERA_PERMISSION, and nothing is started; with the permission
     * granted the activity starts straight away.
     */
    public void launchActivity(Class<?> clss) {
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(HomeActivity.this, clss);
            startActivity(intent);
        }
    }

    /**
     * Builds a form-encoded body: each name and value is URL-encoded as UTF-8, pairs are joined
     * with & and no leading separator is written. Pairs (a, "x y") and (b, "1&2") give
     * a=x+y&b=1%262; an empty list gives an empty string.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Posts the user and company ids, device model, brand, SDK level and serial, a fixed version
     * label and the GPS flag; the reply is parsed and only printed, so nothing on screen depends
     * on it.
     */
    class SendData extends AsyncTask<Void,Void,Void> {

        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://backend.example/forlog/services/push_notifications/gcm_start.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);
                parametri.add(new BasicNameValuePair("user_id",String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("company_id",id_azienda));
                parametri.add(new BasicNameValuePair("model",String.valueOf(Build.MODEL)));
                parametri.add(new BasicNameValuePair("brand",String.valueOf(Build.BRAND)));
                parametri.add(new BasicNameValuePair("sdk",String.valueOf(Build.VERSION.SDK)));
                parametri.add(new BasicNameValuePair("serial",String.valueOf(Build.SERIAL)));
                parametri.add(new BasicNameValuePair("versionCode","V.1.0.22022018.NT"));
                parametri.add(new BasicNameValuePair("GPSActive",GPSActive));

                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String line = null;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                // The whole body, joined with newlines, is parsed as one JSON object; a reply that
                // is not JSON throws JSONException, which is only printed.
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("INFO => "+finalResult);
            } catch (ClientProtocolException e1) {
                Log.d("1HTTPCLIENT", e1.getLocalizedMessage());
            } catch (IOException e2) {
                Log.d("2HTTPCLIENT", e2.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {System.out.println("DOPO");}

    }

    /**
     * Posts the collected crash trace together with the user and company ids; the reply is only
     * printed.
     */
    class SendLog extends AsyncTask<Void,Void,Void> {

        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://backend.example/forlog/services/application/log_error.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);
                parametri.add(new BasicNameValuePair("id_utente",String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda",id_azienda));
                parametri.add(new BasicNameValuePair("message",trace));

                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String line = null;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("LOG => "+finalResult);
            } catch (ClientProtocolException e1) {
                Log.d("1HTTPCLIENT", e1.getLocalizedMessage());
            } catch (IOException e2) {
                Log.d("2HTTPCLIENT", e2.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground returns, which it does even when the request failed
            // because every exception there is caught, so the trace file is deleted in either
            // case.
            deleteFile("stack.trace");
        }

    }

    /**
     * Refreshes documents and returns from the full download endpoint and leaves the other local
     * tables untouched; on success it stores the current time in THE_DATE and restarts
     * HomeActivity.
     */
    class DownloadDoc extends AsyncTask<Void,Void,Void> {
        JSONArray DOCUMENTS,RESO;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        ProgressDialog pDialog;


        /**
         * A non-cancelable progress dialog is shown on the main thread before the request and
         * stays up until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(HomeActivity.this);
            pDialog.setMessage("Caricamento");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                // Uses the same endpoint and parameters as DownloadData, but onPostExecute keeps
                // only the documents and returns parts of the reply.
                HttpPost post = new HttpPost("https://backend.example/forlog/services/application/download_all_test.php");

                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String line = null;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                JSONObject log = finalResult.getJSONObject("log");
                // log.success is cast to String before parsing, so the reply must carry it as
                // text; "1" parses to 1. success stays 0 when any earlier step fails, and then
                // onPostExecute changes nothing but the dialog.
                success = Integer.parseInt((String) log.get("success"));


            } catch (ClientProtocolException e1) {
                Log.d("1HTTPCLIENT", e1.getLocalizedMessage());
            } catch (IOException e2) {
                Log.d("2HTTPCLIENT", e2.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            System.out.print("Download");
            try {

                if (success == 1) {
                    //STRUTTURA TABELLA returns
                    db.execSQL("DROP TABLE IF EXISTS 'documents'");
                    // documents and returns are dropped before being recreated, so the inserts
                    // below replace the local rows instead of adding to them; returns rows marked
                    // is_new=1 go with the rest.
                    db.execSQL("DROP TABLE IF EXISTS 'returns'");
                    // SQLite does not enforce the sizes in VARCHAR(255) or int(255): int(...)
                    // gives INTEGER affinity and VARCHAR gives TEXT. id INTEGER PRIMARY KEY makes
                    // id the rowid, so two returns with the same id cannot both be inserted.
                    String CREATE_RESO = "CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));";
                    db.execSQL(CREATE_RESO);

                    //INSERIMENTO TABELLA returns
                    RESO = finalResult.getJSONObject("data").getJSONArray("returns");
                    int count_returns = RESO.length();
                    for (int c = 0; c < count_returns; c++) {
                        // Each statement is built by concatenation: text values have every single
                        // quote doubled, so it's is written 'it''s', and numeric fields pass
                        // through Integer.parseInt first, so an id of "42" becomes '42'.
                        // Downloaded returns get is_new 0, so onCreate does not upload them again.
                        String INSERT_RESO = "INSERT INTO returns VALUES('" + Integer.parseInt(RESO.getJSONObject(c).getString("id")) + "','" + RESO.getJSONObject(c).getString("company_id").replace("'", "''") + "','" + Integer.parseInt(RESO.getJSONObject(c).getString("user_id")) + "',";
                        INSERT_RESO += "'" + RESO.getJSONObject(c).getString("barcode").replace("'", "''") + "','" + RESO.getJSONObject(c).getString("order_reference").replace("'", "''") + "','" + RESO.getJSONObject(c).getString("date_hour").replace("'", "''") + "','0');";
                        db.execSQL(INSERT_RESO);
                    }

                    //STRUTTURA TABELLA DOCUMENTS
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS += "sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS += "phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";
                    db.execSQL(CREATE_DOCUMENTS);




                    // hasDocuments is turned into text and parsed, so both 0 and "0" skip the
                    // inserts; in that case documents stays empty after the drop above.
                    if (Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString()) != 0) {
                        //INSERIMENTO TABELLA DOCUMENTS
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");
                        int count_document = DOCUMENTS.length();

                        for (int i = 0; i < count_document; i++) {
                            // Values are written in the column order of CREATE_DOCUMENTS, 37 in
                            // all, since the INSERT names no columns; adding or moving a column
                            // means changing the CREATE string and this statement together, or
                            // execSQL rejects the row count.
                            String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id")) + "','" + DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("company_id").replace("'", "''") + "',";
                            INSERT_DOCUMENTS += "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id")) + "','" + DOCUMENTS.getJSONObject(i).getString("reference").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'", "''") + "',";
                            INSERT_DOCUMENTS += "'" + DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'", "''") + "',";
                            INSERT_DOCUMENTS += "'" + DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'", "''") + "',";
                            INSERT_DOCUMENTS += "'" + DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("phone").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'", "''") + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package")) + "',";
                            INSERT_DOCUMENTS += "'" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet")) + "','" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark")) + "','" + DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'", "''") + "',";
                            INSERT_DOCUMENTS += "'" + DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("note").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("name").replace("'", "''") + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position")) + "',";
                            INSERT_DOCUMENTS += "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato")) + "','" + DOCUMENTS.getJSONObject(i).getString("grouping").replace("'", "''") + "');";
                            db.execSQL(INSERT_DOCUMENTS);
                        }


                    }

                    System.out.println("SUCCESS DOWNLOAD ALL");
                    // The current time goes into THE_DATE, so a later onCreate on the same day
                    // compares equal and takes the upload branch instead of downloading again.
                    SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    Date date = new Date();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("THE_DATE", date.getTime()).apply();
                    editor.commit();

                    // db is closed before the restart; the new HomeActivity opens its own handle
                    // in onCreate and finds the stored date equal to today.
                    db.close();
                    if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                    Intent ricarica = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(ricarica);
                }
                pDialog.dismiss();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        }

    /**
     * Initial load used when no database file existed, and as the fallback when an upload reply
     * cannot be read. It creates and fills returns, states, companies, documents and messages,
     * creates the empty pending tables, then fills the home screen itself without restarting.
     */
    class DownloadData extends AsyncTask<Void,Void,Void> {

        JSONObject COMPANY,USERS;
        JSONArray STATES,MESSAGE,DOCUMENTS,RESO;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        ProgressDialog pDialog;
        HomeActivity toUse;

        public DownloadData(HomeActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(HomeActivity.this);
            pDialog.setMessage(getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://backend.example/forlog/services/application/download_all_test.php");

                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String line = null;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                JSONObject log = finalResult.getJSONObject("log");
                // Parsed the same way as in DownloadDoc: log.success must be text, and success
                // stays 0 when any step fails.
                success = Integer.parseInt((String) log.get("success"));

            } catch (ClientProtocolException e1) {
                Log.d("1HTTPCLIENT", e1.getLocalizedMessage());
            } catch (IOException e2) {
                Log.d("2HTTPCLIENT", e2.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Only success 1 touches the database; any other value shows the not_success toast
                // and nothing more.
                if (success == 1) {
                    System.out.println("DOWNLOAD TEST => "+finalResult.getJSONObject("data").getJSONArray("returns"));

                    //STRUTTURA TABELLA returns
                    String CREATE_RESO = "CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));";
                    // CREATE TABLE IF NOT EXISTS keeps existing tables and rows, unlike
                    // DownloadDoc, so a returns id already stored makes its insert throw, which
                    // the catch at the end turns into a restart of the activity.
                    db.execSQL(CREATE_RESO);

                    //INSERIMENTO TABELLA returns
                    RESO = finalResult.getJSONObject("data").getJSONArray("returns");
                    int count_returns = RESO.length();
                    for (int c = 0; c < count_returns; c++) {
                        String INSERT_RESO = "INSERT INTO returns VALUES('"+Integer.parseInt(RESO.getJSONObject(c).getString("id"))+"','"+RESO.getJSONObject(c).getString("company_id").replace("'","''")+"','"+Integer.parseInt(RESO.getJSONObject(c).getString("user_id"))+"',";
                        INSERT_RESO += "'"+RESO.getJSONObject(c).getString("barcode").replace("'","''")+"','"+RESO.getJSONObject(c).getString("order_reference").replace("'","''")+"','"+RESO.getJSONObject(c).getString("date_hour").replace("'","''")+"','0');";
                        db.execSQL(INSERT_RESO);
                    }



                    //STRUTTURA TABELLA STATES
                    String CREATE_STATES = "CREATE TABLE IF NOT EXISTS states(id INTEGER PRIMARY KEY, company_id VARCHAR(255), document VARCHAR(255), type_of_operation VARCHAR(255), description VARCHAR(255), sorting int(255));";
                    // states holds the state definitions with a sorting column; rows are inserted
                    // only when hasStates is non-zero.
                    db.execSQL(CREATE_STATES);

                    if (Integer.parseInt(finalResult.getJSONObject("data").get("hasStates").toString())!= 0) {
                        //INSERIMENTO TABELLA STATES
                        STATES = finalResult.getJSONObject("data").getJSONArray("states");
                        int count_states = STATES.length();
                        for (int i = 0; i < count_states; i++) {
                            String INSERT_STATES = "INSERT INTO states VALUES('"+Integer.parseInt(STATES.getJSONObject(i).getString("id"))+"','"+STATES.getJSONObject(i).getString("company_id").replace("'","''")+"','"+STATES.getJSONObject(i).getString("document").replace("'","''")+"',";
                            INSERT_STATES += "'"+STATES.getJSONObject(i).getString("type_of_operation").replace("'","''")+"','"+STATES.getJSONObject(i).getString("description").replace("'","''")+"','"+Integer.parseInt(STATES.getJSONObject(i).getString("sorting"))+"');";
                            db.execSQL(INSERT_STATES);
                        }
                    }

                    //STRUTTURA TABELLA COMPANIES
                    String CREATE_COMPANY = "CREATE TABLE IF NOT EXISTS companies(id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), operative_email VARCHAR(255), maintenance_email VARCHAR(255), user_code VARCHAR(255), logo LONGCHART, users_limit int(255),fdt int(255),ttd int(255),description_UM_doc VARCHAR(255),note_doc VARCHAR(255),banned int(255));";
                    // logo is declared LONGCHART; because that type name contains CHAR, SQLite
                    // gives the column TEXT affinity. companies.id is a text primary key, so one
                    // row per company id.
                    db.execSQL(CREATE_COMPANY);

                    //INSERIMENTO TABELLA COMPANIES
                    COMPANY = finalResult.getJSONObject("data").getJSONObject("company");
                    // A single company object is inserted as twelve values in the column order of
                    // CREATE_COMPANY.
                    String INSERT_COMPANY = "INSERT INTO companies VALUES('"+COMPANY.getString("id").replace("'","''")+"','"+COMPANY.getString("name").replace("'","''")+"','"+COMPANY.getString("operative_email").replace("'","''")+"',";
                    INSERT_COMPANY += "'"+COMPANY.getString("maintenance_email").replace("'","''")+"','"+COMPANY.getString("user_code").replace("'","''")+"','"+COMPANY.getString("logo").replace("'","''")+"','"+Integer.parseInt(COMPANY.getString("users_limit"))+"','"+Integer.parseInt(COMPANY.getString("fdt"))+"',";
                    INSERT_COMPANY += "'"+Integer.parseInt(COMPANY.getString("ttd"))+"','"+COMPANY.getString("description_UM_doc").replace("'","''")+"','"+COMPANY.getString("note_doc").replace("'","''")+"','"+Integer.parseInt(COMPANY.getString("banned"))+"');";
                    db.execSQL(INSERT_COMPANY);


                    //STRUTTURA TABELLA DOCUMENTS
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS += "sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS += "phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";
                    db.execSQL(CREATE_DOCUMENTS);



                    if (Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString()) != 0) {
                        //INSERIMENTO TABELLA DOCUMENTS
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");
                        int count_document = DOCUMENTS.length();

                        for(int i = 0;i<count_document;i++){
                            String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id"))+"','"+ DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'","''")+"','"+ DOCUMENTS.getJSONObject(i).getString("company_id").replace("'","''")+"',";
                            INSERT_DOCUMENTS += "'"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id"))+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id"))+"','"+ DOCUMENTS.getJSONObject(i).getString("reference").replace("'","''")+"','"+ DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'","''")+"','"+ DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'","''")+"',";
                            INSERT_DOCUMENTS += "'"+ DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'","''")+"',";
                            INSERT_DOCUMENTS += "'"+ DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'","''")+"',";
                            INSERT_DOCUMENTS += "'"+DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'","''")+"','"+ DOCUMENTS.getJSONObject(i).getString("phone").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'","''")+"','"+ Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package"))+"',";
                            INSERT_DOCUMENTS += "'"+Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM"))+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet"))+"','"+Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark"))+"','"+ DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'","''")+"',";
                            INSERT_DOCUMENTS += "'"+DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("note").replace("'","''")+"','"+ DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'","''")+"','"+DOCUMENTS.getJSONObject(i).getString("name").replace("'","''")+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position"))+"',";
                            INSERT_DOCUMENTS += "'"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew"))+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit"))+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato"))+"','"+DOCUMENTS.getJSONObject(i).getString("grouping").replace("'","''")+"');";
                            db.execSQL(INSERT_DOCUMENTS);
                        }


                    }



                    //STRUTTURA TABELLA MESSAGES
                    String CREATE_MESSAGE = "CREATE TABLE IF NOT EXISTS messages (id  int(255), sender_user_id int(255), sender_company_id VARCHAR(255), recipient_user_id int(255), recipient_company_id VARCHAR(255), date DATETIME,text VARCHAR(255) ,is_new tinyint(1),milliseconds int(255));";
                    // messages.id is not a primary key, so repeated ids are accepted; is_new feeds
                    // the unread counter shown in MIMM.
                    db.execSQL(CREATE_MESSAGE);

                    if (Integer.parseInt(finalResult.getJSONObject("data").get("hasMessages").toString())!=0) {
                        //INSERIMENTO TABELLA MESSAGES
                        MESSAGE = finalResult.getJSONObject("data").getJSONArray("messages");
                        int count_message = MESSAGE.length();
                        for (int i = 0; i < count_message; i++) {
                            // all_msg is checked per message: with 0 a message whose is_new is 0
                            // is skipped and one with 1 is stored, with 1 every message is stored,
                            // and any other value stores none because the switch has no default.
                            switch (all_msg){
                                case 0:
                                    if (Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) == 1) {
                                        String INSERT_MESSAGE_NEW = "INSERT INTO messages VALUES('" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("id")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("sender_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("sender_company_id").replace("'", "''") + "',";
                                        INSERT_MESSAGE_NEW += "'" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("recipient_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("recipient_company_id").replace("'", "''") + "','" + MESSAGE.getJSONObject(i).getString("date").replace("'", "''") + "','" + MESSAGE.getJSONObject(i).getString("text").replace("'", "''") + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("milliseconds")) + "');";
                                        db.execSQL(INSERT_MESSAGE_NEW);
                                    }
                                    break;
                                case 1:
                                    String INSERT_MESSAGE_ALL = "INSERT INTO messages VALUES('" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("id")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("sender_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("sender_company_id").replace("'", "''") + "',";
                                    INSERT_MESSAGE_ALL += "'" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("recipient_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("recipient_company_id").replace("'", "''") + "','" + MESSAGE.getJSONObject(i).getString("date").replace("'", "''") + "','" + MESSAGE.getJSONObject(i).getString("text").replace("'", "''") + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("milliseconds")) + "');";
                                    db.execSQL(INSERT_MESSAGE_ALL);
                                    break;
                            }
                        }
                    }

                    // From here the screen is filled much as in onCreate from the freshly stored
                    // rows, except that daIncassare and incassati are added onto their current
                    // values instead of being reset first.
                    TextView autista = findViewById(R.id.nomeAutista);autista.setText(settings.getString("name",""));
                    String TOTALI = "SELECT * FROM documents";
                    Cursor totali = db.rawQuery(TOTALI,null);


                    String nuove = "SELECT * FROM documents WHERE isNew='1'";
                    Cursor prese_consegne_accettare = db.rawQuery(nuove,null);

                    String PRESE = "SELECT * FROM documents where esitato <> '0'";
                    Cursor eff = db.rawQuery(PRESE,null);

                    String PRESEa = "SELECT * FROM documents where esitato = '1'";
                    Cursor effNEW = db.rawQuery(PRESEa,null);

                    String da_PRESE = "SELECT * FROM documents where esitato='0'";
                    Cursor da_eff = db.rawQuery(da_PRESE,null);

                    String da_PRESEa = "SELECT * FROM documents where esitato <> '1'";
                    Cursor da_effNEW = db.rawQuery(da_PRESEa,null);

                    double contra = 0;
                    while(da_eff.moveToNext()){
                        contra = contra + Double.parseDouble(da_eff.getString(AttributiTabelle.documenti("mark")));
                    }


                    while (da_effNEW.moveToNext()){
                        daIncassare = daIncassare + Double.parseDouble(da_effNEW.getString(AttributiTabelle.documenti("mark")));
                        System.out.println("DA INCASSARE 2 => "+daIncassare);
                    }

                    while(effNEW.moveToNext()){
                        incassati = incassati + Double.parseDouble(effNEW.getString(AttributiTabelle.documenti("mark")));
                    }

                    String message = "SELECT * FROM messages where is_new=1";
                    Cursor msg = db.rawQuery(message,null);

                    String SELECT_RESO = "SELECT * FROM returns";
                    Cursor returns = db.rawQuery(SELECT_RESO,null);
                    Button resoSicuro = findViewById(R.id.resoSicuroButton);
                    resoSicuro.setText(""+returns.getCount());
                    returns.close();


                    TextView mess = findViewById(R.id.MIMM);mess.setText(""+msg.getCount());
                    msg.close();

                    TextView prese = findViewById(R.id.PIMM);
                    TextView consegne = findViewById(R.id.CIMM);
                    TextView mark = findViewById(R.id.COIMM);

                    int[] colori = getResources().getIntArray(R.array.colors);

                    PieChart pieChart = findViewById(R.id.chart);

                    ArrayList<Entry> entries = new ArrayList<>();
                    entries.add(new Entry(eff.getCount(), 0));
                    entries.add(new Entry(da_eff.getCount(), 1));

                    PieDataSet dataset = new PieDataSet(entries, "");

                    ArrayList<String> labels = new ArrayList<String>();
                    labels.add("Effettuate");
                    labels.add("Da Effettuare");


                    PieData data = new PieData(labels, dataset); // initialize Piedata
                    dataset.setColors(colori);
                    data.setValueTextSize(15f);
                    pieChart.setCenterTextSize(18f);
                    pieChart.setCenterTextColor(Color.rgb(58, 58, 58));
                    pieChart.setUsePercentValues(true);
                    pieChart.setDescription("");

                    pieChart.setData(data);
                    pieChart.getLegend().setEnabled(false);
                    pieChart.animateY(2500);

                    dataset.setValueFormatter(new MyValueFormatter());
                    // The centre text follows the server's hasDocuments flag, where onCreate uses
                    // the row count of documents.
                    if(Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString()) == 0) pieChart.setCenterText("NESSUNA PRESA\nO\nSPEDIZIONE");
                    else pieChart.setCenterText("PRESE\nE\nSPEDIZIONI");



                    prese.setText(String.valueOf(prese_consegne_accettare.getCount()));
                    consegne.setText(String.valueOf(da_eff.getCount()));
                    mark.setText("\u20AC " +String.format("%.2f",daIncassare));


                    //STRUTTURA TABELLA DOCUMENTS_STATES
                    String CREATE_DOCUMENTS_STATES = "CREATE TABLE IF NOT EXISTS documents_states(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), border_id int(255),document_id int(255), state_id int(255), note VARCHAR(255),date_hour DATETIME, name VARCHAR(255), td LONGTEXT, latitude VARCHAR(255), longitude VARCHAR(255), source VARCHAR(255));";
                    // documents_states and documents_attachments are created here empty;
                    // onCreate's upload branches and the logout check query them, so they have to
                    // exist before those queries run.
                    db.execSQL(CREATE_DOCUMENTS_STATES);

                    //STRUTTURA TABELLA DOCUMENTS_ATTACHEMENTS
                    String CREATE_DOCUMENTS_ATTACHEMENTS = "CREATE TABLE IF NOT EXISTS documents_attachments(id INTEGER PRIMARY KEY, company_id VARCHAR(255),user_id int(255) , border_id int(255), document_id int(255), attached longtext, document_state_id int(255));";
                    db.execSQL(CREATE_DOCUMENTS_ATTACHEMENTS);




                    totali.close();
                    prese_consegne_accettare.close();

                    if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();

                }

                else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.not_success),Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure while parsing or storing, such as a missing JSON key or a rejected
                // insert, starts a new HomeActivity; the database file now exists, so that run
                // takes the sync path instead of calling DownloadData again.
                System.out.println("QUI 2");
                System.out.println("Errore => "+e.toString());
                Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(home);
            }
        }
    }

    /**
     * Sends the pending states, returns and attachments in one form POST and, after a confirmed
     * success, clears documents_states and documents_attachments.
     */
    class UploadAll extends AsyncTask<Void, Void, Void> {
        HomeActivity toUse;
        String response;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        ProgressDialog pDialog;
        StringBuilder builder;

        /**
         * toUse is handed to DownloadData when handling the reply throws.
         */
        public UploadAll(HomeActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(HomeActivity.this);
            pDialog.setMessage("Sincronizzazione...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses HttpURLConnection rather than the Apache client of the other tasks, writing
                // the form body itself through getQuery.
                URL url = new URL("https://backend.example/forlog/services/application/upload_all_test.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 1000000 ms is about 16.7 minutes for reads and
                // 1500000 ms is 25 minutes for connecting.
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                List<NameValuePair> parametri = new ArrayList<NameValuePair>();

                // String.valueOf turns each JSONArray into its JSON text; the server receives
                // three form fields with these names.
                parametri.add(new BasicNameValuePair("json_states", String.valueOf(json_states)));
                parametri.add(new BasicNameValuePair("json_returns", String.valueOf(json_reso)));
                parametri.add(new BasicNameValuePair("json_attachments", String.valueOf(json_attachments)));


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // getOutputStream already opens the connection, so the body is written first and
                // the later connect() call has no further effect.
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // Only a 200 reply is read; its body is decoded with the platform default charset.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                }
                else {
                    response = "";
                    // empty body so a non-200 reply ends as a JSON error instead of a crash
                    builder = new StringBuilder();
                }

                // Any exception in this block leaves finalResult null, and onPostExecute treats a
                // null result as a failed reply.
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>"+finalResult);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the result is checked, so it closes on every outcome.
            if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
            try {
                // success goes through String.valueOf before parsing, so both the number 1 and the
                // text "1" pass; a missing log key throws JSONException and a non-numeric value
                // NumberFormatException, both caught below.
                if (finalResult != null && Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success")))==1) {
                    // Only state and attachment rows are deleted here; returns rows keep their
                    // is_new value.
                    String delete_state = "DELETE FROM documents_states";
                    String delete_attached = "DELETE FROM documents_attachments";
                    db.execSQL(delete_state);
                    db.execSQL(delete_attached);
                    SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // RETE is set to SI with a synchronous commit.
                    editor.putString("RETE","SI");
                    editor.commit();
                }
                else{
                    // A null result or a success other than 1 only shows a toast; the local rows
                    // stay queued for the next attempt.
                    Toast.makeText(getApplication(),"Errore durante la sincronizzazione",Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                System.out.println("QUI 3");
                // A reply that cannot be read as expected falls back to the full DownloadData
                // load.
                new DownloadData(toUse).execute();
            }
        }
    }

    /**
     * Same request and reply handling as UploadAll, except that a confirmed success also starts
     * DownloadDoc; onCreate uses it for the first sync or when new returns exist.
     */
    class UploadAll2 extends AsyncTask<Void, Void, Void> {
        HomeActivity toUse;
        String response;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        ProgressDialog pDialog;
        StringBuilder builder;

        public UploadAll2(HomeActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(HomeActivity.this);
            pDialog.setMessage("Sincronizzazione...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL("https://backend.example/forlog/services/application/upload_all_test.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                List<NameValuePair> parametri = new ArrayList<NameValuePair>();

                parametri.add(new BasicNameValuePair("json_states", String.valueOf(json_states)));
                parametri.add(new BasicNameValuePair("json_returns", String.valueOf(json_reso)));
                parametri.add(new BasicNameValuePair("json_attachments", String.valueOf(json_attachments)));


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();
               conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                }
                else {
                    response = "";
                    // empty body so a non-200 reply ends as a JSON error instead of a crash
                    builder = new StringBuilder();
                }

                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>"+finalResult);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
            try {
                if (finalResult != null && Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success")))==1) {
                    String delete_state = "DELETE FROM documents_states";
                    String delete_attached = "DELETE FROM documents_attachments";
                    db.execSQL(delete_state);
                    db.execSQL(delete_attached);
                    SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("RETE","SI");
                    editor.commit();
                    // DownloadDoc then drops and refills documents and returns, stores THE_DATE
                    // and restarts the activity.
                    new DownloadDoc().execute();
                }
                else{
                    Toast.makeText(getApplication(),"Errore durante la sincronizzazione",Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                System.out.println("QUI 4");
                // As in UploadAll, a reply that cannot be read as expected falls back to
                // DownloadData.
                new DownloadData(toUse).execute();
            }
        }
    }


}
