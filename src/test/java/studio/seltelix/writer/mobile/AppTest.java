/*
 * Robolectric tests that start MainActivity through the Page helper and check how it is wired to
 * the web page. They check that the LocalDocuments plugin is registered and that window insets pad
 * the content view. Pause, resume and back must reach the page as script events. The runtimeInfo
 * and backgroundApp plugin calls must answer and act. Each test builds its own Page, so no
 * activity state carries from one test to the next.
 */
package studio.seltelix.writer.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, background and foreground, back, runtime info, send to back. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startRegistersPluginAndPadsRootWithBarsAndKeyboard() {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("LocalDocuments"));
        View root = page.activity.findViewById(android.R.id.content);
        Insets bars = Insets.of(10, 40, 20, 60);
        // The keyboard inset of 30 is below the bottom bar's 60, so every side of the padding
        // equals the bar insets.
        ViewCompat.dispatchApplyWindowInsets(root, insets(bars, Insets.of(0, 0, 0, 30)));
        assertEquals(Insets.of(10, 40, 20, 60), Insets.of(root.getPaddingLeft(), root.getPaddingTop(),
                root.getPaddingRight(), root.getPaddingBottom()));
        // A 700 keyboard inset replaces the bar's 60 at the bottom while the top keeps the bar's
        // 40, so in these two cases the bottom padding is the larger of bar and keyboard.
        ViewCompat.dispatchApplyWindowInsets(root, insets(bars, Insets.of(0, 0, 0, 700)));
        assertEquals(700, root.getPaddingBottom());
        assertEquals(40, root.getPaddingTop());
    }

    /**
     * Sets bars and keyboard as separate inset types, so a test can change the keyboard alone and
     * keep the same bars.
     */
    private static WindowInsetsCompat insets(Insets bars, Insets ime) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsets(WindowInsetsCompat.Type.ime(), ime).build();
    }

    @Test
    public void pauseAndResumeTellThePage() {
        Page page = new Page();
        page.controller.pause();
        // The events are seen only through the last script the WebView evaluated, which must name
        // the event in quotes.
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("'android-background'"));
        page.controller.resume();
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("'android-foreground'"));
    }

    @Test
    public void backGoesToThePageAndKeepsTheActivity() {
        Page page = new Page();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // Back must be handed to the page as an event and must not finish the activity.
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("'android-back'"));
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void runtimeInfoNamesPlatformAndSystemVersion() throws Exception {
        JSONObject info = new Page().resolved("runtimeInfo", new JSONObject());
        assertEquals("android", info.getString("platform"));
        // The system version must be the platform's release string as Robolectric reports it.
        assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"));
    }

    @Test
    public void backgroundAppMovesTaskBack() throws Exception {
        Page page = new Page();
        page.resolved("backgroundApp", new JSONObject());
        // Robolectric's shadow records whether the activity moved its task back, which the plugin
        // call must trigger.
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }
}
