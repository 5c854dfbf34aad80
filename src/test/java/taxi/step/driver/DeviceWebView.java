package taxi.step.driver;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's WebView, which Robolectric does not render: it records what it was asked to post
 * (robolectric.properties).
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData, UTF_8);
    }
}
