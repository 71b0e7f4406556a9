package com.renrirel.knownuggetssdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The video compressor task that chat and VideoUploadService run before uploading a video. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class BitmapCallbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    private BitmapCallback.CompressionListener recorder() {
        return new BitmapCallback.CompressionListener() {
            public void onCompressionPreExecute() { events.add("pre"); }
            public void onCompressionProgress() { }
            public void onCompressionPostExecuteSuccess(String path) { events.add(path); }
            public void onCompressionPostExecuteFailure() { events.add("failed"); }
        };
    }

    @Test
    public void writesTheVideoIntoTheOutputFolderAndReportsItsPath() throws Exception {
        File video = folder.newFile("in.mp4");
        byte[] bytes = new byte[200_000];
        bytes[123] = 7;
        Files.write(video.toPath(), bytes);
        File out = folder.newFolder("out");
        BitmapCallback compressor = new BitmapCallback();
        compressor.compress(null, recorder());
        compressor.executeOnExecutor(Runnable::run, video.getPath(), out.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pre", events.get(0));
        File written = new File(events.get(1));
        assertEquals(out, written.getParentFile());
        assertNotEquals(video, written);
        assertArrayEquals(bytes, Files.readAllBytes(written.toPath()));
    }

    @Test
    public void aMissingVideoFails() throws Exception {
        BitmapCallback compressor = new BitmapCallback();
        compressor.setCompressionListener(null, recorder());
        compressor.executeOnExecutor(Runnable::run, new File(folder.getRoot(), "none.mp4").getPath(), folder.getRoot().getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", events.get(events.size() - 1));
    }
}
