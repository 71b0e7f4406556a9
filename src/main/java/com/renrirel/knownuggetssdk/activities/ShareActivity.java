/*
 * Collects share options from the launching intent's extras and, when ShareView reports the chosen
 * recipients, routes them to one action. The three-list onSendClicked checks its flags in a fixed
 * order: incident share, then form response, then chat forward, then multi-select, and otherwise
 * sends a task list. The four-list variant acts only for shift creation. ShareRequests sends end
 * with a completion dialog whose OK closes the screen, chat forwards resend the message and its
 * media to each recipient, and multi-select hands the selection back as the activity result.
 */
package com.renrirel.knownuggetssdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.sharing.ShareRequests;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.nuggetDetail.IssueActivity;
import com.renrirel.knownuggetssdk.modelClasses.ChatMessage;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.views.chat.ChatHelper;
import com.renrirel.knownuggetssdk.views.chat.GroupChatHelper;
import com.renrirel.knownuggetssdk.views.share.ShareView;

import base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * This activity will hold the ShareView which shows the list of groups/users with checkboxes allowing people to select multiple recipients and then share content with the selected people.
 */
public class ShareActivity extends BaseActivity implements ShareView.ShareViewListener {
    private ShareView shareView;
    private String nuggetId;
    private String authorId;
    // Incident specific flag
    private boolean fromIncidentShare;
    private String classificationType;
    private boolean isShiftCreation;
    /**
     * Passed whole to ShareRequests.sendShift. onCreate replaces this empty map with the
     * "shiftMap" extra, which is null when that extra is absent.
     */
    private HashMap shiftMap = new HashMap();
    private boolean fromForm;
    private boolean fromMultiSelect;
    /**
     * Submission time forwarded with sendResponse; it is 0 when the extra is absent.
     */
    private long formSubmittedAt;
    private String formResponseId;
    /**
     * Extras for IssueActivity, opened from the completion dialog only when openIssue is true; a
     * "type" of "issue" is added to it before use.
     */
    private Bundle issueViewBundle;
    private String initiatorId;
    private boolean isChatForward = false;
    /**
     * Message resent to every selected user and group when isChatForward is set; its forward key
     * and forwarded flag are changed before sending.
     */
    private ChatMessage chatMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecureWindow(getWindow());
        setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the layout shows but ShareView is never initialized, so shareView stays
        // null, which the null checks in onActivityResult and onBackPressed cover.
        if (bundle == null) return;
        nuggetId = bundle.getString("nuggetId");
        authorId = bundle.getString("authorId");
        boolean showOnlyGroups = bundle.getBoolean("showOnlyGroups", false);
        fromIncidentShare = bundle.getBoolean("isFromIncidentShare", false);
        classificationType = bundle.getString("classificationType", "general");
        isShiftCreation = bundle.getBoolean("isShiftCreation", false);
        shiftMap = (HashMap) bundle.getSerializable("shiftMap");
        fromForm = bundle.getBoolean("isFromForm", false);
        fromMultiSelect = bundle.getBoolean("isFromMultiSelect", false);
        formSubmittedAt = bundle.getLong("formSubmittedAt", 0);
        formResponseId = bundle.getString("formResponseId", "");
        issueViewBundle = bundle.getBundle("issueViewBundle");
        initiatorId = bundle.getString("initiatorId","");
        isChatForward = bundle.getBoolean("isChatForward", false);
        chatMessage = (ChatMessage) bundle.getSerializable("chatMessage");
        shareView = (ShareView) findViewById(R.id.shareView);
        // This activity implements ShareViewListener and is handed to the view here, which is how
        // the chosen recipients come back through onSendClicked.
        shareView.initialize(this);
        initShareView();

    }

    /**
     * The screen's common setup once ShareView has put its toolbar in as the action bar.
     */
    private void initShareView() {
        setupBaseActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (shareView != null) shareView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (shareView != null) shareView.onBackPressed();
    }

    @Override
    public void onSendClicked(List userList, List groupList, List rolesList) {
        // Only the first matching flag in this chain runs. For example, with isFromForm and
        // isChatForward both true, only the form response is sent.
        if (fromIncidentShare) {
            ShareRequests.sendIssue(ShareActivity.this, authorId, nuggetId, userList, groupList);
            showSimpleDialog(R.string.incident_sent_title_msg);
        } else if (fromForm) {
            ShareRequests.sendResponse(ShareActivity.this, authorId, nuggetId, formSubmittedAt, userList, groupList, rolesList, this.formResponseId, initiatorId);
            showSimpleDialog(R.string.response_sent_title_msg);
        } else if(isChatForward){
            // The forward key is set to the message's own key. The forwarded flag is true only
            // when a user is signed in and the message came from someone else, so forwarding one's
            // own message leaves it unmarked.
            chatMessage.setForwardKey(chatMessage.getKey());
            if (Helper.getUser(this) != null && !Objects.equals(chatMessage.getFrom(), Helper.getUserUid(this))) {
                chatMessage.setForwarded(true);
            } else {
                chatMessage.setForwarded(false);
            }
            // Send message/media to users
            for(String user : (List<String>)userList) {
                ChatHelper.sendMessage(this, user,
                        chatMessage.getMessage(),
                        null, chatMessage);
                ChatHelper.sendChatNotificationToUser(this,user,chatMessage.getMessage());
                if (chatMessage.getImageURL() != null && !chatMessage.getImageURL().isEmpty()) {
                    ChatHelper.setMediaCenterMedia(this, chatMessage.getImageURL(), user, chatMessage.getKey(),false);
                } else if (chatMessage.getPdfURL() != null && !chatMessage.getPdfURL().isEmpty()) {
                    ChatHelper.setMediaCenterPdf(this, chatMessage.getPdfURL(), user, chatMessage.getPdfTitle(), chatMessage.getSize(),chatMessage.getKey());
                } else if (chatMessage.getVideoURL() != null && !chatMessage.getVideoURL().isEmpty()) {
                    ChatHelper.setMediaCenterVideo(this, chatMessage.getVideoURL(), chatMessage.getImgURL(), user, chatMessage.getSize(),chatMessage.getKey());
                }
            }
            // Send message/media to groups
            for(String group : (List<String>)groupList) {
                GroupChatHelper.sendGroupMessage(this, group,
                        chatMessage.getMessage(),
                        null,null, chatMessage);
                GroupChatHelper.sendChatNotificationToGroup(this,group,chatMessage.getMessage());
                if (chatMessage.getImageURL() != null && !chatMessage.getImageURL().isEmpty()) {
                    GroupChatHelper.setMediaCenterMedia(this, chatMessage.getImageURL(), group, chatMessage.getKey(),false);
                } else if (chatMessage.getPdfURL() != null && !chatMessage.getPdfURL().isEmpty()) {
                    GroupChatHelper.setMediaCenterPdf(this, chatMessage.getPdfURL(), group, chatMessage.getPdfTitle(), chatMessage.getSize(),chatMessage.getKey());
                } else if (chatMessage.getVideoURL() != null && !chatMessage.getVideoURL().isEmpty()) {
                    GroupChatHelper.setMediaCenterVideo(this, chatMessage.getVideoURL(), chatMessage.getImgURL(), group, chatMessage.getSize(),chatMessage.getKey());
                }
            }
            // The chat path closes at once, without a completion dialog.
            finish();
        } else if (fromMultiSelect) {
            // The selection is read from ShareView's adapter rather than the callback lists, and
            // copied into ArrayLists so it can travel as Serializable extras.
            ArrayList users = new ArrayList(shareView.adapter.getSelectedUsers());
            ArrayList groups = new ArrayList(shareView.adapter.getSelectedGroups());
            ArrayList roles = new ArrayList(shareView.adapter.getSelectedRoles());
            Intent returnIntent = new Intent();
            returnIntent.putExtra("selectedUsers", users);
            returnIntent.putExtra("selectedGroups", groups);
            returnIntent.putExtra("selectedRoles", roles);
            // "user" holds only the first selected user; nothing is put under it when no user is
            // selected.
            if (users.size() > 0) {
                returnIntent.putExtra("user", (Serializable) users.get(0));
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            ShareRequests.sendTaskList(ShareActivity.this, authorId, nuggetId, userList, groupList, classificationType);
            showSimpleDialog(R.string.sent_title_msg);

        }
    }

    @Override
    public void onSendClicked(List userList, List groupList, List rolesList, boolean passItOn) {
        // Does nothing unless the screen was opened for shift creation. The RESULT_OK set here
        // reaches the caller when the dialog's OK finishes the activity.
        if (isShiftCreation) {
            ShareRequests.sendShift(ShareActivity.this, authorId, userList, groupList, shiftMap, passItOn);
            showSimpleDialog(R.string.talk_shift_sent);
            Intent activityIntent= new Intent();
            setResult(Activity.RESULT_OK,activityIntent);
        }
    }

    /**
     * Shows nothing if the activity is already finishing. Any exception while showing the dialog
     * is swallowed, leaving the screen open without one. Cancel does nothing; only OK finishes,
     * opening IssueActivity first when openIssue is true.
     */
    private void showCompletionDialog(final int messageRes, final boolean openIssue) {
        try {
            if (!isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(ShareActivity.this, R.string.report_sent_dialog_title, R.string.report_sent_dialog_hint, R.string.report_sent_dialog_secondary_txt, messageRes, false, false, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                        if (openIssue) {
                            openIssueActivity(issueViewBundle);
                        }
                        finish();
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });
            }
        } catch (Exception e) {

        }
    }

    private void openIssueActivity(Bundle issueBundle) {
        // This changes the passed bundle itself, which is issueViewBundle.
        issueBundle.putString("type", "issue");
        startActivity(new Intent(this, IssueActivity.class).putExtras(issueBundle));
    }

    /**
     * Every ShareRequests path in this class ends here, so openIssue is false for all of them.
     */
    private void showSimpleDialog(final int messageRes) {
        showCompletionDialog(messageRes, false);
    }
}
