/*
 * A bottom sheet dialog that passes the context and theme resource straight to its parent.
 */
package ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class AppBottomSheetDialog extends BottomSheetDialog {

    public AppBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
