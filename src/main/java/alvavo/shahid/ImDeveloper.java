/*
 * Keeps app-wide static state and helpers for a single MainActivity: dialogs, interstitial ads, a
 * version check against a remote endpoint, download start and stop, a persisted download history
 * and a progress notification. StartDownload picks an unused .mp4 path, records it in downloadItem
 * and lastPath, and starts DownloadService with a DownloadResultReceiver that reports to
 * mainActivity. The download history is a Gson JSON string inside AppSettings; addDownload and
 * removeDownload each reload it, edit it and write it back through storeDownloads. The
 * notification helpers share mNotifyManager and mBuilder, so ProgressNotification must run before
 * setNotificationProgress, endNotification or killNotification.
 */
package alvavo.shahid;

import alvavo.shahid.Download.DownloadItem;
import alvavo.shahid.Download.DownloadListActivity;
import alvavo.shahid.Download.DownloadResultReceiver;
import alvavo.shahid.Download.DownloadService;
import alvavo.shahid.Download.Quality;
import alvavo.shahid.Fragment.DownloadFragment;
import alvavo.shahid.Settings.AppSettings;
import alvavo.shahid.Settings.SettingsActivity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder for app-wide state; most methods dereference mainActivity, so the constructor
 * must have run before they are called.
 */
public class ImDeveloper {

	/**
	 * Sent as the version form field by checkVersion, so the server chooses the update code from
	 * this string.
	 */
	public static final String VERSION = "0.3";
    /**
     * STATUS_NOTHING marks no active download; StopDownload restores it.
     */
    public static int DownloadProgress = DownloadService.STATUS_NOTHING;

    /**
     * Set by StartDownload and reused by StopDownload to stop DownloadService, so it refers to a
     * service only after a download has been started.
     */
    private static Intent intent;

    /**
     * Set by the constructor and not cleared anywhere in this class; every dialog, resource lookup
     * and service call here goes through it.
     */
    public static MainActivity mainActivity;
	public static SettingsActivity SettingsActivity;

    /**
     * Filled by loadSettings; it stays null if loadSettings runs while mainActivity is null, and
     * the constructor's settings.load() then throws.
     */
    public static AppSettings settings;

    /**
     * In-memory copy of the stored downloads; loadDownloads replaces it with a freshly parsed
     * list, and storeDownloads replaces it with the list it saves.
     */
    public static ArrayList<DownloadItem> listDownloads = new ArrayList<>();

    // Notification
    public static NotificationManager mNotifyManager;
    public static NotificationCompat.Builder mBuilder;

	/**
	 * Item for the download in progress: StartDownload fills its path, image name and quality, and
	 * StopDownload sets it to null.
	 */
	public static DownloadItem downloadItem;
	/**
	 * Path chosen by the latest StartDownload; unlike downloadItem, StopDownload leaves it set.
	 */
	public static String lastPath;

	/**
	 * Replaced by a new, not yet loaded instance on each prepareNextInterstitial call.
	 */
	public static InterstitialAd mInterstitialAd;


    /**
     * Must run before the static helpers: it stores the activity, then resolves settings and loads
     * them, in that order, because load needs the settings instance.
     */
    public ImDeveloper(MainActivity main){
        mainActivity = main;
		loadSettings();
		settings.load();
    }

	/**
	 * Does nothing when no activity is set, leaving any earlier settings instance in place.
	 */
	public static void loadSettings() {
		if(mainActivity != null){
			settings = AppSettings.getSettings(mainActivity);
		}
	}

