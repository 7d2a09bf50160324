/*
 * Shows the documents whose grouping column matches the grouping saved in preferences, as a
 * reorderable list read from the local SQLite "documents" table. It also offers buttons to other
 * list screens, a barcode scanner and a sync icon. onCreateView reads preferences, opens the
 * shared db handle, wires the buttons and the drag listener, then calls listDocument, which fills
 * mItemArray and passes it to setupListRecyclerView. Finishing a drag writes each item's new
 * position back to the table. The sync click either marks the app offline, uploads queued states,
 * returns and attachments through UploadAll, or calls DownloadDoc. UploadAll continues into
 * DownloadDoc on success, and DownloadDoc rebuilds the documents and returns tables and restarts
 * SeeGroupingActivity.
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
import android.support.v4.app.FragmentTransaction;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class SeeGroupingFragment extends Fragment {
    /**
     * One entry per listed document, in query order. The Long is the document's stored position
     * and doubles as the list item id. The String joins nine fields with ♣: document id, border
     * id, HTML text, type followed by reorders_documents, esitato, isNew, grouping, the literal
     * SEE, and the colour letter.
     */
    private ArrayList<Pair<Long, String>> mItemArray;
    private DragListView mDragListView;
    private MySwipeRefreshLayout mRefreshLayout;
    /**
     * Name of the SQLite database opened in onCreateView, and by the async tasks through the
     * shared db handle.
     */
    public static final String DBNAME="DATABASE_FORLOG";
    /**
     * SharedPreferences file holding id_azienda, id_utente, grouping, reorders_documents, name and
     * the RETE flag read and written by the sync logic.
     */
    public static final String FILE_NAME="MYFILE";
    public static final String PATH_DB="/data/data/com.brisara.forlog/databases/DATABASE_FORLOG";
    /**
     * Set by the sync click while it scans network entries. As instance fields they keep their
     * last value across clicks when no entry of that type is seen.
     */
    boolean haveConnectedWifi;
    boolean haveConnectedMobile;
    public Button allData, toDo = null;
    public Button newData;
    /**
     * Scratch values for the row that listDocument is formatting, also reused by the drag listener
     * for document and border ids. colore starts as "N" and is reassigned to N, V or R for each
     * grouped row.
     */
    String document_id, bordero_id, sender_name, sender_address, reciver_name, reciver_address, colli, mark, requested_delivery, note_delivery_withdrawal
            ,nome_utente, grouping, colore = "N";
    /**
     * Grouping value from preferences, bound as the only parameter of listDocument's main query.
     */
    String getGrouping;
    /**
     * json_states, json_reso and json_attachments are built by the sync click from local tables
     * and posted by UploadAll. json_map wraps mappa after a drag.
     */
    JSONArray json_reso, json_states, json_attachments, json_map;
    int id_utente;
    String id_azienda;
    /**
     * Rebuilt after each drag that moves an item, with one "user|company|border|document|position"
     * string per list entry.
     */
    String[] mappa;
    /**
     * Each row of documents_states, returns or documents_attachments becomes one String map, and
     * the maps are collected into the matching array before JSON conversion.
     */
    Map<String, String> mappina_state, mappina_reso, mappina_attach;
    Map[] mappona_state, mappona_reso, mappona_attach;
    ImageView sync;
    Context context;
    SQLiteDatabase db;
    /**
     * reorders_documents comes from preferences: 0 turns dragging off and any other value turns it
     * on, and it is also appended to the type in each item string. position holds the adapter
     * position of the item being written in the drag loop.
     */
    int reorders_documents, position;

    /**
     * Request code passed with the camera permission request in launchActivity.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public SeeGroupingFragment() {
    }

    public static SeeGroupingFragment newInstance() {
        return new SeeGroupingFragment();
    }

    /**
     * Declares that this fragment takes part in the options menu, so the framework calls its menu
     * callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Order matters here: preferences and the db handle must be ready before listDocument runs at
     * the end, since that method queries db with getGrouping and appends reorders_documents to
     * each item. Integer.parseInt needs reorders_documents to be stored as an integer string; the
     * empty default would make it throw NumberFormatException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        id_azienda = settings.getString("id_azienda", "");
        id_utente = settings.getInt("id_utente", 0);
        getGrouping = settings.getString("grouping", "");

        View view = inflater.inflate(R.layout.list_layout, container, false);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mDragListView = view.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Taken from the list view and used for the database, connectivity checks, toasts,
        // progress dialogs and the permission request.
        context = mDragListView.getContext();
        sync = view.findViewById(R.id.sync);

        // One handle shared by listDocument, the drag listener, the sync click and both async
        // tasks. DownloadDoc closes it after rebuilding the tables.
        db = context.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);

        reorders_documents = Integer.parseInt(settings.getString("reorders_documents", ""));

        // Pull-to-refresh stays off. Both drag callbacks below set it off again, so a drag never
        // turns it on.
        mRefreshLayout.setEnabled(false);
        allData = view.findViewById(R.id.allData);
        allData.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Each navigation button closes the shared handle before this fragment is
                // replaced, so the handle is not left open once this view is gone.
                db.close();
                showFragment(AllDataFragment.newInstance());
            }
        });

        toDo =view.findViewById(R.id.toDo);
        toDo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                db.close();
                showFragment(ToDoFragment.newInstance());
            }
        });


        newData = view.findViewById(R.id.newData);
        newData.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                db.close();
                showFragment(NewDataFragment.newInstance());
            }
        });

        // Dragging is allowed only when reorders_documents is nonzero; for example, a stored "0"
        // gives a fixed list and "1" a reorderable one.
        if (reorders_documents == 0) {
            mDragListView.setDragEnabled(false);
        } else {
            mDragListView.setDragEnabled(true);
        }

        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                mRefreshLayout.setEnabled(false);
            }

            // Runs only when the item actually moved. For every entry it asks the adapter for the
            // current position of the item whose id is that entry's stored position, then saves
            // that position to documents. For example, dragging the third item to the top rewrites
            // every row with its new index, 0 through size-1. The lookup relies on stored
            // positions being distinct, because they serve as item ids.
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                mRefreshLayout.setEnabled(false);
                if (fromPosition != toPosition) {
                    mappa = new String[mItemArray.size()];
                    for (int i = 0; i < mItemArray.size(); i++) {
                        position = mDragListView.getAdapter().getPositionForItemId(mItemArray.get(i).first);

                        // Splits on ♣ (escaping it has no effect on the regex). Parts 0 and 1 are
                        // the document and border ids, in the order listDocument joins them.
                        String[] parts = mItemArray.get(i).second.split("\\♣");
                        document_id = parts[0];
                        bordero_id = parts[1];

                        // For example, user 7, company "A1", border 3, document 42 and position 0
                        // give "7|A1|3|42|0".
                        mappa[i] = id_utente + "|" + id_azienda + "|" + bordero_id + "|" + document_id + "|" + position;
                        String UPDATE_POSITION = "UPDATE documents SET position=? where  user_id=? AND company_id=? AND id=? AND border_id=?; ";
                        // A bound statement that matches the row by user, company, document id and
                        // border id. All values are passed as strings.
                        db.execSQL(UPDATE_POSITION, new Object[]{String.valueOf(position), String.valueOf(id_utente), id_azienda, document_id, bordero_id});
                    }
                    try {
                        json_map = new JSONArray(mappa);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        listDocument();
        return view;
    }

    /**
     * Swaps the fragment shown in R.id.container under the tag "fragment". No back-stack entry is
     * added, so Back does not return here.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment,"fragment");
        fragmentTransaction.commit();
    }

    /**
     * Installs the custom action-bar layout with its colour, shows the user name stored in
     * preferences, and makes the barcode icon start FullScannerActivity through the permission
     * check in launchActivity. These views are found on the activity rather than on this
     * fragment's view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true); //enable it to display a  custom view in the action bar.
        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(R.layout.action_bar_scan);//add the custom view to the action bar
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xfffe4e00));

        SharedPreferences settings;
        settings = getActivity().getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        nome_utente = settings.getString("name", "");
        TextView autista = getActivity().findViewById(R.id.nomeAutista);
        autista.setText(nome_utente);
        ImageView barCode = getActivity().findViewById(R.id.barcode);
        barCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(FullScannerActivity.class);
            }
        });
    }

    /**
     * Builds mItemArray from the documents whose grouping equals getGrouping, ordered by position,
     * then sets the sync click listener and the adapter. Type "S" rows show receiver details and
     * type "P" rows show sender details. A grouped row also gets a colour letter from the outcome
     * counts of its grouping. Because the query filters on equality, the empty-grouping branch is
     * reached only when getGrouping itself is empty.
     */
    public void listDocument() {
        String testo_lista = "", esito="", isNew="";
        Cursor allDocument = db.rawQuery("SELECT * FROM documents WHERE grouping = ? ORDER BY position ASC", new String[]{getGrouping});
        mItemArray = new ArrayList<>();

        while (allDocument.moveToNext()) {
            // Rows with no grouping carry the label "vuoto" in the item string instead of a
            // grouping value.
            if(allDocument.getString(AttributiTabelle.documenti("grouping")).isEmpty()) {
                grouping="vuoto";
                // Types other than S and P set nothing here, so testo_lista, esito and isNew keep
                // the previous row's values, or empty strings on the first row.
                switch (allDocument.getString(AttributiTabelle.documenti("type_of_document"))) {
                    case "S":
                        // Name and street are each cut to their first 20 characters; a
                        // 25-character name keeps only characters 0–19. The address then gets
                        // postal code, locality, province in parentheses and country, with HTML
                        // line breaks between parts.
                        if (allDocument.getString(AttributiTabelle.documenti("reciver_name")).length() > 20) {
                            reciver_name = allDocument.getString(AttributiTabelle.documenti("reciver_name")).substring(0, 20);
                        } else {
                            reciver_name = allDocument.getString(AttributiTabelle.documenti("reciver_name"));
                        }
                        if (allDocument.getString(AttributiTabelle.documenti("reciver_address")).length() > 20) {
                            reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")).substring(0, 20) + ",<br/>";
                        } else {
                            reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")) + ",<br/>";
                        }
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_postal_code")) + " ";
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_locality")) + " (";
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_province")) + "), ";
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_country"));
                        colli = allDocument.getString(AttributiTabelle.documenti("package"));
                        // The euro-prefixed amount is shown only when the stored mark parses to a
                        // nonzero number. For example, "0.0" gives the plain layout, while "12.5"
                        // adds an orange "Contrassegno: € 12.5" after the package count.
                        mark = "\u20ac " + allDocument.getString(AttributiTabelle.documenti("mark"));
                        requested_delivery = allDocument.getString(AttributiTabelle.documenti("requested_delivery"));
                        note_delivery_withdrawal = allDocument.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                        esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                        isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                        if (Double.parseDouble(allDocument.getString(AttributiTabelle.documenti("mark"))) == 0) {
                            testo_lista = "<b>" + reciver_name + "</b><br/>" + reciver_address + "<br/>Colli: " + colli + "<br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        } else {
                            testo_lista = "<b>" + reciver_name + "</b><br/>" + reciver_address + "<br/>Colli: " + colli + " - <b><font color=\"#FE4E00\">Contrassegno: <big>" + mark + "</big></font></b><br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        }
                        break;
                    case "P":
                        if (allDocument.getString(AttributiTabelle.documenti("sender_name")).length() > 20) {
                            sender_name = allDocument.getString(AttributiTabelle.documenti("sender_name")).substring(0, 20);
                        } else {
                            sender_name = allDocument.getString(AttributiTabelle.documenti("sender_name"));
                        }
                        if (allDocument.getString(AttributiTabelle.documenti("sender_address")).length() > 20) {
                            sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")).substring(0, 20) + ",<br/>";
                        } else {
                            sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")) + ",<br/>";
                        }
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_postal_code")) + " ";
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_locality")) + " (";
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_province")) + "), ";
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_country"));
                        colli = allDocument.getString(AttributiTabelle.documenti("package"));
                        mark = "\u20ac " + allDocument.getString(AttributiTabelle.documenti("mark"));
                        requested_delivery = allDocument.getString(AttributiTabelle.documenti("requested_delivery"));
                        note_delivery_withdrawal = allDocument.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                        esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                        isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                        if (Double.parseDouble(allDocument.getString(AttributiTabelle.documenti("mark"))) == 0) {
                            testo_lista = "<b>" + sender_name + "</b><br/>" + sender_address + "<br/>Colli: " + colli + "<br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        } else {
                            testo_lista = "<b>" + sender_name + "</b><br/>" + sender_address + "<br/>Colli: " + colli + " - <b><font color=\"#FE4E00\">Contrassegno:  <big>" + mark + "</big></font></b><br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        }
                        break;
                    default:
                        break;
                }
            }
            else{
                // Each grouped row runs four aggregate queries bound to its grouping value, so
                // rows sharing a grouping get the same counts.
                int positivo=0, negativo=0;
                grouping = allDocument.getString(AttributiTabelle.documenti("grouping"));
                Cursor sum_colli = db.rawQuery("SELECT SUM(package) AS colli FROM documents WHERE grouping=?", new String[]{grouping});
                Cursor conta_elementi = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?", new String[]{grouping});
                Cursor esito_positivo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=? AND esitato='1'", new String[]{grouping});
                Cursor esito_negativo = db.rawQuery("SELECT COUNT(*) AS somma FROM documents WHERE grouping=?  AND esitato='2'", new String[]{grouping});

                // COUNT returns a single row, so each loop reads exactly one value into its
                // counter.
                while (esito_positivo.moveToNext()) {
                    positivo = Integer.parseInt(esito_positivo.getString(esito_positivo.getColumnIndex("somma")));
                }
                while (esito_negativo.moveToNext()) {
                    negativo = Integer.parseInt(esito_negativo.getString(esito_negativo.getColumnIndex("somma")));
                }
                // The colour letter comes from outcome counts: no rows with esitato 1 or 2 gives
                // "N", and positives at least equal to negatives gives "V", so 3/1 and 2/2 are
                // both V. Fewer positives gives "R", as with 1/2.
                if(positivo==0&&negativo==0){
                    colore = "N";
                }
                else if(positivo >= negativo){
                    colore = "V";
                }else{
                    colore = "R";
                }
                while (sum_colli.moveToNext()) {
                    sum_colli.getString(sum_colli.getColumnIndex("colli"));
                }
                while (conta_elementi.moveToNext()) {
                    conta_elementi.getString(conta_elementi.getColumnIndex("somma"));
                }
                // All four cursors are closed on every grouped row, before the next row opens its
                // own.
                sum_colli.close(); conta_elementi.close(); esito_positivo.close(); esito_negativo.close();
                // Same text layout as the ungrouped branch; only the grouping label and the colour
                // letter differ between the two branches.
                switch (allDocument.getString(AttributiTabelle.documenti("type_of_document"))) {
                    case "S":
                        if (allDocument.getString(AttributiTabelle.documenti("reciver_name")).length() > 20) {
                            reciver_name = allDocument.getString(AttributiTabelle.documenti("reciver_name")).substring(0, 20);
                        } else {
                            reciver_name = allDocument.getString(AttributiTabelle.documenti("reciver_name"));
                        }
                        if (allDocument.getString(AttributiTabelle.documenti("reciver_address")).length() > 20) {
                            reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")).substring(0, 20) + ",<br/>";
                        } else {
                            reciver_address = allDocument.getString(AttributiTabelle.documenti("reciver_address")) + ",<br/>";
                        }
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_postal_code")) + " ";
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_locality")) + " (";
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_province")) + "), ";
                        reciver_address += allDocument.getString(AttributiTabelle.documenti("reciver_country"));
                        colli = allDocument.getString(AttributiTabelle.documenti("package"));
                        mark = "\u20ac " + allDocument.getString(AttributiTabelle.documenti("mark"));
                        requested_delivery = allDocument.getString(AttributiTabelle.documenti("requested_delivery"));
                        note_delivery_withdrawal = allDocument.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                        esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                        isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                        if (Double.parseDouble(allDocument.getString(AttributiTabelle.documenti("mark"))) == 0) {
                            testo_lista = "<b>" + reciver_name + "</b><br/>" + reciver_address + "<br/>Colli: " + colli + "<br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        } else {
                            testo_lista = "<b>" + reciver_name + "</b><br/>" + reciver_address + "<br/>Colli: " + colli + " - <b><font color=\"#FE4E00\">Contrassegno: <big>" + mark + "</big></font></b><br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        }
                        break;
                    case "P":
                        if (allDocument.getString(AttributiTabelle.documenti("sender_name")).length() > 20) {
                            sender_name = allDocument.getString(AttributiTabelle.documenti("sender_name")).substring(0, 20);
                        } else {
                            sender_name = allDocument.getString(AttributiTabelle.documenti("sender_name"));
                        }
                        if (allDocument.getString(AttributiTabelle.documenti("sender_address")).length() > 20) {
                            sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")).substring(0, 20) + ",<br/>";
                        } else {
                            sender_address = allDocument.getString(AttributiTabelle.documenti("sender_address")) + ",<br/>";
                        }
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_postal_code")) + " ";
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_locality")) + " (";
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_province")) + "), ";
                        sender_address += allDocument.getString(AttributiTabelle.documenti("sender_country"));
                        colli = allDocument.getString(AttributiTabelle.documenti("package"));
                        mark = "\u20ac " + allDocument.getString(AttributiTabelle.documenti("mark"));
                        requested_delivery = allDocument.getString(AttributiTabelle.documenti("requested_delivery"));
                        note_delivery_withdrawal = allDocument.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                        esito = allDocument.getString(AttributiTabelle.documenti("esitato"));
                        isNew = allDocument.getString(AttributiTabelle.documenti("isNew"));
                        if (Double.parseDouble(allDocument.getString(AttributiTabelle.documenti("mark"))) == 0) {
                            testo_lista = "<b>" + sender_name + "</b><br/>" + sender_address + "<br/>Colli: " + colli + "<br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        } else {
                            testo_lista = "<b>" + sender_name + "</b><br/>" + sender_address + "<br/>Colli: " + colli + " - <b><font color=\"#FE4E00\">Contrassegno:  <big>" + mark + "</big></font></b><br/>Rich. consegna: " + requested_delivery + "<br/>" + note_delivery_withdrawal;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Type, ids and position are read for every row, whichever branch ran.
            String type = allDocument.getString(AttributiTabelle.documenti("type_of_document"));
            document_id = allDocument.getString(AttributiTabelle.documenti("id"));
            bordero_id = allDocument.getString(AttributiTabelle.documenti("border_id"));

            int position = Integer.parseInt(String.valueOf(allDocument.getString(AttributiTabelle.documenti("position"))));

            // For example, document 42, border 3, type S with reorders 1, esitato 0, isNew 1,
            // grouping G and colour V gives "42♣3♣<html>♣S1♣0♣1♣G♣SEE♣V" under id 42's stored
            // position.
            mItemArray.add(new Pair<>((long) position, document_id + "♣" + bordero_id + "♣" + testo_lista + "♣" + type + reorders_documents + "♣" + esito + "♣" + isNew + "♣"+grouping+"♣SEE♣" + colore));
        }

        // The listener is attached each time listDocument runs. Any sync path that reaches
        // DownloadDoc re-enables the three buttons in its finally block.
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The navigation buttons are disabled so the user cannot leave while a sync is
                // starting.
                allData.setEnabled(false);
                toDo.setEnabled(false);
                newData.setEnabled(false);
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();

                // The last network entry named WIFI or MOBILE decides each flag. If no entry of a
                // type is listed, that flag keeps its earlier value.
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
                // With no connection the offline state is recorded as RETE = "NO" (commit writes
                // it at once), a toast is shown and SeeGroupingActivity is started again.
                if (!haveConnectedMobile && !haveConnectedWifi) {
                    SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("RETE", "NO");
                    editor.commit();
                    Toast.makeText(context, getString(R.string.carica_dati), Toast.LENGTH_SHORT).show();

                    Intent thisPage = new Intent(getContext(),SeeGroupingActivity.class);
                    startActivity(thisPage);
                } else {
                    SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
                    String net = settings.getString("RETE", "");

                    // RETE is "NO" after an offline attempt and returns to "SI" only after a
                    // successful UploadAll. While it is "NO", queued local rows are sent before
                    // any download.
                    if (net.equals("NO")) {
                        Cursor STATES = db.rawQuery("SELECT * FROM documents_states", null);
                        Cursor ATTACCHEES = db.rawQuery("SELECT * FROM documents_attachments", null);
                        Cursor RESOSICURO = db.rawQuery("SELECT * FROM returns where is_new=1", null);
                        // An upload happens only when there are state rows or new returns;
                        // attachment rows alone go straight to a download.
                        if (STATES.getCount() == 0 && RESOSICURO.getCount() == 0) {
                            new DownloadDoc().execute();
                        } else {
                            // The arrays are sized from the cursor counts and filled in cursor
                            // order, so each slot holds exactly one row's map.
                            mappona_state = new Map[STATES.getCount()];
                            int map_state = 0;
                            while (STATES.moveToNext()) {
                                mappina_state = new HashMap<String, String>();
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
                            mappona_reso = new Map[RESOSICURO.getCount()];
                            int map_reso = 0;
                            while (RESOSICURO.moveToNext()) {
                                mappina_reso = new HashMap<String, String>();
                                mappina_reso.put("company_id", RESOSICURO.getString(AttributiTabelle.reso("company_id")));
                                mappina_reso.put("user_id", RESOSICURO.getString(AttributiTabelle.reso("user_id")));
                                mappina_reso.put("barcode", RESOSICURO.getString(AttributiTabelle.reso("barcode")));
                                mappina_reso.put("order_reference", RESOSICURO.getString(AttributiTabelle.reso("order_reference")));
                                mappina_reso.put("date_hour", RESOSICURO.getString(AttributiTabelle.reso("date_hour")));
                                mappona_reso[map_reso] = mappina_reso;
                                map_reso++;
                            }
                            mappona_attach = new Map[ATTACCHEES.getCount()];
                            int map_attach = 0;
                            while (ATTACCHEES.moveToNext()) {
                                mappina_attach = new HashMap<String, String>();
                                mappina_attach.put("company_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("company_id")));
                                mappina_attach.put("user_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("user_id")));
                                mappina_attach.put("border_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("border_id")));
                                mappina_attach.put("document_id", ATTACCHEES.getString(AttributiTabelle.documentAttachements("document_id")));
                                mappina_attach.put("attached", ATTACCHEES.getString(AttributiTabelle.documentAttachements("attached")));
                                mappona_attach[map_attach] = mappina_attach;
                                map_attach++;
                            }
                            // Wrapping the arrays turns each HashMap into a JSON object, giving
                            // one JSON array per table for UploadAll to post.
                            try {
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
                        // UploadAll reads the json fields, not these cursors, so they are closed
                        // right after the task is started.
                        STATES.close(); ATTACCHEES.close(); RESOSICURO.close();
                    }
                    else{
                        new DownloadDoc().execute();
                    }
                }
            }
        });
        setupListRecyclerView();
        allDocument.close();
    }

    /**
     * Attaches a vertical LinearLayoutManager and an ItemAdapter over mItemArray, using R.id.image
     * as the argument that picks the drag handle view. The floating view is the custom MyDragItem,
     * and horizontal dragging is off, so items move only up and down.
     */
    @SuppressWarnings("unchecked")
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter listAdapter = new ItemAdapter( mItemArray, R.layout.list_item, R.id.image, false);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.list_item));
    }

    /**
     * Floating view shown while a row is dragged: it copies the row's text and applies the list
     * background colour.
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


    /**
     * Without camera permission, the target class is stored in mClss and permission is requested
     * through the hosting activity, which receives the result. With permission already granted,
     * the activity starts at once.
     */
    public void launchActivity(Class<?> clss) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            ActivityCompat.requestPermissions((Activity) context,
                    new String[] { Manifest.permission.CAMERA },
                    ZXING_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(context, clss);
            startActivity(intent);
        }
    }

    /**
     * Target activity kept while a camera permission request is pending.
     */
    private Class<?> mClss;
    /*Post Parameter*/
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        // Builds a form-urlencoded body. For example, pairs (a, "1 2") and (b, "x&y") give
        // "a=1+2&b=x%26y". An empty list gives an empty string, and only pairs after the first are
        // preceded by "&".
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params) {
            if (first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }
    /**
     * Posts the three queued-data JSON arrays in one request. On a reply whose log.success is 1 it
     * clears local states and attachments, sets RETE back to "SI" and starts DownloadDoc.
     */
    class UploadAll extends AsyncTask<Void, Void, Void> {
        int success;
        JSONObject finalResult = null;
        JSONTokener tokener = null;
        StringBuilder builder;
        String response;
        ProgressDialog pDialog;


        /**
         * A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Sincronizzazione...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Sends the body built by getQuery and reads the whole reply into builder, then parses it
         * as one JSON object into finalResult. Any exception on this path starts HomeActivity with
         * FromEsit set to "NOesitato".
         */
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL("https://sync-server.example/forlog/services/application/upload_all_test.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 1,000,000 for reads (about 16.7 minutes) and
                // 1,500,000 for connecting (25 minutes).
                conn.setReadTimeout(1000000);
                conn.setConnectTimeout(1500000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                List<NameValuePair> parametri = new ArrayList<NameValuePair>();

                parametri.add(new BasicNameValuePair("json_states", String.valueOf(json_states)));
                parametri.add(new BasicNameValuePair("json_returns", String.valueOf(json_reso)));
                parametri.add(new BasicNameValuePair("json_attachments", String.valueOf(json_attachments)));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(parametri));
                writer.flush();
                writer.close();
                os.close();
                // getOutputStream above has already opened the connection, so this call adds
                // nothing.
                conn.connect();
                // On a non-200 status builder is never created, so the toString call below throws
                // and control goes to the catch block.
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
                System.out.println("RISPOSTA =>" + finalResult);
            } catch (Exception e) {
                Intent casa = new Intent(context, HomeActivity.class);
                casa.putExtra("FromEsit", "NOesitato");
                startActivity(casa);
            }
            return null;
        }

        /**
         * The dialog is dismissed first. success is read through String.valueOf, so a numeric 1 or
         * a string "1" both count. When finalResult is null after a failed request, the access
         * throws and is only printed, with no toast.
         */
        protected void onPostExecute(Void aVoid) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            try {
                if (Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success"))) == 1) {
                    // Only states and attachments are cleared here. The returns table is dropped
                    // and recreated by the DownloadDoc that follows.
                    String delete_state = "DELETE FROM documents_states";
                    String delete_attached = "DELETE FROM documents_attachments";
                    db.execSQL(delete_state);
                    db.execSQL(delete_attached);

                    SharedPreferences settings = getActivity().getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Marks the app online so the next sync goes straight to DownloadDoc.
                    editor.putString("RETE", "SI");
                    editor.commit();

                    new DownloadDoc().execute();

                } else {
                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches all documents and returns for id_utente and id_azienda, replaces both local tables
     * on success and restarts SeeGroupingActivity. On failure it shows a toast and leaves the
     * tables untouched.
     */
    class DownloadDoc extends AsyncTask<Void, Void, Void> {

        JSONArray DOCUMENTS, RESO;

        int success;
        ProgressDialog pDialog;
        JSONObject finalResult = null;
        JSONTokener tokener = null;

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Caricamento");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * success stays 0 whenever any step throws, so onPostExecute then takes the error-toast
         * path. The cast expects log.success to be a JSON string.
         */
        protected Void doInBackground(final Void... unused) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://sync-server.example/forlog/services/application/download_all_test.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);
                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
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
                success = Integer.parseInt((String) finalResult.getJSONObject("log").get("success"));

            } catch (ClientProtocolException e) {
                Log.d("1HTTPCLIENT", e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("2HTTPCLIENT", e.getLocalizedMessage());
            }catch (JSONException e){
                e.printStackTrace();
            }
            return null;

        }

        protected void onPostExecute(final Void aVoid) {
            try {
                if (success == 1) {

                    // Both tables are dropped before being recreated, so the local copies,
                    // including positions saved by dragging, are replaced by server data. Returns
                    // are inserted with is_new 0, so the sync click's is_new=1 query does not send
                    // them again.
                    db.execSQL("DROP TABLE IF EXISTS 'documents'");
                    db.execSQL("DROP TABLE IF EXISTS 'returns'");
                    String CREATE_RESO = "CREATE TABLE IF NOT EXISTS returns(id INTEGER PRIMARY KEY, company_id VARCHAR(255), user_id int(255), barcode VARCHAR(255), order_reference VARCHAR(255), date_hour VARCHAR(255), is_new int(255));";
                    db.execSQL(CREATE_RESO);
                    RESO = finalResult.getJSONObject("data").getJSONArray("returns");
                    int count_returns = RESO.length();
                    for (int i = 0; i < count_returns; i++) {
                        // Values are inlined as quoted SQL literals, with single quotes doubled so
                        // a value a'b is written as 'a''b'. Ids are first passed through
                        // Integer.parseInt.
                        String INSERT_RESO = "INSERT INTO returns VALUES('" + Integer.parseInt(RESO.getJSONObject(i).getString("id")) + "','" + RESO.getJSONObject(i).getString("company_id").replace("'", "''") + "','" + Integer.parseInt(RESO.getJSONObject(i).getString("user_id")) + "',";
                        INSERT_RESO = INSERT_RESO + "'" + RESO.getJSONObject(i).getString("barcode").replace("'", "''") + "','" + RESO.getJSONObject(i).getString("order_reference").replace("'", "''") + "','" + RESO.getJSONObject(i).getString("date_hour").replace("'", "''") + "','0');";
                        db.execSQL(INSERT_RESO);
                    }
                    // The insert below gives no column names, so its 37 values must follow this
                    // exact column order. listDocument reads these columns through the indexes
                    // AttributiTabelle.documenti returns for each name.
                    String CREATE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS documents(id INTEGER, type_of_document VARCHAR(255), company_id VARCHAR(255), user_id int(255), border_id int(255), reference VARCHAR(255), reference_sender VARCHAR(255), reference_courier VARCHAR(255), sender_name VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "sender_address VARCHAR(255), sender_postal_code VARCHAR(255), sender_locality VARCHAR(255), sender_province VARCHAR(255), sender_country VARCHAR(255), reciver_name VARCHAR(255), reciver_address VARCHAR(255),reciver_postal_code VARCHAR(255), reciver_locality VARCHAR(255), reciver_province VARCHAR(255), reciver_country VARCHAR(255),";
                    CREATE_DOCUMENTS = CREATE_DOCUMENTS + "phone VARCHAR(255), opening_time VARCHAR(255), package int(255), altra_UM decimal(8,3), pallet int(255), mark decimal(8,2), mode_recessed_mark VARCHAR(255), note_recessed_mark VARCHAR(255), note_delivery_withdrawal VARCHAR(255), note VARCHAR(255), requested_delivery VARCHAR(255), name VARCHAR(255), position int(255), isNew int(255), allow_edit tinyint(1), esitato int(255), grouping VARCHAR(255));";
                    db.execSQL(CREATE_DOCUMENTS);

                    // When hasDocuments is 0, the documents table is recreated but stays empty, so
                    // the restarted screen shows no items.
                    if (Integer.parseInt(finalResult.getJSONObject("data").get("hasDocuments").toString()) != 0) {
                        DOCUMENTS = finalResult.getJSONObject("data").getJSONArray("documents");
                        int count_document = DOCUMENTS.length();
                        //inserimento dati in DOCUMENTS
                        for (int i = 0; i < count_document; i++) {
                            // Numeric fields go through Integer.parseInt or Double.parseDouble, so
                            // a non-numeric value throws NumberFormatException. That exception is
                            // not a JSONException, so the catch below does not handle it.
                            String INSERT_DOCUMENTS = "INSERT INTO documents VALUES('" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("id")) + "','" + DOCUMENTS.getJSONObject(i).getString("type_of_document").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("company_id").replace("'", "''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("user_id")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("border_id")) + "','" + DOCUMENTS.getJSONObject(i).getString("reference").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_sender").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reference_courier").replace("'", "''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("sender_name").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_address").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_postal_code").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_locality").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("sender_province").replace("'", "''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("sender_country").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_name").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_address").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_postal_code").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_locality").replace("'", "''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("reciver_province").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("reciver_country").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("phone").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("opening_time").replace("'", "''") + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("package")) + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("altra_UM")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("pallet")) + "','" + Double.parseDouble(DOCUMENTS.getJSONObject(i).getString("mark")) + "','" + DOCUMENTS.getJSONObject(i).getString("mode_recessed_mark").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("note_recessed_mark").replace("'", "''") + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + DOCUMENTS.getJSONObject(i).getString("note_delivery_withdrawal").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("note").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("requested_delivery").replace("'", "''") + "','" + DOCUMENTS.getJSONObject(i).getString("name").replace("'", "''") + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("position")) + "',";
                            INSERT_DOCUMENTS = INSERT_DOCUMENTS + "'" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("isNew")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("allow_edit")) + "','" + Integer.parseInt(DOCUMENTS.getJSONObject(i).getString("esitato")) + "','" + DOCUMENTS.getJSONObject(i).getString("grouping").replace("'", "''") + "');";
                            db.execSQL(INSERT_DOCUMENTS);
                        }
                    }
                    // The handle is closed before SeeGroupingActivity is started again to rebuild
                    // the list from the fresh tables.
                    db.close();
                    Intent thisPage = new Intent(getContext(),SeeGroupingActivity.class);
                    startActivity(thisPage);
                } else {
                    Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "Errore durante la sincronizzazione", Toast.LENGTH_SHORT).show();
            } finally {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                allData.setEnabled(true);
                toDo.setEnabled(true);
                newData.setEnabled(true);
            }
        }
    }
}
