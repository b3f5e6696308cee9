/*
 * Shows a banner ad and a search form. With a non-empty field, the button hides the keyboard and
 * builds a search URL from the typed name. It then asks the main activity, through ImDeveloper's
 * static reference, to open the browsing fragment with that URL, and calls
 * ImDeveloper.showInterstitial.
 */
package alvavo.shahid.Fragment;

import alvavo.shahid.ImDeveloper;
import alvavo.shahid.R;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SearchFragment extends Fragment {

	private static final String TAG = "Search Fragment";
	View v;
	Button mButton;
	EditText mEdit;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_search, container, false);
		AdView mAdView = v.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.setRequestAgent("android_studio:ad_template").build();
		mAdView.loadAd(adRequest);
		
		// If wiring the button throws, the exception is logged and the view is still returned,
		// with no click handler on the button.
		try {
			mButton = v.findViewById(R.id.searchBtn);
			mEdit = v.findViewById(R.id.seriesName);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only zero-length input is rejected; whitespace-only text passes and is
					// encoded, for example a single space becomes %20.
					if (mEdit.getText().toString().length() == 0) {
						ImDeveloper.showMessage("من فضلك ادخل اسم الفيلم او المسلسل");
					} else {
						InputMethodManager imm = (InputMethodManager) ImDeveloper.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
						// The keyword is percent-encoded between a fixed URL prefix and suffix.
						// The result opens in the browsing fragment.
						ImDeveloper.mainActivity.setFragment("explore_series", "https://shahid.mbc.net/ar/advanced-search-param-.searchKeyword-" + Uri.encode(mEdit.getText().toString()) + ".svod-true.html");
						ImDeveloper.showInterstitial();

					}
				}

			});
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return v;
	}
}
