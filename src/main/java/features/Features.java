package features;

/**
 * Feature switches of the SDK. DEFAULT is read from the system properties at start:
 * {@code knownuggets.offlineUploads=true} sends issue media through the multipart FileUploader
 * (which keeps working without a connection) instead of direct storage uploads.
 */
public final class Features {

    public static final Features DEFAULT = new Features(Boolean.getBoolean("knownuggets.offlineUploads"));

    private final boolean offlineEnabled;

    public Features(boolean offlineEnabled) {
        this.offlineEnabled = offlineEnabled;
    }

    public boolean isOfflineEnabled() {
        return offlineEnabled;
    }
}
