/*
 * Stand-in for the host's libcore under Robolectric; it is no part of the app. A shadow of
 * android.system.Os, registered in robolectric.properties, with a small working replacement of just
 * the calls that RecoveryFile makes: rename, open (read-only, a directory too), fsync and close.
 * A failure becomes an ErrnoException.
 */
package host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Os.class)
public class HostOs {
    /** The channel that each descriptor handed out by open stands for. */
    private static final Map<FileDescriptor, FileChannel> OPEN = new ConcurrentHashMap<>();

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        try {
            FileDescriptor fd = new FileDescriptor();
            OPEN.put(fd, FileChannel.open(Paths.get(path)));
            return fd;
        } catch (IOException e) {
            throw new ErrnoException("open", OsConstants.ENOENT, e);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        try {
            channel(fd, "fsync").force(true);
        } catch (IOException e) {
            throw new ErrnoException("fsync", OsConstants.EIO, e);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        try {
            channel(fd, "close").close();
            OPEN.remove(fd);
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO, e);
        }
    }

    private static FileChannel channel(FileDescriptor fd, String call) throws ErrnoException {
        FileChannel channel = OPEN.get(fd);
        if (channel == null) throw new ErrnoException(call, OsConstants.EBADF);
        return channel;
    }
}
