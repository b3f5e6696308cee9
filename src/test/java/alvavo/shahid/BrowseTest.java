/*
 * Drives the search, browse and fullscreen paths through MainActivity's menu under Robolectric.
 * Each test waits on the main looper until the new fragment's views exist. No page is actually
 * fetched: the tests read the address the WebView was last told to load, and they call the chrome
 * client's callbacks by hand in place of page events.
 */
package alvavo.shahid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search and browse. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void searchOpensTheBrowseScreenOnTheSearchAddress() {
        MainActivity activity = Phone.start();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The fragment transaction runs on the main looper, so its views appear only after waitFor
        // idles it.
        Phone.waitFor(() -> activity.findViewById(R.id.searchBtn) != null);
        // An empty name is refused with a message dialog before anything loads.
        activity.findViewById(R.id.searchBtn).performClick();
        assertEquals("من فضلك ادخل اسم الفيلم او المسلسل", Phone.dialogMessage());
        ((EditText) activity.findViewById(R.id.seriesName)).setText("abc");
        activity.findViewById(R.id.searchBtn).performClick();
        Phone.waitFor(() -> activity.findViewById(R.id.webView) != null);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The typed keyword sits between fixed pieces of the search address's path.
        assertEquals("https://shahid.mbc.net/ar/advanced-search-param-.searchKeyword-abc.svod-true.html", shadowOf(webView).getLastLoadedUrl());

        // Reserved characters stay inside the keyword instead of ending the path.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Phone.waitFor(() -> activity.findViewById(R.id.seriesName) != null);
        ((EditText) activity.findViewById(R.id.seriesName)).setText("Who? 24/7");
        activity.findViewById(R.id.searchBtn).performClick();
        Phone.waitFor(() -> activity.findViewById(R.id.webView) != null);
        // getPath decodes the path, so the assertion holds only if the '?', the space and the '/'
        // were encoded in the loaded address; a raw '?' would have ended the path at Who.
        Uri search = Uri.parse(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("/ar/advanced-search-param-.searchKeyword-Who? 24/7.svod-true.html", search.getPath());
    }

    @Test
    public void fullscreenVideoShowsInTheVideoLayout() {
        MainActivity activity = Phone.start();
        shadowOf(activity).clickMenuItem(R.id.action_explore);
        Phone.waitFor(() -> activity.findViewById(R.id.webView) != null);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ViewGroup videoLayout = (ViewGroup) activity.findViewById(R.id.videoLayout);
        View video = new View(activity);
        // The lambda serves as the CustomViewCallback, whose one method is onCustomViewHidden.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        // Besides the view moves, the test expects the window to be fullscreen while the video
        // shows and not after it hides.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        shadowOf(webView).getWebChromeClient().onHideCustomView();
        assertEquals(0, videoLayout.getChildCount());
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void downloadItemShowsOnlyOnEpisodePages() {
        MainActivity activity = Phone.start();
        shadowOf(activity).clickMenuItem(R.id.action_explore);
        Phone.waitFor(() -> activity.findViewById(R.id.webView) != null);
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        MenuItem download = activity.menu.findItem(R.id.action_download);
        String episode = "https://shahid.mbc.net/ar/episode/1/episode-1";
        webView.loadUrl(episode);
        // Progress 100 is reported by hand because the shadow WebView loads nothing; the item's
        // visibility is checked only after that report.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(download.isVisible());
        // The download item opens the download screen with the current page's address already in
        // its link field.
        activity.menu.performIdentifierAction(R.id.action_download, 0);
        Phone.waitFor(() -> activity.findViewById(R.id.shahidURL) != null);
        assertEquals(episode, ((EditText) activity.findViewById(R.id.shahidURL)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_explore);
        Phone.waitFor(() -> activity.findViewById(R.id.webView) != null);
        WebView home = (WebView) activity.findViewById(R.id.webView);
        // Choosing browse again leaves the download screen and starts over at the home address,
        // where the download item must be hidden.
        assertEquals("https://shahid.mbc.net/", shadowOf(home).getLastLoadedUrl());
        shadowOf(home).getWebChromeClient().onProgressChanged(home, 100);
        assertFalse(download.isVisible());
    }
}
