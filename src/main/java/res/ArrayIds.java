/*
 * Both fields name the same array resource, so both pickers list the same choices under two field
 * names.
 */
package res;

/**
 * FormView's string arrays: the capture choices its two pickers list (item 0 records a video,
 * item 1 takes a photo).
 */
public final class ArrayIds {
    public static int image_source_options = com.renrirel.knownuggetssdk.R.array.form_capture_options;
    public static int optionItems = com.renrirel.knownuggetssdk.R.array.form_capture_options;

    private ArrayIds() {
    }
}
