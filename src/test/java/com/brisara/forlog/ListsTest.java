/*
 * Robolectric tests that drive the logged-in app from the home screen into the document lists and
 * check each list row. A row is checked as its first line of text plus the name of the mipmap
 * whose bitmap matches its icon. Drags are simulated by sending touch events to the DragListView
 * and idling the main looper. The resulting order is then compared in the local SQLite documents
 * table and in the fake server's JSON data. The home activity is created by the first open call
 * and reused by later ones, so prefs() and db() work only after some open has run.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** The document lists, a group's members, reordering by drag and sync from a list. */
@Config(qualifiers = "h1200dp") // tall enough for every row of the shipped data to be laid out
public class ListsTest extends AppTestBase {

    /**
     * Null until the first open call logs in; prefs() and db() read through it, so calling them
     * earlier throws a NullPointerException.
     */
    private HomeActivity home;

    /** Taps a home button: go (All), PIMM (New, prese_consegne_accettare), CIMM (To do), COIMM (Marker). */
    private Activity open(String homeButton) {
        // Logging in only once lets a single test open several home buttons in turn, as the first
        // test does with go, CIMM, PIMM and COIMM.
        if (home == null) home = loginToHome();
        Host.view(home, homeButton).performClick();
        // The activity returned here is what the tests check by class, for example AllDataActivity
        // after go and MarkerActivity after COIMM.
        return Host.follow();
    }

    private static RecyclerView list(Activity a) {
        // Adapter positions and view holders belong to the RecyclerView inside the DragListView,
        // so every row lookup goes through it.
        return ((DragListView) Host.view(a, "drag_list_view")).getRecyclerView();
    }

