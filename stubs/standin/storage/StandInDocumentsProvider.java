/*
 * Stand-in for the device's storage documents provider (the system app behind the folder picker,
 * authority com.android.externalstorage.documents): serves one folder of this machine as a document
 * tree through the DocumentsContract protocol (tree/document/children queries, the create and
 * delete calls, opening a document), so that the app's DocumentFile calls run. Document ids are
 * "<root id>" for the folder itself and "<root id>/<relative path>" below it. A plain
 * ContentProvider, because Robolectric's content resolver queries in the form that
 * DocumentsProvider refuses. A test registers it under that authority and sets its folder.
 */
package standin.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves one local folder (root_dir, set by the test) to the app's DocumentFile code.
 */
public class StandInDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static String root_id = "primary:Movies";
    public static File root_dir;

    static final String[] DOC_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    static String doc_id(Uri uri) {
        List<String> seg = uri.getPathSegments();
        return seg.size() >= 4 ? seg.get(3) : seg.get(1);
    }

    static File file_of(String id) throws FileNotFoundException {
        if (id.equals(root_id)) return root_dir;
        if (!id.startsWith(root_id + "/")) throw new FileNotFoundException(id);
        return new File(root_dir, id.substring(root_id.length() + 1));
    }

    static String id_of(File f) {
        if (f.equals(root_dir)) return root_id;
        return root_id + "/" + root_dir.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
    }

    static String mime_of(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        // Only .jpg gets its own type and everything else is reported as video/mp4, whereas the
        // real provider looks the type up by extension and falls back to application/octet-stream.
        return f.getName().toLowerCase().endsWith(".jpg") ? "image/jpeg" : "video/mp4";
    }

    static void add_row(MatrixCursor c, File f) {
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id_of(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, mime_of(f)).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        try {
            File f = file_of(doc_id(uri));
            if ("children".equals(uri.getLastPathSegment())) {
                File[] files = f.listFiles();
                if (files != null) for (File child : files) add_row(c, child);
            } else if (f.exists()) {
                add_row(c, f);
            }
        } catch (FileNotFoundException e) {
        }
        return c;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        try {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File f = file_of(doc_id(uri));
            if ("android:createDocument".equals(method)) {
                // An existing name is reused and the results of mkdirs and createNewFile are
                // ignored, whereas the real provider picks a unique name and fails when nothing
                // was made.
                File made = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))) made.mkdirs();
                else made.createNewFile();
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id_of(made)));
            } else if ("android:deleteDocument".equals(method)) {
                // File.delete refuses a non-empty folder, whereas the real provider deletes its
                // contents first.
                if (!f.delete()) throw new IllegalStateException("not deleted: " + f);
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file_of(doc_id(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mime_of(file_of(doc_id(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
