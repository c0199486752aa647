/*
 * Keeps one byte payload at a base path and replaces it in a crash-tolerant way. A write goes to a
 * ".pending" sibling, is fsynced and read back, renamed over the base, the directory is fsynced,
 * and the result is read and compared again. Before each read or write, a leftover ".bak" sibling
 * is renamed over the base. Both paths are capped at LIMIT.
 */
package studio.seltelix.writer.mobile;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

class RecoveryFile {
  private final File base;
  /**
   * 32 MiB, that is 33,554,432 bytes.
   */
  private static final int LIMIT = 32 * 1024 * 1024;
  RecoveryFile(File base) { this.base = base; }

  private void migrateBackup() throws IOException {
    // An existing backup takes precedence and overwrites the current base file.
    File backup = new File(base + ".bak");
    if (backup.exists()) replace(backup, base);
  }

  /**
   * Returns null when no file exists.
   */
  byte[] read() throws IOException { migrateBackup(); return base.exists() ? LocalDocumentsPlugin.readBounded(new FileInputStream(base), LIMIT) : null; }

  void write(byte[] bytes) throws IOException {
    // Oversized input is rejected before any file is touched.
    if (bytes.length > LIMIT) throw new IOException("恢复文件过大。");
    migrateBackup();
    File pending = new File(base + ".pending");
    try {
      writePending(pending, bytes);
      if (!Arrays.equals(bytes, LocalDocumentsPlugin.readBounded(new FileInputStream(pending), LIMIT))) throw new IOException("恢复副本校验失败。");
      // The directory fsync makes the rename itself durable, not just the file contents.
      replace(pending, base); syncDirectory(base.getParentFile());
      // This read() also runs migrateBackup, so the check covers what a later read would return.
      if (!Arrays.equals(bytes, read())) throw new IOException("恢复副本校验失败。");
    } finally { if (pending.isFile()) pending.delete(); }
  }
  /**
   * The data is synced before the stream closes so the rename never exposes unflushed bytes.
   */
  void writePending(File pending, byte[] bytes) throws IOException { try (FileOutputStream stream = new FileOutputStream(pending)) { stream.write(bytes); stream.getFD().sync(); } }
  void replace(File source, File target) throws IOException { try { Os.rename(source.getPath(), target.getPath()); } catch (ErrnoException e) { throw new IOException("无法提交恢复副本。", e); } }
  void syncDirectory(File directory) throws IOException {
    FileDescriptor fd = null;
    // Directories are opened read-only because fsync needs a descriptor, not write access.
    try { fd = Os.open(directory.getPath(), OsConstants.O_RDONLY, 0); Os.fsync(fd); }
    catch (ErrnoException e) { throw new IOException("恢复副本未能同步到存储。", e); }
    finally { if (fd != null) try { Os.close(fd); } catch (ErrnoException e) { throw new IOException("恢复存储未能关闭。", e); } }
  }
}