	/**
	 * Builds an ad bound to mainActivity with the unit id from resources; the listener callbacks
	 * are empty, so load failures and closes trigger nothing here.
	 */
	public static InterstitialAd newInterstitialAd() {
		InterstitialAd interstitialAd = new InterstitialAd(mainActivity);
		interstitialAd.setAdUnitId(mainActivity.getString(R.string.interstitial_ad_unit_id));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdClosed() {
			}
		});
		return interstitialAd;
	}

	/**
	 * Both branches prepare a fresh ad, so each call starts loading a new one whether or not the
	 * current one was shown.
	 */
	public static void showInterstitial() {
		// Show the ad if it's ready, then prepare the next one.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
			prepareNextInterstitial();
		} else {
			prepareNextInterstitial();
		}
	}

	public static void prepareNextInterstitial() {
		// Create a fresh ad and load it.
		mInterstitialAd = newInterstitialAd();
		loadInterstitial();
	}

	/**
	 * Needs mInterstitialAd to be non-null; prepareNextInterstitial creates it first.
	 */
	public static void loadInterstitial() {
		// Load the ad.
		AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Cancelable dialog with a single OK button that only dismisses it.
	 */
	public static void showMessage(String text){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mainActivity);
        builder1.setMessage(text);
        builder1.setCancelable(true);
        builder1.setNegativeButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Same as showMessage except that OK finishes the activity and ends the process with
     * System.exit(0); dismissing it with back or an outside touch skips that and leaves the app
     * running.
     */
    public static void showMessageExit(String text){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mainActivity);
        builder1.setMessage(text);
        builder1.setCancelable(true);
        builder1.setNegativeButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mainActivity.finish();
                System.exit(0);
            }
        });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Positive button opens url in a browser and exits; negative button exits; setCancelable(true)
     * still lets the user dismiss it without choosing either.
     */
    public static void forceUpdateMessage(String text,final String url) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mainActivity);
        builder1.setMessage(text);
        builder1.setCancelable(true);
        builder1.setPositiveButton("حدث",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mainActivity.startActivity(browserIntent);
                mainActivity.finish();
                System.exit(0);
            }
        });
        builder1.setNegativeButton("خروج",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mainActivity.finish();
                System.exit(0);
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Optional update: the positive button opens url, and both buttons only close the dialog, so
     * the app keeps running.
     */
    public static void updateMessage(String text,final String url) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mainActivity);
        builder1.setMessage(text);
        builder1.setCancelable(true);
        builder1.setPositiveButton("حدث",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mainActivity.startActivity(browserIntent);
                dialog.cancel();
            }
        });
        builder1.setNegativeButton("الغاء",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

	/**
	 * One shared dialog: each showProgress replaces the reference, so hideProgress dismisses only
	 * the latest, and calling it before any showProgress throws NullPointerException.
	 */
	static ProgressDialog pd;
	/**
	 * Passes a null message, so the two-argument overload supplies its default wait text.
	 */
	public static void showProgress(String title) {
    	showProgress(title,null);
	}

	public static void showProgress(String title,CharSequence message) {
		pd = new ProgressDialog(mainActivity);
		pd.setTitle(title);

		// Only null gets the default text; an empty string is kept as given.
		if(message == null)
			message = "Please wait ...";

		pd.setMessage(message);
		// Not cancelable, so the dialog stays until hideProgress dismisses it.
		pd.setCancelable(false);
		pd.show();
	}

	public static void hideProgress(){
		pd.dismiss();
	}

    /**
     * Posts VERSION as a form field to the update endpoint while a blocking progress dialog shows.
     * success true with code 1 forces an update, code 2 offers one, and any other code does
     * nothing; success false, malformed JSON or a network error shows a message whose OK exits the
     * app.
     */
    public void checkVersion(){
        showProgress("Check new version...");
        RequestQueue queue = Volley.newRequestQueue(mainActivity);
        String urlJsonObj = "https://app.example/core/api/update";
        StringRequest sr = new StringRequest(Request.Method.POST,urlJsonObj, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismisses the dialog first; the later hideProgress calls in the branches act on
                // the same, already dismissed dialog.
                hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean("success");
                    if(success){
                        hideProgress();
                        int code = jsonObject.getInt("code");
                        if(code == 1){
                            forceUpdateMessage(jsonObject.getString("message"),jsonObject.getString("url"));
                        }else if(code == 2) {
                            updateMessage(jsonObject.getString("message"),jsonObject.getString("url"));
                        }
                    }else{
                        hideProgress();
                        showMessageExit(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    hideProgress();
                    showMessageExit("حدث خطأ.. تحقق من الانترنت");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                showMessageExit("حدث خطأ.. تحقق من الانترنت");

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("version",VERSION);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // 5000 ms timeout and zero retries, so one slow attempt goes to onErrorResponse and from
        // there to the exit dialog.
        sr.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }

    /**
     * Reads resolution and url from a JSON row and derives the size fields, e.g. "1280x720" gives
     * Width "1280", Height "720" and Text from ResolutionToText("720"); a missing key only prints
     * the trace and leaves that field unset.
     */
    public static Quality QualityParser(JSONObject row){
        Quality quality = new Quality();
        try {
            quality.Resolution = row.getString("resolution");
            quality.Url = row.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] temp = quality.Resolution.split("x");
        quality.Width = temp[0];
        quality.Height = temp[1];
        quality.Text = ResolutionToText(quality.Height);
        return quality;
    }

    /**
     * Looks height up in the quality value array and returns the option at the same index, so both
     * resource arrays must be the same length and in matching order; an unknown height falls back
     * to index 0, the first option.
     */
    public static String ResolutionToText(String height){
        String[] values = mainActivity.getResources().getStringArray(R.array.pref_default_quality_values);
        String[] options = mainActivity.getResources().getStringArray(R.array.pref_default_quality_options);
        int i = indexOfString(height, values);
        if(i == -1){
            i = 0;
        }
        return options[i];
    }

    /**
     * Linear search with equals; returns the first matching index, or -1 when nothing matches or
     * domain is empty; searchString must be non-null.
     */
    public static int indexOfString(String searchString, String[] domain){
        for (int i = 0;i<domain.length;i++){
            if(searchString.equals(domain[i])){
                return i;
            }
        }
        return -1;
    }

    // START DOWNLOAD
	public static FFmpeg FFMPEG;
    /**
     * Builds an unused target path, records the item, starts DownloadService with path, url and
     * result receiver, then animates the download fragment if it is showing.
     */
    public static void StartDownload(Quality quality){
        DownloadResultReceiver mReceiver = new DownloadResultReceiver(new Handler());
        mReceiver.setReceiver(mainActivity);
        intent = new Intent(Intent.ACTION_SYNC, null, mainActivity, DownloadService.class);
		// Java's \w covers only ASCII letters, digits and underscore, so every other character,
		// including non-Latin letters, becomes an underscore; "My Show: 1" gives "My_Show__1".
		String fileName = quality.Title.replaceAll("[^\\w.-]", "_");

		String filePath = settings.getStorePath()+"/"+fileName+".mp4";
		File file = new File (filePath);
		// Adds a counter until the name is unused: if name.mp4 and name (1).mp4 exist, the path
		// becomes name (2).mp4.
		int i = 0;
		while (file.exists()) {
			i++;
			filePath = settings.getStorePath()+"/"+fileName+" ("+i+").mp4";
			file = new File (filePath);
		}
		downloadItem = new DownloadItem();
		downloadItem.Path = filePath;
		lastPath = filePath;
		// The image file name is the MD5 of quality.Image plus .png, so the same image URL maps to
		// the same name each time.
		downloadItem.Image = MD5(quality.Image)+".png";
		downloadItem.quality = quality;

		intent.putExtra("filePath",filePath);
        intent.putExtra("url", quality.Url);
        intent.putExtra("receiver", mReceiver);
        mainActivity.startService(intent);

		// Change the button of the download
		try{
			// Runs only while the download series fragment is current; any exception here, such as
			// the frame holding another fragment type, is swallowed so the started download is
			// unaffected.
			if(MainActivity.CURRENT_FRAGMENT.equals("download_series")){
				DownloadFragment fragment = (DownloadFragment)mainActivity.getSupportFragmentManager().findFragmentById(R.id.frame);
				fragment.startAnimate();
			}
		}catch (Exception e){

		}


    }

	/**
	 * Stops the service, clears the current item and progress status, kills FFmpeg work, and
	 * reverts the fragment animation when that fragment is showing; lastPath keeps the stopped
	 * file's path.
	 */
	public static void StopDownload(){
		mainActivity.stopService(intent);
		downloadItem = null;
		DownloadProgress = DownloadService.STATUS_NOTHING;
		// FFMPEG must be assigned by this point, and the fragment revert below runs only after
		// this call returns.
		FFMPEG.killRunningProcesses();

		try{
			if(MainActivity.CURRENT_FRAGMENT.equals("download_series")){
				DownloadFragment fragment = (DownloadFragment)mainActivity.getSupportFragmentManager().findFragmentById(R.id.frame);
				fragment.revertBackAnimate();
			}
		}catch (Exception e){

		}


	}

    /**
     * Turns clock text into whole seconds by parsing it as a UTC time on 1970-01-01:
     * "00:01:30.500" is 90500 ms, which gives 90 because the division drops the fraction; a parse
     * failure returns 0.
     */
    public static int getSeconds(String text){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        int output = 0;
        try {
            output = (int)(sdf.parse("1970-01-01 "+text).getTime()/1000);
            return output;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Delegates to MD5.hash; any exception is printed and an empty string is returned instead.
     */
    public static String MD5(String string){
		String hash = "";
        try {
			hash = MD5.hash(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return hash;
	}

    // DATABASE OPERATION
    public static ArrayList loadDownloads() {
		// Reloads settings from storage before reading the JSON, so values saved since the last
		// load are picked up; returns null when nothing is stored and leaves listDownloads
		// untouched in that case.
		settings.load();
    	String jsonDownloads = settings.getDownloads();
        if(jsonDownloads == null){
            return null;
        }else{
            Gson gson = new Gson();
            DownloadItem[] downloadItems = gson.fromJson(jsonDownloads, DownloadItem[].class);
            // Copied into an ArrayList because Arrays.asList is fixed-size, and addDownload and
            // removeDownload change the returned list.
            listDownloads = new ArrayList<>(Arrays.asList(downloadItems));
            return listDownloads;
        }
    }

    public static void storeDownloads(List <DownloadItem> downloadItems) {
        // Callers must pass an ArrayList, because this cast fails for other List types; the given
        // list itself becomes listDownloads.
        listDownloads = (ArrayList)downloadItems;
        Gson gson = new Gson();
        String jsonDownloads = gson.toJson(downloadItems);
		settings.setDownloads(jsonDownloads);
		settings.save();
    }

    /**
     * Appends to the stored list and saves it; a null item is ignored, and an empty store starts a
     * new list. Each call reloads and rewrites the whole JSON.
     */
    public static void addDownload(DownloadItem downloadItem){
        if(downloadItem == null)
            return;
        List<DownloadItem> downloadItems = loadDownloads();
        if(downloadItems == null)
            downloadItems = new ArrayList<>();

        downloadItems.add(downloadItem);
        storeDownloads(downloadItems);
    }

    /**
     * Removes the entry at pos in stored order and saves the list; an out-of-range pos is
     * swallowed, so the unchanged list is saved again. Nothing happens when no downloads are
     * stored.
     */
    public static void removeDownload(int pos){
		ArrayList<DownloadItem> downloadItems = loadDownloads();
		if (downloadItems != null) {
			try {
				downloadItems.remove(pos);
			} catch (Exception e) {

			}

			Log.e("sxs",downloadItems.size()+" x");
			storeDownloads(downloadItems);
        }
    }

    /**
     * Only creates the shared manager and builder; nothing is posted here, so the notification
     * first appears on setNotificationProgress or endNotification.
     */
    public static void ProgressNotification(String title, String content){
        mNotifyManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mainActivity);
		mBuilder.setContentTitle(title)
				.setContentText(content)
				.setSmallIcon(R.drawable.download);
		// make the notification ongoing so it can't be cleared while downloading
		mBuilder.setOngoing(true);

	}

	/**
	 * Progress 42 shows a bar at 42 of 100 and text with 42% and the quality label; reusing
	 * notifyID updates the same entry instead of adding another.
	 */
	public static void setNotificationProgress(int notifyID,int progress,String qualityText){
        // Max is 100, so progress is a percentage from 0 to 100.
        mBuilder.setProgress(100, progress, false);
		mBuilder.setContentText("جاري التحميل  " + progress + "% - بجودة "+qualityText);
		mNotifyManager.notify(notifyID, mBuilder.build());
	}

	public static void endNotification(int notifyID) {
        // setProgress(0, 0, false) removes the bar while the text switches to the finished
        // message.
        mBuilder.setContentText("تم التحميل").setProgress(0, 0, false);

        // notification can be dismissed now
        mBuilder.setOngoing(false);
        mNotifyManager.notify(notifyID, mBuilder.build());

        Intent myIntent = new Intent(mainActivity, DownloadListActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every finished download share one
        // PendingIntent, updated in place rather than created anew.
        PendingIntent pIntent = PendingIntent.getActivity(mainActivity, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);
        // show the notification again so the click action applies
        mNotifyManager.notify(notifyID, mBuilder.build());
	}

	public static void killNotification(int notifyID) {
        // Removes the entry posted under notifyID; ProgressNotification must have run first so
        // that mNotifyManager is set.
        mNotifyManager.cancel(notifyID);
	}
}
