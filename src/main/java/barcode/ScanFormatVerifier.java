/*
 * Accepts an int exactly when ScanMode.fromValue maps it to a nonzero value; ScanOptions passes
 * INSTANCE into its message-info array as a verifier.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzel;

final class ScanFormatVerifier implements zzel
{
    final static zzel INSTANCE;

    private ScanFormatVerifier() {}

    @Override
    public final boolean zza(final int value) {
        return ScanMode.fromValue(value) != 0;
    }
    
    static {
        // A single stateless instance is shared, which is possible because the constructor is
        // private and zza reads no fields.
        INSTANCE = new ScanFormatVerifier();
    }
}
