package com.brisara.forlog;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.Result;

/**
 * Scanner del codice commessa per ResoRegistrationActivity: restituisce il testo letto
 * nell'extra "result" con RESULT_OK.
 */
public class ScannerCommessaActivity extends FullScannerActivity {

    @Override
    public void handleResult(Result rawResult) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", rawResult.getText());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
