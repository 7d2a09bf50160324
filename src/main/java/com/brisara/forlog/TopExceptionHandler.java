package com.brisara.forlog;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to the private file stack.trace, which the next
 * HomeActivity start sends to the server, then hands the exception on to the previous handler.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUEH;
    private final Activity app;

    public TopExceptionHandler(Activity app) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // every activity installs one: keep the first handler that is not ours
        this.defaultUEH = current instanceof TopExceptionHandler ? ((TopExceptionHandler) current).defaultUEH : current;
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try {
            FileOutputStream out = app.openFileOutput("stack.trace", Activity.MODE_PRIVATE);
            out.write(trace.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException ioe) {
            // nothing more can be done while crashing
        }
        if (defaultUEH != null) defaultUEH.uncaughtException(t, e);
    }
}
