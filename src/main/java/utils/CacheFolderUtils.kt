/*
 * folderSize works on any file or folder, summing files at every depth, e.g. 100 and 250 bytes in
 * nested folders give 350; emptyFolder always works on the given context's camera folder.
 */
package utils

import android.content.Context
import java.io.File

/**
 * Measures and empties the camera's cache folder (cacheDir/Camera).
 */
object CacheFolderUtils {

    const val EMPTIED = "Folder emptied successfully"

    /**
     * Bytes held by the files under [folder]; 0 when it does not exist.
     */
    @JvmStatic
    fun folderSize(folder: File): Long =
        if (folder.isDirectory) folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        else if (folder.isFile) folder.length() else 0L

    /**
     * Deletes what the camera folder holds and keeps the folder. Returns [EMPTIED], or a text
     * that says what failed.
     */
    @JvmStatic
    fun emptyFolder(context: Context): String {
        val folder = File(context.cacheDir, "Camera")
        if (!folder.exists()) return "Folder does not exist"
        val children = folder.listFiles() ?: return "Folder cannot be read"
        // Failures are collected rather than stopping the loop, so three stuck children give
        // "Failed to delete 3 file(s)".
        val failed = children.filterNot { it.deleteRecursively() }
        return if (failed.isEmpty()) EMPTIED else "Failed to delete ${failed.size} file(s)"
    }
}
