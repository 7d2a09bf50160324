// Stand-in for Google's GCM GcmListenerService (not served, and no GCM host exists here): a Service
// that hands each start's extras to onMessageReceived on a background thread, then stops that start.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";

    /** One worker, so the messages of one service are handled in the order they arrive. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GcmListenerService");
            t.setDaemon(true);
            return t;
        }
    });

    /** Called off the main thread for every message; data holds the message's payload keys. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String from = intent.getStringExtra("from");
        Bundle extras = intent.getExtras();
        final Bundle data = extras == null ? new Bundle() : extras;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } catch (RuntimeException e) {
                    Log.e(TAG, "onMessageReceived failed", e);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
