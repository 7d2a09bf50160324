/*
 * Hosts MarkerFragment in the shared container layout, with no up button and with back disabled.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * MarkerActivity che contiene il fragment MarkerFragment (documenti con contrassegno).
 */
public class MarkerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_data_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Only on the first creation; after recreation the fragment manager restores the fragment,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            showFragment(MarkerFragment.newInstance());
        }

        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
    }

    private void showFragment(Fragment fragment) {
        // replace drops whatever is in the container, so only one fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "fragment").commit();
    }

    /**
     * Starts HomeActivity without finishing this one, so it stays in the back stack.
     */
    public void left(View v) {
        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);
    }

    /**
     * Empty override: the back key does nothing on this screen.
     */
    public void onBackPressed() {

    }

}
