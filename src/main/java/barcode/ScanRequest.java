/*
 * Protobuf-lite message holding a request id, a presence bitmask and a repeated list of
 * RequestItem messages. The library reaches it through zzg, which supplies builders, fresh
 * instances, the shared default and the message-info array, and the static block creates and
 * registers that default once.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeh;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeo;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

public final class ScanRequest extends zzeh implements zzfn
{
    static final ScanRequest DEFAULT_INSTANCE;
    private int flags;
    private String requestId;
    private zzeo items;
    
    /**
     * Starts with an empty id and an empty item list so fresh messages never hold null for either.
     */
    private ScanRequest() {
        this.requestId = "";
        this.items = zzeh.zzP();
    }

    // Protobuf-lite method dispatch.
    @Override
    protected final Object zzg(final int method, final Object firstArg, final Object secondArg) {
        switch (method - 1) {
            case 0: {
                // Always reports 1, since this message keeps no memo byte.
                return (byte)1;
            }
            case 4: {
                return new ScanRequestBuilder(null);
            }
            case 5: {
                return ScanRequest.DEFAULT_INSTANCE;
            }
            case 3: {
                return new ScanRequest();
            }
            case 2: {
                // RequestItem.class names the element type of the repeated items field.
                return zzeh.zzS(ScanRequest.DEFAULT_INSTANCE, "", new Object[] { "", "", "", RequestItem.class });
            }
            // Method numbers outside the handled cases, including 2, get null.
            default: {
                return null;
            }
        }
    }
    
    static {
        zzeh.zzV(ScanRequest.class, DEFAULT_INSTANCE = new ScanRequest());
    }
}
