package com.brisara.forlog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.json.JSONArray;

/**
 * Shows one document, or the group it belongs to, and records the outcome of a pickup (type P) or
 * a delivery. Without a network the outcome is written into documents_states,
 * documents_attachments and documents. With a network it is passed to controlloStati and
 * ConfermaEsitazione, and only the resolved flag is written locally.
 */
public class DetailActivity extends AppCompatActivity {
    /**
     * Photos taken for the outcome. At confirm each one is turned into a Base64 JPEG string in
     * allegati_stringhe.
     */
    ArrayList<Bitmap> allegati = new ArrayList<>();
    String data_db;
    SQLiteDatabase db;
    GPSTracker gpsTracker;
    MarshMallowPermission marshMallowPermission;
    ArrayList<String> allegati_stringhe = new ArrayList<>();
    String data_fine;
    String ora_fine;
    String note_esito;
    /**
     * Y for done and N for not done. Matched with LIKE against states.type_of_operation when a
     * state row is written locally.
     */
    String gestita;
    String motivazione_gestita;
    String id_gestita;
    String id_documento;
    String id_bordero;
    String id_azienda;
    /**
     * Label such as PRESA - SI or CONSEGNA - NO, passed to controlloStati only.
     */
    String gestita2;
    String type_of_document;
    int id_utente;
    String descUM;
    /**
     * "singleDocument" handles only this document; any other value treats the whole grouping.
     */
    String richiestaEsitazione;
    String reference;
    int tot_doc_group;
    String nome_selezionato;
    String reference_mitt;
    JSONArray json_allegati;
    /**
     * Seconds of the outcome time, kept apart because the time view shows hours and minutes only.
     */
    int secondi;
    /**
     * Reason lists for the spinner: P for pickup, S for delivery, YES and NO for the outcome.
     * Every entry carries its state id after a pipe.
     */
    ArrayList<String> STATI_P_YES = new ArrayList<>();
    ArrayList<String> STATI_P_NO = new ArrayList<>();
    ArrayList<String> STATI_S_YES = new ArrayList<>();
    ArrayList<String> STATI_S_NO = new ArrayList<>();

    /**
     * Gains every reason the spinner reports, including repeats.
     */
    ArrayList<String> LOG_CLICK_USER = new ArrayList<>();

    /**
     * Set from the network list at confirm. Both false sends the outcome to the local tables.
     */
    boolean haveConnectedWifi;
    boolean haveConnectedMobile;

    /**
     * Position and its source at confirm. They hold the text "NULL" when the tracker cannot give a
     * location.
     */
    String latitudine, longitudine, source;
    String noteDoc;
    /**
     * Proof of delivery: 1 takes a photo, 2 collects a signature through FirmaSerigrafica.
     */
    int TIPO_PROVA_CONSEGNA;


/////////////////////// IN CORSO ESITAZIONE PRESA E CONSEGNA //////////////////////////////

