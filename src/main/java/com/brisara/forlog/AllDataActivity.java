/*
 * Shows AllDataFragment in the container of its layout and blocks the back key, so the only way
 * out is the button that starts HomeActivity.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class AllDataActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_data_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		//custom handler per gestire un crash dell'applicazione
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		// On recreation the fragment manager restores the fragment already in place, so it is
		// added only on first creation to avoid a duplicate.
		if (savedInstanceState == null) {
			showFragment(
					AllDataFragment.newInstance()
			);
		}
	}

	private void showFragment(Fragment fragment) {
		// replace drops whatever fragment sits in the container before adding this one under the
		// tag "fragment".
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "fragment").commit();
	}

	/**
	 * Public and taking a View, as a layout onClick handler must; it starts HomeActivity on top
	 * without finishing this activity.
	 */
	public void left(View v){
		Intent home = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(home);
	}

	//per bloccare il tasto back
	@Override
	public void onBackPressed(){}
}
