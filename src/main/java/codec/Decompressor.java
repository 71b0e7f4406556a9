/*
 * Contract for a decoder that names its message encoding and wraps an input stream to decompress
 * it.
 */
package codec;

import java.io.IOException;
import java.io.InputStream;

public abstract interface Decompressor
{
  public abstract String getMessageEncoding();
  
  public abstract InputStream decompress(InputStream paramInputStream)
    throws IOException;
}
