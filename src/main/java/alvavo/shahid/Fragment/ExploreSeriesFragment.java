/*
 * Hosts an in-app browser: a video-capable WebView loads the URL from the fragment's arguments, or
 * the site's home page if there is none. A chrome client sends load progress to a progress bar. It
 * also switches the host activity's download, reload and back menu items whenever the current URL
 * changes, based on whether the URL matches the episode-page pattern. Fullscreen video requests go
 * to a second, video-enabled chrome client, whose callback sets or clears the window's fullscreen
 * and keep-screen-on flags. The download item re-checks the current URL and asks the activity to
 * open the download fragment with it. reloadPage, pageBack and getUrl let the activity drive the
 * WebView once the view exists.
 */
package alvavo.shahid.Fragment;

import alvavo.shahid.ImDeveloper;
import alvavo.shahid.MainActivity;
import alvavo.shahid.R;
import alvavo.shahid.Video.VideoEnabledWebChromeClient;
import alvavo.shahid.Video.VideoEnabledWebView;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExploreSeriesFragment extends Fragment {

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private ProgressBar mProgress;
    View v;
    MainActivity mainActivity;
    /**
     * The progress callback compares this with the WebView's URL, so the menu is reworked only
     * when the URL changes.
     */
    String lastUrl = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_explore_series,container,false);


        // Only MainActivity can host this fragment; any other host makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
        mainActivity.showHideMenu(true);
        webView = v.findViewById(R.id.webView);
        View nonVideoLayout = v.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = v.findViewById(R.id.videoLayout);
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);
        // This client manages swapping between the non-video and video layouts and the loading
        // view. The client installed below forwards its custom-view calls here, and this one's
        // onProgressChanged is overridden to do nothing.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
            }
        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                Activity activity = getActivity();
                if (fullscreen)
                {
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    // Flags are OR-ed into the existing attributes so other window flags stay as
                    // they were; the else branch clears the same two with &= ~.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    activity.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
                else
                {
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    activity.getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });
        mProgress = v.findViewById(R.id.progress_bar);

        // The colour filter applies on every API level; from Lollipop the tint list is set to the
        // same colour as well.
        mProgress.getProgressDrawable().setColorFilter(Color.parseColor("#0072a1"), PorterDuff.Mode.SRC_IN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mProgress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#0072a1")));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            mProgress.setRotation(180f);

        // The WebView actually uses this client: it updates the progress bar and menu and passes
        // fullscreen-video calls to webChromeClient.
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                // Any exception in this body is caught and logged, and the progress update for
                // that call is then skipped too.
                try {
                    Log.e("TEST TEST", webView.getUrl());

                    // Show the download action only on episode pages
                    if (!lastUrl.equals(webView.getUrl())) {
                        lastUrl = webView.getUrl();
                        // Menu lookups can fail, for example if the menu is null or an item is
                        // missing; the empty catch swallows that so the progress bar still
                        // updates.
                        try {
                            // Matches http or https URLs on the Arabic episode path with a numeric
                            // ID followed by a slash. For example .../ar/episode/12345/title
                            // matches, while .../ar/episode/12345 with no trailing slash, or an
                            // /en/ path, does not.
                            String regex = "^https?://shahid.mbc.net/ar/episode/([0-9]+)/.*";
                            Pattern patt = Pattern.compile(regex);
                            Matcher matcher = patt.matcher(lastUrl);

                            if (matcher.find()) {
                                // On a match the download item appears and reload and back move to
                                // the overflow menu; otherwise the reverse happens, so the menu
                                // always shows one of the two layouts.
                                mainActivity.menu.findItem(R.id.action_download).setVisible(true);
                                mainActivity.menu.findItem(R.id.reloadPage).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                                mainActivity.menu.findItem(R.id.back).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                            } else {
                                mainActivity.menu.findItem(R.id.action_download).setVisible(false);
                                mainActivity.menu.findItem(R.id.reloadPage).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                mainActivity.menu.findItem(R.id.back).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            }
                        } catch (Exception e) {

                        }
                    }
                    // progress runs 0–100: the bar hides at 100 and reappears for any lower value,
                    // so each new navigation shows it again.
                    mProgress.setProgress(progress);
                    if (progress == 100) {
                        mProgress.setVisibility(View.INVISIBLE);
                    } else {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e("Webview Error", "ERROR " + e.toString());
                }
            }

            // Fullscreen video goes through the video-enabled client built above.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                webChromeClient.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                webChromeClient.onHideCustomView();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return webChromeClient.getVideoLoadingProgressView();
            }

        });
        webView.setWebViewClient(new InsideWebViewClient());
        WebSettings webviewSettings = webView.getSettings();
        // DOM storage lets pages use localStorage. Overview mode together with a wide viewport
        // loads pages zoomed out to fit the screen width.
        webviewSettings.setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Unlike the lookups inside try blocks, this one requires the activity's menu to be built
        // already and to contain the download item, or onCreateView throws.
        MenuItem actionDownload = mainActivity.menu.findItem(R.id.action_download);
        actionDownload.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The URL is read and matched again at click time rather than relying on the
                // item's visibility. A click on a non-episode URL therefore only shows a message.
                String url = getUrl();

                try {
                    String regex = "^https?://shahid.mbc.net/ar/episode/([0-9]+)/.*";
                    Pattern patt = Pattern.compile(regex);
                    Matcher matcher = patt.matcher(url);

                    if (matcher.find()) {
                        // The full episode URL, not just the captured ID, is handed to the
                        // activity.
                        mainActivity.setFragment("download_series", url);
                    } else {
                        ImDeveloper.showMessage("عفوا هذا الرابط غير صحيح");
                    }
                } catch (RuntimeException e) {
                    Log.e("MainActivity", e.toString());
                    ImDeveloper.showMessage(e.toString());
                }
                // Returning false leaves the click unconsumed, so the activity's own options-item
                // handling still receives it.
                return false;
            }
        });
        try {
            // Puts the menu into the non-episode layout before the first page loads; failures are
            // ignored.
            mainActivity.menu.findItem(R.id.action_download).setVisible(false);
            mainActivity.menu.findItem(R.id.reloadPage).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mainActivity.menu.findItem(R.id.back).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (Exception e) {

        }
        // From Lollipop mixed content is blocked by default; compatibility mode lets a secure page
        // load some insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setBuiltInZoomControls(true);
        // The default applies when the url key is missing or null, but getArguments() itself must
        // be non-null.
        String url = getArguments().getString("url", "https://shahid.mbc.net/");

        webView.loadUrl(url);

        return v;
    }

    /**
     * reloadPage, pageBack and getUrl all use webView, so they must be called only after
     * onCreateView has run.
     */
    public void reloadPage(){
        webView.reload();
    }
    public void pageBack(){
        webView.goBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding the fragment lifecycle lets the WebView pause and resume its extra
        // processing, such as JavaScript and plugins, along with the screen.
        webView.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * Returns the WebView's current URL, which may be null before any page has loaded; the
     * download click matches against it.
     */
    public String getUrl(){
        return webView.getUrl();
    }


    // Keeps navigation inside the WebView
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // loadUrl has already started the navigation here, so returning true tells the WebView
            // not to handle it again.
            view.loadUrl(url);
            return true;
        }
    }



}
