package app.util2

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** A native library found in an APK: the still open [zipFile] and its [entry]. */
class ApkLibraryMatch(val kind: Int) {
    var zipFile: ZipFile? = null
    var entry: ZipEntry? = null
}
