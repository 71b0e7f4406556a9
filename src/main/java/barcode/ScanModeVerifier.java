/*
 * Accepts an int exactly when ZoneMode.fromValue maps it to a nonzero value; ScanOptions passes
 * INSTANCE into its message-info array next to ScanFormatVerifier.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzel;

final class ScanModeVerifier implements zzel
{
    final static zzel INSTANCE;

    private ScanModeVerifier() {}

    @Override
    public final boolean zza(final int value) {
        return ZoneMode.fromValue(value) != 0;
    }
    
    static {
        // One shared stateless instance; nothing else can construct this class.
        INSTANCE = new ScanModeVerifier();
    }
}
