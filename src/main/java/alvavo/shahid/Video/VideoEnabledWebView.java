/*
 * A WebView subclass with only the three standard constructors; the two-argument one lets it be
 * inflated from a layout file.
 */
package alvavo.shahid.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browse screen's WebView; VideoEnabledWebChromeClient shows its fullscreen videos.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
