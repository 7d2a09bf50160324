/*
 * Tests the login screen. A successful login, done through the base class's loginToHome, stores
 * the user id, company id and reordering flag in the MYFILE preferences. An empty field or a wrong
 * password shows a toast, stays on the screen and stores no session.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class LoginTest extends AppTestBase {

    @Test
    public void loginStoresTheSessionAndOpensHome() {
        HomeActivity home = loginToHome();
        SharedPreferences settings = home.getSharedPreferences("MYFILE", Context.MODE_PRIVATE);
        // getInt falls back to 0, so a missing user id fails this check instead of passing.
        assertEquals(7, settings.getInt("id_utente", 0));
        assertEquals("3", settings.getString("id_azienda", ""));
        assertEquals("1", settings.getString("reorders_documents", ""));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordGivesAMessageAndStays() {
        // followAll walks from the launched activity to the login screen the checks run on.
        Activity login = Host.followAll(Host.launch());
        ((TextView) Host.view(login, "username")).setText("driver");
        Host.view(login, "login").performClick();
        Host.settle();
        assertEquals("Inserisci nome utente e password", ShadowToast.getTextOfLatestToast());
        // The empty-password check happens before any request, so login.php receives no post.
        assertEquals(0, server.posts("login.php"));

        ((TextView) Host.view(login, "password")).setText("sbagliata");
        Host.view(login, "login").performClick();
        Host.settle();
        assertEquals("Nome utente o password errati", ShadowToast.getTextOfLatestToast());
        // No activity follows the failed login, and the user id stays at its default of 0.
        assertNull(Host.follow());
        assertFalse(login.isFinishing());
        assertEquals(0, login.getSharedPreferences("MYFILE", Context.MODE_PRIVATE).getInt("id_utente", 0));
    }
}
