/*
 * Bridges Android lifecycle, window insets and the back button into the Capacitor web view, and
 * registers the local documents plugin. Pausing, resuming and pressing back each dispatch a window
 * event ('android-background', 'android-foreground', 'android-back') through evaluateJavascript,
 * so page scripts react to them. On API 30 and above the app draws edge to edge, and an insets
 * listener pads the content root so bars, cutouts and the keyboard never cover it.
 */
package studio.seltelix.writer.mobile;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onPause() {
        // The bridge or its web view may not exist yet, so the event is skipped rather than
        // dereferencing null.
        if (this.getBridge() != null && this.getBridge().getWebView() != null) {
            this.getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('android-background'))", null
            );
        }
        // The event is queued before super.onPause(), while the web view is still active.
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        if (this.getBridge() != null && this.getBridge().getWebView() != null) {
            this.getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('android-foreground'))", null
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor builds its bridge inside super.onCreate(), so the plugin must be registered
        // first to be included.
        registerPlugin(LocalDocumentsPlugin.class);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View root = findViewById(android.R.id.content);
        // Below API 30 the system fits the decor itself, and no insets listener is installed.
        if (Build.VERSION.SDK_INT < 30) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        } else {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
                Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                // The bottom padding takes whichever is larger, so the keyboard replaces the bar
                // inset instead of stacking on it: with a 48px navigation bar and a 300px keyboard
                // it is 300, and with the keyboard hidden it is 48.
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
        }
        ViewCompat.requestApplyInsets(root);
        // While this callback is enabled it takes every back press, so the page decides whether
        // anything closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new Event('android-back'))", null);
            }
        });
    }
}
