/*
 * Turns Quality entries into list rows that show the option's Text and its Resolution in brackets,
 * reusing a recycled row when the list passes one in.
 */
package alvavo.shahid.Download;

import alvavo.shahid.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class QualityAdapter extends ArrayAdapter<Quality> {
    public QualityAdapter(Context context, ArrayList<Quality> qualities) {
        super(context, 0, qualities);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Quality quality = getItem(position);
        // Inflate only when no recycled view is given; a reused row just gets both texts
        // overwritten, e.g. Resolution 720p shows as [720p].
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_quality_item, parent, false);
        }
        TextView quality_name = convertView.findViewById(R.id.title);
        TextView resolution = convertView.findViewById(android.R.id.text1);
        resolution.setText("[" + quality.Resolution + "]");
        quality_name.setText(quality.Text);
        return convertView;
    }
}
