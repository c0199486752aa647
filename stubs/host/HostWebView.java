/*
 * Stand-in for the host's system WebView under Robolectric; it is no part of the app. A shadow of
 * android.webkit.WebView, registered in robolectric.properties: it reports an installed WebView
 * package, loads a URL the way a browser asks the view's WebViewClient for it, and answers
 * evaluateJavascript with whether the loaded page holds a script line. It renders nothing.
 */
package host;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    private static final Pattern SCRIPT_LINE = Pattern.compile("class\\s*=\\s*[\"'][^\"']*\\bscript-line\\b");
    private static HostWebView lastLoaded;
    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String page;

    /** The last view that loaded a page. */
    public static HostWebView lastLoaded() { return lastLoaded; }

    /** The body that the view's client served for the last page, or null. */
    public String page() { return page; }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        lastLoaded = this;
        Uri uri = Uri.parse(url);
        if (uri.getPath() == null || uri.getPath().isEmpty()) uri = uri.buildUpon().path("/").build();
        WebViewClient client = getWebViewClient() == null ? new WebViewClient() : getWebViewClient();
        page = null;
        WebResourceResponse response = client.shouldInterceptRequest(view, request(uri));
        if (response != null && response.getData() != null) {
            try (InputStream body = response.getData()) {
                page = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {}
        }
        main.post(() -> client.onPageFinished(view, url));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback == null) return;
        boolean ready = page != null && SCRIPT_LINE.matcher(page).find();
        main.post(() -> callback.onReceiveValue(String.valueOf(ready)));
    }

    /** A main-frame GET of the URI, as a browser makes it. */
    public static WebResourceRequest request(Uri uri) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