    public void dettagliEsitazione() {

        // Fills the detail screen for id_documento in id_bordero and wires the outcome buttons.
        // db, id_documento, id_bordero, id_azienda and richiestaEsitazione must be set first; a
        // null richiestaEsitazione throws at its first comparison.
        final TextView n_e = (TextView) findViewById(R.id.note);
        final Button conferma = (Button) findViewById(R.id.conferma);
        final Button foto = (Button)findViewById(R.id.foto);

        String doc_colli = null;
        String doc_altra_um = null;
        String doc_bancali = null;
        String doc_contrassegno = null;

        // The delivery confirm listener reads the name column from this cursor when the button is
        // clicked. The cursor therefore has to stay open and on its first row until then. When no
        // row exists for this id and bordero, nothing on screen is filled and no button listener
        // is set.
        Cursor dettagli = db.rawQuery("SELECT * FROM documents WHERE id = ? AND border_id = ?", new String[]{id_documento, id_bordero});

        if (dettagli.moveToFirst()) {

            TextView stato = (TextView) findViewById(R.id.stato);
            stato.setText("In corso...");
            final ImageView icon = (ImageView) findViewById(R.id.icon);
            final TextView dati_cliente = (TextView) findViewById(R.id.dati_cliente);
            final TextView altri_dati = (TextView) findViewById(R.id.altri_dati);


            // "P" selects the pickup texts and handlers; every other value goes to the delivery
            // branch.
            type_of_document = dettagli.getString(AttributiTabelle.documenti("type_of_document"));

            TextView data = (TextView) findViewById(R.id.data_now);
            TextView ora = (TextView) findViewById(R.id.ora_now);
            Button EFFETTUATA = (Button) findViewById(R.id.effettuata);
            Button NON_EFFETTUATA = (Button) findViewById(R.id.non_effettuata);

            if (this.type_of_document.equals("P")) {

                EFFETTUATA.setText("RITIRATO");
                NON_EFFETTUATA.setText("NON RITIRATO");
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.prese);
                icon.setImageBitmap(bitmap);

                String client_ragione = dettagli.getString(AttributiTabelle.documenti("sender_name"));
                String client_address = dettagli.getString(AttributiTabelle.documenti("sender_address"));
                // Builds "postal code, locality (province)", for example 00100, Roma (RM). A null
                // column is joined in as the text null.
                String client_localita = dettagli.getString(AttributiTabelle.documenti("sender_postal_code")) + ", ";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_locality")) + " (";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_province")) + ")";

                String client_orario = dettagli.getString(AttributiTabelle.documenti("opening_time"));


                dati_cliente.setText(client_ragione + "\n" + client_address + "\n" + client_localita + "\n" + client_orario);

                String client_tel = dettagli.getString(AttributiTabelle.documenti("phone"));
                String doc_rif = dettagli.getString(AttributiTabelle.documenti("reference"));
                String doc_rif_mitt = dettagli.getString(AttributiTabelle.documenti("reference_sender"));
                // A single document shows its own quantities; a group shows the totals of its
                // grouping.
                if (this.richiestaEsitazione.equals("singleDocument")) {

                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    String codGru = "";
                    // codGru takes the grouping of the last matching row and stays empty when none
                    // is found. The totals below then cover the documents whose grouping is empty.
                    Cursor gru = this.db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{this.id_azienda, this.id_documento, this.id_bordero});
                    while (gru.moveToNext()) {
                        codGru = gru.getString(AttributiTabelle.documenti("grouping"));
                    }

                    // The totals match on grouping alone, without company_id. SUM gives NULL when
                    // no row matches; getString returns that as null and the HTML shows the text
                    // null. With integers only SUM gives an integer, and with any real value a
                    // float, so 10 and 2.5 give 12.5.
                    Cursor sum_marker = this.db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_package = this.db.rawQuery("SELECT SUM(package) AS tot_package FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_pallet = this.db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_altra_UM = this.db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents WHERE grouping=?", new String[]{codGru});
                    // LIMIT 3 caps the references shown. Each is followed by a space, so three
                    // references give "R1 R2 R3 ". Without ORDER BY, which three appear is up to
                    // SQLite.
                    Cursor call_rif = this.db.rawQuery("SELECT reference FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    Cursor call_rif_mit = this.db.rawQuery("SELECT reference_sender FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    // COUNT(*) always returns one row, so tot_doc_group is always set here. It
                    // counts every document in the grouping, resolved or not.
                    Cursor call_tot = this.db.rawQuery("SELECT COUNT(*) as tot FROM documents WHERE grouping=?", new String[]{codGru});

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

                // The two note columns are joined with one space; a null column appears as null.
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
                    // Group variant: the references are the capped lists built above, the
                    // quantities are totals, and N. servizi shows tot_doc_group.
                    text_altri_dati = "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" + "<b>Rif :&nbsp;&nbsp;</b>" + this.reference + "<br/><br/>" + "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + this.reference_mitt + "<br/><br/>" + "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;<b>Tot. " + this.descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>";
                    text_altri_dati = text_altri_dati + "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/><b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/><b>N. servizi:&nbsp;&nbsp;</b>" + this.tot_doc_group + "<br/><br/><b>" + this.noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote;
                }
                altri_dati.setText(Html.fromHtml(text_altri_dati));

                // Pickup done. gestita2 is the label for controlloStati; gestita is the letter
                // stored in MYFILE and matched against states when a state row is written locally.
                EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        DetailActivity.this.gestita2 = "PRESA - SI";
                        DetailActivity.this.gestita = "Y";

                        // MYFILE is opened with mode 0, the private mode. commit writes
                        // synchronously, so gestita is stored before the confirm handler reads it
                        // back from this file instead of from the field.
                        SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        AppCompatSpinner motivazione = (AppCompatSpinner) DetailActivity.this.findViewById(R.id.motivazione);
                        // Only positive pickup reasons are offered. Every entry must follow the
                        // pipe format parsed in onItemSelected.
                        ArrayAdapter<String> mot = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, DetailActivity.this.STATI_P_YES);
                        motivazione.setAdapter(mot);
                        motivazione.setVisibility(View.VISIBLE);

                        // The time is taken when the outcome button is tapped, not at confirm.
                        // Confirm reads the date and time back from the two views, and the seconds
                        // only from secondi.
                        Calendar cal = new GregorianCalendar();

                        int giorno = cal.get(Calendar.DAY_OF_MONTH);
                        int mese = cal.get(Calendar.MONTH);
                        int anno = cal.get(Calendar.YEAR);
                        int ore = cal.get(Calendar.HOUR_OF_DAY);
                        int minuti = cal.get(Calendar.MINUTE);
                        DetailActivity.this.secondi = cal.get(Calendar.SECOND);


                        // Calendar.MONTH counts from 0, hence the +1. Day and month are not
                        // padded, so day 5 with MONTH 2 shows as 5/3/ followed by the year.
                        data.setText("" + giorno + "/" + (mese + 1) + "/" + anno);

                        // data_db uses the same unpadded parts in year-month-day order, so the
                        // same moment gives Y-3-5 for year Y.
                        DetailActivity.this.data_db = "" + anno + "-" + (mese + 1) + "-" + giorno;

