/*
 * Sends a diagnostic report to a remote log service. The constructor copies the caller's ids,
 * document details and state lists into fields and formats them as labelled strings inside one
 * JSON array. doInBackground then posts that array together with the user id, company id and error
 * name as a form body, and parses the reply as a JSON object. The parsed reply is only printed,
 * and every failure is caught and printed, so the caller gets no outcome back.
 */
package com.brisara.forlog;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SendLogAsyncTask extends AsyncTask<Void, Void, Void> {

    JSONObject finalResult = null;
    JSONTokener tokener = null;
    String response;
    StringBuilder builder;
    String connection = null;
    String userId = null;
    String companyId = null;
    String borderId = null;
    String documentId = null;
    String data = null;
    String ora = null;
    String second = null;
    String note = null;
    String gestione = null;
    String motivo = null;
    String idGestione = null;
    String typeDoc = null;
    String name = null;
    String isGroup = null;
    String ERR_NAME = null;

    /**
     * The report text is built from these lists in the constructor, so changes the caller makes to
     * them later do not reach what is sent.
     */
    ArrayList<String> SPINNER_DATA_P_NO, SPINNER_DATA_P_YES, SPINNER_DATA_S_YES,
            SPINNER_DATA_S_NO, LOG_CLICK_USER, TABLE_STATE;
    ArrayList<Object> ArrayData;
    JSONArray JDEITA;

    /**
     * The spinner lists arrive in the order P_NO, P_YES, S_NO, S_YES, but the report writes S_YES
     * before S_NO; they are matched to fields by name, not by position.
     */
    SendLogAsyncTask(String USER_ID, String CONNECTION, String COMPANY_ID, String BORDER_ID, String DOCUMENT_ID,
                     String DATA, String ORA, String SECOND, String NOTE, String GESTIONE, String MOTIVO,
                     String ID_GESTIONE, String TYPE_DOC, String NAME, String IS_GROUP,
                     ArrayList<String> SPINNER_P_NO, ArrayList<String> SPINNER_P_YES,
                     ArrayList<String> SPINNER_S_NO, ArrayList<String> SPINNER_S_YES,
                     ArrayList<String> LOG, ArrayList<String> TABLE, String ERROR){

        userId = USER_ID;
        companyId = COMPANY_ID;
        borderId = BORDER_ID;
        documentId = DOCUMENT_ID;
        data = DATA;
        ora = ORA;
        second = SECOND;
        note = NOTE;
        gestione = GESTIONE;
        motivo = MOTIVO;
        idGestione = ID_GESTIONE;
        typeDoc = TYPE_DOC;
        name = NAME;
        isGroup = IS_GROUP;
        SPINNER_DATA_P_NO = SPINNER_P_NO;
        SPINNER_DATA_P_YES = SPINNER_P_YES;
        SPINNER_DATA_S_YES = SPINNER_S_YES;
        SPINNER_DATA_S_NO = SPINNER_S_NO;
        LOG_CLICK_USER = LOG;
        TABLE_STATE = TABLE;
        ERR_NAME = ERROR;

        connection = CONNECTION;

        // Each entry is a label joined to the value by string concatenation, so a null field shows
        // as the text null and a list as its toString, for example [a, b].
        ArrayData = new ArrayList<>();
        ArrayData.add("TIPO CONNESSIONE => "+connection);
        ArrayData.add("ID BORDERO => "+borderId);
        ArrayData.add("ID DOCUMENTO => "+documentId);
        ArrayData.add("DATA => "+data);
        ArrayData.add("ORA => "+ora);
        ArrayData.add("SECONDI => "+second);
        ArrayData.add("NOTE => "+note);
        ArrayData.add("GESTIONE Y-N => "+gestione);
        ArrayData.add("DESC STATO => "+motivo);
        ArrayData.add("ID STATO => "+idGestione);
        ArrayData.add("TIPO DOC P-S => "+typeDoc);
        ArrayData.add("NOME CONSEGNATO => "+name);
        ArrayData.add("DA GRUPPO-SINGOLO => "+isGroup);
        ArrayData.add("STATI PRESA NEGATIVA => "+SPINNER_DATA_P_NO);
        ArrayData.add("STATI PRESA POSITIVA => "+SPINNER_DATA_P_YES);
        ArrayData.add("STATI CONSEGNA POSITIVA => "+SPINNER_DATA_S_YES);
        ArrayData.add("STATI CONSEGNA NEGATIVA => "+SPINNER_DATA_S_NO);
        ArrayData.add("LOG SPINNER CLICK => "+LOG_CLICK_USER);
        ArrayData.add("TUTTI GLI STATI => "+TABLE_STATE);

        // The array holds 19 strings, one for each label above, in the same order.
        JDEITA = new JSONArray(ArrayData);

        System.out.println("J DEITA => "+JDEITA);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            URL url = new URL("https://services.example/forlog/services/application/log.php");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Values are milliseconds: about 16.7 minutes to read and 25 minutes to connect.
            conn.setReadTimeout(1000000);
            conn.setConnectTimeout(1500000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            List<NameValuePair> parametri = new ArrayList<>();
            parametri.add(new BasicNameValuePair("user_id", userId));
            parametri.add(new BasicNameValuePair("company_id", companyId));
            parametri.add(new BasicNameValuePair("error_name", ERR_NAME));
            // The field value is the JSON text of the 19-string array, which getQuery then
            // percent-encodes like any other value.
            parametri.add(new BasicNameValuePair("data", String.valueOf(JDEITA)));

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(parametri));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            // Any status other than 200 leaves builder null, so the parse below throws and the
            // catch prints the exception.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                builder = new StringBuilder();
                String line;
                while((line=br.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                br.close();

            } else {
                response="";
            }
            // Reached on both the 200 and the non-200 paths.
            conn.disconnect();

            tokener = new JSONTokener(builder.toString());
            finalResult = new JSONObject(tokener);
            System.out.println("SEND LOG RESPONSE =>"+finalResult);

        } catch (Exception e){
            System.out.println("ERR => "+e);
        }
        return null;
    }

    /**
     * Joins the pairs as name=value with & between them, UTF-8 percent-encoding each side, so
     * spaces become +.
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

}
