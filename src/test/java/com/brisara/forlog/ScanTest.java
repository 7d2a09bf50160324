package com.brisara.forlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Host;

public class ScanTest extends AppTestBase {

    private static final String NO_DOCUMENT = "NESSUN DOCUMENTO CORRISPONDE A QUESTO CODICE!";

    /** The scan icon of the screen opens a scanner, which is shown a code. */
    private Activity scan(Activity screen, String code) throws Exception {
        Host.view(screen, "barcode").performClick();
        Activity scanner = Host.follow();
        Host.scan(scanner, code);
        return scanner;
    }

    @Test
    public void homeScannerOpensTheDocumentOfTheCode() throws Exception {
        Activity scanner = scan(loginToHome(), "NO-SUCH-CODE");
        assertEquals(FullScannerActivity.class, scanner.getClass());
        assertEquals(NO_DOCUMENT, ShadowToast.getTextOfLatestToast());
        assertNull(Host.follow());
        Host.scan(scanner, "RIF101");
        assertTrue(Host.texts(Host.follow()).toString().contains("RIF101"));
    }

    @Test
    public void detailScannerOpensTheDocumentOfTheCodeAndScansAgain() throws Exception {
        scan(loginToHome(), "RIF101");
        Activity scanner = scan(Host.follow(), "NO-SUCH-CODE");
        assertEquals(BarcodeScanner.class, scanner.getClass());
        assertEquals(NO_DOCUMENT, ShadowToast.getTextOfLatestToast());
        Host.scan(scanner, "COR-103"); // the preview stopped at the read: no frame until the scan button
        assertNull(Host.follow());
        Host.view(scanner, "ScanButton").performClick();
        Host.scan(scanner, "COR-103");
        Activity detail = Host.follow();
        assertTrue(Host.texts(detail).toString().contains("RIF103"));
        // after a read the back key frees the camera, and the scan button then has none to restart
        scanner = scan(detail, "NO-SUCH-CODE");
        scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.view(scanner, "ScanButton").performClick();
        assertNull(Host.follow());
    }

    @Test
    public void detailScannerFreesTheCameraWhileAwayAndScansAgainWhenBack() throws Exception {
        scan(loginToHome(), "RIF101");
        Activity scanner = scan(Host.follow(), "COR-103");
        assertTrue(Host.texts(Host.follow()).toString().contains("RIF103"));
        // back from the detail (the system paused the scanner under it), the driver taps scan
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(scanner);
        system.callActivityOnResume(scanner);
        Host.view(scanner, "ScanButton").performClick();
        Host.scan(scanner, "RIF102");
        assertTrue(Host.texts(Host.follow()).toString().contains("RIF102"));
        // back again, then the home key: the camera is free for other apps while away
        system.callActivityOnPause(scanner);
        system.callActivityOnResume(scanner);
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        system.callActivityOnPause(scanner);
        assertTrue(shadowOf(camera).isReleased());
    }
}
