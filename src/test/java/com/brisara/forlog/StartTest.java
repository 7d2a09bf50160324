/*
 * Runs under Robolectric and checks that the activity returned by Host.launch is a MainActivity
 * and that the one Host.follow returns next is a LoginActivity.
 */
package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginOnANewInstall() {
        Activity launcher = Host.launch();
        assertTrue(launcher instanceof MainActivity);
        assertEquals(LoginActivity.class, Host.follow().getClass());
    }
}
