/*
 * Shows a survey nugget as a full-screen view: a header with author, time and thumbnail, like,
 * bookmark, PDF and agree controls, and a ViewPager of questions. initialize inflates the layout,
 * binds the views and wires each control, then loads either the first section of a sectioned
 * survey or a flat list of questions. Page callbacks from SurveyPageAdapter choose the branch
 * target in nextSectionId, and onProceedClicked pages forward until the last question triggers
 * submitAnswers. submitAnswers adds each answer to the shared responses list, and
 * onSectionComplete either loads the next section or sends all responses, records consumption and
 * leaves through completeOrReturn. initialize reads the flags set by setInPlayList, so that call
 * must come first to take effect.
 */
package com.renrirel.knownuggetssdk.views.survey;

import bolts.Continuation;
import bolts.Task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.MapValueHelper;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.PdfRenderActivity;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.PdfItem;
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.views.blockingNuggets.BlockingNuggetFbHelper;

import analytics.AnalyticsTracker;

import bookmarks.BookmarkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the like and comment count listener for NuggetLikeTracker, as the click listener for
 * the like container, and as the selection listener for the question pages of SurveyPageAdapter.
 */
public class SurveyView extends FrameLayout implements NuggetLikeTracker.LikeCountListener,
        View.OnClickListener, SurveyPageAdapter.SurveyItemSelectionListener {

    private Nugget nugget;
    private User user;
    private Activity activity;
    private RelativeLayout commentsContainer;

    private RelativeLayout bookmarkContainer;
    private ImageView bookmarkIcon;
    private ImageView commentIcon;
    private RelativeLayout notesContainer;

    private RelativeLayout likeContainer;
    private ImageView likeIcon;
    private ImageView backButton;
    /**
     * Local like state, set by loadLikeState and flipped by toggleLike; onLikeCountChanged uses it
     * to pick the icon.
     */
    private boolean liked;

    private TextView likeCountView;
    private TextView commentCountView;
    private TextView userNameView;
    private TextView createdTimeView;
    private TextView titleView;
    private SimpleDraweeView thumbnail;
    private boolean isConsumed;
    private Button agreeButton;

    private ImageView pdfIcon;
    private RelativeLayout pdfContainer;
    /**
     * Starts false, but the bookmark container stays disabled until the stored state is known, so
     * a click never acts on this default.
     */
    private Boolean bookmarked = false;
    private int fontWeight = Config.FONT_LIGHT;
    private View rootView;

    /**
     * The playlist and session fields below are filled by setInPlayList and decide how consumption
     * is recorded and where the user goes after submitting.
     */
    private boolean inPlaylist;
    private boolean inSession;
    private boolean recordWithoutSession;
    private Nugget playlistNugget;
    private int playlistPosition;
    private int playlistSize;
    private NuggetLikeTracker likeLoader;
    /**
     * Only consulted in session mode; when false, finishing a survey inside a session records no
     * consumption event.
     */
    private boolean shouldRecord = true;
    /**
     * elapsedRealtime of the last accepted like tap, used by toggleLike to drop repeat taps.
     */
    private long lastClickTime = 0;

    private OnRecordConsumptionListener consumptionListener;

    private ViewPager questionPager;
    /**
     * Section maps keyed by section id, built from the nugget's sections; it stays null on the
     * flat payload path.
     */
    HashMap sectionsMap;
    /**
     * Map of the section now shown; its "questions", "sectionId", "nextSectionID" and
     * "nextSection" entries drive paging and branching.
     */
    private HashMap currentSection;
    private SurveyPageAdapter surveyPageAdapter;
    /**
     * Written into every response by addResponse, so answers from different sections can be told
     * apart.
     */
    private String currentSectionId;
    /**
     * Default target after the current section when no option picked a branch; either a section id
     * from sectionsMap or "submit".
     */
    private String resolvedNextSection;
    private String currentSectionName;


    /**
     * The Context is cast to the listener interface, so it must implement
     * OnRecordConsumptionListener or a ClassCastException is thrown.
     */
    public void setOnRecordConsumptionEventListener(Context listener) {
        consumptionListener = (OnRecordConsumptionListener) listener;
    }

    /**
     * Buckets a numeric rating string: 9 and above is high, 7 or 8 is medium, anything lower is
     * low; for example "8" gives "medium". Text that is not an integer throws
     * NumberFormatException.
     */
    public String getRatingLevel(String rating) {
        String level = "";
        int score = Integer.parseInt(rating);
        if (score >= 9) {
            level = "high";
        } else if (score >= 7) {
            level = "medium";
        } else {
            level = "low";
        }
        return level;
    }

    /**
     * Raised by onSectionComplete right after a consumption event has been recorded for the
     * finished survey.
     */
    public interface OnRecordConsumptionListener {
        void onRecordConsumptionRaised();
    }

    public SurveyView(Context context) {
        super(context);

    }

    /**
     * Flat path: a single page set with no sections, so nextSectionId stays at its last value and
     * submitting finishes the survey. The context must be an AppCompatActivity to supply the
     * fragment manager.
     */
    private void setPageAdapter(List<QuestionItem> questions) {

        surveyPageAdapter = new SurveyPageAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(), questions, this);
        questionPager.setAdapter(surveyPageAdapter);
    }


    public SurveyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurveyView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    /**
     * Branch target after this section; "submit", null or empty ends the survey in
     * onSectionComplete, and any other value is loaded as the next section id.
     */
    private String nextSectionId;

    private String nextSectionName;

    /**
     * Questions of the current section; it is only reassigned when a section map was found.
     */
    private ArrayList questions;

    private SurveyHelper surveyHelper;

    /**
     * Loads one section into the pager: it expands the app bar, clears any earlier branch choice,
     * hides the keyboard, then reads the section's ids and resolves its default next section
     * before building a new adapter.
     */
    private void setPageAdapter(String initSection) {
        expandAppBar();
        hasSelection = false;
        // Dismissing the keyboard can fail when the context is not an Activity; that failure is
        // ignored so the section still loads.
        try {
            Config.dismissKeyboard((Activity) getContext());
        } catch (Exception e) {

        }

        // When the id is not in sectionsMap this is null, and questions keeps whatever list it
        // held before.
        currentSection = (HashMap) sectionsMap.get(initSection);

        nextSectionId = MapValueHelper.getStringFromMap(currentSection, "nextSectionID");
        currentSectionId = MapValueHelper.getStringFromMap(currentSection, "sectionId");
        currentSectionName = MapValueHelper.getStringFromMap(currentSection, "sectionName");
        nextSectionName = MapValueHelper.getStringFromMap(currentSection, "nextSection");
        // Must run after currentSection and nextSectionName are set, since resolveNextSection
        // reads both and overwrites nextSectionId.
        resolveNextSection();
        if (currentSection != null) {
            questions = (ArrayList) currentSection.get("questions");
        }

        surveyPageAdapter = new SurveyPageAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager(), questions, this);
        questionPager.setAdapter(surveyPageAdapter);
    }

    /**
     * Looks the app bar up inside this view's own hierarchy; when the layout has none, nothing
     * happens.
     */
    private void expandAppBar() {
        AppBarLayout mainAppBar = findViewById(ResourceIds.appBar);
        if (mainAppBar != null) {
            mainAppBar.setExpanded(true, true);
        }
    }

    /**
     * Stores the arguments and builds the whole screen. bindViews must run right after inflation
     * because every later setup step uses the bound views. isSubmitted and isPreview are kept for
     * completeOrReturn, and a preview skips start analytics and the rewards.
     */
    public void initialize(Nugget nugget, User user, Activity activity, boolean recordWithoutSession, boolean isSubmitted, boolean isPreview) {

        // When offline inside a playlist, the exit dialog is shown, but setup still continues
        // underneath it.
        if (inPlaylist) {
            if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
                showExitDialog();
            }
        }

        this.nugget = nugget;
        this.user = user;
        this.activity = activity;
        this.recordWithoutSession = recordWithoutSession;
        this.isSubmitted = isSubmitted;
        this.isPreview = isPreview;
        // Assumes the activity is an AppCompatActivity; the cast fails for a plain Activity.
        hideSupportActionBar();
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Inflating with attachToRoot true places the survey layout inside this FrameLayout, so
        // findViewById in bindViews finds its children.
        rootView = LayoutInflater.from(getContext()).inflate(ResourceIds2.surveyLayout, this, true);
        bindViews();
        setLike();
        loadLikeCount();
        setUserName();
        setThumbnail();
        setNotes();
        setComments();
        setBookmark();
        setupPdf();
        setupAgreeButton();
        if (!isPreview) {
            recordStart();
        }

        // The sectioned path needs both a sections list and a non-empty initial section id;
        // otherwise the payload's flat question list is used, and with no questions at all the
        // screen is left through goBack.
        String initSection = nugget.getInitSection();
        if (nugget.getSections() != null && initSection != null && !initSection.isEmpty()) {
            sectionsMap = SurveyHelper.getSectionsMap(nugget.getSections());
            setPageAdapter(initSection);
        } else {
            if (nugget.getPayload() != null) {
                if (nugget.getPayload().getQuestions() != null) {

                    // On this path questions stays null, so onProceedClicked counts the
                    // adapter's questions instead.
                    setPageAdapter(nugget.getPayload().getQuestions());
                } else {
                    goBack();
                }
            } else {
                goBack();
            }

        }

    }

    /**
     * Registers this view as the like click handler and starts the async lookup of whether the
     * nugget is already liked.
     */
    public void setLike() {
        likeContainer.setOnClickListener(this);
        loadLikeState();
    }

    /**
     * Only the like container is registered with this listener, so other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.likeContainer) {
            toggleLike();
        }
    }

    /**
     * In a session the bookmark control is hidden. Otherwise it stays disabled until
     * BookmarkManager reports the stored state, so the first tap always toggles from the real
     * state.
     */
    public void setBookmark() {
        if (inSession) {
            bookmarkContainer.setVisibility(GONE);
        } else {
            bookmarkContainer.setEnabled(false);
            bookmarkContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bookmarked) {
                        addBookmark();
                    } else {
                        removeBookmark();
                    }
                }
            });

            // The continuation re-enables the container and sets both the icon and the local flag
            // from the looked-up result.
            BookmarkManager.isBookmarked(getContext(), nugget).continueWith(new Continuation<Boolean, Object>() {
                @Override
                public Object then(Task<Boolean> task) {
                    bookmarkContainer.setEnabled(true);
                    if (task.getResult()) {
                        bookmarkIcon.setImageResource(DrawableIds.bookmarkedIcon);
                        bookmarked = true;
                    } else {
                        bookmarkIcon.setImageResource(DrawableIds.notBookmarkedIcon);
                        bookmarked = false;
                    }
                    return null;
                }
            });
        }
    }


    /**
     * Stores the bookmark with the nugget's feed agreement time, then sets the local state and icon.
     */
    public void addBookmark() {
        BookmarkManager.addBookmark(getContext(), nugget, nugget.getFeedAgreedAt(), false);
        bookmarkIcon.setImageResource(DrawableIds.bookmarkedIcon);
        bookmarked = true;
    }

    /**
     * Updates the icon and flag at once, without waiting for the removal to finish.
     */
    public void removeBookmark() {
        BookmarkManager.removeBookmark(getContext(), nugget);
        bookmarkIcon.setImageResource(DrawableIds.notBookmarkedIcon);
        bookmarked = false;

    }

    /**
     * Comments are always hidden here, though onCommentCountChanged still updates the comment icon
     * and count views.
     */
    public void setComments() {
        commentsContainer.setVisibility(GONE);
    }

    /**
     * The name is set only when both first and last names exist; the created time is updated in
     * either case.
     */
    private void setUserName() {
        if (user != null) {
            User currentUser = user;
            if (currentUser.getFirstName() != null && currentUser.getLastName() != null) {
                userNameView.setText(String.format("%s %s", currentUser.getFirstName(), currentUser.getLastName()));
            }
        }
        updateCreatedTime();
    }

    /**
     * In a playlist, only the playlist nugget's feed time is shown, and nothing is shown when it
     * is missing. Outside a playlist, the feed creation time is preferred, with createdAt as the
     * fallback when the feed time is 0 or less.
     */
    private void updateCreatedTime() {
        createdTimeView.setTextColor(getResources().getColor(ColorIds.timeAgoText));

        if (inPlaylist) {

            if (playlistNugget != null && playlistNugget.getFeedCreatedAt() > 0) {
                createdTimeView.setText(TimeAgo.getTimeAgo(getContext(), playlistNugget.getFeedCreatedAt()));
            }
        } else {
            if (nugget.getFeedCreatedAt() > 0) {
                createdTimeView.setText(TimeAgo.getTimeAgo(getContext(), nugget.getFeedCreatedAt()));
            } else {
                createdTimeView.setText(TimeAgo.getTimeAgo(getContext(), nugget.getCreatedAt()));
            }
        }
    }

    /**
     * Three states: hidden when there is no nugget or no agreement is required, shown dimmed to
     * 0.3 alpha and disabled when feedAgreedAt is already set, and otherwise clickable to record
     * the acknowledgement.
     */
    private void setupAgreeButton() {
        if (nugget != null) {
            if (nugget.isShouldAgree()) {
                if (nugget.getFeedAgreedAt() > 0) {
                    agreeButton.setVisibility(VISIBLE);
                    agreeButton.setAlpha(0.3f);
                    agreeButton.setEnabled(false);
                    agreeButton.setClickable(false);
                } else {
                    agreeButton.setVisibility(VISIBLE);
                    // Setting VISIBLE twice has the same effect as setting it once.
                    agreeButton.setVisibility(VISIBLE);
                    agreeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In a playlist the acknowledgement is recorded against the playlist
                            // nugget, and pressing OK also finishes the playlist screen through
                            // its static instance. Outside a playlist, OK finishes only this
                            // activity.
                            if (inPlaylist) {
                                if (playlistNugget != null) {
                                    Helper.recordAcknowledge(SurveyView.this.getContext(), playlistNugget);

                                    try {
                                        // The dialog is shown only while the activity is not
                                        // finishing; any exception raised while showing it is
                                        // swallowed after the acknowledgement has already been
                                        // recorded.
                                        if (activity != null && !activity.isFinishing()) {
                                            AlertDialogHelper.showTitleMessageDialog(SurveyView.this.getContext(),
                                                    ResourceIds3.acknowledgedTitle,
                                                    ResourceIds3.acknowledgedMessage,
                                                    false,
                                                    false,
                                                    new AlertDialogHelper.OkCancelListener() {
                                                        @Override
                                                        public void onOkClicked() {
                                                            if (activity != null) {
                                                                activity.finish();
                                                            }

                                                            if (PlaylistActivity.instance != null) {
                                                                PlaylistActivity.instance.finish();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelClicked() {

                                                        }
                                                    });
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                if (nugget != null) {
                                    Helper.recordAcknowledge(SurveyView.this.getContext(), nugget);
                                    try {
                                        if (activity != null && !activity.isFinishing()) {
                                            AlertDialogHelper.showTitleMessageDialog(SurveyView.this.getContext(),
                                                    ResourceIds3.acknowledgedTitle,
                                                    ResourceIds3.acknowledgedMessage,
                                                    false,
                                                    false,
                                                    new AlertDialogHelper.OkCancelListener() {
                                                        @Override
                                                        public void onOkClicked() {
                                                            activity.finish();
                                                        }

                                                        @Override
                                                        public void onCancelClicked() {

                                                        }
                                                    });
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    });

                }
            } else {
                agreeButton.setVisibility(View.GONE);
            }
        } else {
            agreeButton.setVisibility(View.GONE);
        }

    }

    /**
     * Resolves every child view from the inflated survey layout and wires the back button; this
     * must run after inflation and before any setup that touches these views.
     */
    private void bindViews() {

        notesContainer = findViewById(ResourceIds.notesContainer);

        commentsContainer = findViewById(ResourceIds.commentsContainer);


        bookmarkContainer = findViewById(ResourceIds.bookmarkContainer);

        bookmarkIcon = findViewById(ResourceIds.bookmarkIcon);

        likeContainer = findViewById(ResourceIds.likeContainer);
        likeIcon = findViewById(ResourceIds.likeIcon);
        likeCountView = findViewById(ResourceIds.likeCount);
        userNameView = findViewById(ResourceIds.userName);
        createdTimeView = findViewById(ResourceIds.createdTime);
        titleView = findViewById(ResourceIds.title);
        thumbnail = findViewById(ResourceIds.thumbnail);
        agreeButton = findViewById(ResourceIds.agreeButton);

        pdfIcon = findViewById(ResourceIds.pdfIcon);
        pdfContainer = findViewById(ResourceIds.pdfContainer);

        commentIcon = findViewById(ResourceIds.commentIcon);

        backButton = findViewById(ResourceIds.backButton);

        commentCountView = findViewById(ResourceIds.commentCount);

        questionPager = (ViewPager) findViewById(ResourceIds.questionPager);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

    }

    /**
     * Builds one label per attachment. Entries with a null URL stay null in the array, and unnamed
     * ones are numbered by how many URL-bearing items came before them. For example, [named "A",
     * unnamed, unnamed] gives "A", "2.pdf", "3.pdf".
     */
    private void showPdfChooser(final List pdfAttachment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ResourceIds3.pdfChooserTitle);
        int i = 0;
        String[] names = new String[pdfAttachment.size()];
        for (int j = 0; j < pdfAttachment.size(); j++) {
            if (((PdfItem) pdfAttachment.get(j)).getUrl() != null) {
                names[j] = ((PdfItem) pdfAttachment.get(j)).getName() != null ? ((PdfItem) pdfAttachment.get(j)).getName() : (i + 1) + ".pdf";
                i++;
            }
        }
        // The tapped index is used directly as a position in nugget.getPdfAttachment(), which
        // matches the label array index.
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(activity, PdfRenderActivity.class);
                intent.putExtra("url", nugget.getPdfAttachment().get(i).getUrl());
                activity.startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * The activity field must already be set and be an AppCompatActivity, which initialize ensures
     * before calling this.
     */
    private void hideSupportActionBar() {
        if (((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }
    }

    /**
     * A single attachment opens straight into the PDF viewer, several open the chooser, and none
     * hides the PDF container. In both click paths network access is checked at tap time, and a
     * toast is shown when offline.
     */
    private void setupPdf() {
        if (nugget.getPdfAttachment() != null && nugget.getPdfAttachment().size() == 1) {
            pdfIcon.setImageResource(DrawableIds.pdfAttachmentIcon);
            pdfIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                        Intent intent = new Intent(activity, PdfRenderActivity.class);
                        intent.putExtra("url", nugget.getPdfAttachment().get(0).getUrl());
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, ResourceIds3.noNetworkMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (nugget.getPdfAttachment() != null && nugget.getPdfAttachment().size() > 0) {
            pdfIcon.setImageResource(DrawableIds.pdfAttachmentIcon);
            pdfIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                        showPdfChooser(nugget.getPdfAttachment());
                    } else {
                        Toast.makeText(activity, ResourceIds3.noNetworkMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            pdfIcon.setImageResource(DrawableIds.noPdfIcon);
            pdfContainer.setVisibility(GONE);
        }
    }

    /**
     * An empty thumbnail falls back to the user's avatar; any exception, such as a null thumbnail
     * or user, is printed and the image is simply not loaded.
     */
    public void setThumbnail() {
        try {
            String imageUrl = nugget.getThumbnail();
            if (imageUrl.equals("")) {
                imageUrl = user.getAvatar();
            }
            ImageLoaderUtils.loadImage(thumbnail, imageUrl);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * An empty notes string hides the notes container; otherwise the container gets a click
     * handler that does nothing.
     */
    public void setNotes() {
        if (nugget.getNotes().equals("")) {
            notesContainer.setVisibility(GONE);
        } else {
            notesContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }

    /**
     * Stores playlist and session context; it has to be called before initialize, which reads
     * inPlaylist, inSession and playlistNugget while building the screen.
     */
    public void setInPlayList(Nugget playlistNugget, boolean inPlaylist, int playlistPosition, int playlistSize, boolean inSession, boolean shouldRecord, boolean isConsumed) {
        this.inPlaylist = inPlaylist;
        this.inSession = inSession;
        this.playlistPosition = playlistPosition;
        this.playlistSize = playlistSize;
        this.playlistNugget = playlistNugget;
        this.shouldRecord = shouldRecord;
        this.isConsumed = isConsumed;
    }

    /**
     * Sets liked and the like icon once the async check completes; until then liked keeps its
     * default of false.
     */
    private void loadLikeState() {
        NuggetLikeTracker.checkIfLiked(getContext(), nugget).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                if (task.getResult()) {
                    liked = true;
                    likeIcon.setImageResource(DrawableIds.likedIcon);
                } else {
                    liked = false;
                    likeIcon.setImageResource(DrawableIds.unlikedIcon);
                }
                return null;
            }
        });
    }

    /**
     * Starts listening for like count changes of this nugget.
     */
    private void loadLikeCount() {
        // A listener is attached only when the nugget has a non-empty key; it stays registered in
        // likeLoader until the view is detached.
        if (nugget.getKey() != null && !nugget.getKey().isEmpty()) {
            likeLoader = new NuggetLikeTracker();
            likeLoader.setListener(this);
            likeLoader.startListening(getContext(), "general", nugget.getKey());
        }

    }

    /**
     * Drops the like tracker's listeners so count callbacks stop once this view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelLikeLoader();
    }

    /**
     * A zero count always shows the unliked icon; otherwise the icon follows liked. The count is
     * rounded for display, so 3.6 shows as "4". A null count fails on unboxing, and that failure
     * is swallowed by the empty catch.
     */
    @Override
    public void onLikeCountChanged(Double count) {
        try {
            if (count == 0) {
                likeIcon.setImageResource(DrawableIds.unlikedIcon);
            } else if (liked == true) {
                likeIcon.setImageResource(DrawableIds.likedIcon);
            } else {
                likeIcon.setImageResource(DrawableIds.unlikedIcon);
            }


            String countValue = String.valueOf(Math.round(count.doubleValue()));

            likeCountView.setText(countValue);
        } catch (Exception e) {
        }
    }

    /**
     * Any positive count switches to the comments-present icon, and the rounded count is shown;
     * for example 0.0 shows "0" with the no-comments icon.
     */
    @Override
    public void onCommentCountChanged(Double count) {
        try {
            if (count > 0) {
                commentIcon.setImageResource(DrawableIds.commentsPresentIcon);
            } else {
                commentIcon.setImageResource(DrawableIds.noCommentsIcon);
            }

            String countValue = String.valueOf(Math.round(count.doubleValue()));
            commentCountView.setText(countValue);
        } catch (Exception e) {

        }


    }

    /**
     * Clears listeners and the reference, so a second call does nothing.
     */
    private void cancelLikeLoader() {
        if (likeLoader != null) {
            likeLoader.removeListeners();
            likeLoader = null;
        }
    }

    /**
     * Leaves through the host activity's back handling; an exception, for example when called
     * before activity is set, is only printed.
     */
    private void goBack() {
        try {
            activity.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the like count text optimistically, without waiting for the server. Unliking at "5"
     * gives "4", and at "0" the max with 1 keeps it at "0" rather than going negative. The count
     * text must parse as an integer, which holds once onLikeCountChanged has written it.
     */
    private void toggleLike() {
        // Preventing multiple clicks, using threshold of 500 ms
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        if (liked) {
            liked = false;
            NuggetLikeTracker.requestUnlike(getContext(), nugget);
            likeIcon.setImageResource(DrawableIds.unlikedIcon);
            int currentValue = Integer.parseInt(likeCountView.getText().toString());
            currentValue = Math.max(1, currentValue);
            likeCountView.setText(Integer.toString(currentValue - 1));
        } else {
            liked = true;
            NuggetLikeTracker.requestLike(getContext(), nugget);
            likeIcon.setImageResource(DrawableIds.likedIcon);
            int currentValue = Integer.parseInt(likeCountView.getText().toString());
            likeCountView.setText(Integer.toString(currentValue + 1));
        }
    }

    /**
     * Branching for single-choice answers: responseSection maps "-" plus the option value to a
     * section id, so option "2" looks up key "-2". A missing or empty entry falls back to the
     * default next section. A null responseSection resets to the default only when no earlier
     * question in this section chose a branch.
     */
    @Override
    public void onMcqSelected(HashMap<String, Object> responseSection, String optionValue) {

        if (responseSection != null) {

            nextSectionId = MapValueHelper.getStringFromMap(responseSection, "-" + optionValue);
            hasSelection = true;
            if (nextSectionId == null || nextSectionId.isEmpty()) {
                nextSectionId = resolvedNextSection;
            }
        } else {

            if (!hasSelection) {
                nextSectionId = resolvedNextSection;
            }
        }


    }

    /**
     * Multi-select answers do not change nextSectionId; only single choices and ratings branch.
     */
    @Override
    public void onMcqMultiSelected(HashMap<String, Object> responseSection, String optionId, boolean flag) {

    }

    /**
     * Same branching rule as onMcqSelected, keyed by the rating value; isSelected is not read.
     */
    @Override
    public void onRatingSelected(HashMap<String, Object> responseSection, String value, boolean isSelected) {
        if (responseSection != null) {

            nextSectionId = MapValueHelper.getStringFromMap(responseSection, "-" + value);
            hasSelection = true;
            if (nextSectionId == null || nextSectionId.isEmpty()) {
                nextSectionId = resolvedNextSection;
            }
        } else {

            if (!hasSelection) {
                nextSectionId = resolvedNextSection;
            }
        }


    }

    /**
     * questionItem and cannotProceed are not read; all completeness checks happen later in
     * submitAnswers.
     */
    @Override
    public void onProceedClicked(QuestionItem questionItem, boolean cannotProceed) {
        // This pages forward until the last question of the section; the last question submits. It
        // counts the questions the adapter shows, on both the sections and flat payload paths.
        if (questionPager.getCurrentItem() < surveyPageAdapter.getQuestions().size() - 1) {
            questionPager.setCurrentItem(questionPager.getCurrentItem() + 1);
        } else {
            submitSurvey();
        }

    }

    private boolean isSubmitted = false;
    private boolean isPreview = false;
    ArrayList responses = new ArrayList();
    private boolean hasSelection = false;


    /**
     * Public entry point that follows the same deadline and validation path as proceeding past the
     * last question.
     */
    public void onSubmitClicked() {

        submitSurvey();


    }

    /**
     * A validTill of 0 means no deadline. Otherwise it is compared with System.currentTimeMillis,
     * so a deadline equal to now still allows submission.
     */
    private void submitSurvey() {
        if (nugget != null && nugget.getValidTill() != 0) {
            if (nugget.getValidTill() >= System.currentTimeMillis()) {
                submitAnswers(surveyPageAdapter.getQuestions());
            } else {
                Toast.makeText(getContext(), "You cannot submit now as the poll reached deadline", Toast.LENGTH_SHORT).show();
            }
        } else {
            submitAnswers(surveyPageAdapter.getQuestions());
        }


    }

    /**
     * Reports false for every position.
     */
    @Override
    public boolean onPreviousButtonCheck(int position) {
        return false;
    }

    @Override
    public void onPreviousClicked(QuestionItem questionItem) {

    }

    @Override
    public void onSurveyQuestionLoaded(QuestionItem questionItem) {

    }

    @Override
    public Object onAnswered(int position) {
        return null;
    }

    /**
     * Resolves the default next section in order: a null or "submit" name ends the survey. A name
     * equal to the localized next-section option follows nextSectionID if that section exists. Any
     * other name is treated as a section id and used when sectionsMap holds it. Every miss falls
     * back to "submit".
     */
    private void resolveNextSection() {

        if (nextSectionName == null) {
            resolvedNextSection = "submit";
            nextSectionId = "submit";
            return;
        }
        if (nextSectionName.equalsIgnoreCase("submit")) {
            resolvedNextSection = "submit";
            nextSectionId = "submit";
            return;
        }
        if (nextSectionName.equalsIgnoreCase(getContext().getResources().getString(ResourceIds3.nextSectionOption))) {
            // On success nextSectionId is left as is, since setPageAdapter already loaded it from
            // the same "nextSectionID" entry.
            resolvedNextSection = MapValueHelper.getStringFromMap(currentSection, "nextSectionID");
            if (resolvedNextSection == null || resolvedNextSection.isEmpty()) {
                resolvedNextSection = "submit";
                nextSectionId = "submit";
                return;
            }
            if (sectionsMap.get(resolvedNextSection) == null) {
                resolvedNextSection = "submit";
                nextSectionId = "submit";
            }
        } else {


            // For example, with nextSection "s3" present in sectionsMap, both fields become "s3";
            // if "s3" is absent, both become "submit".
            if (sectionsMap.get(nextSectionName) == null) {
                resolvedNextSection = "submit";
                nextSectionId = "submit";
            } else {
                resolvedNextSection = nextSectionName;
                nextSectionId = nextSectionName;
            }
        }
    }

    /**
     * firstStart limits the start analytics to one call per view instance, and nuggets whose
     * course is already completed are skipped.
     */
    private void recordStart() {
        if (firstStart) {
            firstStart = false;
            if (nugget != null) {
                if (!nugget.isNuggetInCourseCompleted()) {
                    Helper.recordStartAnalytics(getContext(), nugget);
                }
            }
        }
    }

    private boolean firstStart = true;

    /**
     * Sends every response gathered across all sections in one call, tagged with the playlist key
     * when there is a playlist nugget.
     */
    private void respondToQuiz() {

        if (nugget != null) {
            Helper.respondToQuiz(getContext(), nugget, responses, "general", playlistNugget == null ? null : playlistNugget.getKey());
        }
    }

    /**
     * When nextSectionId names another section, that section is loaded and the gathered responses
     * are kept for later. Otherwise the survey ends: responses are sent, the nugget is removed
     * from blockers, consumption is recorded for the current mode, and a confirmation dialog leads
     * to completeOrReturn.
     */
    private void onSectionComplete() {

        if (nextSectionId != null && !nextSectionId.equalsIgnoreCase("submit")) {
            setPageAdapter(nextSectionId);
        } else {
            respondToQuiz();
            if (nugget != null) {
                if (nugget.getKey() != null && !nugget.getKey().isEmpty()) {
                    // remove nugget from blockers on consumption
                    BlockingNuggetFbHelper.Companion.removeConsumedBlockingNuggets(getContext(), nugget.getKey());
                }
            }
            // Session mode records only when shouldRecord is set, and it reads playlistNugget's
            // key, so a playlist nugget must be present in a session.
            if (inSession) {
                if (shouldRecord) {
                    Helper.recordConsumptionEvent(getContext(), nugget, playlistNugget.getKey());
                    if (consumptionListener != null) {
                        consumptionListener.onRecordConsumptionRaised();
                    }
                }

            } else if (inPlaylist) {
                // Outside a session, a playlist records consumption only from its last item; for
                // example, with a size of 4 this happens at position 3.
                if (playlistPosition == playlistSize - 1 && playlistNugget != null) {
                    Helper.recordConsumptionEventWithoutSession(getContext(), playlistNugget);
                    if (consumptionListener != null) {
                        consumptionListener.onRecordConsumptionRaised();
                    }
                }
            } else if (recordWithoutSession) {
                Helper.recordConsumptionEventWithoutSession(getContext(), nugget);
                if (consumptionListener != null) {
                    consumptionListener.onRecordConsumptionRaised();
                }
            }
            // The offline and online dialogs differ only in their text; the OK button and cancel
            // both lead to completeOrReturn.
            if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
                new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle(ResourceIds3.offlineSubmitTitle)
                        .setMessage(ResourceIds3.offlineSubmitMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                completeOrReturn();

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                completeOrReturn();
                            }
                        })
                        .show();
            } else {
                new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle(ResourceIds3.submittedTitle)
                        .setMessage(ResourceIds3.submittedMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                completeOrReturn();

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                completeOrReturn();
                            }
                        })
                        .show();
            }

        }

    }

    /**
     * In a playlist, a reward toast is shown when the item counts as consumed and this is not a
     * preview, and then the playlist moves to the next position and this activity finishes.
     * Outside a playlist, the reward depends on isSubmitted, and the user is sent back. The inner
     * inPlaylist checks repeat the outer branch, so each branch always takes the same exit.
     */
    private void completeOrReturn() {
        if (inPlaylist) {
            if (isConsumed && !isPreview) {
                GamificationNotifier.showGamificationReward(getContext(), playlistNugget, "toast", getContext().getString(ResourceIds3.consumedRewardMessage), "consumed", new GamificationNotifier.OkCallback() {
                    @Override
                    public void onOkClicked() {

                    }
                });
                if (inPlaylist) {
                    // PlaylistActivity.instance must be non-null here; the next position is
                    // playlistPosition + 1.
                    PlaylistActivity.instance.navigateTo(playlistPosition + 1, true, false);
                    (((Activity) getContext())).finish();
                } else {
                    goBack();
                }
            } else if (inPlaylist) {
                PlaylistActivity.instance.navigateTo(playlistPosition + 1, true, false);
                (((Activity) getContext())).finish();
            } else {
                goBack();
            }
        } else {
            if (isSubmitted && !isPreview) {
                GamificationNotifier.showGamificationReward(getContext(), nugget, "toast", getContext().getString(ResourceIds3.submittedRewardMessage), "submitted", new GamificationNotifier.OkCallback() {
                    @Override
                    public void onOkClicked() {

                    }
                });
                if (inPlaylist) {
                    PlaylistActivity.instance.navigateTo(playlistPosition + 1, true, false);
                    (((Activity) getContext())).finish();
                } else {
                    goBack();
                }
            } else if (inPlaylist) {
                PlaylistActivity.instance.navigateTo(playlistPosition + 1, true, false);
                (((Activity) getContext())).finish();
            } else {
                goBack();
            }
        }
    }

    /**
     * Each entry holds the question's index within its section, the answer and the section id. For
     * example {question: 0, response: "3", sectionID: "s1"}; indexes restart at 0 in every
     * section.
     */
    private void addResponse(int position, Object userAnswer, String sectionId) {
        if (responses != null) {
            HashMap response = new HashMap();
            response.put("question", position);
            response.put("response", userAnswer);
            response.put("sectionID", sectionId);

            responses.add(response);
        }
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks by type: text must be non-empty after trimming, mcq needs an option index, mcq-multi
     * needs at least one option, and rating or nps needs a rating. An unknown type leaves the
     * response null and counts as unanswered. The loop stops at the first gap, and an empty list
     * counts as all answered.
     */
    private boolean allQuestionsAnswered(List<QuestionItem> questionItems) {
        boolean allAnswered = true;
        for (int x = 0; x < questionItems.size(); x++) {

            String userResponse = null;
            if (questionItems.get(x).getType().equalsIgnoreCase("text")) {

                if (questionItems.get(x).getUserAnswer() != null) {
                    userResponse = (questionItems.get(x).getUserAnswer().trim());
                } else {
                    userResponse = null;
                }

            } else if (questionItems.get(x).getType().equalsIgnoreCase("mcq")) {

                userResponse = (questionItems.get(x).getUserOptionIndex());

            } else if (questionItems.get(x).getType().equalsIgnoreCase("mcq-multi")) {

                if (questionItems.get(x).getUserOptions().size() > 0) {
                    userResponse = "present";
                }

            } else if (questionItems.get(x).getType().equalsIgnoreCase("rating") || questionItems.get(x).getType().equalsIgnoreCase("nps")) {
                userResponse = questionItems.get(x).getUserRating();
            }
            if (userResponse == null || userResponse.isEmpty()) {
                allAnswered = false;
                break;
            }
        }
        return allAnswered;
    }

    /**
     * Walks the section's questions in order, adding a response and analytics event for each
     * answered one, and calls onSectionComplete only at the last index. Because every branch
     * rechecks the whole list, any unanswered question shows the toast at index 0 before anything
     * is added. With an empty list, nothing is added and onSectionComplete is not reached.
     */
    private void submitAnswers(List<QuestionItem> questionItems) {

        for (int x = 0; x < questionItems.size(); x++) {

            String type = null;

            Object userResponse = null;

            if (questionItems.get(x).getType().equalsIgnoreCase("text")) {

                userResponse = questionItems.get(x).getUserAnswer();

                type = "single";

            } else if (questionItems.get(x).getType().equalsIgnoreCase("mcq")) {

                userResponse = questionItems.get(x).getUserOptionIndex();

                type = "single";

            } else if (questionItems.get(x).getType().equalsIgnoreCase("mcq-multi")) {

                // Multi-select answers are taken from getUserOptions in the branch below, not from
                // userResponse.
                userResponse = null;

                type = "multiple";

            } else if (questionItems.get(x).getType().equalsIgnoreCase("rating") || questionItems.get(x).getType().equalsIgnoreCase("nps")) {

                userResponse = questionItems.get(x).getUserRating();

                type = "single";

            }

            // Text, mcq, rating and nps answers are all strings, which is why this cast holds for
            // the single type.
            if (type != null && type.equals("single") && userResponse != null && !((String) userResponse).isEmpty()) {
                if (allQuestionsAnswered(questionItems)) {
                    addResponse(x, userResponse, currentSectionId);
                    if (nugget != null && questionItems.get(x) != null) {
                        if (nugget.getKey() != null) {
                            AnalyticsTracker.recordSingleResponse(getContext(), x, (String) userResponse, playlistNugget == null ? null : playlistNugget.getKey(), nugget.getKey());
                        }
                    }

                    // Completion waits for the last index, so every earlier answer in this section
                    // is already in responses when the survey advances or is sent.
                    if (x == questionItems.size() - 1) {
                        onSectionComplete();
                    }

                } else {
                    showToast(getContext().getString(ResourceIds3.answerAllQuestions));
                    return;
                }

            } else if (type != null && type.equals("multiple") && questionItems.get(x).getUserOptions() != null && !questionItems.get(x).getUserOptions().isEmpty()) {
                if (allQuestionsAnswered(questionItems)) {
                    addResponse(x, questionItems.get(x).getUserOptions(), currentSectionId);
                    if (nugget != null && questionItems.get(x) != null) {
                        if (nugget.getKey() != null) {
                            AnalyticsTracker.recordMultipleResponse(getContext(), x, questionItems.get(x).getUserOptions(), playlistNugget == null ? null : playlistNugget.getKey(), nugget.getKey());
                        }
                    }
                    if (x == questionItems.size() - 1) {
                        onSectionComplete();
                    }
                } else {
                    showToast(getContext().getString(ResourceIds3.answerAllQuestions));
                    return;
                }

            } else {
                // Reached for a single answer that is empty or an unknown type; since such a
                // question fails allQuestionsAnswered, this path ends with the toast.
                if (allQuestionsAnswered(questionItems)) {
                    if (x == questionItems.size() - 1) {
                        onSectionComplete();
                    }
                } else {
                    showToast(getContext().getString(ResourceIds3.answerAllQuestions));
                    return;
                }
            }

        }


    }


    /**
     * Creates the helper lazily on first request and returns the same instance afterwards.
     */
    public SurveyHelper getSurveyHelper() {
        if (surveyHelper == null) {
            surveyHelper = new SurveyHelper();
        }
        return surveyHelper;
    }

    /**
     * Non-cancelable offline notice with a single button: in a playlist it moves the playlist to
     * the next position without finishing this activity, and elsewhere it goes back.
     */
    private void showExitDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle(ResourceIds3.exitDialogTitle)
                .setMessage(ResourceIds3.exitDialogMessage)
                .setNegativeButton(ResourceIds3.exitDialogButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (inPlaylist) {
                            PlaylistActivity.instance.navigateTo(playlistPosition + 1, true, false);
                        } else {
                            goBack();
                        }

                    }
                })
                .setCancelable(false)
                .show();
    }

}
