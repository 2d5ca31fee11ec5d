/*
 * Serves one local folder to DocumentFile: query answers only id, name, type, size and modified,
 * and call treats every method but delete as a create, whereas a real documents provider also
 * reports flags and handles more methods.
 */
package md.munin.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

/** Stand-in for the system's documents provider behind the folder picker: one local folder, through
 * what DocumentFile calls. A document's id is "root" and its path in the folder. */
class FolderDocumentsProvider : ContentProvider() {
  companion object {
    private lateinit var top: File

    /** Registers the provider over folder; gives the tree URI that the picker answers. */
    fun register(folder: File): Uri {
      top = folder
      val info = ProviderInfo().apply { authority = "md.munin.app.stub.documents" }
      Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
      return DocumentsContract.buildTreeDocumentUri(info.authority, "root")
    }

    private fun file(id: String) = File(top, id.substring(4))
  }

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(projection).apply {
      val id = DocumentsContract.getDocumentId(uri)
      val ids = if (uri.lastPathSegment == "children") file(id).list()!!.map { "$id/$it" } else listOf(id)
      for (child in ids) {
        val f = file(child)
        newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, f.name)
          .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
          .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
      }
    }

  // DocumentsContract's createDocument and deleteDocument.
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    val uri = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
    val id = DocumentsContract.getDocumentId(uri)
    if (method == DocumentsContract.METHOD_DELETE_DOCUMENT) {
      check(file(id).deleteRecursively()) { "cannot delete $id" }
      return null
    }
    val child = "$id/${extras.getString(Document.COLUMN_DISPLAY_NAME)}"
    val dir = extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR
    check(if (dir) file(child).mkdir() else file(child).createNewFile()) { "cannot create $child" }
    return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, child)) }
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

  /**
   * Always null here, whereas a real documents provider answers with the document's MIME type.
   */
  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
