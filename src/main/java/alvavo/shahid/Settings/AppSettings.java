/*
 * Caches three settings in fields between load() and save(), while the default quality is read
 * straight from the preferences on each call. load() must come first: it sets prefs, which
 * getDefaultQuality needs, and without it the fields keep their Java defaults. Setters change only
 * the fields, so nothing is written until save().
 */
package alvavo.shahid.Settings;

import alvavo.shahid.IMApplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored settings, kept in the default SharedPreferences, where SettingsActivity's
 * preferences write too. The context is touched only in load() and save().
 */
public class AppSettings {

    public static final String KEY_INITIALIZED = "initialized";
    public static final String KEY_STORE_PATH = "store_path";
    public static final String KEY_DOWNLOADS = "downloads";
    public static final String KEY_DEFAULT_QUALITY = "default_quality";

    private final Context context;
    private SharedPreferences prefs;

    private boolean initialized;
    private String storePath;
    private String downloads;

    public AppSettings(Context context) {
        this.context = context;
    }

    /**
     * The application's one instance.
     */
    public static AppSettings getSettings(Context context) {
        // This works only when the application class is IMApplication; any other application
        // context fails the cast.
        return ((IMApplication) context.getApplicationContext()).settings;
    }

    public void load() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initialized = prefs.getBoolean(KEY_INITIALIZED, false);
        // Both strings stay null when their key is absent.
        storePath = prefs.getString(KEY_STORE_PATH, null);
        downloads = prefs.getString(KEY_DOWNLOADS, null);
    }

    /**
     * The default quality is left out: SettingsActivity alone writes it.
     */
    public void save() {
        // All three keys are rewritten from the fields, so a change made elsewhere to any of them
        // since load() is overwritten. A null string removes its key, and commit() writes before
        // returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_INITIALIZED, initialized)
                .putString(KEY_STORE_PATH, storePath)
                .putString(KEY_DOWNLOADS, downloads)
                .commit();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public String getStorePath() {
        return storePath;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    /**
     * The stored downloads as JSON, or null when none is stored.
     */
    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    /**
     * A height from pref_default_quality_values, read live so that a choice just made on the
     * settings screen counts; needs a prior load().
     */
    public String getDefaultQuality() {
        // With nothing stored, the answer is 720.
        return prefs.getString(KEY_DEFAULT_QUALITY, "720");
    }
}
