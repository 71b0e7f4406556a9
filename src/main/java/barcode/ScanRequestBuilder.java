/*
 * Builder for ScanRequest messages, started from ScanRequest's shared default instance.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeb;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class ScanRequestBuilder extends zzeb implements zzfn
{
    /**
     * The marker is unused; it only picks this package-visible constructor.
     */
    ScanRequestBuilder(final BuilderMarker marker) {
        super(ScanRequest.DEFAULT_INSTANCE);
    }
}
