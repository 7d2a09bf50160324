package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Stand-in for the device that runs the app (the host here is Robolectric): starts the manifest's
 * launcher, follows the activities the app starts, lets background work finish, and reads or
 * draws what a screen shows. Used by the start runner (StartApp) and by the tests.
 */
public final class Host {

    private Host() {}

    /** Runs the main looper until it and the AsyncTask threads have been idle for a while. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The device's networks: Wi-Fi connected or not, mobile off (Robolectric's have no type names). */
    public static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        shadow.setActiveNetworkInfo(connected ? wifi : null);
    }

    private static NetworkInfo networkInfo(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Starts the activity the manifest names as launcher, on a device that is online. */
    public static Activity launch() {
        network(true);
        // the driver has accepted the permissions the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Starts the activity an intent names, as the system would, and lets it settle. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked to start, started; null when it asked for none. */
    public static Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // an intent for another app (no component of this app's) has nobody to answer it here
        while (next != null && next.getComponent() == null) {
            System.out.println("[host] no app for " + next);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next == null ? null : start(next);
    }

    /** Follows every start in turn and returns the last activity started, or current if none. */
    public static Activity followAll(Activity current) {
        for (Activity next = follow(); next != null; next = follow()) current = next;
        return current;
    }

    /**
     * Delivers a push message ("<id>|<type>") as the push host does: starts the app's
     * GcmListenerService with an intent whose extras carry it as "message", waits until the
     * service's worker has handled it, then settles.
     */
    public static void push(String message) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<?> type = Class.forName(info.name);
            if (!GcmListenerService.class.isAssignableFrom(type)) continue;
            Intent intent = new Intent(app, type).putExtra("message", message);
            Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            for (long end = System.currentTimeMillis() + 60_000; !shadowOf(service).isStoppedBySelf()
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            settle();
            return;
        }
        throw new IllegalStateException("no GcmListenerService in the manifest");
    }

    /** The texts the screen shows: its views, then the dialog on top, if one is showing. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the screen into a PNG file. */
    public static void snapshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** A view of the screen by its id name in the app's resources, e.g. "login". */
    public static View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on " + activity);
        return view;
    }
}
