/*
 * Robolectric tests of the secure-returns flow. The returns list is opened from home, a new return
 * is registered through a barcode scanner and form, then uploaded online or stored locally and
 * later synced. returns and register chain Host navigation so each test starts from a real screen.
 * db opens the app's database to check stored rows, and server(table) renders a server table as
 * JSON text while holding the lock on the server's data. Tests switch the network off and stop or
 * start the server to cover the failure paths and the later upload.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class ResoSicuroTest extends AppTestBase {

    /** Home's secure-returns button: the list of returns. */
    private Activity returns() {
        // Logs in first, then taps the button on the home activity that loginToHome returns.
        Host.view(loginToHome(), "resoSicuroButton").performClick();
        return Host.follow();
    }

    /** New return: the scanner is shown the barcode and opens the registration form with it. */
    private Activity register(Activity list, String barcode) throws Exception {
        Host.view(list, "newReso").performClick();
        Activity scanner = Host.follow();
        // The scan result opens the registration form, which follow returns.
        Host.scan(scanner, barcode);
        return Host.follow();
    }

    private static SQLiteDatabase db() {
        // Same database name as the app, so queries see its tables.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null);
    }

    /** The server's returns and outcomes, as text. */
    private String server(String table) {
        synchronized (server.data()) {
            return server.data().optJSONArray(table).toString();
        }
    }

    @Test
    public void listShowsTheReturns() {
        // The first server return is shown with its order code and a time in day-month-year form.
        assertTrue(Host.texts(returns()).containsAll(Arrays.asList("RESO0001", "ORD-5001", "14-01-2026 17:20:00")));
    }

    @Test
    public void scannedBarcodeAndOrderCodeAreRegisteredOnline() throws Exception {
        Activity form = register(returns(), "RESO0002");
        assertEquals("RESO0002", ((TextView) Host.view(form, "barcodeText")).getText().toString());
        Host.view(form, "commessa_code").performClick();
        Activity orderScanner = Host.follow();
        Host.scan(orderScanner, "ORD-6000");
        // Passes the order scanner's result back to the form, filling in the order code.
        Host.result(orderScanner, form);
        Host.view(form, "conferma").performClick();
        Host.settle();
        assertTrue(Host.texts(Host.follow()).containsAll(Arrays.asList("RESO0002", "ORD-6000")));
        assertTrue(server("returns").contains("\"barcode\":\"RESO0002\"") && server("returns").contains("\"ORD-6000\""));
        // is_new 0 means the return was stored as already uploaded.
        assertEquals("ORD-6000 0", DatabaseUtils.stringForQuery(db(),
                "SELECT order_reference || ' ' || is_new FROM returns WHERE barcode='RESO0002'", null));
    }

    @Test
    public void abandonOrAnEmptyBarcodeStoresNothing() throws Exception {
        Host.view(register(returns(), "RESO0002"), "abbandona").performClick();
        Activity form = register(Host.follow(), "RESO0003");
        ((TextView) Host.view(form, "barcodeText")).setText("");
        // Online and offline alike, the empty barcode is refused with the same toast and no screen
        // opens.
        for (boolean online : new boolean[] {true, false}) {
            Host.network(online);
            Host.view(form, "conferma").performClick();
            Host.settle();
            assertEquals("Compilare il campo barcode!", ShadowToast.getTextOfLatestToast());
            assertNull(Host.follow());
        }
        assertEquals(0, server.posts("insert_return_test.php"));
        // The one local return that remains was already there before this test's attempts.
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "returns"));
    }

    @Test
    public void withTheServerOutOfReachTheFormKeepsTheReturnAndSyncEndsWithTheError() throws Exception {
        Activity list = returns();
        Activity form = register(list, "RESO0002");
        // With the server down, the form stays open and shows the insert error.
        stopServer();
        Host.view(form, "conferma").performClick();
        Host.settle();
        assertEquals("Errore durante l'inserimento del reso sicuro, riprova!", ShadowToast.getTextOfLatestToast());
        assertNull(Host.follow());
        Host.view(list, "sync").performClick();
        Host.settle();
        assertEquals("Errore durante la sincronizzazione", ShadowToast.getTextOfLatestToast());
        // A failed sync still closes its progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the server back: the same form sends the return
        startServer();
        Host.view(form, "conferma").performClick();
        Host.settle();
        assertTrue(Host.texts(Host.follow()).contains("RESO0002"));
    }

    @Test
    public void aDownloadWhoseReturnsCannotBeReadEndsWithTheErrorAndFreesTheScreen() throws Exception {
        Activity list = returns();
        synchronized (server.data()) {
            // Without a barcode, the first server return cannot be read, so the download fails.
            server.data().getJSONArray("returns").getJSONObject(0).remove("barcode");
        }
        Host.view(list, "sync").performClick();
        Host.settle();
        assertEquals("Errore durante la sincronizzazione", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The new-return button is enabled again after the failed sync.
        assertTrue(Host.view(list, "newReso").isEnabled());
    }

    @Test
    public void offlineReturnIsKeptAndSyncUploadsItWithPendingOutcomes() throws Exception {
        Activity list = returns();
        Host.network(false);
        Host.view(register(list, "RESO0003"), "conferma").performClick();
        list = Host.follow();
        assertTrue(Host.texts(list).contains("RESO0003"));
        assertEquals(0, server.posts("insert_return_test.php"));
        // An offline return is kept locally with is_new 1.
        assertEquals(1, DatabaseUtils.longForQuery(db(), "SELECT is_new FROM returns WHERE barcode='RESO0003'", null));
        // an outcome recorded offline waits for the upload too
        db().execSQL("INSERT INTO documents_states(company_id, user_id, border_id, document_id, state_id, note, date_hour,"
                + " name, td, latitude, longitude, source) VALUES('3', 7, 10, 101, 1, '', '2026-1-16 9:0:0', '', '', '', '', '')");
        Host.network(true);
        Host.view(list, "sync").performClick();
        Host.settle();
        // followAll follows the screens that the sync starts from the list.
        assertTrue(Host.texts(Host.followAll(list)).contains("RESO0003"));
        assertTrue(server("returns").contains("\"barcode\":\"RESO0003\""));
        assertTrue(server("documents_states").contains("\"document_id\":\"101\""));
        // the download rebuilt the local returns from the server's
        assertEquals(0, DatabaseUtils.longForQuery(db(), "SELECT is_new FROM returns WHERE barcode='RESO0003'", null));
        // After the upload, the locally pending outcomes are cleared.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "documents_states"));
    }
}
