/*
 * Shows one pickup (type P) or delivery document, or the group it belongs to, from the local
 * SQLite database and records its outcome. onCreate loads the four state lists and clears the
 * isNew flag of a new document. It then calls dettagliEsitazione while the document or its group
 * is still open, or documentoEsitato once it is finished. The outcome buttons fill a reason
 * spinner and capture the date and time; the chosen state id, the Y/N letter and the reason text
 * travel through the MYFILE preference keys ID, gestita and motivazione_gestita, and the confirm
 * handlers and onActivityResult read them back from there. With a network connected the outcome
 * goes to the server through controlloStati and ConfermaEsitazione and the local flags are
 * updated; without one, rows are written into documents_states and documents_attachments.
 */
package com.brisara.forlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.apache.http.HttpResponse;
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

/**
 * Much of the state lives in fields. The click handlers created in dettagliEsitazione write these
 * fields, and the confirm handlers, onActivityResult and the AsyncTasks read them later. The
 * expected order is outcome button, spinner choice, confirm, then any returned picture. The MYFILE
 * preferences hold copies of the chosen state and the photo path, and the save paths reload those
 * copies before writing.
 */
public class DetailActivity extends AppCompatActivity {
    /**
     * True when the last MOBILE entry seen by a network scan was connected. Scans run in onCreate,
     * documentoEsitato, the confirm handlers and onActivityResult. No scan resets the flag first,
     * so with no MOBILE entry in the list it keeps its earlier value, which is false when the
     * activity starts.
     */
    boolean haveConnectedMobile;
    /**
     * Same rule as haveConnectedMobile, for WIFI entries. A save path counts as offline only when
     * both flags are false; either flag alone is enough for the online path.
     */
    boolean haveConnectedWifi;
    /**
     * Chosen in onCreate by platform level and used only by getAlbumDir to find the folder for
     * full-size photos. It stays null until onCreate has run.
     */
    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;
    /**
     * Bitmaps are only appended here, by the results for requests 666, 1 and ACTION_TAKE_PHOTO_B,
     * and nothing in this class removes them. A picture taken earlier on this screen is therefore
     * encoded and sent again with every later save in the same activity instance.
     */
    ArrayList<Bitmap> allegati = new ArrayList<Bitmap>();
    /**
     * allegati holds the bitmaps in arrival order, and allegati_stringhe holds their JPEG
     * Base64 text. Each whole-list pass empties the strings first, so the two lists stay
     * index-aligned.
     */
    ArrayList<String> allegati_stringhe = new ArrayList<String>();
    //Qui ci sono i dettagli del documento selezionato
    String id_azienda;
    /**
     * Bordero id from the launching intent's id_bordero extra. getStringExtra gives null when the
     * extra is missing.
     */
    String id_bordero;
    /**
     * Document id from the id_documento extra. Together with id_bordero it selects the row in
     * documents, and it is sent in every server request.
     */
    String id_documento;
    /**
     * User id from the id_utente preference, 0 when the key is absent. It is sent as text through
     * String.valueOf or sqlArgs.
     */
    int id_utente;
    /**
     * Name of the private preferences file used throughout: the user and company ids, the request
     * kind, the chosen state (ID, gestita, motivazione_gestita), the photo PATH and the RETE
     * network flag.
     */
    public static final String FILE_NAME = "MYFILE";
    //Qui ho tutte le motivazioni GLOBALI
    ArrayList<String> MOTIVAZIONI_GLOBAL = new ArrayList<String>();
    /**
     * Pickup states with type_of_operation Y, loaded in onCreate in sorting order, each as
     * "description | id". The pickup done button shows this list in the reason spinner.
     */
    ArrayList<String> STATI_P_YES = new ArrayList<String>();
    /**
     * Pickup states with type_of_operation N, in the same format; the pickup not-done button shows
     * them.
     */
    ArrayList<String> STATI_P_NO = new ArrayList<String>();
    /**
     * Delivery states (document S) with type_of_operation Y; the delivery done button shows them.
     */
    ArrayList<String> STATI_S_YES = new ArrayList<String>();
    /**
     * Delivery states with type_of_operation N; the delivery not-done button shows them.
     */
    ArrayList<String> STATI_S_NO = new ArrayList<String>();
    /**
     * Proof type from the ttd column of companies; when several rows exist the last one read wins.
     * In the delivery confirm handler 1 takes a full-size photo, 2 opens FirmaSerigrafica, and
     * other values start nothing.
     */
    int TIPO_PROVA_CONSEGNA;

    /**
     * isNew of the opened document as an int. It stays 0 when no row matches, and only the value 1
     * triggers the local and server reset in onCreate.
     */
    int controlloNew;
    /**
     * Opened once in onCreate and shared by every query, insert and update in this class,
     * including those run later from click handlers and onActivityResult.
     */
    SQLiteDatabase db;
    /**
     * Database name passed to openOrCreateDatabase in onCreate.
     */
    public static final String DBNAME = "DATABASE_FORLOG";

    /**
     * State id taken from the text after '|' in the chosen spinner entry and stored under the
     * preference ID. The confirm paths reload it from the preferences before validating and
     * writing it.
     */
    String id_gestita;
    /**
     * Label such as PRESA - SI, set by the outcome buttons. It is not stored in the preferences;
     * the save paths pass the field value to controlloStati as its GESTIONE argument.
     */
    String etichetta_gestita;
    /**
     * Full spinner text of the chosen reason, for example "Desc | 12". It is appended to
     * LOG_CLICK_USER and passed to controlloStati as MOTIVO.
     */
    String motivazione_gestita;
    /**
     * invioEsitazione preference. The value singleDocument selects the opened document alone; any
     * other value, including the missing default, takes the group paths that work on every
     * document sharing its grouping code.
     */
    String richiestaEsitazione;
    int nuovo;

    /**
     * Outcome name taken from the server's data object by DocumentiEsitati.
     */
    String NAME_EFFETTUATO;
    /**
     * Outcome description from the server, shown in tipo_esito_decrizione.
     */
    String DESCRIPTION_EFFETTUATO;
    /**
     * Outcome note from the server; when it is empty the note label is hidden.
     */
    String NOTE_EFFETTUATO;

    /**
     * Seconds at the moment an outcome button was pressed. They are joined to the time without
     * padding, so 09:05 with 7 seconds becomes 09:05:7 in date_hour and in the ora server
     * parameter.
     */
    int secondi;
    Activity detail;
    /**
     * Wraps the runtime permission checks and requests for location, camera and external storage
     * used by onCreate, the camera buttons and every save path.
     */
    MarshMallowPermission marshMallowPermission;
    /**
     * StartFrom preference, read by left to choose which list activity to open.
     */
    String startFrom;
    //variabili GPS
    GPSTracker gpsTracker;
    /**
     * Latitude as text from GPSTracker, or "NULL" when no location can be obtained. It stays null
     * while the location permission is missing; sqlArgs then turns that null into the text null.
     */
    String latitudine;
    /**
     * Longitude, under the same rules as latitudine.
     */
    String longitudine;
    /**
     * Location source reported by GPSTracker, or "NULL" without a location.
     */
    String source;

    //datiTabella
    String reference_mitt;
    /**
     * Group references: up to three reference values, each followed by a space, rebuilt by the
     * group branches of both views.
     */
    String reference;
    /**
     * type_of_document of the opened row. "P" takes the pickup layout and any other value the
     * delivery layout. It is also the document filter in the states subselect of every state
     * insert.
     */
    String type_of_document;
    /**
     * esitato of the single opened document; 0 means the outcome is still open and leads to
     * dettagliEsitazione.
     */
    int modificabile;
    String name;
    /**
     * Label for the altra_UM quantity, read from description_UM_doc in companies.
     */
    String descUM;
    /**
     * Label shown before the document's note column, read from note_doc in companies.
     */
    String noteDoc;

    /**
     * Number of documents in the group, shown as N. servizi in the group layouts.
     */
    int tot_doc_group;
    /**
     * JSON array of the Base64 attachment strings. ConfermaEsitazione sends its text as the
     * allegati parameter, so it must be rebuilt before that task runs.
     */
    JSONArray json_allegati;
    /**
     * Holds the last SendLogAsyncTask started by controlloStati.
     */
    SendLogAsyncTask sendLogAsyncTask;
    //PATH e NOME DATABASE
    private static final String JPEG_FILE_PREFIX = "IMG_";
    /**
     * Suffix for the photo files made by createImageFile.
     */
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    /**
     * Path of the full-size photo file. dispatchTakePictureIntent also saves it under PATH, the
     * ACTION_TAKE_PHOTO_B result restores it from there, and handleBigCameraPhoto clears it after
     * decoding.
     */
    private String mCurrentPhotoPath;
    /**
     * Request code for a full-size photo written to a file. Both dispatchTakePictureIntent and the
     * onActivityResult branch that saves the delivery outcome use it.
     */
    private static final int ACTION_TAKE_PHOTO_B = 1888;
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/DATABASE_FORLOG";
    /**
     * Every reason a spinner reports is appended here. Android spinners also report the item they
     * show first once laid out, so that entry is logged and stored under ID even without a tap.
     * controlloStati passes the list to SendLogAsyncTask.
     */
    ArrayList<String> LOG_CLICK_USER = new ArrayList<String>();

    /**
     * Date for the database as year-month-day without zero padding: month index 2 and day 5 give
     * year-3-5.
     */
    String data_db;
    /**
     * Time text copied from the ora view when confirming, in HH:mm with both parts padded.
     */
    String ora_fine;
    /**
     * Date text copied from the data view when confirming, as displayed in day/month/year order.
     */
    String data_fine;
    /**
     * Recipient name from the delivery name spinner or text field. Nothing on the pickup paths
     * sets it, so there it stays null.
     */
    String nome_selezionato;
    /**
     * Outcome note typed in the note field, copied when confirming.
     */
    String note_esito;
    String valutazione;
    /**
     * Outcome letter Y or N, also stored under the preference gestita. The states subselect
     * matches it with LIKE against type_of_operation.
     */
    String gestita;

    /**
     * Reads ids from the preferences and the intent, takes a first GPS fix and fills the four
     * state lists. For a document with isNew 1 it clears the flag locally and, when a network is
     * up, on the server through UpdateIsNew. It then sets the custom action bar, scans the network
     * again and picks the view. For a single document esitato 0 opens dettagliEsitazione,
     * otherwise documentoEsitato. For a group, any open document left in the grouping keeps the
     * outcome view. The online and offline branches differ only in the RETE value they commit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Created before any permission check, because the location check a few statements below
        // goes through it.
        marshMallowPermission = new MarshMallowPermission(this);

        // Devices at FROYO or newer get FroyoAlbumDirFactory. The factory only decides where
        // full-size photos are stored.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        else
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();

        // Replaces the process-wide handler for uncaught exceptions each time this activity is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        detail = this;
        //Me li prendo in SharedPreferences
        SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Missing keys fall back to 0 or an empty string.
        id_utente = settings.getInt("id_utente", 0);
        id_azienda = settings.getString("id_azienda", "");
        name = settings.getString("name", "");
        // richiestaEsitazione decides between single-document and group logic for the whole
        // screen; it is read only here.
        richiestaEsitazione = settings.getString("invioEsitazione", "");


        //IDs DEL DOCUMENTO CLICCATO
        Intent intent = getIntent();
        // Both ids are needed for the document lookups below.
        id_bordero = intent.getStringExtra("id_bordero");
        id_documento = intent.getStringExtra("id_documento");

        //INIZIALIZZO IL GPS
        gpsTracker = new GPSTracker(getApplicationContext());

        // Without the location permission both fine and coarse location are requested, and the
        // coordinates stay null until a later fix on a save path.
        if (!marshMallowPermission.checkPermissionLocation() ) {
            marshMallowPermission.requestPermissionForLocation();
            marshMallowPermission.requestPermissionCoarseLocation();
        } else {
            // canGetLocation is checked first, so getLocation runs only when GPSTracker reports it
            // can deliver a location.
            if(gpsTracker.canGetLocation()) {

                gpsTracker.getLocation();
                latitudine = String.valueOf(gpsTracker.latitude);
                longitudine = String.valueOf(gpsTracker.longitude);
                source = gpsTracker.source;
            }else{
                // The text NULL marks a missing fix in stored rows and in server parameters.
                latitudine="NULL";
                longitudine="NULL";
                source="NULL";
            }
        }

        //Apro il DATABASE
        db = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);

        /*---------------------------------------------------------------------------*/
           //controllo se il documento è NEW o no!
            Cursor nuovo = db.rawQuery("SELECT isNew FROM documents where id=? AND company_id=? AND border_id=? AND user_id=? ",
                    new String[]{String.valueOf(id_documento), String.valueOf(id_azienda), String.valueOf(id_bordero), String.valueOf(id_utente)});
            // Keeps the value of the last matching row. Integer.parseInt throws when isNew holds
            // text that is not a number.
            while (nuovo.moveToNext()) {
                controlloNew = Integer.parseInt(nuovo.getString(0));
            }
            nuovo.close();
        /*--------------------------------------------------------------------------*/


        //Carico in lista tutti gli stati possibili
        Cursor s1 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'Y' AND document like 'P' ORDER BY sorting ASC;", null);
        // Each entry is the description, " | " and the id, so "Desc" with id 12 becomes "Desc |
        // 12". The spinner handlers split on '|' and trim index 1 to get "12" back; a description
        // that itself contains '|' would put part of its text at index 1.
        while (s1.moveToNext()) {
            String id_stato = s1.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+id_stato;
            STATI_P_YES.add(s1.getString(AttributiTabelle.stati("description")) + RESULT);
        }
        // Each state cursor is closed as soon as its list is filled.
        s1.close();
        //Carico tutti gli stati possibili YES, NO ed imposto che sia del document PACKET
        Cursor s9 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'N' AND document like 'P' ORDER BY sorting ASC;", null);
        // Pickup not-done states, in the same "description | id" format.
        while (s9.moveToNext()) {
            String id_stato = s9.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+id_stato;
            STATI_P_NO.add(s9.getString(AttributiTabelle.stati("description")) + RESULT);
        }
        s9.close();

        // Delivery states use document S; like the pickup lists they follow the sorting column.
        Cursor s2 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'Y' AND document like 'S' ORDER BY sorting ASC;", null);
        while (s2.moveToNext()) {
            String id_stato = s2.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+id_stato;
            STATI_S_YES.add(s2.getString(AttributiTabelle.stati("description")) + RESULT);
        }
        s2.close();
        //Carico tutti gli stati possibili YES, NO ed imposto che sia del document SHIPPING
        Cursor s10 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'N' AND document like 'S' ORDER BY sorting ASC;", null);
        // Delivery not-done states, same format.
        while (s10.moveToNext()) {
            String id_stato = s10.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+id_stato;
            STATI_S_NO.add(s10.getString(AttributiTabelle.stati("description")) + RESULT);
        }
        s10.close();
            /*-------------------------------------------------------------------------------------------*/

