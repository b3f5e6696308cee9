/*
 * Builds a plain ListView screen whose rows are one ad placeholder followed by the downloads
 * ImDeveloper has stored, in stored order. Taps and long presses both read rows through the same
 * DownloadAdapter, so a list position maps onto a stored index by subtracting the ad row. A tap
 * hands a download's path to whatever app views mp4 video. A long press deletes the download from
 * storage and from the adapter together.
 */
package alvavo.shahid.Download;

import alvavo.shahid.ImDeveloper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The stored downloads, after one ad row. A tap plays a download, a long press removes it.
 */
public class DownloadListActivity extends AppCompatActivity {

    ListView listView;
    DownloadAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);

        ArrayList<DownloadItem> items = new ArrayList<>();
        // The placeholder is always at position 0, so stored item i sits at position i + 1.
        DownloadItem ads = new DownloadItem();
        ads.Ads = true;
        items.add(ads);
        ArrayList<DownloadItem> downloads = ImDeveloper.loadDownloads();
        // loadDownloads answers null when nothing is stored, which leaves only the ad row.
        if (downloads != null) {
            items.addAll(downloads);
        }
        adapter = new DownloadAdapter(this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadItem item = adapter.getItem(position);
                // A tap on the ad row starts nothing.
                if (!item.Ads) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(item.Path), "video/mp4");
                    startActivity(intent);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadItem item = adapter.getItem(position);
                // Returning false leaves a long press on the ad row unconsumed.
                if (item.Ads) {
                    return false;
                }
                // The ad row comes first, so the stored list's index is one less.
                ImDeveloper.removeDownload(position - 1);
                // Removing the item from the adapter too keeps its positions in step with the
                // stored list for the next long press.
                adapter.remove(item);
                return true;
            }
        });
    }
}
