/*
 * Reads the last position known to the device, trying the GPS provider first and then the network
 * one. The constructor calls getLocation once, and callers may call it again. A found position is
 * copied into the public fields. canGetLocation() reports whether any provider was enabled on the
 * last call.
 */
package com.brisara.forlog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * Last known position of the device from the GPS or the network provider. Without the location
 * permission or an enabled provider it gives no position (canGetLocation() false, 0, 0).
 */
public class GPSTracker {

    private final Context mContext;
    /**
     * These stay 0 until a position is found, and keep the previous values when a later call finds
     * none.
     */
    public double latitude;
    public double longitude;
    /** Name of the provider that gave the position. */
    public String source = "";
    private boolean canGetLocation;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    public Location getLocation() {
        Location location = null;
        // Reset on each call, so the flag always reflects the latest attempt.
        canGetLocation = false;
        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean permitted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Without permission the method returns before any provider is checked, so
            // canGetLocation() stays false.
            if (locationManager == null || !permitted) return null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)) continue;
                // Set as soon as a provider is enabled, even if it has no cached position.
                canGetLocation = true;
                Location last = locationManager.getLastKnownLocation(provider);
                // The first non-null position wins, so a cached GPS fix is kept over a network one
                // whatever their ages.
                if (last != null && location == null) location = last;
            }
        } catch (SecurityException e) {
            location = null;
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            source = location.getProvider();
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }
}