                        //REGOLA ORE E MINUTI SU DUE CIFRE *****************************
                        String hour = String.valueOf(ore);
                        String min = String.valueOf(minuti);

                        // Pads single digits only: 9 becomes 09, while 10 to 59 stay as they are.
                        if (hour.length() == 1) {
                            hour = "0" + ore;
                        }

                        if (min.length() == 1) {
                            min = "0" + minuti;
                        }

                        ora.setText(hour + ":" + min);


                        // A new listener is set on every tap of the outcome button and replaces
                        // the one from the previous tap. A spinner normally reports its first
                        // entry once the adapter is laid out, so the first reason can be stored
                        // without the user touching the list.
                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                // Every reported selection is added, including the automatic first
                                // one.
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                // Each spinner entry must carry the state id after the first pipe:
                                // "X | 12" splits into "X " and " 12" and trims to 12. An entry
                                // without a pipe throws ArrayIndexOutOfBoundsException here, and
                                // anything after a second pipe is ignored.
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                DetailActivity.this.id_gestita = separato[1].trim();


                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                                SharedPreferences.Editor editor = id.edit();
                                // The confirm handler reads ID and motivazione_gestita back from
                                // MYFILE rather than from the fields, so the choice only counts
                                // once it is committed here.
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


                        // Each tap does at most one step: request camera permission, else request
                        // storage permission, else start the camera. The picture comes back
                        // through the activity result with request code 666.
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


                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // CONVERSIONE FOTO BITMAP IN STRINGA BASE64 PER JSON
                                for (int i = 0; i < allegati.size(); i++) {
                                    Bitmap bitmap = allegati.get(i);
                                    // Every photo is encoded as JPEG at quality 60 before Base64.
                                    // allegati_stringhe is what the local branch stores, one
                                    // attachment row per entry.
                                    String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                                    allegati_stringhe.add(temp);
                                }

                                // json_allegati holds the same strings as a JSON array, as
                                // allegati_stringhe stands at this point.
                                json_allegati = new JSONArray(allegati_stringhe);


