// Stand-in for androidx.core's FileProvider, served only as an .aar that a Maven build can't
// compile against: gives and serves content uris for the files under the external-path roots
// that the provider's android.support.FILE_PROVIDER_PATHS (res/xml/rutas.xml) names.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val raiz = raices(context!!, uri.authority!!)[uri.pathSegments.first()] ?: throw FileNotFoundException(uri.toString())
        val f = File(raiz, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!f.path.startsWith(raiz.path + "/")) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Always video/mp4 in this stub, unlike androidx's FileProvider, which takes the type from the
     * file's extension.
     */
    override fun getType(uri: Uri) = "video/mp4"
    /**
     * Gives no cursor here, while androidx's FileProvider answers display-name and size queries.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val ruta = file.canonicalPath
            for ((nombre, raiz) in raices(context, authority)) if (ruta.startsWith(raiz.path + "/"))
                return Uri.Builder().scheme("content").authority(authority).appendPath(nombre)
                    .appendEncodedPath(Uri.encode(ruta.substring(raiz.path.length + 1), "/")).build()
            throw IllegalArgumentException("Failed to find configured root that contains $ruta")
        }

        private fun raices(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val raices = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT)
                // Only external-path roots are read here; androidx's FileProvider also knows
                // files-path, cache-path and others.
                if (xml.eventType == XmlPullParser.START_TAG && xml.name == "external-path")
                    raices[xml.getAttributeValue(null, "name")] =
                        File(Environment.getExternalStorageDirectory(), xml.getAttributeValue(null, "path") ?: "").canonicalFile
            return raices
        }
    }
}
