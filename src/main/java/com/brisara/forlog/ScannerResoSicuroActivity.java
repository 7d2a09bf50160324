package com.brisara.forlog;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scanner del barcode di un nuovo reso sicuro: apre ResoRegistrationActivity con il codice letto
 * nell'extra "barcodRead".
 */
public class ScannerResoSicuroActivity extends BaseScannerActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent registra = new Intent(getApplicationContext(), ResoRegistrationActivity.class);
        registra.putExtra("barcodRead", rawResult.getText());
        startActivity(registra);
        finish();
    }
}
