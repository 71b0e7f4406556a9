/*
 * Turns a picker's result Intent into uris. When clip data is present it wins, so multi-select
 * results are read item by item and the single data uri is ignored. A null Intent, or one with no
 * uris, gives an empty list.
 */
package picker;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what a picker activity returned (written from its caller, NewMessageView): the chosen
 * uris, several in the clip data or one in the data, and their paths.
 */
public final class PickerResult {
    private PickerResult() {
    }

    public static List<Uri> getUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    public static List<String> getImagePaths(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : getUris(data)) {
            if (uri.getPath() != null) paths.add(uri.getPath());
        }
        return paths;
    }
}