        if(controlloNew == 1){
            //LO DEVO SETTARE A ZERO!!!!!!!!!
            String UPDATE_NEW_TO_OLD ="UPDATE documents SET isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
            // The local flag is cleared before the network check, so an offline open still marks
            // the document as seen locally while the server flag stays unchanged.
            db.execSQL(UPDATE_NEW_TO_OLD, new Object[]{String.valueOf(id_utente), String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});

            /*---------------------------------------------------------------------------------------------*/
            // --------------CONTROLLO CHE IL RICEVITORE SIA ON----------------------------
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                    .getSystemService(CONNECTIVITY_SERVICE);
            // getAllNetworkInfo lists every network type the device knows. Each WIFI or MOBILE
            // entry overwrites its flag, so the last entry of that type decides.
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                // Each else pairs with the nearest if, the isConnected test, so a disconnected
                // WIFI entry sets the flag to false.
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                    else
                        haveConnectedWifi = false;

                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
                    else
                        haveConnectedMobile = false;
            }
            //-------------------SE IL RICEVITORE è SPENTO-----------------------------------
            if (haveConnectedMobile == false && haveConnectedWifi == false) {
                // RETE = NO records that the server could not be told about the opened document.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("RETE", "NO");
                editor.commit();
                Toast.makeText(getApplicationContext(), "Impossibile aggiornare il documento, connettiti ad una rete!", Toast.LENGTH_SHORT).show();
            } else {
                //-------------------SE IL RICEVITORE è ACCESO-----------------------------------
                new UpdateIsNew(this).execute();
                // UpdateIsNew runs in the background; RETE = SI is committed without waiting for
                // its result.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("RETE", "SI");
                editor.commit();
            }
        }
        /*--------------------------------------------------------------------------------------------*/
                    ActionBar actionBar =getSupportActionBar();

                    // The custom view replaces the title; the home button is enabled while the up
                    // arrow is hidden.
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setCustomView(R.layout.action_detail_bar);
                    // Opaque ARGB colour for the bar, with the same RGB value as the #FE4E00 used
                    // in the HTML labels.
                    actionBar.setBackgroundDrawable(new ColorDrawable(0xfffe4e00));

        // A second scan, separate from the one inside the isNew block, decides which branch picks
        // the view and which RETE value is written.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
                else
                    haveConnectedWifi = false;

            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
                else
                    haveConnectedMobile = false;
        }
        /*-------------------------------------------------------------------------------*/

            /*---------------------------OFFLINE--------------------------------------------------*/
            if (haveConnectedMobile == false && haveConnectedWifi == false) {

                // Reads every companies row and keeps the last one's proof type, unit label and
                // note label.
                Cursor tipo_prova = db.rawQuery("SELECT * FROM companies", null);
                while (tipo_prova.moveToNext()) {
                    // parseInt throws when ttd is null or not numeric.
                    TIPO_PROVA_CONSEGNA = Integer.parseInt(tipo_prova.getString(AttributiTabelle.company("ttd")));
                    descUM =(tipo_prova.getString(AttributiTabelle.company("description_UM_doc")));
                    noteDoc = (tipo_prova.getString(AttributiTabelle.company("note_doc")));
                }
                tipo_prova.close();


            //Ho selezionato un documento oppure un gruppo?
            if(richiestaEsitazione.equals("singleDocument")){
                // Selects esitato of the exact document for this user, company and bordero.
                Cursor e = db.rawQuery("SELECT esitato from documents where company_id=? AND id=? AND user_id=? AND border_id=?",
                        new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_utente), String.valueOf(id_bordero)});
                while (e.moveToNext()){
                    // When no row matches the field keeps its start value 0, which leads to the
                    // outcome view.
                    modificabile = Integer.parseInt(e.getString(0));
                }
                e.close();
                // 0 shows the outcome controls; any other esitato value shows the stored result.
                if(modificabile == 0){
                    //Posso visualizzare l'esitazione
                    dettagliEsitazione();
                }else{
                    //Devo solo visualizzare i dettagli del documento
                    documentoEsitato();
                }
            }else{
                // ------------ORA CONTROLLO se TUTTO IL GRUPPO è FINITO---------------------
                //Controllo il gruppo di appartenenza con l'ID documento
                String codice_gruppo = "";
                // Finds the grouping code of the opened document; with no matching row the code
                // keeps its initial value.
                Cursor Gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ",
                        new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});
                while (Gruppo.moveToNext()){
                    codice_gruppo=(Gruppo.getString(AttributiTabelle.documenti("grouping")));
                }
                Gruppo.close();

                //Conto quanti documenti del gruppo mancano
                int CONTA_MANCANZE = 0;
                // Counts documents of the grouping still at esitato 0. This count does not filter
                // by company, user or bordero.
                Cursor mancanze = db.rawQuery("SELECT count(*) as conteggio FROM documents where grouping=? AND esitato='0'",
                        new String[]{String.valueOf(codice_gruppo)});
                while (mancanze.moveToNext()){
                    CONTA_MANCANZE = Integer.parseInt(String.valueOf(mancanze.getString(0)));
                }
                mancanze.close();
                // With at least one open document the group stays editable; 0 means no document of
                // the grouping is still at esitato 0.
                if(CONTA_MANCANZE != 0){
                    //Posso visualizzare l'esitazione
                    dettagliEsitazione();
                }else{
                    //Devo solo visualizzare i dettagli del documento
                    documentoEsitato();
                }
            }

                    // RETE = NO is written after the view has been chosen offline.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("RETE", "NO");
                    editor.commit();
                } else {
                /*---------------------------ONLINE--------------------------------------------------*/
                Cursor tipo_prova = db.rawQuery("SELECT * FROM companies", null);
                while (tipo_prova.moveToNext()) {
                    TIPO_PROVA_CONSEGNA = Integer.parseInt(tipo_prova.getString(AttributiTabelle.company("ttd")));
                    descUM =(tipo_prova.getString(AttributiTabelle.company("description_UM_doc")));
                    noteDoc = (tipo_prova.getString(AttributiTabelle.company("note_doc")));
                }
                tipo_prova.close();


                //Ho selezionato un documento oppure un gruppo?
                if(richiestaEsitazione.equals("singleDocument")){
                    // Same single-document test as the offline branch.
                    Cursor e = db.rawQuery("SELECT esitato from documents where company_id=? AND id=? AND user_id=? AND border_id=?",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_utente), String.valueOf(id_bordero)});
                    while (e.moveToNext()){
                        modificabile = Integer.parseInt(e.getString(0));
                    }
                    e.close();
                    if(modificabile == 0){
                        //Posso visualizzare l'esitazione
                        dettagliEsitazione();
                    }else{
                        //Devo solo visualizzare i dettagli del documento
                        documentoEsitato();
                    }
                }else{
                    // ------------ORA CONTROLLO se TUTTO IL GRUPPO è FINITO---------------------
                    //Controllo il gruppo di appartenenza con l'ID documento
                    String codice_gruppo = "";
                    // Same group lookup as the offline branch.
                    Cursor Gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});
                    while (Gruppo.moveToNext()){
                        codice_gruppo=(Gruppo.getString(AttributiTabelle.documenti("grouping")));
                    }
                    Gruppo.close();

                    //Conto quanti documenti del gruppo mancano
                    int CONTA_MANCANZE = 0;
                    // Same count of open documents in the grouping.
                    Cursor mancanze = db.rawQuery("SELECT count(*) as conteggio FROM documents where grouping=? AND esitato='0'",
                            new String[]{String.valueOf(codice_gruppo)});
                    while (mancanze.moveToNext()){
                        CONTA_MANCANZE = Integer.parseInt(String.valueOf(mancanze.getString(0)));
                    }
                    mancanze.close();
                    if(CONTA_MANCANZE != 0){
                        //Posso visualizzare l'esitazione
                        dettagliEsitazione();
                    }else{
                        //Devo solo visualizzare i dettagli del documento
                        documentoEsitato();
                    }
                }

                    // RETE = SI for an online open.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("RETE", "SI");
                    editor.commit();
                }
    }
    /**
     * Prints every argument, the four state lists, the click log and a copy of the whole states
     * table to standard output. It then finds the connected network's type name and starts
     * SendLogAsyncTask with all of these and the tag STATI_0. The database read and the
     * connectivity scan run on the calling thread before the task starts.
     */
    public void controlloStati(String USER_ID, String COMPANY_ID, String BORDER_ID, String DOCUMENT_ID,String DATA, String ORA, String SECOND, String NOTE, String GESTIONE, String MOTIVO, String ID_GESTIONE, String TYPE_DOC, String NAME, String IS_GROUP) {

        System.out.println("-----------------------------------------------------------------------");

        // These JSONArray copies are used only for the printed output; the task receives the
        // ArrayLists themselves.
        JSONArray JSON_SPINNER_P_YES = new JSONArray(STATI_P_YES);
        JSONArray JSON_SPINNER_P_NO = new JSONArray(STATI_P_NO);
        JSONArray JSON_SPINNER_S_YES = new JSONArray(STATI_S_YES);
        JSONArray JSON_SPINNER_S_NO = new JSONArray(STATI_S_NO);
        JSONArray JSON_LOG_CLICK = new JSONArray(LOG_CLICK_USER);



        // Stays null when no network entry is connected.
        String CONNECTION = null;
         ArrayList<String> TABLE_STATE = new ArrayList<String>();
        // Reads every states row, with no company or type filter.
        Cursor STAI_TABELLA = db.rawQuery("SELECT * FROM states ", null);
        while (STAI_TABELLA.moveToNext()) {

            // Each row becomes id|document|type_of_operation|description, for example 12|P|Y|Desc.
            TABLE_STATE.add(STAI_TABELLA.getString(AttributiTabelle.stati("id")) + "|" + STAI_TABELLA.getString(AttributiTabelle.stati("document")) + "|" + STAI_TABELLA.getString(AttributiTabelle.stati("type_of_operation")) + "|" + STAI_TABELLA.getString(AttributiTabelle.stati("description")));
        }
        JSONArray STATE_TABLE = new JSONArray(TABLE_STATE);
        STAI_TABELLA.close();

        System.out.println("USER ID => " + USER_ID);
        System.out.println("COMPANY ID => " + COMPANY_ID);
        System.out.println("BORDER ID => " + BORDER_ID);
        System.out.println("DOCUMENT ID => " + DOCUMENT_ID);
        System.out.println("DATA => " + DATA);
        System.out.println("ORA => " + ORA);
        System.out.println("SECOND => " + SECOND);
        System.out.println("NOTE => " + NOTE);
        System.out.println("GESTIONE => " + GESTIONE);
        System.out.println("MOTIVO => " + MOTIVO);
        System.out.println("ID GESTIONE => " + ID_GESTIONE);
        System.out.println("TYPE DOC => " + TYPE_DOC);
        System.out.println("NOME => " + NAME);
        System.out.println("GRUPPO => " + IS_GROUP);

        System.out.println("SPINNER_P_YES => " + JSON_SPINNER_P_YES);
        System.out.println("SPINNER_P_NO => " + JSON_SPINNER_P_NO);
        System.out.println("SPINNER_S_YES => " + JSON_SPINNER_S_YES);
        System.out.println("SPINNER_S_NO => " + JSON_SPINNER_S_NO);

        System.out.println("LOG_CLICK_USER => " + JSON_LOG_CLICK);

        System.out.println("TABLE_STATE => " + STATE_TABLE);


        System.out.println("-----------------------------------------------------------------------");


        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {

            System.out.println("TIPO DI RETE => " + ni.getTypeName());
            // Each connected entry overwrites CONNECTION, so the type name of the last connected
            // entry is sent.
            if (ni.isConnected()) {
                CONNECTION = ni.getTypeName();
            }
        }
        System.out.println("ERROR STATUS => " + id_gestita);
        // The field lists are passed themselves, so spinner selections made later still append to
        // the same LOG_CLICK_USER object.
        sendLogAsyncTask = new SendLogAsyncTask(USER_ID, CONNECTION, COMPANY_ID, BORDER_ID, DOCUMENT_ID, DATA, ORA, SECOND, NOTE, GESTIONE, MOTIVO, ID_GESTIONE, TYPE_DOC, NAME, IS_GROUP, STATI_P_NO, STATI_P_YES, STATI_S_NO, STATI_S_YES, LOG_CLICK_USER, TABLE_STATE,"STATI_0");
        sendLogAsyncTask.execute();
    }

    /**
     * Moves focus to the add_nominativo field and shows its cursor. The View parameter lets it
     * serve as a click handler.
     */
    public void focusName(View v){
        EditText editText = findViewById(R.id.add_nominativo);
        editText.requestFocus();
        editText.setCursorVisible(true);
    }

    /**
     * Opens BarcodeScanner as a plain activity; no result comes back to this screen.
     */
    public void scanbar(View v){

        Intent i = new Intent(v.getContext(), BarcodeScanner.class);
        startActivity(i);

    }



    /**
     * Shows the numeric id of any selected item in a toast and returns false, so the event is not
     * marked as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        Toast.makeText(getApplicationContext(), String.valueOf(id), Toast.LENGTH_SHORT).show();


        return false;
    }
    public void left(View v) {
        SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        startFrom = settings.getString("StartFrom","");
        // A switch on a String compares with equals, so the case of the stored value matters.
        switch (startFrom){
            case "All":
                Intent i = new Intent(getApplicationContext(), AllDataActivity.class);
                startActivity(i);
                break;
            case "ToDo":
                Intent i1 = new Intent(getApplicationContext(), ToDoActivity.class);
                startActivity(i1);
                break;
            case "NewData":
                Intent i2 = new Intent(getApplicationContext(), NewDataActivity.class);
                startActivity(i2);
                break;
            case "Marker":
                Intent i3 = new Intent(getApplicationContext(), MarkerActivity.class);
                startActivity(i3);
                break;
        }
    }

/////////////////////// IN CORSO ESITAZIONE PRESA E CONSEGNA //////////////////////////////

    public void dettagliEsitazione() {

        // Fills the outcome view for an open document: client and document data, then listeners on
        // the two outcome buttons. The views are final because the nested listeners use them after
        // this method returns.
        final TextView n_e = findViewById(R.id.note);
        final Button conferma = findViewById(R.id.conferma);
        final Button foto = findViewById(R.id.foto);

        // The quantities stay null until a branch below reads them; a null is printed as the word
        // null in the HTML.
        String doc_colli = null;
        String doc_altra_um = null;
        String doc_bancali = null;
        String doc_contrassegno = null;

        // Matches by id and bordero only, and moveToFirst uses the first row. When no row matches
        // nothing below runs, so the buttons get no listeners.
        Cursor dettagli = db.rawQuery("SELECT * FROM documents WHERE id = ? AND border_id = ?", new String[]{id_documento, id_bordero});

        if (dettagli.moveToFirst()) {

            TextView stato = findViewById(R.id.stato);
            // The status label stays at this text while the outcome is open.
            stato.setText("In corso...");
            final ImageView icon = findViewById(R.id.icon);
            final TextView dati_cliente = findViewById(R.id.dati_cliente);
            final TextView altri_dati = findViewById(R.id.altri_dati);


            // Kept in the field because the save paths pass it to the server and to the states
            // subselect.
            type_of_document = dettagli.getString(AttributiTabelle.documenti("type_of_document"));

            TextView data = findViewById(R.id.data_now);
            TextView ora = findViewById(R.id.ora_now);
            Button EFFETTUATA = findViewById(R.id.effettuata);
            Button NON_EFFETTUATA = findViewById(R.id.non_effettuata);

            // P is a pickup, with sender data and RITIRATO buttons. Every other type goes to the
            // delivery layout in the else branch.
            if (this.type_of_document.equals("P")) {

                EFFETTUATA.setText("RITIRATO");
                NON_EFFETTUATA.setText("NON RITIRATO");
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.prese);
                icon.setImageBitmap(bitmap);

                String client_ragione = dettagli.getString(AttributiTabelle.documenti("sender_name"));
                String client_address = dettagli.getString(AttributiTabelle.documenti("sender_address"));
                // Builds postal code, locality and province, for example 12345, Town (AB).
                String client_localita = dettagli.getString(AttributiTabelle.documenti("sender_postal_code")) + ", ";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_locality")) + " (";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_province")) + ")";

                String client_orario = dettagli.getString(AttributiTabelle.documenti("opening_time"));


                dati_cliente.setText(client_ragione + "\n" + client_address + "\n" + client_localita + "\n" + client_orario);

                String client_tel = dettagli.getString(AttributiTabelle.documenti("phone"));
                String doc_rif = dettagli.getString(AttributiTabelle.documenti("reference"));
                String doc_rif_mitt = dettagli.getString(AttributiTabelle.documenti("reference_sender"));
                // A single document shows its own values; a group shows sums over its grouping.
                if (this.richiestaEsitazione.equals("singleDocument")) {

                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    String codGru = "";
                    // Reads the grouping of the opened document; the last matching row wins.
                    Cursor gru = this.db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{this.id_azienda, this.id_documento, this.id_bordero});
                    while (gru.moveToNext()) {
                        codGru = gru.getString(AttributiTabelle.documenti("grouping"));
                    }

                    // Sums over every document with that grouping code, with no company or bordero
                    // filter. SQL SUM gives NULL when the column holds only NULLs.
                    Cursor sum_marker = this.db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_package = this.db.rawQuery("SELECT SUM(package) AS tot_package FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_pallet = this.db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_altra_UM = this.db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents WHERE grouping=?", new String[]{codGru});
                    // Up to three references. There is no ORDER BY, so the order is the one SQLite
                    // returns.
                    Cursor call_rif = this.db.rawQuery("SELECT reference FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    Cursor call_rif_mit = this.db.rawQuery("SELECT reference_sender FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    // COUNT(*) gives the number of documents in the grouping for N. servizi.
                    Cursor call_tot = this.db.rawQuery("SELECT COUNT(*) as tot FROM documents WHERE grouping=?", new String[]{codGru});

                    // Reset before appending, so a second call does not keep earlier references.
                    this.reference = "";
                    this.reference_mitt = "";

                    // References A1, B2 and C3 give "A1 B2 C3 ".
                    while (call_rif.moveToNext()) {
                        this.reference = this.reference + call_rif.getString(call_rif.getColumnIndex("reference")) + " ";
                    }

                    while (call_rif_mit.moveToNext()) {
                        this.reference_mitt = this.reference_mitt + call_rif_mit.getString(call_rif_mit.getColumnIndex("reference_sender")) + " ";
                    }

                    while (call_tot.moveToNext()) {
                        // COUNT(*) returns one row with a number, so parseInt gets a valid value.
                        this.tot_doc_group = Integer.parseInt(call_tot.getString(call_tot.getColumnIndex("tot")));
                    }

                    while (sum_marker.moveToNext()) {
                        doc_contrassegno = sum_marker.getString(sum_marker.getColumnIndex("tot_mark"));
                    }

                    while (sum_package.moveToNext()) {
                        doc_colli = sum_package.getString(sum_package.getColumnIndex("tot_package"));
                    }

                    while (sum_pallet.moveToNext()) {
                        doc_bancali = sum_pallet.getString(sum_pallet.getColumnIndex("tot_pallet"));
                    }

                    while (sum_altra_UM.moveToNext()) {
                        doc_altra_um = sum_altra_UM.getString(sum_altra_UM.getColumnIndex("tot_altra_UM"));
                    }

                    // The eight group cursors are closed after their reads.
                    gru.close();
                    sum_marker.close();
                    sum_package.close();
                    sum_pallet.close();
                    call_rif.close();
                    call_rif_mit.close();
                    call_tot.close();
                    sum_altra_UM.close();

                }

                // Joins two note columns with a space; a NULL column shows as null in the text.
                String doc_note = dettagli.getString(AttributiTabelle.documenti("note_recessed_mark")) + " " + dettagli.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                String doc_altrenote = dettagli.getString(AttributiTabelle.documenti("note"));

                String text_altri_dati;

                if (this.richiestaEsitazione.equals("singleDocument")) {
                    // The text is HTML for Html.fromHtml: &nbsp; keeps the spacing and <br/> the
                    // line breaks. descUM labels the altra_UM value and noteDoc labels the note
                    // column.
                    text_altri_dati = "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" + "<b>Rif:&nbsp;&nbsp;</b>" + doc_rif + "<br/><br/>" + "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + doc_rif_mitt + "<br/><br/>" + "<b>Colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;<b>" + this.descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;<b>Bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>";
                    text_altri_dati = text_altri_dati + "<b><font color=\"#FE4E00\">CONTRASSEGNO:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/><b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/><b>" + this.noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote;
                } else {
                    // The group text labels totals and adds N. servizi from tot_doc_group.
                    text_altri_dati = "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" + "<b>Rif :&nbsp;&nbsp;</b>" + this.reference + "<br/><br/>" + "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + this.reference_mitt + "<br/><br/>" + "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;<b>Tot. " + this.descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>";
                    text_altri_dati = text_altri_dati + "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/><b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/><b>N. servizi:&nbsp;&nbsp;</b>" + this.tot_doc_group + "<br/><br/><b>" + this.noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote;
                }
                // Html.fromHtml turns the tags into styled text for the TextView.
                altri_dati.setText(Html.fromHtml(text_altri_dati));

                // Pickup done. etichetta_gestita is the label for controlloStati; gestita is the
                // letter stored in MYFILE and matched against states when a state row is written
                // locally.
                EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Unlike gestita, etichetta_gestita is not written to the preferences; the
                        // save paths use the field.
                        DetailActivity.this.etichetta_gestita = "PRESA - SI";
                        DetailActivity.this.gestita = "Y";

                        // MYFILE is opened in the private mode. commit writes
                        // synchronously, so gestita is stored before the confirm handler reads it
                        // back from this file instead of from the field.
                        SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        // A new adapter is set on each press, so switching between done and not
                        // done swaps the reason list.
                        AppCompatSpinner motivazione = DetailActivity.this.findViewById(R.id.motivazione);
                        ArrayAdapter<String> mot = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, DetailActivity.this.STATI_P_YES);
                        motivazione.setAdapter(mot);
                        motivazione.setVisibility(View.VISIBLE);

                        // The date and time are fixed when the button is pressed; confirming later
                        // does not refresh them.
                        Calendar cal = new GregorianCalendar();

                        int giorno = cal.get(Calendar.DAY_OF_MONTH);
                        // Calendar.MONTH counts from 0, hence the + 1 in both date texts.
                        int mese = cal.get(Calendar.MONTH);
                        int anno = cal.get(Calendar.YEAR);
                        int ore = cal.get(Calendar.HOUR_OF_DAY);
                        int minuti = cal.get(Calendar.MINUTE);
                        DetailActivity.this.secondi = cal.get(Calendar.SECOND);


                        data.setText("" + giorno + "/" + (mese + 1) + "/" + anno);

                        // Day and month are not padded, unlike the hour and minute below.
                        DetailActivity.this.data_db = "" + anno + "-" + (mese + 1) + "-" + giorno;

                        //REGOLA ORE E MINUTI SU DUE CIFRE *****************************
                        String hour = String.valueOf(ore);
                        String min = String.valueOf(minuti);

                        // One-digit values get a leading zero: hour 7 and minute 5 give 07:05.
                        if (hour.length() == 1) {
                            hour = "0" + ore;
                        }

                        if (min.length() == 1) {
                            min = "0" + minuti;
                        }

                        ora.setText(hour + ":" + min);


                        // Setting the listener on each press replaces the previous one.
                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                // Index 1 is the id with its surrounding spaces trimmed. A text
                                // with no '|' throws ArrayIndexOutOfBoundsException.
                                DetailActivity.this.id_gestita = separato[1].trim();


                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                // ID and the reason text are committed together here and in the
                                // other spinner handlers, so the two keys describe the same
                                // choice.
                                SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = id.edit();
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


                        // Set again on each press; the last listener set is the one that runs.
                        foto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Asks for one permission per press, camera first and then
                                // external storage. Only a press with both already granted opens
                                // the camera.
                                if (!marshMallowPermission.checkPermissionForCamera()) {
                                    marshMallowPermission.requestPermissionForCamera();
                                } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                                    marshMallowPermission.requestPermissionForExternalStorage();
                                } else {


                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Request 666 gets a small thumbnail in the result data;
                                    // onActivityResult only appends it to allegati.
                                    startActivityForResult(cameraIntent, 666);

                                }
                            }
                        });


                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // CONVERSIONE FOTO BITMAP IN STRINGA BASE64 PER JSON
                                allegati_stringhe.clear();
                                // Every bitmap is encoded at quality 60, including photos added
                                // before this press.
                                for (int i = 0; i < allegati.size(); i++) {
                                    Bitmap bitmap = allegati.get(i);
                                    String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                                    allegati_stringhe.add(temp);
                                }

                                // Built before ConfermaEsitazione reads it in the background.
                                json_allegati = new JSONArray(allegati_stringhe);


                                // Copies the displayed date, time and note into the fields read by
                                // the inserts and by ConfermaEsitazione.
                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());

                                // A fresh scan at confirm time; the flags can differ from those
                                // seen in onCreate.
                                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                                for (NetworkInfo ni : netInfo) {
                                    // Each else pairs with the nearest if, the isConnected test,
                                    // as in the scans in onCreate.
                                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                                        if (ni.isConnected())
                                            DetailActivity.this.haveConnectedWifi = true;
                                    else
                                        DetailActivity.this.haveConnectedWifi = false;
                                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                                        if (ni.isConnected())
                                            DetailActivity.this.haveConnectedMobile = true;
                                    else
                                        DetailActivity.this.haveConnectedMobile = false;
                                }

                                // Prints the field before it is reloaded from the preferences
                                // below.
                                System.out.println("ID_GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

                                // The preference values replace the fields, so the last value
                                // committed under ID is the one validated and stored.
                                DetailActivity.this.id_gestita = id.getString("ID", "");
                                DetailActivity.this.gestita = id.getString("gestita", "");
                                DetailActivity.this.motivazione_gestita = id.getString("motivazione_gestita", "");

                                // A missing value, "0" or a single space means no state was
                                // chosen; message 1 then offers a reload.
                                if (DetailActivity.this.id_gestita == null || DetailActivity.this.id_gestita.equals("0") || DetailActivity.this.id_gestita.equals(" ") || DetailActivity.this.id_gestita.isEmpty()) {
                                    AlertDialog.Builder builder;
                                    // From LOLLIPOP the dialog uses the material alert theme.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(DetailActivity.this);
                                    }
                                    builder.setTitle("Attenzione")
                                            .setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 1")
                                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Starts a new DetailActivity for the same document
                                                    // and bordero; this instance is not finished, and
                                                    // the new one rereads its other settings from the
                                                    // preferences.
                                                    Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                                                    dettagli.putExtra("id_documento", id_documento);
                                                    dettagli.putExtra("id_bordero", id_bordero);
                                                    startActivity(dettagli);

                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();


                                } else {

                                    // Checks only that the id exists in states; the document type
                                    // and the Y/N letter are matched later by the insert's
                                    // subselect.
                                    Cursor check_stato = DetailActivity.this.db.rawQuery("SELECT * FROM states WHERE id=?", new String[]{DetailActivity.this.id_gestita});
                                    // An unknown id shows message 2 with the same reload.
                                    if ((check_stato.getCount() == 0)) {

                                        AlertDialog.Builder builder;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                        } else {
                                            builder = new AlertDialog.Builder(DetailActivity.this);
                                        }
                                        builder.setTitle("Attenzione")
                                                .setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 2")
                                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                                                        dettagli.putExtra("id_documento", id_documento);
                                                        dettagli.putExtra("id_bordero", id_bordero);
                                                        startActivity(dettagli);

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();

                                    } else {

                                        // Both flags false means offline, so the outcome goes into
                                        // the local tables.
                                        if (!DetailActivity.this.haveConnectedMobile && !DetailActivity.this.haveConnectedWifi) {

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {

                                                // last_id stays 0 if the lookup below finds no row.
                                                int last_id = 0;

                                                // A location fix is taken just before the insert.
                                                // Without the permission it is requested again and
                                                // the coordinates keep their earlier values.
                                                if (!marshMallowPermission.checkPermissionLocation()) {
                                                    marshMallowPermission.requestPermissionForLocation();
                                                    marshMallowPermission.requestPermissionCoarseLocation();
                                                } else {
                                                    if (gpsTracker.canGetLocation()) {

                                                        gpsTracker.getLocation();

                                                        latitudine = String.valueOf(gpsTracker.latitude);
                                                        longitudine = String.valueOf(gpsTracker.longitude);
                                                        source = gpsTracker.source;

                                                    } else {
                                                        latitudine = "NULL";
                                                        longitudine = "NULL";
                                                        source = "NULL";
                                                    }

                                                }

                                                // nota e valori passati come argomenti del comando SQL
                                                String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                // Nine placeholders in the first part plus four here
                                                // make thirteen, matching the thirteen arguments.
                                                // The name column gets a single space and td empty
                                                // text.
                                                INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";


                                                // The subselect gives NULL as state_id when no state
                                                // matches company, document type, letter and id
                                                // together. date_hour is data_db, a space, the time,
                                                // a colon and the seconds.
                                                db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                // Keeps the id of the last row returned for this
                                                // company and document. With several outcome rows
                                                // and no ORDER BY, the row order is the one SQLite
                                                // returns.
                                                Cursor id_doc_state = DetailActivity.this.db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{DetailActivity.this.id_azienda, DetailActivity.this.id_documento});

                                                while (id_doc_state.moveToNext()) {
                                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                                }

                                                // Each encoded picture becomes one attachment row
                                                // linked to last_id.
                                                for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                    String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                    DetailActivity.this.db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{id_azienda, DetailActivity.this.id_documento, DetailActivity.this.id_bordero, String.valueOf(id_utente), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                }


                                                // esitato 1 records a positive outcome and isNew 0
                                                // clears the new flag.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='1',isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});
                                                id_doc_state.close();

                                            } else {

                                                // Group case: the grouping code comes from the
                                                // opened document.
                                                String group_code = "";

                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                // Only documents of this company's grouping still at
                                                // esitato 0 get an outcome row.
                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});

                                                while (recursive.moveToNext()) {

                                                    // A location fix is taken again for each document of
                                                    // the group.
                                                    if (!marshMallowPermission.checkPermissionLocation()) {
                                                        marshMallowPermission.requestPermissionForLocation();
                                                        marshMallowPermission.requestPermissionCoarseLocation();
                                                    } else {
                                                        if (gpsTracker.canGetLocation()) {
                                                            gpsTracker.getLocation();
                                                            latitudine = String.valueOf(gpsTracker.latitude);
                                                            longitudine = String.valueOf(gpsTracker.longitude);
                                                            source = gpsTracker.source;
                                                        } else {
                                                            latitudine = "NULL";
                                                            longitudine = "NULL";
                                                            source = "NULL";
                                                        }

                                                    }

                                                    int last_id = 0;

                                                    // nota e valori passati come argomenti del comando SQL
                                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                    INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";

                                                    // The ids come from the group row, while the
                                                    // subselect still uses this screen's id_azienda and
                                                    // type_of_document.
                                                    db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                    // Looks up the last listed state row of that group
                                                    // document.
                                                    Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))});

                                                    while (id_doc_state.moveToNext()) {
                                                        last_id = Integer.parseInt(id_doc_state.getString(0));
                                                    }


                                                    // Each group document gets its own copy of every
                                                    // attachment.
                                                    for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                        String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                        db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                    }

                                                    // Marks the group document positive.
                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                    id_doc_state.close();
                                                }

                                            }

                                            // RETE = NO after the local writes.
                                            SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                                            editor.putString("RETE", "NO");
                                            editor.commit();

                                            // Opens the to-do list; this activity is not finished.
                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        } else {

                                            // The arguments are, in order: user, company, bordero,
                                            // document, date, time, seconds, note, the
                                            // etichetta_gestita label, the full spinner text, the
                                            // state id, the document type, the selected name and
                                            // the request kind. Nothing from these two calls is
                                            // checked before the local update below.
                                            DetailActivity.this.controlloStati(String.valueOf(DetailActivity.this.id_utente), DetailActivity.this.id_azienda, DetailActivity.this.id_bordero, DetailActivity.this.id_documento, DetailActivity.this.data_db, DetailActivity.this.ora_fine, String.valueOf(DetailActivity.this.secondi), DetailActivity.this.note_esito, DetailActivity.this.etichetta_gestita, DetailActivity.this.motivazione_gestita, DetailActivity.this.id_gestita, DetailActivity.this.type_of_document, nome_selezionato, DetailActivity.this.richiestaEsitazione);
                                            // ConfermaEsitazione reads data_db, ora_fine, secondi,
                                            // note_esito, gestita, id_gestita and json_allegati
                                            // when its background work runs, so those fields carry
                                            // this outcome to the server.
                                            new ConfermaEsitazione(DetailActivity.this).execute();

                                            // Online, only the esitato flags change locally; no
                                            // state or attachment rows are written.
                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {


                                                String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});

                                            } else {

                                                String group_code = "";

                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                // Every open document of the grouping is marked; the
                                                // server gets the request kind through is_group.
                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});

                                                while (recursive.moveToNext()) {

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                }

                                            }


                                            // RETE = SI after an online save.
                                            SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                                            editor.putString("RETE", "SI");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        }
                                    }
                                }
                            }
                        });
                    }
                });


                // Pickup not done: the same flow as the done button, with letter N, label PRESA -
                // NO, the STATI_P_NO reasons and esitato 2.
                NON_EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        DetailActivity.this.etichetta_gestita = "PRESA - NO";
                        DetailActivity.this.gestita = "N";

                        // The letter N is committed so that the confirm handler reads it back.
                        SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        AppCompatSpinner motivazione = DetailActivity.this.findViewById(R.id.motivazione);
                        // Only pickup not-done reasons are offered.
                        ArrayAdapter<String> mot = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, DetailActivity.this.STATI_P_NO);
                        motivazione.setAdapter(mot);
                        motivazione.setVisibility(View.VISIBLE);

                        Calendar cal = new GregorianCalendar();

                        int giorno = cal.get(Calendar.DAY_OF_MONTH);
                        int mese = cal.get(Calendar.MONTH);
                        int anno = cal.get(Calendar.YEAR);
                        int ore = cal.get(Calendar.HOUR_OF_DAY);
                        int minuti = cal.get(Calendar.MINUTE);
                        // Seconds kept for date_hour and the ora parameter.
                        DetailActivity.this.secondi = cal.get(Calendar.SECOND);

                        data.setText(giorno + "/" + (mese + 1) + "/" + anno);

                        // Same unpadded year-month-day format as the done button.
                        DetailActivity.this.data_db = anno + "-" + (mese + 1) + "-" + giorno;

                        //REGOLA ORE E MINUTI SU DUE CIFRE *****************************
                        String hour = String.valueOf(ore);
                        String min = String.valueOf(minuti);

                        if (hour.length() == 1) {
                            hour = "0" + ore;
                        }

                        if (min.length() == 1) {
                            min = "0" + minuti;
                        }

                        ora.setText(hour + ":" + min);


                        // The split and store rules match the done button's spinner.
                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                DetailActivity.this.id_gestita = separato[1].trim();

                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = id.edit();
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // Extra pictures use request 666 and wait in allegati until confirm.
                        foto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!marshMallowPermission.checkPermissionForCamera()) {
                                    marshMallowPermission.requestPermissionForCamera();
                                } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                                    marshMallowPermission.requestPermissionForExternalStorage();
                                } else {


                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(cameraIntent, 666);

                                }
                            }
                        });

                        // Saves a pickup not done outcome with esitato 2; messages 3 and 4 mark
                        // its two validation failures.
                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // CONVERSIONE FOTO BITMAP IN STRINGA BASE64 PER JSON
                                allegati_stringhe.clear();
                                // Pictures are encoded at quality 60 here.
                                for (int i = 0; i < allegati.size(); i++) {
                                    Bitmap bitmap = allegati.get(i);
                                    String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                                    allegati_stringhe.add(temp);
                                }

                                json_allegati = new JSONArray(allegati_stringhe);


                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());

                                // Network state is read again at confirm.
                                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                                for (NetworkInfo ni : netInfo) {
                                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                                        if (ni.isConnected())
                                            DetailActivity.this.haveConnectedWifi = true;
                                    else
                                        DetailActivity.this.haveConnectedWifi = false;
                                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                                        if (ni.isConnected())
                                            DetailActivity.this.haveConnectedMobile = true;
                                    else
                                        DetailActivity.this.haveConnectedMobile = false;
                                }

                                SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                                // Reloads the state id, letter and reason text from the file.
                                DetailActivity.this.id_gestita = id.getString("ID", "");
                                DetailActivity.this.gestita = id.getString("gestita", "");
                                DetailActivity.this.motivazione_gestita = id.getString("motivazione_gestita", "");

                                // The same four cases count as no state chosen as in the done
                                // handler.
                                if (DetailActivity.this.id_gestita == null || DetailActivity.this.id_gestita.equals("0") || DetailActivity.this.id_gestita.equals(" ") || DetailActivity.this.id_gestita.isEmpty()) {

                                    AlertDialog.Builder builder;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(DetailActivity.this);
                                    }
                                    builder.setTitle("Attenzione")
                                            .setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 3")
                                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                                                    dettagli.putExtra("id_documento", id_documento);
                                                    dettagli.putExtra("id_bordero", id_bordero);
                                                    startActivity(dettagli);

                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {

                                    // The existence check does not look at the document type.
                                    Cursor check_stato = DetailActivity.this.db.rawQuery("SELECT * FROM states WHERE id=?", new String[]{DetailActivity.this.id_gestita});
                                    if ((check_stato.getCount() == 0)) {

                                        AlertDialog.Builder builder;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                        } else {
                                            builder = new AlertDialog.Builder(DetailActivity.this);
                                        }
                                        builder.setTitle("Attenzione")
                                                .setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 4")
                                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                                                        dettagli.putExtra("id_documento", id_documento);
                                                        dettagli.putExtra("id_bordero", id_bordero);
                                                        startActivity(dettagli);

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();

                                    } else {
                                        // Offline path: local rows only.
                                        if (!DetailActivity.this.haveConnectedMobile && !DetailActivity.this.haveConnectedWifi) {

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {

                                                if (!marshMallowPermission.checkPermissionLocation()) {
                                                    marshMallowPermission.requestPermissionForLocation();
                                                    marshMallowPermission.requestPermissionCoarseLocation();
                                                } else {
                                                    if (gpsTracker.canGetLocation()) {

                                                        gpsTracker.getLocation();

                                                        latitudine = String.valueOf(gpsTracker.latitude);
                                                        longitudine = String.valueOf(gpsTracker.longitude);
                                                        source = gpsTracker.source;

                                                    } else {

                                                        latitudine = "NULL";
                                                        longitudine = "NULL";
                                                        source = "NULL";
                                                    }

                                                }

                                                // last_id starts at 0 before the lookup.
                                                int last_id = 0;


                                                // nota e valori passati come argomenti del comando SQL
                                                String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                // Thirteen placeholders for thirteen arguments, with
                                                // name a space and td empty.
                                                INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";


                                                // With letter N the subselect finds only states
                                                // whose type_of_operation is N.
                                                db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                // last_id ends as the id of the last listed row.
                                                Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{DetailActivity.this.id_azienda, DetailActivity.this.id_documento});

                                                while (id_doc_state.moveToNext()) {
                                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                                }

                                                // Each picture becomes an attachment linked to that
                                                // state row.
                                                for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                    String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                    db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                }

                                                // esitato 2 records a negative outcome.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});
                                                id_doc_state.close();

                                            } else {

                                                String group_code = "";

                                                // The grouping is read from the opened document.
                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                // Only documents of the grouping still open are
                                                // written.
                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});


                                                while (recursive.moveToNext()) {

                                                    if (!marshMallowPermission.checkPermissionLocation()) {
                                                        marshMallowPermission.requestPermissionForLocation();
                                                        marshMallowPermission.requestPermissionCoarseLocation();
                                                    } else {
                                                        if (gpsTracker.canGetLocation()) {
                                                            gpsTracker.getLocation();
                                                            latitudine = String.valueOf(gpsTracker.latitude);
                                                            longitudine = String.valueOf(gpsTracker.longitude);
                                                            source = gpsTracker.source;
                                                        } else {
                                                            latitudine = "NULL";
                                                            longitudine = "NULL";
                                                            source = "NULL";
                                                        }

                                                    }

                                                    // last_id is reset for each group row.
                                                    int last_id = 0;

                                                    // nota e valori passati come argomenti del comando SQL
                                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                    INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";

                                                    // Prints the statement text, not the bound values.
                                                    System.out.println("QUERY STATI => " + INSERT_DOCUMENT_STATE);


                                                    // Each group row's own ids, with the screen's
                                                    // company and document type in the subselect.
                                                    db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                    Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))});

                                                    while (id_doc_state.moveToNext()) {
                                                        last_id = Integer.parseInt(id_doc_state.getString(0));
                                                    }


                                                    // Attachments are copied to each group document.
                                                    for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                        String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                        db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                    }

                                                    // Group documents get esitato 2.
                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                    id_doc_state.close();
                                                }
                                            }


                                            // RETE = NO once the rows are written.
                                            SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                                            editor.putString("RETE", "NO");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        } else {


                                            // Sends the log before starting the confirmation task;
                                            // nome_selezionato is null on the pickup path because
                                            // nothing there sets it.
                                            DetailActivity.this.controlloStati(String.valueOf(DetailActivity.this.id_utente), DetailActivity.this.id_azienda, DetailActivity.this.id_bordero, DetailActivity.this.id_documento, DetailActivity.this.data_db, DetailActivity.this.ora_fine, String.valueOf(DetailActivity.this.secondi), DetailActivity.this.note_esito, DetailActivity.this.etichetta_gestita, DetailActivity.this.motivazione_gestita, DetailActivity.this.id_gestita, DetailActivity.this.type_of_document, DetailActivity.this.nome_selezionato, DetailActivity.this.richiestaEsitazione);
                                            // Runs in the background; the updates below do not
                                            // wait for it.
                                            new ConfermaEsitazione(DetailActivity.this).execute();

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {

                                                // Only the opened document is marked negative.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});

                                            } else {

                                                String group_code = "";

                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                // Every open document of the grouping is marked
                                                // negative.
                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});

                                                while (recursive.moveToNext()) {

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});

                                                }

                                            }


                                            // RETE = SI after the online save.
                                            SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                                            editor.putString("RETE", "SI");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        }
                                    }
                                }
                            }
                        });
                    }
                });


            } else {

                // Delivery layout: receiver data and CONSEGNATO buttons.
                EFFETTUATA.setText("CONSEGNATO");
                NON_EFFETTUATA.setText("NON CONSEGNATO");
                // final because nothing reassigns it; the icon is set right away.
                final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.spedisci);
                icon.setImageBitmap(bitmap);

                // Receiver name and address take the place of the sender fields used by the pickup
                // layout.
                String client_ragione = dettagli.getString(AttributiTabelle.documenti("reciver_name"));
                String client_address = dettagli.getString(AttributiTabelle.documenti("reciver_address"));
                String client_localita = dettagli.getString(AttributiTabelle.documenti("reciver_postal_code")) + ", ";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("reciver_locality")) + " (";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("reciver_province")) + ")";

                String client_orario = dettagli.getString(AttributiTabelle.documenti("opening_time"));


                dati_cliente.setText(client_ragione + "\n" + client_address + "\n" + client_localita + "\n" + client_orario);

                String client_tel = dettagli.getString(AttributiTabelle.documenti("phone"));
                String doc_rif = dettagli.getString(AttributiTabelle.documenti("reference"));
                String doc_rif_mitt = dettagli.getString(AttributiTabelle.documenti("reference_sender"));

                // Read up front for both cases; the group branch replaces them with sums, and the
                // single branch reads the same columns again.
                doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));


                // Only the single case reads the document's own mark amount.
                if (this.richiestaEsitazione.equals("singleDocument")) {
                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    // Group sums as in the pickup layout.
                    String codGru = "";
                    Cursor gru = this.db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{this.id_azienda, this.id_documento, this.id_bordero});
                    while (gru.moveToNext()) {
                        codGru = gru.getString(AttributiTabelle.documenti("grouping"));
                    }

                    // Sums of mark, package, pallet and altra_UM over the grouping, without a
                    // company filter.
                    Cursor sum_marker = this.db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_package = this.db.rawQuery("SELECT SUM(package) AS tot_package FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_pallet = this.db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_altra_UM = this.db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor call_rif = this.db.rawQuery("SELECT reference FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    Cursor call_rif_mit = this.db.rawQuery("SELECT reference_sender FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    Cursor call_tot = this.db.rawQuery("SELECT COUNT(*) as tot FROM documents WHERE grouping=?", new String[]{codGru});

                    // Cleared before rebuilding from up to three rows.
                    this.reference = "";
                    this.reference_mitt = "";

                    while (call_rif.moveToNext()) {
                        this.reference = this.reference + call_rif.getString(call_rif.getColumnIndex("reference")) + " ";
                    }

                    while (call_rif_mit.moveToNext()) {
                        this.reference_mitt = this.reference_mitt + call_rif_mit.getString(call_rif_mit.getColumnIndex("reference_sender")) + " ";
                    }

                    while (call_tot.moveToNext()) {
                        this.tot_doc_group = Integer.parseInt(call_tot.getString(call_tot.getColumnIndex("tot")));
                    }

                    while (sum_marker.moveToNext()) {
                        doc_contrassegno = sum_marker.getString(sum_marker.getColumnIndex("tot_mark"));
                    }

                    while (sum_package.moveToNext()) {
                        doc_colli = sum_package.getString(sum_package.getColumnIndex("tot_package"));
                    }

                    while (sum_pallet.moveToNext()) {
                        doc_bancali = sum_pallet.getString(sum_pallet.getColumnIndex("tot_pallet"));
                    }

                    while (sum_altra_UM.moveToNext()) {
                        doc_altra_um = sum_altra_UM.getString(sum_altra_UM.getColumnIndex("tot_altra_UM"));
                    }
                    gru.close();
                    sum_marker.close();
                    sum_package.close();
                    sum_pallet.close();
                    call_rif.close();
                    call_rif_mit.close();
                    call_tot.close();
                    sum_altra_UM.close();

                }

                // Two note columns joined with a space.
                String doc_note = dettagli.getString(AttributiTabelle.documenti("note_recessed_mark")) + " " + dettagli.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                String doc_altrenote = dettagli.getString(AttributiTabelle.documenti("note"));

                String text_altri_dati;

                // Single layout: the document's own values, with the same labels as the pickup
                // layout.
                if (this.richiestaEsitazione.equals("singleDocument")) {
                    text_altri_dati = "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" + "<b>Rif:&nbsp;&nbsp;</b>" + doc_rif + "<br/><br/>" + "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + doc_rif_mitt + "<br/><br/>" + "<b>Colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;<b>" + this.descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;<b>Bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>";
                    text_altri_dati = text_altri_dati + "<b><font color=\"#FE4E00\">CONTRASSEGNO:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/><b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/><b>" + this.noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote;
                } else {
                    text_altri_dati = "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" + "<b>Rif:&nbsp;&nbsp;</b>" + this.reference + "<br/><br/>" + "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + this.reference_mitt + "<br/><br/>" + "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;<b>Tot. " + this.descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>";
                    text_altri_dati = text_altri_dati + "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/><b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/><b>N. servizi:&nbsp;&nbsp;</b>" + this.tot_doc_group + "<br/><br/><b>" + this.noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote;
                }
                // The HTML is styled before it is set on altri_dati.
                altri_dati.setText(Html.fromHtml(text_altri_dati));


                EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    // Delivery done: shows the name controls, then sets the outcome fields like
                    // the pickup buttons. The confirm handler set here only starts the proof step;
                    // the outcome is saved when its result reaches onActivityResult as request 1
                    // or ACTION_TAKE_PHOTO_B.
                    public void onClick(View v) {

                        // The name controls are looked up on each press.
                        TextView nominativo_label = DetailActivity.this.findViewById(R.id.nominativo_label);
                        AppCompatSpinner select_nominativo = DetailActivity.this.findViewById(R.id.select_nominativo);
                        TextView add_nominativo_label = DetailActivity.this.findViewById(R.id.add_nominativo_label);
                        EditText add_nominativo = DetailActivity.this.findViewById(R.id.add_nominativo);


                        // Reads the name column from the dettagli cursor at click time.
                        // dettagliEsitazione does not close that cursor, so it can still be read
                        // here.
                        String nominativi = dettagli.getString(AttributiTabelle.documenti("name"));
                        // With no stored names only the free text field is shown and the spinner
                        // stays hidden.
                        if (nominativi.isEmpty()) {
                            add_nominativo_label.setVisibility(View.VISIBLE);
                            add_nominativo.setVisibility(View.VISIBLE);
                        } else {

                            ArrayList<String> sel_nominativo = new ArrayList<String>();

                            // Names are split on '|', so A|B|C gives three spinner entries.
                            String[] array_name = nominativi.split("\\|");
                            for (int i = 0; i < array_name.length; i++) {
                                sel_nominativo.add(array_name[i]);
                            }


                            // With stored names both the spinner and the text field are shown.
                            ArrayAdapter<String> spin_name = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, sel_nominativo);
                            select_nominativo.setAdapter(spin_name);
                            nominativo_label.setVisibility(View.VISIBLE);
                            select_nominativo.setVisibility(View.VISIBLE);
                            add_nominativo_label.setVisibility(View.VISIBLE);
                            add_nominativo.setVisibility(View.VISIBLE);
                        }

                        // gestita and etichetta_gestita are set as for pickup; the reasons come
                        // from STATI_S_YES.
                        DetailActivity.this.etichetta_gestita = "CONSEGNA - SI";
                        // Letter Y, as for a completed pickup.
                        DetailActivity.this.gestita = "Y";

                        SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        AppCompatSpinner motivazione = DetailActivity.this.findViewById(R.id.motivazione);
                        // Delivery done reasons.
                        ArrayAdapter<String> mot = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, DetailActivity.this.STATI_S_YES);
                        motivazione.setAdapter(mot);
                        motivazione.setVisibility(View.VISIBLE);

                        Calendar cal = new GregorianCalendar();

                        int giorno = cal.get(Calendar.DAY_OF_MONTH);
                        int mese = cal.get(Calendar.MONTH);
                        int anno = cal.get(Calendar.YEAR);
                        int ore = cal.get(Calendar.HOUR_OF_DAY);
                        int minuti = cal.get(Calendar.MINUTE);
                        // Seconds kept for the date_hour text.
                        DetailActivity.this.secondi = cal.get(Calendar.SECOND);


                        data.setText("" + giorno + "/" + (mese + 1) + "/" + anno);

                        DetailActivity.this.data_db = "" + anno + "-" + (mese + 1) + "-" + giorno;

                        //REGOLA ORE E MINUTI SU DUE CIFRE *****************************
                        String hour = String.valueOf(ore);
                        String min = String.valueOf(minuti);

                        if (hour.length() == 1) {
                            hour = "0" + ore;
                        }

                        if (min.length() == 1) {
                            min = "0" + minuti;
                        }

                        ora.setText(hour + ":" + min);


                        // The reason choice is handled as in the pickup handlers.
                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                DetailActivity.this.id_gestita = separato[1].trim();


                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = id.edit();
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


                        // This camera listener is replaced by the identical one set a few
                        // statements below.
                        foto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!marshMallowPermission.checkPermissionForCamera()) {
                                    marshMallowPermission.requestPermissionForCamera();
                                } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                                    marshMallowPermission.requestPermissionForExternalStorage();
                                } else {


                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(cameraIntent, 666);

                                }
                            }
                        });

                        // Stores the chosen name; the confirm handler keeps it when the text field
                        // is empty.
                        select_nominativo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                // The displayed name becomes nome_selezionato.
                                DetailActivity.this.nome_selezionato = parent.getItemAtPosition(position).toString();

                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


                        // The second camera listener, the one that stays set.
                        foto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!marshMallowPermission.checkPermissionForCamera()) {
                                    marshMallowPermission.requestPermissionForCamera();
                                } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                                    marshMallowPermission.requestPermissionForExternalStorage();
                                } else {

                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(cameraIntent, 666);

                                }
                            }
                        });

                        // Name rules for a completed delivery. With no list of names, a typed name
                        // is required and a toast stops the step when the field is empty. With a
                        // list, a typed name overrides the spinner choice, and an empty field
                        // keeps the choice. TIPO_PROVA_CONSEGNA 1 takes a photo with request code
                        // ACTION_TAKE_PHOTO_B, 2 opens FirmaSerigrafica with request code 1, and
                        // any other value starts nothing. This handler writes nothing to the
                        // database.
                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // nominativi is the name column captured at the button press.
                                if (nominativi.isEmpty()) {
                                    nome_selezionato = add_nominativo.getText().toString();

                                    if (nome_selezionato.isEmpty()) {
                                        Toast.makeText(getApplicationContext(), "Inserire un nominativo", Toast.LENGTH_SHORT).show();
                                    } else {

                                        // 1 asks dispatchTakePictureIntent for a full-size photo
                                        // file.
                                        if (TIPO_PROVA_CONSEGNA == 1) {
                                            dispatchTakePictureIntent(ACTION_TAKE_PHOTO_B);
                                        } else if (TIPO_PROVA_CONSEGNA == 2) {
                                            // 2 opens FirmaSerigrafica; its result comes back as
                                            // request 1 with the picture bytes in the result
                                            // extra.
                                            Intent firma = new Intent(DetailActivity.this, FirmaSerigrafica.class);
                                            startActivityForResult(firma, 1);
                                        }
                                    }

                                } else {
                                    // An empty text field keeps nome_selezionato from the spinner,
                                    // which stays null if the spinner never reported a choice.
                                    if (add_nominativo.getText().toString().isEmpty()) {
                                        if (TIPO_PROVA_CONSEGNA == 1) {
                                            dispatchTakePictureIntent(ACTION_TAKE_PHOTO_B);
                                        } else if (TIPO_PROVA_CONSEGNA == 2) {
                                            Intent firma = new Intent(DetailActivity.this, FirmaSerigrafica.class);
                                            startActivityForResult(firma, 1);
                                        }
                                    } else {
                                        // A typed name replaces the spinner choice.
                                        nome_selezionato = add_nominativo.getText().toString();

                                        if (TIPO_PROVA_CONSEGNA == 1) {
                                            dispatchTakePictureIntent(ACTION_TAKE_PHOTO_B);
                                        } else if (TIPO_PROVA_CONSEGNA == 2) {
                                            Intent firma = new Intent(DetailActivity.this, FirmaSerigrafica.class);
                                            startActivityForResult(firma, 1);
                                        }
                                    }


                                }
                                // startActivityForResult returns at once, so these fields are
                                // filled before the proof activity delivers its result.
                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());
                            }
                        });
                    }
                });


                // Delivery not done: no name controls, and its confirm handler saves directly,
                // like the pickup handlers, with esitato 2.
                NON_EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Label CONSEGNA - NO with letter N.
                        DetailActivity.this.etichetta_gestita = "CONSEGNA - NO";
                        DetailActivity.this.gestita = "N";

                        SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        AppCompatSpinner motivazione = DetailActivity.this.findViewById(R.id.motivazione);
                        // Delivery not-done reasons.
                        ArrayAdapter<String> mot = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, DetailActivity.this.STATI_S_NO);
                        motivazione.setAdapter(mot);
                        motivazione.setVisibility(View.VISIBLE);

                        Calendar cal = new GregorianCalendar();

                        int giorno = cal.get(Calendar.DAY_OF_MONTH);
                        int mese = cal.get(Calendar.MONTH);
                        int anno = cal.get(Calendar.YEAR);
                        int ore = cal.get(Calendar.HOUR_OF_DAY);
                        int minuti = cal.get(Calendar.MINUTE);
                        DetailActivity.this.secondi = cal.get(Calendar.SECOND);

                        data.setText(giorno + "/" + (mese + 1) + "/" + anno);

                        DetailActivity.this.data_db = anno + "-" + (mese + 1) + "-" + giorno;

                        //REGOLA ORE E MINUTI SU DUE CIFRE *****************************
                        String hour = String.valueOf(ore);
                        String min = String.valueOf(minuti);

                        if (hour.length() == 1) {
                            hour = "0" + ore;
                        }

                        if (min.length() == 1) {
                            min = "0" + minuti;
                        }

                        ora.setText(hour + ":" + min);


                        // The reason choice goes into the field and into MYFILE.
                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                DetailActivity.this.id_gestita = separato[1].trim();

                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = id.edit();
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                                // Prints the chosen text after the commit.
                                System.out.println("ONCLICK => " + DetailActivity.this.motivazione_gestita);
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


                        // Extra pictures use request 666.
                        foto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!marshMallowPermission.checkPermissionForCamera()) {
                                    marshMallowPermission.requestPermissionForCamera();
                                } else if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                                    marshMallowPermission.requestPermissionForExternalStorage();
                                } else {


                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(cameraIntent, 666);

                                }
                            }
                        });


                        // Saves a delivery not done outcome; its validation messages are 05 and 6.
                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // CONVERSIONE FOTO BITMAP IN STRINGA BASE64 PER JSON
                                allegati_stringhe.clear();
                                // All pictures encoded at quality 60.
                                for (int i = 0; i < allegati.size(); i++) {
                                    Bitmap bitmap = allegati.get(i);
                                    String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                                    allegati_stringhe.add(temp);
                                }

                                json_allegati = new JSONArray(allegati_stringhe);


                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());

                                // Network read again at confirm.
                                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                                for (NetworkInfo ni : netInfo) {
                                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                                        if (ni.isConnected())
                                            DetailActivity.this.haveConnectedWifi = true;
                                    else
                                        DetailActivity.this.haveConnectedWifi = false;
                                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                                        if (ni.isConnected())
                                            DetailActivity.this.haveConnectedMobile = true;
                                    else
                                        DetailActivity.this.haveConnectedMobile = false;
                                }


                                // State values reloaded from the file.
                                SharedPreferences id = DetailActivity.this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                                DetailActivity.this.id_gestita = id.getString("ID", "");
                                DetailActivity.this.gestita = id.getString("gestita", "");
                                DetailActivity.this.motivazione_gestita = id.getString("motivazione_gestita", "");

                                if (DetailActivity.this.id_gestita == null || DetailActivity.this.id_gestita.equals("0") || DetailActivity.this.id_gestita.equals(" ") || DetailActivity.this.id_gestita.isEmpty()) {

                                    AlertDialog.Builder builder;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(DetailActivity.this);
                                    }
                                    builder.setTitle("Attenzione")
                                            .setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 05")
                                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                                                    dettagli.putExtra("id_documento", id_documento);
                                                    dettagli.putExtra("id_bordero", id_bordero);
                                                    startActivity(dettagli);

                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {

                                    // Existence check on the state id.
                                    Cursor check_stato = DetailActivity.this.db.rawQuery("SELECT * FROM states WHERE id=?", new String[]{DetailActivity.this.id_gestita});
                                    if ((check_stato.getCount() == 0)) {

                                        AlertDialog.Builder builder;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                        } else {
                                            builder = new AlertDialog.Builder(DetailActivity.this);
                                        }
                                        builder.setTitle("Attenzione")
                                                .setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 6")
                                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                                                        dettagli.putExtra("id_documento", id_documento);
                                                        dettagli.putExtra("id_bordero", id_bordero);
                                                        startActivity(dettagli);

                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();

                                    } else {
                                        // Offline: local rows.
                                        if (!DetailActivity.this.haveConnectedMobile && !DetailActivity.this.haveConnectedWifi) {

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {


                                                if (!marshMallowPermission.checkPermissionLocation()) {
                                                    marshMallowPermission.requestPermissionForLocation();
                                                    marshMallowPermission.requestPermissionCoarseLocation();
                                                } else {
                                                    if (gpsTracker.canGetLocation()) {

                                                        gpsTracker.getLocation();

                                                        latitudine = String.valueOf(gpsTracker.latitude);
                                                        longitudine = String.valueOf(gpsTracker.longitude);
                                                        source = gpsTracker.source;

                                                    } else {

                                                        latitudine = "NULL";
                                                        longitudine = "NULL";
                                                        source = "NULL";
                                                    }

                                                }


                                                // last_id reset.
                                                int last_id = 0;


                                                // nota e valori passati come argomenti del comando SQL
                                                String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                // Thirteen placeholders for thirteen arguments.
                                                INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";


                                                System.out.println("QUERY => " + INSERT_DOCUMENT_STATE);
                                                // Written for the single opened document.
                                                db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                // Last listed state row of this document.
                                                Cursor id_doc_state = DetailActivity.this.db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{DetailActivity.this.id_azienda, DetailActivity.this.id_documento});

                                                while (id_doc_state.moveToNext()) {
                                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                                }


                                                // One attachment row per picture.
                                                for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                    String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                    DetailActivity.this.db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{id_azienda, DetailActivity.this.id_documento, id_bordero, String.valueOf(id_utente), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                }


                                                // esitato 2 for a failed delivery.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});
                                                id_doc_state.close();

                                            } else {

                                                String group_code = "";


                                                // Grouping from the opened document.
                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                // Open documents of the grouping.
                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});

                                                while (recursive.moveToNext()) {

                                                    if (!marshMallowPermission.checkPermissionLocation()) {
                                                        marshMallowPermission.requestPermissionForLocation();
                                                        marshMallowPermission.requestPermissionCoarseLocation();
                                                    } else {
                                                        if (gpsTracker.canGetLocation()) {
                                                            gpsTracker.getLocation();
                                                            latitudine = String.valueOf(gpsTracker.latitude);
                                                            longitudine = String.valueOf(gpsTracker.longitude);
                                                            source = gpsTracker.source;
                                                        } else {
                                                            latitudine = "NULL";
                                                            longitudine = "NULL";
                                                            source = "NULL";
                                                        }

                                                    }

                                                    // last_id per group row.
                                                    int last_id = 0;

                                                    // nota e valori passati come argomenti del comando SQL
                                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                    INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";

                                                    System.out.println("QUERY => " + INSERT_DOCUMENT_STATE);

                                                    // Runs the subselect on its own and prints the ids
                                                    // it finds; when nothing is printed, the insert
                                                    // below stores NULL as state_id.
                                                    Cursor prova = DetailActivity.this.db.rawQuery("SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?", new String[]{id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita});
                                                    while (prova.moveToNext()) {
                                                        System.out.println("ID STATI => " + prova.getString(prova.getColumnIndex("id")));
                                                    }

                                                    // Inserts for this group row.
                                                    db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                    // Lookup of that row's state id.
                                                    Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))});

                                                    while (id_doc_state.moveToNext()) {
                                                        last_id = Integer.parseInt(id_doc_state.getString(0));
                                                    }


                                                    // Attachments copied per group document.
                                                    for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                        String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                        db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                    }

                                                    // Group document marked negative.
                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                    id_doc_state.close();
                                                }

                                            }


                                            // RETE = NO.
                                            SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                                            editor.putString("RETE", "NO");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        } else {

                                            // Online save: the log first, then the confirmation
                                            // task.
                                            DetailActivity.this.controlloStati(String.valueOf(DetailActivity.this.id_utente), DetailActivity.this.id_azienda, DetailActivity.this.id_bordero, DetailActivity.this.id_documento, DetailActivity.this.data_db, DetailActivity.this.ora_fine, String.valueOf(DetailActivity.this.secondi), DetailActivity.this.note_esito, DetailActivity.this.etichetta_gestita, DetailActivity.this.motivazione_gestita, DetailActivity.this.id_gestita, DetailActivity.this.type_of_document, nome_selezionato, DetailActivity.this.richiestaEsitazione);
                                            new ConfermaEsitazione(DetailActivity.this).execute();

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {

                                                // The single document is marked negative locally.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});

                                            } else {

                                                String group_code = "";


                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                // Open documents of the grouping for the online
                                                // path.
                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});


                                                while (recursive.moveToNext()) {

                                                    // Each is set to esitato 2.
                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});


                                                }

                                            }


                                            // RETE = SI.
                                            SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                                            editor.putString("RETE", "SI");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Screen for one document and bordero. A picture returned with request 1 or
     * ACTION_TAKE_PHOTO_B becomes an attachment and records the state chosen in the MYFILE
     * preferences. With a network connected this goes through controlloStati and
     * ConfermaEsitazione; without one, rows go into the local documents_states and
     * documents_attachments tables.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the FirmaSerigrafica result; the byte array in its result extra is decoded
        // into a bitmap and appended.
        if(requestCode ==1 && resultCode == RESULT_OK) {
            byte[] byteArray = data.getByteArrayExtra("result");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // decodeByteArray returns null when the bytes are not an image.
            Bitmap picture = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
            allegati.add(picture);

            // allegati_stringhe is emptied and every bitmap in allegati encoded again, so it
            // holds one string per picture, and its last entry is always the newest picture.
            allegati_stringhe.clear();
            for (int i = 0; i < allegati.size(); i++) {
                Bitmap bitmap = allegati.get(i);
                String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                allegati_stringhe.add(temp);
            }
            json_allegati = new JSONArray(allegati_stringhe);

            // The network state at result time decides between online and offline.
            ConnectivityManager connectivytManager=(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo=connectivytManager.getAllNetworkInfo();

            // The last WIFI and MOBILE entries decide the flags.
            for(NetworkInfo ni:netInfo){
                if(ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if(ni.isConnected())
                        haveConnectedWifi=true;
                    else
                        haveConnectedWifi=false;
                if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if(ni.isConnected())
                        haveConnectedMobile=true;
                    else
                        haveConnectedMobile=false;
            }
            // The chosen state comes from MYFILE, where the spinner stored it before the proof
            // activity started.
            SharedPreferences id = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            id_gestita = id.getString("ID", "");
            gestita = id.getString("gestita", "");
            motivazione_gestita = id.getString("motivazione_gestita", "");

            // getString defaults to "", so an absent ID fails through isEmpty; "0" and a
            // single space also count as no state chosen. This failure shows message 7 for
            // request 1 and message 9 for request ACTION_TAKE_PHOTO_B.
            if(id_gestita!=null && !id_gestita.equals("0") && !id_gestita.equals(" ") && !id_gestita.isEmpty()) {
                // sqlArgs turns the id into a String array for the existence check.
                Cursor C_controlla_id = db.rawQuery("SELECT * FROM states WHERE id=?", sqlArgs(id_gestita));

                // No states row with that id shows message 8 and offers a reload.
                if (C_controlla_id.getCount() == 0) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(DetailActivity.this);
                    }

                    builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 8").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                            dettagli.putExtra("id_documento", id_documento);
                            dettagli.putExtra("id_bordero", id_bordero);
                            startActivity(dettagli);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

                } else {
                    //CHECK SE C'E' RETE E FA L'INSERIMENTO IN DB O ONLINE
                    if (haveConnectedMobile || haveConnectedWifi) {
                        // Sends the log with the fields captured at the button press and at
                        // confirm.
                        controlloStati(String.valueOf(id_utente), id_azienda, id_bordero, id_documento, data_db, ora_fine, String.valueOf(secondi), note_esito, etichetta_gestita, motivazione_gestita, id_gestita, type_of_document, nome_selezionato, richiestaEsitazione);
                        ConfermaEsitazione c = new ConfermaEsitazione(this);
                        // The confirmation task posts json_allegati, which now includes the new
                        // picture.
                        c.execute();
                        // Single document: esitato 1 for the opened row.
                        if (richiestaEsitazione.equals("singleDocument")) {
                            String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                            // sqlArgs converts the int id_utente to text, for example 5 to "5".
                            db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
                        } else {
                            String group_code = "";
                            // Grouping code of the opened document; the last row wins.
                            Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

                            while (gruppo.moveToNext()) {
                                group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                            }
                            gruppo.close();
                            // Open documents of that grouping for this company.
                            Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
                            while (recursive.moveToNext()) {
                                String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                // Each group row is marked positive.
                                db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
                            }
                        }
                        // RETE = SI after the online save.
                        SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                        editor.putString("RETE", "SI");
                        editor.commit();
                        // Opens the to-do list.
                        Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                        startActivity(home);
                    } else {
                        // For request 1, RETE = "NO" is committed before the offline writes;
                        // for request ACTION_TAKE_PHOTO_B it is committed only after them.
                        SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                        // RETE = NO.
                        editor.putString("RETE", "NO");
                        editor.commit();
                        // Offline single document.
                        if (richiestaEsitazione.equals("singleDocument")) {
                            // last_id stays 0 if no state row is found.
                            int last_id = 0;
                            // allegati_stringhe always ends with the encoding of the picture
                            // just added, so index ultimo picks it for the td column, and the
                            // attachment loop below writes only entries 0 to ultimo - 1. With
                            // two pictures taken, the list holds 2 strings and ultimo is 1.
                            int ultimo = allegati_stringhe.size() - 1;
                            //GPS
                            if (!marshMallowPermission.checkPermissionLocation()) {
                                // Without the permission the coordinates keep their earlier
                                // values.
                                marshMallowPermission.requestPermissionForLocation();
                                marshMallowPermission.requestPermissionCoarseLocation();
                            } else {
                                // A fix is taken just before the insert.
                                if (gpsTracker.canGetLocation()) {
                                    gpsTracker.getLocation();
                                    latitudine = String.valueOf(gpsTracker.latitude);
                                    longitudine = String.valueOf(gpsTracker.longitude);
                                    source = gpsTracker.source;
                                } else {
                                    latitudine = "NULL";
                                    longitudine = "NULL";
                                    source = "NULL";
                                }
                            }
                            // FINE GPS

                            String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                            // Nine placeholders plus six make fifteen, matching the fifteen
                            // values; unlike the button handlers, name and td are bound here.
                            INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
                            // sqlArgs turns a null nome_selezionato or coordinate into the text
                            // null.
                            db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
                            // Finds the state row id for the attachments.
                            Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(id_azienda, id_documento));
                            while (id_doc_state.moveToNext()) {
                                last_id = Integer.parseInt(id_doc_state.getString(0));
                            }

                            // With a single picture ultimo is 0 and the loop writes no attachment
                            // rows.
                            for (int i = 0; i < ultimo; i++) {
                                String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, last_id, allegati_stringhe.get(i)));
                            }

                            // esitato 1 and isNew 0 for the opened document.
                            String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                            db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
                            id_doc_state.close();
                        } else {
                            // Offline group case.
                            int last_id = 0;
                            String group_code = "";
                            // documenti_gestiti counts the group documents handled so far.
                            // Only the first gets the picture in td and the attachment rows; the
                            // rest get an empty td and no attachments.
                            int documenti_gestiti = 0;
                            // Grouping of the opened document.
                            Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

                            while (gruppo.moveToNext()) {
                                group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                            }
                            gruppo.close();

                            // Open documents of the grouping.
                            Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
                            while (recursive.moveToNext()) {
                                // Reset so that one document's lookup does not carry into the
                                // next.
                                last_id = 0;
                                // Same value on each pass, since the list does not change in the
                                // loop.
                                int ultimo = allegati_stringhe.size() - 1;

                                //GPS
                                if (!marshMallowPermission.checkPermissionLocation()) {
                                    // The permission is requested for each document while it is
                                    // missing.
                                    marshMallowPermission.requestPermissionForLocation();
                                    marshMallowPermission.requestPermissionCoarseLocation();
                                } else {
                                    // Location read again for each group document.
                                    if (gpsTracker.canGetLocation()) {
                                        gpsTracker.getLocation();
                                        latitudine = String.valueOf(gpsTracker.latitude);
                                        longitudine = String.valueOf(gpsTracker.longitude);
                                        source = gpsTracker.source;
                                    } else {
                                        latitudine = "NULL";
                                        longitudine = "NULL";
                                        source = "NULL";
                                    }
                                }
                                // FINE GPS
                                if (documenti_gestiti == 0) {
                                    // First document: fifteen placeholders with the picture in td.
                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                    INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
                                    // Group row ids, with the screen's company and document type
                                    // in the subselect.
                                    db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
                                    System.out.println("INSERT_DOCUMENT_STATE => " + INSERT_DOCUMENT_STATE);

                                } else {
                                    // Later documents: td is the literal empty text, so fourteen
                                    // placeholders remain.
                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                    INSERT_DOCUMENT_STATE += "?, ?, '', ?, ?, ?);";
                                    // The picture argument is left out, so fourteen values match
                                    // fourteen placeholders.
                                    db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, latitudine, longitudine, source));
                                    System.out.println("INSERT_DOCUMENT_STATE => " + INSERT_DOCUMENT_STATE);
                                }
                                // State row id of this group document.
                                Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))));

                                while (id_doc_state.moveToNext()) {
                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                }

                                // Only on the first pass; with three pictures it writes two
                                // attachment rows.
                                if (documenti_gestiti == 0) {
                                    for (int i = 0; i < ultimo; i++) {
                                        System.out.println("QUANTI SONO => " + i);
                                        String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                        db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), last_id, allegati_stringhe.get(i)));
                                    }
                                }

                                // Each group document is marked positive.
                                String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
                                id_doc_state.close();
                                // After the first pass the counter is above 0, so later documents
                                // take the empty-td branch.
                                documenti_gestiti++;
                            }
                        }

                        // Opens the to-do list after the offline writes.
                        Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                        startActivity(home);
                    }
                }
                // The cursor is closed after either branch.
                C_controlla_id.close();
            }
            else
            {
                // Reached when no state was chosen; shows message 7.
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(DetailActivity.this);
                }

                // OK restarts this screen for the same ids.
                builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 7").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                        dettagli.putExtra("id_documento", id_documento);
                        dettagli.putExtra("id_bordero", id_bordero);
                        startActivity(dettagli);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        // Full-size photo from dispatchTakePictureIntent; the photo path is restored from the PATH
        // preference.
        if(requestCode == ACTION_TAKE_PHOTO_B && resultCode == RESULT_OK) {
            SharedPreferences id = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            // ID is read here and read again below before use.
            id_gestita = id.getString("ID", "");
            System.out.println("ACTIVITY RESULT");

            SharedPreferences pic = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            // Restores the path saved when the camera was started.
            mCurrentPhotoPath = pic.getString("PATH","");
            System.out.println("PHOTO PATH => "+ mCurrentPhotoPath);

            // Decodes the file scaled down by setPic, broadcasts it to the media scanner and
            // clears the path; returns null when the path is null.
            Bitmap picture = handleBigCameraPhoto();
            allegati.add(picture);

            allegati_stringhe.clear();
            for (int i = 0; i < allegati.size(); i++) {
                Bitmap bitmap = allegati.get(i);
                // Quality 70 here, so earlier pictures are encoded at 70 as well.
                String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 70);
                allegati_stringhe.add(temp);
            }
            // Posted by ConfermaEsitazione as the allegati parameter.
            json_allegati = new JSONArray(allegati_stringhe);

            // Network scan at result time.
            ConnectivityManager connectivytManager=(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo=connectivytManager.getAllNetworkInfo();

            for(NetworkInfo ni:netInfo){
                if(ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if(ni.isConnected())
                        haveConnectedWifi=true;
                    else
                        haveConnectedWifi=false;
                if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if(ni.isConnected())
                        haveConnectedMobile=true;
                    else
                        haveConnectedMobile=false;
            }

            System.out.println("ID_GESTITA_9 => " + id_gestita);
            SharedPreferences id2 = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            // Fresh reads of ID, gestita and motivazione_gestita from MYFILE.
            id_gestita = id2.getString("ID", "");
            gestita = id2.getString("gestita", "");
            motivazione_gestita = id2.getString("motivazione_gestita", "");

            // A missing value, "0" or a single space leads to message 9.
            if(id_gestita!=null && !id_gestita.equals("0") && !id_gestita.equals(" ") && !id_gestita.isEmpty()) {
                // Existence check on the chosen id.
                Cursor C_controlla_id = db.rawQuery("SELECT * FROM states WHERE id=?", sqlArgs(id_gestita));

                if (C_controlla_id.getCount() == 0) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(DetailActivity.this);
                    }

                    // An unknown id shows message 10.
                    builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 10").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                            dettagli.putExtra("id_documento", id_documento);
                            dettagli.putExtra("id_bordero", id_bordero);
                            startActivity(dettagli);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    //CHECK SE C'E' RETE E FA L'INSERIMENTO IN DB O ONLINE
                    if (haveConnectedMobile || haveConnectedWifi)
                    {
                        // Online: the log first.
                        controlloStati(String.valueOf(id_utente), id_azienda, id_bordero, id_documento, data_db, ora_fine, String.valueOf(secondi), note_esito, etichetta_gestita, motivazione_gestita, id_gestita, type_of_document, nome_selezionato, richiestaEsitazione);

                        ConfermaEsitazione c = new ConfermaEsitazione(this);
                        // Confirmation task, with the new picture included.
                        c.execute();

                        if (richiestaEsitazione.equals("singleDocument")) {
                            // Single document marked positive.
                            String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                            db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
                        } else {
                            SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                            editor.putBoolean("NET", false);
                            String group_code = "";
                            // Grouping of the opened document.
                            Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

                            while (gruppo.moveToNext()) {
                                group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                            }
                            gruppo.close();
                            // Open documents of the grouping.
                            Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
                            while (recursive.moveToNext()) {
                                String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                // Each is set to esitato 1.
                                db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
                            }
                        }
                        // RETE = SI.
                        SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                        editor.putString("RETE", "SI");
                        editor.commit();
                        Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                        startActivity(home);
                    } else {
                        // Offline single document.
                        if (richiestaEsitazione.equals("singleDocument")) {
                            int last_id = 0;
                            // ultimo indexes the picture just added.
                            int ultimo = allegati_stringhe.size() - 1;

                            //GPS
                            if (!marshMallowPermission.checkPermissionLocation()) {
                                marshMallowPermission.requestPermissionForLocation();
                                marshMallowPermission.requestPermissionCoarseLocation();
                            } else {
                                // Fix taken before the insert.
                                if (gpsTracker.canGetLocation()) {
                                    gpsTracker.getLocation();
                                    latitudine = String.valueOf(gpsTracker.latitude);
                                    longitudine = String.valueOf(gpsTracker.longitude);
                                    source = gpsTracker.source;
                                } else {
                                    latitudine = "NULL";
                                    longitudine = "NULL";
                                    source = "NULL";
                                }
                            }
                            // FINE GPS

                            String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                            // Fifteen placeholders for fifteen values.
                            INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
                            // td holds the newest picture; the name and coordinates pass through
                            // sqlArgs.
                            db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
                            // State row id lookup.
                            Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(id_azienda, id_documento));
                            while (id_doc_state.moveToNext()) {
                                last_id = Integer.parseInt(id_doc_state.getString(0));
                            }

                            // Attachments for the entries before ultimo.
                            for (int i = 0; i < ultimo; i++) {
                                String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(id_azienda, id_documento, id_bordero, id_utente, last_id, allegati_stringhe.get(i)));
                            }

                            // Opened document marked positive.
                            String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                            db.execSQL(UPDATE_EDIT, sqlArgs(id_utente, id_azienda, id_documento, id_bordero));
                            id_doc_state.close();

                        } else {
                            // Offline group case.
                            int last_id = 0;
                            String group_code = "";

                            Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", sqlArgs(id_azienda, id_documento, id_bordero));

                            while (gruppo.moveToNext()) {
                                group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                            }
                            gruppo.close();

                            // Open documents of the grouping.
                            Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", sqlArgs(id_azienda, group_code));
                            while (recursive.moveToNext()) {
                                last_id = 0;
                                // ultimo is recomputed per row with the same value each time.
                                int ultimo = allegati_stringhe.size() - 1;

                                //GPS
                                if (!marshMallowPermission.checkPermissionLocation()) {
                                    marshMallowPermission.requestPermissionForLocation();
                                    marshMallowPermission.requestPermissionCoarseLocation();
                                } else {
                                    // Location read per document.
                                    if (gpsTracker.canGetLocation()) {
                                        gpsTracker.getLocation();
                                        latitudine = String.valueOf(gpsTracker.latitude);
                                        longitudine = String.valueOf(gpsTracker.longitude);
                                        source = gpsTracker.source;
                                    } else {
                                        latitudine = "NULL";
                                        longitudine = "NULL";
                                        source = "NULL";
                                    }
                                }
                                // FINE GPS
                                System.out.println("ALLEGA STRINGHE => " + allegati_stringhe);
                                // Unlike request 1, each group document gets the picture in td.
                                String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id, document_id, border_id, user_id, state_id, note, date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                INSERT_DOCUMENT_STATE += "?, ?, ?, ?, ?, ?);";
                                // Ids from the group row.
                                db.execSQL(INSERT_DOCUMENT_STATE, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, gestita, id_gestita, note_esito, data_db + " " + ora_fine + ":" + secondi, nome_selezionato, allegati_stringhe.get(ultimo), latitudine, longitudine, source));
                                // State id lookup.
                                Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))));

                                while (id_doc_state.moveToNext()) {
                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                }

                                // Each group document also gets the earlier pictures as
                                // attachments.
                                for (int i = 0; i < ultimo; i++) {
                                    String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                    db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, sqlArgs(recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), last_id, allegati_stringhe.get(i)));
                                }

                                // Group document marked positive.
                                String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                db.execSQL(UPDATE_EDIT, sqlArgs(recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))));
                                id_doc_state.close();
                            }
                        }
                        SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
                        editor.putString("RETE", "NO");
                        editor.commit();

                        // Opens the to-do list after RETE is committed.
                        Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                        startActivity(home);
                    }
                }
                // Closed after either branch.
                C_controlla_id.close();
            }
            else
            {
                // No state chosen: message 9.
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(DetailActivity.this);
                }

                builder.setTitle("Attenzione").setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 9").setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                        dettagli.putExtra("id_documento", id_documento);
                        dettagli.putExtra("id_bordero", id_bordero);
                        startActivity(dettagli);
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        // Request 666 only stores the thumbnail bitmap. It is encoded when a later request 1
        // or ACTION_TAKE_PHOTO_B result re-encodes the whole allegati list.
        if(requestCode == 666 && resultCode == RESULT_OK) {
            // Without EXTRA_OUTPUT the camera returns a small bitmap under the data extra.
            Bitmap picture = (Bitmap) data.getExtras().get("data");
            // Kept until a confirm handler or proof result encodes the whole list.
            allegati.add(picture);
        }
    }

    /**
     * Base64.DEFAULT splits the output into lines. decodeBase64 decodes with the same DEFAULT,
     * which accepts those line breaks.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        // Compresses into memory; nothing is written to disk.
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        // JPEG quality runs from 0 to 100; the callers use 60 and 70.
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reverses encodeToBase64: Base64 text to bytes to bitmap. BitmapFactory returns null when the
     * bytes are not an image, and Base64.decode throws IllegalArgumentException on malformed text.
     */
    public static Bitmap decodeBase64(String input)
    {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Turns each value into its String.valueOf text for SQLite bind arguments: sqlArgs(5, "A",
     * null) gives {"5", "A", "null"}, so a null becomes the four-letter text, not SQL NULL.
     */
    private static String[] sqlArgs(Object... values)
    {
        String[] args = new String[values.length];
        for (int k = 0; k < values.length; k++) {
            args[k] = String.valueOf(values[k]);
        }
        return args;
    }



    /***** ESITO ASSEGNATO  *****/

    public void documentoEsitato() {

        // Shows the stored result of a finished document or group: status text, colour and icon
        // from esitato, client data, and document or group totals. Online it asks the server for
        // the outcome details through DocumentiEsitati; offline it shows the detail views with a
        // toast. The outcome controls are hidden.
        TextView tipo_esito = findViewById(R.id.tipo_esito);
        TextView tipo_esito_descrizione = findViewById(R.id.tipo_esito_decrizione);
        TextView esito_nominativo_label = findViewById(R.id.esito_nominativo_label);
        TextView esito_nominativo = findViewById(R.id.esito_nominativo);
        TextView esito_note_label = findViewById(R.id.esito_note_label);
        TextView esito_note = findViewById(R.id.esito_note);


        // The network scan decides between the online detail request and the offline notice.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
                else
                    haveConnectedWifi = false;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
                else
                    haveConnectedMobile = false;
        }

        if ((haveConnectedMobile == false) && (haveConnectedWifi == false)) {

            // Long toast saying the details need a network.
            Toast.makeText(getApplication(), "Questo documento è esitato, collegati ad una rete per controllare il dettaglio dell'esito!", Toast.LENGTH_LONG).show();

            // The detail views are shown offline; their status texts are set below from esitato.
            tipo_esito.setVisibility(View.VISIBLE);

            tipo_esito_descrizione.setVisibility(View.VISIBLE);

            esito_nominativo_label.setVisibility(View.VISIBLE);
            esito_nominativo.setVisibility(View.VISIBLE);

            esito_note_label.setVisibility(View.VISIBLE);
            esito_note.setVisibility(View.VISIBLE);

            /**** SCRITTURA STATO RETE IN SHAREDPREFERENCES ****/
            SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
            // RETE = NO.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("RETE", "NO");
            editor.commit();

        } else {
            /**** SCRITTURA STATO RETE IN SHAREDPREFERENCES ****/
            SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
            // RETE = SI before the detail request.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("RETE", "SI");
            editor.commit();

            // Its onPostExecute fills and shows the detail views.
            new DocumentiEsitati(DetailActivity.this).execute();

        }

         /* PULSANTI E CONTROLLER */
        TextView n_e = findViewById(R.id.note);
        // Controls used only while an outcome is open are hidden below.
        Button conferma = findViewById(R.id.conferma);
        Button foto = findViewById(R.id.foto);
        TextView data = findViewById(R.id.data_now);
        TextView ora = findViewById(R.id.ora_now);
        TextView data_txt = findViewById(R.id.data);
        TextView ora_txt = findViewById(R.id.ora);
        TextView note_esito = findViewById(R.id.note_esito);
        TextView titolo = findViewById(R.id.gest);
        Button EFFETTUATA = findViewById(R.id.effettuata);
        Button NON_EFFETTUATA = findViewById(R.id.non_effettuata);

        // GONE also removes the views from the layout.
        n_e.setVisibility(View.GONE);
        conferma.setVisibility(View.GONE);
        foto.setVisibility(View.GONE);
        data.setVisibility(View.GONE);
        ora.setVisibility(View.GONE);
        EFFETTUATA.setVisibility(View.GONE);
        NON_EFFETTUATA.setVisibility(View.GONE);
        data_txt.setVisibility(View.GONE);
        ora_txt.setVisibility(View.GONE);
        note_esito.setVisibility(View.GONE);
        // The section title changes for the finished view.
        titolo.setText("GESTIONE");


        // CARICO DATI DETTAGLIO DOCUMENTO DA DATABASE
        String query_documenti = "SELECT * FROM documents " +
                "WHERE id = ? AND border_id = ?";
        // Matches by id and bordero only.
        Cursor dettagli = db.rawQuery(query_documenti,
                new String[]{String.valueOf(id_documento), String.valueOf(id_bordero)});

        String doc_colli = null;
        String doc_altra_um = null;
        String doc_bancali = null;
        String doc_contrassegno = null;

        // Nothing is shown when no row matches; the cursor is still closed at the end.
        if (dettagli.moveToFirst()) {
            String client_ragione, client_address, client_tel, client_localita, client_orario, doc_rif, doc_rif_mitt, doc_note, doc_altrenote;

            TextView stato = findViewById(R.id.stato);
            ImageView icon = findViewById(R.id.icon);
            TextView dati_cliente = findViewById(R.id.dati_cliente);
            TextView altri_dati = findViewById(R.id.altri_dati);

            type_of_document = dettagli.getString(AttributiTabelle.documenti("type_of_document"));

            // esitato 1 is done and 2 is not done; other values leave the status, colour and icon
            // unchanged.
            int esitato = Integer.parseInt(String.valueOf(
                    dettagli.getString(AttributiTabelle.documenti("esitato"))));

            // P gets pickup texts and icons; other types get the delivery set.
            if (type_of_document.equals("P")) {

                if (esitato == 1) {
                    stato.setText("RITIRATO");
                    tipo_esito.setText("RITIRATO");
                    tipo_esito_descrizione.setText("RITIRATO");
                    // Fully opaque green, used for the positive outcome in both branches.
                    tipo_esito.setTextColor(0xFF4FA750);
                    // Done pickup icon.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.prese_eff);
                    icon.setImageBitmap(bitmap);
                } else if (esitato == 2) {
                    stato.setText("NON RITIRATO");
                    tipo_esito.setText("NON RITIRATO");
                    tipo_esito_descrizione.setText("NON RITIRATO");
                    // Fully opaque red, used for the negative outcome in both branches.
                    tipo_esito.setTextColor(0xFFC73834);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.presa_non);
                    icon.setImageBitmap(bitmap);
                }

                // Sender data for pickups.
                client_ragione = dettagli.getString(AttributiTabelle.documenti("sender_name"));
                client_address = dettagli.getString(AttributiTabelle.documenti("sender_address"));

                client_localita = dettagli.getString(AttributiTabelle.documenti("sender_postal_code")) + ", ";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_locality")) + " (";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_province")) + ")";

                client_orario = dettagli.getString(AttributiTabelle.documenti("opening_time"));

                dati_cliente.setText(client_ragione + "\n" + client_address + "\n" + client_localita + "\n" + client_orario);


                client_tel = dettagli.getString(AttributiTabelle.documenti("phone"));
                doc_rif = dettagli.getString(AttributiTabelle.documenti("reference"));
                doc_rif_mitt = dettagli.getString(AttributiTabelle.documenti("reference_sender"));
                doc_note = dettagli.getString(AttributiTabelle.documenti("note_recessed_mark")) + " "
                        + dettagli.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                doc_altrenote = dettagli.getString(AttributiTabelle.documenti("note"));

                // Single document values or group sums, as in dettagliEsitazione.
                if (richiestaEsitazione.equals("singleDocument")) {

                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    String codGru = "";
                    // Grouping lookup by company, id and bordero.
                    Cursor gru = db.rawQuery("SELECT * FROM documents where company_id=? " +
                            "AND id=? " +
                            "AND border_id=? ",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});

                    while (gru.moveToNext()) {
                        codGru = gru.getString((AttributiTabelle.documenti("grouping")));
                    }

                    // One argument array reused by the seven group queries.
                    String[] gruArgs = new String[]{String.valueOf(codGru)};

                    // SUM without a company filter, as in the outcome view.
                    Cursor sum_marker = db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_package = db.rawQuery("SELECT SUM(package) AS tot_package FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_pallet = db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_altra_UM = db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    // Up to three references in the order SQLite returns.
                    Cursor call_rif = db.rawQuery("SELECT reference FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    Cursor call_rif_mit = db.rawQuery("SELECT reference_sender FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    Cursor call_tot = db.rawQuery("SELECT COUNT(*) as tot FROM documents " +
                            "WHERE grouping=?", gruArgs);


                    // Cleared before rebuilding.
                    reference = "";
                    reference_mitt = "";

                    while (call_rif.moveToNext()) {
                        reference = reference + call_rif.getString(call_rif.getColumnIndex("reference")) + " ";
                    }
                    while (call_rif_mit.moveToNext()) {
                        reference_mitt = reference_mitt + call_rif_mit.getString(call_rif_mit.getColumnIndex("reference_sender")) + " ";
                    }
                    while (call_tot.moveToNext()) {
                        // Document count for N. servizi.
                        tot_doc_group = Integer.parseInt(call_tot.getString(call_tot.getColumnIndex("tot")));
                    }
                    while (sum_marker.moveToNext()) {
                        doc_contrassegno = sum_marker.getString(sum_marker.getColumnIndex("tot_mark"));
                    }
                    while (sum_package.moveToNext()) {
                        doc_colli = sum_package.getString(sum_package.getColumnIndex("tot_package"));
                    }
                    while (sum_pallet.moveToNext()) {
                        doc_bancali = sum_pallet.getString(sum_pallet.getColumnIndex("tot_pallet"));
                    }
                    while (sum_altra_UM.moveToNext()) {
                        doc_altra_um = sum_altra_UM.getString(sum_altra_UM.getColumnIndex("tot_altra_UM"));
                    }

                    // CHIUDO CURSOR
                    gru.close();
                    // The group cursors are closed here.
                    sum_marker.close();
                    sum_package.close();
                    sum_pallet.close();
                    call_rif.close();
                    call_rif_mit.close();
                    call_tot.close();
                    sum_altra_UM.close();
                }

                // The ternary picks the single or group HTML; both use descUM and noteDoc from the
                // companies read in onCreate.
                altri_dati.setText(Html.fromHtml(
                        (richiestaEsitazione.equals("singleDocument") ?
                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + doc_rif + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + doc_rif_mitt + "<br/><br/>" +
                                        "<b>Colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>" + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">CONTRASSEGNO:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote :

                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + reference + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + reference_mitt + "<br/><br/>" +
                                        "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. " + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>N. servizi:&nbsp;&nbsp;</b>" + tot_doc_group + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote)



                ));
            } else {
                // Delivery texts and icons for esitato 1 and 2.
                if (esitato == 1) {
                    tipo_esito.setText("CONSEGNATO");
                    tipo_esito_descrizione.setText("CONSEGNATO");
                    // Same green as the done pickup case.
                    tipo_esito.setTextColor(0xFF4FA750);
                    stato.setText("CONSEGNATO");
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.spedisci_eff);
                    icon.setImageBitmap(bitmap);
                } else if (esitato == 2) {
                    tipo_esito.setText("NON CONSEGNATO");
                    tipo_esito_descrizione.setText("NON CONSEGNATO");
                    tipo_esito.setTextColor(0xFFC73834);
                    stato.setText("NON CONSEGNATO");
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.spedisci_non);
                    icon.setImageBitmap(bitmap);
                }

                // Receiver data for deliveries.
                client_ragione = dettagli.getString(AttributiTabelle.documenti("reciver_name"));
                client_address = dettagli.getString(AttributiTabelle.documenti("reciver_address"));

                client_localita = dettagli.getString(AttributiTabelle.documenti("reciver_postal_code")) + ", ";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("reciver_locality")) + " (";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("reciver_province")) + ")";

                client_orario = dettagli.getString(AttributiTabelle.documenti("opening_time"));

                dati_cliente.setText(client_ragione + "\n" + client_address + "\n" + client_localita + "\n" + client_orario);


                client_tel = dettagli.getString(AttributiTabelle.documenti("phone"));
                doc_rif = dettagli.getString(AttributiTabelle.documenti("reference"));
                doc_rif_mitt = dettagli.getString(AttributiTabelle.documenti("reference_sender"));
                doc_note = dettagli.getString(AttributiTabelle.documenti("note_recessed_mark")) + " "
                        + dettagli.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                doc_altrenote = dettagli.getString(AttributiTabelle.documenti("note"));

                // Single or group values, under the same rules as the pickup branch.
                if (richiestaEsitazione.equals("singleDocument")) {

                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    String codGru = "";
                    // Grouping lookup.
                    Cursor gru = db.rawQuery("SELECT * FROM documents where company_id=? " +
                            "AND id=? " +
                            "AND border_id=? ",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});

                    while (gru.moveToNext()) {
                        codGru = gru.getString((AttributiTabelle.documenti("grouping")));
                    }

                    // Shared argument array for the group queries.
                    String[] gruArgs = new String[]{String.valueOf(codGru)};

                    Cursor sum_marker = db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_package = db.rawQuery("SELECT SUM(package) AS tot_package FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_pallet = db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_altra_UM = db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor call_rif = db.rawQuery("SELECT reference FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    Cursor call_rif_mit = db.rawQuery("SELECT reference_sender FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    Cursor call_tot = db.rawQuery("SELECT COUNT(*) as tot FROM documents " +
                            "WHERE grouping=?", gruArgs);


                    reference = "";
                    reference_mitt = "";

                    // References joined with trailing spaces.
                    while (call_rif.moveToNext()) {
                        reference = reference + call_rif.getString(call_rif.getColumnIndex("reference")) + " ";
                    }
                    while (call_rif_mit.moveToNext()) {
                        reference_mitt = reference_mitt + call_rif_mit.getString(call_rif_mit.getColumnIndex("reference_sender")) + " ";
                    }
                    while (call_tot.moveToNext()) {
                        tot_doc_group = Integer.parseInt(call_tot.getString(call_tot.getColumnIndex("tot")));
                    }
                    while (sum_marker.moveToNext()) {
                        doc_contrassegno = sum_marker.getString(sum_marker.getColumnIndex("tot_mark"));
                    }
                    while (sum_package.moveToNext()) {
                        doc_colli = sum_package.getString(sum_package.getColumnIndex("tot_package"));
                    }
                    while (sum_pallet.moveToNext()) {
                        doc_bancali = sum_pallet.getString(sum_pallet.getColumnIndex("tot_pallet"));
                    }
                    while (sum_altra_UM.moveToNext()) {
                        doc_altra_um = sum_altra_UM.getString(sum_altra_UM.getColumnIndex("tot_altra_UM"));
                    }

                    // CHIUDO CURSOR
                    gru.close();
                    sum_marker.close();
                    sum_package.close();
                    sum_pallet.close();
                    call_rif.close();
                    call_rif_mit.close();
                    call_tot.close();
                    sum_altra_UM.close();

                }

                // Same HTML as the pickup branch, filled with delivery data.
                altri_dati.setText(Html.fromHtml(
                        (richiestaEsitazione.equals("singleDocument") ?
                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + doc_rif + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + doc_rif_mitt + "<br/><br/>" +
                                        "<b>Colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>" + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">CONTRASSEGNO:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote :

                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + reference + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + reference_mitt + "<br/><br/>" +
                                        "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. " + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>N. servizi:&nbsp;&nbsp;</b>" + tot_doc_group + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote)


                ));
            }


        }
        // Closed whether or not a row matched.
        dettagli.close();

    }

    // Photo-capture helpers and the background tasks that send document, outcome and
    // confirmation requests to the server and update the screen with the results.
    @Override
    public void onBackPressed() {
        // Back does nothing here, since super is not called; the screen is left through left or
        // the save paths.
        return;
    }

    /**
     * Starts the camera with the given request code. For ACTION_TAKE_PHOTO_B it first creates a
     * photo file, saves its path under PATH and passes the file Uri as EXTRA_OUTPUT, so the
     * full-size image goes to that file; other codes start the camera without an output file.
     */
    private void dispatchTakePictureIntent(int actionCode) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f;
        switch (actionCode) {
            case ACTION_TAKE_PHOTO_B:
                try {
                    // setUpPhotoFile also sets mCurrentPhotoPath.
                    f = setUpPhotoFile();
                    mCurrentPhotoPath = f.getAbsolutePath();
                    System.out.println("TRUE " + mCurrentPhotoPath);
                    System.out.println("TRUE 2" + f);

                    SharedPreferences pic = getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
                    SharedPreferences.Editor picSave = pic.edit();
                    // Saved so that the result branch can restore the path from the preferences.
                    picSave.putString("PATH", mCurrentPhotoPath);
                    picSave.commit();
                    // With EXTRA_OUTPUT the camera writes the image to the file.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                } catch (IOException e) {
                    System.out.println("FALSE ");
                    e.printStackTrace();
                    // On failure the camera still starts, without an output file.
                    mCurrentPhotoPath = null;
                }
                break;

            default:
                break;
        } // switch

        // Started for every code, also after a failed file creation.
        startActivityForResult(takePictureIntent, actionCode);
    }

    /**
     * Folder name passed to the album factory.
     */
    private String getAlbumName() {
        return "FORLOG";
    }

    /**
     * Returns the album folder on mounted external storage, creating it when needed; null when the
     * factory gives null or the folder cannot be created, and also when storage is not mounted.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
            if (storageDir != null) {
                // mkdirs returns false when the folder already exists, so exists() tells that case
                // apart from a failure.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }
        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }
        return storageDir;
    }

    /**
     * Creates an empty, uniquely named .jpg in the album folder: IMG_, a yyyyMMdd_HHmmss
     * timestamp, an underscore, then a random part added by createTempFile. A null album folder
     * makes createTempFile use the system temporary directory.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        return imageF;
    }

    /**
     * Creates the photo file and records its absolute path in mCurrentPhotoPath.
     */
    private File setUpPhotoFile() throws IOException {

        File f = createImageFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        System.out.println("TRUE " + mCurrentPhotoPath);
        return f;
    }

    /**
     * Decodes mCurrentPhotoPath scaled down toward 400 by 400 pixels: only the bounds are read
     * first, then the file is decoded with an inSampleSize from the smaller of the width and
     * height ratios.
     */
    private Bitmap setPic() {

        // Target size of the decoded image
        int targetW = 400;
        int targetH = 400;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // inJustDecodeBounds reads the size without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        // With both targets fixed at 400 this branch always runs.
        if ((targetW > 0) || (targetH > 0)) {
            // Integer ratios: a 3000 by 4000 photo gives min(7, 10) = 7; a side under 400 gives 0,
            // which the decoder treats as 1.
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }
        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        // Returns null if the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        return bitmap;
    }

    /**
     * Broadcasts a media scan for the photo file so the gallery can list it.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Decodes the full-size photo when a path is set, broadcasts it to the media scanner, then
     * clears the path; with no path it returns null.
     */
    private Bitmap handleBigCameraPhoto() {
        Bitmap pic = null;
        if (mCurrentPhotoPath != null) {
            pic = setPic();
            galleryAddPic();
            mCurrentPhotoPath = null;
        }
        return pic;
    }

    /**
     * Background POST that tells the server the opened document, or its group through isGroup, is
     * no longer new, with a progress dialog meanwhile. Failures are logged and the task ends
     * normally.
     */
    class UpdateIsNew extends AsyncTask<Void, Void, Void> {

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        int success;
        ProgressDialog pDialog;

        DetailActivity toUse;

        public UpdateIsNew(DetailActivity toUse) {
            this.toUse = toUse;
        }

        /**
         * Runs on the UI thread before the request.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(DetailActivity.this);
            pDialog.setMessage(getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            // The user can cancel the dialog, which hides it without stopping the request.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new client per task; its connection manager is shut down in finally.
            HttpClient cliente = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost("https://backend.example/forlog/services/application/update_document_isnew.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);

                // Form fields user_id, company_id, border_id, document_id and isGroup.
                parametri.add(new BasicNameValuePair("user_id", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("company_id", id_azienda));
                parametri.add(new BasicNameValuePair("border_id", id_bordero));
                parametri.add(new BasicNameValuePair("document_id", id_documento));
                parametri.add(new BasicNameValuePair("isGroup", richiestaEsitazione));

                // URL-encoded form body.
                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                // Reads the reply line by line, adding a newline after each.
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                reader.close();
                tokener = new JSONTokener(builder.toString());
                // A JSONException when the reply is not a JSON object; caught below.
                finalResult = new JSONObject(tokener);
            } catch (ClientProtocolException e) {
                // Network failures are logged and the task ends normally.
                Log.d("1HTTPCLIENT", e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("2HTTPCLIENT", e.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Shutdown runs on success and on failure.
                cliente.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void requestResult) {
            // Dismissed only while it is still showing.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Background POST that fetches the stored outcome of the document; onPostExecute shows the
     * description, name and note when the reply's log.success is 1.
     */
    class DocumentiEsitati extends AsyncTask<Void, Void, Void> {

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        int success;
        ProgressDialog pDialog;

        DetailActivity toUse;

        public DocumentiEsitati(DetailActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress dialog during the fetch.
            pDialog = new ProgressDialog(DetailActivity.this);
            pDialog.setMessage(getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpClient cliente = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost("https://backend.example/forlog/services/application/documenti_esitati.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);

                // The field names here are id_utente, id_azienda, id_bordero and id_documento.
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                parametri.add(new BasicNameValuePair("id_bordero", id_bordero));
                parametri.add(new BasicNameValuePair("id_documento", id_documento));

                post.setEntity(new UrlEncodedFormEntity(parametri));

                // Blocking call on the background thread.
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                reader.close();
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
            } catch (ClientProtocolException e) {
                Log.d("1HTTPCLIENT", e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("2HTTPCLIENT", e.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                cliente.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void requestResult) {

            // Dismissed without the isShowing test used by UpdateIsNew.
            pDialog.dismiss();

            try {
                System.out.println("STATO ESITAZIONE => " + finalResult);
                // Expects a reply such as {"log":{"success":1},"data":{...}}. A missing log or
                // data key throws JSONException, caught below, and a non-numeric success throws
                // NumberFormatException.
                if (finalResult != null
                        && Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success"))) == 1) {
                    // String.valueOf turns a JSON null into the text null.
                    NOTE_EFFETTUATO = String.valueOf(finalResult.getJSONObject("data").get("note"));
                    NAME_EFFETTUATO = String.valueOf(finalResult.getJSONObject("data").get("name"));
                    DESCRIPTION_EFFETTUATO = String.valueOf(finalResult.getJSONObject("data").get("description"));

                    final TextView tipo_esito = findViewById(R.id.tipo_esito);
                    final TextView tipo_esito_descrizione = findViewById(R.id.tipo_esito_decrizione);
                    final TextView esito_nominativo_label = findViewById(R.id.esito_nominativo_label);
                    final TextView esito_nominativo = findViewById(R.id.esito_nominativo);
                    final TextView esito_note_label = findViewById(R.id.esito_note_label);
                    final TextView esito_note = findViewById(R.id.esito_note);

                    tipo_esito_descrizione.setText(DESCRIPTION_EFFETTUATO);
                    // An empty name shows Nessun nominativo!.
                    if (!NAME_EFFETTUATO.isEmpty() && NAME_EFFETTUATO != null) {
                        esito_nominativo.setText(NAME_EFFETTUATO);
                    } else {
                        esito_nominativo.setText("Nessun nominativo!");
                    }
                    // An empty note hides its label.
                    if (!NOTE_EFFETTUATO.isEmpty() && NOTE_EFFETTUATO != null) {
                        esito_note.setText(NOTE_EFFETTUATO);
                        esito_note_label.setVisibility(View.VISIBLE);
                    } else {
                        esito_note.setText("");
                        findViewById(R.id.esito_note_label).setVisibility(View.GONE);
                    }

                    // Shows the detail views after filling them.
                    tipo_esito.setVisibility(View.VISIBLE);
                    tipo_esito_descrizione.setVisibility(View.VISIBLE);
                    esito_nominativo_label.setVisibility(View.VISIBLE);
                    esito_nominativo.setVisibility(View.VISIBLE);
                    esito_note.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background POST of the outcome with the chosen state, note, date, time, name, request kind,
     * attachments and location. It takes a location fix first; onPostExecute shows a toast when
     * the reply is missing or log.success is not 1.
     */
    class ConfermaEsitazione extends AsyncTask<Void, Void, Void> {

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        int success, cancellaEsitazione;
        DetailActivity toUse;

        public ConfermaEsitazione(DetailActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpClient cliente = new DefaultHttpClient();
            try {
                // Refreshes the shared coordinate fields from the background thread before they
                // are posted.
                if (!marshMallowPermission.checkPermissionLocation()) {
                    marshMallowPermission.requestPermissionForLocation();
                    marshMallowPermission.requestPermissionCoarseLocation();
                } else {
                    if (gpsTracker.canGetLocation()) {
                        gpsTracker.getLocation();
                        latitudine = String.valueOf(gpsTracker.latitude);
                        longitudine = String.valueOf(gpsTracker.longitude);
                        source = gpsTracker.source;
                    } else {
                        latitudine = "NULL";
                        longitudine = "NULL";
                        source = "NULL";
                    }
                }

                HttpPost post = new HttpPost("https://backend.example/forlog/services/application/gestione_esitazioni_test.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);

                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                parametri.add(new BasicNameValuePair("id_bordero", id_bordero));
                parametri.add(new BasicNameValuePair("id_documento", id_documento));
                // data is the unpadded year-month-day text.
                parametri.add(new BasicNameValuePair("data", data_db));
                // ora joins time and seconds: 09:05 and 7 give 09:05:7.
                parametri.add(new BasicNameValuePair("ora", ora_fine + ":" + secondi));
                parametri.add(new BasicNameValuePair("note", note_esito));
                // gestione carries the Y or N letter and motivazione_gestione the state id.
                parametri.add(new BasicNameValuePair("gestione", gestita));
                parametri.add(new BasicNameValuePair("motivazione_gestione", id_gestita));
                parametri.add(new BasicNameValuePair("tipo_documento", type_of_document));
                parametri.add(new BasicNameValuePair("name", nome_selezionato));
                // is_group carries the raw invioEsitazione value.
                parametri.add(new BasicNameValuePair("is_group", richiestaEsitazione));
                // String.valueOf gives the JSON array text of the Base64 strings, or the text null
                // when no array was built.
                parametri.add(new BasicNameValuePair("allegati", String.valueOf(json_allegati)));
                parametri.add(new BasicNameValuePair("latitude", latitudine));
                parametri.add(new BasicNameValuePair("longitude", longitudine));
                parametri.add(new BasicNameValuePair("source", source));
                System.out.println("LATITUDINE => " + latitudine);
                System.out.println("LONGITUDINE => " + longitudine);
                System.out.println("SOURCE =>" + source);
                System.out.println("GESTIONE =>" + gestita);
                System.out.println("MOTIVAZIONE GESTIONE =>" + motivazione_gestita);

                // URL-encoded form body.
                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                reader.close();
                tokener = new JSONTokener(builder.toString());
                // The parsed reply is kept for onPostExecute.
                finalResult = new JSONObject(tokener);
                System.out.println("RISULTATO DELLA RISPOSTA => " + finalResult);
            } catch (ClientProtocolException e) {
                Log.d("1HTTPCLIENT", e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("2HTTPCLIENT", e.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down in every case.
                cliente.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void requestResult) {
            try {
                // A null reply after a network or parse failure, or a success other than 1, shows
                // the retry toast; the caller has already updated the local rows.
                if (finalResult == null
                        || Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success"))) != 1) {
                    Toast.makeText(getApplicationContext(), "ERRORE DURANTE L'ESITAZIONE, RIPROVA!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
