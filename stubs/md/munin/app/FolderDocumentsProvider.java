package md.munin.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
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
import org.robolectric.Robolectric;

/** Stand-in for the system's documents provider that the folder picker's folders come from on a
 * device: the files of one local folder, behind the documents URIs and calls that SafVaultPlugin's
 * DocumentFile reaches. A document's id is "root" followed by its path under the folder. */
public class FolderDocumentsProvider extends ContentProvider {
  private static File top;

  /** Registers the provider with Robolectric over folder; gives the tree URI that the picker answers. */
  static Uri register(File folder) {
    top = folder;
    ProviderInfo info = new ProviderInfo();
    info.authority = "md.munin.app.stub.documents";
    Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    return DocumentsContract.buildTreeDocumentUri(info.authority, "root");
  }

  private static File file(Uri uri) {
    return new File(top, DocumentsContract.getDocumentId(uri).substring(4));
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    String id = DocumentsContract.getDocumentId(uri);
    if (!"children".equals(uri.getLastPathSegment())) return add(cursor, id);
    for (String name : file(uri).list()) add(cursor, id + "/" + name);
    return cursor;
  }

  private static MatrixCursor add(MatrixCursor cursor, String id) {
    File f = new File(top, id.substring(4));
    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
        .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    return cursor;
  }

  /** DocumentsContract's createDocument and deleteDocument. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
    File f = file(uri);
    if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
      if (!delete(f)) throw new IllegalStateException("cannot delete " + f);
      return null;
    }
    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
    File child = new File(f, name);
    boolean made;
    try {
      made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? child.mkdir() : child.createNewFile();
    } catch (IOException e) {
      made = false;
    }
    if (!made) throw new IllegalStateException("cannot create " + child);
    Bundle out = new Bundle();
    out.putParcelable(DocumentsContract.EXTRA_URI,
        DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getDocumentId(uri) + "/" + name));
    return out;
  }

  private static boolean delete(File f) {
    File[] children = f.listFiles();
    if (children != null) for (File child : children) delete(child);
    return f.delete();
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
