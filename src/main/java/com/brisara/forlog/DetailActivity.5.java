package com.brisara.forlog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

// Photo-capture helpers and the background tasks that send document, outcome and
// confirmation requests to the server and update the screen with the results.
public class DetailActivity extends AppCompatActivity {
    GPSTracker gpsTracker;
    MarshMallowPermission marshMallowPermission;
    String latitudine, longitudine, source;
    String NAME_EFFETTUATO, NOTE_EFFETTUATO, DESCRIPTION_EFFETTUATO;
    String nome_selezionato;
    String note_esito;
    String data_db;
    String ora_fine;
    String id_azienda, id_bordero, id_documento, gestita, id_gestita, motivazione_gestita;
    String type_of_document;
    String richiestaEsitazione;
    JSONArray json_allegati;
    int secondi;
    int id_utente;

    @Override
    public void onBackPressed() {
        return;
    }

    private void dispatchTakePictureIntent(int actionCode) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f;
        switch (actionCode) {
            case 1888:
                try {
                    f = setUpPhotoFile();
                    mCurrentPhotoPath = f.getAbsolutePath();
                    System.out.println("TRUE " + mCurrentPhotoPath);
                    System.out.println("TRUE 2" + f);

                    SharedPreferences pic = getSharedPreferences("MYFILE", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor picSave = pic.edit();
                    picSave.putString("PATH", mCurrentPhotoPath);
                    picSave.commit();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                } catch (IOException e) {
                    System.out.println("FALSE ");
                    e.printStackTrace();
                    mCurrentPhotoPath = null;
                }
                break;

            default:
                break;
        } // switch

        startActivityForResult(takePictureIntent, actionCode);
    }

    private String mCurrentPhotoPath;

    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

