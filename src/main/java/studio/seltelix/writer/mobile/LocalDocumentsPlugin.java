/*
 * Capacitor plugin that connects the web layer to Android's document pickers and app storage. It
 * imports local files with size, extension and DOCX checks, saves exported bytes through a
 * create-document picker, and writes PNG pages into a fresh subfolder that a token identifies. It
 * also keeps a recovery copy in app-private storage and turns HTML into a PDF through an offscreen
 * WebView and the system print service. Picker operations share one busy flag, set by begin and
 * released by clearPending or fail, so only one runs at a time. Blocking work runs on
 * single-thread executors, so tasks on each executor run in the order they were submitted.
 */
package studio.seltelix.writer.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "LocalDocuments")
public class LocalDocumentsPlugin extends Plugin {
    /**
     * 20 MiB (20,971,520 bytes). Applies to the size a provider reports, to the bytes actually
     * read on import, and to .ssproj exports.
     */
    static final int IMPORT_LIMIT = 20 * 1024 * 1024;
    /**
     * 64 MiB (67,108,864 bytes), checked against the decoded export payload.
     */
    static final int EXPORT_LIMIT = 64 * 1024 * 1024;
    /**
     * Single worker thread, so picker results, PNG page writes and other queued tasks run one
     * after another in submission order; handleOnDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Held from a successful begin until clearPending runs. writePngPage and finishPngFolder do
     * not take it, so page writes can continue after folderChosen has released it.
     */
    private final AtomicBoolean pickerBusy = new AtomicBoolean(false);
    /**
     * Maps a random token to the created folder Uri. Both plugin calls and the io thread touch it,
     * so every access synchronizes on the map; only finishPngFolder removes entries.
     */
    private final Map<String, Uri> pngFolders = new HashMap<>();
    /**
     * Static, so recovery saves and loads from every plugin instance share one queue;
     * handleOnDestroy does not shut it down.
     */
    private static final ExecutorService recoveryIo = Executors.newSingleThreadExecutor();
    /**
     * Decoded export payload, held between saveDocument and the saved callback.
     */
    private byte[] pendingBytes;
    /**
     * When non-null, saved streams this file instead of pendingBytes, and clearPending deletes it.
     */
    private File pendingPdf;
    private String pendingMime;

    @Override
    protected void handleOnDestroy() {
        // shutdown lets tasks already queued finish but refuses new ones.
        io.shutdown();
        super.handleOnDestroy();
    }

