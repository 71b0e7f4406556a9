/*
 * Gathers the notification channel's id, name and description as resource ids to be resolved with
 * a Context; the private constructor prevents instances.
 */
package app;

import com.swiggy.telvenor.R;

/**
 * String resource ids used by the shell's notification channel.
 */
public final class StringIds {
    public static final int channelId = R.string.notification_channel_id;
    public static final int channelName = R.string.notification_channel_name;
    public static final int channelDescription = R.string.notification_channel_description;

    private StringIds() {
    }
}
