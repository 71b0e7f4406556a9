/*
 * Contract for writing content to an output stream and returning an int.
 */
package codec;

import java.io.OutputStream;

public abstract interface StreamWriter
{
  public abstract int writeTo(OutputStream paramOutputStream);
}
