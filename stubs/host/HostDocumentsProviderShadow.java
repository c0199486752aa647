/*
 * Part of the storage provider stand-in (the host's, no part of the app): a Robolectric shadow of
 * DocumentsProvider, registered in robolectric.properties. Robolectric's ContentResolver queries a
 * provider in the pre-Android-O form, which DocumentsProvider refuses; as the framework does on a
 * device, this hands the document URI to queryDocument.
 */
package host;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileNotFoundException;

@Implements(DocumentsProvider.class)
public class HostDocumentsProviderShadow {
    @RealObject private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return provider.queryDocument(DocumentsContract.getDocumentId(uri), projection);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
