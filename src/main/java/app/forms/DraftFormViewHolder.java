/*
 * Binds one DraftForm into a recycled list row and routes taps on the row back to an
 * EditedFormsAdapter.DraftFormListener. bind stores the form and listener, then either shows the
 * "view all" footer or fills the content area in a fixed order: header, timestamp, status,
 * location and matches. bindStatus picks which serial number, name, label and status chip to show
 * from the serial number, the edit-mode flag and the status string. Once the name view is laid
 * out, showByOrWithLabel checks it through a Bolts task and switches to an alternate layout if the
 * name is ellipsized. Matches beyond two open a bottom sheet, and several receiver roles open a
 * popup menu. Most view references are null-checked, because findViewById returns null for ids the
 * inflated layout does not contain.
 */
package app.forms;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.internal.LinkedTreeMap;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.DraftForm;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.views.forms.formSearchResponseDetail.FormSearchResponseDetailAdapter;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import forms.adapters.EditedFormsAdapter;
import ui.adapter.BaseViewHolder;

/**
 * The holder is the click and long-click listener for its own card, matches text and view-all row,
 * and onClick and onLongClick tell these apart by view id.
 */
public class DraftFormViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener  {

    /**
     * These view fields are filled once in bindViews and reused on every bind. cardLayout,
     * contentLayout and statusText are used without null checks on some paths, so any layout used
     * with this holder needs those ids.
     */
    private LinearLayout cardLayout, formNameLayout, detailsLayout, locationLayout;
    private TextView formNameText, snoText, dateText, editLabelText, nameText, receiverText, byLabelText, locationText;
    private TextView nameValueText, prefixText, editStatusText, headerLabel;
    private TextView statusText, receiverNameText, receiverCountText, receiverIconText, matchesText, moreText, editStatusAltText, editStatusAltText2;
    private ConstraintLayout receiverEmptyLayout, ellipsizedLayout, receiversLayout, viewAllLayout;
    private RelativeLayout contentLayout;
    /**
     * The listener is replaced on each bind and may be null; every callback into it is guarded.
     */
    private EditedFormsAdapter.DraftFormListener listener;
    /**
     * The form from the latest bind; the click handlers and the matches sheet read it, not the
     * form passed in when a listener was attached.
     */
    private DraftForm draftForm;
    /**
     * The one-argument constructor keeps these defaults. The four-argument constructor overrides
     * all five flags except showAllMatches, which nothing here sets, so matches are capped at two
     * in the row.
     */
    private boolean showFormName = true, showLabel = true, showNameLabel = true, isEditMode = false, showDetails = false, showAllMatches = false;
    /**
     * Starts as an empty UserForm, so the view-all callback can fire before setUserForm is called;
     * setUserForm(null) disables that callback.
     */
    private UserForm userForm = new UserForm();

    /**
     * This holder uses the default flags: form name, edit label and name label shown, edit mode
     * off, details off.
     */
    public DraftFormViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public DraftFormViewHolder(View itemView, boolean showFormName, boolean showLabel, boolean showDetails) {
        super(itemView);
        this.showFormName = showFormName;
        this.showLabel = showLabel;
        // Edit mode follows showLabel, and the name label follows showDetails. For example, (view,
        // false, true, false) hides the form name, shows the edit label, sends bindStatus down its
        // edit-mode branch and skips the name label.
        this.isEditMode = showLabel;
        this.showDetails = showDetails;
        this.showNameLabel = showDetails;
        bindViews(itemView);
    }

