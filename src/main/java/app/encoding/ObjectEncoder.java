/*
 * Encodes one value into a context that is typed only as Object.
 */
package app.encoding;

import java.io.IOException;

public interface ObjectEncoder {
   void encode(Object value, Object context) throws IOException;
}
