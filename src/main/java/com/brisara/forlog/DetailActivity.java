package com.brisara.forlog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import java.util.ArrayList;
import org.json.JSONArray;

/**
 * Shows one document of a bordero. It opens the editable outcome view while the document or its
 * group is unfinished, and the read-only details otherwise.
 */
public class DetailActivity extends AppCompatActivity {
    boolean haveConnectedMobile;
    boolean haveConnectedWifi;
    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;
    ArrayList<Bitmap> allegati = new ArrayList<Bitmap>();
    ArrayList<String> allegati_stringhe = new ArrayList<String>();
    //Qui ci sono i dettagli del documento selezionato
    String id_azienda;
    String id_bordero;
    String id_documento;
    int id_utente;
    /**
     * Name of the SharedPreferences file holding the user, company, request type and navigation
     * origin.
     */
    public static final String FILE_NAME = "MYFILE";
    //Qui ho tutte le motivazioni GLOBALI
    ArrayList<String> MOTIVAZIONI_GLOBAL = new ArrayList<String>();
    ArrayList<String> STATI_P_YES = new ArrayList<String>();
    ArrayList<String> STATI_P_NO = new ArrayList<String>();
    ArrayList<String> STATI_S_YES = new ArrayList<String>();
    ArrayList<String> STATI_S_NO = new ArrayList<String>();
    int TIPO_PROVA_CONSEGNA;

    int controlloNew;
    SQLiteDatabase db;
    public static final String DBNAME = "DATABASE_FORLOG";

    String id_gestita;
    String gestita2;
    String motivazione_gestita;
    String richiestaEsitazione;
    int nuovo;

    String NAME_EFFETTUATO;
    String DESCRIPTION_EFFETTUATO;
    String NOTE_EFFETTUATO;

    int secondi;
    Activity detail;
    MarshMallowPermission marshMallowPermission;
    String startFrom;
    //variabili GPS
    GPSTracker gpsTracker;
    String latitudine;
    String longitudine;
    String source;

    //datiTabella
    String reference_mitt;
    String reference;
    String type_of_document;
    int modificabile;
    String name;
    String descUM;
    String noteDoc;

    int tot_doc_group;
    JSONArray json_allegati;
    SendLogAsyncTask sendLogAsyncTask;
    //PATH e NOME DATABASE
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private String mCurrentPhotoPath;
    private static final int ACTION_TAKE_PHOTO_B = 1888;
    /**
     * Points to the same database that DBNAME opens.
     */
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/DATABASE_FORLOG";
    ArrayList<String> LOG_CLICK_USER = new ArrayList<String>();

    String data_db;
    String ora_fine;
    String data_fine;
    String nome_selezionato;
    String note_esito;
    String valutazione;
    String gestita;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        marshMallowPermission = new MarshMallowPermission(this);

        // API level 8 and later uses FroyoAlbumDirFactory. Older levels fall back to
        // BaseAlbumDirFactory.
        if( Build.VERSION.SDK_INT >= 8 )
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        else
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();

        // This replaces the process-wide default handler for all threads, not only for this
        // activity. Each onCreate installs a new one that holds this instance.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        detail = this;
        //Me li prendo in SharedPreferences
        SharedPreferences settings = getSharedPreferences(FILE_NAME, 0);
        // Missing values default to user 0, company "" and request "". No error is raised when
        // they are missing.
        id_utente = settings.getInt("id_utente", 0);
        id_azienda = settings.getString("id_azienda", "");
        name = settings.getString("name", "");
        richiestaEsitazione = settings.getString("invioEsitazione", "");


        //IDs DEL DOCUMENTO CLICCATO
        Intent intent = getIntent();
        // A missing extra stays null, and String.valueOf turns it into the text "null" in every
        // query below.
        id_bordero = intent.getStringExtra("id_bordero");
        id_documento = intent.getStringExtra("id_documento");

