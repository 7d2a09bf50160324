/*
 * Runs a camera preview, decodes each frame with the ZBar scanner and looks the first decoded code
 * up in the local documents table. A match opens DetailActivity with the document and bordero ids
 * and frees the camera. A miss shows a toast and leaves the camera held, so the scan button can
 * restart the preview. The flags previewing and barcodeScanned, together with mCamera being null
 * or not, are shared by the preview callback, the focus loop, the button and the lifecycle
 * methods. The camera is released on pause and on every exit, and onResume reopens it and builds a
 * new preview around it.
 */
package com.brisara.forlog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeScanner extends AppCompatActivity {

	public static final String FILE_NAME = "MYFILE";
	public static final String DBNAME = "DATABASE_FORLOG";
	public static final String PATH_DB = "/data/data/com.brisara.forlog/databases/" + DBNAME;
	SQLiteDatabase db;
	int id_utente;
	String id_azienda;
	String nome_utente;

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	FrameLayout preview;
	private FloatingActionButton scanButton;

	private ImageScanner scanner;

	private boolean barcodeScanned = false;
	private boolean previewing = true;

	static {
		// Loads the native iconv library once, when the class is first initialized, before any
		// ImageScanner is created.
		System.loadLibrary("iconv");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_scan);
		getSupportActionBar().setBackgroundDrawable( new ColorDrawable(0xFFFE4E00));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		db = openOrCreateDatabase(DBNAME, MODE_PRIVATE, null);

		//resource
		Drawable myDrawable = getResources().getDrawable(R.mipmap.back);
		// The cast throws ClassCastException if that mipmap resource is not a bitmap drawable.
		Bitmap newIcon = ((BitmapDrawable) myDrawable).getBitmap();

		//shared preferences
		SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		// When nothing is stored, the defaults 0 and "" go into the lookup queries and no document
		// rows match them.
		id_utente = settings.getInt("id_utente",0);
		id_azienda = settings.getString("id_azienda","");
		nome_utente = settings.getString("name","");

		//icona
		ImageView icon = findViewById(R.id.barcode);
		icon.setImageBitmap(newIcon);
		TextView autista = findViewById(R.id.nomeAutista);
		autista.setText(nome_utente);

		initControls();
	}

	private void initControls() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		autoFocusHandler = new Handler();
		// May be null if the camera could not be opened; see getCameraInstance.
		mCamera = getCameraInstance();

		//open
		Log.i("OPEN", String.valueOf(mCamera));

		//setup scanner
		scanner = new ImageScanner();
		// Symbol 0 applies the setting to all symbologies; a density of 3 scans every third column
		// and every third row of the image.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		//setup preview
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		preview = findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		//scan button associato alla funzione che gestisce lo scanner
		scanButton = findViewById(R.id.ScanButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only after a scan that matched nothing, while the camera is still held. It
				// reattaches the frame callback, restarts the preview and restarts the focus loop
				// that stopped when previewing went false.
				if (barcodeScanned) {
					barcodeScanned = false;
					mCamera.setPreviewCallback(previewCb);
					mCamera.startPreview();
					previewing = true;
					mCamera.autoFocus(autoFocusCB);
				}
			}
		});
	}

	//gestione del tasto back hardware del cellulare
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The camera is released here but onBackPressed does nothing, so the screen stays;
			// only onResume opens the camera again.
			releaseCamera();
		}

		return super.onKeyDown(keyCode, event);
	}

	// The camera is freed while the screen is away (home key, detail screen, another app) and
	// opened again, with a preview for it, when the screen comes back.
	@Override
	protected void onPause() {
		super.onPause();
		// Drops any pending focus run so it cannot fire on the camera being released.
		autoFocusHandler.removeCallbacks(doAutoFocus);
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only after a release. CameraPreview receives the camera in its constructor, so the old
		// preview view is removed and a new one is built around the new camera.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			previewing = true;
			preview.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
		}
	}

	//setup fotocamera
	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			// Opens the first back-facing camera; any failure, such as a camera held by another
			// app, is swallowed and gives null.
			c = Camera.open();
		} catch (Exception e){}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Clearing the callback before release stops frames from reaching the decoder. Setting
			// mCamera to null lets onResume detect the release and makes later calls do nothing.
			previewing = false;
			barcodeScanned = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	//thread per il focus
	public Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Re-arms focus only while previewing, so the loop ends after a read or a release.
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	//lettura delle immaginio ottenute dalla fotocamera
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// "Y800" is a greyscale format; ZBar reads the first width*height bytes of the preview
			// data, which is the luminance plane of the default NV21 preview.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// Returns the number of symbols found; 0 means nothing was read in this frame.
			int result = scanner.scanImage(barcode);

			//SE IL CODICE E' STATO LETTO
			if (result != 0) {
				// Stops the preview and detaches the callback so no further frames arrive while
				// the result is handled.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				//variabili da passare alla pagina di dettaglio documento
				String id_documento=null;
				String id_bordero=null;

				SymbolSet syms = scanner.getResults();
				//viene considerato solo il primo codice letto
				Iterator<Symbol> iterator = syms.iterator();
				if (iterator.hasNext()) {
					Symbol sym = iterator.next();
					Log.i("LETTURA CODICE", "CODICE A BARRE "+sym.getData());

					//ricerca nel DB dell'id del documento e del bordero
					Cursor document= db.rawQuery("SELECT * FROM documents WHERE company_id=? AND user_id=? AND  reference=?", new String[]{id_azienda, String.valueOf(id_utente), sym.getData()});

					if(document.getCount()==0){
						Cursor document2= db.rawQuery("SELECT * FROM documents WHERE company_id=? AND user_id=? AND  reference_sender=?", new String[]{id_azienda, String.valueOf(id_utente), sym.getData()});
						if(document2.getCount()==0){
							Cursor document3= db.rawQuery("SELECT * FROM documents WHERE company_id=? AND user_id=? AND  reference_courier=?", new String[]{id_azienda, String.valueOf(id_utente), sym.getData()});
							if(document3.getCount()==0){
								Toast.makeText(getApplicationContext(),"NESSUN DOCUMENTO CORRISPONDE A QUESTO CODICE!", Toast.LENGTH_SHORT).show();
							}else{
								// If several rows match, the loop leaves the ids of the last one.
								while(document3.moveToNext()){
									// Positions come from AttributiTabelle.documenti, which must
									// agree with the column order that SELECT * returns.
									id_documento = document3.getString(AttributiTabelle.documenti("id"));
									id_bordero = document3.getString(AttributiTabelle.documenti("border_id"));
								}

								Intent i = new Intent(getApplicationContext(), DetailActivity.class);
								i.putExtra("id_documento",id_documento);
								i.putExtra("id_bordero",id_bordero);
								startActivity(i);
								releaseCamera();
							}
							document3.close();
						}else{
							while(document2.moveToNext()){
								id_documento = document2.getString(AttributiTabelle.documenti("id"));
								id_bordero = document2.getString(AttributiTabelle.documenti("border_id"));
							}

							Intent i = new Intent(getApplicationContext(), DetailActivity.class);
							i.putExtra("id_documento",id_documento);
							i.putExtra("id_bordero",id_bordero);
							startActivity(i);
							releaseCamera();
						}
						document2.close();
					}else{
						while(document.moveToNext()){
							id_documento = document.getString(AttributiTabelle.documenti("id"));
							id_bordero = document.getString(AttributiTabelle.documenti("border_id"));
						}

						Intent i = new Intent(getApplicationContext(), DetailActivity.class);
						i.putExtra("id_documento",id_documento);
						i.putExtra("id_bordero",id_bordero);
						startActivity(i);
						releaseCamera();
					}
					document.close();

					// Set only when nothing matched and the camera is kept, so the scan button can
					// restart the preview; a match released the camera.
					barcodeScanned = mCamera != null;
				}
			}
		}
	};

	//gestisce la messa a fuoco automatica
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Whether or not focus succeeded, the next attempt is scheduled 3000 ms later, which
			// keeps focusing in a loop.
			autoFocusHandler.postDelayed(doAutoFocus, 3000);
		}
	};

	//funzione bottone barra in basso: rilascia la fotocamera e torna alla home
	public void scanbar(View v){
		releaseCamera();
		Intent home = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(home);
	}

	//abilita il tasto per tornare indietro
	public void left(View v){
		// Releasing first matters; onPause calls releaseCamera again, which then does nothing
		// because mCamera is null.
		releaseCamera();
		Intent home = new Intent(getApplicationContext(), HomeActivity.class);
		startActivity(home);
	}

	//per bloccare il tasto back
	@Override
	public void onBackPressed(){}

}
