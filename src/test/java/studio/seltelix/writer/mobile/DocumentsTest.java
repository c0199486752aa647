/*
 * Robolectric tests of the LocalDocuments plugin's open, save and PNG-export calls, with the test
 * playing the system picker. Each call is posted through Page, and the test catches the picker
 * intent the plugin starts. It answers that intent with a document URI or a cancel, then reads
 * back the plugin's JSON answer. Documents are plain files under the stub provider's root folder,
 * so a test writes bytes there before a pick and reads the files afterwards to see what the plugin
 * wrote. start runs before each test and must create the provider before any URI of its authority
 * is resolved.
 */
package studio.seltelix.writer.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import host.HostDocumentsProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Open and save documents, PNG pages; the test plays the system's picker. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * The eight-byte PNG signature plus a first chunk length of 13: a header with no image behind
     * it, which writePngPage still accepts.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};
    private Page page;
    private File root;

    @Before
    public void start() {
        page = new Page();
        ProviderInfo info = new ProviderInfo();
        info.authority = HostDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // The provider gets the document-manager permission for reads and writes, and URI grants
        // on, before it is created.
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        // The root folder is kept so that tests can lay files down and read them back without
        // going through the provider.
        root = Robolectric.buildContentProvider(HostDocumentsProvider.class).create(info).get().root();
    }

    /**
     * Writes the bytes under root and returns a document URI whose id is the file name, which the
     * stub provider maps back to that same file.
     */
    private Uri document(String name, byte[] bytes) throws Exception {
        Files.write(new File(root, name).toPath(), bytes);
        return DocumentsContract.buildDocumentUri(HostDocumentsProvider.AUTHORITY, name);
    }

    /**
     * One full openDocument round: post, wait for the picker, pick uri, then wait for the whole
     * answer, including its success flag.
     */
    private JSONObject open(Uri uri) throws Exception {
        String id = page.post("openDocument", new JSONObject());
        page.pick(page.picker(), uri);
        return page.answer(id);
    }

    /** Picks the folder in choosePngFolder's tree picker and returns the token. */
    private String choosePngFolder(String folder) throws Exception {
        // The folder must be new, so that after the pick the export folder the plugin makes is its
        // only entry.
        assertTrue(new File(root, folder).mkdir());
        String id = page.post("choosePngFolder", new JSONObject());
        Intent picker = page.picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        page.pick(picker, DocumentsContract.buildTreeDocumentUri(HostDocumentsProvider.AUTHORITY, folder));
        return page.answer(id).getJSONObject("data").getString("token");
    }

    private static JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        // Pairs run name then value; an odd count throws when the last name has no value after it.
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /**
     * NO_WRAP keeps the base64 on one line, so the JSON string holds no newlines.
     */
    private static String base64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    @Test
    public void openDocumentReturnsNameAndBytes() throws Exception {
        // Non-ASCII text shows the bytes come back exactly as written, not re-encoded.
        byte[] script = "INT. 房间 - DAY\n".getBytes(UTF_8);
        String id = page.post("openDocument", new JSONObject());
        Intent picker = page.picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        page.pick(picker, document("scene.fountain", script));
        JSONObject data = page.answer(id).getJSONObject("data");
        assertFalse(data.getBoolean("canceled"));
        assertEquals("scene.fountain", data.getString("name"));
        assertArrayEquals(script, Base64.decode(data.getString("data"), Base64.DEFAULT));
    }

    @Test
    public void saveDocumentWritesExactlyTheBytesOverTheChosenFile() throws Exception {
        byte[] project = "{\"title\":\"短片\"}".getBytes(UTF_8);
        // The chosen file already holds 4096 zero bytes, far more than the project, so the final
        // comparison also proves that the save cuts the old content off instead of writing over
        // its start.
        Uri chosen = document("draft.ssproj", new byte[4096]);
        String id = page.post("saveDocument", options("name", "draft.ssproj", "data", base64(project), "mime", "application/json"));
        Intent picker = page.picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The picker carries the suggested name and the MIME type given in the options.
        assertEquals("draft.ssproj", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/json", picker.getType());
        page.pick(picker, chosen);
        assertFalse(page.answer(id).getJSONObject("data").getBoolean("canceled"));
        assertArrayEquals(project, Files.readAllBytes(new File(root, "draft.ssproj").toPath()));
    }

    @Test
    public void pngPagesGoToANewFolderUntilFinished() throws Exception {
        String token = choosePngFolder("exports");
        File[] folders = new File(root, "exports").listFiles();
        assertEquals(1, folders.length);
        // The plugin makes a fresh subfolder with the Screenplay-PNG- prefix inside the picked
        // folder, and pages are written there.
        assertTrue(folders[0].getName().startsWith("Screenplay-PNG-"));
        byte[] second = {(byte) 0x89, 'P', 'N', 'G', 2, 2, 2, 2};
        page.resolved("writePngPage", options("token", token, "name", "page-1.png", "data", base64(PNG)));
        page.resolved("writePngPage", options("token", token, "name", "page-2.png", "data", base64(second)));
        assertArrayEquals(PNG, Files.readAllBytes(new File(folders[0], "page-1.png").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(folders[0], "page-2.png").toPath()));
        // The page's document id is its path below the provider root, so the query reaches the
        // stub provider and returns the MIME type the plugin gave when creating the file.
        Uri page2 = DocumentsContract.buildDocumentUri(HostDocumentsProvider.AUTHORITY, "exports/" + folders[0].getName() + "/page-2.png");
        try (Cursor cursor = page.activity.getContentResolver().query(page2,
                new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("image/png", cursor.getString(0));
        }
        page.resolved("finishPngFolder", options("token", token));
        // Once finishPngFolder has run the token no longer works: a third page is refused and the
        // folder still holds only two files.
        page.refused("writePngPage", options("token", token, "name", "page-3.png", "data", base64(PNG)));
        assertEquals(2, folders[0].list().length);
    }

    @Test
    public void cancelledPickerReleasesAndOpenPickerRefusesAnother() throws Exception {
        String id = page.post("openDocument", new JSONObject());
        Intent picker = page.picker();
        // While the open picker is still waiting, a call that needs another picker is refused.
        page.refused("choosePngFolder", new JSONObject());
        // A null URI plays the user cancelling; the call still answers, with canceled set in its
        // data, and the freed picker lets saveDocument start its own below.
        page.pick(picker, null);
        assertTrue(page.answer(id).getJSONObject("data").getBoolean("canceled"));
        id = page.post("saveDocument", options("name", "a.txt", "data", base64(PNG)));
        page.pick(page.picker(), null);
        assertTrue(page.answer(id).getJSONObject("data").getBoolean("canceled"));
    }

    @Test
    public void openRefusesOtherTypesFalseWordAndOversize() throws Exception {
        // A .pdf name is refused even though the picker returned it.
        assertFalse(open(document("notes.pdf", PNG)).getBoolean("success"));
        // A .docx must be a zip holding both [Content_Types].xml and word/document.xml; lacking
        // either one is enough for a refusal.
        assertFalse(open(document("typed.docx", zip("word/document.xml"))).getBoolean("success"));
        assertFalse(open(document("untyped.docx", zip("[Content_Types].xml"))).getBoolean("success"));
        assertTrue(open(document("real.docx", zip("[Content_Types].xml", "word/document.xml"))).getBoolean("success"));
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.txt"), "rw")) {
            // setLength makes the file one byte over IMPORT_LIMIT without writing the bytes; the
            // refusal message must name the 20 MB limit.
            big.setLength(LocalDocumentsPlugin.IMPORT_LIMIT + 1);
        }
        JSONObject answer = open(DocumentsContract.buildDocumentUri(HostDocumentsProvider.AUTHORITY, "big.txt"));
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("20 MB"));
    }

    /**
     * An in-memory zip with one tiny XML entry per name, enough for a check that looks at entry
     * names.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("<x/>".getBytes(UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void saveRefusesBadNamesBeforeThePicker() throws Exception {
        // Empty, slash-holding and parent names must be refused with no pick at all, since refused
        // waits only for the answer.
        for (String name : new String[]{"", "dir/a.txt", ".."})
            page.refused("saveDocument", options("name", name, "data", base64(PNG)));
    }

    @Test
    public void badPagesAreRefusedAndLeaveNoFile() throws Exception {
        String token = choosePngFolder("out");
        // GIF bytes, and PNG bytes under a .jpg name, are both refused, and neither leaves any
        // file in the export folder.
        page.refused("writePngPage", options("token", token, "name", "page.png", "data", base64("GIF89a".getBytes(UTF_8))));
        page.refused("writePngPage", options("token", token, "name", "page.jpg", "data", base64(PNG)));
        assertEquals(0, new File(root, "out").listFiles()[0].list().length);
    }
}
