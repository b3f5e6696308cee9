package alvavo.shahid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alvavo.shahid.Download.DownloadListActivity;
import alvavo.shahid.Settings.SettingsActivity;

import android.content.DialogInterface;
import android.os.Environment;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start, navigation, settings and the crash log; the update check needs stubs/with-server.sh. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsMainScreenAndOffersTheUpdate() {
        MainActivity activity = Phone.start();
        assertEquals("التحميل من شاهد", ((TextView) activity.findViewById(R.id.textView11)).getText().toString());
        assertEquals("شكرا لتحميلك برنامج التحميل من شاهد", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), ImDeveloper.settings.getStorePath());
        // the stand-in server's newest version is 0.4, its oldest supported 0.2: code 2
        Phone.waitFor(() -> Phone.dialogMessage() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("يوجد اصدار جديد 0.4", Phone.dialogMessage());
        assertEquals("الغاء", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity activity = Phone.start();
        assertFalse(activity.menu.findItem(R.id.reloadPage).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Phone.waitFor(() -> activity.findViewById(R.id.searchBtn) != null);
        shadowOf(activity).clickMenuItem(R.id.action_explore);
        Phone.waitFor(() -> activity.findViewById(R.id.webView) != null);
        assertTrue(activity.menu.findItem(R.id.reloadPage).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_download_link);
        Phone.waitFor(() -> activity.findViewById(R.id.downloadBtn) != null);
        assertFalse(activity.menu.findItem(R.id.back).isVisible());
        assertEquals("download_series", MainActivity.CURRENT_FRAGMENT);
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        assertEquals(DownloadListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qualityPickedInSettingsIsTheDefault() {
        Phone.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference quality = (ListPreference) settings.findPreference("default_quality");
        settings.getListView().performItemClick(null, 0, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("480p", dialog.getListView().getAdapter().getItem(3));
        dialog.getListView().performItemClick(null, 3, 3);
        // the phone's part: the preference posts this dismiss to the dialog's window
        dialog.dismiss();
        Phone.waitFor(() -> "480".equals(quality.getValue()));
        assertEquals("480", ImDeveloper.settings.getDefaultQuality());
    }

    @Test
    public void uncaughtExceptionIsLogged() throws Exception {
        Phone.start();
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("boom", new String(Files.readAllBytes(new File(downloads, "error.txt").toPath())));
        assertEquals("boom", new String(Files.readAllBytes(new File(downloads, "error (1).txt").toPath())));
    }
}
