package com.brisara.forlog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects a signature and returns it as JPEG bytes in the "result" extra, or RESULT_CANCELED.
 */
public class FirmaSerigrafica extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firma);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	public void chiudi(View v){
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	public void salva(View v) throws IOException {
		SimpleDrawingView vista = findViewById(R.id.simpleDrawingView1);

		/* get the bounds of the view */
		Bitmap returnedBitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_4444);

		/* canvas that draws into the bitmap */
		Canvas canvas = new Canvas(returnedBitmap);

		/* get the view's background */
        Drawable bgDrawable = vista.getBackground();
        // The background is painted first so the strokes drawn next stay on top.
        if (bgDrawable!=null) {
            /* has background drawable, then draw it on the canvas */
            bgDrawable.draw(canvas);

        }   else{
            /* does not have background drawable, then draw white background on the canvas */
            canvas.drawColor(Color.WHITE);
        }

		/* draw the view on the canvas */
		vista.draw(canvas);

		//SE NON E' STATO RIPRODOTTO NULLA SULLA FIRMA APPARE UN MESSAGGIO DI WARNING
		if(vista.disegnato==0){
			Toast.makeText(getApplicationContext(), "Per proseguire è necessario apporre una firma!", Toast.LENGTH_LONG).show();
		}else {
			// create alert dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set dialog message
			alertDialogBuilder.setMessage("Vuoi accettare la firma?");

			alertDialogBuilder.setPositiveButton("Accetta",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							// Compresses only on accept, using the bitmap captured when salva was
							// pressed.
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// Quality 50 out of 100. JPEG drops the alpha channel.
							returnedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
							byte[] bytes = stream.toByteArray();

							Intent returnIntent = new Intent();
							returnIntent.putExtra("result", bytes);
							setResult(RESULT_OK, returnIntent);
							finish();
						}
					});

			alertDialogBuilder.setNegativeButton("Rifiuta", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);
					finish();
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			Window window = alertDialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();

			wlp.gravity = Gravity.BOTTOM;
			// Clears dimming so the signature stays fully visible above the bottom dialog.
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(wlp);
			alertDialog.show();
		}
	}


	//per bloccare il tasto back
	@Override
	public void onBackPressed(){}
}
