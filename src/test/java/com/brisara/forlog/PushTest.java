/*
 * Robolectric tests that deliver push messages of the form "<id>|<type>" through Host and check
 * the notification the app posts, the app's local SQLite data and the server's JSON data. push
 * reads the notification with id 0 from the shadowed NotificationManager and checks that tapping
 * it opens MainActivity. local queries the app's database file directly, and serverRow reads one
 * server row while holding the lock on the server's data object. Every test but the last calls
 * loginToHome first, so local data exists before the push arrives. Two tests call
 * MyGcmListenerService directly to control how the work of two pushes interleaves on AsyncTask's
 * executors.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/** Push messages ("<id>|<type>") delivered to MyGcmListenerService as the stand-in push host does. */
public class PushTest extends AppTestBase {

    /** Delivers the push; the notification it posted ("title: text"), checked to open MainActivity, or null. */
    private static String push(String message) throws Exception {
        // Only the notification posted with id 0 is read, so a push that posts nothing returns
        // null; the insert_states and empty-number tests rely on this.
        Host.push(message);
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        if (n == null) return null;
        // The tap target is the Intent saved in the PendingIntent's shadow, not a launched
        // activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // For example, a title of "Nuovo documento inserito!" and a text of "E' stata aggiunta una
        // nuova spedizione." are joined as "Nuovo documento inserito!: E' stata aggiunta una nuova
        // spedizione.".
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The local database's answer, a row's columns joined by ",". */
    private static List<String> local(String sql) {
        List<String> rows = new ArrayList<>();
        // Opens the same database name the app uses, so the query sees the app's own tables;
        // try-with-resources closes only the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null).rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                // Columns after the first are prefixed with a comma, e.g. id 101 and note
                // "Chiamare prima" become "101,Chiamare prima"; a one-column query gives a bare
                // value.
                for (int i = 1; i < c.getColumnCount(); i++) row.append(',').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private JSONObject serverRow(String table, int index) throws Exception {
        // Reads the server's data under the same lock the other reads and edits of it in these
        // tests take.
        synchronized (server.data()) {
            // Indexes the named table's JSON array; an index past its end throws JSONException.
            return server.data().getJSONArray(table).getJSONObject(index);
        }
    }

    /**
     * Depth-first search that returns the first RecyclerView found at or below v, or null if there
     * is none.
     */
    private static RecyclerView list(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        // The instanceof test in the loop condition makes a leaf view skip the loop and fall
        // through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = list(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    @Test
    public void initializeDriverRebuildsTheLocalDataFromTheServer() throws Exception {
        loginToHome();
        // Editing the server copy before the push means finding this note locally proves the local
        // rows were rebuilt from the server.
        serverRow("documents", 0).put("note", "Chiamare prima");
        assertEquals("Inizializzazione Utente: E' stato inizializzato l'utente.", push("0|initialize_driver"));
        assertEquals(1, server.posts("download_all.php"));
        assertEquals(Arrays.asList("101,Chiamare prima"), local("SELECT id, note FROM documents WHERE note <> ''"));
    }

    @Test
    public void downloadAllMidnightRebuildsTheLocalDataFromTheServer() throws Exception {
        loginToHome();
        // With the local documents emptied, the six rows counted afterwards can only come from the
        // midnight download.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null).execSQL("DELETE FROM documents");
        assertEquals("Aggiornamento Giornaliero: Alle 00.00 è stato aggiornato l'elenco dei documenti!", push("0|download_all_midnight"));
        assertEquals(1, server.posts("download_all_midnight.php"));
        assertEquals(6, local("SELECT id FROM documents").size());
    }

    @Test
    public void afterARebuildAnOfflineOutcomeIsKeptAndTheHomeScreenUploadsIt() throws Exception {
        loginToHome();
        Host.view(Host.followAll(Host.launch()), "go").performClick(); // a later start of the same day
        Activity all = Host.follow();
        // Makes the shadowed ActivityManager report the document list as the top activity, so push
        // handling sees that screen in front.
        ActivityManager.RunningTaskInfo onScreen = new ActivityManager.RunningTaskInfo();
        onScreen.topActivity = all.getComponentName();
        shadowOf((ActivityManager) all.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(onScreen));
        push("0|initialize_driver");
        // The push started the list again; follow returns the new instance, not the old one.
        all = Host.follow(); // the list on screen, started again
        // With the network off, the outcome recorded below can only be stored locally.
        Host.network(false);
        // Taps the "next" button inside the first row of the restarted list.
        list(all.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.next).performClick();
        Activity detail = Host.follow();
        Host.view(detail, "effettuata").performClick();
        Host.settle();
        Host.view(detail, "conferma").performClick();
        Host.settle();
        // The outcome is stored locally as document 101 with state 1.
        assertEquals(Arrays.asList("101,1"), local("SELECT document_id, state_id FROM documents_states"));
        assertEquals(ToDoActivity.class, Host.follow().getClass());
        Host.network(true);
        // Relaunching online reaches home, whose start uploads the pending outcome.
        Activity home = Host.followAll(Host.launch());
        assertTrue(Host.texts(home).containsAll(Arrays.asList("Paolo Autista", "Prese e spedizioni da effettuare", "4")));
        // The uploaded outcome is expected at the second server row, at index 1.
        assertEquals("101", serverRow("documents_states", 1).getString("document_id"));
    }

    @Test
    public void insertDocumentPostsThePositionsAndAddsTheDocument() throws Exception {
        loginToHome();
        // Moving document 101 to position 9 only locally lets the next check prove that the push
        // sent local positions to the server.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null)
                .execSQL("UPDATE documents SET position=9 WHERE id=101");
        assertEquals("Nuovo documento inserito!: E' stata aggiunta una nuova spedizione.", push("1|insert_document"));
        assertEquals("9", serverRow("documents", 0).getString("position"));
        assertEquals(Arrays.asList("107,12,S"), local("SELECT id, border_id, type_of_document FROM documents WHERE id=107"));
    }

    @Test
    public void updateDocumentChangesTheDocument() throws Exception {
        loginToHome();
        assertEquals("Aggiornamento di un documento!: E' stata aggiornata una presa.", push("2|update_document"));
        assertEquals(Arrays.asList("Ritiro spostato al pomeriggio,14:00-18:00"), local("SELECT note, opening_time FROM documents WHERE id=101"));
    }

    @Test
    public void aDocumentWithAnEmptyNumberIsLeftOutWithoutACrash() throws Exception {
        loginToHome();
        // Blanks the position in the data of the second server notification. The push below then
        // posts no notification and leaves document 101 unchanged: an empty note and 8:00-12:00.
        serverRow("notifications", 1).getJSONObject("data").put("position", "");
        assertNull(push("2|update_document"));
        assertEquals(Arrays.asList(",8:00-12:00"), local("SELECT note, opening_time FROM documents WHERE id=101"));
    }

    @Test
    public void twoPushesInARowFetchEachTheirOwnContent() throws Exception {
        loginToHome();
        // A directly built service lets onMessageReceived be called on this thread, bypassing
        // Host.push.
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        CountDownLatch earlier = new CountDownLatch(1);
        // This task occupies AsyncTask's serial executor until the latch opens at countDown, so
        // the work of both pushes queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { // the tasks before them are still running
            try {
                earlier.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        for (String message : new String[] {"1|insert_document", "4|insert_bordero"}) {
            Bundle data = new Bundle();
            data.putString("message", message);
            service.onMessageReceived(null, data);
        }
        earlier.countDown();
        Host.settle();
        // 107 comes from insert_document, and 108 and 109 come from insert_bordero, whose border
        // 13 holds those two documents.
        assertEquals(Arrays.asList("107", "108", "109"), local("SELECT id FROM documents WHERE id > 106 ORDER BY id"));
    }

    @Test
    public void aPushArrivingWhileTheLastOneIsShownFetchesItsOwnContent() throws Exception {
        loginToHome();
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        Bundle first = new Bundle(), second = new Bundle();
        first.putString("message", "1|insert_document");
        second.putString("message", "4|insert_bordero");
        service.onMessageReceived(null, first);
        // Used to wait until the first push's content has been requested and no pool thread is
        // still busy with it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (server.posts("get_data_from_notification.php") < 1 || pool.getActiveCount() > 0) Thread.sleep(10);
        // The second push runs on its own thread so it can block while this thread keeps the main
        // looper going.
        Thread worker = new Thread(() -> service.onMessageReceived(null, second)); // as the push host does
        // While this thread holds the SerialExecutor's monitor, the worker stops inside the
        // executor; the loop polls its stack trace until a SerialExecutor frame shows up.
        synchronized (AsyncTask.SERIAL_EXECUTOR) { // the second push waits between reading its ID and asking for it
            worker.start();
            while (worker.isAlive() && !Arrays.toString(worker.getStackTrace()).contains("SerialExecutor")) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle(); // meanwhile the first push's content is stored and shown
        }
        // Leaving the synchronized block lets the worker enqueue its task; join waits for
        // onMessageReceived to return.
        worker.join();
        Host.settle();
        assertEquals(Arrays.asList("107", "108", "109"), local("SELECT id FROM documents WHERE id > 106 ORDER BY id"));
    }

    @Test
    public void deleteDocumentRemovesTheDocument() throws Exception {
        loginToHome();
        assertEquals("Rimozione di un documento!: E' stata rimossa una spedizione.", push("3|delete_document"));
        // Only document 105 is missing after delete_document.
        assertEquals(Arrays.asList("101", "102", "103", "104", "106"), local("SELECT id FROM documents ORDER BY id"));
    }

    @Test
    public void insertBorderoAddsItsDocuments() throws Exception {
        loginToHome();
        assertEquals("Nuovo Bordero inserito!: E' stata aggiunto un nuovo borderò.", push("4|insert_bordero"));
        assertEquals(Arrays.asList("108,P", "109,S"), local("SELECT id, type_of_document FROM documents WHERE border_id=13 ORDER BY id"));
    }

    @Test
    public void deleteBorderoRemovesItsDocuments() throws Exception {
        loginToHome();
        assertEquals("Rimozione di un borderò!: E' stata rimossa un bordeò.", push("5|delete_bordero"));
        // Documents 103 and 104 go with the deleted bordero.
        assertEquals(Arrays.asList("101", "102", "105", "106"), local("SELECT id FROM documents ORDER BY id"));
    }

    @Test
    public void insertStatesReplacesTheStatesSilently() throws Exception {
        loginToHome();
        // The states push posts no notification but replaces the whole states table with five
        // rows.
        assertNull(push("6|insert_states"));
        assertEquals(5, local("SELECT id FROM states").size());
        assertEquals(Arrays.asList("5,S,N,Indirizzo errato"), local("SELECT id, document, type_of_operation, description FROM states WHERE id=5"));
    }

    @Test
    public void addMessageAddsTheNewMessage() throws Exception {
        loginToHome();
        assertEquals("Nuovo mesaggio!: E' stata ricevuto un nuovo messaggio.", push("7|add_message"));
        // The new message is stored with is_new=1 and sender 0.
        assertEquals(Arrays.asList("0,Nuovo ritiro aggiunto"), local("SELECT sender_user_id, text FROM messages WHERE is_new=1 AND id=3"));
    }

    @Test
    public void aPushWithoutLocalDocumentsOpensTheHomeScreen() throws Exception {
        // Without loginToHome there are no local documents, and the server holds no notification
        // for id 9.
        Host.network(true);
        push("9|insert_document"); // a new install, and a notification the server doesn't hold
        assertEquals(HomeActivity.class, Host.follow().getClass());
    }
}