    /**
     * Try-with-resources closes the stream on every path, including the null check. The total is
     * compared after each chunk, so exactly limit bytes are accepted and at most one 32 KiB chunk
     * past the limit is read before rejection. Because the limit is at most 64 MiB, the int total
     * cannot overflow.
     */
    static byte[] readBounded(InputStream raw, int limit) throws IOException {
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6\u3002");
            int total = 0;
            byte[] chunk = new byte[32 * 1024];
            for (int n; (n = input.read(chunk)) != -1;) {
                total += n;
                if (total > limit) throw new IOException("\u6587\u4ef6\u8d85\u8fc7\u5b89\u5168\u5927\u5c0f\u4e0a\u9650\u3002");
                output.write(chunk, 0, n);
            }
            return output.toByteArray();
        }
    }

    /**
     * Inflates every entry instead of trusting header sizes, so a small archive cannot expand past
     * 2000 entries, 16 MiB per entry or 48 MiB in total. Both word/document.xml and
     * [Content_Types].xml must be present, or the bytes are rejected as not a DOCX.
     */
    static void validateWord(byte[] bytes) throws IOException {
        boolean document = false;
        boolean types = false;
        int entries = 0;
        int total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[32 * 1024];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (++entries > 2000) throw new IOException("Word \u5305\u542b\u8fc7\u591a\u6587\u4ef6\u3002");
                document |= entry.getName().equals("word/document.xml");
                types |= entry.getName().equals("[Content_Types].xml");
                int entrySize = 0;
                // Reading the entry to its end is what measures its real uncompressed size.
                for (int n; (n = zip.read(buffer)) != -1;) {
                    entrySize += n;
                    total += n;
                    if (entrySize > 16 * 1024 * 1024 || total > 48 * 1024 * 1024)
                        throw new IOException("Word \u89e3\u538b\u5185\u5bb9\u8d85\u8fc7\u5b89\u5168\u4e0a\u9650\u3002");
                }
                zip.closeEntry();
            }
        }
        if (!document || !types) throw new IOException("\u4e0d\u662f\u6709\u6548\u7684 DOCX \u6587\u4ef6\u3002");
    }

    /**
     * Returns the value unchanged or throws. Rejects null, empty, over 160 characters, either
     * slash, "." or "..", and any control character. For example "a/b.pdf" fails, while "Draft
     * 2.pdf" passes.
     */
    static String safeFileName(String value) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 160 || value.contains("/")
                || value.contains("\\") || value.equals(".") || value.equals("..")
                || value.matches(".*[\\p{Cntrl}].*")) throw new IOException("\u6587\u4ef6\u540d\u65e0\u6548\u3002");
        return value;
    }

    /**
     * compareAndSet lets only one concurrent caller win. A loser is rejected without calling
     * clearPending, which would release the winner's flag. After a true result, every path must
     * end in clearPending or fail.
     */
    private boolean begin(PluginCall call) {
        if (!pickerBusy.compareAndSet(false, true)) {
            call.reject("\u5df2\u6709\u6587\u4ef6\u64cd\u4f5c\u6b63\u5728\u8fdb\u884c\u3002");
            return false;
        }
        return true;
    }

    /**
     * Releases the busy flag through clearPending before rejecting, and falls back to a generic
     * message when the exception carries none.
     */
    private void fail(PluginCall call, Exception error) {
        clearPending();
        call.reject(error.getMessage() == null ? "\u672c\u5730\u6587\u4ef6\u64cd\u4f5c\u5931\u8d25\u3002" : error.getMessage());
    }

    /**
     * The flag is released last, after the pending fields are dropped, so an operation that starts
     * next cannot have its fresh payload wiped.
     */
    private void clearPending() {
        pendingBytes = null;
        pendingMime = null;
        if (pendingPdf != null) {
            pendingPdf.delete();
            pendingPdf = null;
        }
        pickerBusy.set(false);
    }

    private JSObject canceled(boolean value) {
        JSObject result = new JSObject();
        result.put("canceled", value);
        return result;
    }

    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as streams;
     * EXTRA_LOCAL_ONLY asks for data already on the device.
     */
    private Intent localIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return intent;
    }

    @PluginMethod
    public void openDocument(PluginCall call) {
        if (!begin(call)) return;
        Intent intent = localIntent(Intent.ACTION_OPEN_DOCUMENT);
        // Accepts any type here; the extension filter is applied afterwards in opened.
        intent.setType("*/*");
        try { startActivityForResult(call, intent, "opened"); } catch (Exception error) { fail(call, error); }
    }

    @ActivityCallback
    private void opened(PluginCall call, ActivityResult result) {
        // With no call there is nothing to answer, but the busy flag must still be released.
        if (call == null) { clearPending(); return; }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                || result.getData().getData() == null) { clearPending(); call.resolve(canceled(true)); return; }
        Uri uri = result.getData().getData();
        // Querying and reading run on io so the callback thread is not blocked.
        io.execute(() -> {
            try {
                // Used when the provider returns no row; it ends in .txt, so it passes the
                // extension check.
                String name = "document.txt";
                try (Cursor cursor = getContext().getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(0);
                        // SIZE may be null when the provider doesn't know it; then only
                        // readBounded enforces the limit.
                        if (!cursor.isNull(1) && cursor.getLong(1) > IMPORT_LIMIT)
                            throw new IOException("\u79fb\u52a8\u7aef\u5bfc\u5165\u6587\u4ef6\u4e0d\u80fd\u8d85\u8fc7 20 MB\u3002");
                    }
                }
                // Lowercasing makes the check case-insensitive: "Script.FDX" becomes "script.fdx"
                // and matches.
                String lower = name.toLowerCase(Locale.ROOT);
                if (!lower.matches(".*\\.(ssproj|fdx|docx|txt|fountain|md|markdown|srt)$"))
                    throw new IOException("\u8bf7\u9009\u62e9 SSProj\u3001FDX\u3001DOCX\u3001TXT \u6216 Fountain \u6587\u4ef6\u3002");
                byte[] bytes = readBounded(getContext().getContentResolver().openInputStream(uri), IMPORT_LIMIT);
                if (lower.endsWith(".docx")) validateWord(bytes);
                JSObject out = canceled(false);
                out.put("name", name);
                out.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                // Released before resolve so the web side can start the next operation as soon as
                // it is answered.
                clearPending();
                call.resolve(out);
            } catch (Exception error) { fail(call, error); }
        });
    }

    @PluginMethod
    public void saveDocument(PluginCall call) {
        if (!begin(call)) return;
        try {
            String name = safeFileName(call.getString("name"));
            String encoded = call.getString("data", "");
            // Upper bound on the base64 text length before decoding
            if (encoded.length() > 89478489L) throw new IOException("\u5bfc\u51fa\u6587\u4ef6\u8fc7\u5927\u3002");
            pendingBytes = Base64.decode(encoded, Base64.DEFAULT);
            pendingMime = call.getString("mime", "application/octet-stream");
            // Order of checks: text length, then decoded size, then the stricter project cap. For
            // example, a 30 MiB .pdf is allowed, but a 30 MiB .ssproj is rejected.
            if (pendingBytes.length > EXPORT_LIMIT) throw new IOException("\u5bfc\u51fa\u6587\u4ef6\u8fc7\u5927\u3002");
            if (name.endsWith(".ssproj") && pendingBytes.length > IMPORT_LIMIT)
                throw new IOException("\u6b64\u9879\u76ee\u8d85\u8fc7\u79fb\u52a8\u7aef 20 MB \u9650\u5236\uff0c\u8bf7\u5728\u684c\u9762\u7248\u4fdd\u5b58\u3002");
            createOutput(call, name, pendingMime);
        } catch (Exception error) { fail(call, error); }
    }

    /**
     * EXTRA_TITLE only suggests the name; the user can change it. A launch failure propagates to
     * saveDocument's catch, which releases the flag.
     */
    private void createOutput(PluginCall call, String name, String mime) {
        Intent intent = localIntent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(call, intent, "saved");
    }

    @ActivityCallback
    private void saved(PluginCall call, ActivityResult result) {
        if (call == null) { clearPending(); return; }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                || result.getData().getData() == null) { clearPending(); call.resolve(canceled(true)); return; }
        Uri uri = result.getData().getData();
        // The pending fields are copied before queueing, so the io task uses the values present
        // when the picker returned.
        byte[] bytes = pendingBytes;
        File pdf = pendingPdf;
        io.execute(() -> {
            // Mode "wt" truncates, so choosing an existing file replaces its content rather than
            // overwriting a prefix.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("\u65e0\u6cd5\u5199\u5165\u6240\u9009\u4f4d\u7f6e\u3002");
                if (pdf != null) try (InputStream input = new FileInputStream(pdf)) {
                    byte[] chunk = new byte[32 * 1024];
                    for (int n; (n = input.read(chunk)) != -1;) output.write(chunk, 0, n);
                } else if (bytes != null) output.write(bytes);
                else throw new IOException("\u5bfc\u51fa\u5185\u5bb9\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u8bd5\u3002");
                output.flush();
            } catch (Exception error) {
                // A failed write deletes the partly written target; any failure of the delete
                // itself is ignored so the original error is still reported.
                try { DocumentsContract.deleteDocument(getContext().getContentResolver(), uri); } catch (Exception ignored) {}
                fail(call, error);
                return;
            }
            // Runs only after the stream has closed, so the data is handed off before the call
            // resolves.
            clearPending();
            call.resolve(canceled(false));
        });
    }

    @PluginMethod
    public void choosePngFolder(PluginCall call) {
        if (!begin(call)) return;
        // Directory picker, so there is no CATEGORY_OPENABLE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try { startActivityForResult(call, intent, "folderChosen"); } catch (Exception error) { fail(call, error); }
    }

    @ActivityCallback
    private void folderChosen(PluginCall call, ActivityResult result) {
        if (call == null) { clearPending(); return; }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                || result.getData().getData() == null) { clearPending(); call.resolve(canceled(true)); return; }
        Uri tree = result.getData().getData();
        io.execute(() -> {
            try {
                // A tree Uri must be turned into the document Uri of its root before a child can
                // be created under it.
                Uri folderDocument = DocumentsContract.buildDocumentUriUsingTree(tree,
                        DocumentsContract.getTreeDocumentId(tree));
                Uri created = DocumentsContract.createDocument(getContext().getContentResolver(), folderDocument,
                        DocumentsContract.Document.MIME_TYPE_DIR, "Screenplay-PNG-" + System.currentTimeMillis());
                if (created == null) throw new IOException("\u65e0\u6cd5\u521b\u5efa\u56fe\u7247\u6587\u4ef6\u5939\u3002");
                // The web side refers to the folder only through this random token, never the Uri.
                String token = UUID.randomUUID().toString();
                synchronized (pngFolders) { pngFolders.put(token, created); }
                JSObject out = canceled(false);
                out.put("token", token);
                clearPending();
                call.resolve(out);
            } catch (Exception error) { fail(call, error); }
        });
    }

    @PluginMethod
    public void writePngPage(PluginCall call) {
        // Does not call begin. Queued on io, pages are written in call order and after the
        // folderChosen task that made the folder.
        io.execute(() -> {
            Uri file = null;
            try {
                Uri folder;
                synchronized (pngFolders) { folder = pngFolders.get(call.getString("token")); }
                if (folder == null) throw new IOException("\u56fe\u7247\u5bfc\u51fa\u64cd\u4f5c\u5df2\u5931\u6548\u3002");
                String name = safeFileName(call.getString("name"));
                String encoded = call.getString("data", "");
                // endsWith is case-sensitive, so "page.PNG" is rejected.
                if (!name.endsWith(".png") || encoded.length() > 89478489L)
                    throw new IOException("\u56fe\u7247\u65e0\u6548\u6216\u8fc7\u5927\u3002");
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                // PNG signature starts with 0x89 'P' 'N' 'G'
                if (bytes.length < 8 || bytes[0] != (byte)0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G')
                    throw new IOException("\u4e0d\u662f\u6709\u6548\u7684 PNG \u56fe\u7247\u3002");
                file = DocumentsContract.createDocument(getContext().getContentResolver(), folder, "image/png", name);
                if (file == null) throw new IOException("\u65e0\u6cd5\u521b\u5efa\u56fe\u7247\u3002");
                try (OutputStream output = getContext().getContentResolver().openOutputStream(file, "wt")) {
                    if (output == null) throw new IOException("\u65e0\u6cd5\u5199\u5165\u56fe\u7247\u3002");
                    output.write(bytes);
                    output.flush();
                }
                call.resolve();
            } catch (Exception error) {
                // A failure removes the half-written image and rejects directly, leaving the busy
                // flag untouched.
                if (file != null) try { DocumentsContract.deleteDocument(getContext().getContentResolver(), file); } catch (Exception ignored) {}
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void finishPngFolder(PluginCall call) {
        // Later writes with this token fail with the expired-operation error; an unknown token is
        // a no-op.
        synchronized (pngFolders) { pngFolders.remove(call.getString("token")); }
        call.resolve();
    }

    @PluginMethod
    public void saveRecovery(PluginCall call) {
        // Read before queueing, so the task writes the content present when the call arrived.
        String content = call.getString("content", "");
        recoveryIo.execute(() -> {
            try {
                new RecoveryFile(new File(getContext().getFilesDir(), "writing-recovery.json"))
                        .write(content.getBytes(StandardCharsets.UTF_8));
                call.resolve();
            } catch (Exception error) {
                // Any failure collapses into one fixed message.
                call.reject("\u6062\u590d\u526f\u672c\u672a\u80fd\u5199\u5165\uff1b\u53ef\u80fd\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\u3002\u8bf7\u91ca\u653e\u7a7a\u95f4\u6216\u5bfc\u51fa\u9879\u76ee\u5907\u4efd\u3002");
            }
        });
    }

    @PluginMethod
    public void loadRecovery(PluginCall call) {
        // Shares recoveryIo with saveRecovery, so a load issued after a save runs after that save.
        recoveryIo.execute(() -> {
            try {
                byte[] bytes = new RecoveryFile(
                        new File(getContext().getFilesDir(), "writing-recovery.json")).read();
                JSObject result = new JSObject();
                // Leaves content out when read returns null, so the web side can tell an absent
                // copy from an empty one.
                if (bytes != null) result.put("content", new String(bytes, StandardCharsets.UTF_8));
                call.resolve(result);
            } catch (Exception error) {
                call.reject("\u65e0\u6cd5\u8bfb\u53d6\u6062\u590d\u526f\u672c\u3002\u672c\u5730\u9879\u76ee\u5e93\u4ecd\u4fdd\u7559\u3002");
            }
        });
    }

    @PluginMethod
    public void runtimeInfo(PluginCall call) {
        JSObject result = new JSObject();
        result.put("platform", "android");
        result.put("systemVersion", Build.VERSION.RELEASE);
        call.resolve(result);
    }

    @PluginMethod
    public void backgroundApp(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Passing true moves the task back even when this activity is not the task root.
            getActivity().moveTaskToBack(true);
            call.resolve();
        });
    }

    @PluginMethod
    public void exportPdf(PluginCall call) {
        if (!begin(call)) return;
        // Name and HTML size (at most 24M chars) are checked before switching threads; the WebView
        // is then created on the UI thread.
        try {
            String name = safeFileName(call.getString("name"));
            String html = call.getString("html", "");
            if (!name.endsWith(".pdf") || html.length() > 24 * 1024 * 1024)
                throw new IOException("PDF \u5185\u5bb9\u8fc7\u5927\u6216\u6587\u4ef6\u540d\u65e0\u6548\u3002");
            getActivity().runOnUiThread(() -> renderPdf(call, name, html));
        } catch (Exception error) { fail(call, error); }
    }

    /**
     * Lays out an offscreen 816x1056 view, which is 8.5x11 inches at 96 px per inch. The finished
     * flag ensures only one of timeout, success or error completes the call, and started ensures
     * polling is scheduled once even if onPageFinished fires again.
     */
    private void renderPdf(PluginCall call, String name, String html) {
        WebView web = new WebView(getContext());
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.layout(0, 0, 816, 1056);
        Handler main = new Handler(Looper.getMainLooper());
        AtomicBoolean finished = new AtomicBoolean(false);
        AtomicBoolean started = new AtomicBoolean(false);
        CancellationSignal signal = new CancellationSignal();
        // Fires after 90 s, or early from the poll; it destroys the WebView and fails the call,
        // which releases the busy flag.
        Runnable timeout = () -> {
            if (finished.compareAndSet(false, true)) {
                signal.cancel();
                web.destroy();
                fail(call, new IOException("PDF \u6392\u7248\u8d85\u65f6\uff0c\u8bf7\u62c6\u5206\u5267\u672c\u540e\u91cd\u8bd5\u3002"));
            }
        };
        main.postDelayed(timeout, 90_000);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                if (request.isForMainFrame() && "https".equals(uri.getScheme())
                        && "localhost".equals(uri.getHost())
                        && "/__screenplay_print__.html".equals(path)) {
                    return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                }
                if ("data".equals(uri.getScheme()) && uri.toString().startsWith("data:font/"))
                    return null;
                // Rejecting ".." and backslashes keeps the asset path from leaving the public
                // folder.
                if ("https".equals(uri.getScheme()) && "localhost".equals(uri.getHost())
                        && path != null && path.startsWith("/assets/")
                        && !path.contains("..") && !path.contains("\\")) {
                    try {
                        String mime = path.endsWith(".otf") ? "font/otf"
                                : path.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
                        return new WebResourceResponse(mime, null,
                                getContext().getAssets().open("public" + path));
                    } catch (IOException ignored) {}
                }
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null,
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Polls every 250 ms. After 160 failed checks (about 40 s plus the first 100 ms
                // delay) it runs the timeout. The page is ready when a script line exists, at
                // least six fonts are registered and loaded, and the CJK face is available.
                if (!started.compareAndSet(false, true)) return;
                // Poll until the script pages and fonts are ready before printing
                Runnable poll = new Runnable() {
                    int attempts = 0;
                    @Override public void run() {
                        if (finished.get()) return;
                        view.evaluateJavascript("!!document.querySelector('.page .script-line') && document.fonts.size >= 6 && document.fonts.status === 'loaded' && document.fonts.check('12px \"Screenplay CJK\"')",
                                value -> {
                            if (finished.get()) return;
                            if (!"true".equals(value)) {
                                if (++attempts > 160) { timeout.run(); return; }
                                main.postDelayed(this, 250);
                                return;
                            }
                            try {
                                // The wrapper forwards every call and destroys the WebView only in
                                // onFinish. The print system reads from the WebView until then, so
                                // the success path does not destroy it.
                                PrintDocumentAdapter inner = view.createPrintDocumentAdapter(name);
                                // The a4 flag picks ISO A4, otherwise US Letter, at 300 dpi with
                                // no minimum margins.
                                PrintAttributes attrs = new PrintAttributes.Builder()
                                        .setMediaSize(Boolean.TRUE.equals(call.getBoolean("a4"))
                                                ? PrintAttributes.MediaSize.ISO_A4 : PrintAttributes.MediaSize.NA_LETTER)
                                        .setResolution(new PrintAttributes.Resolution("screenplay", "Screenplay", 300, 300))
                                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                                PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                                    @Override public void onStart() { inner.onStart(); }
                                    @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                            CancellationSignal cancellation, LayoutResultCallback callback, Bundle extras) {
                                        inner.onLayout(oldAttributes, newAttributes, cancellation, callback, extras);
                                    }
                                    @Override public void onWrite(PageRange[] ranges,
                                            ParcelFileDescriptor destination, CancellationSignal cancellation,
                                            WriteResultCallback callback) {
                                        inner.onWrite(ranges, destination, cancellation, callback);
                                    }
                                    @Override public void onFinish() { inner.onFinish(); web.destroy(); }
                                };
                                PrintManager manager = (PrintManager) getActivity()
                                        .getSystemService(Activity.PRINT_SERVICE);
                                if (manager == null) throw new IOException("\u6b64\u8bbe\u5907\u6ca1\u6709\u7cfb\u7edf\u6253\u5370\u670d\u52a1\uff0c\u65e0\u6cd5\u53e6\u5b58 PDF\u3002");
                                manager.print(name, adapter, attrs);
                                // Marking finished disarms any pending poll or timeout. The busy
                                // flag is released while the print dialog is still open, because
                                // the system dialog saves the PDF, not saved.
                                finished.set(true);
                                main.removeCallbacks(timeout);
                                clearPending();
                                JSObject out = canceled(false);
                                out.put("openedPrintDialog", true);
                                call.resolve(out);
                            } catch (Exception error) {
                                // compareAndSet keeps an error that races the timeout from
                                // rejecting the call a second time.
                                if (finished.compareAndSet(false, true)) {
                                    main.removeCallbacks(timeout);
                                    web.destroy();
                                    fail(call, error);
                                }
                            }
                        });
                    }
                };
                main.postDelayed(poll, 100);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        web.loadUrl("https://localhost/__screenplay_print__.html");
    }
}
