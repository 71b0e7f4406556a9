/*
 * Receives unnamed string or boolean values, and each add returns a context for chaining.
 */
package app.encoding;

import java.io.IOException;

public interface ValueEncoderContext {
   ValueEncoderContext add(String value) throws IOException;

   ValueEncoderContext add(boolean value) throws IOException;
}
