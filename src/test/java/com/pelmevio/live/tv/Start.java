/*
 * Holds helpers shared by the tests, plus a runnable entry point. serve starts the channel server
 * as a separate java process on a folder, and launch opens the app's launcher activity and waits
 * for its loading dialog to close. idleUntil pumps the main looper while polling a condition. The
 * start test chains these together and prints the loaded rows, or the latest toast when no list is
 * set.
 */
package com.pelmevio.live.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: serves a channel folder with the streams.example stand-in, opens the manifest's launcher
 * activity as a phone would, waits until the list has loaded and prints its rows, or the toast shown instead.
 * Run: mvn -q test -Dtest=Start [-Dchannels=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Process serve(Path folder) throws IOException {
        // Runs the server from source with the same JDK's java binary; stderr is merged into
        // stdout so a startup failure shows up in the line read below.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/ChannelServer.java", folder.toString()).redirectErrorStream(true).start();
        // ChannelServer prints its serving line only after starting, so reading this first line
        // doubles as a readiness wait. Any other line, or null when the process dies, ends up in
        // the exception.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("serving")) {
            throw new IllegalStateException("channel server did not start: " + line);
        }
        return server;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 600 times with 50 ms sleeps, about 30 seconds in all, and returns without
        // failing if the condition never holds.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            // Idling runs queued main-thread work, such as results posted by background loads,
            // which otherwise stays pending.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static Activity launch() throws Exception {
        // Resolves the activity from the package's launch intent, so the run follows whatever the
        // manifest marks as the launcher.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        // Waits for the latest dialog to stop showing, which relies on the launched activity
        // having shown one during setup.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void start() throws Exception {
        // The folder comes from the channels system property and defaults to stubs/server/sample.
        Process server = serve(Path.of(System.getProperty("channels", "stubs/server/sample")));
        try {
            ListAdapter rows = ((DisplayActivity) launch()).getListAdapter();
            // A null adapter means loading failed, so the toast shown in its place is printed.
            if (rows == null) {
                System.out.println(ShadowToast.getTextOfLatestToast());
            }
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                System.out.println(rows.getItem(i));
            }
        } finally {
            // Stopped in finally, so a failed launch does not leave the server process running.
            server.destroy();
            server.waitFor();
        }
    }
}