    // Resolves once the text view is laid out: true if its last line is ellipsized.
    private Task checkEllipsized(TextView textView, String text) {
        // The completion source lets the runnable posted below resolve the returned task at a
        // later point.
        TaskCompletionSource completionSource = new TaskCompletionSource();
        // Posting defers the check until the view's queue runs. By then the text set just before
        // the call has been laid out, so getLayout and the ellipsis counts reflect it.
        textView.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = textView.getLayout();
                if (layout != null) {
                    LogInstrumentation.d("truncateName",""+layout.getText());
                    int lines = layout.getLineCount();
                    // With no lines there is no last line to ask about, and getEllipsisCount(-1)
                    // would be called.
                    if(lines <= 0) {
                        completionSource.setResult(false);
                        return;
                    }
                    // Only the final laid-out line is checked, because a line limit puts the
                    // ellipsis on the last shown line. For a three-line layout this checks line
                    // index 2.
                    if (layout.getEllipsisCount(lines - 1) > 0) {
                        LogInstrumentation.d("editFormVh","true");
                        completionSource.setResult(true);
                    } else {
                        completionSource.setResult(false);
                    }
                }
            }
        });
        return completionSource.getTask();
    }

    /**
     * Match entries may come in as a HashMap or as Gson's LinkedTreeMap, which Gson produces for
     * JSON objects read into an Object type. Both are read under the "h" key. A missing key gives
     * null, and any other entry type gives an empty string.
     */
    private String getMatchText(Object match) {
        if (match instanceof HashMap) {
           return (String) ((HashMap) match).get("h");
        } else if (match instanceof LinkedTreeMap) {
            return (String) ((LinkedTreeMap) match).get("h");
        }
        return "";
    }

    /**
     * Looks up every view once per holder and registers the holder itself as listener, so later
     * binds only change text and visibility.
     */
    private void bindViews(View itemView) {
        dateText = itemView.findViewById(ResourceIds.form_send_time);

        cardLayout = itemView.findViewById(ResourceIds.cardLayout);
        formNameText = itemView.findViewById(ResourceIds.name);
        editLabelText = itemView.findViewById(ResourceIds.edit_label);
        nameText = itemView.findViewById(ResourceIds.name_sent_to);

        snoText = itemView.findViewById(ResourceIds.sno);

        statusText = itemView.findViewById(ResourceIds.status);
        editStatusText = itemView.findViewById(ResourceIds.statusEdit);
        editStatusAltText2 = itemView.findViewById(ResourceIds.statusEdit2);
        editStatusAltText = itemView.findViewById(ResourceIds.statusEdit3);

        receiverText = itemView.findViewById(ResourceIds.receiverName);
        nameValueText = itemView.findViewById(ResourceIds.formType);
        byLabelText = itemView.findViewById(ResourceIds.byLabel);
        prefixText = itemView.findViewById(ResourceIds.prefixText);
        formNameLayout = itemView.findViewById(ResourceIds.formNameLayout);
        headerLabel = itemView.findViewById(ResourceIds.headerLabel);

        locationText = itemView.findViewById(ResourceIds.locationName);
        receiverNameText = itemView.findViewById(ResourceIds.receiverNames);
        receiverCountText = itemView.findViewById(ResourceIds.receiverCount);
        receiverIconText = itemView.findViewById(ResourceIds.receiverIcon);

        detailsLayout = itemView.findViewById(ResourceIds.detailsLayout);

        locationLayout = itemView.findViewById(ResourceIds.locationLayout);

        receiverEmptyLayout = itemView.findViewById(ResourceIds.receiverEmptyLayout);
        ellipsizedLayout = itemView.findViewById(ResourceIds.ellipsizedLayout);

        receiversLayout = itemView.findViewById(ResourceIds.receiversLayout);
        viewAllLayout = itemView.findViewById(ResourceIds.viewAllLayout);
        contentLayout = itemView.findViewById(ResourceIds.contentLayout);

        matchesText = itemView.findViewById(ResourceIds.matches);
        this.moreText = itemView.findViewById(ResourceIds.moreText);

        // The view-all row starts hidden; bind shows it only for the placeholder form whose id is
        // "viewAll".
        if (viewAllLayout != null) {
            viewAllLayout.setOnClickListener(this);
            viewAllLayout.setVisibility(View.GONE);
        }

        // cardLayout is used without a null check, so its id must be present in every layout given
        // to this holder.
        cardLayout.setOnClickListener(this);

        // A tap on the matches text opens the same edit callback as a tap on the card.
        if(matchesText!=null) {
            matchesText.setOnClickListener(this);
        }

        // Long press is registered only on the card, which is also the only id onLongClick
        // consumes.
        cardLayout.setOnLongClickListener(this);
    }

    /**
     * Renders up to two match entries as HTML, or all of them when showAllMatches is set, one
     * entry per line. For five matches with showAllMatches false, length is 2, the two rendered
     * entries are joined by a single newline, and moreText becomes visible.
     */
    private void setMatchesText(ArrayList matches, TextView textView) {
        Spanned spanned;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int length = showAllMatches ? matches.size() : Math.min(matches.size(),2);
        for (int i = 0 ; i < length; i++) {
            // Objects.toString turns a null from getMatchText into an empty string before parsing,
            // so a match without an "h" value renders as nothing.
            spanned = androidx.core.text.HtmlCompat.fromHtml(java.util.Objects.toString(getMatchText(matches.get(i)), ""), 63);
            SpannableStringBuilder sb = new SpannableStringBuilder(spanned);
            // The separator goes in only when earlier text exists, so the first entry has no
            // leading newline. If an earlier entry renders empty, no newline is added before the
            // next one.
            if (spannableStringBuilder.length() > 0) {
                spannableStringBuilder.append("\n");
            }
            spannableStringBuilder.append(sb, 0, sb.length());
        }

        // The "more" link depends only on the match count, not on showAllMatches. moreText is used
        // without a null check here, although bindMatches guards it in its empty case.
        if(matches.size()>2) {
            moreText.setVisibility(View.VISIBLE);
            // The link has its own anonymous listener and opens the sheet with every match, so its
            // taps never reach onClick.
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMatchesSheet();
                }
            });
        } else {
            moreText.setVisibility(View.GONE);
        }

        // The SPANNABLE buffer type together with LinkMovementMethod makes anchors in the rendered
        // HTML tappable inside the row.
        textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Hands the last bound form to the listener; with no listener the tap does nothing.
     */
    private void onEditClicked() {
        if(listener!=null) {
            listener.onEditFormClicked(draftForm);
        }
    }

    /**
     * The popup is always anchored to receiversLayout, whatever view was clicked, and lists every
     * receiver role of the form passed in.
     */
    private void onReceiversClicked(DraftForm form, View view) {
        showReceiverMenu(receiversLayout, form.getReceiverRoles());
    }

    private void bindMatches(DraftForm form) {
        // Sample HTML entries; they are built but never displayed.
        ArrayList<String> eslEntries = new ArrayList<>();
        HashMap<String,String> sampleEntry = new HashMap<>();
        String testMarkdown="<div> <p><b>Bold Text</b></p><p><i>Italic Text</i> - <cite>Cited Text</cite> - <dfn>Defined Term</dfn> - <em>Emphasized Text</em></p><p><big>This text is 25% larger.</big></p><p><small>This text is 20% smaller.</small></p><p><font face='monospace' color='#FF5733'>This text uses a monospace font with an orange color.</font></p><p><tt>This text uses a monospace font family.</tt></p><p><s>Strikethrough using &lt;s&gt;</s> - <strike>Strikethrough using &lt;strike&gt;</strike> - <del>Strikethrough using &lt;del&gt;</del></p><p><u>Underlined Text</u></p><p>H<sub>2</sub>O (Subscript) - E=MC<sup>2</sup> (Superscript)</p><ul><li>Bullet Point 1</li><li>Bullet Point 2</li><li>Bullet Point 3</li></ul><p>Line Break Below:</p><br><p>Text after line break.</p><div style='border:1px solid black; padding:10px;'>This is inside a division box.</div><p>This text contains a <span style='color: red;'>red color span</span>, a <span style='background-color: yellow;'>yellow background span</span>, and a <span style='text-decoration: underline;'>underlined span</span>.</p><p dir='rtl'>This paragraph is right-to-left.</p><p dir='ltr'>This paragraph is left-to-right.</p></div>";
        eslEntries.add(testMarkdown);
        eslEntries.add(testMarkdown);
        eslEntries.add(testMarkdown);
        sampleEntry.put("h", testMarkdown);
        new ArrayList<HashMap<String, String>>().add(sampleEntry);

        // getMatches is called without a null check, so it must return a list. An empty list hides
        // both the matches text and the "more" link, so nothing remains visible from a previous
        // bind of this recycled row.
        if(matchesText!=null){
            if(!form.getMatches().isEmpty()) {
                matchesText.setVisibility(View.VISIBLE);
                setMatchesText(form.getMatches(), matchesText);
            } else {
                matchesText.setVisibility(View.GONE);
                if(moreText!=null) {
                    moreText.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Opens a bottom sheet that lists every match of the last bound form, with no two-entry cap.
     * The sheet's title comes from getName, not getFormName, and the adapter receives the form and
     * listener so taps in the sheet can reach the same callbacks.
     */
    private void showMatchesSheet(){
        BottomSheetDialog alertDialog = new BottomSheetDialog(itemView.getContext());
        View sheetView = View.inflate(itemView.getContext(),ResourceIds2.layoutFormSearchResponseDetails,null);
        RecyclerView recyclerView = sheetView.findViewById(ResourceIds.formDetailsRecyclerView);
        TextView formName = sheetView.findViewById(ResourceIds.formNameText);

        formName.setText(draftForm.getName());
        ArrayList<Object> matches = draftForm.getMatches();
        FormSearchResponseDetailAdapter adapterd = new FormSearchResponseDetailAdapter();
        adapterd.setMatches(matches,draftForm,listener);
        // The list's size does not change with its content, so fixed-size mode lets RecyclerView
        // skip relayout of the sheet when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapterd);

        alertDialog.setContentView(sheetView);
        alertDialog.show();
    }

    /**
     * Covers three cases. With no roles it hides the row and icon and shows the empty placeholder.
     * With one role it shows that name and no count. With several it shows the first name followed
     * by ", " and a "+N" count; for roles ["A", "B", "C"] that gives "A, " and "+2". Any
     * exception, for example from a view missing in this layout, is printed, and the rest of bind
     * still runs.
     */
    private void bindReceivers(DraftForm form) {
        try {
            if (receiversLayout != null) {
                if (form.getReceiverRoles() != null && form.getReceiverRoles().size() > 0) {
                    receiversLayout.setVisibility(View.VISIBLE);
                    receiverIconText.setVisibility(View.VISIBLE);
                    receiverEmptyLayout.setVisibility(View.GONE);

                    if (form.getReceiverRoles().size() == 1) {
                        receiverNameText.setText(form.getReceiverRoles().get(0));
                        receiverCountText.setVisibility(View.GONE);
                        // Clearing the listener and clickability removes any popup wiring left by
                        // an earlier bind that had several roles.
                        receiversLayout.setOnClickListener(null);
                        receiversLayout.setClickable(false);
                    } else {
                        receiverNameText.setText(form.getReceiverRoles().get(0) + ", ");

                        if (form.getReceiverRoles().size() > 1) {
                            receiverCountText.setVisibility(View.VISIBLE);
                            // The count leaves out the role already shown by name, so four roles
                            // give "+3".
                            receiverCountText.setText("+" + (form.getReceiverRoles().size() - 1));
                        } else {
                            receiverCountText.setVisibility(View.GONE);
                        }

                        // The popup listing every role is wired only when there are two or more
                        // roles. With a single role, any click listener from an earlier bind of
                        // this recycled view is cleared.
                        receiversLayout.setOnClickListener(view -> onReceiversClicked( form, view));
                    }
                } else {
                    receiversLayout.setVisibility(View.GONE);
                    receiverIconText.setVisibility(View.GONE);
                    receiverEmptyLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one menu item per role name. Picking any item only dismisses the menu, and returning
     * true marks the selection as handled.
     */
    private void showReceiverMenu(View v, ArrayList<String> list) {
        PopupMenu dw = new PopupMenu(getContext(),v);
        for(String name : list){
            dw.getMenu().add(name);
        }
        dw.setOnMenuItemClickListener(item -> {
            dw.dismiss();
            return true;
        });
        dw.show();

    }

    /**
     * Shows the location row only for a non-null, non-empty name, so an empty name hides the row
     * instead of showing a blank line. Exceptions are printed and do not stop bind.
     */
    private void bindLocation(DraftForm form) {
        try {
            if (locationLayout != null) {
                if (form.getLocName() != null && !form.getLocName().isEmpty()) {
                    locationLayout.setVisibility(View.VISIBLE);
                    locationText.setText(form.getLocName());
                } else {
                    locationLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits first on whether the form has a non-empty serial number; without one only the edit
     * label stays visible. With one, edit mode and the status string decide how the name is shown,
     * and the status chip is styled afterwards. This runs after the header code in bind, so the
     * editLabelText visibility set there is overridden on every path through this method.
     */
    private void bindStatus(DraftForm form) {
        if (form.getSno() != null && !form.getSno().isEmpty()) {

            // The edit label is resolved in this order, with case-insensitive comparisons:
            // editStatus "edited", then "editing", then the isIsEdited flag. Otherwise the label
            // is cleared and its alternate copy hidden. For example, editStatus "EDITED" sets the
            // edited text on all three status views.
            if (isEditMode) {
                if(editStatusAltText!=null){
                    editStatusAltText.setVisibility(View.VISIBLE);
                }
                if(form.getEditStatus()!=null && !form.getEditStatus().isEmpty() && form.getEditStatus().equalsIgnoreCase("edited")){
                    editStatusText.setText(ResourceIds3.edited);
                    editStatusAltText.setText(ResourceIds3.edited);
                    editStatusAltText2.setText(ResourceIds3.edited);
                }
                else if(form.getEditStatus()!=null && form.getEditStatus().equalsIgnoreCase("editing")){
                    editStatusText.setText(ResourceIds3.editing);
                    editStatusAltText2.setText(ResourceIds3.editing);
                    editStatusAltText.setText(ResourceIds3.editing);
                } else if (form.isIsEdited()) {
                    editStatusText.setText(ResourceIds3.edited);
                    editStatusAltText2.setText(ResourceIds3.edited);
                    editStatusAltText.setText(ResourceIds3.edited);
                } else {
                    if(editStatusAltText!=null){
                        editStatusAltText.setVisibility(View.GONE);
                    }
                    if(editStatusText!=null){
                        editStatusText.setText("");
                    }
                }
                if(editStatusText!=null){
                    editStatusText.setVisibility(View.VISIBLE);
                }

                // Pending forms are shown as sitting with their receiver, labelled "With ".
                // Without a receiver name only the serial number remains. The receiver-roles row
                // is bound only on this path.
                if (form.getStatus() != null && form.getStatus().equalsIgnoreCase("pending")) {
                    if(editLabelText!=null){
                        editLabelText.setVisibility(View.GONE);
                    }

                    if (form.getReceiverName() != null && !form.getReceiverName().isEmpty()) {
                        if(snoText!=null){
                            snoText.setVisibility(View.VISIBLE);
                            snoText.setText(form.getSno());
                        }
                        if(byLabelText!=null){
                            byLabelText.setVisibility(View.VISIBLE);
                            byLabelText.setText("With ");
                        }
                        if(receiverText!=null){
                            receiverText.setVisibility(View.VISIBLE);
                            receiverText.setText(form.getReceiverName());
                            showByOrWithLabel("With ", form.getReceiverName(), receiverText, form);
                        }
                    } else {
                        if(snoText!=null){
                            snoText.setVisibility(View.VISIBLE);
                            snoText.setText(form.getSno());
                        }
                        if(byLabelText!=null) {
                            byLabelText.setVisibility(View.GONE);
                        }
                        if(receiverText!=null) {
                            receiverText.setVisibility(View.GONE);
                        }
                    }

                    bindReceivers(form);
                } else {
                    // Other non-empty statuses hide the roles row and show its empty placeholder,
                    // then present the sender labelled "By ".
                    if (form.getStatus() != null && !form.getStatus().isEmpty()) {
                        if (receiversLayout != null) {
                            receiversLayout.setVisibility(View.GONE);
                            receiverIconText.setVisibility(View.GONE);
                            receiverEmptyLayout.setVisibility(View.VISIBLE);
                        }
                        if(editLabelText!=null) {
                            editLabelText.setVisibility(View.GONE);
                        }
                        if (form.getSenderName() != null && !form.getSenderName().isEmpty()) {
                            if(snoText!=null){
                                snoText.setVisibility(View.VISIBLE);
                                snoText.setText(form.getSno());
                            }
                            if(receiverText!=null){
                                receiverText.setVisibility(View.VISIBLE);
                                receiverText.setText(form.getSenderName());
                                showByOrWithLabel("By ",form.getSenderName(), receiverText, form);
                            }
                            if(byLabelText!=null){
                                byLabelText.setVisibility(View.VISIBLE);
                                byLabelText.setText("By ");
                            }
                        } else {
                            if(byLabelText!=null) {
                                byLabelText.setVisibility(View.GONE);
                            }
                            if(receiverText!=null) {
                                receiverText.setVisibility(View.GONE);
                            }
                            if(snoText!=null) {
                                snoText.setText(form.getSno());
                            }
                        }

                        // For returned forms with a receiver name, the receiver replaces the
                        // sender in receiverText. byLabelText keeps whatever the sender branch
                        // set, so it stays hidden if there was no sender name. A second ellipsis
                        // check is then posted for the new text.
                        if (form.getStatus() != null && form.getStatus().equalsIgnoreCase("returned")) {
                            if (form.getReceiverName() != null && !form.getReceiverName().isEmpty()) {
                                if(receiverText!=null){
                                    receiverText.setVisibility(View.VISIBLE);
                                    receiverText.setText(form.getReceiverName());
                                    showByOrWithLabel("By ",form.getReceiverName(), receiverText, form);
                                }
                            }
                        }
                    } else {
                        // With a serial number but no status, only the serial number is shown and
                        // the details block is hidden.
                        if(snoText!=null) {
                            snoText.setVisibility(View.VISIBLE);
                            snoText.setText(form.getSno());
                        }

                        if(editLabelText!=null) {
                            editLabelText.setVisibility(View.GONE);
                        }

                        if(detailsLayout!=null) {
                            detailsLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Outside edit mode the sender is labelled with the localized "by" string plus a
                // space instead of the fixed "By " used in edit mode. The name view is hidden on
                // both paths.
                if (form.getStatus() != null && (form.getStatus().equalsIgnoreCase("pending") || form.getStatus().equalsIgnoreCase("returned"))) {
                    if(snoText!=null){
                        snoText.setVisibility(View.VISIBLE);
                        snoText.setText(form.getSno());
                    }
                    if(editLabelText!=null) {
                        editLabelText.setVisibility(View.GONE);
                    }
                    if(nameText!=null) {
                        nameText.setVisibility(View.GONE);
                    }
                    if (form.getSenderName() != null && !form.getSenderName().isEmpty()) {
                        if(receiverText!=null){
                            receiverText.setVisibility(View.VISIBLE);
                            receiverText.setText(form.getSenderName());
                            showByOrWithLabel(getContext().getString(ResourceIds3.by)+" ",form.getSenderName(), receiverText, form);
                        }
                        if(byLabelText!=null){
                            byLabelText.setVisibility(View.VISIBLE);
                            byLabelText.setText(getContext().getString(ResourceIds3.by)+" ");
                        }
                    }
                } else {
                    if(snoText!=null){
                        snoText.setVisibility(View.VISIBLE);
                        snoText.setText(form.getSno());
                    }
                    if(editLabelText!=null) {
                        editLabelText.setVisibility(View.GONE);
                    }
                    if(nameText!=null) {
                        nameText.setVisibility(View.GONE);
                    }
                    if (form.getSenderName() != null && !form.getSenderName().isEmpty()) {
                        if(receiverText!=null){
                            receiverText.setVisibility(View.VISIBLE);
                            receiverText.setText(form.getSenderName());
                            showByOrWithLabel(getContext().getString(ResourceIds3.by)+" ",form.getSenderName(), receiverText, form);
                        }
                        if(byLabelText!=null){
                            byLabelText.setVisibility(View.VISIBLE);
                            byLabelText.setText(getContext().getString(ResourceIds3.by)+" ");
                        }
                    }
                }
            }

            // The status chip has a case-insensitive mapping. "accepted", "submitted" and
            // "approved" share one style, and only "submitted" gets the submitted text, so
            // "approved" reads as accepted. "returned" and "suspended" reuse the rejected
            // background with their own text.
            if (form.getStatus() != null && !form.getStatus().isEmpty()) {
                statusText.setVisibility(View.VISIBLE);

                if (form.getStatus().equalsIgnoreCase("accepted") || form.getStatus().equalsIgnoreCase("submitted") || form.getStatus().equalsIgnoreCase("approved")) {
                    statusText.setTextColor(Color.parseColor("#0ebf75"));
                    statusText.setBackground(getContext().getResources().getDrawable(DrawableIds.bg_status_accepted));
                    statusText.setText(form.getStatus().equalsIgnoreCase("submitted") ? getContext().getString(ResourceIds3.submitted) : getContext().getString(ResourceIds3.accepted));
                } else if (form.getStatus().equalsIgnoreCase("rejected")) {
                    statusText.setTextColor(Color.parseColor("#f95757"));
                    statusText.setBackground(getContext().getResources().getDrawable(DrawableIds.bg_status_rejected));
                    statusText.setText(ResourceIds3.rejected);
                } else if (form.getStatus().equalsIgnoreCase("pending")) {
                    statusText.setTextColor(Color.parseColor("#f8a221"));
                    statusText.setBackground(getContext().getResources().getDrawable(DrawableIds.bg_status_pending));
                    statusText.setText(ResourceIds3.pending);
                } else if (form.getStatus().equalsIgnoreCase("returned")) {
                    statusText.setTextColor(Color.parseColor("#f95757"));
                    statusText.setBackground(getContext().getResources().getDrawable(DrawableIds.bg_status_rejected));
                    statusText.setText(ResourceIds3.returned);
                } else if (form.getStatus().equalsIgnoreCase("suspended")) {
                    statusText.setText(ResourceIds3.suspended);
                    statusText.setBackground(getContext().getResources().getDrawable(DrawableIds.bg_status_rejected));
                    statusText.setTextColor(Color.parseColor("#E74D3C"));

                } else {
                    // Any other status is shown capitalized, for example "DRAFT" becomes "Draft".
                    // substring(0, 1) is safe because the status was checked to be non-empty
                    // above.
                    if (form.getStatus() != null && !form.getStatus().isEmpty()) {
                        String capitalizedStringOne = form.getStatus().substring(0, 1).toUpperCase() + form.getStatus().substring(1).toLowerCase();
                        statusText.setText(capitalizedStringOne);
                        statusText.setBackground(getContext().getResources().getDrawable(DrawableIds.bg_status_pending));
                        statusText.setTextColor(getContext().getResources().getColor(ColorIds.status_default_text));
                    }
                }
            } else {
                statusText.setVisibility(View.GONE);
            }
        } else {
            // Without a serial number the row shows only the edit label, with serial number,
            // status chip and details hidden.
            if(snoText!=null){
                snoText.setVisibility(View.GONE);
            }
            if(statusText!=null){
                statusText.setVisibility(View.GONE);
            }
            if(detailsLayout!=null) {
                detailsLayout.setVisibility(View.GONE);
            }

            if(editLabelText!=null) {
                editLabelText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * After the check on receiverText resolves, true shows the ellipsized layout with the prefix
     * label and the full name in nameValueText. It also shows the alternate status text in place
     * of the main one. false restores the normal layout and the empty placeholder. Each branch
     * sets every view it touches, which overwrites state left by an earlier bind of this recycled
     * row.
     */
    private void showByOrWithLabel(String label,String name, TextView receiverText, DraftForm form) {
        // The check reads receiverText's current layout; the name argument is passed along but
        // only the continuation uses it.
        checkEllipsized(receiverText,name).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // The task's result is the Boolean set by checkEllipsized, so the cast matches
                // what that method stores.
                if ((Boolean) task.getResult()) {
                    if (ellipsizedLayout != null) {
                        ellipsizedLayout.setVisibility(View.VISIBLE);
                    }

                    if(receiverEmptyLayout!=null){
                        receiverEmptyLayout.setVisibility(View.GONE);
                    }

                    if(editStatusAltText!=null){
                        editStatusAltText.setVisibility(View.VISIBLE);
                    }

                    if(editStatusText!=null){
                        editStatusText.setVisibility(View.GONE);
                    }

                    if(editStatusAltText2!=null){
                        // The second alternate status view is INVISIBLE in both branches, so it
                        // keeps its space in the layout without being drawn.
                        editStatusAltText2.setVisibility(View.INVISIBLE);
                    }

                    if (prefixText != null) {
                        prefixText.setText(label);
                    }

                    if (nameValueText != null) {
                        nameValueText.setText(name);
                    }
                }
                else {
                    if (ellipsizedLayout != null) {
                        ellipsizedLayout.setVisibility(View.GONE);
                    }

                    if(receiverEmptyLayout!=null){
                        receiverEmptyLayout.setVisibility(View.VISIBLE);
                    }
                    if(editStatusAltText!=null){
                        editStatusAltText.setVisibility(View.GONE);
                    }
                    if(editStatusText!=null) {
                        editStatusText.setVisibility(View.VISIBLE);
                    }

                    if(editStatusAltText2!=null){
                        editStatusAltText2.setVisibility(View.INVISIBLE);
                    }
                }
                return null;
            }
        });
    }

    /**
     * getFormId must be non-null, since equalsIgnoreCase is called on it directly. A form whose id
     * is "viewAll", in any case, acts as the footer row: content is hidden and the view-all row
     * shown. Here viewAllLayout is used without the null check the other branch has.
     */
    public void bind(final DraftForm form, EditedFormsAdapter.DraftFormListener listener) {
        this.draftForm = form;
        this.listener=listener;

        if(form.getFormId().equalsIgnoreCase("viewAll")){
            contentLayout.setVisibility(View.GONE);

            viewAllLayout.setVisibility(View.VISIBLE);

        }
        else {
            contentLayout.setVisibility(View.VISIBLE);

            if(viewAllLayout!=null){
                viewAllLayout.setVisibility(View.GONE);
            }

            // The form name row follows showFormName. The label code below may hide formNameText
            // again when the name label is used instead.
            if(showFormName){
                if(formNameText!=null){
                    formNameText.setVisibility(View.VISIBLE);
                    formNameText.setText(form.getFormName());
                }

                if(formNameLayout!=null){
                    formNameLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(formNameText!=null){
                    formNameText.setVisibility(View.GONE);
                }
                if(formNameLayout!=null){
                    formNameLayout.setVisibility(View.GONE);
                }
            }

            // The header label is made visible for every content row and is never hidden here.
            if(headerLabel!=null){
                headerLabel.setVisibility(View.VISIBLE);
            }

            if (showLabel) {
                if(editLabelText!=null){
                    editLabelText.setVisibility(View.VISIBLE);
                    editLabelText.setText(ResourceIds3.edit_label);
                }
            } else {
                // With the name label on, nameText shows getName whenever a sender name exists.
                // Otherwise it shows getName only if that is non-empty, and it hides only when
                // both are empty.
                if(showNameLabel){
                    if(formNameText!=null){
                        formNameText.setVisibility(View.GONE);
                    }

                    if(nameText!=null) {
                        nameText.setVisibility(View.VISIBLE);
                        if(form.getSenderName()!=null && !form.getSenderName().isEmpty()) {
                            nameText.setText(form.getName());
                        }
                        else if(form.getName()!=null && !form.getName().isEmpty()){
                            nameText.setText(form.getName());
                        } else {
                            nameText.setVisibility(View.GONE);
                        }
                    }

                    if(editLabelText!=null){
                        editLabelText.setVisibility(View.VISIBLE);
                        editLabelText.setText(ResourceIds3.edit_label);
                    }

                }
                else {
                    if(showFormName){
                        if(formNameText!=null){
                            formNameText.setVisibility(View.VISIBLE);
                            formNameText.setText(form.getFormName());
                        }
                    }
                    else {
                        if(formNameText!=null){
                            formNameText.setVisibility(View.GONE);
                        }
                    }
                    if(editLabelText!=null){
                        editLabelText.setVisibility(View.GONE);
                    }
                }
            }

            // The main edit-status view is made visible before bindStatus. A later ellipsis result
            // from showByOrWithLabel may hide it again.
            if(editStatusText!=null){
                editStatusText.setVisibility(View.VISIBLE);
            }

            try {
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                // getTimeStamp must be a string of epoch milliseconds. If it is null or not
                // numeric, Long.valueOf throws, the exception is printed, and dateText keeps
                // whatever it showed before.
                calendar.setTimeInMillis(Long.valueOf(form.getTimeStamp()));

                String date = DateFormat.format("dd MMM yyyy", calendar).toString();
                // The day marker is forced to upper case, so "09:05 pm" becomes "09:05 PM" before
                // date and time are joined as "date, time".
                String time = DateFormat.format("hh:mm a", calendar).toString().replace("am", "AM").replace("pm", "PM");

                if(dateText!=null){
                    dateText.setVisibility(View.VISIBLE);
                    dateText.setText(String.format("%s, %s", date, time));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Status runs before location and matches. It sets the edit label, serial number, name
            // and chip, and may post the asynchronous ellipsis check.
            bindStatus(form);

            bindLocation(form);

            bindMatches(form);
        }
    }

    /**
     * The stored form is what onClick passes to onViewAllClicked; a null here turns that tap into
     * a no-op.
     */
    public void setUserForm(UserForm userForm) {
        this.userForm = userForm;
    }

    /**
     * Only a non-empty name replaces the current text and shows the view; null or empty input
     * leaves the row as it is. The next bind rewrites formNameText from the form.
     */
    public void setFormName(String formName) {
        if (formNameText != null && formName!=null && !formName.isEmpty()) {
            formNameText.setVisibility(View.VISIBLE);
            formNameText.setText(formName);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps on the card and on the matches text both go to the edit callback with the last
        // bound form. The view-all row instead passes the stored userForm.
        if (view.getId() == ResourceIds.cardLayout || view.getId() == ResourceIds.matches) {
            onEditClicked();
        } else if (view.getId() == ResourceIds.viewAllLayout) {
            if (listener != null && userForm!=null) {
                listener.onViewAllClicked(userForm);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == ResourceIds.cardLayout) {
            if (listener != null) {
                listener.onEditFormLongClicked(draftForm);
            }
            // Returning true consumes the long press on the card, so no click follows it.
            return true;
        }
        // For other views, returning false leaves the long press unconsumed, so the view may
        // also handle it as a regular click.
        return false;
    }
}
