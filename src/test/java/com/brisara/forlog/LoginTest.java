package com.brisara.forlog;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void loginStoresTheSessionAndOpensHome() {
        HomeActivity home = loginToHome();
        SharedPreferences settings = home.getSharedPreferences("MYFILE", 0);
        assertEquals(7, settings.getInt("id_utente", 0));
        assertEquals("3", settings.getString("id_azienda", ""));
        assertEquals("1", settings.getString("reorders_documents", ""));
    }
}
