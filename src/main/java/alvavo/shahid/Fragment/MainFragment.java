/*
 * Shows a static welcome screen: inflates the main layout and fills two text views from short HTML
 * snippets.
 */
package alvavo.shahid.Fragment;

import alvavo.shahid.R;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MainFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main,container,false);

        TextView textView2 = v.findViewById(R.id.textView2);
        TextView textView11 = v.findViewById(R.id.textView11);
        // Html.fromHtml turns the <b> tags into bold spans, so the same wrapped word appears bold
        // in both views.
        textView2.setText(Html.fromHtml("شكرا لتحميلك برنامج <b>التحميل</b> من شاهد"));
        textView11.setText(Html.fromHtml("<b>التحميل</b> من شاهد"));

        return v;
    }
}
