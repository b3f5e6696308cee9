/*
 * Lets the user paste an episode link and turns it into download qualities through two web
 * requests. It then either starts a download at the saved default height or opens a quality
 * picker. initLayout wires the views and checks the shared ImDeveloper.DownloadProgress state:
 * with nothing running it checks a link passed in the fragment arguments, otherwise it restores
 * the view of the running download. loadQualities chains an episode lookup, a form POST to a
 * media-info service and a thumbnail fetch. loadImageTask and LoadImageFromWeb share a cache
 * folder under the app data directory, naming each file by the MD5 of its URL. startAnimate,
 * withOutAnimate, revertBackAnimate and done move the form between its idle, downloading and
 * finished states.
 */
package alvavo.shahid.Fragment;

import alvavo.shahid.Download.DownloadQualities;
import alvavo.shahid.Download.DownloadService;
import alvavo.shahid.Download.Quality;
import alvavo.shahid.ImDeveloper;
import alvavo.shahid.MainActivity;
import alvavo.shahid.R;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is looked up in initLayout, so each method that touches them needs onCreateView
 * to have run first.
 */
public class DownloadFragment extends Fragment {


    private static final String TAG = "Download FRAGMENT";
    Button mButton ;
    EditText mEdit   ;
    View v;

    TextView textView4 ;


    RelativeLayout seriesImage;
    RelativeLayout progressLayout;
    TextView videoDescription;
    ProgressBar progressBar2;


    Button watchBtn;
    Button cancelDownload;
    ImageView videoImage;
    TextView videoTitle;
    /**
     * One queue, made at the first link check, serves every request of every check.
     */
    static RequestQueue queue;


    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // v must be assigned before initLayout, which finds every child view through it.
        v = inflater.inflate(R.layout.fragment_download, container, false);

        initLayout();

