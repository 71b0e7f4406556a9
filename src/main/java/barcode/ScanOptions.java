/*
 * Holds barcode scan settings as a protobuf-lite message: nested configuration messages, mode
 * codes, zoom, label, format bytes and name, and repeated entry lists. Nested configs are read
 * through getters that fall back to each type's default instance, and the flags bitmask records
 * which of them are present. The library reaches the class through zzg, which returns the memo
 * byte, the message-info array with its verifiers, new instances, a builder or the shared default.
 * The static block builds DEFAULT_INSTANCE once and hands it with the class to zzeh.zzV.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzco;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdf;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeh;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzen;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzeo;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzfn;

import java.util.List;

public final class ScanOptions extends zzeh implements zzfn
{
    /**
     * Shared empty message that zzg returns in case 5 and that the empty-config getters mirror.
     */
    static final ScanOptions DEFAULT_INSTANCE;
    private zzco defaultLogConfig;
    private DetectorConfig detectorConfig;
    private TrackerConfig trackerConfig;
    private CameraConfig cameraConfig;
    private DisplayConfig displayConfig;
    private FeatureConfig featureConfig;
    private OverlayConfig overlayConfig;
    private ResultConfig resultConfig;
    private LogConfig logConfig;
    /**
     * Raw code kept as given; getMode turns it into a value through ScanMode.fromValue.
     */
    private int modeCode;
    /**
     * Presence bits tested by the has* methods, e.g. 0x1000 for detectorConfig and 0x20 for
     * trackerConfig.
     */
    private int flags;
    private int zoneModeCode;
    private double zoomLevel;
    private String label;
    private zzdf formatBytes;
    private String formatName;
    private ScanRequest scanRequest;
    private zzen entryTypes;
    /**
     * Package-visible so setEntry and other package code can read it; setEntry may replace it with
     * a copy.
     */
    zzeo entries;
    private zzeo extraEntries;
    private boolean enabled;
    private zzdf defaultFormatBytes;
    private ScanConfig scanConfig;
    private byte memoizedIsInitialized;

    private ScanOptions()
    {
        // Returned as-is by zzg case 0 until the default case overwrites it with 0 or 1.
        this.memoizedIsInitialized = 2;
        this.formatBytes = zzdf.zzb;
        this.formatName = "";
        this.entries = zzeh.zzP();
        this.entryTypes = zzeh.zzO();
        this.label = "";
        this.extraEntries = zzeh.zzP();
        this.enabled = true;
        // Runs after formatBytes is set, so both byte fields start from zzdf.zzb; moving it above
        // would leave it null.
        this.defaultFormatBytes = this.formatBytes;
    }

    // Replaces an entry, copying the list first when it is not modifiable.
    static void setEntry(final ScanOptions options, final int index, final ScanEntry entry)
    {
        // Throws NullPointerException for a null entry before the list is touched, so a null never
        // gets stored.
        entry.getClass();
        final zzeo current = options.entries;
        if (!current.zzc()) {
            // The copy is written back into the field, so a list obtained earlier from
            // getEntryList no longer reflects later sets.
            options.entries = zzeh.zzQ(current);
        }
        // index must already exist in the list; set does not append.
        options.entries.set(index, entry);
    }

    /**
     * Codes that ScanMode.fromValue maps to 0 are reported as 1, e.g. an unrecognised stored code
     * yields mode 1, never 0.
     */
    public final int getMode()
    {
        final int value = ScanMode.fromValue(this.modeCode);
        return (value == 0) ? 1 : value;
    }

    public final int getEntryCount()
    {
        return this.entries.size();
    }

    public final DetectorConfig getDetectorConfig()
    {
        // Never returns null: an unset config reads as the shared empty default, so use
        // hasDetectorConfig to tell unset from empty.
        return (this.detectorConfig == null) ? DetectorConfig.getDefaultInstance() : this.detectorConfig;
    }

    public final TrackerConfig getTrackerConfig()
    {
        return (this.trackerConfig == null) ? TrackerConfig.getDefaultInstance() : this.trackerConfig;
    }

    public final CameraConfig getCameraConfig()
    {
        return (this.cameraConfig == null) ? CameraConfig.getDefaultInstance() : this.cameraConfig;
    }

    public final DisplayConfig getDisplayConfig()
    {
        return (this.displayConfig == null) ? DisplayConfig.getDefaultInstance() : this.displayConfig;
    }

    public final FeatureConfig getFeatureConfig()
    {
        return (this.featureConfig == null) ? FeatureConfig.getDefaultInstance() : this.featureConfig;
    }

    public final OverlayConfig getOverlayConfig()
    {
        return (this.overlayConfig == null) ? OverlayConfig.getDefaultInstance() : this.overlayConfig;
    }

    public final ResultConfig getResultConfig()
    {
        return (this.resultConfig == null) ? ResultConfig.getDefaultInstance() : this.resultConfig;
    }

    public final LogConfig getLogConfig()
    {
        return (this.logConfig == null) ? LogConfig.getDefaultInstance() : this.logConfig;
    }

    public final zzdf getFormatBytes()
    {
        return this.formatBytes;
    }

    public final String getFormatName()
    {
        return this.formatName;
    }

    /**
     * Returns the field itself rather than a copy, typed as a raw List.
     */
    public final List getEntryList()
    {
        return this.entries;
    }

    /**
     * Each has* method tests one bit of flags, independent of whether the matching field is null.
     */
    public final boolean hasDetectorConfig()
    {
        return (this.flags & 0x1000) != 0x0;
    }

    public final boolean hasTrackerConfig()
    {
        return (this.flags & 0x20) != 0x0;
    }

    public final boolean hasCameraConfig()
    {
        return (this.flags & 0x2000) != 0x0;
    }

    public final boolean hasDisplayConfig()
    {
        return (this.flags & 0x40) != 0x0;
    }

    public final boolean hasFeatureConfig()
    {
        return (this.flags & 0x800) != 0x0;
    }

    /**
     * Bit 0x80 refers to defaultLogConfig, distinct from bit 0x200 used for logConfig.
     */
    public final boolean hasDefaultLogConfig()
    {
        return (this.flags & 0x80) != 0x0;
    }

    public final boolean hasOverlayConfig()
    {
        return (this.flags & 0x100) != 0x0;
    }

    public final boolean hasResultConfig()
    {
        return (this.flags & 0x400) != 0x0;
    }

    public final boolean hasLogConfig()
    {
        return (this.flags & 0x200) != 0x0;
    }

    /**
     * Same fallback as getMode: a code that ZoneMode.fromValue maps to 0 reads as 1.
     */
    public final int getZoneMode()
    {
        final int value = ZoneMode.fromValue(this.zoneModeCode);
        return (value == 0) ? 1 : value;
    }

    public final zzco getDefaultLogConfig()
    {
        // Falls back to zzco.zzb() instead of returning null.
        return (this.defaultLogConfig == null) ? zzco.zzb() : this.defaultLogConfig;
    }

    // Protobuf-lite method dispatch.
    @Override
    protected final Object zzg(final int method, final Object firstArg, final Object secondArg) {
        // Dispatch is on method - 1, so method 1 lands in case 0, method 6 in case 5, and any
        // unlisted number such as 2 in the default branch.
        switch (method - 1) {
            case 0: {
                return this.memoizedIsInitialized;
            }
            case 5: {
                return ScanOptions.DEFAULT_INSTANCE;
            }
            case 2: {
                // The array places ScanModeVerifier and ScanFormatVerifier next to enum fields and
                // ScanEntry.class at the two repeated-message slots; its order must match the
                // field layout the library expects.
                return zzeh.zzS(ScanOptions.DEFAULT_INSTANCE, "", new Object[] { "", "", ScanModeVerifier.INSTANCE, "", "", "", ScanFormatVerifier.INSTANCE, "", "", "", "", "", "", "", ScanEntry.class, "", "", ScanEntry.class, "", "", "", "", "", "", "", "", "" });
            }
            case 3: {
                return new ScanOptions();
            }
            case 4: {
                return new ScanOptionsMessageBuilder(null);
            }
            default: {
                // Records 0 when firstArg is null and 1 otherwise, which case 0 then returns.
                this.memoizedIsInitialized = (byte)((firstArg == null) ? 0 : 1);
                return null;
            }
        }
    }

    static {
        // Runs once at class load, assigning DEFAULT_INSTANCE before registering it, so the field
        // is set before any zzg call can return it.
        zzeh.zzV(ScanOptions.class, DEFAULT_INSTANCE = new ScanOptions());
    }
}
