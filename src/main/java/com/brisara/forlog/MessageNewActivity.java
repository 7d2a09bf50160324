/*
 * Shows the messages flagged as new in the local SQLite database, then clears that flag so each
 * one appears here only once. It also sends a typed message and deletes a long-pressed one through
 * HTTP POST requests. The click handlers copy their values into shared fields first, and the
 * AsyncTask classes read those fields later. The database opened in onCreate is used by the list
 * and by both tasks until onDestroy closes it. A local row is inserted or deleted only after the
 * server's JSON "log" object reports success 1. Any exception during setup sends the user to
 * HomeActivity with a toast.
 */
package com.brisara.forlog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageNewActivity extends AppCompatActivity {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MainActivity";
    /**
     * Request code passed to requestPermissions when launchActivity finds the camera permission
     * missing.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Remembers the activity class that launchActivity was asked to open while the camera
     * permission request is pending.
     */
    private Class<?> mClss;

    private MySwipeRefreshLayout mRefreshLayout;

    /**
     * Name of the private SharedPreferences file that onCreate reads id_utente and id_azienda
     * from.
     */
    public static final String FILE_NAME = "MYFILE";
    int id_utente;
    String id_azienda;

    public static final String DBNAME = "DATABASE_FORLOG";
    /**
     * Absolute path of the same database file that onCreate opens by name.
     */
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/" + DBNAME;
    SQLiteDatabase db;

    /**
     * The send handler fills data_send, testo_send and millisecondi, and SendMessage reads them.
     * The delete dialog fills data_delete, mill_delete and sender_delete, and DeleteMessage reads
     * them. nome_azienda becomes the headline of company-sent messages.
     */
    String nome_azienda, data_intera, ora_intera, data_send, testo_send, millisecondi, data_delete, mill_delete, sender_delete;

    /**
     * Rebuilt by getListData in the same order as the adapter rows, so a list position from a long
     * press indexes straight into it.
     */
    Message[] array_mex;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // Every thread without its own handler now reports uncaught exceptions to
        // TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        //Grafica scritta su action bar
        getSupportActionBar().setDisplayShowCustomEnabled(true); //showing custom
        getSupportActionBar().setCustomView(R.layout.action_bar_scan); //setting custom layout
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xfffe4e00)); //sfondo arancione
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        TextView nomeAutista = findViewById(R.id.nomeAutista);
        nomeAutista.setText("Tutti i messaggi");

        // Overwrites the text set just above, so the bar shows "Nuovi messaggi".
        nomeAutista.setText("Nuovi messaggi");
        mRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setEnabled(true);

        SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        // If the preferences hold no values, the defaults are user 0 and an empty company id.
        id_utente = settings.getInt("id_utente", 0);
        id_azienda = settings.getString("id_azienda", "");

        //DATABASE
        db= openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);

        try {

        Cursor company=db.rawQuery("SELECT name FROM companies",null);

        // Each row overwrites the previous one, so the last company name wins. If the table is
        // empty, nome_azienda stays null.
        while(company.moveToNext()){
        nome_azienda=company.getString(0);
        }

            // This must run after nome_azienda is read, because company messages take it as their
            // headline.
            ArrayList image_details = getListData();
            final ListView lv1 = findViewById(R.id.custom_list);
            lv1.setAdapter(new CustomListAdapter(this, image_details));
            lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    lv1.getItemAtPosition(i);
                }
            });


            //PER CANCELLARE MESSAGGI
            lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> a, View v, final int position, long id) {
                    lv1.getItemAtPosition(position);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MessageNewActivity.this);
                    alertDialogBuilder.setMessage("Vuoi eliminare questo messaggio ?");
                    alertDialogBuilder.setPositiveButton("Sì",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Relies on array_mex having the same order as the list rows
                                    // built by getListData.
                                    String data = array_mex[position].getDate();
                                    String sender = array_mex[position].getHeadline();
                                    int milsec = array_mex[position].getMilli();

                                    data_delete = data;
                                    mill_delete = String.valueOf(milsec);
                                    // getListData gives the headline "Io" only to messages with a
                                    // nonzero sender, so the server gets this user's id for own
                                    // messages and "0" for company messages.
                                    if (sender.equals("Io")) {
                                        sender_delete = String.valueOf(id_utente);
                                    } else {
                                        sender_delete = "0";
                                    }

                                    // A new task is created on each confirm because an AsyncTask
                                    // instance can be executed only once.
                                    DeleteMessage deleteMessage = new DeleteMessage(MessageNewActivity.this);
                                    deleteMessage.execute();

                                }
                            });
                    alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            //if this button is clicked, just close the dialog box and do nothing
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return true;
                }
            });

            Button new_m = findViewById(R.id.newm);
            // Highlights the "new messages" button as the current tab.
            new_m.setBackground(getResources().getDrawable(R.drawable.selected_button));
            new_m.setTextColor(Color.parseColor("#ffffff"));

            Button all_m = findViewById(R.id.allm);
            all_m.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    //se premo tutti messaggi mi vai alla ListView con tutti i messaggi
                    Intent all = new Intent(getApplicationContext(), MessageActivity.class);
                    startActivity(all);
                }

            });


            // Same view as new_m, so tapping the highlighted tab starts another copy of this
            // activity.
            Button new_m2 = findViewById(R.id.newm);
            new_m2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    //se premo nuovi messaggi mi vai alla ListView con i nuovi messaggi
                    Intent neww = new Intent(getApplicationContext(), MessageNewActivity.class);
                    startActivity(neww);
                }

            });


            ImageView invia = findViewById(R.id.invia);
            invia.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {


                    //per ottenere data e ora
                    Calendar cal = new GregorianCalendar();

                    int giorno = cal.get(Calendar.DAY_OF_MONTH);
                    int mese = cal.get(Calendar.MONTH); // January is month 0
                    int anno = cal.get(Calendar.YEAR);
                    // HOUR is the 0–11 twelve-hour value. For PM times the switch maps it to
                    // 24-hour form: 3 PM gives HOUR 3 and becomes 15, and 12:30 PM gives HOUR 0
                    // and becomes 12. AM values are left as they are, so a time after midnight
                    // keeps 0.
                    int ore = cal.get(Calendar.HOUR);
                    int minuti = cal.get(Calendar.MINUTE);
                    int secondi = cal.get(Calendar.SECOND);
                    int milli = cal.get(Calendar.MILLISECOND);

                    int am_pm = cal.get(Calendar.AM_PM);

                    if (am_pm != Calendar.AM) {
                        switch (ore) {
                            case 1:
                                ore = 13;
                                break;
                            case 2:
                                ore = 14;
                                break;
                            case 3:
                                ore = 15;
                                break;
                            case 4:
                                ore = 16;
                                break;
                            case 5:
                                ore = 17;
                                break;
                            case 6:
                                ore = 18;
                                break;
                            case 7:
                                ore = 19;
                                break;
                            case 8:
                                ore = 20;
                                break;
                            case 9:
                                ore = 21;
                                break;
                            case 10:
                                ore = 22;
                                break;
                            case 11:
                                ore = 23;
                                break;
                            case 0:
                                ore = 12;
                                break;
                        }
                    }

                    // Parts are not zero-padded. Day 5 with month index 2 gives "5-3-" followed by
                    // the year.
                    data_intera = giorno + "-" + (mese + 1) + "-" + anno;
                    ora_intera = ore + ":" + minuti + ":" + secondi;

                    // Year-first form sent to the server. For day 5, month index 2 and 15:07:09,
                    // it is the year followed by "-3-5 15:7:9".
                    data_send = anno + "-" + (mese + 1) + "-" + giorno + " " + ora_intera;

                    // Only the millisecond part of the current second, 0–999. Together with the
                    // date it identifies the message when it is later deleted.
                    millisecondi = String.valueOf(milli);

                    EditText scrivi = findViewById(R.id.scrivi);
                    scrivi.getText().toString();

                    // The text is sent as it is, even when empty.
                    testo_send = scrivi.getText().toString();
                    SendMessage send = new SendMessage(MessageNewActivity.this);

                    send.execute();

                }

            });

            mRefreshLayout.setScrollingView(findViewById(android.R.id.content));
            mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), R.color.app_color));

            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Refresh items
                    mRefreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent thisPage = new Intent(getApplicationContext(), MessageNewActivity.class);
                            startActivity(thisPage);
                        }
                    }, 2000);

                }
            });
        } catch(Exception e){
            // Any exception in the setup above, such as a failed query or a non-numeric column,
            // lands here. This activity is not finished.
            Intent home = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(home);
            Toast.makeText(getApplicationContext(), "Devi collegarti ad una rete per poter vedere i messaggi!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back is ignored, so the user leaves only through the navigation buttons.
     */
    @Override
    public void onBackPressed() {
        //QUANDO ATTIVITA' INIZIA NON POSSO TORNARE INDIETRO
    }

    //il database resta aperto finché l'attività vive: un invio o una cancellazione in corso lo usano ancora
    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }


    /**
     * Opens HomeActivity and leaves this activity on the back stack.
     */
    public void left(View view) {

        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);
    }

    public void scanbar(View view) {
        launchActivity(FullScannerActivity.class);

    }

    public void launchActivity(Class<?> clss) {
        // When the permission is missing, the class is stored and the permission is requested, and
        // nothing is started in this call. Otherwise the class is started directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, clss);
            startActivity(intent);
        }
    }

  //DB===========================================
    //RIEMPI GLI ARRED CON I DATI
    private ArrayList getListData() {
        ArrayList<Message> results = new ArrayList<Message>();

        // is_new is compared as the string '1'. Newest messages come first.
        Cursor msg = db.rawQuery("SELECT * FROM messages WHERE is_new='1' ORDER BY date DESC", null);
        // Both arrays are sized from the row count, so index i stays within bounds for every row.
        array_mex = new Message[msg.getCount()];

        Message[] messaggio = new Message[msg.getCount()];
        int i = 0;
        while (msg.moveToNext()) {
            String ID = msg.getString(AttributiTabelle.messaggi("id"));
            String SENDER_USER_ID = msg.getString(AttributiTabelle.messaggi("sender_user_id"));
            String SENDER_COMPANY_ID = msg.getString(AttributiTabelle.messaggi("sender_company_id"));
            String RECIPIENT_USER_ID = msg.getString(AttributiTabelle.messaggi("recipient_user_id"));
            String RECIPIENT_COMPANY_ID = msg.getString(AttributiTabelle.messaggi("recipient_company_id"));
            String DATE = msg.getString(AttributiTabelle.messaggi("date"));
            String TEXT = msg.getString(AttributiTabelle.messaggi("text"));
            String IS_NEW = msg.getString(AttributiTabelle.messaggi("is_new"));
            // A non-numeric milliseconds value throws NumberFormatException, which reaches the
            // catch in onCreate.
            int MILLI = Integer.parseInt(msg.getString(AttributiTabelle.messaggi("milliseconds")));


            // Sender user id 0 marks a message from the company, shown under nome_azienda. Any
            // other id is shown as "Io".
            if (Integer.parseInt(SENDER_USER_ID) == 0) {

                Message mess = new Message();
                mess.setHeadline(nome_azienda);
                mess.setText(TEXT); //text
                mess.setDate(DATE);
                mess.setMilli(MILLI);
                mess.setWho(Integer.parseInt(SENDER_USER_ID));
                messaggio[i] = mess;
                array_mex[i] = mess; //serve per cancellare il messaggio con pressione lunga
                results.add(messaggio[i]);
                i++;
            } else {

                Message mess = new Message();
                mess.setHeadline("Io");
                mess.setText(TEXT);
                mess.setDate(DATE);
                mess.setMilli(MILLI);
                mess.setWho(Integer.parseInt(SENDER_USER_ID));
                messaggio[i] = mess;
                array_mex[i] = mess;
                results.add(messaggio[i]);
                i++;
            }
        }

        //quando ho visualizzato la lista faccio un update su is_new qualsiasi elemento
        String sett = "UPDATE messages set is_new='0' WHERE is_new='1'";
        // Marks every shown message as read, so a later reload lists only messages that arrived
        // afterwards.
        db.execSQL(sett);
        return results;
    }




    //CANCELLA UN MESSAGGIO

    class DeleteMessage extends AsyncTask<Void, Void, Void> {

        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        ProgressDialog pDialog;
        MessageNewActivity toUse;

        public DeleteMessage(MessageNewActivity toUse) {
            this.toUse = toUse;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MessageNewActivity.this);
            pDialog.setMessage(MessageNewActivity.this.getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            // Dismissing the dialog does not cancel the request running in the background.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://develop.example/forlog/services/application/delete_message.php");
                // The capacity of 1 is only a starting size; the list grows to hold all the
                // fields.
                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);

                pairs.add(new BasicNameValuePair("id_utente", sender_delete)); //associo a id_utente il mittente
                pairs.add(new BasicNameValuePair("id_azienda", id_azienda)); //associo a id_azienda la variabile
                pairs.add(new BasicNameValuePair("date", data_delete));
                pairs.add(new BasicNameValuePair("milliseconds", mill_delete));

                post.setEntity(new UrlEncodedFormEntity(pairs));
                HttpResponse resp = client.execute(post);
                // The response body is read line by line, and each line is appended with a newline
                // before it is parsed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();

                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                // On any failure above, finalResult stays null, and onPostExecute reports that as
                // an error.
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

        //chiudere dialog
        protected void onPostExecute(Void result) {
            pDialog.dismiss();
            //cancello in locale solo se il server lo ha cancellato
            JSONObject log = finalResult == null ? null : finalResult.optJSONObject("log");
            if (log == null || !log.optString("success").equals("1")) {
                Toast.makeText(getApplicationContext(), "Errore durante l'eliminazione del messaggio, controlla la tua connessione!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Removes every local row with this date and milliseconds pair.
            String delete_mess = "DELETE FROM messages where date=? AND milliseconds=?";
            db.execSQL(delete_mess, new Object[]{data_delete, mill_delete});
            // Finishes and starts the same intent to rebuild the list from the database.
            finish();
            startActivity(getIntent()); //per ricaricare la pagina
        }

    }


    //INVIA IL MESSAGGIO
    class SendMessage extends AsyncTask<String, String, String> {

        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        ProgressDialog pDialog;
        MessageNewActivity toUse;

        public SendMessage(MessageNewActivity toUse) {
            this.toUse = toUse;
        }

        //aprire la dialog
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MessageNewActivity.this);
            pDialog.setMessage(MessageNewActivity.this.getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://develop.example/forlog/services/application/insert_message.php");
                // The capacity of 1 is only a starting size; the list grows to hold the five
                // fields.
                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(1);


                pairs.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente))); //associo a id_utente la variabile
                pairs.add(new BasicNameValuePair("id_azienda", id_azienda)); //associo a id_azienda la variabile
                pairs.add(new BasicNameValuePair("date", data_send)); //la data con l'ora
                pairs.add(new BasicNameValuePair("milliseconds", millisecondi)); //i millisecondi dell'invio
                pairs.add(new BasicNameValuePair("text", testo_send)); //il testo del messaggio

                post.setEntity(new UrlEncodedFormEntity(pairs));
                HttpResponse resp = client.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();

                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                // If the request or parsing fails, finalResult stays null and success below stays
                // 0.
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

        protected void onPostExecute(String file_url) {
            //chiudere dialog
            pDialog.dismiss();
            try {

                // Local variable, separate from the field of the same name.
                int success = 0;
                if (finalResult != null) {
                    // A missing "log" or "success" key throws JSONException, which the catch below
                    // only logs, so no toast is shown then.
                    JSONObject myResponse = finalResult.getJSONObject("log");
                    success = Integer.parseInt(myResponse.getString("success"));
                }
                //faccio INSERT IN TUTTI I MESSAGGI
                if (success == 1) {
                    // The row is stored as sent by this user to the user's own company, with
                    // is_new '0', so it appears only among all messages, not in this list.
                    String INSERT_MESSAGE_ALL = "INSERT INTO messages(sender_user_id, sender_company_id, recipient_user_id, recipient_company_id, date, text,is_new, milliseconds ) VALUES(?,?,?,?,?,?,?,?);";

                    db.execSQL(INSERT_MESSAGE_ALL, new Object[]{String.valueOf(id_utente), id_azienda, "0",
                            id_azienda, data_send, testo_send, "0", millisecondi});

                    // After a successful send, opens MessageActivity, the list of all messages,
                    // where the new row is visible.
                    Intent new_in = new Intent(getApplicationContext(), MessageActivity.class);
                    startActivity(new_in);
                } else {

                    Toast.makeText(getApplicationContext(), "Errore durante l'invio del messaggio, controlla la tua connessione!", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();

            }

        }
    }
}
