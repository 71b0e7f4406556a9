package com.logentries.logger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the Logentries Android logger (a remote log service; no such package is served).
 * createInstance makes a new logger for the given context on each call; log appends each line to
 * the file remote-log.txt in that app's files folder, where the service would have received it.
 * The network, SSL and data-hub settings are accepted and not used.
 */
public class AndroidLogger {
    private static AndroidLogger instance;
    private final File file;

    private AndroidLogger(File file) {
        this.file = file;
    }

    public static synchronized AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
                                                            boolean isUsingDataHub, String dataHubAddr, int dataHubPort,
                                                            String token, boolean logHostName) throws IOException {
        instance = new AndroidLogger(new File(context.getFilesDir(), "remote-log.txt"));
        return instance;
    }

    public synchronized void log(String message) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(message + "\n");
        } catch (IOException ignored) {
            // A log line that cannot be written is dropped, as a failed send would be.
        }
    }
}
