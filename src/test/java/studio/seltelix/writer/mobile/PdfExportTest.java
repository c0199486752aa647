/*
 * Robolectric tests of the exportPdf call, where the HostWebView shadow plays the off-screen
 * WebView. It loads the print page through the plugin's WebViewClient and reports the page ready
 * once the page holds a script-line element. The tests check the URL and body that were loaded,
 * and what the client refuses to serve. They also check that a wrong name and a page that never
 * becomes ready are both refused.
 */
package studio.seltelix.writer.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebViewClient;

import host.HostWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PDF export through an off-screen WebView and the system print dialog. */
@RunWith(RobolectricTestRunner.class)
public class PdfExportTest {
    private static final String HTML = "<html><body><div class=\"page\"><p class=\"script-line\">INT. 车站 - NIGHT</p></div></body></html>";
    private final Page page = new Page();

    private static JSONObject export(String name, String html) throws Exception {
        return new JSONObject().put("name", name).put("html", html).put("a4", true);
    }

    @Test
    public void readyPageOpensPrintDialog() throws Exception {
        JSONObject data = page.resolved("exportPdf", export("script.pdf", HTML));
        assertFalse(data.getBoolean("canceled"));
        assertTrue(data.getBoolean("openedPrintDialog"));
        HostWebView printed = HostWebView.lastLoaded();
        assertEquals("https://localhost/__screenplay_print__.html", printed.getLastLoadedUrl());
        assertEquals(HTML, printed.page());
        WebViewClient client = printed.getWebViewClient();
        // Both a foreign host and a localhost path that climbs out of assets with .. must get 403
        // from the print view's client.
        for (String url : new String[]{"https://example.com/assets/a.otf", "https://localhost/assets/../secret"})
            assertEquals(403, client.shouldInterceptRequest(null, HostWebView.request(Uri.parse(url))).getStatusCode());
    }

    @Test
    public void badNameAndPageNeverReadyAreRefused() throws Exception {
        page.refused("exportPdf", export("script.txt", HTML));
        // This body has no script-line class, so the shadow never reports it ready and the plugin
        // gives up with its timeout message.
        String message = page.refused("exportPdf", export("script.pdf", "<html><body>加载中</body></html>"));
        assertTrue(message, message.contains("PDF 排版超时"));
        // A picker starting after the timeout shows that the failed export does not hold back
        // later calls.
        page.post("openDocument", new JSONObject());
        page.picker();
    }
}
