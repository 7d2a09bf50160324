/*
 * Wraps one Activity to check and request Android runtime permissions for audio recording,
 * external storage writes, camera and location. Each check asks ContextCompat about a permission
 * and returns true only on PERMISSION_GRANTED; the location check needs both fine and coarse
 * location. Each request method first asks whether a rationale should be shown. If so, it shows a
 * long toast and requests nothing; otherwise it calls requestPermissions with the matching request
 * code, and the outcome reaches the activity's onRequestPermissionsResult.
 */
package com.brisara.forlog;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class MarshMallowPermission {

    /**
     * Request codes passed to requestPermissions and handed back with the result, so a result
     * handler can tell which request it answers; both location requests use 0x0004.
     */
    public final static int RECORD_PERMISSION_REQUEST_CODE = 0x0001;
    public final static  int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 0x0002;
    public final static int CAMERA_PERMISSION_REQUEST_CODE = 0x0003;
    public final static int ACCESS_COARSE_LOCATION_REQUEST_CODE = 0x0004;



    /**
     * Context for every check and toast and target of every request; it is set once by the
     * constructor and never replaced.
     */
    Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForRecord(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }


    public boolean checkPermissionForExternalStorage(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForCamera(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when fine and coarse location are both granted, so with only coarse
     * granted it returns false.
     */
    public boolean checkPermissionLocation(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int result2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        return (result ==PackageManager.PERMISSION_GRANTED && result2==PackageManager.PERMISSION_GRANTED);
    }

    /**
     * When the rationale flag is set, this branch only shows a toast, so no permission dialog
     * appears and no result callback follows.
     */
    public void requestPermissionForRecord(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(activity, "Microphone permission needed for recording. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestPermissionForExternalStorage(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(activity, "External Storage permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestPermissionForCamera(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            Toast.makeText(activity, "Camera permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * Toasts only when the rationale flag is set for both permissions; if only one is set, it
     * requests fine and coarse together under ACCESS_COARSE_LOCATION_REQUEST_CODE, the same code
     * requestPermissionCoarseLocation uses, so a result handler cannot tell the two calls apart by
     * code alone.
     */
    public void requestPermissionForLocation(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Toast.makeText(activity, "Location needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Asks for coarse location alone; the result arrives under the same code as
     * requestPermissionForLocation, with one entry in the result arrays instead of two.
     */
    public void requestPermissionCoarseLocation(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Toast.makeText(activity, "Location permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_REQUEST_CODE);
        }
    }

}
