package studio.seltelix.writer.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts MainActivity as Android does and calls the LocalDocuments plugin the way the page does:
 * through the bridge's androidBridge interface, reading the answer that the bridge evaluates.
 */
final class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.getBridge().getWebView();
    private int calls;

    /** Posts a call and returns its callbackId without waiting for the answer. */
    String post(String method, JSONObject options) throws Exception {
        String id = "call" + ++calls;
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "LocalDocuments")
                .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Runs the main looper, and lets the plugin's threads run, until found gives a value. */
    private <T> T await(String what, Callable<T> found) throws Exception {
        for (int round = 0; round < 2000; round++) {
            T value = found.call();
            if (value != null) return value;
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("no " + what);
        return null;
    }

    /** The answer that the bridge gives the page for the call. */
    JSONObject answer(String id) throws Exception {
        return await("answer to " + id, () -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            return script != null && script.contains("\"callbackId\":\"" + id + "\"")
                    ? new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))) : null;
        });
    }

    /** The picker that the plugin starts, as the system would show it. */
    Intent picker() throws Exception {
        return await("picker", () -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
    }

    /** The user picks uri in the picker, or cancels it when uri is null. */
    void pick(Intent picker, Uri uri) {
        shadowOf(activity).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    JSONObject call(String method, JSONObject options) throws Exception {
        return answer(post(method, options));
    }

    /** The answer's data; fails when the call was refused. */
    JSONObject resolved(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        if (!answer.getBoolean("success")) fail(method + " refused: " + answer);
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** The message the call was refused with; fails when it was resolved. */
    String refused(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        if (answer.getBoolean("success")) fail(method + " resolved: " + answer);
        return answer.getJSONObject("error").getString("message");
    }
}
