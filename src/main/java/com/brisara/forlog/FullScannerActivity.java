/*
 * Full-screen barcode scanner that looks the code up in the local documents table and opens
 * DetailActivity for the match. onCreate opens the database and reads the user and company ids
 * saved at login. onResume and onPause start and stop the camera. handleResult tries three
 * reference columns in turn through findDocument, which filters by those ids.
 * ScannerCommessaActivity and ScannerResoSicuroActivity override handleResult to return or forward
 * the raw text instead.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scanner a tutto schermo: legge un codice e apre il dettaglio del documento dell'utente e
 * dell'azienda salvati che ha quel riferimento (reference, poi reference_sender, poi
 * reference_courier), come BarcodeScanner.
 */
public class FullScannerActivity extends BaseScannerActivity implements ZXingScannerView.ResultHandler {

    /**
     * Must match the preferences file that LoginActivity writes, or the ids below fall back to
     * their defaults.
     */
    public static final String FILE_NAME = "MYFILE";
    public static final String DBNAME = "DATABASE_FORLOG";

    private ZXingScannerView mScannerView;
    SQLiteDatabase db;
    int id_utente;
    String id_azienda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
        setupToolbar();

        // One connection for the activity's lifetime; onDestroy closes it.
        db = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);

        SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        // With no saved login these are 0 and "", so no document matches.
        id_utente = settings.getInt("id_utente", 0);
        id_azienda = settings.getString("id_azienda", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before the camera starts, so results after a
        // pause still arrive here.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        if (db != null) db.close();
        super.onDestroy();
    }

    @Override
    public void handleResult(Result rawResult) {
        String codice = rawResult.getText();
        Log.i("LETTURA CODICE", "CODICE A BARRE " + codice);

        //ricerca nel DB dell'id del documento e del bordero
        String[] documento = findDocument("reference", codice);
        // Each column is tried only when the previous one found nothing, so a match on reference
        // wins over the other two.
        if (documento == null) documento = findDocument("reference_sender", codice);
        if (documento == null) documento = findDocument("reference_courier", codice);

        if (documento == null) {
            Toast.makeText(getApplicationContext(), "NESSUN DOCUMENTO CORRISPONDE A QUESTO CODICE!", Toast.LENGTH_SHORT).show();
            // Without this call the scanner stays stopped after delivering a result and cannot
            // read another code.
            mScannerView.resumeCameraPreview(this);
        } else {
            Intent i = new Intent(getApplicationContext(), DetailActivity.class);
            i.putExtra("id_documento", documento[0]);
            i.putExtra("id_bordero", documento[1]);
            // The scanner is not finished, so going back from the detail returns to scanning.
            startActivity(i);
        }
    }

    /**
     * Restituisce {id, border_id} del documento con il riferimento dato nella colonna indicata
     * (l'ultimo se sono più d'uno, come BarcodeScanner), oppure null.
     */
    private String[] findDocument(String colonna, String codice) {
        String[] trovato = null;
        Cursor document = null;
        try {
            // colonna is spliced into the SQL text, so it must be a column name; the three values
            // are bound as arguments.
            document = db.rawQuery("SELECT id, border_id FROM documents WHERE company_id=? AND user_id=? AND " + colonna + "=?",
                    new String[]{id_azienda, String.valueOf(id_utente), codice});
            // Each row overwrites trovato, so with two matches the second one read is returned.
            while (document.moveToNext()) {
                trovato = new String[]{document.getString(0), document.getString(1)};
            }
        } catch (SQLiteException e) {
            //tabella dei documenti non ancora scaricata
            Log.d("LETTURA CODICE", e.getMessage());
        } finally {
            if (document != null) document.close();
        }
        return trovato;
    }
}
