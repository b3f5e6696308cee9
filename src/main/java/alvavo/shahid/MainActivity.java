/*
 * The single main screen swaps named fragments into R.id.frame and keeps the name of the one shown
 * in the static CURRENT_FRAGMENT. It shows the browse-only menu items only while the browse screen
 * is up. Menu taps switch fragments, open the downloads or settings screens, or are passed to the
 * browse fragment. As DownloadService's Receiver, it turns each result into notification updates,
 * refreshes the download screen while that screen is shown, and records a finished download. It
 * also wraps its context for Calligraphy fonts and starts the version check on creation.
 */
package alvavo.shahid;

import alvavo.shahid.Download.DownloadListActivity;
import alvavo.shahid.Download.DownloadResultReceiver;
import alvavo.shahid.Download.DownloadService;
import alvavo.shahid.Fragment.DownloadFragment;
import alvavo.shahid.Fragment.ExploreSeriesFragment;
import alvavo.shahid.Fragment.MainFragment;
import alvavo.shahid.Fragment.SearchFragment;
import alvavo.shahid.Settings.SettingsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements DownloadResultReceiver.Receiver {

    /**
     * The name of the fragment shown in R.id.frame; setFragment skips the one already shown.
     */
    public static String CURRENT_FRAGMENT;

    public Menu menu;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImDeveloper imDeveloper = new ImDeveloper(this);
        // The name is static and outlives an activity, so it is cleared first; otherwise a rebuilt
        // activity would skip putting main into its empty frame.
        CURRENT_FRAGMENT = null;
        // The menu does not exist yet at this point, so showHideMenu returns early and
        // onCreateOptionsMenu applies the visibility later.
        setFragment("main");
        imDeveloper.checkVersion();
    }

    public void setFragment(String name) {
        setFragment(name, null);
    }

    /**
     * Puts the named fragment into R.id.frame with the url in its arguments.
     */
    public void setFragment(String name, String url) {
        // A repeated name does nothing even when a different url is passed, so asking for
        // download_series with a new link while it is shown keeps the old screen.
        if (name.equals(CURRENT_FRAGMENT)) {
            return;
        }
        Fragment fragment;
        if (name.equals("search")) {
            fragment = new SearchFragment();
        } else if (name.equals("explore_series")) {
            fragment = new ExploreSeriesFragment();
        } else if (name.equals("download_series")) {
            fragment = new DownloadFragment();
        } else {
            fragment = new MainFragment();
        }
        Bundle args = new Bundle();
        // The url may be null, as it is from the one-argument overload; the fragment then finds a
        // null url in its arguments.
        args.putString("url", url);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        // The name is recorded as soon as commit() is called, although the transaction itself runs
        // later on the main thread; that is why the tests wait for the new views.
        CURRENT_FRAGMENT = name;
        showHideMenu(name.equals("explore_series"));
    }

    /**
     * Shows or hides the browse screen's items: reload, back and download.
     */
    public void showHideMenu(boolean show) {
        // Before onCreateOptionsMenu runs there is no menu to change.
        if (menu == null) {
            return;
        }
        menu.findItem(R.id.reloadPage).setVisible(show);
        menu.findItem(R.id.back).setVisible(show);
        menu.findItem(R.id.action_download).setVisible(show);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        // Re-applies the visibility for whatever screen was set before the menu existed.
        showHideMenu("explore_series".equals(CURRENT_FRAGMENT));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // reloadPage and back are visible only while explore_series is shown, so the frame then
        // holds an ExploreSeriesFragment and the casts below hold.
        int id = item.getItemId();
        if (id == R.id.action_search) {
            setFragment("search");
        } else if (id == R.id.action_explore) {
            setFragment("explore_series");
        } else if (id == R.id.action_download_link) {
            setFragment("download_series");
        } else if (id == R.id.action_downloads) {
            startActivity(new Intent(this, DownloadListActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.reloadPage) {
            ((ExploreSeriesFragment) getSupportFragmentManager().findFragmentById(R.id.frame)).reloadPage();
        } else if (id == R.id.back) {
            ((ExploreSeriesFragment) getSupportFragmentManager().findFragmentById(R.id.frame)).pageBack();
        } else {
            // Items not handled here, such as action_download, return the superclass's answer.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * DownloadService's progress for the current item, in the notification and, while it is
     * shown, on the download screen.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // The frame is cast to DownloadFragment only when the recorded name says the download
        // screen is shown. Otherwise the notification is still updated, but no screen views are.
        DownloadFragment fragment = null;
        if ("download_series".equals(CURRENT_FRAGMENT)) {
            fragment = (DownloadFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
        }
        // screen is also null before the fragment has built its view.
        View screen = fragment == null ? null : fragment.getView();
        switch (resultCode) {
            case DownloadService.STATUS_RUNNING:
                // Notification id 1 serves the whole run. The title comes from the item
                // ImDeveloper holds for the current download, so that item must be set before
                // results arrive.
                ImDeveloper.ProgressNotification(ImDeveloper.downloadItem.quality.Title, "جاري التحميل");
                break;
            case DownloadService.STATUS_DOWNLOADING:
                // The float is truncated, so 42.9 shows as 42.
                int percent = (int) resultData.getFloat("percent");
                ImDeveloper.setNotificationProgress(1, percent, ImDeveloper.downloadItem.quality.Text);
                // With percent 42, videoSize "120", sizeUnit "MB", downloadSpeed "1.5" and
                // speedUnit "MB", the line reads 42% - 120MB - 1.5MB/s.
                if (screen != null) {
                    ((ProgressBar) screen.findViewById(R.id.progressBar2)).setProgress(percent);
                    ((TextView) screen.findViewById(R.id.videoDescription)).setText(percent + "% - "
                            + resultData.getString("videoSize") + resultData.getString("sizeUnit") + " - "
                            + resultData.getString("downloadSpeed") + resultData.getString("speedUnit") + "/s");
                }
                break;
            case DownloadService.STATUS_FINISHED:
                ImDeveloper.endNotification(1);
                // Recording the item is what makes loadDownloads, and so the downloads list,
                // include it afterwards.
                ImDeveloper.addDownload(ImDeveloper.downloadItem);
                if (fragment != null) {
                    // done() runs only when the download screen is shown.
                    fragment.done();
                }
                break;
            case DownloadService.STATUS_ERROR:
                ImDeveloper.showMessage(resultData.getString("message"));
                ImDeveloper.killNotification(1);
                // On failure the notification is removed rather than ended, and nothing is
                // recorded.
                ImDeveloper.StopDownload();
                break;
        }
    }
}
