/*
 * Lists the locally stored documents flagged as new in a reorderable list, and syncs the local
 * SQLite data with a remote service. onCreateView reads the preferences, opens the shared database
 * handle, wires the tab buttons and the drag listener, then calls listDocument. listDocument turns
 * each document, or each group of documents, into a "♣"-separated record and hands the list to
 * setupListRecyclerView. The sync icon checks connectivity and runs UpdatePosition. It then runs
 * either UploadAll, which on success chains to DownloadDoc, or DownloadDoc directly; DownloadDoc
 * rebuilds the documents and returns tables and restarts NewDataActivity. The db field and the
 * upload payload fields are shared between the listeners and these tasks.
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

import static com.brisara.forlog.AttributiTabelle.documentAttachements;
import static com.brisara.forlog.AttributiTabelle.documentStates;
import static com.brisara.forlog.AttributiTabelle.documenti;
import static com.brisara.forlog.AttributiTabelle.reso;

public class NewDataFragment extends Fragment {
    private DragListView mDragListView;
    private MySwipeRefreshLayout mRefreshLayout;
    /**
     * Each pair holds the document position, used as the list item id, and a record built in
     * listDocument: document id, border id, HTML text, type joined with the reorder flag, outcome,
     * isNew, grouping or "vuoto", the literal NOTSEE, and the group colour code.
     */
    private ArrayList<Pair<Long, String>> mItemArray;
    public Button allData, toDo;
    SQLiteDatabase db;
    Context context;
    /**
     * Name passed to openOrCreateDatabase in onCreateView; the same name is used for every table
     * touched here.
     */
    public  static final String DBNAME = "DATABASE_FORLOG";
    /**
     * Preferences file that holds the company and user ids, the reorder flag, the user name, the
     * StartFrom marker and the RETE network flag.
     */
    public static final String FILE_NAME = "MYFILE";
    public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/" + DBNAME;
    String nome_utente, document_id, bordero_id, grouping;
    ImageView sync;
    /**
     * reorders_documents is 0 or another number, and only 0 disables dragging. position is
     * rewritten for each item inside the drag listener.
     */
    int reorders_documents, id_utente, position;
    /**
     * Letter code for the outcome state of a group, set only while building a grouped row.
     * Ungrouped rows carry whatever value the last group left, or "N" before any group.
     */
    String id_azienda, colore="N";
    public Button newData=null;
    /**
     * Request code passed to requestPermissions when asking for camera access.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Holds the activity class from launchActivity while the camera permission request is pending.
     */
    private Class<?> mClss;
    /**
     * These flags are fields, so they keep their values between sync clicks. Each click overwrites
     * them only for network entries whose type matches.
     */
    boolean haveConnectedWifi = false;
    boolean haveConnectedMobile = false;
    /**
     * Payloads for UploadAll. They are filled in the sync listener and read in
     * UploadAll.doInBackground, so they must be assigned before that task starts.
     */
    Map[] mappona_state, mappona_reso, mappona_attach;
    Map<String,String> mappina_state, mappina_reso, mappina_attach;
    JSONArray json_states, json_reso, json_attachments,  json_map;
    /**
     * One entry per listed item, in the form user|company|border|document|position, rebuilt after
     * every drag that changes the order.
     */
    String [] mappa;


    /**
     * Factory used by the other tabs; no arguments are passed, so all state comes from the
     * preferences and the database.
     */
    public static NewDataFragment newInstance() {
        return new NewDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the activity options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Sets up preferences, the database handle, the buttons and the drag listener, then fills the
     * list through listDocument. Both listDocument and the listeners depend on db being opened
     * first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        id_azienda = settings.getString("id_azienda", "");
        id_utente = settings.getInt("id_utente", 0);
        // parseInt of the empty default throws NumberFormatException, so the preferences must
        // already hold a numeric string under reorders_documents before this screen opens.
        reorders_documents = Integer.parseInt(settings.getString("reorders_documents", ""));

        SharedPreferences.Editor editor = settings.edit();
        // Records this screen as the one to start from; commit writes synchronously before the
        // view is built.
        editor.putString("StartFrom", "NewData");
        editor.commit();


        View view = inflater.inflate(R.layout.list_layout, container, false);

        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mDragListView = view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // context comes from the list view and is used for toasts, dialogs and services.
        // launchActivity casts it to Activity, so it must be the hosting activity.
        context = mDragListView.getContext();

        sync = view.findViewById(R.id.sync);

        // This handle is shared by the listeners and the AsyncTasks below. It is closed by the
        // allData and toDo listeners and at the end of DownloadDoc, and the fragment must not
        // query it after any of those.
        db =  context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE,null);

        reorders_documents = Integer.parseInt(settings.getString("reorders_documents", ""));
        // Pull-to-refresh stays off here. The drag callbacks below set it off again, so a drag
        // never turns it on.
        mRefreshLayout.setEnabled(false);

        newData = view.findViewById(R.id.newData);
        // Marks the new-data tab as the selected one, with a highlighted background and white
        // text.
        newData.setBackground(getResources().getDrawable(R.drawable.selected_button));
        newData.setTextColor(Color.parseColor("#ffffff"));
        allData = view.findViewById(R.id.allData);

        // Switching tabs closes the shared handle first, then replaces this fragment in the
        // container.
        allData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.close();
                showFragment(AllDataFragment.newInstance());

            }
        });

        toDo =view.findViewById(R.id.toDo);

        toDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               db.close();
                showFragment(ToDoFragment.newInstance());
            }
        });

        // Dragging is allowed only when the reorder flag is nonzero; for example a stored "1"
        // enables it.
        if(reorders_documents == 0) {
            mDragListView.setDragEnabled(false);
        }
        else {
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

                // Dropping an item back where it started changes nothing, so no rows are updated.
                if(fromPosition != toPosition) {

                    mappa = new String[mItemArray.size()];

                    // Each listed item gets its current adapter index written as its position. For
                    // example, with ids 5, 3 and 9 shown in that order, dragging 9 to the top
                    // gives 9 position 0, 5 position 1 and 3 position 2. These new values become
                    // the item ids on the next load.
                    for(int i = 0; i<mItemArray.size(); i++){


                        // The lookup is keyed by the item id, which is the position value read in
                        // listDocument. Position values must therefore be unique among the listed
                        // documents, or two items resolve to the same index.
                        position = mDragListView.getAdapter().getPositionForItemId(mItemArray.get(i).first);
                        // Fields 0 and 1 of the record built in listDocument are the document id
                        // and the border id.
                        String s[] = mItemArray.get(i).second.split("♣");
                        document_id = s[0];
                        bordero_id = s[1];


                        // Pipe-separated entry kept for the JSON map built below.
                        mappa[i]= id_utente+"|"+id_azienda+"|"+bordero_id+"|"+document_id+"|"+position;

                        String UPDATE_POSITION = "UPDATE documents SET " +
                                "position=?" +
                                " where  user_id=? AND company_id=? AND id=? AND border_id=?; " ;

                        // The row is matched on user, company, document id and border id, so the
                        // same document id under another border is left untouched.
                        db.execSQL(UPDATE_POSITION, new Object[]{String.valueOf(position), String.valueOf(id_utente), id_azienda, document_id, bordero_id});
                    }

                    try {
                        // Wraps the string array as a JSON array of strings; a JSONException is
                        // only printed.
                        json_map = new JSONArray(mappa);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // Builds the list from the database now, after db is opened and the drag listener is
        // attached.
        listDocument();
        return view;
    }

    /**
     * Replaces whatever is in the container with the given fragment under the tag "fragment".
     * commit is asynchronous, so the swap happens after this call returns.
     */
    private void showFragment(Fragment fragment) {
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, "fragment")
                .commit();
    }

    /**
     * Requires an AppCompatActivity host with a support action bar. The custom bar view is
     * installed before the name and barcode views are looked up.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(R.layout.action_bar_scan);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFE4E00));


        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The user name shown in the bar comes from the same preferences file, with an empty
        // default.
        nome_utente = settings.getString("name", "");

        TextView autista = getActivity().findViewById(R.id.nomeAutista);
        autista.setText(nome_utente);

        ImageView barCode = getActivity().findViewById(R.id.barcode);

        barCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through launchActivity so the camera permission is checked before the
                // scanner opens.
                launchActivity(FullScannerActivity.class);
            }
        });
    }

    /**
     * Reads the new documents, builds one record per standalone document or per group, and sets
     * the sync click listener before attaching the adapter. Any exception here skips the adapter
     * setup and goes to the catch.
     */
    public void listDocument() {
        try {

            // Query per ricevere i documenti
            String QUERY = "SELECT * FROM (SELECT * FROM documents WHERE grouping <> '' AND isNew='1' ORDER BY position DESC) AS T GROUP BY grouping UNION SELECT * FROM documents WHERE grouping = '' AND isNew='1' ORDER BY position ASC";

            Cursor allDocument = db.rawQuery(QUERY, null);

            // These values are declared outside the loop, so a row that does not set one keeps the
            // value left by the previous row.
            String testo_lista = "", esito = "", type, isNew = "", somma_colli = "", count = "", somma_marker = "";
            mItemArray = new ArrayList<>();

            String   sender_ragione, sender_address,
                    colli, contrassegno, richiestaConsegna,
                    noteConsegnaRitiro, reciver_ragione,
                    reciver_address;

            // Group counters, reassigned from the queries for each grouped row.
            int conteggio, positivo=0, negativo=0, tot=0, inesit=0;


            while(allDocument.moveToNext()){

                // Condizione per sapere se è un raggruppamento o meno
                String QUERY_GROUP = "SELECT count(*) FROM documents WHERE grouping=?";
                // The count covers every document with this grouping, whether or not it is new.
                // For example, a grouping held by two rows gives 2 and is shown as a group.
                Cursor countGroup = db.rawQuery(QUERY_GROUP, new String[]{allDocument.getString(documenti("grouping"))});
                countGroup.moveToFirst();
                conteggio = countGroup.getInt(0);
                countGroup.close();

                // An empty grouping, or one that only a single document carries, is shown as a
                // standalone document and marked "vuoto" in the record.
                if(!allDocument.getString(documenti("grouping")).isEmpty()){
                    if(conteggio>1) {
                        grouping = allDocument.getString(documenti("grouping"));
                    }
                    else {
                        grouping = "vuoto";
                    }
                }
                else {
                    grouping = "vuoto";
                }

                // Controllo se il documento è un raggruppamento o meno

                if(grouping.equals("vuoto")){

                    // Only types P and S build text. Any other type leaves testo_lista as the
                    // previous row left it, or empty on the first row.
                    switch (allDocument.getString(documenti("type_of_document"))) {

                        case "P":
                            // Names and street addresses are cut to their first 20 characters. For
                            // example, a 25-character name keeps characters 0 to 19, and ",<br/>"
                            // is added after the cut.
                            if(allDocument.getString(documenti("sender_name")).length()>20)
                                sender_ragione = allDocument.getString(documenti("sender_name")).substring(0, 20);
                            else
                                sender_ragione = allDocument.getString(documenti("sender_name"));

                            if(allDocument.getString(documenti("sender_address")).length()>20)
                                sender_address = allDocument.getString(documenti("sender_address")).substring(0,20)+",<br/>";
                            else
                                sender_address =allDocument.getString(documenti("sender_address"))+",<br/>";

                            // The second address line is "postal code locality (province),
                            // country", appended to the street line.
                            sender_address +=allDocument.getString(documenti("sender_postal_code"))+" ";
                            sender_address +=allDocument.getString(documenti("sender_locality"))+" (";
                            sender_address +=allDocument.getString(documenti("sender_province"))+"), ";
                            sender_address +=allDocument.getString(documenti("sender_country"));

                            colli = allDocument.getString(documenti("package"));
                            // Display string only; the zero test below reads the raw mark column
                            // again.
                            contrassegno = "€ "+allDocument.getString(documenti("mark"));
                            richiestaConsegna = allDocument.getString(documenti("requested_delivery"));
                            noteConsegnaRitiro = allDocument.getString(documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));


                            // mark must parse as a number, or the exception ends in the catch of
                            // listDocument. Both 0 and 0.00 compare equal to zero and hide the
                            // cash-on-delivery line.
                            if (Double.parseDouble(allDocument.getString(documenti("mark"))) == 0) {
                                // The text is an HTML fragment. The orange cash-on-delivery part
                                // appears only when mark is nonzero.
                                testo_lista = "<b>" + sender_ragione + "</b><br/>" + sender_address + "<br/>Colli: " + colli + "<br/>Rich. consegna: " + richiestaConsegna + "<br/>" + noteConsegnaRitiro;
                            } else {
                                testo_lista = "<b>" + sender_ragione + "</b><br/>" + sender_address + "<br/>Colli: " + colli + " - " + "<b><font color=\"#FE4E00\">Contrassegno: " + " <big>" + contrassegno + "</big></font></b>" + "<br/>Rich. consegna: " + richiestaConsegna + "<br/>" + noteConsegnaRitiro;
                            }


                            break;


                        // Same layout as type P, but built from the receiver columns.
                        case "S":

                            if(allDocument.getString(documenti("reciver_name")).length()>20)
                                reciver_ragione = allDocument.getString(documenti("reciver_name")).substring(0, 20);
                            else
                                reciver_ragione = allDocument.getString(documenti("reciver_name"));

                            if(allDocument.getString(documenti("reciver_address")).length()>20)
                                reciver_address = allDocument.getString(documenti("reciver_address")).substring(0,20)+",<br/>";
                            else
                                reciver_address = allDocument.getString(documenti("reciver_address"))+",<br/>";

                            reciver_address += allDocument.getString(documenti("reciver_postal_code"))+" ";
                            reciver_address += allDocument.getString(documenti("reciver_locality"))+" (";
                            reciver_address += allDocument.getString(documenti("reciver_province"))+"), ";
                            reciver_address += allDocument.getString(documenti("reciver_country"));

                            colli = allDocument.getString(documenti("package"));
                            contrassegno = "€ "+allDocument.getString(documenti("mark"));
                            richiestaConsegna = allDocument.getString(documenti("requested_delivery"));
                            noteConsegnaRitiro = allDocument.getString(documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));


                            if (Double.parseDouble(allDocument.getString(documenti("mark"))) == 0) {
                                testo_lista = "<b>" + reciver_ragione + "</b><br/>" + reciver_address + "<br/>Colli: " + colli + "<br/>Rich. consegna: " + richiestaConsegna + "<br/>" + noteConsegnaRitiro;
                            }
                            else {
                                testo_lista = "<b>" + reciver_ragione + "</b><br/>" + reciver_address + "<br/>Colli: " + colli + " - " + "<b><font color=\"#FE4E00\">Contrassegno: " + "<big>" + contrassegno + "</big></font></b>" + "<br/>Rich. consegna: " + richiestaConsegna + "<br/>" + noteConsegnaRitiro;
                            }

                            break;
                    }

                    // Se il documento fa parte di un raggruppamento
                }else{

                    // Ricevo la somma dei colli, il numero di documenti nel raggruppamento e la somma dei marker
                    Cursor sum_colli, conta_elementi, sum_marker, esito_positivo, esito_negativo, document_totali, documenti_non_esitati;

                    sum_colli = db.rawQuery("SELECT SUM(package) AS colli FROM documents WHERE grouping=?", new String[]{grouping});
                    conta_elementi = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?" , new String[]{grouping});
                    sum_marker = db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents WHERE grouping=?" , new String[]{grouping});


                    esito_positivo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=? AND esitato='1'" , new String[]{grouping});
                    esito_negativo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?  AND esitato='2'" , new String[]{grouping});

                    document_totali = db.rawQuery("SELECT COUNT(*) AS totali FROM documents WHERE grouping=?" , new String[]{grouping});

                    documenti_non_esitati = db.rawQuery("SELECT COUNT(*) AS inesitati FROM documents WHERE grouping=?  AND esitato='0'" , new String[]{grouping});

                    // A query that returns one row leaves the last value read. The hide test below
                    // compares this total with the text "0", unlike the numeric test used for
                    // single documents.
                    while (sum_marker.moveToNext()) {
                        somma_marker = sum_marker.getString(sum_marker.getColumnIndex("tot_mark"));
                    }

                    while (esito_positivo.moveToNext()) {
                        positivo = Integer.parseInt(esito_positivo.getString(esito_positivo.getColumnIndex("somma")));
                    }

                    while (esito_negativo.moveToNext()) {
                        negativo = Integer.parseInt(esito_negativo.getString(esito_negativo.getColumnIndex("somma")));
                    }

                    while (document_totali.moveToNext()) {
                        tot = Integer.parseInt(document_totali.getString(document_totali.getColumnIndex("totali")));
                    }

                    while (documenti_non_esitati.moveToNext()) {
                        inesit = Integer.parseInt(documenti_non_esitati.getString(documenti_non_esitati.getColumnIndex("inesitati")));
                    }



                    // Cases checked in order. For example, tot 4, positivo 1, negativo 0 and
                    // inesit 3 skips N and gives P, because 0 < 3 < 4. tot 3 with 3 positive gives
                    // V. tot 3 with 2 positive, 1 negative and inesit 0 gives M.
                    if(positivo==0&&negativo==0) {
                        colore = "N";
                    } else if (inesit < tot && inesit!=0) {
                        colore = "P";
                    } else if(positivo==tot) {
                        colore = "V";
                    } else if(negativo==tot) {
                        colore = "R";
                    } else {
                        colore = "M";
                    }


                    while (sum_colli.moveToNext()) {
                        somma_colli = sum_colli.getString(sum_colli.getColumnIndex("colli"));
                    }


                    while(conta_elementi.moveToNext()) {
                        count = conta_elementi.getString(conta_elementi.getColumnIndex("somma"));
                    }
                    // All seven group cursors are closed before the text is built; their values
                    // are already copied into locals.
                    sum_colli.close(); conta_elementi.close(); sum_marker.close(); esito_positivo.close();
                    esito_negativo.close(); document_totali.close(); documenti_non_esitati.close();

                    // Grouped rows show group totals instead of single package and mark values.
                    // The per-document values read in case S are not used by the grouped text.
                    switch (allDocument.getString(documenti("type_of_document"))) {
                        case "P":

                            if(allDocument.getString(documenti("sender_name")).length()>20)
                                sender_ragione = allDocument.getString(documenti("sender_name")).substring(0, 20);
                            else
                                sender_ragione = allDocument.getString(documenti("sender_name"));

                            if(allDocument.getString(documenti("sender_address")).length()>20)
                                sender_address = allDocument.getString(documenti("sender_address")).substring(0,20)+",<br/>";
                            else
                                sender_address =allDocument.getString(documenti("sender_address"))+",<br/>";

                            sender_address +=allDocument.getString(documenti("sender_postal_code"))+" ";
                            sender_address +=allDocument.getString(documenti("sender_locality"))+" (";
                            sender_address +=allDocument.getString(documenti("sender_province"))+"), ";
                            sender_address +=allDocument.getString(documenti("sender_country"));

                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));


                            // The cash total line is left out only when the summed mark reads
                            // exactly "0".
                            if(somma_marker.equals("0")){
                                testo_lista = "<b>" + sender_ragione + "</b><br/>" + sender_address + "<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/><b>Num. servizi</b>: <font color=\"#FE4E00\">" + count + "</font>";
                            }
                            else {
                                testo_lista = "<b>" + sender_ragione + "</b><br/>" + sender_address + "<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/><b><font color=\"#FE4E00\">Contrassegni: € <big>" + somma_marker + "</big></font></b>" + "<br/><b>Num. servizi</b>: <font color=\"#FE4E00\">" + count + "</font>";
                            }

                            break;


                        case "S":

                            if(allDocument.getString(documenti("reciver_name")).length()>20)
                                reciver_ragione = allDocument.getString(documenti("reciver_name")).substring(0, 20);
                            else
                                reciver_ragione = allDocument.getString(documenti("reciver_name"));

                            if(allDocument.getString(documenti("reciver_address")).length()>20)
                                reciver_address = allDocument.getString(documenti("reciver_address")).substring(0,20)+",<br/>";
                            else
                                reciver_address = allDocument.getString(documenti("reciver_address"))+",<br/>";

                            reciver_address += allDocument.getString(documenti("reciver_postal_code"))+" ";
                            reciver_address += allDocument.getString(documenti("reciver_locality"))+" (";
                            reciver_address += allDocument.getString(documenti("reciver_province"))+"), ";
                            reciver_address += allDocument.getString(documenti("reciver_country"));

                            colli = allDocument.getString(documenti("package"));
                            contrassegno = "€ "+allDocument.getString(documenti("mark"));
                            richiestaConsegna = allDocument.getString(documenti("requested_delivery"));
                            noteConsegnaRitiro = allDocument.getString(documenti("note_delivery_withdrawal"));
                            esito = allDocument.getString(documenti("esitato"));
                            isNew = allDocument.getString(documenti("isNew"));

                            // Receiver-side version of the grouped text, with the same totals and
                            // the same "0" test.
                            if(somma_marker.equals("0")){
                                testo_lista = "<b>" + reciver_ragione + "</b><br/>" + reciver_address + "<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/><b>Num. servizi:</b> <font color=\"#FE4E00\">" + count + "</font>";
                            }
                            else {
                                testo_lista = "<b>" + reciver_ragione + "</b><br/>" + reciver_address + "<br/><b>Colli Totali:</b> <font color=\"#FE4E00\">" + somma_colli + "</font>" + "<br/><b><font color=\"#FE4E00\">Contrassegni: € <big>" + somma_marker + "</big></font></b>" + "<br/><b>Num. servizi:</b> <font color=\"#FE4E00\">" + count + "</font>";
                            }
                            break;
                    }
                }

                // Type, ids and position come from the row that represents the document or the
                // group.
                type = allDocument.getString(documenti("type_of_document"));

                document_id =  allDocument.getString(documenti("id"));
                bordero_id =  allDocument.getString(documenti("border_id"));
                // A position that is not numeric throws here and sends the whole load to the
                // catch.
                int position = Integer.parseInt(String.valueOf(allDocument.getString(documenti("position"))));

                // Type and reorder flag are joined without a separator; for example type P with
                // flag 1 becomes "P1".
                mItemArray.add(new Pair<>((long) position, document_id + "♣" + bordero_id + "♣" + testo_lista+"♣"+type+reorders_documents+"♣"+esito+"♣"+isNew+"♣"+grouping+"♣NOTSEE♣"+colore));

            }

            // The listener is installed again on each listDocument call, replacing the previous
            // one.
            sync.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The buttons stay disabled for the whole sync. Only the download re-enables
                    // them when it ends.
                    allData.setEnabled(false);
                    toDo.setEnabled(false);
                    newData.setEnabled(false);

                    // Check Wi-Fi e rete mobile
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Every network entry is scanned; for each type, the last matching entry
                    // decides its flag.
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

                    // With no connection, RETE is set to NO so the next online sync uploads
                    // pending local data first, and NewDataActivity is started again.
                    if(!haveConnectedMobile && !haveConnectedWifi){
                        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("RETE", "NO");
                        editor.commit();
                        Toast.makeText(context, getString(R.string.carica_dati), Toast.LENGTH_SHORT).show();
                        Intent thisPage = new Intent(getContext(), NewDataActivity.class);
                        startActivity(thisPage);
                    }
                    else{

                        // execute runs onPreExecute at once on this thread, so the position
                        // snapshot is taken before the upload or download below starts. The
                        // default serial executor runs the background steps one after another.
                        new UpdatePosition().execute();

                        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                        String net = settings.getString("RETE", "");

                        // Upload happens only after an offline attempt left RETE at NO; otherwise
                        // only the download runs.
                        if(net.equals("NO")){
                            Cursor STATES = db.rawQuery("SELECT * FROM documents_states", null);
                            Cursor ATTACCHEES = db.rawQuery("SELECT * FROM documents_attachments", null);
                            // Only returns created locally are sent. Downloaded ones are stored
                            // with is_new 0 by DownloadDoc.
                            Cursor RESOSICURO = db.rawQuery("SELECT * FROM returns where is_new=1", null);

                            // Attachments alone do not trigger an upload. When there are no states
                            // and no new returns, the download runs directly.
                            if(STATES.getCount()==0&&RESOSICURO.getCount()==0){
                                new DownloadDoc().execute();
                            }
                            else{
                                // Separate write indices for the three arrays, each sized to its
                                // cursor count.
                                int map_state = 0, map_reso = 0, map_attach = 0;

                                // Preparo i dati degli STATI per l'upload JSON
                                mappona_state = new Map[STATES.getCount()];

                                while(STATES.moveToNext()) {

                                    mappina_state = new HashMap<String, String>();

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

                                    map_state++;
                                    System.out.println("COMPANY ID => "+STATES.getString(documentStates("company_id")));
                                    System.out.println("user_id => "+STATES.getString(documentStates("user_id")));
                                    System.out.println("border_id => "+STATES.getString(documentStates("border_id")));
                                    System.out.println("document_id => "+STATES.getString(documentStates("document_id")));
                                    System.out.println("state_id => "+STATES.getString(documentStates("state_id")));
                                    System.out.println("note => "+STATES.getString(documentStates("note")));
                                    System.out.println("date_hour => "+STATES.getString(documentStates("date_hour")));
                                    System.out.println("name => "+STATES.getString(documentStates("name")));

                                }

                                // Preparo i dati dei RESO per l'upload JSON
                                mappona_reso = new Map[RESOSICURO.getCount()];
                                // Only returns with is_new=1 reach this array, in cursor order.
                                while(RESOSICURO.moveToNext()){
                                    mappina_reso = new HashMap<String, String>();

                                    mappina_reso.put("company_id", RESOSICURO.getString(reso("company_id")));
                                    mappina_reso.put("user_id", RESOSICURO.getString(reso("user_id")));
                                    mappina_reso.put("barcode", RESOSICURO.getString(reso("barcode")));
                                    mappina_reso.put("order_reference", RESOSICURO.getString(reso("order_reference")));
                                    mappina_reso.put("date_hour", RESOSICURO.getString(reso("date_hour")));

                                    mappona_reso[map_reso] = mappina_reso;

                                    map_reso++;
                                }

                                // Preparo i dati degli ALLEGATI per l'upload JSON
                                mappona_attach=new Map[ATTACCHEES.getCount()];

                                // Each attachment row becomes a map with ids and the attached
                                // value.
                                while(ATTACCHEES.moveToNext()){
                                    mappina_attach = new HashMap<String, String>();

                                    mappina_attach.put("company_id", ATTACCHEES.getString(documentAttachements("company_id")));
                                    mappina_attach.put("user_id", ATTACCHEES.getString(documentAttachements("user_id")));
                                    mappina_attach.put("border_id", ATTACCHEES.getString(documentAttachements("border_id")));
                                    mappina_attach.put("document_id", ATTACCHEES.getString(documentAttachements("document_id")));
                                    mappina_attach.put("attached", ATTACCHEES.getString(documentAttachements("attached")));

                                    mappona_attach[map_attach] = mappina_attach;

                                    map_attach++;
                                }

                                try {

                                    // The JSONArray constructor wraps each Map as a JSON object;
                                    // the arrays are read by UploadAll.
                                    json_states = new JSONArray(mappona_state);
                                    json_reso = new JSONArray(mappona_reso);
                                    json_attachments = new JSONArray(mappona_attach);


                                    Log.i("STATI => ", String.valueOf(json_states));
                                    Log.i("ALLEGATI => ", String.valueOf(json_attachments));

                                    new UploadAll().execute();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            // The cursors are closed only after all their rows are copied into the
                            // maps.
                            STATES.close(); ATTACCHEES.close(); RESOSICURO.close();

                        }
                        else{
                            // RETE is not NO, so nothing is pending from an offline attempt and
                            // the download runs right away.
                            new DownloadDoc().execute();
                        }

                    }
                }
            });

            // The adapter is attached only after every row is built without error.
            setupListRecyclerView();
            allDocument.close();

        }catch (Exception e){
            // Se non si riesce a recuperare i documenti per il rawquery
            Intent home = new Intent(context, HomeActivity.class);
            startActivity(home);
            Toast.makeText(context, "Attenzione, non sono stati scaricati tutti i dati. Attendi la fine della sincronizzazione!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a vertical list over mItemArray. Horizontal dragging is turned off and MyDragItem
     * draws the floating row.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.image, false);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.list_item));
    }

    // Clicco sul barcode e apro la fotocamera
    public void launchActivity(Class<?> clss) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(context, clss);
            startActivity(intent);
        }
    }

    /**
     * Builds a form-encoded body in list order, with each name and value UTF-8 URL-encoded. For
     * example, user_id=7 and documents=[1] give "user_id=7&documents=%5B1%5D". An empty list gives
     * an empty string.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException{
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
     * Sends the position of every local document to the server before any upload or download. The
     * response is only parsed and printed, and the local data is not changed.
     */
    class UpdatePosition extends AsyncTask<Void, Void, Void> {

        String response;
        StringBuilder builder;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        JSONArray STATES, DOCUMENTS, MESSAGE, array;
        JSONObject USERS, COMPANY;
        ProgressDialog pDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try{
                // Reads every row of documents, new or not, and keeps four columns per row.
                Cursor updatePosition  = db.rawQuery("SELECT * FROM documents", null);

                array = new JSONArray();

                while(updatePosition.moveToNext()) {

                    JSONObject objectJson = new JSONObject();
                    objectJson.put("document_id", updatePosition.getString(documenti("id")));
                    objectJson.put("company_id", updatePosition.getString(documenti("company_id")));
                    objectJson.put("border_id", updatePosition.getString(documenti("border_id")));
                    objectJson.put("position", updatePosition.getString(documenti("position")));

                    array.put(objectJson);

                }
                updatePosition.close();
            }catch (Exception e){
                // If the table cannot be read, the home screen opens; array stays null and is sent
                // as the text "null".
                Intent home = new Intent(getContext(), HomeActivity.class);
                startActivity(home);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {

                URL url = new URL("https://forlog-server.example/forlog/services/application/update_documents_position.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Timeouts are in milliseconds: 1000000 is about 16.7 minutes to read and 1500000
                // is 25 minutes to connect.
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>();

                parametri.add(new BasicNameValuePair("user_id", String.valueOf(id_utente)));
                // The document list goes out as a single parameter holding the JSON array text.
                parametri.add(new BasicNameValuePair("documents",String.valueOf(array)));

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));

                writer.flush();
                writer.close();
                os.close();

                // getOutputStream has already opened the connection, so this call adds nothing.
                conn.connect();

                // On any status other than 200, builder stays unset, the parse below throws, and
                // the catch opens the home screen.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                } else {
                    response = "";
                }

                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>"+finalResult);

            } catch (Exception e){
                Intent home = new Intent(context, HomeActivity.class);
                startActivity(home);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {




        }
    }

    // Class per inviare tutti i dati sul server
    class UploadAll extends AsyncTask<Void, Void, Void> {

        String response;
        StringBuilder builder;
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        ProgressDialog pDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Sincronizzazione...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();


        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                URL url = new URL("https://forlog-server.example/forlog/services/application/upload_all_test.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> parametri = new ArrayList<>();

                // Each payload is sent as JSON text; a null array is sent as the text "null".
                parametri.add(new BasicNameValuePair("json_states", String.valueOf(json_states)));
                parametri.add(new BasicNameValuePair("json_returns",String.valueOf(json_reso)));
                parametri.add(new BasicNameValuePair("json_attachments",String.valueOf(json_attachments)));

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // Same response handling as UpdatePosition: only a 200 reply fills builder.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    builder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                } else {
                    response = "";
                }

                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISPOSTA =>"+finalResult);
            } catch (Exception e){
                Intent home = new Intent(context, HomeActivity.class);
                startActivity(home);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // The dialog is dismissed before parsing, so it closes whatever the outcome.
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            try {

                // The reply must contain log.success. A missing reply or key is only printed, no
                // download starts, and the sync buttons stay disabled.
                int success = Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success")));

                if(success==1){

                    // Returns are not deleted here. The sent rows stay until DownloadDoc drops and
                    // recreates the returns table.
                    String delete_state = "DELETE FROM documents_states";
                    String delete_attached ="DELETE FROM documents_attachments";

                    db.execSQL(delete_state);
                    db.execSQL(delete_attached);

                    SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = settings.edit();

                    // SI makes the next online sync go straight to the download.
                    editor.putString("RETE", "SI");
                    editor.commit();

                    new DownloadDoc().execute();

                }
                else{

                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();


                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    // Class per scaricare i dati dal server in locale

    class DownloadDoc extends AsyncTask<Void, Void, Void> {

        int success;

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        JSONArray RESO, DOCUMENTS;
        ProgressDialog pDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks the screen while the download and the table rebuild run.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Caricamento");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://forlog-server.example/forlog/services/application/download_all_test.php");

                // 1 is only the initial capacity; the list grows to hold both parameters.
                List<BasicNameValuePair> parametri= new ArrayList<>(1);
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                // Sends the user id and the company id as a URL-encoded form body.
                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);

                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);

                // success stays 0 unless this line runs, and log.success must arrive as a JSON
                // string for the cast to work.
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
        protected void onPostExecute(Void args) {

            try {

                // Any other outcome shows the error. The dialog closes and the buttons come back
                // in any case.
                if(success==1){

                    // Both tables are dropped and recreated. Any local return still marked
                    // is_new=1 is lost unless the RETE NO path uploaded it first.
                    db.execSQL("DROP TABLE IF EXISTS 'documents'");
                    // drop table returns
                    db.execSQL("DROP TABLE IF EXISTS 'returns'");


                    // Query con la creazione della tabella returns
                    String CREATE_RESO = "CREATE TABLE IF NOT EXISTS returns(" +
                            "id INTEGER PRIMARY KEY, " +
                            "company_id VARCHAR(255), " +
                            "user_id int(255), " +
                            "barcode VARCHAR(255), " +
                            "order_reference VARCHAR(255), " +
                            "date_hour VARCHAR(255), " +
                            "is_new int(255)" +
                            ");";
                    // id is the primary key, so a repeated return id in the reply makes the insert
                    // throw.
                    db.execSQL(CREATE_RESO);

                    RESO = finalResult.getJSONObject("data").getJSONArray("returns");

                    int count_returns = RESO.length();

                    // The values are positional with no column list, so their order must match
                    // CREATE_RESO. Single quotes are doubled, so O'Neil is stored from 'O''Neil'.
                    // Downloaded returns get is_new 0, so they are never uploaded again.
                    for(int i = 0; i<count_returns; i++){

                        //insert RESO data
                        String INSERT_RESO = "INSERT INTO returns " +
                                "VALUES('" +

                                Integer.parseInt(RESO.getJSONObject(i).getString("id"))+"','" +
                                RESO.getJSONObject(i).getString("company_id").replace("'","''") + "','" +

                                Integer.parseInt(RESO.getJSONObject(i).getString("user_id"))+"',";

                        INSERT_RESO += "'" +
                                RESO.getJSONObject(i).getString("barcode").replace("'","''")+"','" +
                                RESO.getJSONObject(i).getString("order_reference").replace("'","''") + "','" +
                                RESO.getJSONObject(i).getString("date_hour").replace("'","''")+"','0');";

                        //execution of all queries
                        db.execSQL(INSERT_RESO);

                    }


                    // This table has no primary key. The VALUES lists below fill its 39 columns in
                    // this exact order.
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(" +
                            "id INTEGER, " +
                            "type_of_document VARCHAR(255), " +
                            "company_id VARCHAR(255), " +
                            "user_id int(255), " +
                            "border_id int(255), " +
                            "reference VARCHAR(255), " +
                            "reference_sender VARCHAR(255), "+
                            "reference_courier VARCHAR(255), "+

                            //info for sender
                            "sender_name VARCHAR(255)," +
                            "sender_address VARCHAR(255), " +
                            "sender_postal_code VARCHAR(255), " +
                            "sender_locality VARCHAR(255), " +
                            "sender_province VARCHAR(255), " +
                            "sender_country VARCHAR(255), " +

                            //info for reciver
                            "reciver_name VARCHAR(255), " +
                            "reciver_address VARCHAR(255)," +
                            "reciver_postal_code VARCHAR(255), " +
                            "reciver_locality VARCHAR(255), " +
                            "reciver_province VARCHAR(255), " +
                            "reciver_country VARCHAR(255), "+

                            //info for packege
                            "phone VARCHAR(255), " +
                            "opening_time VARCHAR(255), " +
                            "package int(255), " +
                            "altra_UM decimal(8,3), " +
                            "pallet int(255), " +
                            "mark decimal(8,2), " +
                            "mode_recessed_mark VARCHAR(255), " +
                            "note_recessed_mark VARCHAR(255), " +
                            "note_delivery_withdrawal VARCHAR(255), " +
                            "note VARCHAR(255), " +
                            "requested_delivery VARCHAR(255), " +
                            "name VARCHAR(255), " +
                            "position int(255), " +
                            "isNew int(255), " +
                            "allow_edit tinyint(1), " +
                            "esitato int(255), " +
                            "grouping VARCHAR(255));";

                    // Query per la creazione della tabella DOCUMENTI
                    db.execSQL(CREATE_DOCUMENTS);

                    // hasDocuments 0 leaves the new table empty, so the reloaded list shows
                    // nothing.
                    if(Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString())!=0){


                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");

                        int count_document = DOCUMENTS.length();

                        // Numbers are parsed before they are inserted. For example, a mark of
                        // "12.5" is written as 12.5 and "0" as 0.0. A value that does not parse
                        // throws NumberFormatException.
                        for(int i = 0; i<count_document; i++) {

                            // insert DOCUMENTI data
                            String INSERT_DOCUMENTS = "INSERT INTO documents " +
                                    "VALUES('" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id")) + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("company_id").replace("'","''") + "',";

                            INSERT_DOCUMENTS += "'" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id")) + "','" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id")) + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reference").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'","''") + "',";

                            INSERT_DOCUMENTS += "'" +
                                    DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'", "''") + "',";

                            INSERT_DOCUMENTS += "'" +
                                    DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'","''") + "',";


                            INSERT_DOCUMENTS += "'" +
                                    DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("phone").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'","''") + "','" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package")) + "',";

                            INSERT_DOCUMENTS += "'" +
                                    Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM")) + "','" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet")) + "','" +
                                    Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark")) + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'","''") + "',";

                            INSERT_DOCUMENTS += "'" +
                                    DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("note").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'","''") + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("name").replace("'","''") + "','" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position")) + "',";

                            // isNew, allow_edit and esitato must be numeric; isNew decides whether
                            // the document appears in this list.
                            INSERT_DOCUMENTS += "'" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew")) + "','" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit")) + "','" +
                                    Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato")) + "','" +
                                    DOCUMENTS.getJSONObject(i).getString("grouping").replace("'","''") + "');";

                            //execution of all queries
                            db.execSQL(INSERT_DOCUMENTS);

                        }
                    }

                    // close db
                    db.close();

                    Intent thisPage = new Intent(getContext(), NewDataActivity.class);
                    startActivity(thisPage);
                }
                else{
                    // The local tables are left untouched when the server does not report success.
                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }
            }catch (JSONException e){
                e.printStackTrace();
                Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
            }
            finally{
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                allData.setEnabled(true);
                toDo.setEnabled(true);
                newData.setEnabled(true);
            }

        }
    }


    /**
     * Floating view shown while a row is dragged. It copies the text of the pressed row and uses
     * the list item background colour.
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
