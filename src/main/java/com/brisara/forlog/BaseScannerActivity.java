/*
 * Base activity for scanner screens that adds an up arrow to the action bar that closes the
 * screen, a button that starts HomeActivity, and a disabled back key.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

public class BaseScannerActivity extends AppCompatActivity {

    /**
     * getSupportActionBar is null when the theme has no action bar, hence the check.
     */
    public void setupToolbar(){
        ActionBar ab = getSupportActionBar();
        if(ab!=null){
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean retVal;
        switch(item.getItemId()){
            // The up arrow finishes this activity instead of launching a parent, returning to
            // whatever lies below it in the stack.
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }


    /**
     * Starts HomeActivity on top without finishing this activity.
     */
    public void left(View v){
        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);
    }

    //per bloccare il tasto back
    @Override
    public void onBackPressed(){}

}
