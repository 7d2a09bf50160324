/*
 * Tests the message screens opened from home's MIMM button: new messages, all messages, sending,
 * deleting by long press and pull-to-refresh. Each test logs in again through open. Server
 * messages are read as a copy taken under the data lock. Screen contents are checked through the
 * texts the Host helper collects from an activity, and reloads are counted by asking Host.follow
 * for the next activity until it returns null.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

public class MessageTest extends AppTestBase {

    private static final String COMPANY_TEXT = "Buongiorno, oggi consegne a Torino";

    /** Home's new-message count opens the new messages; with all, then all messages. */
    private Activity open(boolean all) {
        // Logs in on every call; with all set to false it returns the new-messages screen without
        // switching tabs.
        Host.view(loginToHome(), "MIMM").performClick();
        Activity fresh = Host.follow();
        if (!all) return fresh;
        Host.view(fresh, "allm").performClick();
        return Host.follow();
    }

    private JSONArray serverMessages() throws Exception {
        synchronized (server.data()) {
            // Serialising and parsing the array under the lock gives a snapshot that later server
            // changes do not alter.
            return new JSONArray(server.data().getJSONArray("messages").toString());
        }
    }

    @Test
    public void newMessagesAreShownAndReadThenAllMessagesListThem() {
        Activity fresh = open(false);
        assertEquals(MessageNewActivity.class, fresh.getClass());
        assertTrue(Host.texts(fresh).containsAll(Arrays.asList("Nuovi messaggi", "Trasporti Esempio Srl", COMPANY_TEXT)));
        Host.view(fresh, "allm").performClick();
        Activity all = Host.follow();
        assertTrue(Host.texts(all).containsAll(Arrays.asList("Tutti i messaggi", "Trasporti Esempio Srl", COMPANY_TEXT)));
        Host.view(all, "newm").performClick();
        // The company's message was already shown on the new-messages screen, so it is no longer
        // listed as new when the driver comes back.
        assertFalse(Host.texts(Host.follow()).contains(COMPANY_TEXT));
    }

    @Test
    public void sendStoresTheMessageOnTheServerAndListsItAsMine() throws Exception {
        Activity fresh = open(false);
        ((TextView) Host.view(fresh, "scrivi")).setText("Arrivo alle 10");
        Host.view(fresh, "invia").performClick();
        Host.settle();
        Activity all = Host.followAll(fresh);
        JSONObject sent = serverMessages().getJSONObject(2);
        assertEquals("Arrivo alle 10", sent.getString("text"));
        assertEquals("7", sent.getString("sender_user_id"));
        List<String> texts = Host.texts(all);
        // indexOf gives -1 if the text is missing, which would make subList below throw instead of
        // comparing.
        int row = texts.indexOf("Arrivo alle 10");
        // the driver's row, with the date the server stored (so that a delete names it)
        assertEquals(Arrays.asList("Io", "Arrivo alle 10", sent.getString("date")), texts.subList(row - 1, row + 2));
    }

    /** Long press on the list's first message, and yes to deleting it. */
    private static void deleteFirst(Activity screen) {
        ListView list = (ListView) Host.view(screen, "custom_list");
        // Calls the long-click listener directly at position 0 instead of simulating a long touch,
        // then confirms the dialog with its positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void longPressDeletesTheMessageOnTheServerAndFromTheList() throws Exception {
        Activity all = open(true);
        // the server out of reach: the message stays, on the phone as there
        stopServer();
        deleteFirst(all);
        assertEquals("Errore durante l'eliminazione del messaggio, controlla la tua connessione!", ShadowToast.getTextOfLatestToast());
        assertNull(Host.follow());
        assertEquals(1, DatabaseUtils.queryNumEntries(all.openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null), "messages"));
        startServer();
        deleteFirst(all);
        // The second follow returning null proves the list was reloaded exactly once after the
        // successful delete.
        all = Host.follow(); // the list, reloaded once, when the server has deleted it
        assertNull(Host.follow());
        assertFalse(serverMessages().toString().contains(COMPANY_TEXT));
        assertFalse(Host.texts(all).contains(COMPANY_TEXT));
    }

    @Test
    public void longPressDeletesANewMessageAndReloadsTheListOnce() throws Exception {
        deleteFirst(open(false));
        // Deleting from the new-messages screen reloads that same screen once and removes the
        // message on the server.
        assertEquals(MessageNewActivity.class, Host.follow().getClass());
        assertNull(Host.follow());
        assertFalse(serverMessages().toString().contains(COMPANY_TEXT));
    }

    @Test
    public void aTabTappedWhileSendingKeepsTheSentMessage() throws Exception {
        Activity fresh = open(false);
        ((TextView) Host.view(fresh, "scrivi")).setText("Arrivo alle 10");
        Host.view(fresh, "invia").performClick();
        // Cancelling the progress dialog lets the tab be tapped while the send is still running;
        // the message must still appear once the screens settle.
        ShadowDialog.getLatestDialog().cancel(); // the driver closes the progress and taps a tab
        Host.view(fresh, "allm").performClick();
        Host.settle();
        assertTrue(Host.texts(Host.followAll(fresh)).contains("Arrivo alle 10"));
    }

    @Test
    public void pullToRefreshReloadsTheList() {
        Activity all = open(true);
        // A message row is inserted straight into the local table, so only a reload from the
        // database can show it.
        all.openOrCreateDatabase("DATABASE_FORLOG", Context.MODE_PRIVATE, null)
                .execSQL("INSERT INTO messages VALUES(9,0,'3',7,'3','2026-12-20 10:00:00','Giro cambiato',1,5)");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(Host.view(all, "swipe_refresh_layout"),
                "mListener")).onRefresh();
        // Idles for two seconds so the delayed refresh work runs and the reloaded screen is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Host.texts(Host.follow()).contains("Giro cambiato"));
    }

    @Test
    public void aRefusedSendShowsTheErrorAndListsNothing() throws Exception {
        Activity all = open(true);
        Host.view(all, "invia").performClick(); // no text: the server refuses it
        Host.settle();
        assertEquals("Errore durante l'invio del messaggio, controlla la tua connessione!", ShadowToast.getTextOfLatestToast());
        // The refused send adds nothing on the server, which still holds its two messages.
        assertEquals(2, serverMessages().length());
        // "Io" labels the driver's own messages, so its absence means no sent row was listed.
        assertFalse(Host.texts(Host.followAll(all)).contains("Io"));
    }
}
