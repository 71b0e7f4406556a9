/*
 * Pairs each encoding name with a decompressor. Gzip wraps the incoming stream in a
 * GZIPInputStream, while Identity returns the stream unchanged through one shared instance.
 */
package codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The message encodings that DecompressorRegistry's default instance knows: "gzip" (advertised)
 * and "identity" (not advertised).
 */
public interface Codec extends Decompressor {

    final class Gzip implements Codec {
        @Override
        public String getMessageEncoding() {
            return "gzip";
        }

        @Override
        public InputStream decompress(InputStream is) throws IOException {
            // GZIPInputStream reads the gzip header in its constructor, so a missing or malformed
            // header fails here with an IOException.
            return new GZIPInputStream(is);
        }
    }

    /**
     * No encoding: the stream is handed back as it is.
     */
    final class Identity implements Codec {
        public static final Codec NONE = new Identity();

        private Identity() {
        }

        @Override
        public String getMessageEncoding() {
            return "identity";
        }

        @Override
        public InputStream decompress(InputStream is) {
            return is;
        }
    }
}