                                // Date and time are taken from the views, so they are the values
                                // set when an outcome button was last tapped.
                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());

                                // Both flags are fields and keep their value from an earlier
                                // confirm for any type with no interface in the array; before the
                                // first confirm they are false.
                                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                                // The else binds to the inner if, as it always does in Java, so a
                                // flag changes only for interfaces of its own type: true when that
                                // interface is connected, false when it is not. Interfaces of
                                // other types leave both flags alone. When several interfaces
                                // share a type, the last one in the array decides.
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

                                System.out.println("ID_GESTITA => " + DetailActivity.this.id_gestita);

                                // All three values are read from MYFILE with empty defaults and
                                // replace the fields. The id checked below is therefore the last
                                // one committed to the file.
                                SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);

                                DetailActivity.this.id_gestita = id.getString("ID", "");
                                DetailActivity.this.gestita = id.getString("gestita", "");
                                DetailActivity.this.motivazione_gestita = id.getString("motivazione_gestita", "");

                                // The outcome stops here when no state id was stored. The digit at
                                // the end of each message tells the checks apart: 1 and 2 for a
                                // completed pickup, 3 and 4 for a failed pickup, 05 and 6 for a
                                // failed delivery. The first of each pair means a missing id; the
                                // second means an id absent from states.
                                if (DetailActivity.this.id_gestita == null || DetailActivity.this.id_gestita == "0" || DetailActivity.this.id_gestita == " " || DetailActivity.this.id_gestita.isEmpty()) {
                                    AlertDialog.Builder builder;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        builder = new AlertDialog.Builder(DetailActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                    } else {
                                        builder = new AlertDialog.Builder(DetailActivity.this);
                                    }
                                    builder.setTitle("Attenzione")
                                            .setMessage("Esitazione non riuscita, è indispensabile ripetere l'operazione 1")
                                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Only the document and bordero ids are passed to
                                                    // the new instance.
                                                    Intent dettagli = new Intent(getApplicationContext(), DetailActivity.class);
                                                    dettagli.putExtra("id_documento", id_documento);
                                                    dettagli.putExtra("id_bordero", id_bordero);
                                                    startActivity(dettagli);

                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();


                                } else {

                                    // The id must exist in states for any company. An unknown id
                                    // stops the outcome with the second dialog of the pair.
                                    Cursor check_stato = DetailActivity.this.db.rawQuery("SELECT * FROM states WHERE id=?", new String[]{DetailActivity.this.id_gestita});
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

                                        // With neither flag set, the outcome is written straight
                                        // into the local tables. Otherwise it goes through
                                        // controlloStati and ConfermaEsitazione, and only the
                                        // resolved flag is set locally.
                                        if (!DetailActivity.this.haveConnectedMobile && !DetailActivity.this.haveConnectedWifi) {

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {

                                                int last_id = 0;

                                                // Without location permission, the requests are made
                                                // and the insert still goes ahead. latitudine,
                                                // longitudine and source then keep whatever they
                                                // held before, which is null if they were never set.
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
                                                        // "NULL" is bound as a parameter, so it is stored as
                                                        // that four-letter text, not as SQL NULL.
                                                        latitudine = "NULL";
                                                        longitudine = "NULL";
                                                        source = "NULL";
                                                    }

                                                }

                                                // nota e valori passati come argomenti del comando SQL
                                                String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                // The placeholders and the value array must stay in
                                                // step. Four are for the ids, four are inside the
                                                // subselect, then come note, date_hour, latitude,
                                                // longitude and source, thirteen in all. The name
                                                // column is fixed to a single space and td to an
                                                // empty string.
                                                INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";


                                                // date_hour is data_db, a space, the padded HH:mm
                                                // from the view, a colon and the unpadded seconds.
                                                // So day 5, MONTH 2, 09:07 and 4 seconds in year Y
                                                // give Y-3-5 09:07:4.
                                                db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                // last_id ends as the id of the last row this query
                                                // returns for the company and document, across every
                                                // bordero, and stays 0 when nothing is returned. No
                                                // ORDER BY is given, so "last" is the order SQLite
                                                // returns the rows in. Integer.parseInt throws if an
                                                // id is not a plain integer.
                                                Cursor id_doc_state = DetailActivity.this.db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{DetailActivity.this.id_azienda, DetailActivity.this.id_documento});

                                                while (id_doc_state.moveToNext()) {
                                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                                }

                                                // Attachment rows point at the state row, so they
                                                // are written after the insert and the id lookup
                                                // above. Each Base64 string in allegati_stringhe
                                                // becomes one row; with no photos none are written.
                                                for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                    String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                    DetailActivity.this.db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{id_azienda, DetailActivity.this.id_documento, DetailActivity.this.id_bordero, String.valueOf(id_utente), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                }


                                                // In this method esitato becomes 1 for a positive
                                                // outcome and 2 for a negative one, and isNew is
                                                // cleared. The match includes user_id, so a document
                                                // held under another user id is not changed.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='1',isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});
                                                id_doc_state.close();

                                            } else {

                                                String group_code = "";

                                                // Group outcome. The grouping of this document is
                                                // looked up again. Then every unresolved document
                                                // (esitato 0) of this company in that grouping gets
                                                // its own state row, attachments and update,
                                                // including the current document while it is still
                                                // unresolved.
                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});

                                                // Location is read again for every document in the
                                                // group. While permission is missing, it is
                                                // requested again on each pass.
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

                                                    int last_id = 0;

                                                    // nota e valori passati come argomenti del comando SQL
                                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                    INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";

                                                    // The first four values come from each grouped row.
                                                    // The subselect still uses this activity's company
                                                    // and document type, so every grouped document
                                                    // receives the same state id.
                                                    db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                    // Same lookup as for a single document, run per
                                                    // grouped document: last_id is the last state id
                                                    // returned for that company and document, or 0 if
                                                    // none.
                                                    Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))});

                                                    while (id_doc_state.moveToNext()) {
                                                        last_id = Integer.parseInt(id_doc_state.getString(0));
                                                    }


                                                    for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                        String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                        // Every photo is stored again for each document in
                                                        // the group, each copy linked to that document's
                                                        // state row.
                                                        db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                    }

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    // Marking the row resolved also keeps it out of any
                                                    // later run of the group query, which selects
                                                    // esitato 0 only.
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                    id_doc_state.close();
                                                }

                                            }

                                            // RETE records which path the last outcome took: NO
                                            // after a local write, SI after the network path.
                                            SharedPreferences.Editor editor = getSharedPreferences("MYFILE", 0).edit();
                                            editor.putString("RETE", "NO");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        } else {

                                            // The arguments are, in order: user, company, bordero,
                                            // document, date, time, seconds, note, the gestita2
                                            // label, the full spinner text, the state id, the
                                            // document type, the selected name and the request
                                            // kind. Nothing from these two calls is checked before
                                            // the local update below.
                                            DetailActivity.this.controlloStati(String.valueOf(DetailActivity.this.id_utente), DetailActivity.this.id_azienda, DetailActivity.this.id_bordero, DetailActivity.this.id_documento, DetailActivity.this.data_db, DetailActivity.this.ora_fine, String.valueOf(DetailActivity.this.secondi), DetailActivity.this.note_esito, DetailActivity.this.gestita2, DetailActivity.this.motivazione_gestita, DetailActivity.this.id_gestita, DetailActivity.this.type_of_document, nome_selezionato, DetailActivity.this.richiestaEsitazione);
                                            new ConfermaEsitazione(DetailActivity.this).execute(new Void[0]);

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {


                                                // On the network path only the resolved flag is
                                                // written on the device; no state or attachment rows
                                                // are stored here.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});

                                            } else {

                                                String group_code = "";

                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                // Same group as in the local branch: every
                                                // unresolved document of this company in the
                                                // grouping is marked resolved.
                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});

                                                while (recursive.moveToNext()) {

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='1', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                }

                                            }


                                            SharedPreferences.Editor editor = getSharedPreferences("MYFILE", 0).edit();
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


                NON_EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Pickup not done. Same flow as the positive case, with the negative
                        // reason list, gestita N and esitato 2.
                        DetailActivity.this.gestita2 = "PRESA - NO";
                        DetailActivity.this.gestita = "N";

                        SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        AppCompatSpinner motivazione = (AppCompatSpinner) DetailActivity.this.findViewById(R.id.motivazione);
                        // Only negative pickup reasons are offered.
                        ArrayAdapter<String> mot = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, DetailActivity.this.STATI_P_NO);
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


                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                DetailActivity.this.id_gestita = separato[1].trim();

                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                                SharedPreferences.Editor editor = id.edit();
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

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

                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // CONVERSIONE FOTO BITMAP IN STRINGA BASE64 PER JSON
                                for (int i = 0; i < allegati.size(); i++) {
                                    Bitmap bitmap = allegati.get(i);
                                    String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                                    allegati_stringhe.add(temp);
                                }

                                json_allegati = new JSONArray(allegati_stringhe);


                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());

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

                                SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                                DetailActivity.this.id_gestita = id.getString("ID", "");
                                DetailActivity.this.gestita = id.getString("gestita", "");
                                DetailActivity.this.motivazione_gestita = id.getString("motivazione_gestita", "");

                                // Same checks as for a completed pickup; the messages end in 3 and
                                // 4.
                                if (DetailActivity.this.id_gestita == null || DetailActivity.this.id_gestita == "0" || DetailActivity.this.id_gestita == " " || DetailActivity.this.id_gestita.isEmpty()) {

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

                                                int last_id = 0;


                                                // nota e valori passati come argomenti del comando SQL
                                                String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";


                                                db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{DetailActivity.this.id_azienda, DetailActivity.this.id_documento});

                                                while (id_doc_state.moveToNext()) {
                                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                                }

                                                for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                    String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                    db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                }

                                                // esitato 2 marks a negative outcome.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});
                                                id_doc_state.close();

                                            } else {

                                                String group_code = "";

                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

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

                                                    int last_id = 0;

                                                    // nota e valori passati come argomenti del comando SQL
                                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                    INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";

                                                    // Prints the statement text only; the bound values
                                                    // are not part of it.
                                                    System.out.println("QUERY STATI => " + INSERT_DOCUMENT_STATE);


                                                    db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                    Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))});

                                                    while (id_doc_state.moveToNext()) {
                                                        last_id = Integer.parseInt(id_doc_state.getString(0));
                                                    }


                                                    for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                        String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                        db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                    }

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                    id_doc_state.close();
                                                }
                                            }


                                            SharedPreferences.Editor editor = getSharedPreferences("MYFILE", 0).edit();
                                            editor.putString("RETE", "NO");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        } else {


                                            DetailActivity.this.controlloStati(String.valueOf(DetailActivity.this.id_utente), DetailActivity.this.id_azienda, DetailActivity.this.id_bordero, DetailActivity.this.id_documento, DetailActivity.this.data_db, DetailActivity.this.ora_fine, String.valueOf(DetailActivity.this.secondi), DetailActivity.this.note_esito, DetailActivity.this.gestita2, DetailActivity.this.motivazione_gestita, DetailActivity.this.id_gestita, DetailActivity.this.type_of_document, DetailActivity.this.nome_selezionato, DetailActivity.this.richiestaEsitazione);
                                            new ConfermaEsitazione(DetailActivity.this).execute(new Void[0]);

                                            // On the network path the negative outcome also sets
                                            // esitato 2 locally, and nothing else.
                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {

                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});

                                            } else {

                                                String group_code = "";

                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});

                                                while (recursive.moveToNext()) {

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});

                                                }

                                            }


                                            SharedPreferences.Editor editor = getSharedPreferences("MYFILE", 0).edit();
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

                // Delivery view: same layout as pickup, filled from the receiver columns.
                EFFETTUATA.setText("CONSEGNATO");
                NON_EFFETTUATA.setText("NON CONSEGNATO");
                final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.spedisci);
                icon.setImageBitmap(bitmap);

                // Column names are spelled reciver_ as in the documents table.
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

                doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));


                // A single document shows its own values; a group shows totals as in the pickup
                // branch.
                if (this.richiestaEsitazione.equals("singleDocument")) {
                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    String codGru = "";
                    Cursor gru = this.db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=? ", new String[]{this.id_azienda, this.id_documento, this.id_bordero});
                    while (gru.moveToNext()) {
                        codGru = gru.getString(AttributiTabelle.documenti("grouping"));
                    }

                    Cursor sum_marker = this.db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_package = this.db.rawQuery("SELECT SUM(package) AS tot_package FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_pallet = this.db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor sum_altra_UM = this.db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents WHERE grouping=?", new String[]{codGru});
                    Cursor call_rif = this.db.rawQuery("SELECT reference FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    Cursor call_rif_mit = this.db.rawQuery("SELECT reference_sender FROM documents WHERE grouping=? LIMIT 3", new String[]{codGru});
                    Cursor call_tot = this.db.rawQuery("SELECT COUNT(*) as tot FROM documents WHERE grouping=?", new String[]{codGru});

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

                String doc_note = dettagli.getString(AttributiTabelle.documenti("note_recessed_mark")) + " " + dettagli.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                String doc_altrenote = dettagli.getString(AttributiTabelle.documenti("note"));

                String text_altri_dati;

                if (this.richiestaEsitazione.equals("singleDocument")) {
                    text_altri_dati = "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" + "<b>Rif:&nbsp;&nbsp;</b>" + doc_rif + "<br/><br/>" + "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + doc_rif_mitt + "<br/><br/>" + "<b>Colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;<b>" + this.descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;<b>Bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>";
                    text_altri_dati = text_altri_dati + "<b><font color=\"#FE4E00\">CONTRASSEGNO:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/><b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/><b>" + this.noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote;
                } else {
                    text_altri_dati = "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" + "<b>Rif:&nbsp;&nbsp;</b>" + this.reference + "<br/><br/>" + "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + this.reference_mitt + "<br/><br/>" + "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;<b>Tot. " + this.descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>";
                    text_altri_dati = text_altri_dati + "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/><b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/><b>N. servizi:&nbsp;&nbsp;</b>" + this.tot_doc_group + "<br/><br/><b>" + this.noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote;
                }
                altri_dati.setText(Html.fromHtml(text_altri_dati));


                // Delivery done requires a recipient name, chosen from the list or typed in.
                EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        TextView nominativo_label = (TextView) DetailActivity.this.findViewById(R.id.nominativo_label);
                        AppCompatSpinner select_nominativo = (AppCompatSpinner) DetailActivity.this.findViewById(R.id.select_nominativo);
                        TextView add_nominativo_label = (TextView) DetailActivity.this.findViewById(R.id.add_nominativo_label);
                        EditText add_nominativo = (EditText) DetailActivity.this.findViewById(R.id.add_nominativo);


                        // The name column holds a pipe-separated list, so "A|B" gives two spinner
                        // entries. When it is empty, only the free-text field is shown and a typed
                        // name becomes mandatory. A null name makes isEmpty throw.
                        String nominativi = dettagli.getString(AttributiTabelle.documenti("name"));
                        if (nominativi.isEmpty()) {
                            add_nominativo_label.setVisibility(View.VISIBLE);
                            add_nominativo.setVisibility(View.VISIBLE);
                        } else {

                            ArrayList<String> sel_nominativo = new ArrayList<String>();

                            String[] array_name = nominativi.split("\\|");
                            for (int i = 0; i < array_name.length; i++) {
                                sel_nominativo.add(array_name[i]);
                            }


                            ArrayAdapter<String> spin_name = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, sel_nominativo);
                            select_nominativo.setAdapter(spin_name);
                            nominativo_label.setVisibility(View.VISIBLE);
                            select_nominativo.setVisibility(View.VISIBLE);
                            add_nominativo_label.setVisibility(View.VISIBLE);
                            add_nominativo.setVisibility(View.VISIBLE);
                        }

                        // gestita and gestita2 are set as for pickup; the reasons come from
                        // STATI_S_YES.
                        DetailActivity.this.gestita2 = "CONSEGNA - SI";
                        DetailActivity.this.gestita = "Y";

                        SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        AppCompatSpinner motivazione = (AppCompatSpinner) DetailActivity.this.findViewById(R.id.motivazione);
                        ArrayAdapter<String> mot = new ArrayAdapter(DetailActivity.this, android.R.layout.simple_spinner_dropdown_item, DetailActivity.this.STATI_S_YES);
                        motivazione.setAdapter(mot);
                        motivazione.setVisibility(View.VISIBLE);

                        Calendar cal = new GregorianCalendar();

                        int giorno = cal.get(Calendar.DAY_OF_MONTH);
                        int mese = cal.get(Calendar.MONTH);
                        int anno = cal.get(Calendar.YEAR);
                        int ore = cal.get(Calendar.HOUR_OF_DAY);
                        int minuti = cal.get(Calendar.MINUTE);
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


                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                DetailActivity.this.id_gestita = separato[1].trim();


                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                                SharedPreferences.Editor editor = id.edit();
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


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

                        // The name picked from the list is used unless a name is typed before
                        // confirm.
                        select_nominativo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.nome_selezionato = parent.getItemAtPosition(position).toString();

                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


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
                        // 1888, 2 opens FirmaSerigrafica with request code 1, and any other value
                        // starts nothing. This handler writes nothing to the database.
                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (nominativi.isEmpty()) {
                                    nome_selezionato = add_nominativo.getText().toString();

                                    if (nome_selezionato.isEmpty()) {
                                        Toast.makeText(getApplicationContext(), "Inserire un nominativo", Toast.LENGTH_SHORT).show();
                                    } else {

                                        if (TIPO_PROVA_CONSEGNA == 1) {
                                            dispatchTakePictureIntent(1888);
                                        } else if (TIPO_PROVA_CONSEGNA == 2) {
                                            Intent firma = new Intent(DetailActivity.this, FirmaSerigrafica.class);
                                            startActivityForResult(firma, 1);
                                        }
                                    }

                                } else {
                                    if (add_nominativo.getText().toString().isEmpty()) {
                                        if (TIPO_PROVA_CONSEGNA == 1) {
                                            dispatchTakePictureIntent(1888);
                                        } else if (TIPO_PROVA_CONSEGNA == 2) {
                                            Intent firma = new Intent(DetailActivity.this, FirmaSerigrafica.class);
                                            startActivityForResult(firma, 1);
                                        }
                                    } else {
                                        nome_selezionato = add_nominativo.getText().toString();

                                        if (TIPO_PROVA_CONSEGNA == 1) {
                                            dispatchTakePictureIntent(1888);
                                        } else if (TIPO_PROVA_CONSEGNA == 2) {
                                            Intent firma = new Intent(DetailActivity.this, FirmaSerigrafica.class);
                                            startActivityForResult(firma, 1);
                                        }
                                    }


                                }
                                // These fields are set after the proof step is started.
                                // startActivityForResult returns at once, so they are in place
                                // before its result arrives. They are set even when the toast
                                // stopped the proof step.
                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());
                            }
                        });
                    }
                });


                // Delivery not done. No recipient name is asked for; the reasons come from
                // STATI_S_NO and the flow matches the failed pickup, with esitato 2.
                NON_EFFETTUATA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        DetailActivity.this.gestita2 = "CONSEGNA - NO";
                        DetailActivity.this.gestita = "N";

                        SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                        SharedPreferences.Editor editor = id.edit();
                        editor.putString("gestita", DetailActivity.this.gestita);
                        editor.commit();

                        AppCompatSpinner motivazione = (AppCompatSpinner) DetailActivity.this.findViewById(R.id.motivazione);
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


                        motivazione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

                                DetailActivity.this.motivazione_gestita = parent.getItemAtPosition(position).toString();
                                DetailActivity.this.LOG_CLICK_USER.add(DetailActivity.this.motivazione_gestita);
                                String[] separato = DetailActivity.this.motivazione_gestita.split("\\|");
                                // Same pipe rule as the other reason lists: the id is the trimmed
                                // text after the first pipe.
                                DetailActivity.this.id_gestita = separato[1].trim();

                                System.out.println("ID GESTITA => " + DetailActivity.this.id_gestita);

                                SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                                SharedPreferences.Editor editor = id.edit();
                                editor.putString("ID", DetailActivity.this.id_gestita);
                                editor.putString("motivazione_gestita", DetailActivity.this.motivazione_gestita);
                                editor.commit();
                                System.out.println("ONCLICK => " + DetailActivity.this.motivazione_gestita);
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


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


                        conferma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                // CONVERSIONE FOTO BITMAP IN STRINGA BASE64 PER JSON
                                for (int i = 0; i < allegati.size(); i++) {
                                    Bitmap bitmap = allegati.get(i);
                                    String temp = encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                                    allegati_stringhe.add(temp);
                                }

                                json_allegati = new JSONArray(allegati_stringhe);


                                DetailActivity.this.data_fine = String.valueOf(data.getText());
                                DetailActivity.this.ora_fine = String.valueOf(ora.getText());
                                DetailActivity.this.note_esito = String.valueOf(n_e.getText());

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


                                SharedPreferences id = DetailActivity.this.getSharedPreferences("MYFILE", 0);
                                DetailActivity.this.id_gestita = id.getString("ID", "");
                                DetailActivity.this.gestita = id.getString("gestita", "");
                                DetailActivity.this.motivazione_gestita = id.getString("motivazione_gestita", "");

                                // Same checks as the other outcomes; the messages end in 05 and 6.
                                if (DetailActivity.this.id_gestita == null || DetailActivity.this.id_gestita == "0" || DetailActivity.this.id_gestita == " " || DetailActivity.this.id_gestita.isEmpty()) {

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
                                        // Same split as for pickup: a local write without a
                                        // network, the network path otherwise.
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


                                                int last_id = 0;


                                                // nota e valori passati come argomenti del comando SQL
                                                String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";


                                                // Prints the statement text only; the bound values
                                                // are not part of it.
                                                System.out.println("QUERY => " + INSERT_DOCUMENT_STATE);
                                                db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{id_azienda, id_documento, id_bordero, String.valueOf(id_utente), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                Cursor id_doc_state = DetailActivity.this.db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{DetailActivity.this.id_azienda, DetailActivity.this.id_documento});

                                                while (id_doc_state.moveToNext()) {
                                                    last_id = Integer.parseInt(id_doc_state.getString(0));
                                                }


                                                for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                    String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                    DetailActivity.this.db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{id_azienda, DetailActivity.this.id_documento, id_bordero, String.valueOf(id_utente), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                }


                                                // esitato 2 marks the failed delivery as resolved.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});
                                                id_doc_state.close();

                                            } else {

                                                String group_code = "";


                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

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

                                                    int last_id = 0;

                                                    // nota e valori passati come argomenti del comando SQL
                                                    String INSERT_DOCUMENT_STATE = "INSERT INTO documents_states(company_id,document_id,border_id,user_id,state_id,note,date_hour, name, td, latitude, longitude, source) VALUES(?, ?, ?, ?, (SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?), ?,";
                                                    INSERT_DOCUMENT_STATE = INSERT_DOCUMENT_STATE + "?, ' ', '', ?, ?, ?);";

                                                    System.out.println("QUERY => " + INSERT_DOCUMENT_STATE);

                                                    // Runs the same query as the subselect and prints
                                                    // the ids it matches. The log therefore shows which
                                                    // state id the insert is about to store; no data
                                                    // changes here.
                                                    Cursor prova = DetailActivity.this.db.rawQuery("SELECT id FROM states WHERE company_id = ? AND document = ? AND type_of_operation LIKE ? AND id = ?", new String[]{id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita});
                                                    while (prova.moveToNext()) {
                                                        System.out.println("ID STATI => " + prova.getString(prova.getColumnIndex("id")));
                                                    }

                                                    db.execSQL(INSERT_DOCUMENT_STATE, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), id_azienda, type_of_document, DetailActivity.this.gestita, DetailActivity.this.id_gestita, DetailActivity.this.note_esito, DetailActivity.this.data_db + " " + DetailActivity.this.ora_fine + ":" + DetailActivity.this.secondi, latitudine, longitudine, source});


                                                    Cursor id_doc_state = db.rawQuery("SELECT id from documents_states where company_id=? AND document_id=?", new String[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id"))});

                                                    while (id_doc_state.moveToNext()) {
                                                        last_id = Integer.parseInt(id_doc_state.getString(0));
                                                    }


                                                    for (int i = 0; i < allegati_stringhe.size(); i++) {
                                                        String INSERT_DOCUMENT_ATTACHMENTS = "INSERT INTO documents_attachments(company_id,document_id,border_id,user_id,document_state_id,attached) VALUES(?, ?, ?, ?, ?, ?)";
                                                        db.execSQL(INSERT_DOCUMENT_ATTACHMENTS, new Object[]{recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id")), recursive.getString(AttributiTabelle.documenti("user_id")), String.valueOf(last_id), allegati_stringhe.get(i)});
                                                    }

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});
                                                    id_doc_state.close();
                                                }

                                            }


                                            SharedPreferences.Editor editor = getSharedPreferences("MYFILE", 0).edit();
                                            editor.putString("RETE", "NO");
                                            editor.commit();

                                            Intent home = new Intent(getApplicationContext(), ToDoActivity.class);
                                            startActivity(home);

                                        } else {

                                            DetailActivity.this.controlloStati(String.valueOf(DetailActivity.this.id_utente), DetailActivity.this.id_azienda, DetailActivity.this.id_bordero, DetailActivity.this.id_documento, DetailActivity.this.data_db, DetailActivity.this.ora_fine, String.valueOf(DetailActivity.this.secondi), DetailActivity.this.note_esito, DetailActivity.this.gestita2, DetailActivity.this.motivazione_gestita, DetailActivity.this.id_gestita, DetailActivity.this.type_of_document, nome_selezionato, DetailActivity.this.richiestaEsitazione);
                                            new ConfermaEsitazione(DetailActivity.this).execute(new Void[0]);

                                            if (DetailActivity.this.richiestaEsitazione.equals("singleDocument")) {

                                                // On the network path the failed delivery sets only
                                                // esitato 2 locally.
                                                String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                db.execSQL(UPDATE_EDIT, new Object[]{String.valueOf(id_utente), id_azienda, id_documento, id_bordero});

                                            } else {

                                                String group_code = "";


                                                Cursor gruppo = db.rawQuery("SELECT * FROM documents where company_id=? AND id=? AND border_id=?  ", new String[]{id_azienda, id_documento, id_bordero});

                                                while (gruppo.moveToNext()) {

                                                    group_code = gruppo.getString(AttributiTabelle.documenti("grouping"));
                                                }

                                                gruppo.close();

                                                Cursor recursive = db.rawQuery("SELECT * FROM documents where company_id=?  AND grouping=? AND esitato ='0'", new String[]{id_azienda, group_code});


                                                while (recursive.moveToNext()) {

                                                    String UPDATE_EDIT = "UPDATE documents SET esitato='2', isNew='0' where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                                                    db.execSQL(UPDATE_EDIT, new Object[]{recursive.getString(AttributiTabelle.documenti("user_id")), recursive.getString(AttributiTabelle.documenti("company_id")), recursive.getString(AttributiTabelle.documenti("id")), recursive.getString(AttributiTabelle.documenti("border_id"))});


                                                }

                                            }


                                            SharedPreferences.Editor editor = getSharedPreferences("MYFILE", 0).edit();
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

}