        return v;
    }

    /**
     * Switches to the finished state by swapping the cancel button for the watch button. The watch
     * listener reads ImDeveloper.lastPath at click time, so a path set after done() is still used.
     */
    public void done(){

         cancelDownload.setVisibility(View.INVISIBLE);
        watchBtn.setVisibility(View.VISIBLE);
        watchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no path recorded, the click does nothing.
                if (ImDeveloper.lastPath != null) {

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ImDeveloper.lastPath));
                        // setDataAndType replaces the data given to the constructor and adds the
                        // MIME type, so only activities that handle video/mp4 are matched.
                        intent.setDataAndType(Uri.parse(ImDeveloper.lastPath), "video/mp4");
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("ERROR Download", e.getMessage());
                    }
                }
            }
        });
    }


    void  initLayout(){
        // get elements from Main Layout
        mButton = v.findViewById(R.id.downloadBtn);
        cancelDownload = v.findViewById(R.id.cancelDownload);
        watchBtn = v.findViewById(R.id.watchBtn);
        mEdit   = v.findViewById(R.id.shahidURL);
        textView4 = v.findViewById(R.id.textView4);

        AdView adView = v.findViewById(R.id.adView);
        // A fresh ad request is made each time the view is built.
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();

        adView.loadAd(adRequest);


        seriesImage = v.findViewById(R.id.seriesImage);
        progressLayout = v.findViewById(R.id.progressLayout);
        progressBar2 = v.findViewById(R.id.progressBar2);
        // The color filter tints the bar on every API level; Lollipop and later also get the same
        // color as a tint list.
        progressBar2.getProgressDrawable().setColorFilter(
                Color.parseColor("#0072a1"), PorterDuff.Mode.SRC_IN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            progressBar2.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#0072a1")));
        }


        videoImage = v.findViewById(R.id.videoImage);

        videoTitle = v.findViewById(R.id.videoTitle);
        videoDescription = v.findViewById(R.id.videoDescription);


        // set videoImage Width
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Display metrics come from the main activity's window manager, so
            // ImDeveloper.mainActivity must already be set when this view is built.
            DisplayMetrics displayMetrics = new DisplayMetrics();

            WindowManager windowManager = (WindowManager) ImDeveloper.mainActivity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            // Fixed width of 130 dp in pixels, for example density 2.0 gives 260 px, with the
            // height filling the parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(130 * displayMetrics.density), RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            videoImage.setLayoutParams(params);

        }

         // no active download: use a url passed in the arguments, otherwise show the running download
        if(ImDeveloper.DownloadProgress == DownloadService.STATUS_NOTHING) {
            // getArguments() is null when the fragment was made without a bundle; the exception
            // that follows is swallowed and the form stays empty, as it does for an empty url.
            try {
                String url = getArguments().getString("url", "");
                if (url.length() > 0) {

                    mEdit.setText(url);
                    loadQualities(url);
                }
            } catch (Exception e) { }

        }else{
            // Loads the running download's thumbnail from the cache folder by the name stored on
            // ImDeveloper.downloadItem. Drawable.createFromPath gives null for a missing file,
            // which leaves the view blank.
            String pathName = ImDeveloper.mainActivity.getApplicationInfo().dataDir + File.separator + "cache"+File.separator+ImDeveloper.downloadItem.Image;
            videoImage.setImageDrawable(Drawable.createFromPath(pathName));
            videoTitle.setText(ImDeveloper.downloadItem.quality.Title);

            // Jumps straight to the shifted downloading layout with no visible motion.
            withOutAnimate();
        }


        try {
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The keyboard is dismissed first; an empty field only shows a message and
                    // sends no request.
                    InputMethodManager imm = (InputMethodManager)ImDeveloper.mainActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);


                    String url = mEdit.getText().toString();
                    if (url.length() > 0) {
                        loadQualities(url);
                    } else {
                        ImDeveloper.showMessage("من فضلك ادخل الرابط المراد تحميلة");
                    }

                }
            });
        } catch (Exception e) { }


        try {
            cancelDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // A failing StopDownload is ignored, so the button is still hidden, the
                        // notification removed and the fragment switched.
                        ImDeveloper.StopDownload();
                    } catch (Exception ee) {}

                    view.setVisibility(View.GONE);

                    ImDeveloper.killNotification(1);
                    MainActivity.CURRENT_FRAGMENT = null;

                    ImDeveloper.mainActivity.setFragment("download_series");


                }
            });
        } catch (Exception e) { }



    }

    /**
     * Reaches the same end state as startAnimate but with zero-length translations. fillAfter
     * holds the header text 150 px up and the other views 220 px up, so reopening during a
     * download shows the form already moved. Unlike startAnimate, it also makes seriesImage
     * visible at once.
     */
    public void withOutAnimate(){

        mButton.setEnabled(false);
        mEdit.setEnabled(false);
        cancelDownload.setVisibility(View.VISIBLE);


        Animation first = new TranslateAnimation(0,0,0,-150);
        first.setDuration(0);
        first.setFillAfter(true);

        Animation animate = new TranslateAnimation(0,0,0,-220);
        animate.setDuration(0);
        animate.setFillAfter(true);
        textView4.startAnimation(first);
        mEdit.startAnimation(animate);
        mButton.startAnimation(animate);
        seriesImage.startAnimation(animate);
        progressLayout.startAnimation(animate);
        seriesImage.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Slides the views back from their shifted offsets over 1000 ms, hides the image and progress
     * panels, re-enables the form and clears the link for a new check.
     */
    public void revertBackAnimate(){


        Animation animate2 = new TranslateAnimation(0,0,-150,0);
        animate2.setDuration(1000);
        animate2.setFillBefore(true);

        Animation animate = new TranslateAnimation(0,0,-220,0);
        animate.setDuration(1000);
        animate.setFillAfter(true);


        textView4.startAnimation(animate2);
        mEdit.startAnimation(animate);
        mButton.startAnimation(animate);
        seriesImage.startAnimation(animate);
        progressLayout.startAnimation(animate);
        seriesImage.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        mButton.setEnabled(true);
        mEdit.setEnabled(true);
        mEdit.setText("");

    }
    /**
     * Enters the downloading state. It disables input, shows cancel, bounces the header text up
     * 150 px and slides the other views up 220 px over 1000 ms. View animations move only the
     * drawing, so each view's layout bounds and touch area stay in place. seriesImage is left
     * alone; loadImageTask shows it when the thumbnail arrives.
     */
    public void startAnimate(){


        cancelDownload.setVisibility(View.VISIBLE);

        mButton.setEnabled(false);
        mEdit.setEnabled(false);


        Animation animate2 = new TranslateAnimation(0,0,0,-150);
        animate2.setDuration(1000);
        animate2.setFillAfter(true);
        animate2.setInterpolator(new BounceInterpolator());

        Animation animate = new TranslateAnimation(0,0,0,-220);
        animate.setDuration(1000);
        animate.setFillAfter(true);
        textView4.startAnimation(animate2);

        mEdit.startAnimation(animate);
        mButton.startAnimation(animate);
        seriesImage.startAnimation(animate);
        progressLayout.startAnimation(animate);
        progressLayout.setVisibility(View.VISIBLE);


    }

    /**
     * Works in three steps: the episode id goes to the episode API, that reply's data.url is
     * posted with the id to the info service, and its reply gives the title, image and quality
     * list. The progress dialog opened here is closed by the match, picker, service-failure,
     * JSON-error, network-error and bad-link branches.
     */
    private void loadQualities(String link){

        ImDeveloper.showProgress("فحص الرابط");
        try {
            String regex = "^https?://shahid.mbc.net/ar/episode/([0-9]+)/.*";
            Pattern patt = Pattern.compile(regex);
            final Matcher matcher = patt.matcher(link);
            if (matcher.find()) {
                // Built once, with the main activity as context, and reused by every later check.
                if (queue == null)
                    queue = Volley.newRequestQueue(ImDeveloper.mainActivity);

                String url = "http://api.shahid.net/api/v1_1/Content/Episode/" + matcher.group(1) + "?apiKey=YOUR_API_KEY&hash=YOUR_API_HASH";
                // Volley delivers both listeners on the main thread, which is why they can update
                // views directly.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, url, (String) null, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    // A reply without data.url throws here and is reported by the
                                    // catch at the end of this listener.
                                    final String m3u8 = response.getJSONObject("data").getString("url");

                                    StringRequest sr = new StringRequest(Request.Method.POST,"http://media-info.example/core/api/info", new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);

                                                // A false success flag shows the service's own
                                                // message instead of parsing data.
                                                boolean success = jsonObject.getBoolean("success");
                                                if (success) {

                                                    JSONObject data = jsonObject.getJSONObject("data");

                                                        videoTitle.setText(data.getString("title"));
                                                        // The thumbnail downloads in the background while
                                                        // the qualities are parsed.
                                                        new loadImageTask().execute(data.getString("image"));


                                                    JSONArray urls = data.getJSONArray("urls");
                                                    ArrayList<Quality> qualities = new ArrayList<Quality>();

                                                    String defaultQuality = ImDeveloper.settings.getDefaultQuality();
                                                    boolean defaultQualityFound = false;
                                                    // Entries are checked in order, and the first whose
                                                    // Height equals the saved default starts the
                                                    // download and returns at once. No picker opens and
                                                    // later entries are never parsed. Example: heights
                                                    // 360, 720, 1080 with default 720 add only 360 to
                                                    // the list, then start 720.
                                                    for (int i = 0; i < urls.length(); i++) {
                                                        Quality quality = ImDeveloper.QualityParser(urls.getJSONObject(i));
                                                        // Each quality carries the shared title and image
                                                        // URL, so they travel with whichever quality is
                                                        // chosen.
                                                        quality.Title = data.getString("title");
                                                        quality.Image = data.getString("image");

                                                        if (quality.Height.equals(defaultQuality)) {
                                                            // start download
                                                            ImDeveloper.showInterstitial();
                                                            ImDeveloper.StartDownload(quality);
                                                            ImDeveloper.hideProgress();
                                                            return; // the process end here
                                                        } else {
                                                            qualities.add(quality);
                                                        }

                                                    }

                                                    // Reached only when the loop ends without a match,
                                                    // so the dialog lists every parsed quality; an empty
                                                    // urls array opens it with no entries.
                                                    if (!defaultQualityFound) {
                                                        FragmentManager manager = ImDeveloper.mainActivity.getFragmentManager();
                                                        new DownloadQualities(qualities).show(manager, "dialog");

                                                    }
                                                    ImDeveloper.hideProgress();

                                                } else {
                                                    ImDeveloper.hideProgress();
                                                    ImDeveloper.showMessage(jsonObject.getString("message"));
                                                }


                                            } catch (JSONException e) {
                                                ImDeveloper.hideProgress();
                                                ImDeveloper.showMessage("حدث خطأ.. تحقق من الانترنت");
                                            }
                                        }
                                    },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    ImDeveloper.hideProgress();

                                                    ImDeveloper.showMessage("حدث خطأ.. تحقق من الانترنت");
                                                    Log.e("xxxxerror", error.toString());
                                                }


                                            }){
                                        // Volley form-encodes these pairs as the POST body.
                                        // matcher is final and keeps its state from the earlier
                                        // find(), so group(1) is still readable when the body is
                                        // built.
                                        @Override
                                        protected Map<String, String> getParams()
                                        {
                                            Map<String, String>  params = new HashMap<String, String>();
                                            params.put("url", m3u8);
                                            params.put("id", matcher.group(1));

                                            return params;
                                        }

                                        @Override
                                        public Map<String, String> getHeaders() throws AuthFailureError {
                                            Map<String, String>  params = new HashMap<String, String>();

                                            params.put("Content-Type", "application/x-www-form-urlencoded");

                                            return params;
                                        }
                                    };

                                    // 5000 ms timeout with 0 retries: one attempt that falls to
                                    // the error listener after about 5 s, so the backoff
                                    // multiplier never applies.
                                    int socketTimeout = 5000;
                                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                                    sr.setRetryPolicy(policy);
                                    // Queued from inside the episode listener, so the POST only
                                    // starts once the lookup has succeeded.
                                    queue.add(sr);

                                } catch (JSONException e) {
                                    // Here the exception text itself is shown to the user.
                                    Log.e("xxx", e.toString());
                                    ImDeveloper.hideProgress();
                                    ImDeveloper.showMessage(e.toString());
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ImDeveloper.hideProgress();
                        ImDeveloper.showMessage("حدث خطأ.. تحقق من الانترنت");
                    }
                });
                // Same single-attempt policy as the POST.
                int socketTimeout = 5000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                jsObjRequest.setRetryPolicy(policy);
                queue.add(jsObjRequest);

            } else {
                ImDeveloper.hideProgress();
                ImDeveloper.showMessage("عفوا هذا الرابط غير صحيح");
            }
        }catch (RuntimeException e){
            ImDeveloper.hideProgress();
            ImDeveloper.showMessage("حدث خطأ.. تحقق من الانترنت");
        }

    }


    /*

        Image Download Code
     */
    public class loadImageTask extends AsyncTask<String, Void, Void> {


       /**
        * Set on the background thread and read in onPostExecute on the main thread; AsyncTask
        * orders these calls, so no locking is needed.
        */
       Drawable imgLoad;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... params) {
            // Only params[0] is used. The cache name is the URL's MD5 plus .png, the same name
            // LoadImageFromWeb writes, so a repeat of the same image skips the network.
            String url =params[0];
            String pathName = ImDeveloper.mainActivity.getApplicationInfo().dataDir+File.separator+"cache"+File.separator+ImDeveloper.MD5(url)+".png";
            Log.e("sss", pathName);
            File f = new File(pathName);
            if(!f.exists()){
                LoadImageFromWeb(params[0]);
            }


            // Read back from disk even right after downloading; a failed download or save leaves
            // no file and imgLoad null, so the view stays empty.
            imgLoad =Drawable.createFromPath(pathName);
            return null;
        }

        /**
         * Runs on the main thread and shows the image panel whatever the result.
         */
        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            seriesImage.setVisibility(View.VISIBLE);
            videoImage.setImageDrawable(imgLoad);


        }
    }

    /**
     * Downloads and decodes the image, creates the cache folder if needed and saves the image as
     * PNG under the MD5 name. loadImageTask ignores the return value and reads the saved file
     * instead. Any exception returns null. It does network I/O, so it must run off the main
     * thread.
     */
    public static Drawable LoadImageFromWeb(String url) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {

                // decodeStream gives null for data it cannot decode; saving then throws on the
                // null bitmap, and the outer catch returns null with nothing written.
                Bitmap myBitmap = BitmapFactory.decodeStream(is);

                File cacheDirectory = new File(ImDeveloper.mainActivity.getApplicationInfo().dataDir+ File.separator+"cache");
                boolean success = true;
                // If mkdirs fails, the save is skipped and only logged, so no cache file appears.
                if(cacheDirectory.exists() == false) {
                    success = cacheDirectory.mkdirs();
                }

                if (success) {
                    // Quality 100 has no effect for PNG, which is lossless.
                    saveBitmapToFile(cacheDirectory,ImDeveloper.MD5(url)+".png", myBitmap, Bitmap.CompressFormat.PNG, 100);
                } else {
                    Log.e("app","Couldn't create target directory.");
                }


            return Drawable.createFromStream(is, "src name");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes bm in the given format and quality to dir/fileName, replacing any existing file. It
     * returns true after closing the stream, or false after an IOException, closing the stream
     * first if it was opened.
     */
    public static boolean saveBitmapToFile(File dir, String fileName, Bitmap bm,  Bitmap.CompressFormat format, int quality) {

        File imageFile = new File(dir,fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            bm.compress(format,quality,fos);
            fos.close();
            return true;
        }
        catch (IOException e) {
            Log.e("app",e.toString());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }


}
