/*
 * Process-wide mutable statics: the last writer wins, and a read before they are filled gets the
 * empty string.
 */
package upload;

/**
 * The HTTP upload endpoints read from the organization's config and the global config
 * (OrgConfigCache fills them; each ends with "/" or is empty when none is configured).
 */
public class UploadEndPoints {
    public static String orgUploadEndPoint = "";
    public static String globalUploadEndPoint = "";
}