        //INIZIALIZZO IL GPS
        gpsTracker = new GPSTracker(getApplicationContext());

        // The permission request is asynchronous and the location is not read again here after it
        // is granted, so until the next onCreate the coordinates stay Java null. That differs from
        // the "NULL" text set when no location provider is available.
        if (!marshMallowPermission.checkPermissionLocation() ) {
            marshMallowPermission.requestPermissionForLocation();
            marshMallowPermission.requestPermissionCoarseLocation();
        } else {
            if(gpsTracker.canGetLocation()) {

                gpsTracker.getLocation();
                latitudine = String.valueOf(gpsTracker.latitude);
                longitudine = String.valueOf(gpsTracker.longitude);
                source = gpsTracker.source;
            }else{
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
            // Only the last matching row is kept. With no row, controlloNew keeps its default 0
            // and the document counts as not new. A null or non-numeric isNew makes parseInt
            // throw.
            while (nuovo.moveToNext()) {
                controlloNew = Integer.parseInt(nuovo.getString(0));
            }
        /*--------------------------------------------------------------------------*/


        //Carico in lista tutti gli stati possibili
        Cursor s1 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'Y' AND document like 'P' ORDER BY sorting ASC;", null);
        // LIKE without wildcards is a case-insensitive equality in SQLite, so 'y' also matches.
        // Entries read "description | id", e.g. "Delivered | 12", in the order given by the
        // sorting column.
        while (s1.moveToNext()) {
            String LOG = s1.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+LOG;
            STATI_P_YES.add(String.valueOf(s1.getString(AttributiTabelle.stati("description")) + RESULT));
        }
        s1.close();
        //Carico tutti gli stati possibili YES, NO ed imposto che sia del document PACKET
        Cursor s9 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'N' AND document like 'P' ORDER BY sorting ASC;", null);
        while (s9.moveToNext()) {
            String LOG = s9.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+LOG;
            STATI_P_NO.add(String.valueOf(s9.getString(AttributiTabelle.stati("description")) + RESULT));
        }
        s9.close();

        // Same format for the 'Y' operations of document type S.
        Cursor s2 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'Y' AND document like 'S' ORDER BY sorting ASC;", null);
        while (s2.moveToNext()) {
            String LOG = s2.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+LOG;
            STATI_S_YES.add(String.valueOf(s2.getString(AttributiTabelle.stati("description")) + RESULT));
        }
        s2.close();
        //Carico tutti gli stati possibili YES, NO ed imposto che sia del document SHIPPING
        Cursor s10 = db.rawQuery("SELECT * FROM states WHERE type_of_operation like 'N' AND document like 'S' ORDER BY sorting ASC;", null);
        while (s10.moveToNext()) {
            String LOG = s10.getString(AttributiTabelle.stati("id"));
            String RESULT = " | "+LOG;
            STATI_S_NO.add(String.valueOf(s10.getString(AttributiTabelle.stati("description")) + RESULT));
        }
        s10.close();
            /*-------------------------------------------------------------------------------------------*/

        if(controlloNew == 1){
            //LO DEVO SETTARE A ZERO!!!!!!!!!
            String UPDATE_NEW_TO_OLD ="UPDATE documents SET isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
            db.execSQL(UPDATE_NEW_TO_OLD, new Object[]{String.valueOf(id_utente), String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});

            /*---------------------------------------------------------------------------------------------*/
            // --------------CONTROLLO CHE IL RICEVITORE SIA ON----------------------------
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                    .getSystemService(CONNECTIVITY_SERVICE);
            // Every entry named WIFI or MOBILE overwrites its flag, so the last entry of each type
            // decides.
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
            //-------------------SE IL RICEVITORE è SPENTO-----------------------------------
            if (haveConnectedMobile == false && haveConnectedWifi == false) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("RETE", "NO");
                editor.commit();
                Toast.makeText(getApplicationContext(), "Impossibile aggiornare il documento, connettiti ad una rete!", Toast.LENGTH_SHORT).show();
            } else {
                //-------------------SE IL RICEVITORE è ACCESO-----------------------------------
                new UpdateIsNew(this).execute();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("RETE", "SI");
                editor.commit();
            }
        }
        /*--------------------------------------------------------------------------------------------*/
                    ActionBar actionBar =getSupportActionBar();

                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(true);
                    actionBar.setCustomView(R.layout.action_detail_bar);
                    actionBar.setBackgroundDrawable(new ColorDrawable(0xfffe4e00));

        // The network is checked again here because the check above only runs for new documents.
        // The offline and online branches below are the same except for the "RETE" value stored.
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

                // With several company rows, the last one's settings win. ttd must be numeric or
                // parseInt throws.
                Cursor tipo_prova = db.rawQuery("SELECT * FROM companies", null);
                while (tipo_prova.moveToNext()) {
                    TIPO_PROVA_CONSEGNA = Integer.parseInt(tipo_prova.getString(AttributiTabelle.company("ttd")));
                    descUM =(tipo_prova.getString(AttributiTabelle.company("description_UM_doc")));
                    noteDoc = (tipo_prova.getString(AttributiTabelle.company("note_doc")));
                }


            //Ho selezionato un documento oppure un gruppo?
            if(richiestaEsitazione.equals("singleDocument")){
                Cursor e = db.rawQuery("SELECT esitato from documents where company_id=? AND id=? AND user_id=? AND border_id=?",
                        new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_utente), String.valueOf(id_bordero)});
                while (e.moveToNext()){
                    modificabile = Integer.parseInt(e.getString(0));
                }
                // esitato 0, or no row at all (modificabile keeps its default 0), opens the
                // editable outcome view. Any other value shows details only.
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
                // Unlike the single-document lookup, this one does not filter by user_id. If
                // several rows match, the last one's grouping is kept.
                Cursor Gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ",
                        new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});
                while (Gruppo.moveToNext()){
                    codice_gruppo=(Gruppo.getString(AttributiTabelle.documenti("grouping")));
                }
                Gruppo.close();

                //Conto quanti documenti del gruppo mancano
                int CONTA_MANCANZE = 0;
                // The count matches on grouping alone, across every company and user. If the
                // lookup above found no row, codice_gruppo stays "" and documents whose grouping
                // is "" are counted.
                Cursor mancanze = db.rawQuery("SELECT count(*) as conteggio FROM documents where grouping=? AND esitato='0'",
                        new String[]{String.valueOf(codice_gruppo)});
                while (mancanze.moveToNext()){
                    CONTA_MANCANZE = Integer.parseInt(String.valueOf(mancanze.getString(0)));
                }
                // Any unfinished document left in the group keeps the whole group editable. Only a
                // count of 0 switches to the read-only view.
                if(CONTA_MANCANZE != 0){
                    //Posso visualizzare l'esitazione
                    dettagliEsitazione();
                }else{
                    //Devo solo visualizzare i dettagli del documento
                    documentoEsitato();
                }
            }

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


                //Ho selezionato un documento oppure un gruppo?
                if(richiestaEsitazione.equals("singleDocument")){
                    Cursor e = db.rawQuery("SELECT esitato from documents where company_id=? AND id=? AND user_id=? AND border_id=?",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_utente), String.valueOf(id_bordero)});
                    while (e.moveToNext()){
                        modificabile = Integer.parseInt(e.getString(0));
                    }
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
                    Cursor Gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});
                    while (Gruppo.moveToNext()){
                        codice_gruppo=(Gruppo.getString(AttributiTabelle.documenti("grouping")));
                    }
                    Gruppo.close();

                    //Conto quanti documenti del gruppo mancano
                    int CONTA_MANCANZE = 0;
                    Cursor mancanze = db.rawQuery("SELECT count(*) as conteggio FROM documents where grouping=? AND esitato='0'",
                            new String[]{String.valueOf(codice_gruppo)});
                    while (mancanze.moveToNext()){
                        CONTA_MANCANZE = Integer.parseInt(String.valueOf(mancanze.getString(0)));
                    }
                    if(CONTA_MANCANZE != 0){
                        //Posso visualizzare l'esitazione
                        dettagliEsitazione();
                    }else{
                        //Devo solo visualizzare i dettagli del documento
                        documentoEsitato();
                    }
                }

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("RETE", "SI");
                    editor.commit();
                }
    }
    /**
     * Sends a log of the current outcome together with the four state lists, the user's click log
     * and the full states table, tagged "STATI_0". The send happens on SendLogAsyncTask, not on
     * this thread.
     */
    public void controlloStati(String USER_ID, String COMPANY_ID, String BORDER_ID, String DOCUMENT_ID,String DATA, String ORA, String SECOND, String NOTE, String GESTIONE, String MOTIVO, String ID_GESTIONE, String TYPE_DOC, String NAME, String IS_GROUP) {

        System.out.println("-----------------------------------------------------------------------");

        JSONArray JSON_SPINNER_P_YES = new JSONArray(STATI_P_YES);
        JSONArray JSON_SPINNER_P_NO = new JSONArray(STATI_P_NO);
        JSONArray JSON_SPINNER_S_YES = new JSONArray(STATI_S_YES);
        JSONArray JSON_SPINNER_S_NO = new JSONArray(STATI_S_NO);
        JSONArray JSON_LOG_CLICK = new JSONArray(LOG_CLICK_USER);



        String CONNECTION = null;
         ArrayList<String> TABLE_STATE = new ArrayList<String>();
        Cursor STAI_TABELLA = db.rawQuery("SELECT * FROM states ", null);
        while (STAI_TABELLA.moveToNext()) {

            // Entries use "|" without spaces, e.g. "12|P|Y|Delivered", unlike the " | " used in
            // the spinner lists.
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
        // The last connected network wins. With none connected, CONNECTION stays null and is
        // passed on as null.
        for (NetworkInfo ni : netInfo) {

            System.out.println("TIPO DI RETE => " + ni.getTypeName());
            if (ni.isConnected()) {
                CONNECTION = ni.getTypeName();
            }
        }
        System.out.println("ERROR STATUS => " + id_gestita);
        sendLogAsyncTask = new SendLogAsyncTask(USER_ID, CONNECTION, COMPANY_ID, BORDER_ID, DOCUMENT_ID, DATA, ORA, SECOND, NOTE, GESTIONE, MOTIVO, ID_GESTIONE, TYPE_DOC, NAME, IS_GROUP, STATI_P_NO, STATI_P_YES, STATI_S_NO, STATI_S_YES, LOG_CLICK_USER, TABLE_STATE,"STATI_0");
        sendLogAsyncTask.execute();
    }

    /**
     * Click handler that moves focus and the cursor to the name field.
     */
    public void focusName(View v){
        EditText editText = (EditText) findViewById(R.id.add_nominativo);
        editText.requestFocus();
        editText.setCursorVisible(true);
    }

    /**
     * Click handler that opens the barcode scanner. No result is requested back.
     */
    public void scanbar(View v){

        Intent i = new Intent(v.getContext(), BarcodeScanner.class);
        startActivity(i);

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // This shows the raw item id as a toast and returns false, so the default handling still
        // runs.
        Toast.makeText(getApplicationContext(), String.valueOf(id), Toast.LENGTH_SHORT).show();


        return false;
    }
    /**
     * Reopens the list named by "StartFrom". An unknown or empty value does nothing. This activity
     * is not finished, so it stays on the back stack.
     */
    public void left(View v) {
        SharedPreferences settings = getSharedPreferences(FILE_NAME, 0);
        startFrom = settings.getString("StartFrom","");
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


}
