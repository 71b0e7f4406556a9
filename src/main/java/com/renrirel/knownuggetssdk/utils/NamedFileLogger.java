package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends diagnostic lines to named text files: writeLogFile / writeLog into the shared
 * KnowNuggets log folder on external storage, writeLogToDocuments into the app's own documents
 * folder. A file that cannot be written is skipped; logging never fails the caller.
 */
public abstract class NamedFileLogger {

    static File logFolder() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/KnowNuggets/LOGS");
    }

    public static void writeLogFile(String message, String fileName) {
        append(logFolder(), fileName, message);
    }

    public static void writeLog(String message, String fileName) {
        writeLogFile(message, fileName);
    }

    public static void writeLog(String message, String fileName, Context context) {
        writeLogFile(message, fileName);
    }

    public static void writeLogToDocuments(String message, String fileName, Context context) {
        if (context != null) {
            append(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName, message);
        }
    }

    static void append(File folder, String fileName, String message) {
        if (folder == null) {
            return;
        }
        try {
            folder.mkdirs();
            FileWriter writer = new FileWriter(new File(folder, fileName), true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()) + " : " + message + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
