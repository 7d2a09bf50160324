package com.brisara.forlog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import host.Host;

/** Runs each test against the backend replacement, started with the shipped data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // inside the sandbox, so that https uses the app's security provider
        server = BackendServer.start(System.getProperty("backend.data"));
    }

    @After
    public void stopServer() {
        if (server == null) return;
        server.stop();
        // the app's user ids, notes, positions and messages travel over https only
        assertEquals(Collections.emptySet(), server.cleartext());
    }

    /** From the launcher: logs in as the shipped driver and returns the home screen. */
    protected HomeActivity loginToHome() {
        Activity login = Host.followAll(Host.launch());
        ((TextView) Host.view(login, "username")).setText("driver");
        ((TextView) Host.view(login, "password")).setText("forlog");
        Host.view(login, "login").performClick();
        Host.settle();
        Activity home = Host.followAll(login);
        assertEquals(HomeActivity.class, home.getClass());
        return (HomeActivity) home;
    }
}
