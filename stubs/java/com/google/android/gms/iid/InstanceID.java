// Stand-in for Google's InstanceID (not served, and the GCM host can't be reached): tokens are random
// ids made once per install and kept in the app's private SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        Context app = context.getApplicationContext();
        mPrefs = (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Not cached: the values live in the preferences, so every instance answers the same. */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** This install's id, made on first use. */
    public String getId() {
        return stored("id");
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    /** The token for this sender and scope: the same on every call, until the app's data is cleared. */
    public String getToken(String authorizedEntity, String scope, Bundle options)
            throws IOException {
        if (authorizedEntity == null || scope == null) throw new IOException("INVALID_PARAMETERS");
        return getId() + ":" + stored("token|" + authorizedEntity + "|" + scope);
    }

    private String stored(String key) {
        synchronized (InstanceID.class) {
            String value = mPrefs.getString(key, null);
            if (value == null) {
                value = UUID.randomUUID().toString().replace("-", "");
                mPrefs.edit().putString(key, value).commit();
            }
            return value;
        }
    }
}
