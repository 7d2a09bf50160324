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
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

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
        // first: a null active network clears the list, and the device still lists its networks
        shadow.setActiveNetworkInfo(connected ? wifi : null);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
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
        // its storage is mounted (the camera's photos go to the album there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // and it has a back camera, mounted as a phone's is (turned 90 degrees)
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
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

    /** Hands the result a finished activity set back to the activity that started it for a result. */
    public static void result(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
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

    private static final Set<SurfaceView> SURFACES = Collections.newSetFromMap(new WeakHashMap<SurfaceView, Boolean>());

    /**
     * The camera is pointed at a printed (QR) code of text: the screen's surfaces are made (once, as
     * the device does when it shows a SurfaceView), and while the preview runs, the preview callback
     * the app set on the camera of the screen's preview view (its mCamera) gets one NV21 frame of the
     * preview's size whose luminance plane shows the code.
     */
    public static void scan(Activity activity, String text) throws WriterException {
        List<SurfaceView> views = new ArrayList<>();
        surfaces(activity.getWindow().getDecorView(), views);
        Camera camera = null;
        for (SurfaceView view : views) {
            if (SURFACES.add(view)) {
                SurfaceHolder fake = view.getHolder();
                Surface surface = new Surface();
                // the view's holder, with the surface the device made
                SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(),
                        new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                                method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
                for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    c.surfaceCreated(holder);
                    c.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
                }
            }
            camera = ReflectionHelpers.getField(view, "mCamera");
        }
        if (!shadowOf(camera).isPreviewing()) return; // a stopped preview sends no frames
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        settle();
    }

    private static void surfaces(View view, List<SurfaceView> out) {
        if (view instanceof SurfaceView) out.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i), out);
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
