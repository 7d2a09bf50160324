/*
 * Tests recording a document outcome. Each test opens All, taps next on a row to reach
 * DetailActivity, then chooses done or not done, adds a reason, note, name, photo or signature,
 * and confirms. Results are checked in the local tables documents_states, documents_attachments
 * and documents, in the fake server's JSON tables, and in the RETE preference, which reads NO
 * after offline work and SI after an upload. Offline outcomes stay local until a sync sends them.
 * Signatures go through FirmaSerigrafica, whose result the test hands back to the detail screen
 * itself.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** Recording an outcome in DetailActivity, opened from a row of the All list (rows by position). */
public class OutcomeTest extends AppTestBase {

    /**
     * Adapter positions of the fixture documents in the All list, each named by its document id.
     * They hold only while the list keeps its downloaded order.
     */
    static final int PICKUP_101 = 0, DELIVERY_102 = 1, GROUP_B11 = 2, NEW_105 = 3, DONE_106 = 4;

    /** Logs in and opens All. */
    private Activity list() {
        Host.view(loginToHome(), "go").performClick();
        return Host.follow();
    }

    /** Taps the row's next: the document's DetailActivity. */
    private static Activity next(Activity list, int row) {
        // The first RecyclerView found in the window is the list. Scrolling and settling make the
        // row's view holder exist before it is used.
        RecyclerView rows = find(list.getWindow().getDecorView(), RecyclerView.class);
        rows.scrollToPosition(row);
        Host.settle();
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.next).performClick();
        return Host.follow();
    }

    private Activity open(int row) {
        return next(list(), row);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        // Depth-first in child order; the first view of the type wins, and null comes back when no
        // view matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static void click(Activity a, String id) {
        Host.view(a, id).performClick();
        Host.settle();
    }

    /** The local database's rows, each as "col=value col=value ...". */
    private static List<String> local(String sql) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Builds each row as text, for example "isNew=0", so a query's result compares as
                // "[isNew=0]"; a SQL NULL is written as "col=null".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? " " : "").append(c.getColumnName(i)).append('=').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The server's rows of a table whose field equals the value. */
    private List<JSONObject> server(String table, String field, String value) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (server.data()) {
            for (int i = 0; i < server.data().getJSONArray(table).length(); i++) {
                JSONObject row = server.data().getJSONArray(table).getJSONObject(i);
                // optString gives "" for a missing field, so rows without the field match only the
                // value "".
                if (row.optString(field).equals(value)) rows.add(row);
            }
        }
        return rows;
    }

    private static boolean isJpeg(String base64) {
        byte[] b = Base64.decode(base64, Base64.DEFAULT);
        // A JPEG stream starts with the bytes 0xFF 0xD8; masking with 0xff compares them as
        // unsigned values. Input shorter than two bytes throws.
        return (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    private static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MYFILE", Context.MODE_PRIVATE).getString(key, "");
    }

    /** On FirmaSerigrafica, started for result by the detail: a stroke, salva, Accetta; its answer goes back. */
    private static void sign(Activity detail, Activity pad) {
        View drawing = Host.view(pad, "simpleDrawingView1");
        // A down and a move event draw one stroke, so the pad holds a signature when salva is
        // tapped.
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        click(pad, "salva");
        assertTrue(Host.texts(pad).contains("Vuoi accettare la firma?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(pad.isFinishing());
        // The pad's result is not passed back to the detail screen automatically here. The test
        // sends the pad's result code and intent to the detail, together with the intent the
        // detail started for result.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        Host.settle();
    }

    @Test
    public void newDocumentIsSeenAndOffersTheReasonsOfItsTypeAndOutcome() throws Exception {
        // Opening the new document 105 posts update_document_isnew exactly once and clears isNew
        // both on the server and locally.
        Activity detail = open(NEW_105);
        assertEquals("0", server("documents", "id", "105").get(0).getString("isNew"));
        assertEquals(1, server.posts("update_document_isnew.php"));
        assertEquals("[isNew=0]", local("SELECT isNew FROM documents WHERE id='105'").toString());
        click(detail, "non_effettuata");
        assertTrue(Host.texts(detail).contains("Destinatario assente | 4"));
        // Switching the outcome to done replaces the reason list, so the not-done reasons
        // disappear.
        click(detail, "effettuata");
        assertTrue(Host.texts(detail).contains("Consegnato | 3"));
        assertFalse(Host.texts(detail).contains("Destinatario assente | 4"));
    }

    @Test
    public void pickupDoneOfflineWithPhotoAndPositionIsStoredThenUploadedBySync() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.68);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Gives the GPS provider a known last location, so the stored outcome carries 45.07 and
        // 7.68 with source gps.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity detail = open(PICKUP_101);
        Host.network(false);
        click(detail, "effettuata");
        ((TextView) Host.view(detail, "note")).setText("Tutto ok");
        click(detail, "foto");
        IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries a small bitmap in the data extra, with no file involved.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        click(detail, "conferma");

        assertEquals("[state_id=1 note=Tutto ok latitude=45.07 longitude=7.68 source=gps]",
                local("SELECT state_id, note, latitude, longitude, source FROM documents_states WHERE document_id='101'").toString());
        // substring(9) drops the "attached=" prefix, which is nine characters, leaving the base64
        // that must decode to a JPEG.
        assertTrue(isJpeg(local("SELECT attached FROM documents_attachments WHERE document_id='101'").get(0).substring(9)));
        assertEquals("[esitato=1]", local("SELECT esitato FROM documents WHERE id='101'").toString());
        assertEquals("NO", pref("RETE"));
        Activity todo = Host.follow();
        assertEquals(ToDoActivity.class, todo.getClass());
        assertFalse(String.join("", Host.texts(todo)).contains("Rossi Srl"));
        assertTrue(server("documents_states", "document_id", "101").isEmpty());

        Host.network(true);
        // Back online, sync uploads the stored state, its one attachment and the done flag.
        click(todo, "sync");
        JSONObject stored = server("documents_states", "document_id", "101").get(0);
        assertEquals("Tutto ok 45.07 gps", stored.getString("note") + " " + stored.getString("latitude") + " " + stored.getString("source"));
        assertEquals(1, server("documents_attachments", "document_id", "101").size());
        assertEquals("1", server("documents", "id", "101").get(0).getString("esitato"));
    }

    @Test
    public void deliveryNotDoneOnlineIsPostedWithItsLogAndLeavesTheToDoList() throws Exception {
        Activity detail = open(DELIVERY_102);
        click(detail, "non_effettuata");
        ((TextView) Host.view(detail, "note")).setText("Citofono guasto");
        // Online, the outcome is posted at once: the state carries reason 4 and the note, the
        // document's esitato becomes "2", and one STATI_0 log row is written.
        click(detail, "conferma");

        JSONObject stored = server("documents_states", "document_id", "102").get(0);
        assertEquals("4 Citofono guasto", stored.getString("state_id") + " " + stored.getString("note"));
        assertEquals("2", server("documents", "id", "102").get(0).getString("esitato"));
        assertEquals(1, server("logs", "error_name", "STATI_0").size());
        // Nothing stays in the local states table, RETE reads SI, and the document's amount
        // disappears from To do.
        assertTrue(local("SELECT * FROM documents_states").isEmpty());
        assertEquals("SI", pref("RETE"));
        Activity todo = Host.follow();
        assertFalse(String.join("", Host.texts(todo)).contains("35.5"));
    }

    @Test
    public void deliveryDoneWithSignatureNeedsAStrokeAndPostsTheJpeg() throws Exception {
        Activity detail = open(DELIVERY_102);
        click(detail, "effettuata");
        // Choosing done fills the name shown for the delivery, and confirm then opens the
        // signature pad.
        assertTrue(Host.texts(detail).contains("Mario Bianchi"));
        click(detail, "conferma");
        Activity pad = Host.follow();
        assertEquals(FirmaSerigrafica.class, pad.getClass());
        // salva with no stroke gives a toast and keeps the pad open.
        click(pad, "salva");
        assertEquals("Per proseguire è necessario apporre una firma!", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        sign(detail, pad);

        JSONObject stored = server("documents_states", "document_id", "102").get(0);
        assertEquals("3 Mario Bianchi", stored.getString("state_id") + " " + stored.getString("name"));
        // After signing, the state carries reason 3 and the name, and the attachment is the
        // signature as JPEG.
        assertTrue(isJpeg(server("documents_attachments", "document_id", "102").get(0).getString("attached")));
        assertEquals("1", server("documents", "id", "102").get(0).getString("esitato"));
    }

    @Test
    public void deliveryDoneWithPhotoNeedsATypedNameAndKeepsTheFullPhotoInTheAlbum() throws Exception {
        synchronized (server.data()) {
            // Setting ttd to "1" for the first company before login makes a photo the proof for
            // done deliveries.
            server.data().getJSONArray("companies").getJSONObject(0).put("ttd", "1");
        }
        Activity detail = open(NEW_105);
        Host.network(false);
        click(detail, "effettuata");
        click(detail, "conferma");
        assertEquals("Inserire un nominativo", ShadowToast.getTextOfLatestToast());
        // Without a typed name, confirm stops with a toast and does not start the camera.
        assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(detail).peekNextStartedActivityForResult().intent.getAction()));
        ((TextView) Host.view(detail, "add_nominativo")).setText("Luigi Verdi");
        click(detail, "conferma");
        IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        // The camera writes to the file named by EXTRA_OUTPUT, which must sit in the public
        // Pictures/FORLOG folder. The test writes a 1600x1200 JPEG there itself and returns a null
        // intent.
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FORLOG"),
                file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Host.settle();

        String row = local("SELECT state_id, name, td FROM documents_states WHERE document_id='105'").get(0);
        assertTrue(row, row.startsWith("state_id=3 name=Luigi Verdi td="));
        // indexOf("td=") + 3 skips the prefix; the photo is stored as base64 in the state's td
        // column, not in documents_attachments.
        assertTrue(isJpeg(row.substring(row.indexOf("td=") + 3)));
        assertTrue(local("SELECT * FROM documents_attachments").isEmpty());
        assertEquals("[esitato=1]", local("SELECT esitato FROM documents WHERE id='105'").toString());
        assertEquals(ToDoActivity.class, Host.follow().getClass());
    }

    @Test
    public void groupOutcomeIsAppliedToEachOpenDocumentOfTheGroup() throws Exception {
        // The group's detail lists both member references. One done outcome with one signature is
        // saved for each open member.
        Activity detail = open(GROUP_B11);
        assertTrue(String.join("", Host.texts(detail)).contains("RIF103 RIF104"));
        Host.network(false);
        click(detail, "effettuata");
        click(detail, "conferma");
        sign(detail, Host.follow());
        List<String> rows = local("SELECT document_id, state_id, name, length(td) > 0 AS signed FROM documents_states ORDER BY document_id");
        // Only 103 gets the signature in td, while 104 has an empty td. No attachment rows are
        // written, and both members are marked done.
        assertEquals("[document_id=103 state_id=3 name=Mario Bianchi signed=1, document_id=104 state_id=3 name=Mario Bianchi signed=0]",
                rows.toString());
        assertTrue(local("SELECT * FROM documents_attachments").isEmpty());
        assertEquals("[esitato=1, esitato=1]", local("SELECT esitato FROM documents WHERE grouping='B11'").toString());
    }

    @Test
    public void recordedDocumentOpensReadOnlyWithTheServersReasonNameAndNote() throws Exception {
        Activity detail = open(DONE_106);
        // A done document fetches its outcome from documenti_esitati once when opened online.
        assertEquals(1, server.posts("documenti_esitati.php"));
        List<String> texts = Host.texts(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("RITIRATO", "Ritirato", "Luca Neri", "Ritiro regolare")));
        // There is no Conferma button, so the outcome cannot be recorded again.
        assertFalse(texts.contains("Conferma"));
        assertEquals(0xFF4FA750, ((TextView) Host.view(detail, "tipo_esito")).getCurrentTextColor());
        Bitmap icon = ((BitmapDrawable) ((ImageView) Host.view(detail, "icon")).getDrawable()).getBitmap();
        // The icon is the done pickup mipmap and not the plain pickup one.
        assertTrue(icon.sameAs(BitmapFactory.decodeResource(detail.getResources(), R.mipmap.prese_eff)));
        assertFalse(icon.sameAs(BitmapFactory.decodeResource(detail.getResources(), R.mipmap.prese)));
    }

    @Test
    public void offlineTheNewDocumentIsSeenOnlyLocallyAndTheRecordedOneShowsItsLocalState() {
        Activity list = list();
        Host.network(false);
        // Offline, opening the new document posts nothing and shows a toast. Locally isNew is
        // still cleared and RETE becomes NO.
        next(list, NEW_105);
        assertEquals("Impossibile aggiornare il documento, connettiti ad una rete!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.posts("update_document_isnew.php"));
        assertEquals("[isNew=0]", local("SELECT isNew FROM documents WHERE id='105'").toString());
        assertEquals("NO", pref("RETE"));
        // Offline, the done document is opened from its local state with a toast, and the server
        // is not asked for the outcome.
        Activity done = next(list, DONE_106);
        assertEquals("Questo documento è esitato, collegati ad una rete per controllare il dettaglio dell'esito!",
                ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(done).contains("RITIRATO"));
        assertEquals(0, server.posts("documenti_esitati.php"));
    }

    @Test
    public void aReasonThatStatesNoLongerHoldsGivesAttenzioneAndStoresNothing() {
        Activity detail = open(PICKUP_101);
        click(detail, "non_effettuata");
        assertTrue(Host.texts(detail).contains("Merce non pronta | 2"));
        // the states are replaced (a sync or a push) while the reason is chosen
        RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null).execSQL("DELETE FROM states WHERE id='2'");
        click(detail, "conferma");
        List<String> dialog = Host.texts(detail);
        // A dialog titled Attenzione appears, nothing is posted, and 101 stays not done. Its
        // negative button leads back to a DetailActivity.
        assertTrue(dialog.toString(), dialog.containsAll(List.of("Attenzione", "Esitazione non riuscita, è indispensabile ripetere l'operazione 4")));
        assertEquals(0, server.posts("gestione_esitazioni_test.php"));
        assertEquals("[esitato=0]", local("SELECT esitato FROM documents WHERE id='101'").toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(DetailActivity.class, Host.follow().getClass());
    }

    @Test
    public void aSignatureRetriedAfterAttenzioneStoresEachPictureOnce() throws Exception {
        Activity detail = open(DELIVERY_102);
        Host.network(false);
        click(detail, "effettuata");
        // the states are replaced (a sync or a push) while the reason is chosen
        RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null).execSQL("DELETE FROM states WHERE id='3'");
        click(detail, "conferma");
        sign(detail, Host.follow());
        assertTrue(Host.texts(detail).contains("Esitazione non riuscita, è indispensabile ripetere l'operazione 8"));
        // the driver leaves the dialog with the back key and signs again once the states are back
        ShadowDialog.getLatestDialog().cancel();
        Host.network(true);
        // While online, the insert_states push brings the states back before the driver signs
        // again offline.
        Host.push("6|insert_states");
        Host.network(false);
        click(detail, "conferma");
        sign(detail, Host.follow());
        // After two signatures, 102 has exactly one state row and one attachment, so the failed
        // attempt left nothing stored.
        assertEquals("[state_id=3]", local("SELECT state_id FROM documents_states WHERE document_id='102'").toString());
        assertEquals(1, local("SELECT * FROM documents_attachments WHERE document_id='102'").size());
    }
}
