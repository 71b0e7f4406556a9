package capture;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Enum class definition for the capture type.
 *
 * @property value to store the value of the capture type
 */
public enum CaptureType implements LabeledValue {
  /**
   * getValue returns these lowercase strings, not the constant names.
   */
  PHOTO("photo"),
  SNAPSHOT("snapshot");

  private final String value;
  /**
   * Wraps values() once, when the class initializes.
   */
  private static final EnumEntries<CaptureType> entries = EnumEntriesKt.enumEntries(values());

  CaptureType(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return this.value;
  }
}
