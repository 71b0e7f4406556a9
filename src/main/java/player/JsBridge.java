package player;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class JsBridge {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap pendingCallbacks = new ConcurrentHashMap<>();
    private final AtomicLong nextCallbackId = new AtomicLong(0L);

    // Takes the pending callback registered under this id out of the map and hands it on
    private static final void completeCallback(JsBridge bridge, long key, boolean value) {
        android.support.v4.media.session.b_2.a(bridge.pendingCallbacks.remove(Long.valueOf(key)));
    }

    // Called from JavaScript; the callback is completed on the main thread
    @JavascriptInterface
    public final void sendBooleanValue(long key, boolean value) {
        JsBridge bridge = this;
        handler.post(() -> completeCallback(bridge, key, value));
    }
}
