// Stand-in for Google's GCM GoogleCloudMessaging (not served): only the scope constant that
// InstanceID.getToken is called with.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
