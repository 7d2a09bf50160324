/*
 * Handles push messages whose payload has the form "<id>|<type>" and keeps the local SQLite
 * database in step with the server. The types initialize_driver and download_all_midnight delete
 * the whole database and rebuild it from one server download. Every other type first uploads the
 * stored document positions and then fetches the item named by the ID, applying one insert, update
 * or delete to the local tables. Each task does its HTTP request in doInBackground and does its
 * database writes in onPostExecute, on the main thread. onPostExecute sets title and messaggio and
 * calls sendNotification, which posts a notification and brings an activity to the front.
 */
package com.brisara.forlog;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
 * GCM client: receives the push notifications sent by the server.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    //Nome del file
    public static final String FILE_NAME = "MYFILE";

    //Nome del database interno
    public static final String DBNAME = "DATABASE_FORLOG";

    //Path del database interno
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/"+DBNAME;

    /**
     * Shared by onMessageReceived and the two download tasks. SendIdNotification and
     * UpdatePosition open and close their own handles.
     */
    SQLiteDatabase db; //Dichiaro oggetto database

    /**
     * Raw text from the push's "message" key, expected as "<id>|<type>". For example,
     * "57|initialize_driver" gives the ID "57" and the type initialize_driver. onMessageReceived
     * overwrites it on every push.
     */
    String notifica;

    /**
     * Read again from the preferences file on every push, so a changed login takes effect at the
     * next push. It is 0 when the key is absent. UpdatePosition sends it as user_id and both
     * download tasks send it as id_utente.
     */
    int id_utente;
    /**
     * An empty string when the key is absent. Both download tasks post it unchanged as id_azienda.
     */
    String id_azienda;
    /**
     * Message filter applied by the download tasks. With 0, which is also the default, they keep
     * only messages whose is_new is 1. With 1 they keep all messages. Any other value matches
     * neither switch case, so no message is stored.
     */
    int all_msg;

    /**
     * messaggio and title hold the text shown by sendNotification, set on the main thread right
     * before it. The ID of a push is handed to its own SendIdNotification, so a push arriving on
     * the background thread overwrites neither. Every push overwrites type and action.
     */
    String messaggio;
    /**
     * Second field of the payload. It decides between a full rebuild and a single-item fetch. A
     * type the code does not list falls into the single-item branch.
     */
    String type;
    /**
     * Filled from the server reply in SendIdNotification.onPostExecute and read only by the switch
     * that follows it.
     */
    String action;
    String title;

    /**
     * Holds the last result of isRunningInForeground. sendNotification stores it just before
     * choosing which activity to start.
     */
    boolean isRunning;

    /**
     * This method gets triggered when a message is received on the CM Cloud (Google)
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Runs once for each push. It reads the payload and the preferences, then starts the tasks
        // for the payload's type. The tasks report back through onPostExecute, so this method
        // returns before any downloaded data is written. A push without a "message" key makes
        // split throw NullPointerException. A payload without a pipe yields a one-element array,
        // so reading parts[1] throws ArrayIndexOutOfBoundsException.
        notifica = data.getString("message");

        //Leggo il file delle shared preferences
        SharedPreferences settings = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        //Creo le variabili con le shared preferences
        id_utente = settings.getInt("id_utente", 0);
        id_azienda = settings.getString("id_azienda", "");
        all_msg = settings.getInt("all_msg", 0);

        //Estraggo ID dalla notifica
        String[] parts = notifica.split("\\|");
        // split takes a regular expression, so the pipe is escaped. "57|initialize_driver" splits
        // into {"57", "initialize_driver"}, and any fields after the second are ignored.
        String id_notifica = parts[0]; // ID
        type = parts[1]; // Type

        // Only these two exact strings trigger a rebuild, and both wipe the database. In the else
        // branch, UpdatePosition is started before SendIdNotification. UpdatePosition's
        // onPreExecute runs inside execute, so the positions are read before the fetched change is
        // applied. With AsyncTask's default serial executor, the position upload also finishes
        // before the content request starts.
        if (type.equals("initialize_driver") || type.equals("download_all_midnight")){ //Notifiche push per scaricare di nuovo tutti i dati

            // This inner check only chooses the task: initialize_driver runs DownloadData and
            // download_all_midnight runs DownloadAllMidnight. The reset steps are the same in both
            // branches.
            if (!type.equals("download_all_midnight")) {

                //Cancella database
                getApplicationContext().deleteDatabase(DBNAME);

                // Deleting the file first and then reopening it gives an empty database, so every
                // table the task creates starts with no rows. The handle goes into the shared db
                // field because the task's onPostExecute writes through that field and closes it.
                // The handle must therefore be assigned before execute is called.
                db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null); //Creo il database
                //Esegui task asyncrono per il download di tutti i documenti
                new DownloadData(this).execute();

            } else {
                //Cancella database
                getApplicationContext().deleteDatabase(DBNAME);

                // Same reset as above. The midnight task differs only in the endpoint it posts to
                // and in the notification text it shows.
                db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null); //Creo il database
                //Esegui task asyncrono per il download di tutti i documenti
                new DownloadAllMidnight(this).execute();

            }


        } else { //Notifiche push con l'ID del contenuto da scaricare

            //Eseguo questo task per aggiornare le posizioni
            new UpdatePosition(this).execute();

            //Eseguo questo task per estare il contenuto da inserire all'interno del database
            new SendIdNotification(this, id_notifica).execute();

        }
    }

    // Creates notification based on title and body received
    private void sendNotification() {
        // Shows title and messaggio as a notification, then starts an activity so that the screen
        // reloads its data. Callers must set both fields first. The tasks' onPostExecute methods
        // are the only callers, and they all run on the main thread. Tapping the notification
        // opens MainActivity; FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an
        // existing instance.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes this PendingIntent usable for a single launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Uses the device's default notification sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notifica)
                .setContentTitle(title)
                .setContentText(messaggio)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        // setAutoCancel removes the notification once it is tapped.
        notificationManager.notify(/*id*/0, notificationBuilder.build());

        //Se l'activity è in primo piano ricarica l'activity
        isRunning = isRunningInForeground();

        // If this app's task is on top, the activity currently on top is started again so it shows
        // fresh data. Otherwise HomeActivity is started. Both paths need FLAG_ACTIVITY_NEW_TASK
        // because the start comes from a service context, and MULTIPLE_TASK is added as well.
        if (isRunning){ //SE È IN ESECUZIONE

            try {
                ActivityManager mActivityManager     = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Asks for just one task, the most recent, and takes its top activity.
                List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
                ComponentName componentInfo = RunningTask.get(0).topActivity;
                String packageName = componentInfo.getPackageName();
                // Class.forName loads the class by the name the system reports for the top
                // activity. If it cannot be found, the ClassNotFoundException is only printed and
                // no activity is started.
                Intent ricarica = new Intent(getApplicationContext(), Class.forName(RunningTask.get(0).topActivity.getClassName()));
                ricarica.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(ricarica);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        } else { //SE NON È IN ESECUZIONE
            //Lancia l'applicazione su HomeActivity
            Intent ricarica = new Intent(getApplicationContext(), HomeActivity.class);
            ricarica.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(ricarica);
        }


    }

    //Metodo per verificare se l'applicazione è in foreground
    protected boolean isRunningInForeground() {
        // Returns true when the top activity of the first reported task belongs to this app's
        // package, comparing names while ignoring case. An empty task list counts as not in the
        // foreground. The answer reflects only the moment of the call.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        boolean isInForeground;
        if(tasks.isEmpty()) {
            isInForeground = false;
        } else {
            String topActivity = tasks.get(0).topActivity.getPackageName();
            isInForeground = topActivity.equalsIgnoreCase(getPackageName());
        }
        return isInForeground;
    }

    //Classe per il DOWNLOAD della notifica ed ASSOCIARE la notifica all'inserimento all'interno del database
    class SendIdNotification extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches the item a content push refers to and applies it to the local database.
         * doInBackground posts notification_id and parses the reply into result. onPostExecute
         * reads result's action and data, runs the matching SQL, sets title and messaggio, and
         * calls sendNotification. result stays null if the request or the parsing fails, and
         * onPostExecute treats that as no reply.
         */
        JSONObject result = null;
        JSONTokener tokener = null;

        // The ID of this task's push, handed over by onMessageReceived.
        String notification_id;

        MyGcmListenerService toUse;

        public SendIdNotification(MyGcmListenerService toUse, String notification_id){
            this.toUse = toUse;
            this.notification_id = notification_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread. It posts notification_id as a form field and reads the
            // whole response body as UTF-8. The newlines added between lines are whitespace, which
            // JSONTokener skips. HTTP and JSON failures are logged and leave result null.
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://develop.example/forlog/services/application/get_data_from_notification.php");

                //Creare un ArrayList per inserire i parametri
                List<BasicNameValuePair> parametri=new ArrayList<>(1);
                // The ID is the first payload field, so a push of "57|..." posts
                // notification_id=57.
                parametri.add(new BasicNameValuePair("notification_id", notification_id));

                //Setto i parametri al POST
                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String linea;
                StringBuilder builder = new StringBuilder();
                while ((linea = reader.readLine()) != null) {
                    builder.append(linea).append("\n");
                }

                //Impostare il tokener verso il builder
                tokener = new JSONTokener(builder.toString());
                //Creo l'oggetto JSON con all'interno il tokener
                result = new JSONObject(tokener);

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
        protected void onPostExecute(Void unused) {
            //Nessuna risposta valida dal server
            if (result == null) {
                // This covers a failed connection, a body that is not JSON, and a top-level value
                // that is not an object, because JSONObject(tokener) throws in that case.
                return;
            }

            // Opens its own handle, closed once the action is applied. A JSONException, a
            // NumberFormatException from a numeric field or an SQLException from execSQL ends
            // here without a notification.
            try {

                //Apro il database
                SQLiteDatabase db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

                //Vedo l'azione da fare
                action = String.valueOf(result.get("action"));

                // The local db declared above shadows the shared field, so this task never touches
                // the handle the download tasks hold. String.valueOf turns any JSON value into
                // text, so a numeric action such as 5 becomes "5" and matches no case. A missing
                // action key throws JSONException. An unknown action changes nothing and shows no
                // notification.
                switch (action){
                    case "insert_document":
                        // The statement names no columns, so the 37 values must follow the column
                        // order of the documents table created by the download tasks. Text values
                        // pass through replace("'", "''") so a quote stays literal: it's becomes
                        // it''s, which SQLite stores as it's. Numeric fields are parsed first, so
                        // "12" is written as '12' and INTEGER affinity stores it as the number 12.
                        // A non-number such as "" throws NumberFormatException before execSQL
                        // runs.
                        String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('" + Integer.parseInt(result.getJSONObject("data").getString("id")) + "','" + result.getJSONObject("data").getString("type_of_document").replace("'","''") + "','" + result.getJSONObject("data").getString("company_id").replace("'","''") + "',";
                        INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Integer.parseInt(result.getJSONObject("data").getString("user_id")) + "','" + Integer.parseInt(result.getJSONObject("data").getString("border_id")) + "','" + result.getJSONObject("data").getString("reference").replace("'","''") + "','" + result.getJSONObject("data").getString("reference_sender").replace("'","''") + "','" + result.getJSONObject("data").getString("reference_courier").replace("'","''") + "',";
                        INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + result.getJSONObject("data").getString("sender_name").replace("'","''") + "','" + result.getJSONObject("data").getString("sender_address").replace("'","''") + "','" + result.getJSONObject("data").getString("sender_postal_code").replace("'","''") + "','" + result.getJSONObject("data").getString("sender_locality").replace("'","''") + "','" + result.getJSONObject("data").getString("sender_province").replace("'","''") + "',";
                        INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + result.getJSONObject("data").getString("sender_country").replace("'","''") + "','" + result.getJSONObject("data").getString("reciver_name").replace("'","''") + "','" + result.getJSONObject("data").getString("reciver_address").replace("'","''") + "','" + result.getJSONObject("data").getString("reciver_postal_code").replace("'","''") + "','" + result.getJSONObject("data").getString("reciver_locality").replace("'","''") + "',";
                        INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + result.getJSONObject("data").getString("reciver_province").replace("'","''") + "','" + result.getJSONObject("data").getString("reciver_country").replace("'","''") + "','" + result.getJSONObject("data").getString("phone").replace("'","''") + "','" + result.getJSONObject("data").getString("opening_time").replace("'","''") + "','" + Integer.parseInt(result.getJSONObject("data").getString("package")) + "',";
                        // Double.parseDouble renders the value again as a Java double, so "3" is
                        // written as '3.0' and "1.50" as '1.5'.
                        INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Double.parseDouble(result.getJSONObject("data").getString("altra_UM")) + "','" + Integer.parseInt(result.getJSONObject("data").getString("pallet")) + "','" + Double.parseDouble(result.getJSONObject("data").getString("mark")) + "','" + result.getJSONObject("data").getString("mode_recessed_mark").replace("'","''") + "','" + result.getJSONObject("data").getString("note_recessed_mark").replace("'","''") + "',";
                        INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + result.getJSONObject("data").getString("note_delivery_withdrawal").replace("'","''") + "','" + result.getJSONObject("data").getString("note").replace("'","''") + "','" + result.getJSONObject("data").getString("requested_delivery").replace("'","''") + "','" + result.getJSONObject("data").getString("name").replace("'","''") + "','" + Integer.parseInt(result.getJSONObject("data").getString("position")) + "',";
                        INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Integer.parseInt(result.getJSONObject("data").getString("isNew")) + "','" + Integer.parseInt(result.getJSONObject("data").getString("allow_edit")) + "','" + Integer.parseInt(result.getJSONObject("data").getString("esitato")) + "', '" + result.getJSONObject("data").getString("grouping").replace("'","''") + "');";
                        // documents has no primary key, so inserting an id that is already stored
                        // adds a second row instead of failing.
                        db.execSQL(INSERT_DOCUMENTS);

                        title = "Nuovo documento inserito!";

                        // A type of exactly "S" selects the first text. Any other value, including
                        // a lowercase "s", selects the second.
                        if (result.getJSONObject("data").getString("type_of_document").equals("S")){
                            messaggio = "E' stata aggiunta una nuova spedizione.";
                        } else {
                            messaggio = "E' stata aggiunta una nuova presa.";
                        }

                        sendNotification();
                        break;

                    case "update_document":
                        // Rewrites every column of the rows whose id and border_id both match the
                        // values sent. The WHERE clause uses the same values as the SET clause, so
                        // this statement cannot change a row's id or border_id. If no row matches,
                        // nothing changes, yet the notification below is still shown.
                        String UPDATE_DOCUMENT = "UPDATE documents SET id='" + Integer.parseInt(result.getJSONObject("data").getString("id")) + "', type_of_document='" + result.getJSONObject("data").getString("type_of_document").replace("'","''") + "', company_id='" + result.getJSONObject("data").getString("company_id").replace("'","''") + "', user_id='" + Integer.parseInt(result.getJSONObject("data").getString("user_id")) + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "border_id='" + Integer.parseInt(result.getJSONObject("data").getString("border_id")) + "', reference='" + result.getJSONObject("data").getString("reference").replace("'","''") + "', reference_sender='" + result.getJSONObject("data").getString("reference_sender").replace("'","''") + "', reference_courier='" + result.getJSONObject("data").getString("reference_courier").replace("'","''") + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "sender_name='" + result.getJSONObject("data").getString("sender_name").replace("'","''") + "', sender_address='" + result.getJSONObject("data").getString("sender_address").replace("'","''") + "', sender_postal_code='" + result.getJSONObject("data").getString("sender_postal_code").replace("'","''") + "', sender_locality='" + result.getJSONObject("data").getString("sender_locality").replace("'","''") + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "sender_province='" + result.getJSONObject("data").getString("sender_province").replace("'","''") + "', sender_country='" + result.getJSONObject("data").getString("sender_country").replace("'","''") + "', reciver_name='" + result.getJSONObject("data").getString("reciver_name").replace("'","''") + "', reciver_address='" + result.getJSONObject("data").getString("reciver_address").replace("'","''") + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "reciver_postal_code='" + result.getJSONObject("data").getString("reciver_postal_code").replace("'","''") + "', reciver_locality='" + result.getJSONObject("data").getString("reciver_locality").replace("'","''") + "', reciver_province='" + result.getJSONObject("data").getString("reciver_province").replace("'","''") + "', reciver_country='" + result.getJSONObject("data").getString("reciver_country").replace("'","''") + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "phone='" + result.getJSONObject("data").getString("phone").replace("'","''") + "', opening_time='" + result.getJSONObject("data").getString("opening_time").replace("'","''") + "', package='" + Integer.parseInt(result.getJSONObject("data").getString("package")) + "', altra_UM='" + Double.parseDouble(result.getJSONObject("data").getString("altra_UM")) + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "pallet='" + Integer.parseInt(result.getJSONObject("data").getString("pallet")) + "', mark='" + Double.parseDouble(result.getJSONObject("data").getString("mark")) + "', mode_recessed_mark='" + result.getJSONObject("data").getString("mode_recessed_mark").replace("'","''") + "', note_recessed_mark='" + result.getJSONObject("data").getString("note_recessed_mark").replace("'","''") + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "note_delivery_withdrawal='" + result.getJSONObject("data").getString("note_delivery_withdrawal").replace("'","''") + "', note='" + result.getJSONObject("data").getString("note").replace("'","''") + "', requested_delivery='" + result.getJSONObject("data").getString("requested_delivery").replace("'","''") + "', name='" + result.getJSONObject("data").getString("name").replace("'","''") + "',";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "position='" + Integer.parseInt(result.getJSONObject("data").getString("position")) + "', isNew='" + Integer.parseInt(result.getJSONObject("data").getString("isNew")) + "', allow_edit='" + Integer.parseInt(result.getJSONObject("data").getString("allow_edit")) + "', esitato='" + Integer.parseInt(result.getJSONObject("data").getString("esitato")) + "', grouping='" + result.getJSONObject("data").getString("grouping").replace("'","''") + "'";
                        UPDATE_DOCUMENT = UPDATE_DOCUMENT + "WHERE id='" + Integer.parseInt(result.getJSONObject("data").getString("id")) + "' AND border_id='" + Integer.parseInt(result.getJSONObject("data").getString("border_id")) + "';";
                        db.execSQL(UPDATE_DOCUMENT);

                        title = "Aggiornamento di un documento!";

                        if (result.getJSONObject("data").getString("type_of_document").equals("S")){
                            messaggio = "E' stata aggiornata una spedizione.";
                        } else {
                            messaggio = "E' stata aggiornata una presa.";
                        }

                        sendNotification();
                        break;

                    case "delete_document":
                        // This branch reads the ID from document_id, not from id as the insert and
                        // update branches do, and reads the type from document_type. A reply that
                        // uses the other key names throws JSONException, so no row is deleted and
                        // no notification is shown.
                        String DELETE_DOCUMENT = "DELETE FROM documents WHERE id='" + Integer.parseInt(result.getJSONObject("data").getString("document_id")) + "' AND border_id='" + Integer.parseInt(result.getJSONObject("data").getString("border_id")) + "';";
                        db.execSQL(DELETE_DOCUMENT);

                        title = "Rimozione di un documento!";

                        if (result.getJSONObject("data").getString("document_type").equals("S")){
                            messaggio = "E' stata rimossa una spedizione.";
                        } else {
                            messaggio = "E' stata rimossa una presa.";
                        }

                        sendNotification();
                        break;

                    case "insert_bordero":
                        // Here data is an array of document objects, and each one is inserted with
                        // the same 37-value layout as insert_document. An empty array inserts
                        // nothing but still shows the notification. No transaction wraps the loop,
                        // so a failure at element i leaves elements 0 to i-1 inserted.
                        int lunghezza_bordero = result.getJSONArray("data").length();
                        for (int i = 0; i < lunghezza_bordero; i++) {
                            String INSERT_BORDERO = "INSERT INTO documents VALUES('" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("id")) + "','" + result.getJSONArray("data").getJSONObject(i).getString("type_of_document").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("company_id").replace("'","''") + "',";
                            INSERT_BORDERO = INSERT_BORDERO + "'" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("user_id")) + "','" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("border_id")) + "','" + result.getJSONArray("data").getJSONObject(i).getString("reference").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("reference_sender").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("reference_courier").replace("'","''") + "',";
                            INSERT_BORDERO = INSERT_BORDERO + "'" + result.getJSONArray("data").getJSONObject(i).getString("sender_name").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("sender_address").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("sender_postal_code").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("sender_locality").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("sender_province").replace("'","''") + "',";
                            INSERT_BORDERO = INSERT_BORDERO + "'" + result.getJSONArray("data").getJSONObject(i).getString("sender_country").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("reciver_name").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("reciver_address").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("reciver_postal_code").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("reciver_locality").replace("'","''") + "',";
                            INSERT_BORDERO = INSERT_BORDERO + "'" + result.getJSONArray("data").getJSONObject(i).getString("reciver_province").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("reciver_country").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("phone").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("opening_time").replace("'","''") + "','" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("package")) + "',";
                            INSERT_BORDERO = INSERT_BORDERO + "'" + Double.parseDouble(result.getJSONArray("data").getJSONObject(i).getString("altra_UM")) + "','" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("pallet")) + "','" + Double.parseDouble(result.getJSONArray("data").getJSONObject(i).getString("mark")) + "','" + result.getJSONArray("data").getJSONObject(i).getString("mode_recessed_mark").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("note_recessed_mark").replace("'","''") + "',";
                            INSERT_BORDERO = INSERT_BORDERO + "'" + result.getJSONArray("data").getJSONObject(i).getString("note_delivery_withdrawal").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("note").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("requested_delivery").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("name").replace("'","''") + "','" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("position")) + "',";
                            INSERT_BORDERO = INSERT_BORDERO + "'" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("isNew")) + "','" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("allow_edit")) + "','" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("esitato")) + "', '" + result.getJSONArray("data").getJSONObject(i).getString("grouping").replace("'","''") + "');";
                            db.execSQL(INSERT_BORDERO);
                        }

                        title = "Nuovo Bordero inserito!";
                        messaggio = "E' stata aggiunto un nuovo borderò.";
                        sendNotification();
                        break;

                    case "delete_bordero":
                        // Removes every document row carrying the given border_id, however many
                        // there are. Matching zero rows is not an error.
                        String DELETE_BORDERO = "DELETE FROM documents WHERE  border_id='" + Integer.parseInt(result.getJSONObject("data").getString("border_id")) + "';";
                        db.execSQL(DELETE_BORDERO);

                        title = "Rimozione di un borderò!";
                        messaggio = "E' stata rimossa un bordeò.";

                        sendNotification();
                        break;

                    case "insert_states":
                        // states is emptied first, so the server's list replaces the local one
                        // completely. If a later insert fails, the table is left partly filled.
                        // states.id is the primary key, so two entries with the same id throw at
                        // the second one. This branch sets no text and shows no notification.
                        String delete_state = "DELETE FROM `states`";
                        db.execSQL(delete_state);
                        //Inserisco tutti gli stati collegati alla company
                        int lunghezza_stati = result.getJSONArray("data").length();
                        for (int i = 0; i < lunghezza_stati; i++) {
                            String INSERT_STATES = "INSERT INTO states VALUES('" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("id")) + "','" + result.getJSONArray("data").getJSONObject(i).getString("company_id").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("document").replace("'","''") + "',";
                            INSERT_STATES = INSERT_STATES + "'" + result.getJSONArray("data").getJSONObject(i).getString("type_of_operation").replace("'","''") + "','" + result.getJSONArray("data").getJSONObject(i).getString("description").replace("'","''") + "','" + Integer.parseInt(result.getJSONArray("data").getJSONObject(i).getString("sorting")) + "');";
                            db.execSQL(INSERT_STATES);
                        }
                        break;

                    case "add_message":

                        // Nine values in the column order of the messages table. milliseconds goes
                        // through Integer.parseInt, which accepts only values from -2147483648 to
                        // 2147483647; a larger number throws NumberFormatException and the message
                        // is not stored.
                        String INSERT_MESSAGE_NEW = "INSERT INTO messages VALUES('" + Integer.parseInt(result.getJSONObject("data").getString("id")) + "','" + Integer.parseInt(result.getJSONObject("data").getString("sender_user_id")) + "','" + result.getJSONObject("data").getString("sender_company_id").replace("'","''") + "',";
                        INSERT_MESSAGE_NEW = INSERT_MESSAGE_NEW + "'" + Integer.parseInt(result.getJSONObject("data").getString("recipient_user_id")) + "','" + result.getJSONObject("data").getString("recipient_company_id").replace("'","''") + "','" + result.getJSONObject("data").getString("date").replace("'","''") + "','" + result.getJSONObject("data").getString("text").replace("'","''") + "','" + Integer.parseInt(result.getJSONObject("data").getString("is_new")) + "','" + Integer.parseInt(result.getJSONObject("data").getString("milliseconds")) + "');";
                        db.execSQL(INSERT_MESSAGE_NEW);

                        title = "Nuovo mesaggio!";
                        messaggio = "E' stata ricevuto un nuovo messaggio.";

                        sendNotification();
                        break;

                }
                db.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    //Classe per inviare al server le posizioni dei documenti salvate nel database interno
    class UpdatePosition extends AsyncTask<Void, Void, Void> {
        /**
         * Uploads the current position of every stored document. onPreExecute runs inside execute
         * on the calling thread and reads the documents table into array. doInBackground then
         * posts that array together with the user ID. The reply is parsed into finalResult.
         */
        JSONTokener tokener = null;

        JSONObject finalResult = null;
        /**
         * Holds one object per documents row. It is filled in onPreExecute and read in
         * doInBackground, and AsyncTask finishes the first method before it starts the second.
         */
        JSONArray array;

        ProgressDialog pDialog;
        MyGcmListenerService toUse;

        JSONObject USERS, COMPANY;
        JSONArray STATES, DOCUMENTS, MESSAGE;
        int success;

        public UpdatePosition(MyGcmListenerService toUse){
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Both handles are declared outside the try so the finally block can close whatever
            // was opened, even when the query throws.
            SQLiteDatabase db = null;
            Cursor updatePosition = null;
            try {
                //Apro il database interno
                db = openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

                //Estraggo tutti i documenti
                updatePosition = db.rawQuery("SELECT * FROM documents", null);

                // Each element holds document_id, company_id, border_id and position, all copied
                // with getString, so a stored position of 2 is sent as the string "2".
                array = new JSONArray();

                while (updatePosition.moveToNext()) {
                    JSONObject objectJson = new JSONObject();

                    // AttributiTabelle.documenti supplies the column index that Cursor.getString
                    // expects for each named column.
                    objectJson.put("document_id", updatePosition.getString(AttributiTabelle.documenti("id")));
                    objectJson.put("company_id", updatePosition.getString(AttributiTabelle.documenti("company_id")));
                    objectJson.put("border_id", updatePosition.getString(AttributiTabelle.documenti("border_id")));
                    objectJson.put("position", updatePosition.getString(AttributiTabelle.documenti("position")));

                    array.put(objectJson);
                }

            } catch (Exception e) {
                // Any failure here starts HomeActivity, for example when a fresh database has no
                // documents table yet. array then holds the rows read so far, or stays null if the
                // failure came before it was created.
                Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
            } finally {
                if (updatePosition != null) updatePosition.close();
                if (db != null) db.close();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The documents field carries String.valueOf(array). That is the array's JSON text,
            // such as [{"document_id":"57",...}], or the text "null" when array was never created.
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://develop.example/forlog/services/application/update_documents_position.php");

                //Creare un ArrayList per inserire i parametri
                List<BasicNameValuePair> parametri=new ArrayList<>(1);
                parametri.add(new BasicNameValuePair("user_id", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("documents", String.valueOf(array)));

                //Setto i parametri al POST
                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String linea;
                StringBuilder builder = new StringBuilder();
                while ((linea = reader.readLine()) != null) {
                    builder.append(linea).append("\n");
                }

                //Impostare il tokener verso il builder
                tokener = new JSONTokener(builder.toString());
                //Creo l'oggetto JSON con all'interno il tokener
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
        protected void onPostExecute(Void unused) {

        }

    }

    //Classe per il DOWNLOAD di tutti i dati con l'aggiornamento di mezzanotte
    class DownloadAllMidnight extends AsyncTask<Void, Void, Void> {
        /**
         * Rebuilds the local tables from the midnight download. Before execute, onMessageReceived
         * deletes the database and stores a fresh handle in db. doInBackground posts the user and
         * company IDs and keeps the reply with its log.success flag. onPostExecute creates the
         * tables, inserts the data through db, closes the handle and shows the notification. Apart
         * from the endpoint and the notification text, it follows DownloadData step for step.
         */
        JSONTokener tokener = null;

        JSONObject finalResult = null;

        ProgressDialog pDialog;
        MyGcmListenerService toUse;

        JSONObject USERS, COMPANY;
        JSONArray STATES, DOCUMENTS, MESSAGE;
        /**
         * Stays 0 unless the reply's log.success parses to 1. A failed request or failed parsing
         * leaves it at 0, and onPostExecute then writes nothing.
         */
        int success;

        public DownloadAllMidnight(MyGcmListenerService toUse){
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the same request pattern as SendIdNotification, posting id_utente and
            // id_azienda as form fields. A user ID that was missing from the preferences is posted
            // as "0".
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://develop.example/forlog/services/application/download_all_midnight.php");

                //Creare un ArrayList per inserire i parametri
                List<BasicNameValuePair> parametri=new ArrayList<>(1);
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));

                //Setto i parametri al POST
                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String linea;
                StringBuilder builder = new StringBuilder();
                while ((linea = reader.readLine()) != null) {
                    builder.append(linea).append("\n");
                }

                //Impostare il tokener verso il builder
                tokener = new JSONTokener(builder.toString());
                //Creo l'oggetto JSON con all'interno il tokener
                finalResult = new JSONObject(tokener);

                JSONObject object = finalResult.getJSONObject("log");
                // The cast requires log.success to be a JSON string such as "1", which
                // Integer.parseInt then turns into 1. A JSON number in that place does not pass
                // the cast.
                success = Integer.parseInt((String) object.get("success"));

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
        protected void onPostExecute(Void unused) {

            // A JSONException, a NumberFormatException from a numeric field or an SQLException
            // from execSQL ends here. No transaction wraps the inserts, so rows written before
            // such a failure remain.
            try {
                // Only a success value of exactly 1 continues. A value of 0 or any other number
                // skips every step, including the notification.
                if (success == 1) {

                    //Creo database stati se non esiste
                    String CREATE_STATES = "CREATE TABLE IF NOT EXISTS states(id INTEGER PRIMARY KEY, company_id VARCHAR(255), document VARCHAR(255), type_of_operation VARCHAR(255), description VARCHAR(255), sorting int(255));" ;
                    // Each table is created just before its data is inserted. IF NOT EXISTS would
                    // reuse a table left from before, but onMessageReceived has deleted the file,
                    // so each table starts empty.
                    db.execSQL(CREATE_STATES);

                    //Controllo che l'autista abbia degli stati
                    Object hasStates = finalResult.getJSONObject("data").get("hasStates");

                    // hasStates may be a JSON number or a numeric string, because toString gives
                    // "1" for both forms. A value such as true throws NumberFormatException. When
                    // the flag is 0, the states key is never read.
                    if (Integer.parseInt(hasStates.toString()) != 0){
                        STATES = finalResult.getJSONObject("data").getJSONArray("states");

                        int count_states = STATES.length();

                        for (int i = 0; i < count_states; i++) {
                            // Six values in the column order of the states table. id is the
                            // primary key, so a repeated id throws and ends the rebuild at that
                            // point.
                            String INSERT_STATES = "INSERT INTO states VALUES('" + Integer.parseInt(STATES.getJSONObject(i).getString("id")) + "','" + STATES.getJSONObject(i).getString("company_id").replace("'","''") + "','" + STATES.getJSONObject(i).getString("document").replace("'","''") + "',";
                            INSERT_STATES = INSERT_STATES +  "'" + STATES.getJSONObject(i).getString("type_of_operation").replace("'","''") + "','" + STATES.getJSONObject(i).getString("description").replace("'","''") + "','" + Integer.parseInt(STATES.getJSONObject(i).getString("sorting")) + "');";
                            db.execSQL(INSERT_STATES);
                        }
                    }

                    //Creo database aziende se non esiste
                    String CREATE_COMPANY = "CREATE TABLE IF NOT EXISTS companies(id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), operative_email VARCHAR(255), maintenance_email VARCHAR(255), user_code VARCHAR(255), logo LONGCHART, users_limit int(255),fdt int(255),ttd int(255),description_UM_doc VARCHAR(255),note_doc VARCHAR(255),banned int(255));" ;
                    db.execSQL(CREATE_COMPANY);

                    //Inserisco i dati dell'azienda
                    COMPANY = finalResult.getJSONObject("data").getJSONObject("company");
                    // Stores exactly one company object, whose id is the primary key. The twelve
                    // values follow the column order; users_limit, fdt, ttd and banned are parsed
                    // as integers first.
                    String INSERT_COMPANY = "INSERT INTO companies VALUES('" + COMPANY.getString("id").replace("'","''") + "','" + COMPANY.getString("name").replace("'","''") + "','" + COMPANY.getString("operative_email").replace("'","''") + "',";
                    INSERT_COMPANY = INSERT_COMPANY + "'" + COMPANY.getString("maintenance_email").replace("'","''") + "','" + COMPANY.getString("user_code").replace("'","''") + "','" + COMPANY.getString("logo").replace("'","''") + "','" + Integer.parseInt(COMPANY.getString("users_limit")) + "','" + Integer.parseInt(COMPANY.getString("fdt")) + "',";
                    INSERT_COMPANY = INSERT_COMPANY + "'" + Integer.parseInt(COMPANY.getString("ttd")) + "','" + COMPANY.getString("description_UM_doc").replace("'","''") + "','" + COMPANY.getString("note_doc").replace("'","''") + "','" + Integer.parseInt(COMPANY.getString("banned")) + "');";
                    db.execSQL(INSERT_COMPANY);

                    //Creo database documenti se non esiste
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";
                    // The 37 columns created here fix the order that every INSERT INTO documents
                    // VALUES statement in this class relies on. Adding or moving a column means
                    // changing all four insert builders.
                    db.execSQL(CREATE_DOCUMENTS);

                    //Controllo che l'autista abbia dei documenti
                    Object hasDocuments = finalResult.getJSONObject("data").get("hasDocuments");

                    // Same numeric-flag rule as hasStates: the documents key is read only when the
                    // flag is non-zero.
                    if (Integer.parseInt(hasDocuments.toString()) != 0){
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");

                        int count_document = DOCUMENTS.length();

                        for (int i = 0; i < count_document; i++) {
                            // Same 37-value layout, quoting and number parsing as the
                            // insert_document branch of SendIdNotification.
                            String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id")) + "','" + DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("company_id").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS +  "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id")) + "','" + DOCUMENTS.getJSONObject(i).getString("reference").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("phone").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'","''")+ "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package")) + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet")) + "','" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark")) + "','" + DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("note").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("name").replace("'","''") + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position")) + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato")) + "','" + DOCUMENTS.getJSONObject(i).getString("grouping").replace("'","''") + "');";
                            db.execSQL(INSERT_DOCUMENTS);
                        }
                    }

                    //Creo il database messaggi se non esiste
                    String CREATE_MESSAGE = "CREATE TABLE IF NOT EXISTS messages (id  int(255), sender_user_id int(255), sender_company_id VARCHAR(255), recipient_user_id int(255), recipient_company_id VARCHAR(255), date DATETIME,text VARCHAR(255) ,is_new tinyint(1),milliseconds int(255));";
                    // messages has no primary key, so the same message id can be stored twice, for
                    // example by a later add_message push.
                    db.execSQL(CREATE_MESSAGE);

                    //Controllo che l'autista abbia dei messaggi
                    Object hasMessages = finalResult.getJSONObject("data").get("hasMessages");
                    if (Integer.parseInt(hasMessages.toString()) != 0){
                        MESSAGE = finalResult.getJSONObject("data").getJSONArray("messages");

                        int count_message = MESSAGE.length();

                        for (int i = 0; i < count_message; i++) {

                            // all_msg chooses the filter for each message. With 0, a message whose
                            // is_new is 0 is skipped. With 1, every message is stored. A value
                            // such as 2 matches neither case, so that message is not stored.
                            switch (all_msg){
                                case 0:
                                    // is_new is parsed even for a message that is then skipped, so
                                    // a non-numeric is_new stops the whole rebuild.
                                    if (Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) == 1){

                                        String INSERT_MESSAGE_NEW = "INSERT INTO messages VALUES('" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("id")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("sender_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("sender_company_id").replace("'","''") + "',";
                                        INSERT_MESSAGE_NEW = INSERT_MESSAGE_NEW + "'" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("recipient_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("recipient_company_id").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("date").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("text").replace("'","''") + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("milliseconds")) + "');";
                                        db.execSQL(INSERT_MESSAGE_NEW);

                                    }

                                    break;
                                case 1:

                                    String INSERT_MESSAGE_ALL = "INSERT INTO messages VALUES('" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("id")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("sender_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("sender_company_id").replace("'","''") + "',";
                                    INSERT_MESSAGE_ALL = INSERT_MESSAGE_ALL + "'" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("recipient_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("recipient_company_id").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("date").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("text").replace("'","''") + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("milliseconds")) + "');";
                                    db.execSQL(INSERT_MESSAGE_ALL);

                                    break;
                            }

                        }
                    }

                    //Creo database per la cronologia dei documenti
                    String CREATE_DOCUMENTS_STATES = "CREATE TABLE IF NOT EXISTS documents_states(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), border_id int(255),document_id int(255), state_id VARCHAR(255), note VARCHAR(255),date_hour DATETIME, name VARCHAR(255), td LONGTEXT, latitude VARCHAR(255), longitude VARCHAR(255), source VARCHAR(255));" ;
                    // This table and the next two only receive their structure here and get no
                    // rows from the download.
                    db.execSQL(CREATE_DOCUMENTS_STATES);

                    //Creo database per gli attachements dei documenti
                    String CREATE_DOCUMENTS_ATTACHEMENTS = "CREATE TABLE IF NOT EXISTS documents_attachments(id INTEGER PRIMARY KEY, company_id VARCHAR(255),user_id int(255) , border_id int(255), document_id int(255), attached longtext, document_state_id int(255));" ;
                    db.execSQL(CREATE_DOCUMENTS_ATTACHEMENTS);

                    //Creo database per i resi sicuri se non esiste (HomeActivity lo legge)
                    db.execSQL("CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));");

                    // Closes the shared handle. The notification that follows is shown only when
                    // every table exists and every insert succeeded.
                    db.close();

                    title = "Aggiornamento Giornaliero";
                    messaggio = "Alle 00.00 è stato aggiornato l'elenco dei documenti!";

                    sendNotification();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    //Classe per il DOWNLOAD dei dati nomali di tutto
    class DownloadData extends AsyncTask<Void, Void, Void> {
        /**
         * Performs the same rebuild as DownloadAllMidnight for initialize_driver pushes, posting
         * to the full download endpoint instead. It reads db from the enclosing service when
         * onPostExecute runs, so the handle must already be open. onMessageReceived opens it just
         * before calling execute.
         */
        JSONTokener tokener = null;

        ProgressDialog pDialog;
        MyGcmListenerService toUse;

        JSONObject USERS, COMPANY, finalResult = null;
        JSONArray STATES;
        JSONArray DOCUMENTS, MESSAGE;
        /**
         * Stays 0 unless log.success in the reply parses to 1, so a failed download writes
         * nothing.
         */
        int success;

        public DownloadData(MyGcmListenerService toUse){
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://develop.example/forlog/services/application/download_all.php");

                //Creare un ArrayList per inserire i parametri
                List<BasicNameValuePair> parametri=new ArrayList<>(1);

                //Estraggo l'id_utente della persona loggata
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                // id_utente and id_azienda come from the fields onMessageReceived filled just
                // before it called execute.
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));

                //Setto i parametri al POST
                post.setEntity(new UrlEncodedFormEntity(parametri));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String linea;
                StringBuilder builder = new StringBuilder();
                while ((linea = reader.readLine()) != null) {
                    builder.append(linea).append("\n");
                }

                //Impostare il tokener verso il builder
                tokener = new JSONTokener(builder.toString());

                //Creo l'oggetto JSON con all'interno il tokener
                finalResult = new JSONObject(tokener);

                JSONObject object = finalResult.getJSONObject("log");
                // The cast requires a string such as "1" here, as in the midnight task.
                success = Integer.parseInt((String) object.get("success"));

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
        protected void onPostExecute(Void unused) {

            try {

                // Nothing below runs unless success is exactly 1.
                if (success == 1) {

                    //Creo database stati se non esiste
                    String CREATE_STATES = "CREATE TABLE IF NOT EXISTS states(id INTEGER PRIMARY KEY, company_id VARCHAR(255), document VARCHAR(255), type_of_operation VARCHAR(255), description VARCHAR(255), sorting int(255));" ;
                    // Tables are created in the same order as in DownloadAllMidnight: states,
                    // companies, documents and messages, then three tables left empty.
                    db.execSQL(CREATE_STATES);

                    //Controllo che l'autista abbia degli stati
                    Object hasStates = finalResult.getJSONObject("data").get("hasStates");

                    // States are read only when hasStates is a non-zero number or numeric string.
                    if (Integer.parseInt(hasStates.toString()) != 0){
                        STATES = finalResult.getJSONObject("data").getJSONArray("states");

                        int count_states = STATES.length();

                        for (int i = 0; i < count_states; i++) {
                            String INSERT_STATES = "INSERT INTO states VALUES('" + Integer.parseInt(STATES.getJSONObject(i).getString("id")) + "','" + STATES.getJSONObject(i).getString("company_id").replace("'","''") + "','" + STATES.getJSONObject(i).getString("document").replace("'","''") + "',";
                            INSERT_STATES = INSERT_STATES +  "'" + STATES.getJSONObject(i).getString("type_of_operation").replace("'","''") + "','" + STATES.getJSONObject(i).getString("description").replace("'","''") + "','" + Integer.parseInt(STATES.getJSONObject(i).getString("sorting")) + "');";
                            db.execSQL(INSERT_STATES);
                        }
                    }

                    //Creo database aziende se non esiste
                    String CREATE_COMPANY = "CREATE TABLE IF NOT EXISTS companies(id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), operative_email VARCHAR(255), maintenance_email VARCHAR(255), user_code VARCHAR(255), logo LONGCHART, users_limit int(255),fdt int(255),ttd int(255),description_UM_doc VARCHAR(255),note_doc VARCHAR(255),banned int(255));" ;
                    db.execSQL(CREATE_COMPANY);

                    //Inserisco i dati dell'azienda
                    COMPANY = finalResult.getJSONObject("data").getJSONObject("company");
                    String INSERT_COMPANY = "INSERT INTO companies VALUES('" + COMPANY.getString("id").replace("'","''") + "','" + COMPANY.getString("name").replace("'","''") + "','" + COMPANY.getString("operative_email").replace("'","''") + "',";
                    INSERT_COMPANY = INSERT_COMPANY + "'" + COMPANY.getString("maintenance_email").replace("'","''") + "','" + COMPANY.getString("user_code").replace("'","''") + "','" + COMPANY.getString("logo").replace("'","''") + "','" + Integer.parseInt(COMPANY.getString("users_limit")) + "','" + Integer.parseInt(COMPANY.getString("fdt")) + "',";
                    INSERT_COMPANY = INSERT_COMPANY + "'" + Integer.parseInt(COMPANY.getString("ttd")) + "','" + COMPANY.getString("description_UM_doc").replace("'","''") + "','" + COMPANY.getString("note_doc").replace("'","''") + "','" + Integer.parseInt(COMPANY.getString("banned")) + "');";
                    db.execSQL(INSERT_COMPANY);

                    //Creo database documenti se non esiste
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";
                    // The column order created here is the order that the 37-value inserts depend
                    // on.
                    db.execSQL(CREATE_DOCUMENTS);

                    //Controllo che l'autista abbia dei documenti
                    Object hasDocuments = finalResult.getJSONObject("data").get("hasDocuments");

                    if (Integer.parseInt(hasDocuments.toString()) != 0){
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");

                        int count_document = DOCUMENTS.length();

                        for (int i = 0; i < count_document; i++) {
                            String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id")) + "','" + DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("company_id").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS +  "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id")) + "','" + DOCUMENTS.getJSONObject(i).getString("reference").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("phone").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'","''")+ "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package")) + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet")) + "','" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark")) + "','" + DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'","''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("note").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'","''") + "','" + DOCUMENTS.getJSONObject(i).getString("name").replace("'","''") + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position")) + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato")) + "','" + DOCUMENTS.getJSONObject(i).getString("grouping").replace("'","''") + "');";
                            db.execSQL(INSERT_DOCUMENTS);
                        }
                    }

                    //Creo il database messaggi se non esiste
                    String CREATE_MESSAGE = "CREATE TABLE IF NOT EXISTS messages (id  int(255), sender_user_id int(255), sender_company_id VARCHAR(255), recipient_user_id int(255), recipient_company_id VARCHAR(255), date DATETIME,text VARCHAR(255) ,is_new tinyint(1),milliseconds int(255));";
                    db.execSQL(CREATE_MESSAGE);

                    //Controllo che l'autista abbia dei messaggi
                    Object hasMessages = finalResult.getJSONObject("data").get("hasMessages");
                    // Messages are read only when hasMessages is non-zero, and then each one
                    // passes through the all_msg filter below.
                    if (Integer.parseInt(hasMessages.toString()) != 0){
                        MESSAGE = finalResult.getJSONObject("data").getJSONArray("messages");

                        int count_message = MESSAGE.length();

                        for (int i = 0; i < count_message; i++) {

                            // Same all_msg filter as in DownloadAllMidnight: 0 keeps messages
                            // whose is_new is 1, 1 keeps all of them, and any other value keeps
                            // none.
                            switch (all_msg){
                                case 0:
                                    if (Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) == 1){

                                        String INSERT_MESSAGE_NEW = "INSERT INTO messages VALUES('" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("id")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("sender_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("sender_company_id").replace("'","''") + "',";
                                        INSERT_MESSAGE_NEW = INSERT_MESSAGE_NEW + "'" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("recipient_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("recipient_company_id").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("date").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("text").replace("'","''") + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("milliseconds")) + "');";
                                        db.execSQL(INSERT_MESSAGE_NEW);

                                    }

                                    break;
                                case 1:

                                    String INSERT_MESSAGE_ALL = "INSERT INTO messages VALUES('" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("id")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("sender_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("sender_company_id").replace("'","''") + "',";
                                    // milliseconds must fit in an int here, as in add_message;
                                    // otherwise NumberFormatException ends the rebuild.
                                    INSERT_MESSAGE_ALL = INSERT_MESSAGE_ALL + "'" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("recipient_user_id")) + "','" + MESSAGE.getJSONObject(i).getString("recipient_company_id").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("date").replace("'","''") + "','" + MESSAGE.getJSONObject(i).getString("text").replace("'","''") + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("is_new")) + "','" + Integer.parseInt(MESSAGE.getJSONObject(i).getString("milliseconds")) + "');";
                                    db.execSQL(INSERT_MESSAGE_ALL);

                                    break;
                            }

                        }
                    }

                    //Creo database per la cronologia dei documenti
                    String CREATE_DOCUMENTS_STATES = "CREATE TABLE IF NOT EXISTS documents_states(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), border_id int(255),document_id int(255), state_id VARCHAR(255), note VARCHAR(255),date_hour DATETIME, name VARCHAR(255), td LONGTEXT, latitude VARCHAR(255), longitude VARCHAR(255), source VARCHAR(255));" ;
                    db.execSQL(CREATE_DOCUMENTS_STATES);

                    //Creo database per gli attachements dei documenti
                    String CREATE_DOCUMENTS_ATTACHEMENTS = "CREATE TABLE IF NOT EXISTS documents_attachments(id INTEGER PRIMARY KEY, company_id VARCHAR(255),user_id int(255) , border_id int(255), document_id int(255), attached longtext, document_state_id int(255));" ;
                    db.execSQL(CREATE_DOCUMENTS_ATTACHEMENTS);

                    //Creo database per i resi sicuri se non esiste (HomeActivity lo legge)
                    db.execSQL("CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));");

                    // The handle is closed here and not reopened. The shared field keeps pointing
                    // at the closed handle until the next full-refresh push assigns a new one.
                    db.close();

                    title = "Inizializzazione Utente";
                    messaggio = "E' stato inizializzato l'utente.";

                    sendNotification();

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
