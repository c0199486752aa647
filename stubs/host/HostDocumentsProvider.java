/*
 * Stand-in for the host's storage provider under Robolectric; it is no part of the app. A small
 * DocumentsProvider over one folder, whose document ids are paths below that folder, with only what
 * the plugin's calls reach. The system's document picker is played by the tests.
 */
package host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "host.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE};
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private File root;

    @Override
    public boolean onCreate() {
        root = new File(getContext().getFilesDir(), "host-documents");
        return root.mkdirs() || root.isDirectory();
    }

    /** The folder that holds the documents. */
    public File root() { return root; }

    private File file(String documentId) { return new File(root, documentId); }

    @Override
    public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException(); }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                        : types.getOrDefault(documentId, "application/octet-stream"));
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // The cancellation signal is ignored here, whereas a DocumentsProvider may abort a slow
        // open through it.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String documentId = parentDocumentId + "/" + displayName;
        File file = file(documentId);
        try {
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile()))
                throw new FileNotFoundException("cannot create " + documentId);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        types.put(documentId, mimeType);
        return documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
        types.remove(documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }
}
