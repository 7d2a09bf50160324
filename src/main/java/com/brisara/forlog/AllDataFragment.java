/*
 * Lists every locally stored document in a reorderable list and keeps the local SQLite database in
 * step with a remote service. onCreateView reads the user and company ids from shared preferences,
 * opens the database, wires the tab buttons and the drag listener, then calls listDocument, which
 * builds one HTML-formatted row per ungrouped document or per grouping of several documents and
 * hands the rows to the adapter. A drag rewrites the position column for every row. The sync icon
 * posts all positions with UpdatePosition, uploads pending states, returns and attachments with
 * UploadAll when the RETE flag reads "NO", and finishes with DownloadDoc, which drops and rebuilds
 * the documents and returns tables. The fields db, mItemArray, id_utente and id_azienda are shared
 * by the listeners and the three AsyncTask inner classes.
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
import android.graphics.Color;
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

public class AllDataFragment extends Fragment {
    /**
     * Taken from the drag list view in onCreateView. It is used for toasts, progress dialogs and
     * system services, and launchActivity casts it to Activity.
     */
    Context context;
    /**
     * Opened in onCreateView and closed when the user switches tab or after DownloadDoc rewrites
     * the tables. listDocument, the drag listener and all three tasks use this same handle, so
     * they need it to be open.
     */
    SQLiteDatabase db;

    /**
     * Shared preferences file holding id_azienda, id_utente, name, reorders_documents, StartFrom
     * and the RETE sync flag read and written below.
     */
    public static final String FILE_NAME = "MYFILE";
    public static final String DBNAME = "DATABASE_FORLOG";
    /**
     * Absolute path of the DBNAME database file inside the app's private databases directory.
     */
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/"+ AllDataFragment.DBNAME;

    /**
     * document_id and bordero_id are overwritten for each row by the drag listener and by
     * listDocument. grouping holds either the grouping key of the current row or the marker
     * "vuoto".
     */
    String nome_utente,document_id,bordero_id,id_azienda, grouping;
    /**
     * Read from preferences with a default of 0. It is sent as user_id to both upload services and
     * as id_utente to the download service.
     */
    int id_utente;
    private MySwipeRefreshLayout mRefreshLayout;
    private DragListView mDragListView;
    /**
     * One entry per list row. first is the row's stored position, used as the adapter item id.
     * second is a "♣"-separated string of document id, border id, HTML text, type with the reorder
     * flag appended, esitato, isNew, grouping, the literal NOTSEE and the colour code.
     */
    private ArrayList<Pair<Long, String>> mItemArray;
    ImageView sync;

    /**
     * Set while the sync handler scans the network interfaces. Sync goes ahead when either flag is
     * true, and each scan reassigns a flag only for interfaces of its own type.
     */
    boolean haveConnectedWifi = false;
    boolean haveConnectedMobile = false;

    /**
     * Each array gets one Map per row of documents_attachments, returns with is_new=1 or
     * documents_states. UploadAll sends them as JSON arrays.
     */
    Map [] mappona_attach;
    Map [] mappona_reso;
    Map [] mappona_state;
    Map<String, String> mappina_state, mappina_attach, mappina_reso;

    /**
     * Parsed from a preference string, so a stored integer string must exist before this view is
     * created; the empty default would make parseInt throw. 0 disables dragging and any other
     * value enables it. The value is also appended to the type field of each row string.
     */
    int reorders_documents;
    /**
     * Filled after a drag with one "user|company|border|document|position" string per row.
     */
    String [] mappa;
    int position;

    /**
     * Status letter for the row being built. N, V and R come from a single document's esitato;
     * groups can also get P or M.
     */
    String colore="";

    /**
     * Request code passed to requestPermissions when the camera permission is missing.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Holds the activity class asked for while the camera permission prompt is pending.
     */
    private Class<?> mClss;

    /**
     * json_map is filled by the drag listener. json_states, json_attachments and json_reso are
     * filled by the sync handler just before UploadAll runs.
     */
    JSONArray json_map, json_states, json_attachments, json_reso;
    /**
     * Tab buttons. The sync handler disables all three, and DownloadDoc's finally block re-enables
     * them.
     */
    public Button toDo = null, allData, newData = null;

    public static AllDataFragment newInstance() {
        return new AllDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // All ids come from the same preferences file that the sync code writes RETE into.
        SharedPreferences settings = getActivity().getSharedPreferences(AllDataFragment.FILE_NAME, Context.MODE_PRIVATE);
        id_azienda = settings.getString("id_azienda", "");
        id_utente = settings.getInt("id_utente", 0);

        SharedPreferences.Editor editor = settings.edit();
        // Records that the user is now on the "All" tab. commit writes synchronously, before the
        // view is built.
        editor.putString("StartFrom","All");
        editor.commit();

        View view = inflater.inflate(R.layout.list_layout, container, false);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mDragListView = view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Later dialogs, toasts and database calls use this context, so it must be set before the
        // database is opened below.
        context = mDragListView.getContext();

        sync =view.findViewById(R.id.sync);
        // Opens the same database file DownloadDoc fills. It must be open before listDocument runs
        // at the end of this method.
        db = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
        reorders_documents = Integer.parseInt(settings.getString("reorders_documents",""));
        // Pull to refresh stays off here, and both drag callbacks keep it off.
        mRefreshLayout.setEnabled(false);

        allData = view.findViewById(R.id.allData);
        // Marks this tab as the selected one. The other two buttons keep their layout style and
        // only get click listeners.
        allData.setBackground(getResources().getDrawable(R.drawable.selected_button));
        allData.setTextColor(Color.parseColor("#ffffff"));

        toDo = view.findViewById(R.id.toDo);
        toDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this fragment's handle before it is replaced, so the handle is not left
                // open once the fragment is gone.
                db.close();
                showFragment(ToDoFragment.newInstance());
            }
        });

        newData = view.findViewById(R.id.newData);
        newData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.close();
                showFragment(NewDataFragment.newInstance());
            }
        });

        // Any nonzero reorders_documents value turns on drag and drop, for example 1 or 2 both
        // enable it.
        if (reorders_documents == 0) {
            mDragListView.setDragEnabled(false);
        } else {
            mDragListView.setDragEnabled(true);
        }
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {

            @Override
            public void onItemDragStarted(int position) {
                // Refresh is disabled at both drag start and drag end, so a vertical drag never
                // starts a swipe refresh.
                mRefreshLayout.setEnabled(false);
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                mRefreshLayout.setEnabled(false);

                // A drop at the original index changes nothing, so the table is left untouched.
                if (fromPosition != toPosition) {
                    // Every row is rewritten, not just the moved one, because moving one item
                    // shifts the index of all rows between the two positions.
                    mappa= new String[mItemArray.size()];

                    for (int a = 0; a < mItemArray.size(); a++) {
                        // Asks the adapter for the current index of the row whose id is its loaded
                        // position. That index becomes the new stored position. Example: rows
                        // loaded with ids 0, 1 and 2, with id 2 dragged to the top, get positions
                        // 1, 2 and 0.
                        position = mDragListView.getAdapter().getPositionForItemId(mItemArray.get(a).first);

                        String splitLst[];
                        // The first two fields of the row string built in listDocument are the
                        // document id and the border id.
                        splitLst = mItemArray.get(a).second.split("♣");

                        document_id=splitLst[0];
                        bordero_id=splitLst[1];

                        // Example for user 7, company "A", border 3, document 12 at index 0:
                        // "7|A|3|12|0".
                        mappa[a]=id_utente+"|"+id_azienda+"|"+bordero_id+"|"+document_id+"|"+position;

                        // A row is matched on user, company, document and border together, so only
                        // that user's copy of the document is moved.
                        String UPDATE_POSITION = "UPDATE documents SET position=? where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                        db.execSQL(UPDATE_POSITION, new Object[]{String.valueOf(position), String.valueOf(id_utente), id_azienda, document_id, bordero_id});
                    }

                    try {
                        // Each string of mappa becomes one JSON string element.
                        json_map = new JSONArray(mappa);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Fills mItemArray and the adapter from the database opened above.
        listDocument();

        return view;
    }

    /**
     * Replaces whatever is in R.id.container under the tag "fragment". Nothing is added to the
     * back stack, so Back does not return to this tab.
     */
    private void showFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, "fragment")
                .commit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The casts need a host that is an AppCompatActivity with a support action bar.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.action_bar_scan);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xfffe4e00));

        // The driver name shown in the custom action bar view.
        nome_utente = getActivity().getSharedPreferences(AllDataFragment.FILE_NAME, Context.MODE_PRIVATE).getString("name", "");

        // nomeAutista and barcode belong to the custom action bar layout set just above, so they
        // can be found only after setCustomView.
        TextView autista = getActivity().findViewById(R.id.nomeAutista);
        autista.setText(nome_utente);

        ImageView barCode = getActivity().findViewById(R.id.barcode);
        barCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Goes through launchActivity, so a missing camera permission is requested first.
                launchActivity(FullScannerActivity.class);
            }
        });
    }

    /**
     * Reads the documents table and builds one list row per ungrouped document, or per grouping
     * holding more than one document, then hands the rows to setupListRecyclerView. It also
     * installs the sync click handler. Any exception on the way sends the user to HomeActivity
     * with a warning.
     */
    public void listDocument(){
        try{
            // The inner query keeps one row for each non-empty grouping. UNION adds every document
            // with an empty grouping and drops identical rows, and the combined result is ordered
            // by position ascending.
            Cursor allDocument = db.rawQuery("SELECT * FROM (SELECT * FROM documents WHERE grouping <> '' ORDER BY position DESC) AS T GROUP BY grouping UNION SELECT * FROM documents WHERE grouping = '' " +
                    "ORDER BY position ASC", null);

            String sender_ragione;
            String sender_address;
            String reciver_ragione;
            String reciver_address;
            String colli;
            String contrassegno;
            String richiestaConsegna;
            String noteConsegnaRitiro;
            String testo_lista = "";
            String somma_colli ="";
            String somma_marker="";
            String count="";
            String esito="";
            String isNew="";
            String type;
            int conteggio;

            // A fresh list on each call, so rows from an earlier load never remain.
            mItemArray = new ArrayList<>();
            while(allDocument.moveToNext()){

                // Counts the documents in the same grouping. For an ungrouped row it counts all
                // ungrouped documents, but that count is ignored by the branch below.
                Cursor countGroup = db.rawQuery("SELECT count(*) FROM documents WHERE grouping=?",
                        new String[]{allDocument.getString(AttributiTabelle.documenti("grouping"))});
                countGroup.moveToFirst();
                conteggio = countGroup.getInt(0);

                countGroup.close();

                // A grouping only counts when it holds more than one document
                if(!allDocument.getString(AttributiTabelle.documenti("grouping")).isEmpty()){
                    if(conteggio > 1) {
                        grouping = allDocument.getString(AttributiTabelle.documenti("grouping"));
                    }else{
                        grouping = "vuoto";
                    }
                }else{
                    grouping = "vuoto";
                }
                // "vuoto" rows are shown as one document: either no grouping, or a grouping with
                // exactly one member.
                if(grouping.equals("vuoto")){
                    // Maps esitato 1 to V, 2 to R and 0 to N. Any other value leaves colore as it
                    // was for the previous row, because colore is a field.
                    if(Integer.parseInt(allDocument.getString(AttributiTabelle.documenti("esitato"))) == 1){
                        colore="V";
                    }else if(Integer.parseInt(allDocument.getString(AttributiTabelle.documenti("esitato"))) == 2){
                        colore="R";
                    }else if(Integer.parseInt(allDocument.getString(AttributiTabelle.documenti("esitato"))) == 0) {
                        colore = "N";
                    }
                    // P rows show sender data and S rows show receiver data. Any other type leaves
                    // testo_lista from the previous row.
                    switch(allDocument.getString(AttributiTabelle.documenti("type_of_document"))) {
                        case "P":
                            // Names longer than 20 characters are cut to their first 20 so each
                            // row keeps a fixed width.
                            if (allDocument.getString(AttributiTabelle.documenti("sender_name")).length() > 20){
                                sender_ragione = allDocument.getString(AttributiTabelle.documenti("sender_name")).substring(0, 20);
                            }else {
                                sender_ragione = allDocument.getString(AttributiTabelle.documenti("sender_name"));
                            }
                            if (allDocument.getString(AttributiTabelle.documenti("sender_address")).length() > 20){
                                // The address is cut to 20 characters too, then followed by a line
                                // break, postal code, locality, province in brackets and country.
                                sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")).substring(0, 20) + ",<br/>";
                            }else {
                                sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")) + ",<br/>";
                            }
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_postal_code"))+" ";
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_locality"))+" (";
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_province"))+"), ";
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_country"));
                            colli = allDocument.getString(AttributiTabelle.documenti("package"));
                            // The euro sign is prefixed once here. The test below parses the raw
                            // mark column instead.
                            contrassegno = "€ "+allDocument.getString(AttributiTabelle.documenti("mark"));
                            richiestaConsegna =  allDocument.getString(AttributiTabelle.documenti("requested_delivery"));
                            noteConsegnaRitiro = allDocument.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                            isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                            // A mark that parses to 0.0 leaves out the cash-on-delivery part. Any
                            // other amount is shown in orange and enlarged. A mark that is not a
                            // number throws, and the outer catch handles it.
                            if (Double.parseDouble(allDocument.getString(AttributiTabelle.documenti("mark"))) == 0.0){
                                testo_lista = "<b>"+sender_ragione+"</b><br/>"+sender_address+"<br/>Colli: "+colli+"<br/>Rich. consegna: "+richiestaConsegna+"<br/>"+noteConsegnaRitiro;
                            } else {
                                testo_lista = "<b>"+sender_ragione+"</b><br/>"+sender_address+"<br/>Colli: "+colli+" - " +
                                        "<b><font color=\"#FE4E00\">Contrassegno:  <big>"+contrassegno+"</big></font></b><br/>Rich. consegna: "+richiestaConsegna+"<br/>"+noteConsegnaRitiro;
                            }
                            break;

                        case "S":
                            if (allDocument.getString(AttributiTabelle.documenti("reciver_name")).length() > 20){
                                reciver_ragione = allDocument.getString(AttributiTabelle.documenti("reciver_name")).substring(0, 20);
                            }else {
                                reciver_ragione = allDocument.getString(AttributiTabelle.documenti("reciver_name"));
                            }

                            if (allDocument.getString(AttributiTabelle.documenti("reciver_address")).length() > 20){
                                reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")).substring(0, 20) + ",<br/>";
                            }else {
                                reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")) + ",<br/>";
                            }
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_postal_code"))+" ";
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_locality"))+" (";
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_province"))+"), ";
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_country"));
                            colli = allDocument.getString(AttributiTabelle.documenti("package"));
                            contrassegno = "€ "+allDocument.getString(AttributiTabelle.documenti("mark"));
                            richiestaConsegna =  allDocument.getString(AttributiTabelle.documenti("requested_delivery"));
                            noteConsegnaRitiro = allDocument.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                            isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                            if (Double.parseDouble(allDocument.getString(AttributiTabelle.documenti("mark"))) == 0.0) {
                                testo_lista = "<b>"+reciver_ragione+"</b><br/>" +
                                        ""+reciver_address+"<br/>Colli: "+colli+"<br/>Rich. consegna: "+richiestaConsegna+"<br/>"+noteConsegnaRitiro;
                            } else {
                                testo_lista = "<b>"+reciver_ragione+"</b><br/>"+reciver_address+"<br/>Colli: "+colli+" - " +
                                        "<b><font color=\"#FE4E00\">Contrassegno: <big>"+contrassegno+"</big></font></b><br/>Rich. consegna: "+richiestaConsegna+"<br/>"+noteConsegnaRitiro;
                            }
                            break;
                    }
                }else{
                    // Aggregates are reset for each grouped row so values from an earlier group
                    // never leak into this one.
                    somma_colli ="";
                    count="";
                    somma_marker="";
                    int positivo = 0, negativo = 0, tot = 0, inesit = 0;

                    // Seven separate queries over the same grouping supply the package sum, member
                    // count, mark sum, count per outcome and the total.
                    Cursor sum_colli = db.rawQuery("SELECT SUM(package) AS colli FROM documents WHERE grouping=?", new String[]{grouping});
                    Cursor conta_elementi = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?", new String[]{grouping});
                    Cursor sum_marker = db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents WHERE grouping=?", new String[]{grouping});
                    Cursor esito_positivo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=? AND esitato='1'", new String[]{grouping});
                    Cursor esito_negativo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?  AND esitato='2'", new String[]{grouping});
                    Cursor document_totali = db.rawQuery("SELECT COUNT(*) AS totali FROM documents WHERE grouping=?", new String[]{grouping});
                    Cursor documenti_non_esitati = db.rawQuery("SELECT COUNT(*) AS inesitati FROM documents WHERE grouping=?  AND esitato='0'", new String[]{grouping});

                    // Each aggregate query returns a single row, so these loops run once and keep
                    // that value.
                    while(sum_marker.moveToNext()) {
                        somma_marker = sum_marker.getString(sum_marker.getColumnIndex("tot_mark"));
                    }

                    while(esito_positivo.moveToNext()) {
                        positivo = Integer.parseInt(esito_positivo.getString(esito_positivo.getColumnIndex("somma")));
                    }

                    while(esito_negativo.moveToNext()) {
                        negativo = Integer.parseInt(esito_negativo.getString(esito_negativo.getColumnIndex("somma")));
                    }

                    while(document_totali.moveToNext()) {
                        tot = Integer.parseInt(document_totali.getString(document_totali.getColumnIndex("totali")));
                    }

                    while(documenti_non_esitati.moveToNext()) {
                        inesit = Integer.parseInt(documenti_non_esitati.getString(documenti_non_esitati.getColumnIndex("inesitati")));
                    }

                    // Colour rules: no outcome 1 or 2 gives N. Some documents still open gives P,
                    // for example 4 documents with 2 at 1 and 2 at 0. Otherwise all at 1 gives V,
                    // all at 2 gives R, and a mix such as 2 at 1 and 1 at 2 gives M.
                    if(positivo == 0 && negativo == 0){
                        colore = "N";
                    }
                    else {
                        if((inesit < tot) && inesit != 0){
                            colore = "P";
                        }else {
                            if (positivo == tot) {
                                colore = "V";
                            } else if (negativo == tot) {
                                colore = "R";
                            } else {
                                colore = "M";
                            }
                        }
                    }

                    while(sum_colli.moveToNext()) {
                        somma_colli = sum_colli.getString(sum_colli.getColumnIndex("colli"));
                    }

                    while(conta_elementi.moveToNext()) {
                        count = conta_elementi.getString(conta_elementi.getColumnIndex("somma"));
                    }
                    // All seven cursors are closed before the next outer row, so cursors do not
                    // pile up across a long list.
                    sum_colli.close(); conta_elementi.close(); sum_marker.close(); esito_positivo.close();
                    esito_negativo.close(); document_totali.close(); documenti_non_esitati.close();

                    // Grouped P rows show the total packages and the document count instead of the
                    // single row's packages, delivery request and notes.
                    switch(allDocument.getString(AttributiTabelle.documenti("type_of_document"))) {
                        case "P":
                            if (allDocument.getString(AttributiTabelle.documenti("sender_name")).length() > 20){
                                sender_ragione = allDocument.getString(AttributiTabelle.documenti("sender_name")).substring(0, 20);
                            }else {
                                sender_ragione = allDocument.getString(AttributiTabelle.documenti("sender_name"));
                            }
                            if (allDocument.getString(AttributiTabelle.documenti("sender_address")).length() > 20){
                                sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")).substring(0, 20) + ",<br/>";
                            }else {
                                sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")) + ",<br/>";
                            }
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_postal_code"))+" ";
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_locality"))+" (";
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_province"))+"), ";
                            sender_address += allDocument.getString(AttributiTabelle.documenti("sender_country"));

                            esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                            isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                            // Compares the text of the mark sum with "0". Only when it reads
                            // exactly "0" is the cash-on-delivery total left out.
                            if (somma_marker.equals("0")){
                                testo_lista = "<b>"+sender_ragione+"</b><br/>"+sender_address+"<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">"+somma_colli+"</font><br/><b>Num. servizi</b>: <font color=\"#FE4E00\">"+count+"</font>";
                            } else {
                                testo_lista = "<b>"+sender_ragione+"</b><br/>"+sender_address+"<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">"+somma_colli+"</font><br/><b>"
                                        + "<font color=\"#FE4E00\">Contrassegni: € <big>"+somma_marker+"</big></font></b><br/><b>Num. servizi</b>: <font color=\"#FE4E00\">"+count+"</font>";
                            }

                            break;

                        case "S":
                            if (allDocument.getString(AttributiTabelle.documenti("reciver_name")).length() > 20){
                                reciver_ragione = allDocument.getString(AttributiTabelle.documenti("reciver_name")).substring(0, 20);
                            }else {
                                reciver_ragione = allDocument.getString(AttributiTabelle.documenti("reciver_name"));
                            }

                            if (allDocument.getString(AttributiTabelle.documenti("reciver_address")).length() > 20){
                                reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")).substring(0, 20) + ",<br/>";
                            }else {
                                reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")) + ",<br/>";
                            }
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_postal_code"))+" ";
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_locality"))+" (";
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_province"))+"), ";
                            reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_country"));
                            colli = allDocument.getString(AttributiTabelle.documenti("package"));
                            contrassegno = "€ "+allDocument.getString(AttributiTabelle.documenti("mark"));
                            richiestaConsegna =  allDocument.getString(AttributiTabelle.documenti("requested_delivery"));
                            noteConsegnaRitiro = allDocument.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                            isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                            // Same rule as the P branch: the summed marks appear only when their
                            // text is not exactly "0".
                            if (somma_marker.equals("0")) {
                                testo_lista = "<b>"+reciver_ragione+"</b><br/>"+reciver_address+"<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">"+somma_colli+"</font><br/><b>Num. servizi:</b> <font color=\"#FE4E00\">"+count+"</font>";
                            } else {
                                testo_lista = "<b>"+reciver_ragione+"</b><br/>"+reciver_address+"<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">"+somma_colli+"</font><br/><b>"
                                        + "<font color=\"#FE4E00\">Contrassegni: € <big>"+somma_marker+"</big></font></b><br/><b>Num. servizi:</b> <font color=\"#FE4E00\">"+count+"</font>";
                            }

                            break;
                    }
                }

                // These values are read for every row, whatever branch built the text.
                type = allDocument.getString(AttributiTabelle.documenti("type_of_document"));
                document_id= allDocument.getString(AttributiTabelle.documenti("id"));
                bordero_id= allDocument.getString(AttributiTabelle.documenti("border_id"));
                // The stored position becomes the item id, which the drag listener maps back to an
                // adapter index.
                int position= Integer.parseInt(String.valueOf(allDocument.getString(AttributiTabelle.documenti("position"))));

                // Example: document 12, border 3, type P, reorders 1, esitato 0, isNew 1, no
                // grouping, colour N gives "12♣3♣<text>♣P1♣0♣1♣vuoto♣NOTSEE♣N".
                mItemArray.add(new Pair<>((long)position, document_id+"♣"+bordero_id+"♣"+
                        testo_lista+"♣"+type+reorders_documents+"♣"+esito+"♣"+isNew+"♣"+grouping+"♣NOTSEE♣"+colore));
            }

            // Installed again on each listDocument call. Each call replaces the previous listener.
            sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tabs stay disabled during sync; DownloadDoc re-enables them when it
                    // ends.
                    allData.setEnabled(false);
                    toDo.setEnabled(false);
                    newData.setEnabled(false);

                    //Controllo
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Scans every interface and records whether the WIFI and MOBILE types are
                    // connected.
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
                    // Without either connection the else branch stores RETE as "NO" and reloads
                    // the page.
                    if (haveConnectedMobile || haveConnectedWifi) {
                        //Update position
                        new UpdatePosition().execute();

                        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        // "NO" means a sync was attempted offline, so local changes may still need
                        // uploading. UploadAll sets the flag back to "SI" when it succeeds.
                        String net = settings.getString("RETE", "");
                        System.out.println("RETE => "+net);
                        if(net.equals("NO")) {
                            Cursor STATES = db.rawQuery("SELECT * FROM documents_states", null);
                            Cursor ATTACCHEES = db.rawQuery("SELECT * FROM documents_attachments", null);
                            Cursor RESOSICURO = db.rawQuery("SELECT * FROM returns where is_new=1", null);
                            System.out.println("RESO => "+RESOSICURO.getCount());
                            // Download goes ahead straight away only when there are no stored
                            // states and no new returns. Attachments alone do not trigger an
                            // upload.
                            if(STATES.getCount() == 0 && RESOSICURO.getCount()==0){
                                new DownloadDoc().execute();
                            } else {
                                int map_state=0, map_attach=0, map_reso=0;
                                // Arrays are sized from the cursor counts, and the index counters
                                // fill them in cursor order.
                                mappona_state = new Map[STATES.getCount()];
                                while (STATES.moveToNext()) {

                                    //MAPPINA MAPPONA STATI
                                    mappina_state = new HashMap<String, String>();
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
                                    mappona_state[map_state] = mappina_state;
                                    map_state= map_state+1;
                                    System.out.println("COMPANY ID => "+STATES.getString(AttributiTabelle.documentStates("company_id")));
                                    System.out.println("user_id => "+STATES.getString(AttributiTabelle.documentStates("user_id")));
                                    System.out.println("border_id => "+STATES.getString(AttributiTabelle.documentStates("border_id")));
                                    System.out.println("document_id => "+STATES.getString(AttributiTabelle.documentStates("document_id")));
                                    System.out.println("state_id => "+STATES.getString(AttributiTabelle.documentStates("state_id")));
                                    System.out.println("note => "+STATES.getString(AttributiTabelle.documentStates("note")));
                                    System.out.println("date_hour => "+STATES.getString(AttributiTabelle.documentStates("date_hour")));
                                    System.out.println("name => "+STATES.getString(AttributiTabelle.documentStates("name")));
                                }

                                // Only returns flagged is_new=1 are sent. Downloaded returns are
                                // stored with is_new 0, so they are never sent back.
                                mappona_reso = new Map[RESOSICURO.getCount()];
                                while (RESOSICURO.moveToNext()) {
                                    mappina_reso = new HashMap<String, String>();
                                    mappina_reso.put("company_id", RESOSICURO.getString(AttributiTabelle.reso("company_id")));
                                    mappina_reso.put("user_id", RESOSICURO.getString(AttributiTabelle.reso("user_id")));
                                    mappina_reso.put("barcode", RESOSICURO.getString(AttributiTabelle.reso("barcode")));
                                    mappina_reso.put("order_reference", RESOSICURO.getString(AttributiTabelle.reso("order_reference")));
                                    mappina_reso.put("date_hour", RESOSICURO.getString(AttributiTabelle.reso("date_hour")));
                                    mappona_reso[map_reso] = mappina_reso;
                                    map_reso = map_reso + 1;
                                }

                                mappona_attach = new Map[ATTACCHEES.getCount()];
                                while (ATTACCHEES.moveToNext()) {
                                    //MAPPINA MAPPONA ALLEGATI
                                    mappina_attach = new HashMap<String, String>();
                                    mappina_attach.put("company_id",ATTACCHEES.getString(AttributiTabelle.documentAttachements("company_id")));
                                    mappina_attach.put("user_id",ATTACCHEES.getString(AttributiTabelle.documentAttachements("user_id")));
                                    mappina_attach.put("border_id",ATTACCHEES.getString(AttributiTabelle.documentAttachements("border_id")));
                                    mappina_attach.put("document_id",ATTACCHEES.getString(AttributiTabelle.documentAttachements("document_id")));
                                    mappina_attach.put("attached",ATTACCHEES.getString(AttributiTabelle.documentAttachements("attached")));
                                    mappona_attach[map_attach] = mappina_attach;
                                    map_attach = map_attach +1;
                                }

                                try {
                                    System.out.println("ARRIVA 4");
                                    // Each Map in the arrays becomes one JSON object, keyed by the
                                    // column names set above.
                                    json_states = new JSONArray(mappona_state);
                                    json_reso = new JSONArray(mappona_reso);
                                    json_attachments = new JSONArray(mappona_attach);
                                    Log.i("STATI => ", String.valueOf(json_states));
                                    Log.i("ALLEGATI => ", String.valueOf(json_attachments));

                                    // UploadAll sends the three arrays and, on success, clears the
                                    // local tables and starts DownloadDoc.
                                    UploadAll uploadAll = new UploadAll();
                                    uploadAll.execute();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    System.out.println("ARRIVA 5");
                                }
                            }
                            // The cursors can be closed here because every value has already been
                            // copied into the maps.
                            STATES.close(); ATTACCHEES.close(); RESOSICURO.close();
                        }else {
                            new DownloadDoc().execute();
                        }
                    } else {
                        // Offline: records RETE as "NO" so the next sync with a connection uploads
                        // the pending data first, then reopens AllDataActivity.
                        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("RETE", "NO");
                        editor.commit();

                        Toast.makeText(context,getString(R.string.carica_dati),Toast.LENGTH_SHORT).show();
                        Intent thisPage = new Intent(getContext(), AllDataActivity.class);
                        startActivity(thisPage);
                    }
                }
            });
            // The adapter is built only after all rows are in mItemArray.
            setupListRecyclerView();
            allDocument.close();

        }catch(Exception e) {
            Intent home = new Intent(context, HomeActivity.class);
            startActivity(home);
            Toast.makeText(context,"Attenzione, non sono stati scaricati tutti i dati. Attendi la fine della sincronizzazione!",Toast.LENGTH_LONG).show();
        }
    }

    private void setupListRecyclerView() {
        // A vertical linear list over the rows just built. Horizontal dragging is turned off
        // below.
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.image, false);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        // The floating view shown during a drag is a list_item copied by MyDragItem.
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.list_item));
    }

    public void launchActivity(Class<?> clss) {
        // Launch activity, asking for the camera permission first if needed
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The class is saved and the permission is requested from the host activity. Without
            // the permission the activity is not started here.
            mClss = clss;
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA},
                    ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(context, clss);
            startActivity(intent);
        }
    }

    /**
     * Builds a URL-encoded query string from the given parameters.
     *
     * @param params the name/value pairs to encode
     * @return the encoded query string
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            // Pairs are joined with "&" and each name and value is UTF-8 URL-encoded. For example
            // a name "a b" with value "1" becomes "a+b=1".
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Posts the position of every local document. onPreExecute builds the JSON array on the UI
     * thread, and doInBackground sends it with user_id. The parsed response is only printed, and
     * onPostExecute does nothing.
     */
    class UpdatePosition extends AsyncTask<Void, Void, Void> {

        JSONArray STATES, DOCUMENTS, MESSAGE, array;
        JSONObject USERS, COMPANY;
        StringBuilder builder;
        String response;
        int success;
        ProgressDialog pDialog;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Rows are read here, before the background thread starts, so the request sends
                // the positions as they stood when sync was tapped.
                Cursor updatePosition = db.rawQuery("SELECT * FROM documents", null);
                array = new JSONArray();

                while (updatePosition.moveToNext()) {
                    JSONObject objectJson = new JSONObject();
                    // Each element carries document_id, company_id, border_id and position as
                    // strings.
                    objectJson.put("document_id", updatePosition.getString(AttributiTabelle.documenti("id")));
                    objectJson.put("company_id", updatePosition.getString(AttributiTabelle.documenti("company_id")));
                    objectJson.put("border_id", updatePosition.getString(AttributiTabelle.documenti("border_id")));
                    objectJson.put("position", updatePosition.getString(AttributiTabelle.documenti("position")));
                    array.put(objectJson);
                }
                updatePosition.close();
            } catch(Exception e) {
                // A database failure sends the user to HomeActivity. The background request still
                // runs with whatever array was built.
                Intent home = new Intent(getContext(), HomeActivity.class);
                startActivity(home);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                /* CHIAVI PARAMETRO PASSATO
                    user_id
                    documents (array)
                */

                URL url = new URL("https://server.example/services/application/update_documents_position.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 1000000 is about 16.7 minutes for reads and
                // 1500000 is 25 minutes for connecting.
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>();
                parametri.add(new BasicNameValuePair("user_id",String.valueOf(id_utente)));
                // The documents parameter is the JSON text of the array, which getQuery then
                // URL-encodes.
                parametri.add(new BasicNameValuePair("documents",String.valueOf(array)));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();
                // getOutputStream has already opened the connection, so this call has no further
                // effect.
                conn.connect();

                // Only a 200 response fills builder. With any other code builder stays unset, so
                // building the tokener below throws and the catch branch runs.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder = new StringBuilder();
                    for(String line = null; (line = br.readLine()) != null;) {
                        builder.append(line).append("\n");
                    }
                } else {
                    response = "";
                }

                tokener = new JSONTokener(builder.toString());
                // The body must be a single JSON object. Anything else throws and goes to the
                // catch branch.
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>"+finalResult );
            } catch(Exception e) {
                Intent home = new Intent(context, HomeActivity.class);
                startActivity(home);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

    }

    /**
     * Uploads pending states, returns and attachments behind a modal progress dialog. On a
     * reported success it clears the local state and attachment tables, sets RETE to "SI" and
     * chains DownloadDoc.
     */
    class UploadAll extends AsyncTask<Void, Void, Void> {
        StringBuilder builder;
        String response;
        int success;
        ProgressDialog pDialog;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Sincronizzazione...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog while the upload runs.
            // onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                /* CHIAVI PARAMETRO PASSATO
                    json_states
                    json_returns
                    json_attachments
                */

                URL url = new URL("https://server.example/services/application/upload_all_test.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>();

                // Each array is sent as its JSON text. A field that was never assigned is sent as
                // "null".
                parametri.add(new BasicNameValuePair("json_states",String.valueOf(json_states)));
                parametri.add(new BasicNameValuePair("json_returns",String.valueOf(json_reso)));
                parametri.add(new BasicNameValuePair("json_attachments",String.valueOf(json_attachments)));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // As in UpdatePosition, any code other than 200 leaves builder unset, and the
                // parse below then throws into the catch branch.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder = new StringBuilder();
                    for(String line = null; (line = br.readLine()) != null;) {
                        builder.append(line).append("\n");
                    }
                } else {
                    response = "";
                }

                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>"+finalResult );
            } catch(Exception e) {
                Intent home = new Intent(context, HomeActivity.class);
                startActivity(home);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed first, so it closes whatever the result.
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            try{
                // log.success may be a JSON number or a string; String.valueOf lets parseInt
                // handle both. A null result throws into the catch below.
                if(Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success"))) == 1){

                    // Returns are not deleted here. DownloadDoc, started below, drops and
                    // recreates that table.
                    String delete_state = "DELETE FROM documents_states";
                    String delete_attached = "DELETE FROM documents_attachments";

                    db.execSQL(delete_state);
                    db.execSQL(delete_attached);

                    SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // "SI" makes the next sync go straight to DownloadDoc without uploading.
                    editor.putString("RETE", "SI");
                    editor.commit();

                    new DownloadDoc().execute();

                }else {
                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads all documents and returns for the user and company, then drops and rebuilds both
     * local tables and reloads AllDataActivity. The tab buttons are re-enabled and the dialog
     * dismissed in every outcome.
     */
    class DownloadDoc extends AsyncTask<Void, Void, Void> {

        JSONArray DOCUMENTS, RESO;
        ProgressDialog pDialog;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Caricamento...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                HttpClient cliente = new DefaultHttpClient();

                // Sent as a form-encoded POST with the Apache HTTP client, unlike the two upload
                // tasks.
                HttpPost post = new HttpPost("https://server.example/services/application/download_all_test.php");

                List<BasicNameValuePair> parametri = new ArrayList<>(1);
                // Parameter names differ from the upload services: id_utente and id_azienda.
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));

                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parametri);
                post.setEntity(ent);

                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }

                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                // success is read from log.success as a string. It keeps its default 0 when any
                // earlier step throws.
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
        protected void onPostExecute(Void aVoid) {

            System.out.print("Download");
            try {
                // success stays 0 when the request or parse fails. In that case no table is
                // touched and the error is shown.
                if(success == 1){
                    String CREATE_DOCUMENTS;
                    String CREATE_RESO;

                    // Both tables are dropped, so every local document and return is replaced by
                    // the server copy. Positions and outcomes not yet uploaded are overwritten.
                    String DELETE_DOCUMENTS = "DROP TABLE IF EXISTS 'documents'";
                    db.execSQL(DELETE_DOCUMENTS);
                    String DELETE_RESO = "DROP TABLE IF EXISTS 'returns'";
                    db.execSQL(DELETE_RESO);

                    // returns keeps id as primary key. is_new marks rows created on the device
                    // that UploadAll must send.
                    CREATE_RESO = "CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));";
                    db.execSQL(CREATE_RESO);
                    RESO = finalResult.getJSONObject("data").getJSONArray("returns");
                    int count_returns = RESO.length();

                    for(int i = 0; i < count_returns; i++) {

                        // Values are spliced into the SQL text with each single quote doubled, so
                        // a value a'b is written as 'a''b'. Numeric fields pass through parseInt
                        // first.
                        String INSERT_RESO = "INSERT INTO returns VALUES('"+(Integer.parseInt(RESO.getJSONObject(i).getString("id")))+"','"+RESO.getJSONObject(i).getString("company_id").replace("'", "''") +"','"+(Integer.parseInt(RESO.getJSONObject(i).getString("user_id")))+"',";
                        // Every downloaded return is stored with is_new 0, so it never appears in
                        // the next upload.
                        INSERT_RESO = INSERT_RESO + "'" + RESO.getJSONObject(i).getString("barcode").replace("'", "''") + "','" + RESO.getJSONObject(i).getString("order_reference").replace("'", "''") + "','"+RESO.getJSONObject(i).getString("date_hour").replace("'", "''") + "','0');";
                        db.execSQL(INSERT_RESO);
                    }

                    //Creazione tabella
                    CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), "
                            + "reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS +"sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS +"reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS +"phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), "
                            + "note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";

                    db.execSQL(CREATE_DOCUMENTS);

                    // A hasDocuments value of 0 leaves the new documents table empty, and the list
                    // then shows no rows.
                    if(Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString()) != 0)
                    {
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");
                        int count_document = DOCUMENTS.length();
                        for(int i = 0; i < count_document; i++) {
                            // The value order follows the CREATE statement above: ids and type
                            // first, then the sender and receiver blocks, package data, notes,
                            // position, flags and grouping last.
                            String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id")))+"','"+DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("company_id").replace("'", "''") +"',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id")))+"','"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id")))+"','"+DOCUMENTS.getJSONObject(i).getString("reference").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'", "''") +"',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'"+DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'", "''") +"',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'"+DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'", "''") +"',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'"+DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("phone").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'", "''") +"','"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package")))+"',";
                            // altra_UM and mark go through parseDouble and are stored as its text,
                            // for example a mark of 5 is written as '5.0'.
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'"+(Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM")))+"','"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet")))+"','"+(Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark")))+"','"+DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'", "''") +"',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'"+DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("note").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'", "''") +"','"+DOCUMENTS.getJSONObject(i).getString("name").replace("'", "''") +"','"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position")))+"',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew")))+"','"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit")))+"','"+(Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato")))+"','"+DOCUMENTS.getJSONObject(i).getString("grouping").replace("'", "''")+"');";
                            db.execSQL(INSERT_DOCUMENTS);

                        }

                    }

                    // The handle is closed because the page is reopened next and this fragment
                    // does not read the database again.
                    db.close();

                    // Reopening AllDataActivity reloads the list from the rebuilt tables.
                    Intent thisPage = new Intent(getContext(), AllDataActivity.class);
                    startActivity(thisPage);

                } else {
                    // Reached when success is not 1. No table has been dropped, so the local data
                    // stays as it was.
                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }

            }catch(JSONException e){
                e.printStackTrace();
                Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
            } finally {
                // Runs after success, failure or a JSON error, so the dialog never stays up and
                // the tabs disabled by the sync handler come back.
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
                allData.setEnabled(true);
                toDo.setEnabled(true);
                newData.setEnabled(true);
            }
        }
    }

    /**
     * Builds the floating view shown while a row is dragged. It copies the text of the pressed
     * row's R.id.text into the drag view and gives it the list item background colour.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.setBackgroundColor(dragView.getResources().getColor(R.color.list_item_background));
        }
    }
}
