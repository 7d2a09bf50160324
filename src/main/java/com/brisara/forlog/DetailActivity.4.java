package com.brisara.forlog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a document whose outcome is already recorded, read from the local documents table. db,
 * id_documento, id_bordero, id_azienda, richiestaEsitazione, descUM and noteDoc must be set before
 * documentoEsitato runs.
 */
public class DetailActivity extends AppCompatActivity {
    SQLiteDatabase db;
    String id_bordero;
    String id_azienda;
    boolean haveConnectedWifi, haveConnectedMobile;
    String descUM;
    String id_documento;
    String noteDoc;
    String reference;
    String reference_mitt;
    String richiestaEsitazione;
    String type_of_document;

    int tot_doc_group;



    /***** ESITO ASSEGNATO  *****/

    public void documentoEsitato() {

        TextView tipo_esito = (TextView) findViewById(R.id.tipo_esito);
        TextView tipo_esito_descrizione = (TextView) findViewById(R.id.tipo_esito_decrizione);
        TextView esito_nominativo_label = (TextView) findViewById(R.id.esito_nominativo_label);
        TextView esito_nominativo = (TextView) findViewById(R.id.esito_nominativo);
        TextView esito_note_label = (TextView) findViewById(R.id.esito_note_label);
        TextView esito_note = (TextView) findViewById(R.id.esito_note);


        // The application context is used to look up the system service, so the lookup does not
        // hold a reference to the activity.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Later entries of the same type overwrite earlier ones. If no entry reports WIFI or
        // MOBILE, the flag keeps its value from an earlier call, because neither field is reset
        // here.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            // Type names are compared without case, so "wifi" and "WIFI" both set the Wi-Fi flag.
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

        // Both flags must be false to count as offline. Then only the locally stored outcome is
        // shown and RETE is set to NO.
        if ((haveConnectedMobile == false) && (haveConnectedWifi == false)) {

            Toast.makeText(getApplication(), "Questo documento è esitato, collegati ad una rete per controllare il dettaglio dell'esito!", Toast.LENGTH_LONG).show();

            // The outcome views are made visible only in the offline branch. The text set on them
            // below comes from the local row.
            tipo_esito.setVisibility(View.VISIBLE);

            tipo_esito_descrizione.setVisibility(View.VISIBLE);

            esito_nominativo_label.setVisibility(View.VISIBLE);
            esito_nominativo.setVisibility(View.VISIBLE);

            esito_note_label.setVisibility(View.VISIBLE);
            esito_note.setVisibility(View.VISIBLE);

            /**** SCRITTURA STATO RETE IN SHAREDPREFERENCES ****/
            SharedPreferences settings = getSharedPreferences("MYFILE", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("RETE", "NO");
            editor.commit();

        } else {
            /**** SCRITTURA STATO RETE IN SHAREDPREFERENCES ****/
            SharedPreferences settings = getSharedPreferences("MYFILE", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // commit() writes synchronously, so RETE is already stored as SI before the task below
            // starts.
            editor.putString("RETE", "SI");
            editor.commit();

            // The task runs asynchronously. The local detail below is filled in either way,
            // without waiting for it.
            new DocumentiEsitati(DetailActivity.this).execute();

        }

         /* PULSANTI E CONTROLLER */
        TextView n_e = (TextView) findViewById(R.id.note);
        android.widget.Button conferma = (android.widget.Button) findViewById(R.id.conferma);
        android.widget.Button foto = (android.widget.Button) findViewById(R.id.foto);
        TextView data = (TextView) findViewById(R.id.data_now);
        TextView ora = (TextView) findViewById(R.id.ora_now);
        TextView data_txt = (TextView) findViewById(R.id.data);
        TextView ora_txt = (TextView) findViewById(R.id.ora);
        TextView note_esito = (TextView) findViewById(R.id.note_esito);
        TextView titolo = (TextView) findViewById(R.id.gest);
        android.widget.Button EFFETTUATA = (android.widget.Button) findViewById(R.id.effettuata);
        android.widget.Button NON_EFFETTUATA = (android.widget.Button) findViewById(R.id.non_effettuata);

        // The document already has an outcome, so the controls for entering one are hidden and the
        // screen becomes read-only.
        n_e.setVisibility(View.GONE);
        conferma.setVisibility(View.GONE);
        foto.setVisibility(View.GONE);
        data.setVisibility(View.GONE);
        ora.setVisibility(View.GONE);
        EFFETTUATA.setVisibility(View.GONE);
        NON_EFFETTUATA.setVisibility(View.GONE);
        data_txt.setVisibility(View.GONE);
        ora_txt.setVisibility(View.GONE);
        note_esito.setVisibility(View.GONE);
        // The title is set the same way whether or not a network is available.
        titolo.setText("GESTIONE");


        // CARICO DATI DETTAGLIO DOCUMENTO DA DATABASE
        String query_documenti = "SELECT * FROM documents " +
                "WHERE id = ? AND border_id = ?";
        // Only the first row matching id and border_id is used. With no match, none of the detail
        // views are filled.
        Cursor dettagli = db.rawQuery(query_documenti,
                new String[]{String.valueOf(id_documento), String.valueOf(id_bordero)});

        String doc_colli = null;
        String doc_altra_um = null;
        String doc_bancali = null;
        String doc_contrassegno = null;

        if (dettagli.moveToFirst()) {
            String client_ragione, client_address, client_tel, client_localita, client_orario, doc_rif, doc_rif_mitt, doc_note, doc_altrenote;

            TextView stato = (TextView) findViewById(R.id.stato);
            android.widget.ImageView icon = (android.widget.ImageView) findViewById(R.id.icon);
            TextView dati_cliente = (TextView) findViewById(R.id.dati_cliente);
            TextView altri_dati = (TextView) findViewById(R.id.altri_dati);

            // type_of_document is kept in a field, so it stays available to other members of the
            // activity after this method returns.
            type_of_document = dettagli.getString(AttributiTabelle.documenti("type_of_document"));

            // A null column becomes the text "null" here, and parseInt then throws. Only 1 and 2
            // change the status text and icon. Any other value leaves them as the layout has them.
            int esitato = Integer.parseInt(String.valueOf(
                    dettagli.getString(AttributiTabelle.documenti("esitato"))));

            // "P" shows sender data with RITIRATO wording. Any other type shows receiver data with
            // CONSEGNATO wording. A null type_of_document throws here.
            if (type_of_document.equals("P")) {

                if (esitato == 1) {
                    stato.setText("RITIRATO");
                    tipo_esito.setText("RITIRATO");
                    tipo_esito_descrizione.setText("RITIRATO");
                    // ARGB int: -11557040 is 0xFF4FA750, fully opaque. The same value is used for
                    // the positive outcome in both branches.
                    tipo_esito.setTextColor(-11557040);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.prese_eff);
                    icon.setImageBitmap(bitmap);
                } else if (esitato == 2) {
                    stato.setText("NON RITIRATO");
                    tipo_esito.setText("NON RITIRATO");
                    tipo_esito_descrizione.setText("NON RITIRATO");
                    // ARGB int: -3721164 is 0xFFC73834, fully opaque. The same value is used for
                    // the negative outcome in both branches.
                    tipo_esito.setTextColor(-3721164);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.presa_non);
                    icon.setImageBitmap(bitmap);
                }

                client_ragione = dettagli.getString(AttributiTabelle.documenti("sender_name"));
                client_address = dettagli.getString(AttributiTabelle.documenti("sender_address"));

                // Builds "postal code, locality (province)", e.g. "20100, Milano (MI)". A null
                // column appears as the text "null".
                client_localita = dettagli.getString(AttributiTabelle.documenti("sender_postal_code")) + ", ";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_locality")) + " (";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("sender_province")) + ")";

                client_orario = dettagli.getString(AttributiTabelle.documenti("opening_time"));

                dati_cliente.setText(client_ragione + "\n" + client_address + "\n" + client_localita + "\n" + client_orario);


                client_tel = dettagli.getString(AttributiTabelle.documenti("phone"));
                doc_rif = dettagli.getString(AttributiTabelle.documenti("reference"));
                doc_rif_mitt = dettagli.getString(AttributiTabelle.documenti("reference_sender"));
                // The two note columns are joined by one space. A null in either one appears as
                // "null" in the text.
                doc_note = dettagli.getString(AttributiTabelle.documenti("note_recessed_mark")) + " "
                        + dettagli.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                doc_altrenote = dettagli.getString(AttributiTabelle.documenti("note"));

                // With "singleDocument" the quantities come from this row. Any other value shows
                // totals over every document sharing this row's grouping. richiestaEsitazione must
                // be non-null here.
                if (richiestaEsitazione.equals("singleDocument")) {

                    // In single mode, mark, package, altra_UM and pallet come straight from this
                    // row without summing.
                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    String codGru = "";
                    // This reads the same row again, this time also matched on company_id. If no
                    // row matches, codGru stays "" and the group queries match grouping = ''. If
                    // several rows match, the last one's grouping wins.
                    Cursor gru = db.rawQuery("SELECT * FROM documents where company_id=? " +
                            "AND id=? " +
                            "AND border_id=? ",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});

                    while (gru.moveToNext()) {
                        codGru = gru.getString((AttributiTabelle.documenti("grouping")));
                    }

                    // String.valueOf on a null codGru yields the text "null", so a null grouping
                    // column matches rows whose grouping is the string "null".
                    String[] gruArgs = new String[]{String.valueOf(codGru)};

                    // Each total sums the whole grouping, across every border and company. If no
                    // row has that grouping, SUM returns NULL and the label shows the text "null".
                    // Two rows with package 3 and 4 give doc_colli "7".
                    Cursor sum_marker = db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_package = db.rawQuery("SELECT SUM(package) AS tot_package FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_pallet = db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_altra_UM = db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    // LIMIT 3 without ORDER BY shows at most three references, and SQLite picks
                    // which three. They are joined with a trailing space each, e.g. "A1 B2 C3 ".
                    Cursor call_rif = db.rawQuery("SELECT reference FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    Cursor call_rif_mit = db.rawQuery("SELECT reference_sender FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    // COUNT always returns one row, so N. servizi gives the full group size even
                    // when only three references are listed.
                    Cursor call_tot = db.rawQuery("SELECT COUNT(*) as tot FROM documents " +
                            "WHERE grouping=?", gruArgs);


                    reference = "";
                    reference_mitt = "";

                    while (call_rif.moveToNext()) {
                        reference = reference + call_rif.getString(call_rif.getColumnIndex("reference")) + " ";
                    }
                    while (call_rif_mit.moveToNext()) {
                        reference_mitt = reference_mitt + call_rif_mit.getString(call_rif_mit.getColumnIndex("reference_sender")) + " ";
                    }
                    // Each aggregate query returns a single row, so these loops read that one
                    // value.
                    while (call_tot.moveToNext()) {
                        tot_doc_group = Integer.parseInt(call_tot.getString(call_tot.getColumnIndex("tot")));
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

                    // CHIUDO CURSOR
                    gru.close();
                    sum_marker.close();
                    sum_package.close();
                    sum_pallet.close();
                    call_rif.close();
                    call_rif_mit.close();
                    call_tot.close();
                    sum_altra_UM.close();
                }

                // Database text goes into Html.fromHtml unescaped, so a '<' or '&' in any field is
                // read as markup. descUM and noteDoc are used as labels and must be set before
                // this runs. tot_doc_group, reference and reference_mitt appear only in the
                // grouped variant.
                altri_dati.setText(Html.fromHtml(
                        (richiestaEsitazione.equals("singleDocument") ?
                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + doc_rif + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + doc_rif_mitt + "<br/><br/>" +
                                        "<b>Colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>" + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">CONTRASSEGNO:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote :

                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + reference + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + reference_mitt + "<br/><br/>" +
                                        "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. " + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>N. servizi:&nbsp;&nbsp;</b>" + tot_doc_group + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote)



                ));
            } else {
                if (esitato == 1) {
                    tipo_esito.setText("CONSEGNATO");
                    tipo_esito_descrizione.setText("CONSEGNATO");
                    tipo_esito.setTextColor(-11557040);
                    stato.setText("CONSEGNATO");
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.spedisci_eff);
                    icon.setImageBitmap(bitmap);
                } else if (esitato == 2) {
                    tipo_esito.setText("NON CONSEGNATO");
                    tipo_esito_descrizione.setText("NON CONSEGNATO");
                    tipo_esito.setTextColor(-3721164);
                    stato.setText("NON CONSEGNATO");
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.spedisci_non);
                    icon.setImageBitmap(bitmap);
                }

                // The column names are spelled "reciver_" as stored in the table. Correcting the
                // spelling here would break the lookup.
                client_ragione = dettagli.getString(AttributiTabelle.documenti("reciver_name"));
                client_address = dettagli.getString(AttributiTabelle.documenti("reciver_address"));

                client_localita = dettagli.getString(AttributiTabelle.documenti("reciver_postal_code")) + ", ";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("reciver_locality")) + " (";
                client_localita = client_localita + dettagli.getString(AttributiTabelle.documenti("reciver_province")) + ")";

                client_orario = dettagli.getString(AttributiTabelle.documenti("opening_time"));

                dati_cliente.setText(client_ragione + "\n" + client_address + "\n" + client_localita + "\n" + client_orario);


                client_tel = dettagli.getString(AttributiTabelle.documenti("phone"));
                doc_rif = dettagli.getString(AttributiTabelle.documenti("reference"));
                doc_rif_mitt = dettagli.getString(AttributiTabelle.documenti("reference_sender"));
                doc_note = dettagli.getString(AttributiTabelle.documenti("note_recessed_mark")) + " "
                        + dettagli.getString(AttributiTabelle.documenti("note_delivery_withdrawal"));
                doc_altrenote = dettagli.getString(AttributiTabelle.documenti("note"));

                // Same split as the pickup branch: one row's quantities, or totals for the
                // grouping.
                if (richiestaEsitazione.equals("singleDocument")) {

                    doc_contrassegno = dettagli.getString(AttributiTabelle.documenti("mark"));
                    doc_colli = dettagli.getString(AttributiTabelle.documenti("package"));
                    doc_altra_um = dettagli.getString(AttributiTabelle.documenti("altra_UM"));
                    doc_bancali = dettagli.getString(AttributiTabelle.documenti("pallet"));

                } else {
                    String codGru = "";
                    // Same lookup as the pickup branch. An unmatched row leaves codGru as "" and
                    // the group totals then come from rows with an empty grouping.
                    Cursor gru = db.rawQuery("SELECT * FROM documents where company_id=? " +
                            "AND id=? " +
                            "AND border_id=? ",
                            new String[]{String.valueOf(id_azienda), String.valueOf(id_documento), String.valueOf(id_bordero)});

                    while (gru.moveToNext()) {
                        codGru = gru.getString((AttributiTabelle.documenti("grouping")));
                    }

                    String[] gruArgs = new String[]{String.valueOf(codGru)};

                    Cursor sum_marker = db.rawQuery("SELECT SUM(mark) AS tot_mark FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_package = db.rawQuery("SELECT SUM(package) AS tot_package FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_pallet = db.rawQuery("SELECT SUM(pallet) AS tot_pallet FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor sum_altra_UM = db.rawQuery("SELECT SUM(altra_UM) AS tot_altra_UM FROM documents " +
                            "WHERE grouping=?", gruArgs);
                    Cursor call_rif = db.rawQuery("SELECT reference FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    Cursor call_rif_mit = db.rawQuery("SELECT reference_sender FROM documents " +
                            "WHERE grouping=? LIMIT 3", gruArgs);
                    Cursor call_tot = db.rawQuery("SELECT COUNT(*) as tot FROM documents " +
                            "WHERE grouping=?", gruArgs);


                    reference = "";
                    reference_mitt = "";

                    while (call_rif.moveToNext()) {
                        reference = reference + call_rif.getString(call_rif.getColumnIndex("reference")) + " ";
                    }
                    while (call_rif_mit.moveToNext()) {
                        reference_mitt = reference_mitt + call_rif_mit.getString(call_rif_mit.getColumnIndex("reference_sender")) + " ";
                    }
                    while (call_tot.moveToNext()) {
                        tot_doc_group = Integer.parseInt(call_tot.getString(call_tot.getColumnIndex("tot")));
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

                    // CHIUDO CURSOR
                    gru.close();
                    sum_marker.close();
                    sum_package.close();
                    sum_pallet.close();
                    call_rif.close();
                    call_rif_mit.close();
                    call_tot.close();
                    sum_altra_UM.close();

                }

                // Same layout as the pickup branch. Any change to labels or fields has to be made
                // in both places.
                altri_dati.setText(Html.fromHtml(
                        (richiestaEsitazione.equals("singleDocument") ?
                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + doc_rif + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + doc_rif_mitt + "<br/><br/>" +
                                        "<b>Colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>" + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">CONTRASSEGNO:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote :

                                "<b>Tel:&nbsp;&nbsp;</b>" + client_tel + "<br/><br/>" +
                                        "<b>Rif:&nbsp;&nbsp;</b>" + reference + "<br/><br/>" +
                                        "<b>Rif. mitt.:&nbsp;&nbsp;</b>" + reference_mitt + "<br/><br/>" +
                                        "<b>Tot. colli:&nbsp;&nbsp;</b>" + doc_colli + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. " + descUM + ":&nbsp;&nbsp;</b>" + doc_altra_um + "&nbsp;&nbsp;&nbsp;" +
                                        "<b>Tot. bancali da ritirare:&nbsp;&nbsp;</b>" + doc_bancali + "<br/><br/>" +
                                        "<b><font color=\"#FE4E00\">Totale Contrassegni:</font>&nbsp;&nbsp;</b>" + doc_contrassegno + " €<br/><br/>" +
                                        "<b>Note:&nbsp;&nbsp;</b>" + doc_note + "<br/><br/>" +
                                        "<b>N. servizi:&nbsp;&nbsp;</b>" + tot_doc_group + "<br/><br/>" +
                                        "<b>" + noteDoc + ":&nbsp;&nbsp;</b>" + doc_altrenote)


                ));
            }


        }

    }


}
