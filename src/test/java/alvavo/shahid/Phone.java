/*
 * Test helpers shared by the app's Robolectric tests. start builds MainActivity and waits for its
 * progress dialog to close. waitFor spins the main looper until a condition holds.
 * runDownloadService takes the queued service intent and runs DownloadService with a local ffmpeg.
 * dialogMessage reads the text of the latest dialog.
 */
package alvavo.shahid;

import static org.robolectric.Shadows.shadowOf;

import alvavo.shahid.Download.DownloadService;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part in the tests: starting the app, running the service it asked for, with this
 * machine's ffmpeg where the wrapper runs its binary, and letting the main looper run.
 */
public class Phone {

    /** Starts the app and waits for the version check to answer. */
    public static MainActivity start() {
        ImDeveloper.DownloadProgress = -1;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The progress dialog closing is taken as the sign that the start-up check has answered.
        waitFor(() -> !ImDeveloper.pd.isShowing());
        return activity;
    }

    public static void waitFor(BooleanSupplier condition) {
        // The wait allows thirty seconds in all; after that it fails the test.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Idling runs whatever was posted to the main thread, and the short sleep lets
            // background threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs work posted around the moment the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the DownloadService that the app started, as the phone would. */
    public static void runDownloadService() throws Exception {
        // An ABI the wrapper ships no binary for: its loader answers FFmpegNotSupportedException
        // instead of probing the CPU with its ARM-only library.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        // Clearing the cached instance makes the wrapper load again under the changed ABI.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        File ffmpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        // createSymbolicLink fails on an existing file, so the link is made only once per files
        // directory.
        if (!ffmpeg.exists()) {
            Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create() and startCommand(0, 1) drive the service as the system would, with flags 0 and
        // start id 1. The intent is taken off the queue, so each started service runs once.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, and a dialog without a message view also gives null.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
