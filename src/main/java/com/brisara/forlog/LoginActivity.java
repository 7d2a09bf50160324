/*
 * Login screen. login checks the two fields and starts the Login AsyncTask, which posts them as a
 * UTF-8 form on a background thread and parses the whole reply as one JSON object. onPostExecute
 * then picks one of three outcomes: no reply, success, or refusal. On success it writes the user's
 * ids to the shared preferences file that MainActivity, FullScannerActivity and HomeActivity read,
 * then replaces itself with HomeActivity.
 */
package com.brisara.forlog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts user name and password to login.php; on success stores the session in MYFILE and opens
 * HomeActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Same file name as the other activities use; changing it here alone would leave them seeing
     * no logged-in user.
     */
    public static final String FILE_NAME = "MYFILE";
    EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        // Installed here so that crashes from the first screen also leave a stack.trace file.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
    }

    public void login(View v) {
        // Only the user name is trimmed; the password is sent exactly as typed.
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        // Either field empty shows a toast and sends no request.
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Inserisci nome utente e password", Toast.LENGTH_SHORT).show();
            return;
        }
        new Login(user, pass).execute();
    }

    //per bloccare il tasto back
    @Override
    public void onBackPressed() {}

    class Login extends AsyncTask<Void, Void, Void> {
        String user, pass;
        /**
         * Stays null when the request or the parsing fails, which onPostExecute reports as a
         * failure.
         */
        JSONObject finalResult = null;
        ProgressDialog pDialog;

        Login(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Accesso...");
            // The dialog cannot be dismissed, so the user cannot act until the reply arrives.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient cliente = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://backend.example/forlog/services/application/login.php");
                List<BasicNameValuePair> parametri = new ArrayList<BasicNameValuePair>(2);
                parametri.add(new BasicNameValuePair("username", user));
                parametri.add(new BasicNameValuePair("password", pass));
                post.setEntity(new UrlEncodedFormEntity(parametri, "UTF-8"));
                HttpResponse resp = cliente.execute(post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
                String line;
                StringBuilder builder = new StringBuilder();
                // Lines are joined again with newlines so the JSON tokenizer sees the whole body.
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                finalResult = new JSONObject(new JSONTokener(builder.toString()));
            } catch (IOException | JSONException e) {
                Log.d("LOGIN", String.valueOf(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed first, so the dialog closes whichever branch follows.
            if (pDialog.isShowing()) pDialog.dismiss();
            try {
                if (finalResult == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.not_success), Toast.LENGTH_SHORT).show();
                } else if ("1".equals(finalResult.getJSONObject("log").getString("success"))) {
                    JSONObject utente = finalResult.getJSONObject("data");
                    SharedPreferences.Editor editor = getSharedPreferences(FILE_NAME, MODE_PRIVATE).edit();
                    // The id arrives as text and is stored as an int, e.g. "7" becomes 7;
                    // MainActivity treats any non-zero value as logged in.
                    editor.putInt("id_utente", Integer.parseInt(utente.getString("id")));
                    editor.putString("id_azienda", utente.getString("company_id"));
                    editor.putString("name", utente.getString("name"));
                    // Defaults to "0" when the reply lacks the field, unlike the three keys above,
                    // whose absence goes to the catch below.
                    editor.putString("reorders_documents", utente.optString("reorders_documents", "0"));
                    // commit writes synchronously, so HomeActivity finds the ids as soon as it
                    // starts.
                    editor.commit();
                    startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    // Finishing keeps the login screen out of the back stack.
                    finish();
                } else {
                    // Shows the server's message when there is one, else a generic
                    // wrong-credentials text.
                    Toast.makeText(getApplicationContext(), finalResult.getJSONObject("log").optString("message", "Nome utente o password errati"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.not_success), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
