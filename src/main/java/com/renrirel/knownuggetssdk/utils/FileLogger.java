/*
 * Appends timestamped lines to a text file in external storage, gated by Helper.gcpKey.
 * "START_LOG" enables writing, "SEND_LOG" reads the file's bytes, and any other value does
 * nothing. The write that creates the file also schedules its deletion through a static Handler,
 * so each file lasts only a short time. Logging to a named file is passed on to NamedFileLogger.
 */
package com.renrirel.knownuggetssdk.utils;

import android.os.Environment;
import android.os.Handler;

import com.renrirel.knownuggetssdk.Helper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class FileLogger {


    private static String logFileName = "KN_LOGS";
    /**
     * Created when the class loads, so the no-argument constructor binds it to the Looper of the
     * thread that first uses FileLogger.
     */
    final static android.os.Handler handler = new android.os.Handler();
    static boolean isStorageReadable;
    static boolean isStorageWritable;
    /**
     * Read once when the class loads; every check in writeLog compares against this saved value.
     */
    static String storageState = Environment.getExternalStorageState();
    static File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/KnowNuggets/LOGS/" + logFileName + ".txt");
    /**
     * Each entry starts with the local time as year-month-day then hours:minutes:seconds in
     * 24-hour form.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Appends the message to the named log file (see NamedFileLogger). */
    public static void log(android.content.Context context, String message, String fileName) {
        NamedFileLogger.writeLog(message, fileName, context);
    }

    /**
     * Both paths are rebuilt on each call, and the local logFile shadows the static field that
     * holds the same path.
     */
    public static void writeLog(String message) {


        File logs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/KnowNuggets/LOGS");
        final File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/KnowNuggets/LOGS/" + logFileName + ".txt");

        // The constant comes first in these comparisons, so a null gcpKey matches neither branch
        // and nothing happens.
        if ("SEND_LOG".equals(Helper.gcpKey)) {
            if (logFile.exists())
                readFileBytes(logFile.getPath().toString());
        } else if ("START_LOG".equals(Helper.gcpKey)) {
            //GET STATUS
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                //external storage available for read/write
                isStorageWritable = true;
                isStorageReadable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                //external storage availabe only for read operation
                isStorageReadable = true;
                isStorageWritable = false;
            } else {
                //not available
                isStorageWritable = false;
                isStorageReadable = false;
            }
            // Only a read-write mount leads to creating the directory and writing; a read-only or
            // missing state skips both.
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                if (!logs.exists()) {
                    //create dir if not exists
                    LogInstrumentation.d("Dir created ", "Dir created ");
                    logs.mkdirs();
                }

                if (!logFile.exists()) {
                    try {
                        LogInstrumentation.d("File created ", "File created ");
                        logFile.createNewFile();
                        // The delayed task deletes the static logFile, which has the same path as
                        // the file just created. A later write then creates a fresh file and
                        // schedules another deletion.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (FileLogger.logFile.exists())
                                    FileLogger.logFile.delete();
                            }
                        }, 600000);
                        //File will be deleted after 10 minutes
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // The writer opens in append mode, so earlier entries stay; a failed write is
                    // printed and that entry is lost.
                    BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
                    String log = (dateFormat.format(new Date())) + "  :  " + (message);
                    // Each entry ends with CRLF followed by the platform line separator, which
                    // leaves a blank line between entries.
                    bw.write(log + "\r\n");
                    bw.newLine();
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Sizes the buffer from the file length and fills it with one read; the stream is closed in
     * finally whether or not the read succeeds.
     */
    private static byte[] readFileBytes(String path) {
        byte[] fileBytes = null;
        FileInputStream fileInputStream = null;
        try {
            File file = new File(path);
            fileBytes = new byte[(int) file.length()];
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(fileBytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileBytes;
    }
}
