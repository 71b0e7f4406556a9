/*
 * Builds and shows the SDK's custom dialogs and top-of-screen toasts. Each static method inflates
 * a layout, fills the title, message and button views from resource ids or strings, hides buttons
 * according to boolean flags, and wires clicks that close the dialog and report to a nested
 * listener interface. Most dialogs get a transparent window and no title, and are shown only when
 * the context, cast to Activity, is not finishing. The static dialog field is the only shared
 * state, and one String overload of showTitleMessageDialog replaces it. Overloads share layouts
 * but each body sets its own mapping of arguments onto views.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.PdfItem;
import com.renrirel.knownuggetssdk.modelClasses.forms.FormSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static. Each show method builds a fresh dialog from the given context, so the
 * context must be able to host a dialog window, and most methods also cast it to Activity.
 */
public class AlertDialogHelper {

    /**
     * Holds the dialog last created by the showTitleMessageDialog overload that takes ok and
     * cancel Strings. Only that method assigns it. Nothing shown here clears it, so after a
     * dismiss it still refers to the closed dialog.
     */
    private static AlertDialog dialog;

    /**
     * Callback for dialogs with a text field. The remark dialog passes trimmed text to
     * onOkClicked, and showAlertDialog passes the raw text.
     */
    public interface TextInputListener {
        void onOkClicked(String text);

        void onCancelClicked();
    }

    /**
     * Receives the PdfItem at the tapped row position in showPdfListDialog.
     */
    public interface PdfItemSelectListener {
        void onPdfItemSelected(PdfItem pdfItem);
    }

    /**
     * Used by the sectioned remark dialog. onSectionClicked fires on every radio tap, even a
     * repeat tap on the same section, and onOkClicked receives the trimmed remark.
     */
    public interface FormSectionListener {
        void onOkClicked(String data);

        void onSectionClicked(FormSection data);

        void onCancelClicked();
    }

    /**
     * Two-button callback. Each dialog using it dismisses itself before calling back, except the
     * second showDiscardDialog overload when its showOk flag is true.
     */
    public interface OkCancelListener {
        void onOkClicked();

        void onCancelClicked();
    }

    /**
     * The three callbacks follow whichever views a method wires as first, second and third.
     * showTitleMessageDialog uses tvCancel, tvOk and tvThird, while the form variants use tvOk,
     * tvCancel and tvThird.
     */
    public interface ThreeButtonListener {
        void onFirstBtnClicked();

        void onSecondBtnClicked();

        void onThirdBtnClicked();
    }


    /**
     * Adds a callback for the tvLocation view, which is only wired when the instaAction flag of
     * the thirteen-argument form method is true.
     */
    public interface LocationDialogListener extends ThreeButtonListener {

        void onLocationBtnClicked();
    }


