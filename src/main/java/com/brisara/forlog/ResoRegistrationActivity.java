/*
 * Records a returned item, made of a barcode and an optional order code, either straight into the
 * local returns table or by posting it to a remote service first. onCreate opens the database,
 * loads the user and company ids from shared preferences and shows the barcode passed in by the
 * launching screen. The order code comes from the screen started by commessa_code, whose "result"
 * extra onActivityResult writes into the order field. conferma timestamps the entry and checks
 * connectivity. Offline it inserts a row flagged is_new '1'; online it runs SendResoSicuro, which
 * inserts a row flagged '0' only after the server reports success.
 */
package com.brisara.forlog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResoRegistrationActivity extends AppCompatActivity {

    /**
     * Opened in onCreate; both the offline insert in conferma and SendResoSicuro.onPostExecute
     * write to its returns table.
     */
    SQLiteDatabase db;

    int id_utente;
    String id_azienda;

    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/DATABASE_FORLOG";
    public static final String DBNAME = "DATABASE_FORLOG";
    public static final String FILE_NAME = "MYFILE";
    SharedPreferences settings;

    /**
     * Set by launchActivity only when it has to ask for the camera permission instead of starting
     * the target screen.
     */
    private Class<?> mClss;
    private static final int ZXING_CAMERA_PERMISSION = 1;

    TextView barcodeText, commessaText;

    String barcodeRead;
    String commessaSend;

    ArrayList resoList;

    String dataOra;

    /**
     * These are fields, so they keep their values between calls; each conferma call overwrites a
     * flag only when a network entry of that type is reported.
     */
    boolean haveConnectedWifi;
    boolean haveConnectedMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acrivity_reso_registration);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_reso);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFE4E00));

        db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

        settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);//recupero variabili sulle shared preferences
        // The defaults 0 and "" are used when nothing is stored, and those values are then written
        // as they are into both the local row and the POST body.
        id_utente = settings.getInt("id_utente", 0);
        id_azienda = settings.getString("id_azienda", "");

        barcodeText = findViewById(R.id.barcodeText);
        commessaText = findViewById(R.id.commessaText);

        // The extra key is spelled barcodRead, and the launching screen must use the same key,
        // otherwise the field starts empty.
        barcodeRead = getIntent().getStringExtra("barcodRead");
        barcodeText.setText(barcodeRead);
    }

    public void left(View v) {
        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);
    }

    /**
     * An empty override without super, so the back key does nothing; leaving goes through left
     * (home) or abbandona (the returns list).
     */
    public void onBackPressed() {

    }

    public void commessa_code(View v) {
        launchActivity(ScannerCommessaActivity.class);
    }

    /**
     * Starts the given screen for a result with request code 1, which onActivityResult matches.
     * Without the camera permission it instead stores the class in mClss and asks for the
     * permission with code ZXING_CAMERA_PERMISSION, and nothing is started on this call.
     */
    public void launchActivity(Class<?> clss) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, clss);
            startActivityForResult(intent, 1);
        }
    }

    public void abbandona(View v) {
        Intent back = new Intent(getApplicationContext(), ResoSicuroActivity.class);
        startActivity(back);
    }

    public void conferma(View v) {
        Calendar cal = new GregorianCalendar();
        int giorno = cal.get(Calendar.DAY_OF_MONTH);
        int mese = cal.get(Calendar.MONTH);
        int anno = cal.get(Calendar.YEAR);
        int ore = cal.get(Calendar.HOUR_OF_DAY);
        int minuti = cal.get(Calendar.MINUTE);
        int secondi = cal.get(Calendar.SECOND);

        // Calendar.MONTH is zero-based, hence the +1. No part is zero-padded, so month index 2
        // becomes 3 and a time of 9 hours, 7 minutes, 3 seconds is written 9:7:3.
        dataOra = anno + "-" + ((mese + 1)) + "-" + giorno + " " + ore + ":" + minuti + ":" + secondi;

        System.out.println("DATA => " + dataOra);

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        // When the same type name appears more than once, the last matching entry decides the
        // flag.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                } else {
                    haveConnectedWifi = false;
                }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                } else {
                    haveConnectedMobile = false;
                }
        }

        if(!haveConnectedMobile && !haveConnectedWifi){
            // Only the barcode is required; an empty order field is stored as an empty string.
            if(!barcodeText.getText().toString().isEmpty()) {
                barcodeRead = barcodeText.getText().toString();
                commessaSend = commessaText.getText().toString();

                SharedPreferences.Editor editor = settings.edit();
                // Records in the shared preferences that this save happened without a network.
                editor.putString("RETE", "NO");
                editor.commit();

                String INSERT_RESO = "INSERT INTO returns(company_id, user_id, barcode, order_reference, date_hour, is_new) " +
                        "VALUES(?,?,?,?,?,'1');";
                // Values go in as bound arguments, so quotes in scanned text cannot break the
                // statement. is_new is '1' here, against '0' after a confirmed upload in
                // SendResoSicuro.
                db.execSQL(INSERT_RESO, new Object[]{id_azienda, String.valueOf(id_utente), barcodeRead, commessaSend, dataOra});
                Toast.makeText(getApplicationContext(), "Nuovo reso sicuro inserito", Toast.LENGTH_SHORT).show();
                Intent turn = new Intent(getApplicationContext(), ResoSicuroActivity.class);
                startActivity(turn);
            } else {
                Toast.makeText(getApplicationContext(),"Compilare il campo barcode!",Toast.LENGTH_SHORT).show();
            }
        } else {
            if(!barcodeText.getText().toString().isEmpty()) {
                barcodeRead = barcodeText.getText().toString();
                commessaSend = commessaText.getText().toString();

                // barcodeRead, commessaSend and dataOra must be set before execute, because the
                // task reads them from this activity on its worker thread.
                new SendResoSicuro().execute();
            } else {
                Toast.makeText(getApplicationContext(),"Compilare il campo barcode!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                // Only request code 1 with RESULT_OK fills the order field; a cancelled scan
                // leaves the previous text.
                String result = data.getStringExtra("result");
                commessaText.setText(result);
            }
        }
    }

    /**
     * An inner, non-static task: it reads the enclosing activity's fields, writes to its database
     * and shows a blocking progress dialog from the start until onPostExecute.
     */
    public class SendResoSicuro extends AsyncTask<Void, Void, Void> {

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        String response;
        StringBuilder builder;
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ResoRegistrationActivity.this);
            pDialog.setMessage("Invio...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the form cannot be used while the request runs; the dialog is
            // closed only in onPostExecute.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                URL url = new URL("https://services.example/forlog/services/application/insert_return_test.php");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Values are milliseconds: 1,000,000 ms is about 16.7 minutes of read wait, and
                // 1,500,000 ms is 25 minutes to connect.
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>();
                parametri.add(new BasicNameValuePair("user_id", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("company_id", id_azienda));
                parametri.add(new BasicNameValuePair("barcode", barcodeRead));
                parametri.add(new BasicNameValuePair("order_reference", commessaSend));
                parametri.add(new BasicNameValuePair("date_hour", dataOra));

                // Getting the output stream opens the connection, so the later connect() call has
                // no further effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // Any status other than 200 leaves builder null. builder.toString() then throws
                // into the catch below, so finalResult stays null and onPostExecute shows the
                // error toast.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    builder = new StringBuilder();
                    String line;
                    while((line=br.readLine()) != null) {
                        builder.append(line).append("\n");
                    }

                } else {
                    response="";
                }

                // The body must be a single JSON object; an empty body or one that is not an
                // object throws here and is also swallowed by the catch.
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("SEND LOG RESPONSE =>"+finalResult);

            } catch (Exception e){
                System.out.println("ERR => "+e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            pDialog.dismiss();
            try {
                // Success needs log.success to read as 1. A missing log or success key throws
                // JSONException, which is only printed, so no toast appears and the form stays
                // open.
                if(finalResult != null && Integer.parseInt(finalResult.getJSONObject("log").get("success").toString()) == 1){

                    String INSERT_RESO = "INSERT INTO returns(company_id, user_id, barcode, order_reference, date_hour, is_new) " +
                            "VALUES(?,?,?,?,?,'0');";
                    // Same values as the offline insert, but is_new is '0' because the server has
                    // already accepted this return.
                    db.execSQL(INSERT_RESO, new Object[]{id_azienda, String.valueOf(id_utente), barcodeRead, commessaSend, dataOra});

                    Toast.makeText(getApplicationContext(), "Nuovo reso sicuro inserito", Toast.LENGTH_SHORT).show();
                    Intent turn = new Intent(getApplicationContext(), ResoSicuroActivity.class);
                    startActivity(turn);

                } else {
                    // the form keeps the barcode and order code, so that the driver can try again
                    Toast.makeText(getApplicationContext(), "Errore durante l'inserimento del reso sicuro, riprova!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /**
         * Builds a form-encoded body by UTF-8 percent-encoding each name and value and joining the
         * pairs with &; for example user_id 7 then barcode "A B" give user_id=7&barcode=A+B.
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                // The first flag puts & only between pairs, never before the first one.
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

    }
}