    private String getAlbumName() {
        return "FORLOG";
    }

    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }
        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }
        return storageDir;
    }

    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File albumF = getAlbumDir();
        File imageF = File.createTempFile(imageFileName, ".jpg", albumF);
        return imageF;
    }

    private File setUpPhotoFile() throws IOException {

        File f = createImageFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        System.out.println("TRUE " + mCurrentPhotoPath);
        return f;
    }

    private Bitmap setPic() {

        // Target size of the decoded image
        int targetW = 400;
        int targetH = 400;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        if ((targetW > 0) || (targetH > 0)) {
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }
        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        return bitmap;
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private Bitmap handleBigCameraPhoto() {
        Bitmap pic = null;
        if (mCurrentPhotoPath != null) {
            pic = setPic();
            galleryAddPic();
            mCurrentPhotoPath = null;
        }
        return pic;
    }

    class UpdateIsNew extends AsyncTask<Void, Void, Void> {

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        int success;
        ProgressDialog pDialog;

        DetailActivity toUse;

        public UpdateIsNew(DetailActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(DetailActivity.this);
            pDialog.setMessage(getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("http://backend.example/forlog/services/application/update_document_isnew.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);

                parametri.add(new BasicNameValuePair("user_id", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("company_id", id_azienda));
                parametri.add(new BasicNameValuePair("border_id", id_bordero));
                parametri.add(new BasicNameValuePair("document_id", id_documento));
                parametri.add(new BasicNameValuePair("isGroup", richiestaEsitazione));

                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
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
        protected void onPostExecute(Void requestResult) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    class DocumentiEsitati extends AsyncTask<Void, Void, Void> {

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        int success;
        ProgressDialog pDialog;

        DetailActivity toUse;

        public DocumentiEsitati(DetailActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(DetailActivity.this);
            pDialog.setMessage(getResources().getString(R.string.carica));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("http://backend.example/forlog/services/application/documenti_esitati.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);

                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                parametri.add(new BasicNameValuePair("id_bordero", id_bordero));
                parametri.add(new BasicNameValuePair("id_documento", id_documento));

                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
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
        protected void onPostExecute(Void requestResult) {

            pDialog.dismiss();

            try {
                System.out.println("STATO ESITAZIONE => " + finalResult);
                if (finalResult != null
                        && Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success"))) == 1) {
                    NOTE_EFFETTUATO = String.valueOf(finalResult.getJSONObject("data").get("note"));
                    NAME_EFFETTUATO = String.valueOf(finalResult.getJSONObject("data").get("name"));
                    DESCRIPTION_EFFETTUATO = String.valueOf(finalResult.getJSONObject("data").get("description"));

                    final TextView tipo_esito = (TextView) findViewById(R.id.tipo_esito);
                    final TextView tipo_esito_descrizione = (TextView) findViewById(R.id.tipo_esito_decrizione);
                    final TextView esito_nominativo_label = (TextView) findViewById(R.id.esito_nominativo_label);
                    final TextView esito_nominativo = (TextView) findViewById(R.id.esito_nominativo);
                    final TextView esito_note_label = (TextView) findViewById(R.id.esito_note_label);
                    final TextView esito_note = (TextView) findViewById(R.id.esito_note);

                    tipo_esito_descrizione.setText(DESCRIPTION_EFFETTUATO);
                    if (!NAME_EFFETTUATO.isEmpty() && NAME_EFFETTUATO != null) {
                        esito_nominativo.setText(NAME_EFFETTUATO);
                    } else {
                        esito_nominativo.setText("Nessun nominativo!");
                    }
                    if (!NOTE_EFFETTUATO.isEmpty() && NOTE_EFFETTUATO != null) {
                        esito_note.setText(NOTE_EFFETTUATO);
                        esito_note_label.setVisibility(View.VISIBLE);
                    } else {
                        esito_note.setText("");
                        ((TextView) findViewById(R.id.esito_note_label)).setVisibility(View.GONE);
                    }

                    tipo_esito.setVisibility(View.VISIBLE);
                    tipo_esito_descrizione.setVisibility(View.VISIBLE);
                    esito_nominativo_label.setVisibility(View.VISIBLE);
                    esito_nominativo.setVisibility(View.VISIBLE);
                    esito_note.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class ConfermaEsitazione extends AsyncTask<Void, Void, Void> {

        JSONObject finalResult = null;
        JSONTokener tokener = null;
        int success, cancellaEsitazione;
        DetailActivity toUse;

        public ConfermaEsitazione(DetailActivity toUse) {
            this.toUse = toUse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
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

                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("http://backend.example/forlog/services/application/gestione_esitazioni_test.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(1);

                parametri.add(new BasicNameValuePair("id_utente", String.valueOf(id_utente)));
                parametri.add(new BasicNameValuePair("id_azienda", id_azienda));
                parametri.add(new BasicNameValuePair("id_bordero", id_bordero));
                parametri.add(new BasicNameValuePair("id_documento", id_documento));
                parametri.add(new BasicNameValuePair("data", data_db));
                parametri.add(new BasicNameValuePair("ora", ora_fine + String.valueOf(":" + secondi)));
                parametri.add(new BasicNameValuePair("note", note_esito));
                parametri.add(new BasicNameValuePair("gestione", gestita));
                parametri.add(new BasicNameValuePair("motivazione_gestione", id_gestita));
                parametri.add(new BasicNameValuePair("tipo_documento", type_of_document));
                parametri.add(new BasicNameValuePair("name", nome_selezionato));
                parametri.add(new BasicNameValuePair("is_group", richiestaEsitazione));
                parametri.add(new BasicNameValuePair("allegati", String.valueOf(json_allegati)));
                parametri.add(new BasicNameValuePair("latitude", latitudine));
                parametri.add(new BasicNameValuePair("longitude", longitudine));
                parametri.add(new BasicNameValuePair("source", source));
                System.out.println("LATITUDINE => " + latitudine);
                System.out.println("LONGITUDINE => " + longitudine);
                System.out.println("SOURCE =>" + source);
                System.out.println("GESTIONE =>" + gestita);
                System.out.println("MOTIVAZIONE GESTIONE =>" + motivazione_gestita);

                post.setEntity(new UrlEncodedFormEntity(parametri));

                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    builder.append(line).append("\n");
                }
                tokener = new JSONTokener(builder.toString());
                finalResult = new JSONObject(tokener);
                System.out.println("RISULTATO DELLA RISPOSTA => " + finalResult);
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
        protected void onPostExecute(Void requestResult) {
            try {
                if (finalResult == null
                        || Integer.parseInt(String.valueOf(finalResult.getJSONObject("log").get("success"))) != 1) {
                    Toast.makeText(getApplicationContext(), "ERRORE DURANTE L'ESITAZIONE, RIPROVA!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
