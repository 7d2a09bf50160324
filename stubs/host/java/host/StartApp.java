package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The start: runs the backend replacement with its data file, launches the app's launcher
 * activity under Robolectric, follows the activities it starts, and for each screen prints its
 * texts and writes target/screens/NN-Activity.png. The steps in -Dstart.steps (";"-separated:
 * "type:ID=TEXT", "click:ID") are done on the screen shown, in turn, as a user would;
 * "push:ID|TYPE" delivers a push message from the backend as the push host does.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.steps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private int screens;
    private final File dir = new File(System.getProperty("test.out.dir", "target"), "screens");

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(System.getProperty("backend.data"));
        try {
            Activity current = show(Host.launch());
            for (String step : System.getProperty("start.steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("[start] step " + step);
                if (step.startsWith("type:")) {
                    String[] idText = step.substring(5).split("=", 2);
                    ((TextView) Host.view(current, idText[0])).setText(idText.length > 1 ? idText[1] : "");
                } else if (step.startsWith("click:")) {
                    View view = Host.view(current, step.substring(6));
                    view.performClick();
                    Host.settle();
                    current = next(current);
                } else if (step.startsWith("push:")) {
                    Host.push(step.substring(5));
                    Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                            .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
                    if (n != null) {
                        System.out.println("[start] notification: " + n.extras.get(Notification.EXTRA_TITLE)
                                + ": " + n.extras.get(Notification.EXTRA_TEXT));
                    }
                    current = next(current);
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Shows the screens a step started, or the screen again when it started none. */
    private Activity next(Activity current) throws Exception {
        Activity started = Host.follow();
        return show(started != null ? started : current);
    }

    /** Prints and draws the screen, then each screen that it starts in turn; returns the last. */
    private Activity show(Activity activity) throws Exception {
        for (Activity next = activity; next != null && screens < 40; next = Host.follow()) {
            activity = next;
            if (activity.isFinishing()) continue;
            String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
            System.out.println("[start] screen " + name + ": " + Host.texts(activity));
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
            }
            Host.snapshot(activity, new File(dir, name + ".png"));
        }
        return activity;
    }
}
