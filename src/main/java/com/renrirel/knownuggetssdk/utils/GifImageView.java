package com.renrirel.knownuggetssdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays an animated GIF from a URL (http(s), file: or content:), fitted and centred in the view.
 * The bytes are read off the main thread; a GIF that cannot be read leaves the view empty.
 */
public class GifImageView extends AppCompatImageView {

    private Movie movie;
    private long start;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadGif(String url, Activity activity) {
        new Thread(() -> {
            Movie loaded = null;
            try (InputStream in = open(url)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                loaded = Movie.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
            } catch (Exception ignored) {
                // an unreadable GIF shows nothing
            }
            Movie result = loaded;
            activity.runOnUiThread(() -> {
                movie = result;
                start = SystemClock.uptimeMillis();
                invalidate();
            });
        }).start();
    }

    private InputStream open(String url) throws Exception {
        Uri uri = Uri.parse(url);
        if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
            return getContext().getContentResolver().openInputStream(uri);
        }
        return new URL(url).openStream();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((SystemClock.uptimeMillis() - start) % duration));
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
