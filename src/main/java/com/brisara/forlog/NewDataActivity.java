/*
 * Hosts NewDataFragment in the container view and adds it only on first creation, so a recreated
 * activity keeps the fragment the system restores. The back button is ignored, and left opens
 * HomeActivity.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * USE THIS CLASS TO SHOW UP THE LAST DATASET TO THE USER
 */
public class NewDataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_data_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (savedInstanceState == null) {
            showFragment(NewDataFragment.newInstance());
        }

        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
    }

    private void showFragment(Fragment fragment) {
        // Replaces whatever is in the container and tags the fragment "fragment".
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "fragment")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // non faccio niente
    }

    public void left(View view){

        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);

    }


}
