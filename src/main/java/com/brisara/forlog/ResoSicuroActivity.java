/*
 * Shows a driver's list of returns stored in a local SQLite database and synchronises that
 * database with a remote service. onCreate reads the returns table into a list, and the sync icon
 * starts one of two background tasks. If the saved RETE flag is "NO" and there are pending state
 * rows or new returns, UploadAll posts them as three JSON arrays. On success it clears the pending
 * tables and chains into DownloadDoc. Otherwise DownloadDoc runs directly: it rebuilds the returns
 * and documents tables from the server reply and restarts this activity. Both tasks use the
 * activity's db connection and the user and company ids read from preferences.
 */
package com.brisara.forlog;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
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
import java.util.Locale;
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

public class ResoSicuroActivity extends AppCompatActivity {
    /**
     * Name of the private preferences file that supplies id_utente, id_azienda, the driver name
     * and the RETE flag, and where UploadAll writes RETE.
     */
    public static final String FILE_NAME = "MYFILE";
    public static final String DBNAME = "DATABASE_FORLOG";
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/DATABASE_FORLOG";
    Button newReso;
    /**
     * Raw list that holds only Reso objects built in onCreate; the adapter loop casts each element
     * back to Reso.
     */
    ArrayList resoList;

    /**
     * These are fields, not locals, so each keeps its last value between clicks. A flag is only
     * reassigned when a network of that type appears in the list.
     */
    boolean haveConnectedMobile;
    boolean haveConnectedWifi;

    /**
     * One map per pending state row; the array is sized to the cursor count and rebuilt on each
     * upload attempt.
     */
    Map<String, String> mappina_state;
    Map[] mappona_state;

    Map<String, String> mappina_reso;
    Map[] mappona_reso;

    Map<String, String> mappina_attach;
    Map[] mappona_attach;

