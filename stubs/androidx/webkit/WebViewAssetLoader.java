/*
 * Stand-in (stubs/) for androidx.webkit's WebViewAssetLoader (androidx.webkit is not on Maven
 * Central): serves the app's assets to a WebView under https://appassets.androidplatform.net/.
 * Only what the SCORM screen calls: a Builder with path handlers, the assets handler, and
 * shouldInterceptRequest(Uri), which answers a request under a handled path or returns null.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {

    public static final String DEFAULT_DOMAIN = "appassets.androidplatform.net";

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                InputStream in = context.getAssets().open(path);
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return new WebResourceResponse(type == null ? "text/plain" : type, null, in);
            } catch (Exception e) {
                return new WebResourceResponse(null, null, null);
            }
        }
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder addPathHandler(String path, PathHandler handler) {
            // This stub differs from androidx.webkit in two ways. androidx.webkit rejects a path
            // that does not start and end with "/" (IllegalArgumentException), while this stub
            // accepts any path. androidx.webkit keeps every handler and the earliest match wins,
            // while here a path added twice keeps only the later handler.
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(handlers);
        }
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (url == null || !"https".equals(url.getScheme()) || !DEFAULT_DOMAIN.equals(url.getAuthority()) || url.getPath() == null) {
            return null;
        }
        for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
            if (url.getPath().startsWith(entry.getKey())) {
                return entry.getValue().handle(url.getPath().substring(entry.getKey().length()));
            }
        }
        return null;
    }
}
