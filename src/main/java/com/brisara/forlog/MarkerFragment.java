/*
 * Shows the driver's documents that carry a cash-on-delivery amount ("mark" not '0') and have no
 * recorded outcome yet ("esitato" = '0'), read from a local SQLite database. Documents sharing a
 * grouping key become a single summary row. When reordering is allowed, dragging a row writes new
 * positions back to the table. The sync button first sends every document's position to the
 * server, may upload pending states, returns and attachments, and then downloads fresh documents
 * and returns, rebuilds both tables and restarts MarkerActivity. The shared `db` handle is opened
 * in onCreateView and is used by the list builder, the drag listener and all three tasks.
 */
package com.brisara.forlog;

import android.Manifest;
import android.app.Activity;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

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
import java.util.ArrayList;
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

import static com.brisara.forlog.AttributiTabelle.documentAttachements;
import static com.brisara.forlog.AttributiTabelle.documentStates;
import static com.brisara.forlog.AttributiTabelle.documenti;
import static com.brisara.forlog.AttributiTabelle.reso;

/**
 * Fragment that shows the list and runs the sync chain. Its fields carry state between
 * onCreateView, the click listeners and the AsyncTask inner classes, so they must be set before
 * those callbacks fire.
 */
public class MarkerFragment extends Fragment {

    /**
     * Name of the private SharedPreferences file. The fragment reads id_azienda, id_utente,
     * reorders_documents, name and RETE from it, and writes StartFrom and RETE.
     */
    public static final String FILE_NAME = "MYFILE";

    /**
     * Database name passed to openOrCreateDatabase in onCreateView.
     */
    static public final String DBNAME = "DATABASE_FORLOG";
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/DATABASE_FORLOG";

    /**
     * Request code passed to ActivityCompat.requestPermissions when camera access is missing.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Remembers the activity class the user asked for while the camera permission request is
     * pending.
     */
    private Class<?> mClss;

    /**
     * Written by the drag listener with each item's new adapter index. listDocument declares a
     * local variable with the same name that hides this field.
     */
    int position ;
    private DragListView mDragListView;
    /**
     * List backing the adapter. Each pair holds the document's stored position, used as the item
     * id, and a "♣"-separated string. The drag listener splits that string and reads only parts 0
     * and 1, the document id and the border id.
     */
    private ArrayList<Pair<Long, String>> mItemArray;
    private MySwipeRefreshLayout mRefreshLayout;

    Context context ;

    String nome_utente ;

    /**
     * Working map for one row of documents_states, documents_attachments or returns while the
     * upload payload is built in the sync handler.
     */
    Map <String,String> mappina_state;
    Map <String,String> mappina_reso;
    Map <String,String> mappina_attach;
    /**
     * Arrays sized to each cursor's row count and filled with one map per row. They are later
     * wrapped into the json_* arrays.
     */
    Map[] mappona_state;
    Map[] mappona_reso;
    Map[] mappona_attach;

    /**
     * Rebuilt after every drag that moves an item. Each element is
     * "user|company|border|document|position" for one list item.
     */
    JSONArray json_map;

    String[] mappa;

    /**
     * Upload payload that UploadAll sends from its background thread. These fields must be filled
     * before that task is executed.
     */
    JSONArray json_states ;
    JSONArray json_attachments ;
    JSONArray json_reso;

    String id_azienda ;
    String document_id;
    String bordero_id ;
    int id_utente ;
    /**
     * Parsed from a string preference, so the stored value must be an integer string;
     * Integer.parseInt throws on the empty default. A value of 0 disables dragging, and the value
     * is also appended to the document type in each item string.
     */
    int reorders_documents;

    /**
     * Set by the loop over the device's networks in the sync handler. Because these are fields, a
     * flag keeps its earlier value when no network of that type is listed.
     */
    boolean haveConnectedWifi ;
    boolean haveConnectedMobile ;

    ImageView sync;

    /**
     * Connection shared by the list, the drag listener and the tasks. It is closed by the
     * navigation buttons and after a successful download, so this instance must not use it after
     * either event.
     */
    SQLiteDatabase db;
    /**
     * Either the grouping key of a multi-document group or the marker "vuoto" for a row shown
     * alone.
     */
    String grouping ;
    /**
     * Status letter of a group row: "N", "P", "V", "R" or "M". It is forced to "N" for ungrouped
     * rows because the field would otherwise keep the last group's value.
     */
    String colore = "N" ;

    public Button toDo = null;
    public Button newData = null;
    public Button allData;

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static MarkerFragment newInstance() {
        return new MarkerFragment();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true); //Options menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Reads company, user and reorder settings and records "Marker" as StartFrom. commit()
        // writes synchronously before the view is built.
        SharedPreferences settings =getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        id_azienda = settings.getString("id_azienda", "");
        id_utente = settings.getInt("id_utente", 0);
        reorders_documents = Integer.parseInt(settings.getString("reorders_documents","")) ;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("StartFrom", "Marker");
        editor.commit();

