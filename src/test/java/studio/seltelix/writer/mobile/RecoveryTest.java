/*
 * Robolectric tests of saveRecovery and loadRecovery against writing-recovery.json in the
 * activity's files folder. Saved content comes back unchanged, sits on disk as UTF-8 and leaves no
 * .pending file. A .bak file beside it wins on load and is removed afterwards.
 */
package studio.seltelix.writer.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Crash recovery through saveRecovery and loadRecovery. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private final Page page = new Page();
    private final File file = new File(page.activity.getFilesDir(), "writing-recovery.json");

    @Test
    public void savedContentComesBackAndIsStoredAsUtf8() throws Exception {
        String content = "{\"scene\":\"第一场 雨夜\"}";
        page.resolved("saveRecovery", new JSONObject().put("content", content));
        assertEquals(content, page.resolved("loadRecovery", new JSONObject()).getString("content"));
        assertArrayEquals(content.getBytes(UTF_8), Files.readAllBytes(file.toPath()));
        assertFalse(new File(file + ".pending").exists());
    }

    @Test
    public void nothingSavedLoadsEmptyAndLeftoverBackupWins() throws Exception {
        // Before any save, loadRecovery still resolves, only without a content key.
        assertFalse(page.resolved("loadRecovery", new JSONObject()).has("content"));
        page.resolved("saveRecovery", new JSONObject().put("content", "current"));
        // The backup is written after the save, so load has to prefer it over the newer current
        // file, and loading deletes it.
        Files.write(new File(file + ".bak").toPath(), "backup".getBytes(UTF_8));
        assertEquals("backup", page.resolved("loadRecovery", new JSONObject()).getString("content"));
        assertFalse(new File(file + ".bak").exists());
    }
}
