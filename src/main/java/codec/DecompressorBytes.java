/*
 * Exposes a registry's cached advertised-encoding byte array, itself rather than a copy, outside
 * the package.
 */
package codec;

public abstract class DecompressorBytes
{
  public static byte[] getAdvertisedBytes(DecompressorRegistry dr)
  {
    return dr.getRawAdvertisedMessageEncodings();
  }
}
