/*
 * Turns download entries into list rows: an entry flagged Ads becomes a banner row that loads an
 * ad, and any other entry shows its quality title, its duration and a thumbnail read from the
 * app's cache directory.
 */
package alvavo.shahid.Download;

import alvavo.shahid.ImDeveloper;
import alvavo.shahid.R;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class DownloadAdapter extends ArrayAdapter<DownloadItem> {
    public DownloadAdapter(Context context, ArrayList<DownloadItem> downloads) {
        super(context, 0, downloads);


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getView ignores the passed convertView and inflates a fresh row on every call, so no row
        // view is recycled.
        DownloadItem down = getItem(position);

        if (down != null && down.Ads) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.downloads_list_item_ads, parent, false);
            AdView mAdView = convertView.findViewById(R.id.adView);
            // A new ad request is built and loaded each time this row is drawn.
            AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
            mAdView.loadAd(adRequest);
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.downloads_list_item, parent, false);

            // Any exception while filling the row is dropped, and the partly filled row is still
            // returned.
            try {
                TextView downloadItem_name = convertView.findViewById(R.id.title);
                TextView video_duration = convertView.findViewById(R.id.video_duration);
                ImageView downloadItem_image = convertView.findViewById(R.id.list_image);
                assert down != null;
                downloadItem_name.setText(down.quality.Title);
                video_duration.setText(down.Duration);
                // Thumbnails are stored in the app's cache directory
                String thumb = ImDeveloper.mainActivity.getApplicationInfo().dataDir + File.separator + "cache" + File.separator + down.Image;
                // A null or empty Image falls back to the drawable named ic_account_black_24dp,
                // looked up by name in this app's package.
                if (down.Image != null && down.Image.length() > 0) {
                    downloadItem_image.setImageURI(Uri.parse(thumb));
                } else {
                    downloadItem_image.setImageResource(getContext().getResources().getIdentifier("ic_account_black_24dp", "drawable", getContext().getPackageName()));
                }
            } catch (Exception e) {
            }


        }

        return convertView;

    }
}