    /**
     * Filled on the UI thread just before UploadAll starts, then read by its background thread.
     * They must be set before execute() is called.
     */
    JSONArray json_states, json_reso, json_attachments;
    SQLiteDatabase db;
    SharedPreferences settings;
    /**
     * Read once in onCreate with defaults 0 and "", and sent by DownloadDoc as form parameters.
     */
    int id_utente;
    String id_azienda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reso_sicuro);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_reso);
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(0xFFFE4E00));

        // Shared with both tasks. DownloadDoc closes it after a successful rebuild, and the
        // activity it then starts opens its own connection here.
        db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

        settings  = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        id_utente = settings.getInt("id_utente",0);
        id_azienda = settings.getString("id_azienda","");
        TextView nomeAutista = findViewById(R.id.nomeAutista);
        nomeAutista.setText(settings.getString("name",""));

        newReso = findViewById(R.id.newReso);
        ListView lista = findViewById(R.id.listReso);
        resoList = new ArrayList();

        // Newest first, ordered by the date_hour text as stored, so the order matches time only if
        // the stored format sorts that way.
        Cursor RESI = db.rawQuery("SELECT * FROM returns ORDER BY date_hour DESC", null);
        while (RESI.moveToNext()){
            String data, ora, min, sec;
            try {
                // date_hour is parsed twice with two different patterns. The first gives the
                // dd-MM-yyyy day, the second the hours, minutes and seconds. If either parse
                // throws ParseException, the row is skipped and never listed.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                Date newDate = format.parse(RESI.getString(AttributiTabelle.reso("date_hour")));
                SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
                data = format1.format(newDate);
                String dateInString = RESI.getString(AttributiTabelle.reso("date_hour"));
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.ITALY);
                Date d1 = formatter.parse(dateInString);
                System.out.println("The current time is: " + d1.getHours() + ":" + d1.getMinutes() + ":" + d1.getSeconds());


                // Pads single-digit values with a leading zero. For example, hours 7, minutes 5
                // and seconds 30 become "07:05:30", while 14 stays "14".
                if((String.valueOf(d1.getHours()).length()) == 1) {
                    ora = "0"+d1.getHours();
                } else {
                    ora =  String.valueOf(d1.getHours());
                }
                if((String.valueOf(d1.getMinutes()).length()) == 1) {
                    min = "0"+d1.getMinutes();
                } else {
                    min =  String.valueOf(d1.getMinutes());
                }
                if((String.valueOf(d1.getSeconds()).length()) == 1) {
                    sec = "0"+d1.getSeconds();
                } else {
                    sec =  String.valueOf(d1.getSeconds());
                }
                // The second argument comes from order_reference and is shown later under the
                // "commessa" key. The third is the combined "dd-MM-yyyy HH:mm:ss" text built
                // above.
                Reso classReso = new Reso(RESI.getString(AttributiTabelle.reso("barcode")), RESI.getString(AttributiTabelle.reso("order_reference")), data +" "+ora +":"+ min +":"+sec);
                resoList.add(classReso);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        RESI.close();

        HashMap<String, Object> deviceMap;
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        Reso r;
        // Turns each Reso into a map whose keys must match the from array below, because
        // SimpleAdapter binds by key name.
        for (int i = 0; i < (resoList.size()); i++) {
            r = (Reso) resoList.get(i);
            deviceMap = new HashMap<String, Object>();
            deviceMap.put("barcode", (r.getBarcode()));
            deviceMap.put("commessa", (r.getCommessa()));
            deviceMap.put("data", r.getData());
            data.add(deviceMap);
        }
        String[] from = { "barcode", "commessa", "data"};
        // Positional pairing: the first key in from fills the first view id in to, and so on. Both
        // arrays must keep the same order and length.
        int[] to = { R.id.barcodList, R.id.commessa, R.id.data};
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), data, R.layout.list_reso, from, to);
        lista.setAdapter( adapter );

        ImageView sync = findViewById(R.id.sync);
        // The sync handler picks between upload-then-download, download only, or an offline retry,
        // based on connectivity and the RETE flag.
        sync.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-return button stays disabled during the sync. Only DownloadDoc enables
                // it again, when it ends.
                newReso.setEnabled(false);

                // Scans every network the system reports and sets the Wi-Fi and mobile flags from
                // each entry's connected state.
                ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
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

                if (haveConnectedMobile || haveConnectedWifi){
                    SharedPreferences settings  = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    // Only the exact value "NO" triggers the upload path. Any other value,
                    // including the default "", goes straight to DownloadDoc.
                    String net = settings.getString("RETE","");
                    System.out.println("RETE => " + net);
                    if(net.equals("NO")){
                        Cursor STATES = db.rawQuery("SELECT * FROM documents_states", null);
                        Cursor ATTACCHEES = db.rawQuery("SELECT * FROM documents_attachments", null);
                        // Only rows with is_new=1 are uploaded. DownloadDoc always inserts returns
                        // with is_new 0.
                        Cursor RESOSICURO = db.rawQuery("SELECT * FROM returns where is_new=1", null);
                        System.out.println("RESO => " + RESOSICURO.getCount());
                        // Attachments alone do not trigger an upload. With no state rows and no
                        // new returns, pending attachments are not sent and the download runs.
                        if(STATES.getCount() == 0 && RESOSICURO.getCount() == 0){
                            new DownloadDoc().execute();
                        } else {
                            // The arrays are sized from getCount before iterating, so each index
                            // from 0 to count-1 is filled exactly once.
                            mappona_state = new Map[STATES.getCount()];
                            int map_state = 0;
                            while (STATES.moveToNext()) {
                                mappina_state = new HashMap<>();
                                mappina_state.put("company_id", STATES.getString(AttributiTabelle.documentStates("company_id")));
                                mappina_state.put("user_id", STATES.getString(AttributiTabelle.documentStates("user_id")));
                                mappina_state.put("border_id", STATES.getString(AttributiTabelle.documentStates("border_id")));
                                mappina_state.put("document_id", STATES.getString(AttributiTabelle.documentStates("document_id")));
                                mappina_state.put("state_id", STATES.getString(AttributiTabelle.documentStates("state_id")));
                                mappina_state.put("note", STATES.getString(AttributiTabelle.documentStates("note")));
                                mappina_state.put("date_hour", STATES.getString(AttributiTabelle.documentStates("date_hour")));
                                mappina_state.put("name", STATES.getString(AttributiTabelle.documentStates("name")));
                                mappina_state.put("td", STATES.getString(AttributiTabelle.documentStates("td")));
                                mappina_state.put("latitude", STATES.getString(AttributiTabelle.documentStates("latitude")));
                                mappina_state.put("longitude", STATES.getString(AttributiTabelle.documentStates("longitude")));
                                mappina_state.put("source", STATES.getString(AttributiTabelle.documentStates("source")));

                                mappona_state[map_state] = mappina_state;
                                map_state++;

                                System.out.println("COMPANY ID => " + STATES.getString(AttributiTabelle.documentStates("company_id")));
                                System.out.println("user_id => " + STATES.getString(AttributiTabelle.documentStates("user_id")));
                                System.out.println("border_id => " + STATES.getString(AttributiTabelle.documentStates("border_id")));
                                System.out.println("document_id => " + STATES.getString(AttributiTabelle.documentStates("document_id")));
                                System.out.println("state_id => " + STATES.getString(AttributiTabelle.documentStates("state_id")));
                                System.out.println("note => " + STATES.getString(AttributiTabelle.documentStates("note")));
                                System.out.println("date_hour => " + STATES.getString(AttributiTabelle.documentStates("date_hour")));
                                System.out.println("name => " + STATES.getString(AttributiTabelle.documentStates("name")));
                            }
                            // Each new return keeps only company, user, barcode, order reference
                            // and date. id and is_new are not sent.
                            mappona_reso = new Map[RESOSICURO.getCount()];
                            int map_reso = 0;
                            while (RESOSICURO.moveToNext()) {
                                mappina_reso = new HashMap<>();
                                mappina_reso.put("company_id", RESOSICURO.getString(AttributiTabelle.reso("company_id")));
                                mappina_reso.put("user_id", RESOSICURO.getString(AttributiTabelle.reso("user_id")));
                                mappina_reso.put("barcode", RESOSICURO.getString(AttributiTabelle.reso("barcode")));
                                mappina_reso.put("order_reference", RESOSICURO.getString(AttributiTabelle.reso("order_reference")));
                                mappina_reso.put("date_hour", RESOSICURO.getString(AttributiTabelle.reso("date_hour")));
                                mappona_reso[map_reso] = mappina_reso;
                                map_reso++;
                            }

                            // Attachment rows carry the attached value as read from the cursor
                            // with getString.
                            mappona_attach = new Map[ATTACCHEES.getCount()];
                            int map_attach = 0;
                            while (ATTACCHEES.moveToNext()){
                                mappina_attach = new HashMap<>();
                                mappina_attach.put("company_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("company_id")));
                                mappina_attach.put("user_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("user_id")));
                                mappina_attach.put("border_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("border_id")));
                                mappina_attach.put("document_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("document_id")));
                                mappina_attach.put("attached", ATTACCHEES.getString(AttributiTabelle.documentAttachements("attached")));
                                mappona_attach[map_attach] = mappina_attach;
                                map_attach++;
                            }
                            try {
                                System.out.println("ARRIVA 4");
                                // Passing a Map array to JSONArray wraps each Map as a JSON
                                // object. An empty array becomes "[]".
                                json_states = new JSONArray(mappona_state);
                                json_reso = new JSONArray(mappona_reso);
                                json_attachments = new JSONArray(mappona_attach);
                                Log.i("STATI => ", String.valueOf(json_states));
                                Log.i("ALLEGATI => ", String.valueOf(json_attachments));
                                new UploadAll().execute();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                System.out.println("ARRIVA 5");
                            }
                        }
                    } else {
                        // With RETE not "NO", the download replaces local data without any upload
                        // step.
                        new DownloadDoc().execute();
                    }
                } else {
                    // Offline branch: the editor commits with no changes. The toast appears and
                    // this activity is started again, giving a fresh instance whose new-return
                    // button is enabled.
                    SharedPreferences settings  = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.commit();

                    Toast.makeText(getApplicationContext(), getString(R.string.carica_dati), Toast.LENGTH_SHORT).show();
                    Intent thisPage = new Intent(getApplicationContext(), ResoSicuroActivity.class);
                    startActivity(thisPage);
                }
            }
        });
    }

    /**
     * Navigation to the home screen. Since back is disabled below, this and the sync restarts are
     * the ways out of this screen.
     */
    public void left(View v){
        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);
    }

    /**
     * Left empty, so the system back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    public void newResoSicuro(View v){
        launchActivity(ScannerResoSicuroActivity.class);
    }

    private static final int ZXING_CAMERA_PERMISSION = 1;
    private Class<?> mClss;
    /**
     * Without camera permission, the target class is kept in mClss and a request is made with code
     * ZXING_CAMERA_PERMISSION. The target activity is not started on that path. With permission,
     * it starts at once.
     */
    public void launchActivity(Class<?> clss) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, clss);
            startActivity(intent);
        }
    }

    /**
     * Joins pairs as URL-encoded form data with UTF-8. For example, [a="1", b="x y"] gives
     * "a=1&b=x+y", because URLEncoder turns a space into "+". An empty list gives "".
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Downloads returns and documents for the stored user and company, then replaces the local
     * returns and documents tables with them. Its finally block re-enables the new-return button.
     */
    class DownloadDoc extends AsyncTask<Void,Void,Void>
    {
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        /**
         * Stays 0 unless the reply parses and log.success is read. Only 1 leads to a rebuild.
         */
        int success;
        ProgressDialog pDialog;
        JSONArray DOCUMENTS, RESO;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal dialog that the user cannot cancel, so the screen is blocked until
            // onPostExecute dismisses it.
            pDialog = new ProgressDialog(ResoSicuroActivity.this);
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://develop.example/forlog/services/application/download_all_test.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                // The request sends two form fields: the numeric user id as text and the company
                // id string.
                parametri.add(new BasicNameValuePair("id_azienda",id_azienda));
                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);
                // Reads the whole body line by line and rejoins the lines with "\n" before handing
                // it to the JSON tokener.
                BufferedReader reader = new BufferedReader( new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                // success must arrive as a JSON string such as "1", because it is cast to String.
                // On any caught failure success stays 0, and onPostExecute skips the rebuild,
                // closes the dialog and reports the error.
                success = Integer.parseInt((String) (finalResult.getJSONObject("log").get("success")));
            } catch(ClientProtocolException e) {
                Log.d("1HTTPCLIENT", e.getLocalizedMessage());
            }catch(IOException e) {
                Log.d("2HTTPCLIENT", e.getLocalizedMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            System.out.print("Download");
            try {
                if(success == 1){
                    // Both tables are dropped before any insert. Any exception after this point
                    // leaves them with only the rows written so far, because each statement runs
                    // on its own without a transaction.
                    String DELETE_DOCUMENTS = "DROP TABLE IF EXISTS 'documents'";
                    String DELETE_RESO = "DROP TABLE IF EXISTS 'returns'";
                    db.execSQL(DELETE_DOCUMENTS);
                    db.execSQL(DELETE_RESO);

                    // The returns table is recreated with seven columns. The INSERT below supplies
                    // values by position, so its order must match this list.
                    String CREATE_RESO = "CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));";
                    db.execSQL(CREATE_RESO);
                    RESO = finalResult.getJSONObject("data").getJSONArray("returns");
                    int count_returns = RESO.length();
                    for(int i=0; i<count_returns; i++){
                        // Single quotes in text fields are doubled for SQL, so O'Neil is stored
                        // from 'O''Neil'. id and user_id go through Integer.parseInt, so
                        // non-numeric values throw and reach the outer catch. Every downloaded
                        // return gets is_new 0.
                        String INSERT_RESO = "INSERT INTO returns VALUES('"+Integer.parseInt(RESO.getJSONObject(i).getString("id"))+"','"+ RESO.getJSONObject(i).getString("company_id").replace("'", "''")+"','"+Integer.parseInt(RESO.getJSONObject(i).getString("user_id"))+"',";
                        INSERT_RESO = INSERT_RESO+"'"+RESO.getJSONObject(i).getString("barcode").replace("'", "''")+"','"+RESO.getJSONObject(i).getString("order_reference").replace("'", "''")+"','"+RESO.getJSONObject(i).getString("date_hour").replace("'", "''")+"','0');";
                        db.execSQL(INSERT_RESO);
                    }

                    // The documents table has 37 columns. The INSERT below lists values
                    // positionally in this same order, so a column added here needs a matching
                    // value there.
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";
                    db.execSQL(CREATE_DOCUMENTS);

                    // Converting with toString before parseInt means hasDocuments can arrive as a
                    // JSON number or as a numeric string. With 0, the documents table is left
                    // recreated but empty.
                    if(Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString()) != 0){
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");
                        int count_document = DOCUMENTS.length();
                        for(int i=0; i<count_document; i++){
                            // Numeric columns go through Integer.parseInt or Double.parseDouble
                            // before being quoted. All other fields are quoted text with single
                            // quotes doubled.
                            String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id"))+"','"+DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'", "''")+"','"+ DOCUMENTS.getJSONObject(i).getString("company_id").replace("'", "''")+"'," ;
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS+"'"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id"))+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id"))+"','"+DOCUMENTS.getJSONObject(i).getString("reference").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'", "''")+ "','"+DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'", "''")+ "'," ;
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS+"'"+DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'", "''")+ "','"+DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'", "''")+ "'," ;
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS+"'"+DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'", "''")+ "','"+DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'", "''")+ "'," ;
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS+"'"+DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("phone").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'", "''")+ "','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package"))+ "'," ;
                            // Double.parseDouble normalises the text. For example, "3" is written
                            // as '3.0' and "12.50" as '12.5'.
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS+"'"+Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM"))+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet"))+"','"+Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark"))+"','"+DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'", "''")+ "','"+DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'", "''")+ "'," ;
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS+"'"+DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("note").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'", "''")+"','"+DOCUMENTS.getJSONObject(i).getString("name").replace("'", "''")+ "','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position"))+ "'," ;
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS+"'"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew"))+"','"+ Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit"))+"','"+Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato"))+"','"+DOCUMENTS.getJSONObject(i).getString("grouping").replace("'", "''")+"');";
                            db.execSQL(INSERT_DOCUMENTS);
                        }
                    }
                    // Closed only on the success path. After this, the activity restarts and the
                    // new instance reopens the database in onCreate.
                    db.close();

                    // Starts a fresh copy of this screen so the list is read again from the
                    // rebuilt returns table.
                    Intent thisPage = new Intent(getApplicationContext(), ResoSicuroActivity.class);
                    startActivity(thisPage);
                } else {
                    Toast.makeText(getApplicationContext(), "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
            } finally {
                // Runs on success, on error and on any exception, so the dialog always closes and
                // the new-return button is re-enabled after a download.
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                newReso.setEnabled(true);
            }
        }
    }

    /**
     * Posts the pending states, new returns and attachments built by the sync handler. When the
     * server reports success, it clears the local pending tables, sets RETE to "SI" and starts a
     * download.
     */
    class UploadAll extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog pDialog;
        String response;
        /**
         * Only created when the server answers HTTP 200. It is a fresh field per task, so it is
         * null on any other status.
         */
        StringBuilder builder;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        int success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ResoSicuroActivity.this);
            pDialog.setMessage("Sincronizzazione...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {

            try
            {
                URL url = new URL("https://develop.example/forlog/services/application/upload_all_test.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both values are in milliseconds: 1,000,000 ms is about 16.7 minutes for reads
                // and 1,500,000 ms is 25 minutes for connecting.
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>();
                // String.valueOf turns each JSON array into its text form. An array that was never
                // set is sent as the text "null".
                parametri.add(new BasicNameValuePair("json_states", String.valueOf(json_states)));
                parametri.add(new BasicNameValuePair("json_returns", String.valueOf(json_reso)));
                parametri.add(new BasicNameValuePair("json_attachments", String.valueOf(json_attachments)));


                // The form body is written before the status is read. connect() after
                // getOutputStream has already opened the connection has no further effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // On a non-200 status, builder stays null, so the toString call below throws. The
                // catch then handles it and finalResult stays null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String line = "";
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder = new StringBuilder();
                    for (;(line = br.readLine()) != null;) {
                        builder.append(line).append("\n");
                    }
                } else {
                    response = "";
                }

                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>" + finalResult);

            } catch (Exception e) {
                // Any failure in the request or the parse starts this activity again from the
                // background thread. onPostExecute still runs afterwards on this task.
                Intent home = new Intent(getApplicationContext(), ResoSicuroActivity.class);
                startActivity(home);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before the reply is checked, so the dialog closes even if the checks below
            // throw.
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            try {
                // String.valueOf accepts success as either a number or a string. If the request
                // failed, finalResult is null: no table is cleared and the error is shown.
                success = finalResult == null ? 0 : Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success")));
                if(success == 1){
                    // Only the contents are deleted and the tables are kept. The returns table is
                    // not touched here, because the chained DownloadDoc drops and rebuilds it.
                    String delete_state = "DELETE FROM documents_states";
                    String delete_attached = "DELETE FROM documents_attachments";
                    db.execSQL(delete_state);
                    db.execSQL(delete_attached);

                    SharedPreferences settings  = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Setting RETE to "SI" sends later syncs straight to the download path until
                    // the flag is set back to "NO".
                    editor.putString("RETE", "SI");
                    editor.commit();

                    // Chained download. Its finally block is what re-enables the new-return button
                    // after a successful upload.
                    new DownloadDoc().execute();
                } else {
                    // On failure, the pending tables and the RETE flag are left as they were, so
                    // the same rows are offered again on the next sync.
                    Toast.makeText(getApplicationContext(), "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
