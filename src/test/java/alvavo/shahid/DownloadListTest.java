/*
 * Checks the downloads list against two stored items, One then Two, added through ImDeveloper
 * after the app has started. The ListView is found as the only child of the content view, since
 * DownloadListActivity sets it directly as its content.
 */
package alvavo.shahid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alvavo.shahid.Download.DownloadItem;
import alvavo.shahid.Download.DownloadListActivity;
import alvavo.shahid.Download.Quality;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The downloads list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    @Before
    public void storeTwo() {
        Phone.start();
        for (String title : new String[]{"One", "Two"}) {
            DownloadItem item = new DownloadItem();
            item.quality = new Quality();
            item.quality.Title = title;
            item.Duration = "00:00:04.00";
            item.Path = "/sdcard/Download/" + title + ".mp4";
            ImDeveloper.addDownload(item);
        }
    }

    static ListView findList(DownloadListActivity activity) {
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void rowsShowDownloadsAndATapPlaysOne() {
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        ListView list = findList(activity);
        // There are three rows: the ad row at 0, then One at 1 and Two at 2.
        assertEquals(3, list.getCount());
        assertTrue(((DownloadItem) list.getItemAtPosition(0)).Ads);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Two", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("00:00:04.00", ((TextView) row.findViewById(R.id.video_duration)).getText().toString());
        // The row, position and id passed are those of Two, so the intent carries Two's path.
        list.performItemClick(row, 2, 2);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The path has no scheme, and the parsed Uri prints back unchanged.
        assertEquals("/sdcard/Download/Two.mp4", play.getData().toString());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void longPressRemovesThatDownload() {
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        ListView list = findList(activity);
        // Position 1 is One, so stored index 0 is removed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(2, list.getCount());
        assertEquals("Two", ((DownloadItem) ImDeveloper.loadDownloads().get(0)).quality.Title);
        assertEquals(1, ImDeveloper.loadDownloads().size());
        // A fresh activity reads storage again and shows the ad row plus Two, which proves the
        // removal was stored and not only applied to the adapter.
        assertEquals(2, findList(Robolectric.buildActivity(DownloadListActivity.class).setup().get()).getCount());
    }
}
