/*
 * Robolectric tests that drive the app from the launcher through login into HomeActivity against
 * the backend replacement. They check the local SQLite tables, the JSON the server stored and the
 * texts on screen. Each helper opens and closes its own database connection, so a test holds none
 * while the app runs. Server data is read and changed only under its own lock.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

public class HomeTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the app's database file directly rather than through the app, so the rows seen are
     * those the app committed.
     */
    private SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase(app.getDatabasePath("DATABASE_FORLOG").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private long rows(String table) {
        SQLiteDatabase db = db();
        long n = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return n;
    }

    private void sql(String... statements) {
        SQLiteDatabase db = db();
        for (String s : statements) db.execSQL(s);
        db.close();
    }

    /**
     * Copied by printing and parsing again, under the same lock, so later server writes cannot
     * change what the test is checking.
     */
    private JSONArray stored(String table) throws Exception {
        synchronized (server.data()) {
            return new JSONArray(server.data().getJSONArray(table).toString());
        }
    }

    private static String text(Activity a, String id) {
        return ((TextView) Host.view(a, id)).getText().toString();
    }

    /**
     * A locally saved outcome that has not been uploaded yet; several tests use it to make pending
     * data.
     */
    private static final String PENDING_OUTCOME = "INSERT INTO documents_states VALUES(null,'3',7,10,101,2,'chiuso',"
            + "'2026-12-17 10:00:00','','','45.0','9.0','gps')";

    @Test
    public void firstStartRegistersTheDeviceDownloadsAllAndShowsTheDashboard() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.68);
        // The simulated fix becomes the GPS provider's last known location, which GPSTracker picks
        // up on the home screen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        HomeActivity home = loginToHome();

        // Registering the device sends the user id 7 from the shipped data, with the GPS flag 1.
        JSONObject device = stored("devices").getJSONObject(0);
        assertEquals("7", device.getString("user_id"));
        assertEquals("1", device.getString("GPSActive"));
        assertEquals(45.07, home.gpsTracker.latitude, 1e-9);
        assertEquals("gps", home.gpsTracker.source);
        // no Play services here: GoogleApiAvailability's error dialog, no registration
        assertNull(shadowOf(app).getNextStartedService());
        // Exactly one dialog is still showing: the availability error.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // The shipped data gives these counts after the first download; the two pending-upload
        // tables start empty.
        assertEquals(4, rows("states"));
        assertEquals(1, rows("companies"));
        assertEquals(6, rows("documents"));
        assertEquals(1, rows("messages"));
        assertEquals(1, rows("returns"));
        assertEquals(0, rows("documents_states") + rows("documents_attachments"));

        assertEquals("1", text(home, "MIMM"));
        assertEquals("1", text(home, "PIMM"));
        assertEquals("5", text(home, "CIMM"));
        assertEquals("1", text(home, "resoSicuroButton"));
        assertEquals("€ 35.50", text(home, "COIMM"));
        // The first click switches the card to cash-on-delivery amounts already collected, which
        // are 0.00 so far; the second click switches back.
        Host.view(home, "CO").performClick();
        assertEquals("Contrassegni incassati", text(home, "CO"));
        assertEquals("€ 0.00", text(home, "COIMM"));
        Host.view(home, "CO").performClick();
        assertEquals("€ 35.50", text(home, "COIMM"));

        PieDataSet slices = ((PieChart) Host.view(home, "chart")).getData().getDataSet();
        // The first two slices hold 1 and 5.
        assertEquals(1f, slices.getYVals().get(0).getVal(), 0f);
        assertEquals(5f, slices.getYVals().get(1).getVal(), 0f);
        // 100 / 6 = 16.666…, and the formatter's pattern has no decimals, so it rounds to "17 %".
        assertEquals("17 %", slices.getValueFormatter().getFormattedValue(100f / 6, slices.getYVals().get(0), 0, null));
    }

    @Test
    public void withPlayServicesTheRegistrationRuns() throws Exception {
        // Play services and the Play Store, signed with Google's certificate as the library knows it
        Object google = ((Object[]) ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzh"), "zzx"))[0];
        Method bytes = Class.forName("com.google.android.gms.common.zzg").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            p.versionCode = 12451000;
            p.signatures = new Signature[] {new Signature((byte[]) bytes.invoke(google))};
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            // Installing both packages lets the availability check pass, so no error dialog
            // appears and registration starts.
            shadowOf(app.getPackageManager()).installPackage(p);
        }

        HomeActivity home = loginToHome();
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("5", text(home, "CIMM"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // The captured intent is run synchronously, because Robolectric does not run started
        // services by itself.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        // Idling the main looper delivers the local REGISTRATION_COMPLETE broadcast to the home
        // screen's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("Registration complete")));
    }

    @Test
    public void laterStartUploadsThePendingRowsThenDownloadsAgain() throws Exception {
        loginToHome();
        // One pending outcome, one attachment and one offline return are added, so all three kinds
        // have to be uploaded on the next start.
        sql(PENDING_OUTCOME, "INSERT INTO documents_attachments VALUES(null,'3',7,10,101,'FOTO',null)",
                "INSERT INTO returns VALUES(2,'3',7,'RESO0002','ORD-5002','2026-12-17 10:05:00',1)");
        Host.launch();
        Activity home = Host.follow();
        assertEquals(HomeActivity.class, home.getClass());
        // Following all the started activities lets the upload and the new download finish before
        // checking.
        home = Host.followAll(home);

        // The upload added a second state row on the server and updated the document's esitato
        // field.
        assertEquals("2", stored("documents_states").getJSONObject(1).getString("state_id"));
        assertEquals("2", stored("documents").getJSONObject(0).getString("esitato"));
        assertEquals("RESO0002", stored("returns").getJSONObject(1).getString("barcode"));
        assertEquals("FOTO", stored("documents_attachments").getJSONObject(0).getString("attached"));
        // Uploaded rows are deleted locally, and the new download leaves CIMM at 4 instead of 5.
        assertEquals(0, rows("documents_states") + rows("documents_attachments"));
        assertEquals("4", text(home, "CIMM"));
        assertEquals("2", text(home, "resoSicuroButton"));
    }

    @Test
    public void onANewDayTheDocumentsAreDownloadedAgain() throws Exception {
        HomeActivity home = loginToHome();
        // Moving the saved day back by 2 × 86,400,000 ms, which is 48 hours, makes the next start
        // count as a new day.
        home.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).edit().putLong("THE_DATE", System.currentTimeMillis() - 2 * 86_400_000L).commit();
        sql("INSERT INTO returns VALUES(2,'3',7,'RESO0002','ORD-5002','2026-12-17 10:05:00',1)");
        synchronized (server.data()) {
            // Marking a document on the server shows whether the second download really took
            // place: CIMM drops to 4.
            server.data().getJSONArray("documents").getJSONObject(0).put("esitato", "1");
        }
        Activity again = Host.followAll(Host.launch());
        assertEquals("4", text(again, "CIMM"));
        // Two download posts in total: the one after login and the one on the new day.
        assertEquals(2, server.posts("download_all_test.php"));
        // the return registered offline went up before the download replaced the local returns
        assertEquals("RESO0002", stored("returns").getJSONObject(1).getString("barcode"));
        assertEquals("2", text(again, "resoSicuroButton"));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        HomeActivity home = loginToHome();
        Host.view(home, "logout").performClick();
        assertEquals(LoginActivity.class, Host.follow().getClass());
        assertEquals(0, home.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).getInt("id_utente", -1));
        // Logout deletes the whole local database file, not only its rows.
        assertFalse(app.getDatabasePath("DATABASE_FORLOG").exists());
    }

    @Test
    public void logoutIsRefusedWhileOutcomesAreUnsynced() {
        HomeActivity home = loginToHome();
        sql(PENDING_OUTCOME);
        Host.view(home, "logout").performClick();
        assertTrue(Host.texts(home).contains(
                "Sono presenti esitazioni non ancora sincronizzate,prima di effettuare il logout sincronizza i tuoi dati!"));
        // No activity was started, so the user stays on the home screen.
        assertNull(Host.follow());
        assertEquals(7, home.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).getInt("id_utente", 0));
    }

    @Test
    public void logoutIsRefusedWhileAReturnIsUnsynced() {
        HomeActivity home = loginToHome();
        sql("INSERT INTO returns VALUES(2,'3',7,'RESO0002','ORD-5002','2026-12-17 10:05:00',1)");
        Host.view(home, "logout").performClick();
        assertNull(Host.follow());
        assertEquals(7, home.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).getInt("id_utente", 0));
        // The offline return is still there next to the downloaded one.
        assertEquals(2, rows("returns"));
    }

    @Test
    public void aCrashIsLoggedAndSentOnTheNextStart() throws Exception {
        HomeActivity home = loginToHome();
        // Calls the handler the activities installed, as a real crash would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File trace = new File(home.getFilesDir(), "stack.trace");
        assertTrue(new String(Files.readAllBytes(trace.toPath())).startsWith("java.lang.IllegalStateException: boom"));

        Host.followAll(Host.launch());
        JSONObject log = stored("error_logs").getJSONObject(0);
        assertEquals("7", log.getString("user_id"));
        assertTrue(log.getString("message").startsWith("java.lang.IllegalStateException: boom\n"));
        // Sending the trace deletes the file, so it goes up only once.
        assertFalse(trace.exists());
    }

    @Test
    public void offlineFirstStartSaysSoAndTheNextOnlineStartDownloads() {
        // Simulates a saved login without going through LoginActivity.
        app.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).edit().putInt("id_utente", 7).putString("id_azienda", "3").commit();
        Host.network(false);
        Activity home = Host.followAll(Host.start(new Intent(app, MainActivity.class)));
        assertEquals(app.getString(R.string.carica_dati), ShadowToast.getTextOfLatestToast());
        // Neither the download nor the device registration is posted while offline.
        assertEquals(0, server.posts("download_all_test.php") + server.posts("gcm_start.php"));

        home = Host.followAll(Host.launch());
        assertEquals("5", text(home, "CIMM"));
    }

    @Test
    public void aFailedUploadAnswerKeepsThePendingRows() throws Exception {
        loginToHome();
        sql(PENDING_OUTCOME);
        synchronized (server.data()) {
            // With the driver gone from the server, the upload's answer reports a failure.
            server.data().getJSONArray("users").remove(0); // the office has removed the driver
        }
        Host.followAll(Host.launch());
        assertEquals("Errore durante la sincronizzazione", ShadowToast.getTextOfLatestToast());
        // The row stays local and the server still has only its one shipped state row, so nothing
        // is lost.
        assertEquals(1, rows("documents_states"));
        assertEquals(1, stored("documents_states").length());
    }

    @Test
    public void aFailedUploadLeavesTheHomeScreenAndThePendingRows() throws Exception {
        loginToHome();
        sql(PENDING_OUTCOME);
        synchronized (server.data()) {
            // Replacing the array with a string makes the server fail on the upload instead of
            // answering.
            server.data().put("documents_states", ""); // the server fails on the upload (error 500)
        }
        Host.launch();
        assertEquals(HomeActivity.class, Host.follow().getClass());
        assertEquals("Errore durante la sincronizzazione", ShadowToast.getTextOfLatestToast());
        // No further activity is started after the failure, so the home screen stays.
        assertNull(Host.follow());
        assertEquals(1, rows("documents_states"));
    }
}
