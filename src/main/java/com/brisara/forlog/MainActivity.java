/*
 * Launcher with no layout: it reads id_utente from the shared preferences and immediately starts
 * either HomeActivity or LoginActivity.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: opens HomeActivity when a user is stored in MYFILE, else LoginActivity.
 */
public class MainActivity extends AppCompatActivity {

    public static final String FILE_NAME = "MYFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        // logout stores id_utente 0
        if (settings.getInt("id_utente", 0) != 0) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
        // Finishing removes the launcher, so back from the next screen does not return to it.
        finish();
    }
}
