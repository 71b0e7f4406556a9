/*
 * Static helpers for creating files, reading bytes and deleting media. Creation goes through
 * storageDir, which uses the app's external files folder of the given type. When external storage
 * is unavailable, it falls back to a folder of that name inside internal files. createFile then
 * adds a time stamp, and File.createTempFile adds a random part. Errors are logged through
 * LogHelper and turned into null or false instead of thrown, so every caller must check the
 * result.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the SDK's screens: camera and edited images, PDFs, and reading and deleting media.
 * Methods that create or read return null when the file system refuses.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** A new empty JPEG file for the camera, named after the screen (e.g. "New Task_20240305_140709_"). */
    public static File createImageFile(Context context, String screen) {
        // For example, screen "New Task" at 14:07:09 on 5 March 2024 gives New
        // Task_20240305_140709_ followed by a random number and .jpg.
        return createFile(context, Environment.DIRECTORY_PICTURES, screen, ".jpg");
    }

    /** A new empty JPEG file that the annotation screen writes its edited copy to. */
    public static File createEditImageFile(Context context, String screen) {
        // The _edited marker goes before the stamp, e.g. New Task_edited_20240305_140709_, so
        // edited copies are told apart from the camera originals.
        return createFile(context, Environment.DIRECTORY_PICTURES, screen + "_edited", ".jpg");
    }

    /** The file a PDF of that name is printed to; its folder exists. */
    public static File createPdfFile(Context context, String fileName) {
        File dir = storageDir(context, Environment.DIRECTORY_DOCUMENTS);
        // No file is created here; only the folder is made. A file of that name that already
        // exists is returned as it is.
        return new File(dir, fileName);
    }

    /** Writes a Base64 image to a new file in the cache folder. */
    public static File saveBase64Image(Context context, String base64) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below together
            // with the I/O errors.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // createTempFile adds a unique random part, so repeated saves never overwrite each
            // other.
            File file = File.createTempFile("image_", ".jpg", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file;
        } catch (IOException | IllegalArgumentException e) {
            LogHelper.logError("FileUtils", "saveBase64Image: " + e.getMessage());
            return null;
        }
    }

    public static byte[] readFileBytes(File file) {
        // A missing file throws FileNotFoundException, which is an IOException, so it also ends as
        // null.
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            LogHelper.logError("FileUtils", "readFileBytes: " + e.getMessage());
            return null;
        }
    }

    public static byte[] getBytesFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null for some providers; that case is treated as no data.
            return in == null ? null : readAll(in);
        } catch (IOException | SecurityException e) {
            LogHelper.logError("FileUtils", "getBytesFromUri: " + e.getMessage());
            return null;
        }
    }

    /** The MIME type of the media, e.g. "image/jpeg", from the content resolver or the extension. */
    public static String getMimeType(Context context, Uri uri) {
        // A content URI asks its provider for the type. Any other URI is guessed from the
        // extension in the URI text.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // getFileExtensionFromUrl gives no extension for names it cannot parse, such as names
        // containing spaces, and the lookup then yields null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /** The file system path of a file or media-store URI, or null when it has none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI carries its path itself. Any other URI is looked up in the media store's DATA
        // column.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider without the DATA column gives an index of -1, which maps to null.
                return column >= 0 ? cursor.getString(column) : null;
            }
        } catch (RuntimeException e) {
            LogHelper.logError("FileUtils", "getRealPathFromUri: " + e.getMessage());
        }
        return null;
    }

    public static boolean deleteFile(String path) {
        // A null path gives false, and so does a delete that fails.
        return path != null && new File(path).delete();
    }

    /** Deletes the file, if any, and says nothing when it cannot. */
    public static void deleteFilesSilently(File file) {
        // Null files and files that are already gone are skipped. Only a delete that fails is
        // logged, at debug level.
        if (file != null && file.exists() && !file.delete()) {
            LogHelper.logDebug("FileUtils", "could not delete " + file.getPath());
        }
    }

    public static void deleteFiles(Context context, File... files) {
        // Each file is handled on its own, so one failure does not stop the rest.
        for (File file : files) {
            deleteFilesSilently(file);
        }
    }

    /** Deletes a file URI's file, or a content URI's entry through the content resolver. */
    public static void deleteFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        // A URI without a scheme is treated as a plain file path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            deleteFilesSilently(new File(uri.getPath()));
            return;
        }
        try {
            // The content provider decides whether to delete. A refusal can throw
            // SecurityException, which is caught below.
            context.getContentResolver().delete(uri, null, null);
        } catch (RuntimeException e) {
            LogHelper.logError("FileUtils", "deleteFileFromUri: " + e.getMessage());
        }
    }

    private static File createFile(Context context, String type, String prefix, String suffix) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            // The stamp has only second precision. createTempFile's random part keeps two files
            // made in the same second distinct.
            return File.createTempFile(prefix + "_" + stamp + "_", suffix, storageDir(context, type));
        } catch (IOException e) {
            LogHelper.logError("FileUtils", "createFile: " + e.getMessage());
            return null;
        }
    }

    private static File storageDir(Context context, String type) {
        // getExternalFilesDir returns null when shared storage is not available. The fallback
        // keeps files in internal storage under the same type name.
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        // The result of mkdirs is not checked. It returns false when the folder already exists, as
        // well as when creation fails.
        dir.mkdirs();
        return dir;
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Only -1 ends the loop; a read of 0 bytes simply repeats.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The SDK's folder of that name on shared storage (e.g. "data"), where FormView keeps its
     * serialized responses; the folder exists. */
    public static File getStorageDir(String type) {
        // Unlike storageDir, this folder sits outside the app's own folders, under the root of
        // shared storage, and takes no Context.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/KnowNuggets/" + type);
        dir.mkdirs();
        return dir;
    }
}
