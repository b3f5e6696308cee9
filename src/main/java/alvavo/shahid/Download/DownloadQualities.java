/*
 * A list dialog of an episode's Quality entries, drawn by QualityAdapter. The tapped row's index
 * picks the same entry from the list given to the constructor.
 */
package alvavo.shahid.Download;

import alvavo.shahid.ImDeveloper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lists an episode's qualities; a tap starts that one, as the default-quality branch of
 * DownloadFragment does, and closes the dialog.
 */
public class DownloadQualities extends DialogFragment {

    private ArrayList<Quality> qualities;

    public DownloadQualities(ArrayList<Quality> qualities) {
        this.qualities = qualities;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("اختر الجودة")
                .setAdapter(new QualityAdapter(getActivity(), qualities), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The interstitial is requested before the download starts, and the dialog
                        // closes last.
                        ImDeveloper.showInterstitial();
                        // which is the tapped row; it indexes the list correctly because the
                        // adapter shows this same list in the same order.
                        ImDeveloper.StartDownload(qualities.get(which));
                        dismiss();
                    }
                })
                .create();
    }
}
