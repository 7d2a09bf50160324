/*
 * Hosts SeeGroupingFragment in the shared container layout and sends the user back to whichever
 * list screen the StartFrom preference names. onCreate adds the fragment only on a fresh start and
 * installs TopExceptionHandler for uncaught exceptions. The back key is disabled, so left is the
 * way out.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Activity che contiene il fragment SeeGroupingFragment.
 */
public class SeeGroupingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_data_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // On recreation the fragment manager restores the existing fragment, so adding a new one
        // here would replace it with a fresh instance.
        if (savedInstanceState == null) {
            showFragment(SeeGroupingFragment.newInstance());
        }

        // This is the default handler for every thread in the process, not just this screen, and
        // it replaces any handler set earlier.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "fragment").commit();
    }

    String startFrom;
    public static final String FILE_NAME = "MYFILE"; //nome file per shared preferences
    public void left(View v) {
        SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);//recupero variabili sulle shared preferences
        startFrom = settings.getString("StartFrom", "");
        // Matching is exact and case-sensitive; an empty or unknown value matches no case, so the
        // button does nothing.
        switch (startFrom){
            case "All":
                Intent all = new Intent(getApplicationContext(), AllDataActivity.class);
                startActivity(all);
                break;
            case "ToDo":
                Intent toDo = new Intent(getApplicationContext(), ToDoActivity.class);
                startActivity(toDo);
                break;
            case "NewData":
                Intent newData = new Intent(getApplicationContext(), NewDataActivity.class);
                startActivity(newData);
                break;
            case "Marker":
                Intent marker = new Intent(getApplicationContext(), MarkerActivity.class);
                startActivity(marker);
                break;
        }
    }

    @Override
    public void onBackPressed() {

    }
}