    private static View row(Activity a, int i) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would make this line throw.
        return list(a).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Per row: the first line of its text and the mipmap its icon shows. */
    private static List<String> rows(Activity a) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getItemCount(); i++) {
            // A row whose text starts "Rossi Srl\n..." and whose icon matches presa_drag becomes
            // "Rossi Srl presa_drag"; only the first line before the newline is kept.
            out.add(text(a, i).split("\n")[0] + " " + icon(a, row(a, i)));
        }
        return out;
    }

    private static String icon(Activity a, View row) throws Exception {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable();
        // With no drawable, shown stays null and Bitmap.sameAs(null) is false for every mipmap, so
        // the method falls through to "none".
        Bitmap shown = drawable == null ? null : drawable.getBitmap();
        // Every static field of R.mipmap is read by reflection, its resource is decoded and
        // compared pixel by pixel. The first match wins, so two mipmaps with identical pixels
        // would report whichever one getFields lists first.
        for (Field f : R.mipmap.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())
                    && BitmapFactory.decodeResource(a.getResources(), f.getInt(null)).sameAs(shown)) return f.getName();
        }
        // Reached when the row has no icon or its bitmap matches none of the mipmaps.
        return "none";
    }

    private static String text(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.text)).getText().toString();
    }

    private static void click(Activity a, String id) {
        Host.view(a, id).performClick();
        // Settling after the click lets the work the click started finish before the test asserts
        // on the screen.
        Host.settle();
    }

    /** Drags row `from` by its icon down onto row `onto`, as a finger does. */
    private static void drag(Activity a, int from, int onto) {
        drop(a, from, onto);
        // drop stops before the dropped row's animation runs. Idling the looper for one second
        // lets that animation and its follow-up run, so the list and database reach their final
        // order before the test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Host.settle();
    }

    /** The finger's part of a drag: the rows have moved, the dropped row's animation has not run yet. */
    private static void drop(Activity a, int from, int onto) {
        DragListView view = (DragListView) Host.view(a, "drag_list_view");
        // x = 20 keeps the finger near the left edge, where the icon is. y starts at the vertical
        // centre of the from row, for example 50 for a row at top 0 with height 100. end is 5 px
        // above the bottom of the onto row, so the finger lifts inside that row.
        float x = 20, y = row(a, from).getTop() + row(a, from).getHeight() / 2f, end = row(a, onto).getBottom() - 5;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Moves in 10 px steps, idling after each, so the drag library sees a gradual movement.
        // The loop only runs downward: if y is already at or past end, no move event is sent.
        for (; y < end; y += 10) touch(view, MotionEvent.ACTION_MOVE, x, y);
        long t = SystemClock.uptimeMillis();
        // The UP event goes straight to the view without idling the looper, so the caller sees the
        // state just after the finger lifts, before any posted work runs.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, end, 0));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Recycling returns the event to MotionEvent's pool; the idle that follows runs whatever
        // the dispatch posted to the main thread.
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String positions(SQLiteDatabase db) {
        StringBuilder out = new StringBuilder();
        // Ordered by id, so the string is stable, for example "101=2 102=0 103=1"; trim removes
        // the trailing space.
        try (Cursor c = db.rawQuery("SELECT id, position FROM documents ORDER BY id", null)) {
            while (c.moveToNext()) out.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
        }
        return out.toString().trim();
    }

    private String serverPositions() throws Exception {
        StringBuilder out = new StringBuilder();
        // Reads under the same lock the other helpers take on the fake server's data object, so
        // the read sees one consistent state.
        synchronized (server.data()) {
            JSONArray docs = server.data().getJSONArray("documents");
            for (int i = 0; i < docs.length(); i++) {
                out.append(docs.getJSONObject(i).getString("id")).append('=')
                        .append(docs.getJSONObject(i).getString("position")).append(' ');
            }
        }
        return out.toString().trim();
    }

    private JSONObject serverDocument(String id) throws Exception {
        JSONArray docs = server.data().getJSONArray("documents");
        for (int i = 0; i < docs.length(); i++) {
            if (docs.getJSONObject(i).getString("id").equals(id)) return docs.getJSONObject(i);
        }
        // An unknown id fails the test at once with the id as the message, instead of returning
        // null.
        throw new IllegalArgumentException(id);
    }

    private SharedPreferences prefs() {
        // The preferences file and database names must match those the app itself opens, or the
        // tests would read an empty store.
        return home.getSharedPreferences("MYFILE", Context.MODE_PRIVATE);
    }

    private SQLiteDatabase db() {
        return home.openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null);
    }

    @Test
    public void listsShowTheDriversDocumentsAndTabsSwitch() throws Exception {
        // Walks the tabs of the All screen: all five rows, then To do without the done document,
        // then New with only the new one, then back to all five.
        Activity all = open("go");
        assertEquals(AllDataActivity.class, all.getClass());
        assertEquals(Arrays.asList("Rossi Srl presa_drag", "Bianchi Spa spedisci_drag", "Bianchi Spa group_drag",
                "Verdi Snc spedisci_nuovo_drag", "Neri Sas presa_eff_drag"), rows(all));
        // The group row sums its members: two services with four parcels in total.
        assertTrue(text(all, 2).contains("Colli Totali: 4\nNum. servizi: 2"));
        click(all, "toDo");
        assertEquals(Arrays.asList("Rossi Srl presa_drag", "Bianchi Spa spedisci_drag", "Bianchi Spa group_drag",
                "Verdi Snc spedisci_nuovo_drag"), rows(all));
        click(all, "newData");
        assertEquals(Arrays.asList("Verdi Snc spedisci_nuovo_drag"), rows(all));
        click(all, "allData");
        assertEquals(5, rows(all).size());

        // The CIMM screen shows the same rows as the first four of All, that is the To do rows.
        assertEquals(rows(all).subList(0, 4), rows(open("CIMM")));
        assertEquals(Arrays.asList("Verdi Snc spedisci_nuovo_drag"), rows(open("PIMM")));
        Activity marker = open("COIMM");
        assertEquals(MarkerActivity.class, marker.getClass());
        assertEquals(Arrays.asList("Bianchi Spa spedisci_drag"), rows(marker));
        // The marker screen lists only the document with a cash-on-delivery amount and shows that
        // amount in its text.
        assertTrue(text(marker, 0).contains("Contrassegno: € 35.5"));
    }

    @Test
    public void groupRowOpensItsMembersAndLeftReturnsToTheList() throws Exception {
        Activity toDo = open("CIMM");
        // Row 2 of To do is the group row; its see_list button opens the group's members.
        row(toDo, 2).findViewById(R.id.see_list).performClick();
        Activity group = Host.follow();
        assertEquals(SeeGroupingActivity.class, group.getClass());
        assertEquals(2, rows(group).size());
        assertTrue(text(group, 0).contains("Colli: 3") && text(group, 1).contains("Colli: 1"));
        assertEquals(View.GONE, row(group, 0).findViewById(R.id.see_list).getVisibility()); // a member is no group
        click(group, "left");
        assertEquals(ToDoActivity.class, Host.follow().getClass());
    }

    @Test
    public void nextOpensTheRowsDocument() throws Exception {
        Activity all = open("go");
        // Row 1 holds document 102; next passes its id in the id_documento extra.
        row(all, 1).findViewById(R.id.next).performClick();
        Activity detail = Host.follow();
        assertEquals(DetailActivity.class, detail.getClass());
        assertEquals("102", detail.getIntent().getStringExtra("id_documento"));
        // A single row stores "singleDocument" under invioEsitazione, while the group row at index
        // 2 stores "fromGroup".
        assertEquals("singleDocument", prefs().getString("invioEsitazione", ""));
        row(all, 2).findViewById(R.id.next).performClick();
        assertEquals("fromGroup", prefs().getString("invioEsitazione", ""));
    }

    @Test
    public void nextRightAfterADropOpensTheMovedRowsDocument() throws Exception {
        Activity all = open("go");
        // Only the finger part runs, so the dropped row's animation is still pending. next on row
        // 0 must already open document 102, which now sits at the top, and not 101, which sat
        // there before the drop.
        drop(all, 0, 2);
        row(all, 0).findViewById(R.id.next).performClick();
        assertEquals("102", Host.follow().getIntent().getStringExtra("id_documento"));
    }

    @Test
    public void dragReordersAndTheNextSyncPostsThePositions() throws Exception {
        Activity all = open("go");
        // Dragging row 0 onto row 2 moves 101 to index 2, while 102 and the group move up to 0 and
        // 1. The database positions change at once, before any sync.
        drag(all, 0, 2);
        assertEquals(Arrays.asList("Bianchi Spa spedisci_drag", "Bianchi Spa group_drag", "Rossi Srl presa_drag",
                "Verdi Snc spedisci_nuovo_drag", "Neri Sas presa_eff_drag"), rows(all));
        assertEquals("101=2 102=0 103=1 104=4 105=3 106=4", positions(db()));
        click(all, "sync");
        // A single sync sends the new positions with exactly one post, and the server then holds
        // the same positions as the phone.
        assertEquals(1, server.posts("update_documents_position.php"));
        assertEquals("101=2 102=0 103=1 104=4 105=3 106=4", serverPositions());
        Activity again = Host.follow();
        // After syncing, All is opened again and keeps the dragged order.
        assertEquals(AllDataActivity.class, again.getClass());
        assertEquals("Bianchi Spa spedisci_drag", rows(again).get(0));
    }

    @Test
    public void syncUploadsThePendingOutcomeThenDownloads() throws Exception {
        Activity all = open("go");
        // an outcome recorded offline for document 101 (pickup done) and a return registered offline
        db().execSQL("INSERT INTO documents_states (company_id, user_id, border_id, document_id, state_id, note, date_hour, name, td, latitude, longitude, source) "
                + "VALUES ('3', 7, 10, 101, 1, 'ok', '2026-1-16 9:0:0', 'Mario', '', '0', '0', 'gps')");
        // The pending state row and the new return are written straight into the local tables, and
        // RETE is set to NO below to mark that work was saved offline.
        db().execSQL("INSERT INTO returns (company_id, user_id, barcode, order_reference, date_hour, is_new) VALUES ('3', 7, 'RESO0002', 'ORD-9', '2026-01-16 09:00:00', 1)");
        prefs().edit().putString("RETE", "NO").commit();
        click(all, "sync");
        // The sync first uploads: the outcome marks 101 as done on the server and the new return
        // joins the server's returns, for two in all.
        assertEquals(1, server.posts("update_documents_position.php"));
        assertEquals("1", serverDocument("101").getString("esitato"));
        assertEquals(2, server.data().getJSONArray("returns").length());
        // A successful sync sets RETE back to SI.
        assertEquals("SI", prefs().getString("RETE", ""));
        try (Cursor c = db().rawQuery("SELECT (SELECT count(*) FROM documents_states), (SELECT esitato FROM documents WHERE id=101), "
                + "(SELECT count(*) FROM returns WHERE is_new=0)", null)) {
            // Locally the pending states are cleared, 101 is marked done, and both returns are no
            // longer new. The reloaded list then shows 101 with the done icon.
            c.moveToFirst();
            assertEquals("0 1 2", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        assertEquals("Rossi Srl presa_eff_drag", rows(Host.follow()).get(0));
    }

    @Test
    public void aRefusedDownloadClosesItsDialogAndFreesTheTabs() throws Exception {
        Activity all = open("go");
        // The server's companies array is emptied before the click, so the download fails.
        server.data().put("companies", new JSONArray()); // the server now answers the download with success "0"
        click(all, "sync");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.view(all, "toDo").isEnabled());
        assertEquals("Errore durante la sincronizzazione", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncOfflineSaysSoAndKeepsTheUploadForLater() throws Exception {
        Activity all = open("go");
        int downloads = server.posts("download_all_test.php");
        Host.network(false);
        click(all, "sync");
        assertEquals(all.getString(R.string.carica_dati), ShadowToast.getTextOfLatestToast());
        assertEquals("NO", prefs().getString("RETE", ""));
        assertEquals(downloads, server.posts("update_documents_position.php") + server.posts("download_all_test.php"));
        assertEquals(AllDataActivity.class, Host.follow().getClass());
    }

    @Test
    public void aGroupOfOneIsASingleRowAndAGroupTakesItsMembersColour() throws Exception {
        // These server edits are made before login, so the download brings them in. 102 moves to
        // the end, 103 is done while 104 stays open, 104 gets a marked amount, and 105 becomes the
        // only member of grouping SOLO.
        serverDocument("102").put("position", "9");
        serverDocument("103").put("esitato", "1"); // one member done, one open: partly done
        serverDocument("104").put("mark", "10.00");
        serverDocument("105").put("grouping", "SOLO");
        Activity all = open("go");
        assertEquals(Arrays.asList("Rossi Srl presa_drag", "Bianchi Spa group_drag_parz", "Verdi Snc spedisci_nuovo_drag",
                "Neri Sas presa_eff_drag", "Bianchi Spa spedisci_drag"), rows(all));
        // 105, alone in its grouping, is shown as a plain row with no see_list button.
        assertEquals(View.GONE, row(all, 2).findViewById(R.id.see_list).getVisibility());
        Activity marker = open("COIMM");
        // The group enters the marker list through its member's amount and shows that amount as
        // its total.
        assertEquals(Arrays.asList("Bianchi Spa group_drag_parz", "Bianchi Spa spedisci_drag"), rows(marker));
        assertTrue(text(marker, 0).endsWith("Colli Totali: 4\nContrassegni: € 10\nNum. servizi: 2"));
    }

    @Test
    public void withoutReorderingTheRowsCannotBeDragged() throws Exception {
        // Turns reordering off for the first user before login, so the session stores a flag other
        // than "1".
        server.data().getJSONArray("users").getJSONObject(0).put("reorders_documents", "0");
        Activity all = open("go");
        // Without reordering the icons are the mipmaps without the _drag suffix.
        assertEquals(Arrays.asList("Rossi Srl prese", "Bianchi Spa spedisci", "Bianchi Spa group",
                "Verdi Snc spedisci_nuovo", "Neri Sas prese_eff"), rows(all));
        drag(all, 0, 2);
        assertEquals("Rossi Srl prese", rows(all).get(0));
        // The drag has no effect: the row order and the downloaded positions 1 to 6 stay as they
        // were.
        assertEquals("101=1 102=2 103=3 104=4 105=5 106=6", positions(db()));
    }
}