    /**
     * Two-button dialog with OK in the discard colour and Cancel in the secondary colour.
     * okVisibility does not affect OK at all. It goes to setCancelable, so it decides whether the
     * back key can cancel the dialog, and a cancel that way closes it without calling either
     * listener method.
     */
    public static void showDiscardDialog(Context context, int okText, int cancelText, int title, int message, boolean showCancel, boolean okVisibility, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Inflating with a null root skips the layout's root layout parameters; setView later
        // gives the view its parent.
        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        // These int arguments go to setText(int), so each must be a real string resource id or the
        // call throws Resources.NotFoundException before any dialog is created.
        tvOk.setText(okText);
        tvOk.setTextColor(context.getResources().getColor(R.color.discard_ok_text));

        tvCancel.setText(cancelText);
        tvCancel.setTextColor(context.getResources().getColor(R.color.secondary_button_text));

        // GONE, unlike INVISIBLE, also removes the Cancel view's space from the button row.
        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        // Builder.create gives the dialog, but the window calls below need a non-null window; if
        // the check fails, nothing is wired or shown.
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(okVisibility);
            // A transparent window background leaves only the inflated layout's own background
            // visible instead of the default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // requestFeature must run before the dialog installs its content, which AlertDialog
            // does during its first show, so this line has to stay ahead of show().
            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // OK dismisses before calling the listener, so a listener that opens another dialog
            // does so while this one is already closing.
            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            // A Context that is not an Activity makes the cast throw ClassCastException, which the
            // catch prints, so nothing appears. The isFinishing test skips showing on an activity
            // that is closing, where show would fail for lack of a valid window token.
            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same layout and flow as showDiscardDialog, but no button text or colour is set, so OK and
     * Cancel keep whatever the layout gives them. okVisibility again only sets cancelability.
     */
    public static void showTitleMessageDialog(Context context, int title, int message, boolean showCancel, boolean okVisibility, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(okVisibility);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like showDiscardDialog with labels given as resource ids, except OK keeps the layout's
     * colour and only Cancel is recoloured.
     */
    public static void showTitleMessageDialogForm(Context context, int okText, int cancelText, int title, int message, boolean showCancel, boolean okVisibility, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        tvOk.setText(okText);
        tvCancel.setText(cancelText);

        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(okVisibility);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));
            // The Cancel recolour runs inside the window check, so it only applies when the dialog
            // is actually wired and shown.
            tvCancel.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the thirteen-argument overload with every visibility flag false, so all three
     * buttons stay visible. This method's showCancel becomes the cancelable flag and showThird
     * becomes instaAction, which picks the location layout. On screen, title labels the first
     * button, okText the second, cancelText the third, and third is the heading.
     */
    public static void showTitleMessageDialogForm(Context context, int title, int okText, int cancelText, int third, int message, boolean showOk, boolean showCancel, boolean showThird, LocationDialogListener listener) {
        AlertDialogHelper.showTitleMessageDialogForm(context, title, false, okText, false, cancelText, false, third, message, showOk, showCancel, showThird, listener);
    }

    /**
     * Argument mapping here: title labels OK (discard colour), okText labels Cancel, cancelText is
     * the heading and message the body. okVisibility shows Cancel, a true showOk hides OK, and
     * showCancel sets cancelability.
     */
    public static void showDiscardDialog(Context context, int title, int okText, int cancelText, int message, boolean okVisibility, boolean showCancel, boolean showOk, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        tvOk.setText(title);
        tvOk.setTextColor(context.getResources().getColor(R.color.discard_ok_text));

        tvCancel.setText(okText);
        tvCancel.setTextColor(context.getResources().getColor(R.color.secondary_button_text));


        // okVisibility true shows the Cancel view, which carries the okText label.
        if (okVisibility) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        // The flag is inverted: showOk true hides OK and also stops both buttons from dismissing
        // the dialog below. For example, with showOk and okVisibility both true, only Cancel
        // shows, and tapping it calls onCancelClicked but the dialog stays up.
        if (showOk) {
            tvOk.setVisibility(View.GONE);
        } else {
            tvOk.setVisibility(View.VISIBLE);
        }


        tvTitle.setText(cancelText);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            // showCancel only decides cancelability here; Cancel visibility comes from
            // okVisibility above.
            alertDialog.setCancelable(showCancel);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    // When showOk is true the dialog is left open and the listener is still
                    // called, so the dialog stays up until it is cancelled by other means.
                    if (showOk) {
                        //do nothing
                    } else {
                        alertDialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    if (showOk) {
                        // do nothing
                    } else {
                        alertDialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Three-button dialog with an optional location button. The first button (tvOk) shows title,
     * the second (tvCancel) okText and the third (tvThird) cancelText; third is the heading.
     * showTitle hides the first button, showOk hides the second, showCancel1 sets cancelability,
     * and instaAction picks the layout and enables tvLocation.
     */
    public static void showTitleMessageDialogForm(Context context, int title, boolean showTitle, int okText, boolean showOk, int cancelText, boolean showCancel, int third, int message, boolean showThird, boolean showCancel1, boolean instaAction, LocationDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The location layout is the one expected to contain tvLocation; the plain layout is used
        // when instaAction is false.
        if (!instaAction)
            customLayout = inflater.inflate(R.layout.dialog_title_message, null);
        else
            customLayout = inflater.inflate(R.layout.dialog_title_message_location, null);


        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);
        TextView tvThird = customLayout.findViewById(R.id.tvThird);
        // findViewById returns null when the inflated layout has no such id, which is why
        // tvLocation is null-checked below.
        TextView tvLocation = customLayout.findViewById(R.id.tvLocation);

        tvOk.setText(title);
        tvCancel.setText(okText);
        tvThird.setVisibility(View.VISIBLE);

        // A true flag hides the view: showTitle hides the first button and showOk hides the
        // second.
        if (showTitle) {
            tvOk.setVisibility(View.GONE);
        } else {
            tvOk.setVisibility(View.VISIBLE);
        }

        if (showOk) {
            tvCancel.setVisibility(View.GONE);
        } else {
            tvCancel.setVisibility(View.VISIBLE);
        }

        // The third button is hidden only when showCancel is true and showThird is false. For
        // example, showCancel=true with showThird=true keeps it visible, and showCancel=false
        // keeps it visible whatever showThird is.
        if (showCancel && !showThird) {
            tvThird.setVisibility(View.GONE);
        } else {
            tvThird.setVisibility(View.VISIBLE);
        }

        if (instaAction) {
            if (tvLocation != null)
                tvLocation.setVisibility(View.VISIBLE);
        } else {
            if (tvLocation != null)
                tvLocation.setVisibility(View.GONE);
        }

        tvTitle.setText(third);
        tvMessage.setText(message);
        tvThird.setText(cancelText);

        // This check runs after the third button's text is set, so when that text equals the
        // remarkHint string the location view is hidden even in the location layout.
        if (tvThird.getText().equals(context.getString(R.string.remarkHint)) && tvLocation != null) {
            tvLocation.setVisibility(View.GONE);
        }

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            // showCancel1, not showCancel, controls whether the dialog can be cancelled.
            alertDialog.setCancelable(showCancel1);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onFirstBtnClicked();
                    }
                }
            }));

            tvCancel.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onSecondBtnClicked();
                    }
                }
            }));


            tvThird.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvThird.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onThirdBtnClicked();
                    }
                }
            }));

            // The location click is only wired when instaAction is true, the case where the
            // location layout was inflated.
            if (instaAction) {
                tvLocation.setOnClickListener((new View.OnClickListener() {

                    public void onClick(View view) {
                        alertDialog.dismiss();
                        if (listener != null) {
                            listener.onLocationBtnClicked();
                        }
                    }
                }));
            }

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Remark dialog: labels come from resource ids, title, message and hint come from Strings,
     * showCancel shows Cancel, and showOk only sets cancelability.
     */
    public static void showTitleMessageRemarkDialog(Context context, int okText, int cancelText, String title, String message, String hint, boolean showCancel, boolean showOk, TextInputListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message_remark, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);
        EditText etInput = customLayout.findViewById(R.id.etRemark);

        // The hint is only a placeholder; onOkClicked receives nothing from it.
        etInput.setHint(hint);
        tvOk.setText(okText);
        tvCancel.setText(cancelText);

        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(showOk);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    // OK closes the dialog only when the trimmed input is non-empty, but the
                    // listener runs on every tap. Input "  " becomes "", so onOkClicked("") is
                    // called and the dialog stays open for another try.
                    if (!etInput.getText().toString().trim().isEmpty()) {
                        alertDialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onOkClicked(etInput.getText().toString().trim());
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toast built from a custom layout and placed at the top, stretched across the screen width.
     * Both ids are resolved with getString.
     */
    public static void showTitleMessageToast(Context context, int title, int message) {
        Toast toast;
        try {
            View inflater = LayoutInflater.from(context).inflate(R.layout.toast_title_message, null);

            TextView tvTitle = inflater.findViewById(R.id.tvTitle);
            // The title is hidden but still filled, so an invalid title id still throws and is
            // caught below, and then no toast is shown.
            tvTitle.setVisibility(View.GONE);
            tvTitle.setText(context.getString(title));


            TextView tvMessage = inflater.findViewById(R.id.tvMessage);
            tvMessage.setText(context.getString(message));


            toast = new Toast(context);
            // TOP combined with FILL_HORIZONTAL pins the toast to the top edge at full width, with
            // zero x and y offsets.
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(inflater);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the overload above, except the message is used as given rather than resolved from an
     * id.
     */
    public static void showTitleMessageToast(Context context, int title, String message) {
        Toast toast;
        try {
            View inflater = LayoutInflater.from(context).inflate(R.layout.toast_title_message, null);

            TextView tvTitle = inflater.findViewById(R.id.tvTitle);
            tvTitle.setVisibility(View.GONE);
            tvTitle.setText(context.getString(title));


            TextView tvMessage = inflater.findViewById(R.id.tvMessage);
            tvMessage.setText(message);


            toast = new Toast(context);
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(inflater);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The only method that stores its dialog in the static field. A previous stored dialog that is
     * still showing is dismissed first. ok and cancel replace the default button labels only when
     * non-empty, and canceable sets cancelability.
     */
    public static void showTitleMessageDialog(Context context, String title, String message, boolean showCancel, String ok, String cancel, boolean canceable, OkCancelListener listener) {
        if (dialog != null && dialog.isShowing()) {
            // The previous dialog is dismissed only if its context is an Activity that is neither
            // finishing nor destroyed; otherwise it is left alone and the field is simply
            // overwritten.
            if (dialog.getContext() instanceof Activity &&
                    !((Activity) dialog.getContext()).isFinishing() && !((Activity) dialog.getContext()).isDestroyed())
                dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);
        // A null or empty label keeps the layout's own text; for example ok="" leaves the default
        // OK label.
        if (ok != null && !ok.isEmpty())
            tvOk.setText(ok);
        if (cancel != null && !cancel.isEmpty())
            tvCancel.setText(cancel);

        builder.setView(customLayout);
        // The field now points at the new dialog, replacing whatever it held before.
        dialog = builder.create();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCancelable(canceable);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // These handlers read the static field when tapped, so they act on whichever dialog
            // the field holds at that moment.
            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes null labels, so both buttons keep their layout defaults, and goes through the
     * static-field overload above.
     */
    public static void showTitleMessageDialog(Context context, String title, String message, boolean showCancel, boolean canceable, OkCancelListener listener) {
        AlertDialogHelper.showTitleMessageDialog(context, title, message, showCancel, null, null, canceable, listener);
    }
    /**
     * Passes null labels to the overload below, which keeps its dialog in a local variable and
     * leaves the static field untouched.
     */
    public static void showTitleMessageDialog(Context context, String title, String message, boolean showCancel, boolean canceable, boolean showOk, OkCancelListener listener) {
        showTitleMessageDialog(context, title, message, showCancel, null, null, canceable, showOk, listener);
    }
    /**
     * Same layout, label and cancelability rules as the static-field overload, but it neither
     * dismisses nor records any other dialog.
     */
    public static void showTitleMessageDialog(Context context, String title, String message, boolean showCancel, String ok, String cancel, boolean canceable, boolean showOk, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);
        if (ok != null && !ok.isEmpty())
            tvOk.setText(ok);
        if (cancel != null && !cancel.isEmpty())
            tvCancel.setText(cancel);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(canceable);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same text mapping and visibility rules as the thirteen-argument location form, but it always
     * uses the plain layout. isInstaAction only swaps the background of llMain, and showCancel1
     * sets cancelability.
     */
    public static void showTitleMessageDialogForm(Context context, int title, boolean showTitle, int okText, boolean showOk, int cancelText, boolean showCancel, int third, int message, boolean showThird, boolean showCancel1, ThreeButtonListener listener, boolean isInstaAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);
        TextView tvThird = customLayout.findViewById(R.id.tvThird);
        LinearLayout mainLayout = customLayout.findViewById(R.id.llMain);
        // Only the background changes; no location button is looked up or wired in this variant.
        if (isInstaAction) {
            mainLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_insta_action));
        }

        tvOk.setText(title);
        tvCancel.setText(okText);
        tvThird.setVisibility(View.VISIBLE);

        if (showTitle) {
            tvOk.setVisibility(View.GONE);
        } else {
            tvOk.setVisibility(View.VISIBLE);
        }

        if (showOk) {
            tvCancel.setVisibility(View.GONE);
        } else {
            tvCancel.setVisibility(View.VISIBLE);
        }

        // As in the location form, the third button is hidden only when showCancel is true and
        // showThird is false; for example showCancel=false keeps it visible.
        if (showCancel && !showThird) {
            tvThird.setVisibility(View.GONE);
        } else {
            tvThird.setVisibility(View.VISIBLE);
        }


        tvTitle.setText(third);
        tvMessage.setText(message);
        tvThird.setText(cancelText);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(showCancel1);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onFirstBtnClicked();
                    }
                }
            }));

            tvCancel.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onSecondBtnClicked();
                    }
                }
            }));

            tvThird.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvThird.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onThirdBtnClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mapping here: title labels OK, okText labels Cancel, cancelText is the heading and message
     * the body, all resource ids. showCancel shows Cancel.
     */
    public static void showTitleMessageDialog(Context context, int title, int okText, int cancelText, int message, boolean showCancel, boolean showOk, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        tvOk.setText(title);
        tvCancel.setText(okText);
        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(cancelText);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            // showOk only sets cancelability; the OK view is always visible in this method.
            alertDialog.setCancelable(showOk);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same mapping as the overload above, except the message is a String and Cancel gets the
     * secondary colour.
     */
    public static void showTitleMessageDialogForm(Context context, int title, int okText, int cancelText, String
            message, boolean showCancel, boolean showOk, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        tvOk.setText(title);
        tvCancel.setText(okText);

        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(cancelText);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(showOk);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Here tvCancel is the first button, labelled by title; tvOk is the second, labelled by
     * okText; tvThird is the third, labelled by cancelText; third is the heading. showTitle,
     * showOk and showCancel each hide one of those buttons, and showThird sets cancelability.
     */
    public static void showTitleMessageDialog(Context context, int title, boolean showTitle, int okText, boolean showOk, int cancelText, boolean showCancel, int third, int message, boolean showThird, ThreeButtonListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);
        TextView tvThird = customLayout.findViewById(R.id.tvThird);

        tvCancel.setText(title);
        tvOk.setText(okText);
        tvThird.setVisibility(View.VISIBLE);

        if (showTitle) {
            tvCancel.setVisibility(View.GONE);
        } else {
            tvCancel.setVisibility(View.VISIBLE);
        }

        if (showOk) {
            tvOk.setVisibility(View.GONE);
        } else {
            tvOk.setVisibility(View.VISIBLE);
        }

        // Unlike the form variants, showCancel alone hides the third button; showThird plays no
        // part in this choice.
        if (showCancel) {
            tvThird.setVisibility(View.GONE);
        } else {
            tvThird.setVisibility(View.VISIBLE);
        }


        tvTitle.setText(third);
        tvMessage.setText(message);
        tvThird.setText(cancelText);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            // showThird is used only as the cancelable flag.
            alertDialog.setCancelable(showThird);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // tvCancel triggers onFirstBtnClicked and tvOk triggers onSecondBtnClicked, the
            // reverse of the form variants.
            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onFirstBtnClicked();
                    }
                }
            }));

            // The second button gets the secondary colour; the first keeps the layout's colour.
            tvOk.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onSecondBtnClicked();
                    }
                }
            }));

            tvThird.setTextColor(context.getResources().getColor(R.color.secondary_button_text));
            tvThird.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onThirdBtnClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mapping here: title labels OK and message labels Cancel (both resource ids), okText becomes
     * the heading and cancelText the body (both Strings). showCancel shows Cancel, and showOk sets
     * cancelability.
     */
    public static void showTitleMessageDialog(Context context, int title, int message, String okText, String cancelText, boolean showCancel, boolean showOk, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        tvOk.setText(title);
        tvCancel.setText(message);
        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(okText);
        tvMessage.setText(cancelText);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.setCancelable(showOk);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Labels come from resource ids and title and message from Strings. No flag controls
     * cancelability, because it is forced on below.
     */
    public static void showTitleMessageDialog(Context context, int okText, int cancelText, String title, String message, boolean showCancel, OkCancelListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);

        tvOk.setText(okText);
        tvCancel.setText(cancelText);
        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            // Always cancelable, so the back key can close it without calling either listener
            // method.
            alertDialog.setCancelable(true);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-private access to the stored dialog; it is null until the static-field overload
     * first runs, and it may refer to a dismissed dialog.
     */
    static AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Text-input dialog created directly rather than through builder setup. When visibility is
     * true, OK starts disabled and is enabled only while the trimmed input is non-empty. It is
     * shown without the activity or window checks, so it keeps the default dialog window.
     */
    public static void showAlertDialog(Context context, String title, String okText, String cancelText, boolean visibility, String hint, TextInputListener listener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_input_alert, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvAlertTitle);
        EditText etInput = customLayout.findViewById(R.id.etRemark);

        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);
        TextView tvOk = customLayout.findViewById(R.id.tvAlertOk);

        tvTitle.setText(title);
        tvCancel.setText(cancelText);
        tvOk.setText(okText);
        // setOnClickListener makes a view clickable, so the setClickable(false) below must come
        // after this line or OK would be enabled again.
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK dismisses the dialog before notifying the listener. The text is passed
                // untrimmed, unlike the remark dialogs.
                alertDialog.dismiss();
                if (listener != null)
                    if (etInput != null)
                        listener.onOkClicked(etInput.getText().toString());
            }
        });
        etInput.setHint(hint);
        // With visibility false there is no watcher, and OK can send empty text.
        if (visibility) {
            tvOk.setClickable(false);
            tvOk.setAlpha(0.4f);
            etInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int i, int i2, int i3) {
                    // onTextChanged receives the whole current text, so typing, pasting and
                    // deleting are all re-checked. For example, "  " keeps OK dimmed at 0.4 alpha,
                    // and "a" restores full alpha.
                    if (sequence.toString().trim().isEmpty()) {
                        tvOk.setClickable(false);
                        tvOk.setAlpha(0.4f);
                    } else {
                        tvOk.setClickable(true);
                        tvOk.setAlpha(1f);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        // Cancel calls the listener before dismissing, the reverse of the OK order.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancelClicked();
                alertDialog.dismiss();
            }
        });

        // The view is set on the dialog before show, since show is when the dialog installs its
        // content.
        alertDialog.setView(customLayout);
        alertDialog.show();
    }

    /**
     * Informational dialog with two images and resource text; only the got-it view is wired, and
     * it just dismisses. No listener is involved, and show is called without the activity check.
     */
    public static void showDoubleActionAlert(Context context, int image1, int image2, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_double_action_alert, null);
        ImageView ivImageLeft = customLayout.findViewById(R.id.ivImageLeft);
        ImageView ivImageCenter = customLayout.findViewById(R.id.ivImageCenter);
        ivImageLeft.setImageResource(image1);
        ivImageCenter.setImageResource(image2);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        tvTitle.setText(context.getString(title));
        tvMessage.setText(context.getString(message));

        TextView tvGotIt = customLayout.findViewById(R.id.tvGotIt);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvGotIt.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            }));

            alertDialog.show();
        }
    }

    /**
     * Message-only dialog whose OK view just dismisses. The Activity cast and isFinishing test are
     * not inside a try, so a non-Activity context throws ClassCastException to the caller.
     */
    public static void showMessageDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);

        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        TextView tvOkay = customLayout.findViewById(R.id.tvOk);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOkay.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            }));

            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Lists PDFs through PdfAdapters.PdfListAdapter and reports the tapped one. Show is called
     * without the activity check.
     */
    public static void showPdfListDialog(Context context, List<PdfItem> items, PdfItemSelectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_pdf_list, null);


        ((TextView) customLayout.findViewById(R.id.tvTitle)).setText(R.string.selectPdf);

        ListView lvItems = customLayout.findViewById(R.id.lvPdfItems);
        PdfAdapters.PdfListAdapter adapter = new PdfAdapters.PdfListAdapter(context, items);
        lvItems.setAdapter(adapter);
        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            // The click listener is only set when the window check passes, the same case in which
            // the dialog is shown.
            lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (listener != null) {
                        // The row position i is looked up in the same items list given to the
                        // adapter; the listener is called before the dialog is dismissed.
                        listener.onPdfItemSelected(items.get(i));
                    }
                    alertDialog.dismiss();

                }
            });
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);


            alertDialog.show();
        }
    }

    /**
     * Single-image informational dialog whose got-it view only dismisses. The show step uses the
     * usual activity check with exceptions printed.
     */
    public static void showSingleActionAlert(Context context, int image, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_single_action_alert, null);
        ImageView ivImage = customLayout.findViewById(R.id.ivImage);
        ivImage.setImageResource(image);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        tvTitle.setText(context.getString(title));
        tvMessage.setText(context.getString(message));

        TextView tvGotIt = customLayout.findViewById(R.id.tvGotIt);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvGotIt.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Remark dialog that also lists FormSection choices as radio buttons, one table row per
     * section. values must be non-null, and an empty list adds no rows. OK and Cancel behave as in
     * the plain remark dialog.
     */
    public static void showTitleMessageRemarkDialog(Context context, int okText, int cancelText, String title, String message, String hint, boolean showCancel, boolean showOk, ArrayList<FormSection> values, FormSectionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View customLayout = LayoutInflater.from(context).inflate(R.layout.dialog_title_message_remark, null);

        TextView tvTitle = customLayout.findViewById(R.id.tvTitle);
        TextView tvMessage = customLayout.findViewById(R.id.tvMessage);
        TextView tvOk = customLayout.findViewById(R.id.tvOk);
        TextView tvCancel = customLayout.findViewById(R.id.tvCancel);
        EditText etInput = customLayout.findViewById(R.id.etRemark);
        TableLayout tableLayout = customLayout.findViewById(R.id.tlSections);
        etInput.setHint(hint);
        tvOk.setText(okText);
        tvCancel.setText(cancelText);
        // Rows are kept in this list so each radio handler can reach every other row's radio
        // button and uncheck it.
        List<TableRow> rows = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            TableRow row = new TableRow(context);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
            layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;
            layoutParams.width = TableRow.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.LEFT;

            // Inflating against the row with attachToRoot false applies the row's layout params;
            // the view is then added explicitly with wrap-content, left-gravity params.
            View sectionView = LayoutInflater.from(context).inflate(R.layout.item_form_section, row, false);
            row.setOrientation(TableRow.VERTICAL);
            RadioButton rbItem = sectionView.findViewById(R.id.rbSection);
            TextView tvUsername = sectionView.findViewById(R.id.tvUserName);
            rbItem.setText(values.get(i).getTitle());
            tvUsername.setText(values.get(i).getUserName());
            row.addView(sectionView, layoutParams);
            rows.add(row);
            // The loop variable is copied into an effectively final local so the click handler can
            // capture it.
            int index = i;
            rbItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null FormSectionListener is skipped, as in the OK and Cancel handlers.
                    // The call runs before the radio states below are updated.
                    if (listener != null) {
                        listener.onSectionClicked(values.get(index));
                    }
                    // keep only the tapped section's radio button checked
                    for (int i = 0; i < values.size(); i++) {
                        // Row i's radio is reached as child 0 of the row's first child, cast to
                        // ConstraintLayout. If item_form_section changes so that its root is not a
                        // ConstraintLayout or its first child is not the RadioButton, this cast
                        // fails when a radio is tapped.
                        if (i != index) {
                            ((RadioButton) ((ConstraintLayout) ((ViewGroup) rows.get(i)).getChildAt(0)).getChildAt(0)).setChecked(false);

                        } else {
                            ((RadioButton) ((ConstraintLayout) ((ViewGroup) rows.get(i)).getChildAt(0)).getChildAt(0)).setChecked(true);

                        }

                    }
                }
            });
            // Each row is inserted at index i, so the sections keep list order and sit ahead of
            // any children the table layout already declares.
            tableLayout.addView(row, i);

        }


        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.GONE);
        }


        tvTitle.setText(title);
        tvMessage.setText(message);

        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        if (alertDialog != null && alertDialog.getWindow() != null) {
            // showOk only sets cancelability; the OK view stays visible.
            alertDialog.setCancelable(showOk);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            tvOk.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    // As in the other remark dialog, blank input keeps the dialog open, yet
                    // onOkClicked still receives "". No section choice is passed here; callers
                    // must track it through onSectionClicked.
                    if (!etInput.getText().toString().trim().isEmpty()) {
                        alertDialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onOkClicked(etInput.getText().toString().trim());
                    }
                }
            }));

            tvCancel.setOnClickListener((new View.OnClickListener() {

                public void onClick(View view) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.onCancelClicked();
                    }
                }
            }));

            try {
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
