package com.brisara.forlog;

import android.content.Intent;

import com.google.zxing.Result;

/**
 * Scanner del barcode di un nuovo reso sicuro: apre ResoRegistrationActivity con il codice letto
 * nell'extra "barcodRead".
 */
public class ScannerResoSicuroActivity extends FullScannerActivity {

    @Override
    public void handleResult(Result rawResult) {
        Intent registra = new Intent(getApplicationContext(), ResoRegistrationActivity.class);
        registra.putExtra("barcodRead", rawResult.getText());
        startActivity(registra);
        finish();
    }
}
