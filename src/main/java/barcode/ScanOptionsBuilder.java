/*
 * Builder for the protobuf-lite message, created from the shared ScanSettings default instance.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeb;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class ScanOptionsBuilder extends zzeb implements zzfn
{
    /**
     * The marker argument is ignored; it only picks this package-visible constructor.
     */
    ScanOptionsBuilder(final BuilderMarker marker) {
        super(ScanSettings.DEFAULT_INSTANCE);
    }
}
