/*
 * Lets a type expose one string value; CaptureType returns each constant's string through it.
 */
package capture;

public interface LabeledValue {
    String getValue();
}
