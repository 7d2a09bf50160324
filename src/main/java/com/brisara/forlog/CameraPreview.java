package com.brisara.forlog;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Anteprima della fotocamera per BarcodeScanner: quando la superficie è pronta collega l'anteprima,
 * la callback dei fotogrammi e avvia la prima messa a fuoco. Con camera null non fa nulla.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) return;
        //ferma l'anteprima prima di ricollegarla alla superficie cambiata
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // anteprima non avviata
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // La fotocamera viene rilasciata dall'activity.
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            //l'activity è bloccata in verticale
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        } catch (IOException | RuntimeException e) {
            // IOException dalla superficie, RuntimeException se la fotocamera è già stata rilasciata
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
}
