/*
 * Fills a PreferenceActivity from pref_general, so its preferences are saved to the default
 * SharedPreferences that AppSettings reads.
 */
package alvavo.shahid.Settings;

import alvavo.shahid.R;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen; its list writes the default quality under AppSettings.KEY_DEFAULT_QUALITY.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
