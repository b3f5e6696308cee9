/*
 * Application subclass that, at process start, sends uncaught exceptions to a text file, starts
 * push notifications and the default font, then loads AppSettings. On first run it stores the
 * public Downloads directory as the download path. The settings field is built with this instance
 * when the object is created, before onCreate, but holds stored values only after load() runs in
 * onCreate. The analytics tracker is created lazily on request.
 */
package alvavo.shahid;

import alvavo.shahid.Settings.AppSettings;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class IMApplication extends Application {

	public final AppSettings settings = new AppSettings(this);
	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		}
		return mTracker;
	}



	/**
	 * Writes only the exception message, not the stack trace, to error.txt in the public Downloads
	 * folder; when that file exists, it probes numbered names such as error (1).txt under the
	 * stored path until one is free.
	 */
	private void handleUncaughtException (Thread thread, Throwable e) {
		String error = e.getMessage();

		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		String fileName = downloads.getPath()+"/error.txt";
		Log.e("WWOW",fileName);

		File file = new File (fileName);
		int i = 0;
		while (file.exists()) {
			i++;
			fileName = settings.getStorePath()+"/"+"error"+" ("+i+").txt";
			file = new File (fileName);
		}

		FileOutputStream trace = null;

		try {
			trace = new FileOutputStream(file);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}

		if (trace != null) {
			try {
				// A null message makes getBytes throw; the catch swallows it and the file is left
				// empty.
				trace.write(error.getBytes());
			} catch (Exception ex) {
				// the stream is closed below
			} finally {
				try {
					assert trace != null;
					trace.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before the library setup below so that failures there are also written to
		// file.
		Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);

		// push notifications
		OneSignal.startInit(this).init();

		// calligraph library
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/JF-Flat-regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build());

		// load settings
		settings.load();

		// check if app already initialized or not
		if (!settings.isInitialized()) {
			// Marked initialized before saving, so this block runs only until settings are saved
			// once; a null Downloads directory leaves the store path as loaded.
			settings.setInitialized(true);
			File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if(file != null){
				settings.setStorePath(file.getPath());
			}
			settings.save();
		}

	}
}
