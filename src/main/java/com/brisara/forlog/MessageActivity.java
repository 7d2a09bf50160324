/*
 * Lists the messages stored in the local SQLite table messages, sends new ones and deletes one on
 * long press, keeping that table in step with a remote service. onCreate reads the user and
 * company ids from shared preferences, opens the database, reads the company name, builds the list
 * through getListData and wires the buttons. Send and delete copy their inputs into activity
 * fields, then run an AsyncTask that posts them to the server in the background and, back on the
 * main thread, changes the local table only when the server reports success. After a change the
 * activity finishes and restarts itself, so the list is read again.
 */
package com.brisara.forlog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageActivity extends AppCompatActivity {

    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Target class kept when the camera permission must be requested first; launchActivity starts
     * nothing in that case.
     */
    private Class<?> mClss;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/DATABASE_FORLOG";
    private static final String TAG = "MainActivity";
    public static final String FILE_NAME = "MYFILE";
    public static final String DBNAME = "DATABASE_FORLOG";

    /**
     * Shared between the long-press dialog and DeleteMessage: the dialog fills sender_delete,
     * data_delete and mill_delete, and the task sends them and uses the date and milliseconds to
     * remove the local row.
     */
    String nome_azienda, sender_delete,data_delete;
    /**
     * Messages in the same order as the adapter's list, so a list position indexes the message
     * shown there; rebuilt by each getListData call.
     */
    Message [] array_mex;
    int id_utente;
    SQLiteDatabase db;
    /**
     * Inputs for SendMessage, filled by the send button just before the task starts and read on
     * its background thread and in its onPostExecute.
     */
    String testo_send,data_send,millisecondi,id_azienda,data_intera,ora_intera,mill_delete;

    private MySwipeRefreshLayout mRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // Installs TopExceptionHandler as the default handler for uncaught exceptions on threads
        // that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(MessageActivity.this));

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_scan);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFE4E00));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        TextView nomeAutista = findViewById(R.id.nomeAutista);
        nomeAutista.setText("Tutti i messaggi");


        mRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        mRefreshLayout.setEnabled(true);

        SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // A missing key yields user id 0 and an empty company id, and both are still sent to the
        // server as they are.
        id_utente = settings.getInt("id_utente",0);
        id_azienda = settings.getString("id_azienda","");
        db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

        // Loops over every row and keeps the last name read; with an empty table nome_azienda
        // stays null and company messages get a null headline.
        Cursor company = db.rawQuery("SELECT name FROM companies",null);

        while(company.moveToNext()){

            nome_azienda = company.getString(0);

        }


        // Must follow the company query, since getListData labels company messages with
        // nome_azienda; it also fills array_mex, which the long-press handler indexes.
        ArrayList image_details = getListData();

        final ListView lv1 = findViewById(R.id.custom_list);
        lv1.setAdapter(new CustomListAdapter(this, image_details));


        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                lv1.getItemAtPosition(position);


            }
        });

        // Asks for confirmation before deleting; returning true consumes the long press so the
        // short-click listener does not also fire.
        lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                    final int position, long id) {

                lv1.getItemAtPosition(position);


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MessageActivity.this);
                alertDialogBuilder.setMessage("Vuoi eliminare questo messaggio ?");
                alertDialogBuilder.setPositiveButton("Sì",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {


                                // position is the adapter position, valid in array_mex because
                                // getListData filled both in the same order.
                                String data = array_mex[position].getDate();
                                String sender = array_mex[position].getHeadline();
                                int milsec = array_mex[position].getMilli();


                                data_delete=data;
                                mill_delete= String.valueOf(milsec);

                                // Rows with a sender_user_id other than 0 were labelled Io by
                                // getListData, so the server gets this user's id for them, and
                                // company messages send 0.
                                if(sender.equals("Io")){

                                    sender_delete= String.valueOf(id_utente);

                                }else{

                                    sender_delete="0";

                                }

                                // The fields above must be set before execute, because
                                // DeleteMessage reads them on its background thread.
                                new DeleteMessage(MessageActivity.this).execute();

                            }
                        });

                alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {


                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                return true;
            }
        });


        Button allm1  = findViewById(R.id.allm);
        // The all-messages button is drawn as selected, and the lookup below fetches the same view
        // again to attach its click listener.
        allm1.setBackground(getResources().getDrawable(R.drawable.selected_button));
        allm1.setTextColor(Color.parseColor("#ffffff"));

        Button allm  = findViewById(R.id.allm);
        allm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing and restarting with the same intent rebuilds the list from the table;
                // the same pattern follows each successful send or delete.
                finish();
                startActivity(getIntent());
            }
        });

        Button newm  = findViewById(R.id.newm);
        newm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent neww = new Intent(getApplicationContext(), MessageNewActivity.class);
                startActivity(neww);

            }
        });

        ImageView invia  = findViewById(R.id.invia);
        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every field is read from one Calendar instance, so the date and time belong to
                // the same instant.
                Calendar cal = new GregorianCalendar();
                int giorno = cal.get(Calendar.DATE);
                int mese = cal.get(Calendar.MONTH);
                int anno = cal.get(Calendar.YEAR);
                int ore = cal.get(Calendar.HOUR);
                int minuti = cal.get(Calendar.MINUTE);
                int secondi = cal.get(Calendar.SECOND);
                int milli = cal.get(Calendar.MILLISECOND);

                int periodo = cal.get(Calendar.AM_PM);

                // convert the 12-hour clock value to a 24-hour one
                if (periodo!=Calendar.AM){

                    // HOUR runs from 0 to 11 and AM_PM gives the half of the day: at 3 PM HOUR is
                    // 3 and becomes 15, at noon 0 becomes 12, and AM values stay as they are, so
                    // midnight is 0.
                    switch (ore){

                        case 1: ore =13;
                            break;
                        case 2: ore =14;
                            break;
                        case 3: ore =15;
                            break;
                        case 4: ore =16;
                            break;
                        case 5: ore =17;
                            break;
                        case 6: ore =18;
                            break;
                        case 7: ore =19;
                            break;
                        case 8: ore =20;
                            break;
                        case 9: ore =21;
                            break;
                        case 10: ore =22;
                            break;
                        case 11: ore =23;
                            break;
                        case 0: ore =12;
                            break;

                    }

                }


                // Values are not zero-padded, and MONTH is 0-based, hence mese+1: month index 0,
                // day 5, hour 9, minute 7 and second 3 give a date part of year-1-5 and a time
                // part of 9:7:3.
                data_intera = giorno+"-"+(mese+1)+"-"+anno;
                ora_intera = ore+":"+minuti+":"+secondi;
                data_send = anno+"-"+(mese+1)+"-"+giorno+" "+ora_intera;
                // Only the millisecond within the current second, 0 to 999; it is stored with the
                // date, and the pair picks the row on delete.
                millisecondi = String.valueOf(milli);

                EditText text = findViewById(R.id.scrivi);
                text.getText().toString();
                testo_send = text.getText().toString();


                // SendMessage reads the send fields after execute, so they must be set first; an
                // empty text is still sent.
                new SendMessage(MessageActivity.this).execute();

            }
        });

        mRefreshLayout.setScrollingView(findViewById(android.R.id.content));
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // After a 2000 ms delay this starts a new MessageActivity; it does not finish the
                // current one.
                mRefreshLayout.postDelayed(new Runnable() {
                    @Override public void run() {

                        Intent thisPage = new Intent(getApplicationContext(), MessageActivity.class);
                        startActivity(thisPage);
                    }
                }, 2000);

            }
        });

    }


    /**
     * Navigation to HomeActivity goes through here, since the back button is disabled by the empty
     * onBackPressed.
     */
    public void left(View view) {
        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);
    }
    public void scanbar(View view){
        launchActivity(FullScannerActivity.class);
    }

    public void launchActivity(Class<?> clss){

        // Without the camera permission the class is stored in mClss and a request is made under
        // ZXING_CAMERA_PERMISSION; only when the permission is already granted is the activity
        // started at once.
        if (ContextCompat.checkSelfPermission(MessageActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            this.mClss = clss;
            ActivityCompat.requestPermissions(MessageActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        }
        else{

            Intent intent = new Intent(this, clss);
            startActivity(intent);
        }

    }

    /**
     * Reads all rows, ordered by the date column descending, and builds one Message per row. It
     * returns them as the adapter's list and fills array_mex at the same indexes. Both arrays are
     * sized by the row count, and i advances on every row because each branch adds exactly one
     * message.
     */
    private ArrayList getListData() {

        ArrayList<Message> results = new ArrayList<Message>();

        Cursor msg = db.rawQuery("SELECT * FROM messages ORDER BY date DESC", null);

        array_mex = new Message[msg.getCount()];
        Message[] messaggio = new Message[msg.getCount()];

        int i =0;

        while(msg.moveToNext()){


            msg.getString(AttributiTabelle.messaggi("id"));
            String SENDER_USER_ID = msg.getString(AttributiTabelle.messaggi("sender_user_id"));
            msg.getString(AttributiTabelle.messaggi("sender_company_id"));
            msg.getString(AttributiTabelle.messaggi("recipient_user_id"));
            msg.getString(AttributiTabelle.messaggi("recipient_company_id"));
            String DATE = msg.getString(AttributiTabelle.messaggi("date"));
            String TEXT = msg.getString(AttributiTabelle.messaggi("text"));
            msg.getString(AttributiTabelle.messaggi("is_new"));
            // milliseconds and sender_user_id are stored as text and parsed here; a null or
            // non-numeric value throws NumberFormatException and ends onCreate.
            int MILLI = Integer.parseInt(msg.getString(AttributiTabelle.messaggi("milliseconds")));


            // A sender_user_id of 0 marks a message from the company, shown under nome_azienda;
            // any other id is shown as Io, the label the delete dialog checks.
            if (Integer.parseInt(SENDER_USER_ID) == 0){

                Message mess = new Message();
                mess.setHeadline(nome_azienda);
                mess.setText(TEXT);
                mess.setDate(DATE);
                mess.setMilli(MILLI);
                mess.setWho(Integer.parseInt(SENDER_USER_ID));

                messaggio[i]=mess;
                array_mex[i]=mess;

                results.add(messaggio[i]);
                i++;

            }else{

                Message mess = new Message();
                mess.setHeadline("Io");
                mess.setText(TEXT);
                mess.setDate(DATE);
                mess.setMilli(MILLI);
                mess.setWho(Integer.parseInt(SENDER_USER_ID));

                messaggio[i]=mess;
                array_mex[i]=mess;

                results.add(messaggio[i]);
                i++;

            }

        }

        return results;
    }

    /**
     * The empty override means the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    // closed only here: a send or delete still running uses it when it ends
    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }

    /**
     * Deletes one message on the server and then locally, using sender_delete, data_delete and
     * mill_delete set by the long-press dialog.
     */
    class DeleteMessage extends AsyncTask<Void, Void, Void>{

        ProgressDialog pDialog;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        MessageActivity toUse;
        public DeleteMessage(MessageActivity toUse){
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable, so the user can dismiss the dialog, but the task keeps running and
            // onPostExecute still calls dismiss.
            pDialog = new ProgressDialog(MessageActivity.this);
            pDialog.setMessage(getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://server.example/forlog/services/application/delete_message.php");

                List<NameValuePair> parametri = new ArrayList<NameValuePair>(1);

                parametri.add(new BasicNameValuePair("id_utente", sender_delete));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                parametri.add(new BasicNameValuePair("date", data_delete));
                parametri.add(new BasicNameValuePair("milliseconds", mill_delete));

                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resp.getEntity().getContent(),
                                "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line = null;
                // Joins the whole response body line by line before parsing, since the JSON may
                // span several lines.
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                tokener = new JSONTokener(builder.toString());
                // Parses the first JSON object in the body; any network or parse failure is logged
                // and leaves finalResult null.
                finalResult = new JSONObject(tokener);


            } catch (ClientProtocolException e) {
                Log.d("1HTTPCLIENT", e.getLocalizedMessage());

            } catch (IOException e) {
                Log.d("2HTTPCLIENT", e.getLocalizedMessage());
            } catch (JSONException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pDialog.dismiss();

            // the message is deleted here only once the server has deleted it too
            JSONObject log = finalResult == null ? null : finalResult.optJSONObject("log");
            // Success means a log object whose success value reads as the string 1; a null result,
            // a missing log or a missing key all show the error toast and leave the table
            // unchanged.
            if (log == null || !log.optString("success").equals("1")) {
                Toast.makeText(getApplicationContext(),"Errore durante l'eliminazione del messaggio, controlla la tua connessione!",Toast.LENGTH_SHORT).show();
                return;
            }

            // Matches rows by date and milliseconds only, so every local row sharing both values
            // is removed, whichever sender it has.
            String delete_mess = "DELETE FROM messages where date=? AND milliseconds=?";
            db.execSQL(delete_mess, new Object[]{data_delete, mill_delete});

            finish();
            startActivity(getIntent());

        }

    }

    /**
     * Posts the typed message to the server and, once the server reports success, inserts it into
     * the local table and reloads the activity.
     */
    class SendMessage extends AsyncTask<Void, Void, Void>{

        ProgressDialog pDialog;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        MessageActivity toUse;
        public SendMessage(MessageActivity toUse){
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MessageActivity.this);
            pDialog.setMessage(getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://server.example/forlog/services/application/insert_message.php");

                List<NameValuePair> parametri = new ArrayList<NameValuePair>(1);

                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                // data_send and millisecondi together identify the message; the same pair is
                // stored locally and later sent to delete it.
                parametri.add(new BasicNameValuePair("date", data_send));
                parametri.add(new BasicNameValuePair("milliseconds", millisecondi));
                parametri.add(new BasicNameValuePair("text", testo_send));

                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resp.getEntity().getContent(),
                                "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);


            } catch (ClientProtocolException e) {
                Log.d("1HTTPCLIENT", e.getLocalizedMessage());

            } catch (IOException e) {
                Log.d("2HTTPCLIENT", e.getLocalizedMessage());
            } catch (JSONException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pDialog.dismiss();

            // A failed request or an unparsable body leaves finalResult null, so this returns
            // before the table is touched.
            if (finalResult == null) {
                Toast.makeText(getApplicationContext(),"Errore durante l'invio del messaggio, controlla la tua connessione!",Toast.LENGTH_SHORT).show();
                return;
            }

            try {


                // A missing log or success key throws JSONException, which is only printed, so the
                // user sees no toast.
                JSONObject log = finalResult.getJSONObject("log");
                int check_query_insert = Integer.parseInt(log.getString("success"));


                if(check_query_insert==1){

                    // After concatenation the statement reads VALUES(?,?,'0',?,?,?,'0',?):
                    // recipient_user_id and is_new are fixed to 0, and the six arguments fill
                    // sender_user_id, sender_company_id, recipient_company_id, date, text and
                    // milliseconds in that order, with id_azienda used twice.
                    String INSERT_MESSAGE_ALL = "INSERT INTO messages(sender_user_id, sender_company_id, recipient_user_id, recipient_company_id, date, text,is_new, milliseconds ) VALUES(?,?,'0',";
                    INSERT_MESSAGE_ALL += "?,?,?,'0',?);";

                    db.execSQL(INSERT_MESSAGE_ALL, new Object[]{String.valueOf(id_utente), id_azienda, id_azienda, data_send, testo_send, millisecondi});

                    // Restarting makes getListData read the table again, so the new row appears in
                    // the list.
                    finish();
                    startActivity(getIntent());

                }else{

                    Toast.makeText(getApplicationContext(),"Errore durante l'invio del messaggio, controlla la tua connessione!",Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

}
