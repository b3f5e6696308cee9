/*
 * Runs the download-by-link screen end to end. setUp opens the screen from the menu, and enterLink
 * types a link, presses download and waits for ImDeveloper's progress dialog to close. The tests
 * then check which quality address the started DownloadService was given, run that service through
 * Phone, and check the file, the stored list, the notification and the screen. A preference
 * written in a test decides whether a quality starts at once or the choice dialog appears.
 */
package alvavo.shahid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alvavo.shahid.Download.Quality;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Download by link and the download run, against the stand-in server (stubs/with-server.sh). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final String EPISODE = "https://shahid.mbc.net/ar/episode/1/episode-1";
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Phone.start();
        shadowOf(activity).clickMenuItem(R.id.action_download_link);
        Phone.waitFor(() -> activity.findViewById(R.id.downloadBtn) != null);
    }

    void enterLink(String link) {
        ((EditText) activity.findViewById(R.id.shahidURL)).setText(link);
        activity.findViewById(R.id.downloadBtn).performClick();
        Phone.waitFor(() -> !ImDeveloper.pd.isShowing());
    }

    @Test
    public void defaultQualityStartsAtOnceAndFinishes() throws Exception {
        // Writing 360 as the default quality makes the matching quality start without the dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("default_quality", "360").commit();
        enterLink(EPISODE);
        Phone.waitFor(() -> activity.findViewById(R.id.seriesImage).getVisibility() == View.VISIBLE);
        assertEquals("Episode 1", ((TextView) activity.findViewById(R.id.videoTitle)).getText().toString());
        // The thumbnail is cached in the app's cache directory, named by the MD5 of its address.
        String thumb = activity.getApplicationInfo().dataDir + "/cache/" + MD5.hash("http://127.0.0.1/media/1/thumb.png") + ".png";
        assertTrue(new File(thumb).exists());

        // peek leaves the intent queued so runDownloadService can still take it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("http://127.0.0.1/media/1/360/index.m3u8", started.getStringExtra("url"));
        Phone.runDownloadService();
        Phone.waitFor(() -> activity.findViewById(R.id.watchBtn).getVisibility() == View.VISIBLE);

        // The file is named from the title, here Episode 1 giving Episode_1.mp4, inside the stored
        // path.
        File video = new File(ImDeveloper.settings.getStorePath(), "Episode_1.mp4");
        assertTrue(video.length() > 0);
        ArrayList<?> stored = ImDeveloper.loadDownloads();
        assertEquals(1, stored.size());
        assertEquals(video.getPath(), ImDeveloper.listDownloads.get(0).Path);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the finished result, notification 1 carries the finished text rather than
        // progress.
        assertEquals("تم التحميل", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
    }

    @Test
    public void otherQualityIsPickedInTheDialog() {
        // No default quality is written here, so getDefaultQuality answers 720 and the quality
        // dialog opens instead of a download.
        enterLink(EPISODE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Row 1 is the 180 quality, so its address is the one sent to the service.
        shadowOf(dialog).clickOnItem(1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("http://127.0.0.1/media/1/180/index.m3u8", started.getStringExtra("url"));
    }

    @Test
    public void wrongLinksGiveTheirMessage() {
        // A link outside the expected site is refused at once with a message, while an episode the
        // server cannot find ends in the network error message.
        enterLink("https://example.com/ar/episode/1/x");
        assertEquals("عفوا هذا الرابط غير صحيح", Phone.dialogMessage());
        enterLink("https://shahid.mbc.net/ar/episode/99/missing");
        Phone.waitFor(() -> "حدث خطأ.. تحقق من الانترنت".equals(Phone.dialogMessage()));
        // Neither link started a download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void unreadableStreamStoresNothing() throws Exception {
        // QualityParser builds a Quality from JSON, here pointing at a stream that cannot be read.
        // Title and Image are filled in by hand because this JSON gives only resolution and url.
        Quality quality = ImDeveloper.QualityParser(new org.json.JSONObject(
                "{\"resolution\":\"640x360\",\"url\":\"http://127.0.0.1/media/1/missing.m3u8\"}"));
        quality.Title = "Broken";
        quality.Image = "http://127.0.0.1/media/1/thumb.png";
        ImDeveloper.StartDownload(quality);
        Phone.runDownloadService();
        // The error path ends with no current download item. The message dialog, the absent stored
        // list and the hidden watch button then show that nothing was recorded.
        Phone.waitFor(() -> ImDeveloper.downloadItem == null);
        assertTrue(Phone.dialogMessage().length() > 0);
        assertNull(ImDeveloper.loadDownloads());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.watchBtn).getVisibility());
    }
}
