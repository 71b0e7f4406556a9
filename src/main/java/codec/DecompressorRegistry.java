/*
 * Immutable map from message-encoding names to Decompressor instances, each flagged as advertised
 * or not. Each with() call builds a new registry from its parent's entries plus the given one,
 * replacing any entry with the same encoding. An instance therefore never changes after
 * construction. The advertised names are joined with commas into US-ASCII bytes once per registry.
 * The default registry holds Codec.Gzip advertised and Codec.Identity.NONE unadvertised.
 */
package codec;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DecompressorRegistry
{
  private final Map<String, DecompressorInfo> decompressors;
  private final byte[] advertisedBytes;
  static final Joiner COMMA_SPLITTER = Joiner.on(',');
  private static final DecompressorRegistry DEFAULT_INSTANCE = 
    empty().with(new Codec.Gzip(), true).with(Codec.Identity.NONE, false);
  
  public static DecompressorRegistry empty()
  {
    return new DecompressorRegistry();
  }
  
  public static DecompressorRegistry getDefault()
  {
    return DEFAULT_INSTANCE;
  }
  
  /**
   * Rebuilt on each call from the flagged entries. It is a HashSet, so its order, and thus the
   * order in the joined bytes, does not follow registration order.
   */
  public Set<String> getAdvertisedMessageEncodings()
  {
    Set<String> encodings = new HashSet(this.decompressors.size());
    for (Map.Entry<String, DecompressorInfo> entry : this.decompressors.entrySet()) {
      if (entry.getValue().advertised) {
        encodings.add(entry.getKey());
      }
    }
    return Collections.unmodifiableSet(encodings);
  }
  
  byte[] getRawAdvertisedMessageEncodings()
  {
    return this.advertisedBytes;
  }
  
  /**
   * Returns null when the encoding is not registered.
   */
  public Decompressor lookupDecompressor(String messageEncoding)
  {
    DecompressorInfo info = this.decompressors.get(messageEncoding);
    return info != null ? info.decompressor : null;
  }
  
  public DecompressorRegistry with(Decompressor d, boolean advertised)
  {
    return new DecompressorRegistry(d, advertised, this);
  }
  
  private DecompressorRegistry()
  {
    this.decompressors = new LinkedHashMap(0);
    this.advertisedBytes = new byte[0];
  }
  
  private DecompressorRegistry(Decompressor c, boolean advertised, DecompressorRegistry parent)
  {
    String messageEncoding = c.getMessageEncoding();
    // The advertised list is comma-joined, so a comma in a name would read as two encodings.
    Preconditions.checkArgument(
      


      !messageEncoding.contains(","), "Comma is currently not allowed in message encoding");
    
    // Re-registering an existing encoding replaces it, so the size grows only for a new name.
    int newSize = parent.decompressors.size();
    if (!parent.decompressors.containsKey(c.getMessageEncoding())) {
      newSize++;
    }
    Map<String, DecompressorInfo> newDecompressors = new LinkedHashMap(newSize);
    for (DecompressorInfo di : parent.decompressors.values())
    {
      String existingEncoding = di.decompressor.getMessageEncoding();
      if (!existingEncoding.equals(messageEncoding)) {
        newDecompressors.put(existingEncoding, new DecompressorInfo(di.decompressor, di.advertised));
      }
    }
    // Added last, so a replaced encoding moves to the end of the insertion order.
    newDecompressors.put(messageEncoding, new DecompressorInfo(c, advertised));
    this
      .decompressors = Collections.unmodifiableMap(newDecompressors);
    
    // Computed after the map is assigned because getAdvertisedMessageEncodings reads it.
    this.advertisedBytes = 




      COMMA_SPLITTER.join(getAdvertisedMessageEncodings()).getBytes(Charset.forName("US-ASCII"));
  }
  
  private static final class DecompressorInfo
  {
    final Decompressor decompressor;
    final boolean advertised;
    
    DecompressorInfo(Decompressor decompressor, boolean advertised)
    {
      this.decompressor = Preconditions.checkNotNull(decompressor, "decompressor");
      this.advertised = advertised;
    }
  }
}