        View view = inflater.inflate(R.layout.list_layout, container, false);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mDragListView = view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // This context is reused for the database, dialogs, toasts, intents and the Activity cast
        // in launchActivity, so it must be the hosting activity.
        context = mDragListView.getContext();

        sync = view.findViewById(R.id.sync);

        // Opens or creates the database. listDocument, which runs later in this method, depends on
        // this handle being open.
        db = context.openOrCreateDatabase(DBNAME, android.content.Context.MODE_PRIVATE , null);
        reorders_documents = Integer.parseInt(settings.getString("reorders_documents","")) ;

        // Pull-to-refresh stays off. The drag callbacks set it to disabled again on every drag
        // start and end.
        mRefreshLayout.setEnabled(false);

        //bottone tutti
        allData = view.findViewById(R.id.allData);
        // Each navigation button closes the shared handle before replacing this fragment, because
        // this instance and its listeners stop being the active screen.
        allData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                db.close();
                showFragment(AllDataFragment.newInstance());
            }
        });

        //bottone in lavorazione
        toDo = view.findViewById(R.id.toDo);
        toDo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                db.close();
                showFragment(ToDoFragment.newInstance());
            }
        });

        //bottone nuovi
        newData = view.findViewById(R.id.newData);
        newData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                db.close();
                showFragment(NewDataFragment.newInstance());
            }
        });

        // Dragging is on only when the reorders_documents setting is non-zero.
        if(reorders_documents == 0){
            mDragListView.setDragEnabled(false);
        } else {
            mDragListView.setDragEnabled(true);
        }

        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                mRefreshLayout.setEnabled(false);
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                mRefreshLayout.setEnabled(false);

                // A drop back at the starting index changes nothing, so nothing is rewritten.
                if (fromPosition != toPosition) {
                    mappa = new String[mItemArray.size()];

                    // Rewrites every listed document, not just the moved one. The item id (its old
                    // stored position) is mapped to its current adapter index. For example, if ids
                    // 5, 7 and 9 are shown and the third is dragged to the top, the documents get
                    // positions 1, 2 and 0 respectively.
                    for(int i = 0; i < mItemArray.size(); i++){

                        position =  mDragListView.getAdapter().getPositionForItemId(mItemArray.get(i).first);
                        String[] parts = mItemArray.get(i).second.split("♣");
                        document_id = parts[0];
                        bordero_id = parts[1];

                        mappa[i] = id_utente + "|" + id_azienda + "|" +  bordero_id + "|" + document_id + "|" + position;

                        // Matches on user, company, document id and border id, so only this user's
                        // row for that document in that border gets the new position.
                        String UPDATE_POSITION = "UPDATE documents SET position=? where  user_id=? AND company_id=? AND id=? AND border_id=?; ";

                        db.execSQL(UPDATE_POSITION, new Object[]{String.valueOf(position), String.valueOf(id_utente), id_azienda, document_id, bordero_id});
                    }

                    try {
                        // The org.json constructor accepts a Java array and wraps each string. It
                        // throws JSONException only if it is given something that is not an array.
                        json_map = new JSONArray(mappa);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // Must run after db, sync and the three buttons are assigned, because it registers a sync
        // listener that uses all of them.
        listDocument();

        return view;
    }

    /**
     * Swaps the container's content for the given fragment under the tag "fragment". No back-stack
     * entry is added, so Back does not return here.
     */
    private void showFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, "fragment")
                .commit();
    }

    /**
     * Installs the custom action bar layout. The driver name and barcode views are looked up from
     * the activity after setCustomView, because that layout is what contains them; the hosting
     * activity must be an AppCompatActivity with a support action bar.
     */
    @Override
    public void onActivityCreated(@Nullable  android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(R.layout.action_bar_scan);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFE4E00));

        // The driver's display name is stored under "name", with an empty default.
        nome_utente = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString("name", "");
        TextView autista = getActivity().findViewById(R.id.nomeAutista);
        autista.setText(nome_utente);

        final ImageView barCode = getActivity().findViewById(R.id.barcode);
        barCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The barcode icon opens FullScannerActivity through the camera permission check.
                launchActivity(FullScannerActivity.class);
            }
        });
    }

    //GESTIONE LISTA
    public void listDocument() {
        try {
            // Returns one row per non-empty grouping (from the inner query grouped by grouping)
            // plus every ungrouped row. Both halves keep only rows with a non-zero mark and
            // esitato = '0'. The final ORDER BY position ASC applies to the whole UNION, and UNION
            // also drops identical rows.
            Cursor allDocument = db.rawQuery("SELECT * FROM (SELECT * FROM documents WHERE grouping <> '' AND mark <> '0' AND esitato = '0' ORDER BY position DESC) AS T GROUP BY grouping UNION SELECT * FROM documents WHERE grouping = '' AND mark <> '0' AND esitato = '0' ORDER BY position ASC", null);
            String testo_lista = "" ;
            String esito = "";
            String isNew = "";

            mItemArray = new ArrayList<>();

            while (allDocument.moveToNext()) {
                // Counts all documents with this grouping key, whatever their mark or outcome, to
                // decide whether the row stands for a real group.
                Cursor countGroup = db.rawQuery("SELECT count(*) FROM documents WHERE grouping=?", new String[]{allDocument.getString(documenti("grouping"))});
                countGroup.moveToFirst();
                int conteggio = countGroup.getInt(0);
                countGroup.close();

                // An empty key, or a key shared by only one document, is shown as a single row.
                // For example, key "A" with 3 documents keeps "A", while key "B" with 1 document
                // becomes "vuoto".
                if(allDocument.getString(documenti("grouping")).isEmpty()){
                    grouping = "vuoto";
                } else if(conteggio > 1){
                    grouping = allDocument.getString(documenti("grouping"));
                } else {
                    grouping = "vuoto";
                }

                if(grouping.equals("vuoto")){
                    // A "P" document shows sender data and an "S" document shows receiver data.
                    // Both build HTML text for the row.
                    switch (allDocument.getString(documenti("type_of_document"))) {

                        case "P":

                            String sender_ragione;
                            String sender_address;

                            // Names longer than 20 characters are cut to their first 20. A
                            // 25-character name shows only its first 20 characters.
                            if(allDocument.getString(documenti("sender_name")).length() > 20){
                                sender_ragione = allDocument.getString(documenti("sender_name")).substring(0, 20);
                            }else {
                                sender_ragione = allDocument.getString(documenti("sender_name"));
                            }

                            // The address line is also cut to 20 characters and followed by a
                            // break. Then come postal code, locality, province in parentheses and
                            // country, for example "Street 1,<br/>12345 Town (PR), CC".
                            if(allDocument.getString(documenti("sender_address")).length() > 20){
                                sender_address = allDocument.getString(documenti("sender_address")).substring(0, 20) + ",<br/>";
                            }else {
                                sender_address = allDocument.getString(documenti("sender_address")) + ",<br/>";
                            }

                            sender_address += allDocument.getString(documenti("sender_postal_code")) + " ";
                            sender_address += allDocument.getString(documenti("sender_locality")) + " (";
                            sender_address += allDocument.getString(documenti("sender_province")) + "), ";
                            sender_address += allDocument.getString(documenti("sender_country"));

                            String colli = allDocument.getString(documenti("package"));
                            String contrassegno = "€ " + allDocument.getString(documenti("mark"));
                            String richiestaConsegna = allDocument.getString(documenti("requested_delivery"));
                            String noteConsegnaRitiro = allDocument.getString(documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));

                            // The mark column is parsed as a number. A zero amount omits the
                            // highlighted cash-on-delivery line, and any other amount shows it in
                            // bold, enlarged and coloured.
                            if( Double.parseDouble(allDocument.getString(documenti("mark"))) == 0){
                                testo_lista = "<b>" + sender_ragione + "</b>" + "<br/>" + sender_address + "<br/>" + "Colli: " + colli + "<br/>" + "Rich. consegna: " + richiestaConsegna + "<br/>" + noteConsegnaRitiro;
                            }else {
                                testo_lista = "<b>" + sender_ragione + "</b>" + "<br/>" + sender_address + "<br/>" + "Colli: " + colli + " - " + "<b><font color=\"#FE4E00\">" + "Contrassegno: " + " <big>" + contrassegno + "</big>" + "</font></b>" + "<br/>" + "Rich. consegna: " + richiestaConsegna + "<br/>" + noteConsegnaRitiro;

                            }
                            break;

                        case "S":

                            String reciver_ragione;
                            String reciver_address;

                            if(allDocument.getString(documenti("reciver_name")).length() > 20){
                                reciver_ragione = allDocument.getString(documenti("reciver_name")).substring(0, 20);
                            }else {
                                reciver_ragione = allDocument.getString(documenti("reciver_name"));
                            }

                            if(allDocument.getString(documenti("reciver_address")).length() > 20){
                                reciver_address = allDocument.getString(documenti("reciver_address")).substring(0, 20) + ",<br/>";
                            }else {
                                reciver_address = allDocument.getString(documenti("reciver_address")) + ",<br/>";
                            }

                            reciver_address += allDocument.getString(documenti("reciver_postal_code")) + " ";
                            reciver_address += allDocument.getString(documenti("reciver_locality")) + " (";
                            reciver_address += allDocument.getString(documenti("reciver_province")) + "), ";
                            reciver_address += allDocument.getString(documenti("reciver_country"));

                            String colli_reciver = allDocument.getString(documenti("package"));
                            String contrassegno_reciver = "€ " + allDocument.getString(documenti("mark"));
                            String richiestaConsegna_reciver = allDocument.getString(documenti("requested_delivery"));
                            String noteConsegnaRitiro_reciver = allDocument.getString(documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));

                            if( Double.parseDouble(allDocument.getString(documenti("mark"))) == 0){
                                testo_lista = "<b>" +  reciver_ragione + "</b>" + "<br/>" + reciver_address + "<br/>" + "Colli: " + colli_reciver + "<br/>" + "Rich. consegna: " +  richiestaConsegna_reciver + "<br/>" + noteConsegnaRitiro_reciver;
                            }else {
                                testo_lista = "<b>" + reciver_ragione + "</b>" + "<br/>" + reciver_address + "<br/>" + "Colli: " + colli_reciver + " - " + "<b><font color=\"#FE4E00\">" + "Contrassegno: " + "<big>" + contrassegno_reciver + "</big>" + "</font></b>" + "<br/>"  + "Rich. consegna: " + richiestaConsegna_reciver + "<br/>" + noteConsegnaRitiro_reciver;
                            }
                            break;
                    }

                }else{

                    // Group summary: package and mark totals plus outcome counts over all
                    // documents that share the key.
                    int tot = 0, inesit= 0, positivo= 0, negativo= 0;
                    String somma_colli = "";
                    String somma_marker = "" ;
                    String count = "" ;

                    Cursor sum_colli = db.rawQuery("SELECT SUM(package) AS colli FROM documents WHERE grouping=?", new String[]{grouping});
                    // conta_elementi and document_totali run the same count. The first is kept as
                    // text for display and the second as an int for the status decision.
                    Cursor conta_elementi = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?", new String[]{grouping});
                    Cursor sum_marker = db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents WHERE grouping=?", new String[]{grouping});

                    Cursor esito_positivo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=? AND esitato='1'", new String[]{grouping});
                    Cursor esito_negativo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?  AND esitato='2'", new String[]{grouping});
                    Cursor document_totali = db.rawQuery("SELECT COUNT(*) AS totali FROM documents WHERE grouping=?", new String[]{grouping});
                    Cursor documenti_non_esitati = db.rawQuery("SELECT COUNT(*) AS inesitati FROM documents WHERE grouping=?  AND esitato='0'", new String[]{grouping});


                    // Each aggregate query returns exactly one row, so each loop reads a single
                    // value.
                    while (sum_marker.moveToNext()){
                        somma_marker = sum_marker.getString(sum_marker.getColumnIndex("tot_mark"));
                    }

                    while(esito_positivo.moveToNext()){
                        positivo = Integer.parseInt(esito_positivo.getString(esito_positivo.getColumnIndex("somma")));
                    }

                    while(esito_negativo.moveToNext()){
                        negativo = Integer.parseInt(esito_negativo.getString(esito_negativo.getColumnIndex("somma")));
                    }

                    while(document_totali.moveToNext()){
                        tot = Integer.parseInt(document_totali.getString(document_totali.getColumnIndex("totali")));
                    }

                    while(documenti_non_esitati.moveToNext()){
                        inesit = Integer.parseInt(documenti_non_esitati.getString(documenti_non_esitati.getColumnIndex("inesitati")));
                    }

                    // Decides the group status. "N" means no outcomes recorded, "P" means some but
                    // not all are still pending, "V" means all positive, "R" means all negative,
                    // and "M" covers the rest. For example, tot 4, positivo 1, negativo 0, inesit
                    // 3 gives "P", while tot 3, positivo 1, negativo 2, inesit 0 gives "M".
                    if(positivo == 0 && negativo == 0){
                        colore = "N";
                    }else if(inesit < tot && inesit != 0){
                        colore = "P";
                    }else if(positivo == tot){
                        colore ="V";
                    }else if(negativo == tot){
                        colore = "R";
                    }else {
                        colore = "M";
                    }

                    while (sum_colli.moveToNext()){
                        somma_colli = sum_colli.getString(sum_colli.getColumnIndex("colli"));
                    }

                    while (conta_elementi.moveToNext()){
                        count = conta_elementi.getString(conta_elementi.getColumnIndex("somma"));
                    }
                    // All seven aggregate cursors are closed before the next row of allDocument is
                    // processed.
                    sum_colli.close(); conta_elementi.close(); sum_marker.close(); esito_positivo.close();
                    esito_negativo.close(); document_totali.close(); documenti_non_esitati.close();

                    // The group text uses the representative row's party data with totals instead
                    // of per-document details.
                    switch (allDocument.getString(documenti("type_of_document"))) {

                        case "P":

                            String sender_ragione;
                            String sender_address;

                            if(allDocument.getString(documenti("sender_name")).length() > 20){
                                sender_ragione = allDocument.getString(documenti("sender_name")).substring(0, 20);
                            }else {
                                sender_ragione = allDocument.getString(documenti("sender_name"));
                            }

                            if(allDocument.getString(documenti("sender_address")).length() > 20){
                                sender_address = allDocument.getString(documenti("sender_address")).substring(0, 20) + ",<br/>";
                            }else {
                                sender_address = allDocument.getString(documenti("sender_address")) + ",<br/>";
                            }

                            sender_address += allDocument.getString(documenti("sender_postal_code")) + " ";
                            sender_address += allDocument.getString(documenti("sender_locality")) + " (";
                            sender_address += allDocument.getString(documenti("sender_province")) + "), ";
                            sender_address += allDocument.getString(documenti("sender_country"));

                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));

                            // Only the exact text "0" from SUM(mark) omits the cash-on-delivery
                            // total line.
                            if(somma_marker.equals("0")){
                                testo_lista =  "<b>" + sender_ragione + "</b>" + "<br/>" + sender_address + "<br/>" + "<b>Colli Totali:</b> " + "<font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/>" + "<b>Num. servizi</b>: " +"<font color=\"#FE4E00\">" + count + "</font>";
                            }else {
                                testo_lista = "<b>" + sender_ragione + "</b>" + "<br/>" + sender_address + "<br/>" + "<b>Colli Totali:</b> " + "<font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/>" + "<b><font color=\"#FE4E00\">" + "Contrassegni: " + "€ " + "<big>" + somma_marker + "</big>" + "</font></b>" + "<br/>" + "<b>Num. servizi</b>: " + "<font color=\"#FE4E00\">" + count + "</font>";
                            }
                            break;

                        case "S":

                            String reciver_ragione;
                            String reciver_address;

                            if(allDocument.getString(documenti("reciver_name")).length() > 20){
                                reciver_ragione = allDocument.getString(documenti("reciver_name")).substring(0, 20);
                            }else {
                                reciver_ragione = allDocument.getString(documenti("reciver_name"));
                            }

                            if(allDocument.getString(documenti("reciver_address")).length() > 20){
                                reciver_address = allDocument.getString(documenti("reciver_address")).substring(0, 20) + ",<br/>";
                            }else {
                                reciver_address = allDocument.getString(documenti("reciver_address")) + ",<br/>";
                            }

                            reciver_address += allDocument.getString(documenti("reciver_postal_code")) + " ";
                            reciver_address += allDocument.getString(documenti("reciver_locality")) + " (";
                            reciver_address += allDocument.getString(documenti("reciver_province")) + "), ";
                            reciver_address += allDocument.getString(documenti("reciver_country"));

                            String colli_reciver = allDocument.getString(documenti("package"));
                            String contrassegno_reciver = "€ " + allDocument.getString(documenti("mark"));
                            String richiestaConsegna_reciver = allDocument.getString(documenti("requested_delivery"));
                            String noteConsegnaRitiro_reciver = allDocument.getString(documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));

                            if(somma_marker.equals("0")){
                                testo_lista = "<b>" + reciver_ragione + "</b>" + "<br/>" + reciver_address + "<br/>" + "<b>Colli Totali:</b> " + "<font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/>" + "<b>Num. servizi:</b> " + "<font color=\"#FE4E00\">" + count + "</font>";
                            }else {
                                testo_lista = "<b>" + reciver_ragione +"</b>" + "<br/>" + reciver_address  + "<br/>" + "<b>Colli Totali:</b> "+ "<font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/>" + "<b><font color=\"#FE4E00\">" + "Contrassegni: " + "€ " + "<big>" + somma_marker  + "</big>" + "</font>" + "</b>" + "<br/>" + "<b>Num. servizi:</b> " + "<font color=\"#FE4E00\">" + count + "</font>";

                            }

                            break;
                    }
                }

                String type = allDocument.getString(documenti("type_of_document"));
                document_id = allDocument.getString(documenti("id"));
                bordero_id = allDocument.getString(documenti("border_id"));

                // The stored position is parsed to an int and becomes the item id. Two listed rows
                // with the same position would therefore share an id.
                int position = Integer.parseInt(String.valueOf(allDocument.getString(documenti("position"))));
                if (grouping.equals("vuoto")) {
                    colore = "N";
                }
                // Item string fields in order: document id, border id, HTML text, type followed
                // directly by the reorder flag (for example "P1"), esito, isNew, grouping, the
                // literal "NOTSEE" and the status letter. An example is
                // "12♣3♣<b>…</b>♣P1♣0♣1♣vuoto♣NOTSEE♣N".
                mItemArray.add(new Pair<>(Long.valueOf(position), document_id + "♣" + bordero_id + "♣" + testo_lista + "♣" + type + reorders_documents + "♣" + esito + "♣" + isNew + "♣" + grouping + "♣" + "NOTSEE" + "♣" + colore));
            }

            // The handler is registered on every call of listDocument, replacing the previous one.
            sync.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The navigation buttons are turned back on in DownloadDoc's finally block.
                    allData.setEnabled(false);
                    toDo.setEnabled(false);
                    newData.setEnabled(false);

                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // For each entry, the flag for its type is overwritten. With several entries
                    // of one type, the last one listed decides that flag.
                    NetworkInfo[] netInfo = cm.getAllNetworkInfo();

                    for (NetworkInfo ni : netInfo) {
                        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                            if (ni.isConnected())
                                haveConnectedWifi = true;
                            else
                                haveConnectedWifi = false;

                        if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
                            if (ni.isConnected())
                                haveConnectedMobile = true;
                            else
                                haveConnectedMobile = false;
                    }

                    // When online, positions are always pushed first. execute() runs onPreExecute
                    // immediately on this thread, so the documents table is read before later
                    // steps change it. Default AsyncTask execution is serial, so its background
                    // work also runs before the next task's.
                    if(haveConnectedMobile || haveConnectedWifi) {

                        new UpdatePosition().execute();

                        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        // RETE is "NO" after a sync attempted offline. Any other value, including
                        // the empty default, skips the upload and goes straight to download.
                        String net = settings.getString("RETE", "");

                        if (!net.equals("NO")){
                            new DownloadDoc().execute();
                        }else{

                            Cursor STATES = db.rawQuery("SELECT * FROM documents_states", null);
                            Cursor ATTACCHEES = db.rawQuery("SELECT * FROM documents_attachments", null);
                            Cursor RESOSICURO = db.rawQuery("SELECT * FROM returns where is_new=1", null);

                            // With no pending states and no new returns, nothing is uploaded.
                            // Pending attachments alone do not start an upload.
                            if (STATES.getCount() == 0 && RESOSICURO.getCount() == 0) {
                                new DownloadDoc().execute();
                            } else {

                                int map_state = 0;
                                // The array is sized to the row count, so each row fills the next
                                // index.
                                mappona_state = new Map[STATES.getCount()];

                                while (STATES.moveToNext()) {
                                    mappina_state = new HashMap<>();
                                    mappina_state.put("company_id", STATES.getString(documentStates("company_id")));
                                    mappina_state.put("user_id", STATES.getString(documentStates("user_id")));
                                    mappina_state.put("border_id", STATES.getString(documentStates("border_id")));
                                    mappina_state.put("document_id", STATES.getString(documentStates("document_id")));
                                    mappina_state.put("state_id", STATES.getString(documentStates("state_id")));
                                    mappina_state.put("note", STATES.getString(documentStates("note")));
                                    mappina_state.put("date_hour", STATES.getString(documentStates("date_hour")));
                                    mappina_state.put("name", STATES.getString(documentStates("name")));
                                    mappina_state.put("td", STATES.getString(documentStates("td")));
                                    mappina_state.put("latitude", STATES.getString(documentStates("latitude")));
                                    mappina_state.put("longitude", STATES.getString(documentStates("longitude")));
                                    mappina_state.put("source", STATES.getString(documentStates("source")));

                                    mappona_state[map_state] = mappina_state;
                                    map_state = map_state + 1;

                                    // Prints each state row's fields to standard output.
                                    System.out.println("COMPANY ID => " + STATES.getString(documentStates("company_id")));
                                    System.out.println("user_id => " + STATES.getString(documentStates("user_id")));
                                    System.out.println("border_id => " + STATES.getString(documentStates("border_id")));
                                    System.out.println("document_id => " + STATES.getString(documentStates("document_id")));
                                    System.out.println("state_id => " + STATES.getString(documentStates("state_id")));
                                    System.out.println("note => " + STATES.getString(documentStates("note")));
                                    System.out.println("date_hour => " + STATES.getString(documentStates("date_hour")));
                                    System.out.println("name => " + STATES.getString(documentStates("name")));
                                }

                                int map_reso = 0;
                                mappona_reso = new Map[RESOSICURO.getCount()];

                                // Only returns flagged is_new = 1 are collected. Downloaded
                                // returns are inserted with is_new 0.
                                while (RESOSICURO.moveToNext()) {
                                    mappina_reso = new HashMap<>();
                                    mappina_reso.put("company_id", RESOSICURO.getString(reso("company_id")));
                                    mappina_reso.put("user_id", RESOSICURO.getString(reso("user_id")));
                                    mappina_reso.put("barcode", RESOSICURO.getString(reso("barcode")));
                                    mappina_reso.put("order_reference", RESOSICURO.getString(reso("order_reference")));
                                    mappina_reso.put("date_hour", RESOSICURO.getString(reso("date_hour")));

                                    mappona_reso[map_reso] = mappina_reso;
                                    map_reso = map_reso + 1;
                                }

                                int map_attach = 0;
                                mappona_attach = new Map[ATTACCHEES.getCount()];

                                while (ATTACCHEES.moveToNext()) {
                                    mappina_attach = new HashMap<>();
                                    mappina_attach.put("company_id", ATTACCHEES.getString(documentAttachements("company_id")));
                                    mappina_attach.put("user_id", ATTACCHEES.getString(documentAttachements("user_id")));
                                    mappina_attach.put("border_id", ATTACCHEES.getString(documentAttachements("border_id")));
                                    mappina_attach.put("document_id", ATTACCHEES.getString(documentAttachements("document_id")));
                                    mappina_attach.put("attached", ATTACCHEES.getString(documentAttachements("attached")));

                                    mappona_attach[map_attach] = mappina_attach;
                                    map_attach = map_attach + 1;
                                }

                                try {
                                    // org.json wraps each Map into a JSONObject. The arrays are
                                    // assigned to fields because UploadAll reads them later on its
                                    // worker thread.
                                    json_states = new JSONArray(mappona_state);
                                    json_reso = new JSONArray(mappona_reso);
                                    json_attachments = new JSONArray(mappona_attach);

                                    Log.i("STATI => " , String.valueOf(json_states));
                                    Log.i("ALLEGATI => " , String.valueOf(json_attachments));

                                    new UploadAll().execute();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // All three cursors are closed whether or not an upload was started.
                            STATES.close(); ATTACCHEES.close(); RESOSICURO.close();
                        }
                    }else{
                        // Offline: RETE is set to "NO" so that the next online sync uploads
                        // pending data before downloading. Then a toast appears and MarkerActivity
                        // is started again.
                        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("RETE", "NO");
                        editor.commit();

                        Toast.makeText(context, getString(R.string.carica_dati), Toast.LENGTH_SHORT).show();

                        Intent thisPage = new Intent(getContext(), MarkerActivity.class);
                        startActivity(thisPage);
                    }

                }
            });

            // The adapter is attached only after mItemArray is fully built.
            setupListRecyclerView();
            allDocument.close();

        } catch (Exception e) {
            Intent home = new Intent(context, HomeActivity.class);
            startActivity(home);

            Toast.makeText(context, "Attenzione, non sono stati scaricati tutti i dati. Attendi la fine della sincronizzazione!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Vertical list with a custom floating view for the dragged item. In the drag library, the
     * true passed to setAdapter declares that items have a fixed size.
     */
    private void setupListRecyclerView() {

        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.image, false);

        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.list_item));
    }

    /**
     * Without camera permission, the target class is stored and the request is sent through the
     * hosting activity, which receives the result. With permission, the target is started at once.
     */
    public void launchActivity(Class<?> clss) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;

            ActivityCompat.requestPermissions(((Activity)context),
                    new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(context, clss);
            startActivity(intent);
        }
    }

    /**
     * Uploads pending states, returns and attachments in one form POST. On a reply whose
     * log.success is 1, it clears the local states and attachments, stores RETE = "SI" and chains
     * DownloadDoc.
     */
    class UploadAll extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;
        int success;

        StringBuilder builder;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A modal, non-cancelable dialog stays up until onPostExecute dismisses it.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Sincronizzazione...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                URL url = new URL("https://api.example/forlog/services/application/upload_all_test.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are in milliseconds.
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>(1);

                // The three JSON arrays are sent as text form fields named json_states,
                // json_returns and json_attachments.
                parametri.add(new BasicNameValuePair("json_states", String.valueOf(json_states)));
                parametri.add(new BasicNameValuePair("json_returns", String.valueOf(json_reso)));
                parametri.add(new BasicNameValuePair("json_attachments", String.valueOf(json_attachments)));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is the URL-encoded form built by getQuery. Closing the stream sends it,
                // and connect() has no effect once the connection is open.
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode=conn.getResponseCode();

                // The body is read only on HTTP 200. On any other status builder stays null, the
                // toString call throws, and the catch starts HomeActivity.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder=new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                }
                else {
                    response="";
                }
                // The reply must be a JSON object with a "log" object holding "success".
                tokener=new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>" + finalResult);

            } catch(Exception e){
                Intent home = new Intent(context, HomeActivity.class);
                startActivity(home);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {

            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            try {
                // String.valueOf accepts success as either a number or a string, so both 1 and "1"
                // give 1. A null finalResult after a failed request throws here and lands in the
                // catch.
                success = Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success")));

                if (success == 1) {

                    String delete_state = "DELETE FROM documents_states";
                    String delete_attached = "DELETE FROM documents_attachments";

                    // The returns table is not cleared here; DownloadDoc drops and recreates it.
                    db.execSQL(delete_state);
                    db.execSQL(delete_attached);

                    SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("RETE", "SI");
                    editor.commit();

                    new DownloadDoc().execute();

                } else {

                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();

                }
            } catch (Exception e){
                Intent home = new Intent(context, HomeActivity.class);
                startActivity(home);
            }
        }
    }

    /**
     * Sends every document's position to the server. It is started before any download or upload
     * so that the server receives positions changed by dragging.
     */
    class UpdatePosition extends AsyncTask<Void, Void, Void> {
        JSONArray array;

        StringBuilder builder;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        String response;

        JSONObject USERS;
        JSONObject COMPANY;
        JSONArray DOCUMENTS;
        JSONArray STATES;
        JSONArray MESSAGE;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Runs on the UI thread during execute(). It reads every row of documents, not
                // only those in the list.
                Cursor updatePosition = db.rawQuery("SELECT * FROM documents", null);
                array = new JSONArray();

                while (updatePosition.moveToNext()) {
                    JSONObject objectJson = new JSONObject();

                    // Each element carries document_id, company_id, border_id and position as
                    // strings from the table.
                    objectJson.put("document_id", updatePosition.getString(documenti("id")));
                    objectJson.put("company_id", updatePosition.getString(documenti("company_id")));
                    objectJson.put("border_id", updatePosition.getString(documenti("border_id")));
                    objectJson.put("position", updatePosition.getString(documenti("position")));

                    array.put(objectJson);
                }
                updatePosition.close();
            }catch (Exception e){
                Intent home = new Intent(getContext(), HomeActivity.class);
                startActivity(home);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try{
                URL url = new URL("https://api.example/forlog/services/application/update_documents_position.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>(1);

                // The user id is sent alongside the documents array, which is serialised with
                // JSONArray.toString.
                parametri.add(new BasicNameValuePair("user_id", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("documents", String.valueOf(array)));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                int responseCode=conn.getResponseCode();

                // Only a 200 reply body is read. The parsed reply is printed but not otherwise
                // used.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder=new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                }
                else {
                    response="";
                }
                tokener=new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);

                System.out.println("RISPOSTA =>" + finalResult);

            } catch(Exception e){
                Intent home = new Intent(context, HomeActivity.class);
                startActivity(home);
            }

            return null;
        }

        /**
         * Nothing happens after the upload of positions.
         */
        @Override
        protected void onPostExecute(Void res) {

        }
    }

    /**
     * Downloads the user's documents and returns, drops and recreates both tables, refills them,
     * closes the database and restarts MarkerActivity. The navigation buttons are turned back on
     * whatever the outcome.
     */
    class DownloadDoc extends AsyncTask<Void, Void, Void> {
        JSONArray DOCUMENTS;
        JSONArray RESO;

        ProgressDialog pDialog;
        int success;

        JSONObject finalResult=null;
        JSONTokener tokener=null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Caricamento");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Uses the Apache HTTP client to post the user id and company id as a URL-encoded
                // form.
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://api.example/forlog/services/application/download_all_test.php");

                List<BasicNameValuePair> parametri = new ArrayList<>(1);
                parametri.add(new BasicNameValuePair("id_utente",String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda",id_azienda));

                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();

                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line).append("\n");
                }

                tokener=new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);

                // The cast expects log.success to be a JSON string, for example "1". Any caught
                // exception leaves success at 0, and onPostExecute then shows the error toast.
                success = Integer.parseInt((String) finalResult.getJSONObject("log").get("success"));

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
        protected void onPostExecute(Void res) {
            try {

                if (success == 1) {

                    // Replacing both tables drops all local documents and returns, including
                    // positions and outcomes, before the server copy is inserted.
                    db.execSQL("DROP TABLE IF EXISTS 'documents'");
                    db.execSQL("DROP TABLE IF EXISTS 'returns'");

                    String CREATE_RESO = "CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));";
                    db.execSQL(CREATE_RESO);

                    RESO = finalResult.getJSONObject("data").getJSONArray("returns");

                    int count_returns = RESO.length();

                    for (int i = 0; i < (count_returns); i++) {
                        // Values are written into the SQL text inside single quotes, with each
                        // quote doubled: a'b becomes 'a''b'. The id and user_id fields go through
                        // Integer.parseInt, so they must be integer strings. Each inserted return
                        // gets is_new '0'.
                        String INSERT_RESO = "INSERT INTO returns VALUES('" + Integer.parseInt(RESO.getJSONObject(i).getString("id")) + "','" + RESO.getJSONObject(i).getString("company_id").replace("'", "''") + "','" + Integer.parseInt(RESO.getJSONObject(i).getString("user_id")) + "',";
                        INSERT_RESO += "'" + RESO.getJSONObject(i).getString("barcode").replace("'", "''") + "','" + RESO.getJSONObject(i).getString("order_reference").replace("'", "''") +"','" + RESO.getJSONObject(i).getString("date_hour").replace("'", "''") +"','0');";
                        db.execSQL(INSERT_RESO);
                    }

                    // The INSERT below gives values by position, so its order must follow this
                    // column order exactly, ending with esitato and grouping.
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS += "sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS += "phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";
                    db.execSQL(CREATE_DOCUMENTS);

                    // hasDocuments is read as text and parsed. A value of 0 leaves the new
                    // documents table empty.
                    if (Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString()) != 0) {
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");

                        int count_document = DOCUMENTS.length();

                        // Numeric columns (user_id, border_id, package, pallet, position, isNew,
                        // allow_edit, esitato) pass through Integer.parseInt, and altra_UM and
                        // mark pass through Double.parseDouble. For example, a mark of "12" is
                        // written as '12.0'.
                        for (int i = 0; i < (count_document); i++) {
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

                    // The database is closed before MarkerActivity is started again.
                    db.close();

                    Intent thisPage = new Intent(getContext(), MarkerActivity.class);
                    startActivity(thisPage);
                } else {
                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
            } finally {
                // Runs on success, on failure and on a JSON error, so the dialog never stays open
                // and the buttons are always re-enabled here.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                allData.setEnabled(true);
                toDo.setEnabled(true);
                newData.setEnabled(true);
            }
        }
    }

    /**
     * Joins pairs as name=value with "&", encoding both parts as UTF-8 form values. For example,
     * [("user_id","7"),("documents","[1]")] gives "user_id=7&documents=%5B1%5D". An empty list
     * gives "".
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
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
     * Floating copy shown while a row is dragged.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the pressed row's text into the drag view and gives it the list item
            // background colour from resources.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.setBackgroundColor(dragView.getResources().getColor(R.color.list_item_background));
        }
    }
}
