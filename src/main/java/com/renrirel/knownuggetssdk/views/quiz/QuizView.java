/*
 * Runs a multi-question quiz inside a vertical layout and then shows its outcome, either through
 * QuizResultView or through a result page loaded into a WebView. initialize chooses between
 * instructions, the questions, or the result, and it must follow setInPlayList because it reads
 * the playlist and course flags. playQuiz renders the question at currentQuestion by its type.
 * Option taps, checkbox submissions, hotspot taps and timer expiry all reach respond, which stores
 * the answer and logs it; respond's delayed runnable or submitMultiAnswer then moves
 * currentQuestion on. Once currentQuestion passes the last question, score counts correct scored
 * answers, recordAttemptOutcome reports the attempt and any consumption, and the result view
 * offers a retry or navigation onward. The result page calls back through a JavaScript interface
 * that fetches images with Fresco and returns them to the page as Base64 data.
 */
package com.renrirel.knownuggetssdk.views.quiz;

import bolts.Continuation;
import bolts.Task;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.drawee.backends.pipeline.Fresco;


import analytics.AnalyticsTracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import bookmarks.BookmarkManager;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.cache.common.WriterCallback;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.activities.CarouselActivity;
import com.renrirel.knownuggetssdk.activities.PdfRenderActivity;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.customViews.HotSpotView;
import com.renrirel.knownuggetssdk.modelClasses.HotSpot;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.PdfItem;
import com.renrirel.knownuggetssdk.modelClasses.QuestionItem;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.quiz.QuizResponse;
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.NuggetLikeTracker;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.views.carouselView.ImageCarousel;
import com.renrirel.knownuggetssdk.views.carouselView.ImageListener;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

import listeners.HotSpotListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import com.facebook.drawee.controller.BaseControllerListener;
import android.graphics.drawable.Animatable;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;

/**
 * Serves as the click listener for the agree, previous, next and thumbnail views and for the like
 * and bookmark layouts. It is also the like-count listener for the NuggetLikeTracker created in
 * requestTrainingData.
 */
@Instrumented
public class QuizView extends LinearLayout implements View.OnClickListener, NuggetLikeTracker.LikeCountListener {
    private Nugget nugget;
    private User user;
    private Activity activity;
    private ImageCarousel imageCarousel;
    private QuizInstructionView instructionView;
    private QuizResultView quizResultView;
    private SimpleDraweeView selectedImageView;
    private TextView selectedOptionView;
    /**
     * Holds one slot per question. initialize fills each slot with Integer 0, and respond replaces
     * it with a String, an ArrayList of strings, or null on timeout. score skips any slot still
     * holding the Integer.
     */
    private ArrayList responses;
    /**
     * Options of the question being rendered, set by playQuiz. For text and checkbox questions
     * these are labels; for mcq-image questions they are image URLs.
     */
    private List options;
    private Button agreeButton;
    /**
     * Tracker that delivers like counts for this nugget under the "training" type. bindNugget
     * creates it and onDetachedFromWindow detaches it.
     */
    private NuggetLikeTracker trainingRequest;
    /**
     * Checked positions of the current checkbox question, as 1-based strings in tap order.
     * showCheckboxQuestion creates the list and submitMultiAnswer reads it.
     */
    private ArrayList selectedAnswers;
    /**
     * elapsedRealtime of the last accepted like tap, used by toggleLike's 500 ms debounce.
     */
    private long lastTapTime = 0;
    private boolean isLiked;
    private Button nextButton;
    private WebView webView;
    private Button previousButton;
    private Boolean isBookmarked = Boolean.FALSE;
    private TextView nameView;
    private LinearLayout bookmarkLayout;
    private LinearLayout likeLayout;
    private LinearLayout optionsContainer;
    private Nugget playlistNugget;
    /**
     * Set by setInPlayList. When true, navigation goes through PlaylistActivity.instance rather
     * than the hosting activity.
     */
    private boolean inPlaylist;
    private boolean isConsumedInFeed;
    /**
     * Position of this item in the playlist. submitNavigation moves to playlistIndex + 1, and
     * onBackPressed compares playlistIndex with playlistSize.
     */
    private int playlistIndex;
    private int playlistSize;
    /**
     * Gates course consumption reporting in recordAttemptOutcome. It stays true if setInPlayList
     * is never called.
     */
    private boolean shouldRecordConsumption = true;
    private TextView dateView;
    private boolean fromFeed;
    private TextView likeCountView;
    private HotSpotListener hotSpotClickHandler;
    private HotSpotView hotSpotOverlay;
    private ImageView likeIcon;
    private TextView subtitleView;
    private TextView questionView;
    private TextView timerView;
    private SimpleDraweeView thumbnailView;
    private ImageView bookmarkIcon;
    private GridLayout imageGrid;
    private CardView resultCard;
    private ImageView pdfButton;
    /**
     * The single active per-question countdown. startCountDown cancels any earlier one before
     * creating a new timer.
     */
    private MyCountDownTimer countDownTimer;
    /**
     * Set by setInPlayList. It selects the course branch in recordAttemptOutcome, hides
     * bookmarking, and adds a course start event in recordStart.
     */
    private boolean inCourse;
    private CloseableReference imageReference;
    /**
     * In preview, recordStart skips Helper's start analytics and submitNavigation shows no reward
     * toast.
     */
    private boolean isPreview = false;
    /**
     * True while the next respond should record a start. recordStart clears it, and resetQuizState
     * sets it again so a retry records a fresh start.
     */
    private boolean sessionStarted = true;
    private OnRecordConsumptionListener recordConsumptionListener;
    /**
     * One-element array that playQuiz and the renderers replace for each rendered question.
     * Listeners read the field at tap time, so only the current question's array applies. A true
     * value blocks option taps and the previous and next buttons.
     */
    private boolean[] answerLock;

    /**
     * Number of correct scored answers from the last score call, not a percentage. It is compared
     * against the nugget's pass mark.
     */
    int score;
    /**
     * Zero-based index of the question on screen. playQuiz treats a value equal to the question
     * count as the signal to score.
     */
    private int currentQuestion = 0;
    /**
     * Answer strings keyed by Integer question index, used to restore a selection when a question
     * is shown again. A single choice is stored as "3"; checkboxes are stored as "2,4".
     */
    private HashMap answers = new HashMap<>();
    private Handler autoAdvanceHandler = new Handler();
    // "D" marks that no question image is shown
    private String thumbnailUrl = "D";
    /**
     * Milliseconds between a single-answer or timed-out response and the next question being
     * shown.
     */
    private int autoAdvanceDelay = 1000;
    private boolean quizCompleted = false;
    /**
     * Runs the 10-second fallback that loads the bundled summary page; cancelTimeout clears it.
     */
    private Handler timeoutHandler = new Handler();
    private Handler initialTimeoutHandler = new Handler();  // Handler for the initial timeout
    /**
     * Raw JSON of the last image request the result page sent through loadImage.
     */
    private String lastResponseJson = "";
    private long timeFetchTime = 0;
    private long lastAttemptTime = 0;
    /**
     * Compared with score after a cast to int, so a pass mark of 3 needs three correct scored
     * answers.
     */
    private long passMark = 0;
    private boolean isTimer = false;
    /**
     * An attempts value of 0 means unlimited for the consumption rules in recordAttemptOutcome. A
     * value of -1 makes initialize skip the instructions and the finished check.
     */
    private long attempts = 0;
    /**
     * Passed to the result page as the third argument of renderResultsOverview. It stays 0 unless
     * initialize finds the nugget neither consumed in feed nor completed in course.
     */
    private long remainingAttempts = 0;
    private String q_path = "";
    private String currentResponse = "";
    /**
     * Attempts used so far. It is loaded from the nugget and incremented once per scored run. When
     * it reaches attempts, the run counts as consumed even with a failing score.
     */
    private long attempted = 0;
    private long elapsedTime = 0;
    /**
     * Latest response per question index, kept alongside responseLog and cleared on retry.
     */
    private HashMap<Integer, Object> responseMap = new HashMap<>();
    /**
     * Every response in the order given, stored as maps with "question" and "response" keys. A
     * revisited question appears once per answer. submitResponses sends this list, not responses.
     */
    private ArrayList responseLog = new ArrayList();
    private long lastUpdate = 0L;
    /**
     * Shared between respond's scheduling and the removal in onDetachedFromWindow. Single-answer
     * and timed-out questions move on only through this runnable.
     */
    private Runnable autoAdvanceRunnable = new Runnable() {
        @Override
        public void run() {
            currentQuestion++;
            playQuiz();
        }
    };


    /**
     * The constructors only build the empty layout. No child views exist until initialize inflates
     * the quiz layout.
     */
    public QuizView(Context context) {
        super(context);
    }

    public QuizView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Call this once after construction. When the view is used in a playlist or course, call
     * setInPlayList first, because the completed-course shortcut below reads inPlaylist and
     * inCourse.
     */
    public void initialize(
            Nugget quiz,
            User user,
            Activity activity,
            boolean fromFeed,
            boolean quizCompleted,
            boolean isPreview
    ) {
        nugget = quiz;
        this.user = user;
        this.activity = activity;
        this.fromFeed = fromFeed;
        this.quizCompleted = quizCompleted;
        this.isPreview = isPreview;

        // Attempt counters come from the nugget. recordAttemptOutcome later increments attempted
        // locally.
        attempted = quiz.getAttempted();
        attempts = quiz.getAttempts();
        passMark = quiz.getPassMark();
        isTimer = quiz.isIsTimer();

        // Locks the hosting activity, not only this view, to portrait.
        this.activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        );

        this.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // Computed only for an attempt that can still be taken. For example, attempts 3 and
        // attempted 1 give 2; in other cases the value stays 0.
        if (!quiz.isConsumedInFeed() && !quiz.isNuggetInCourseCompleted()) {
            remainingAttempts = attempts - attempted;
        }

        // A finished non-SCORM course item skips the quiz. The result layout is inflated instead
        // of the quiz layout, so responses and the quiz views stay null on this path.
        if (inPlaylist && inCourse && quiz.isNuggetInCourseCompleted() && !quiz.isIsScorm()) {
            inflateResultView();
            return;
        }

        // Pre-fills every slot with Integer 0, which score counts as neither scored nor correct.
        responses = new ArrayList(nugget.getPayload().getQuestions().size());
        for (int i = 0; i < nugget.getPayload().getQuestions().size(); i++)
            responses.add(0);

        View view = LayoutInflater
                .from(getContext())
                .inflate(LayoutIds.quizLayout, this, true);

        bindViews(view);

        // An attempts value of -1 starts the questions at once, without instructions and without
        // the finished check.
        if (quiz.getAttempts() == -1) {
            bindNugget();
            return;
        }

        // An already finished ordinary quiz shows the result view. score is still 0 at this point,
        // so the pass flag given to the result view is 0 >= pass mark. A SCORM item is replayed
        // instead.
        if (quiz.isConsumedInFeed() || quiz.isNuggetInCourseCompleted()) {
            if (!quiz.isIsScorm()) {
                showResultView();
            } else {
                bindNugget();
            }
            return;
        }

        // An ordinary quiz first shows its instructions. The callback hides them and starts the
        // run, so bindNugget runs only after that action.
        if (!quiz.isIsScorm()) {
            instructionView.setVisibility(VISIBLE);
            instructionView.populate(
                    nugget,
                    () -> {
                        instructionView.setVisibility(GONE);
                        bindNugget();
                    }
            );
        } else {
            bindNugget();
        }
    }

    /**
     * Finds the views of the inflated quiz layout. Every later method assumes these fields are
     * set, so this must run before bindNugget. The like and bookmark layouts get their click
     * listener in setLike and setBookmark instead.
     */
    private void bindViews(View view) {
        bookmarkLayout =
                view.findViewById(ResourceIds.bookmarkLayout);

        likeLayout =
                view.findViewById(ResourceIds.likeLayout);

        optionsContainer =
                view.findViewById(ResourceIds.optionsContainer);

        imageGrid =
                view.findViewById(ResourceIds.imageGrid);

        nameView =
                view.findViewById(ResourceIds.nameText);

        dateView =
                view.findViewById(ResourceIds.dateText);

        questionView =
                view.findViewById(ResourceIds.questionText);

        timerView =
                view.findViewById(ResourceIds.timerText);

        subtitleView =
                view.findViewById(ResourceIds.subtitleText);

        likeCountView =
                view.findViewById(ResourceIds.likeCountText);

        thumbnailView =
                view.findViewById(ResourceIds.thumbnailImage);

        pdfButton =
                view.findViewById(ResourceIds.pdfIcon);

        bookmarkIcon =
                view.findViewById(ResourceIds.bookmarkIcon);

        likeIcon =
                view.findViewById(ResourceIds.likeIcon);

        agreeButton =
                view.findViewById(ResourceIds.agreeButton);

        previousButton =
                view.findViewById(ResourceIds.previousButton);

        nextButton =
                view.findViewById(ResourceIds.nextButton);

        instructionView =
                view.findViewById(ResourceIds.quizInstructionView);

        quizResultView =
                view.findViewById(ResourceIds.quizResultView);

        agreeButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        thumbnailView.setOnClickListener(this);
    }

    /**
     * When the current question is scored, paints the tapped option in the selected colour;
     * integer is the 1-based position passed by respond. Only mcq and mcq-image are handled, so
     * checkbox and hotspot questions get no highlight here.
     */
    private void markScoredOption(Integer integer) {
        QuestionItem item = nugget.getPayload().getQuestions().get(currentQuestion);
        if (item.isScored()) {
            if (item.getType().equals("mcq")) {
                highlightChildOption(integer);
            } else if (item.getType().equals("mcq-image")) {
                highlightScoredCheckbox(integer);
            }
        }
    }

    /**
     * Starts or restarts a run. Clearing answers drops restored selections, so a retry shows
     * unanswered questions. currentQuestion is not reset here; resetQuizState does that before a
     * retry. playQuiz runs last because it needs the header already filled.
     */
    private void bindNugget() {
        if (answers != null) {
            answers.clear();
        }

        requestTrainingData();
        updateAgreeButton();
        renderName();
        setThumbnailFromNugget();
        setLike();
        setBookmark();
        setupPdfButton();
        playQuiz();
    }

    /**
     * A null or empty attachment list hides the PDF button. Both click handlers check the network
     * first and show a toast when offline.
     */
    private void setupPdfButton() {
        if (nugget.getPdfAttachment() == null) {
            pdfButton.setVisibility(GONE);
        } else if (nugget.getPdfAttachment().size() == 1) {
            pdfButton.setImageResource(DrawableIds.pdfAttachment);
            pdfButton.setOnClickListener(v -> {
                if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                    Intent intent = new Intent(activity, PdfRenderActivity.class);
                    intent.putExtra("url", nugget.getPdfAttachment().get(0).getUrl());
                    activity.startActivity(intent);
                } else {
                    showToastResource(StringIds.noInternetConnection);
                }
            });
        } else if (nugget.getPdfAttachment().size() > 0) {
            pdfButton.setImageResource(DrawableIds.pdfAttachment);
            pdfButton.setOnClickListener(v -> {
                if (NetworkUtils.isOnWifiOrMobile(getContext())) {
                    showPdfDialog(nugget.getPdfAttachment());
                } else {
                    showToastResource(StringIds.noInternetConnection);
                }
            });
        } else {
            pdfButton.setVisibility(GONE);
        }
    }

    /**
     * The like layout stays GONE but still gets its listener, and the icon state is loaded
     * asynchronously.
     */
    public void setLike() {
        likeLayout.setVisibility(GONE);
        likeLayout.setOnClickListener(this);
        loadLikeState();
    }

    /**
     * Asks NuggetLikeTracker whether the user liked this nugget and sets isLiked and the icon from
     * the Boolean result. toggleLike reads isLiked to choose between like and unlike.
     */
    private void loadLikeState() {
        NuggetLikeTracker.checkIfLiked(getContext(), nugget).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if ((Boolean) task.getResult()) {
                    isLiked = true;
                    likeIcon.setImageResource(DrawableIds.likeActive);
                } else {
                    isLiked = false;
                    likeIcon.setImageResource(DrawableIds.likeInactive);
                }
                return null;
            }
        });
    }

    /**
     * Taps within 500 ms of the last accepted one are ignored, so a double tap does not like and
     * then unlike. The counter text is updated at once from its own parsed value, without waiting
     * for the request.
     */
    private void toggleLike() {
        if (SystemClock.elapsedRealtime() - lastTapTime < 500)
            return;

        lastTapTime = SystemClock.elapsedRealtime();

        if (isLiked) {
            isLiked = false;
            NuggetLikeTracker.requestUnlike(getContext(), nugget);
            likeIcon.setImageResource(DrawableIds.likeInactive);
            int i = Integer.parseInt(likeCountView.getText().toString());
            // Clamping before subtracting keeps the count at zero or above. For example, a shown
            // "0" gives max(1, 0) = 1, and 1 - 1 leaves "0".
            i = Math.max(1, i);
            likeCountView.setText(Integer.toString(i - 1));
        } else {
            isLiked = true;
            NuggetLikeTracker.requestLike(getContext(), nugget);
            likeIcon.setImageResource(DrawableIds.likeActive);
            int i = Integer.parseInt(likeCountView.getText().toString());
            likeCountView.setText(Integer.toString(i + 1));
        }
    }

    /**
     * Chooses the header image in this order: the nugget thumbnail if non-empty, then the user's
     * avatar if the thumbnail is empty, otherwise a fixed default image URL. A null nugget or a
     * null thumbnail also uses that default.
     */
    private void setThumbnailFromNugget() {
        String postImage;
        if (nugget != null) {
            postImage = nugget.getThumbnail();
            if (postImage != null) {
                if (postImage.equals("")) {
                    if (user != null) {
                        String image = user.getAvatar();
                        if (image != null && !image.isEmpty()) {
                            setThumbnail(image);
                        } else
                            setThumbnail("https://storage.example/asset%2FQuiz.png?alt=media&token=TOKEN_PLACEHOLDER%22");
                    } else
                        setThumbnail("https://storage.example/asset%2FQuiz.png?alt=media&token=TOKEN_PLACEHOLDER%22");
                }
                else
                    setThumbnail(postImage);

            } else {
                setThumbnail("https://storage.example/asset%2FQuiz.png?alt=media&token=TOKEN_PLACEHOLDER%22");
            }
        } else
            setThumbnail("https://storage.example/asset%2FQuiz.png?alt=media&token=TOKEN_PLACEHOLDER%22");
    }

    /**
     * Inside a playlist, the label uses only the playlist nugget's feed time and is left untouched
     * when that time is 0 or less. Outside a playlist, it uses the feed time when positive and
     * falls back to createdAt.
     */
    private void updateDateLabel() {
        dateView.setTextColor(getResources().getColor(ColorIds.dateText));
        if (inPlaylist) {
            if (playlistNugget != null && playlistNugget.getFeedCreatedAt() > 0) {
                dateView.setText(TimeAgo.getTimeAgo(getContext(), playlistNugget.getFeedCreatedAt()));
            }
        } else {
            if (nugget.getFeedCreatedAt() > 0) {
                dateView.setText(TimeAgo.getTimeAgo(getContext(), nugget.getFeedCreatedAt()));
            } else {
                dateView.setText(TimeAgo.getTimeAgo(getContext(), nugget.getCreatedAt()));
            }
        }
    }

    /**
     * Shows the user's first and last names separated by a space, then refreshes the date label,
     * which runs even when user is null.
     */
    private void renderName() {
        if (user != null) {
            nameView.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
        }
        updateDateLabel();
    }


    /**
     * Hands the result view the remaining attempts (attempts - attempted) and a pass flag of score
     * >= pass mark. OK then moves forward when the score passed and goes back otherwise. Retry
     * starts the quiz again from the first question.
     */
    private void showResultView() {
        if (quizResultView != null) {
            quizResultView.setVisibility(VISIBLE);

            quizResultView.renderQuizResultWebView(
                    playlistNugget,
                    nugget,
                    nugget.isShowAnswer(),
                    nugget.getAttempts() - attempted,
                    score >= nugget.getPassMark(),
                    new QuizResultView.OnQuizResultListener() {
                        @Override
                        public void onOkClicked() {
                            // Rechecks the score at click time, so the path chosen matches the
                            // score from the most recent scoring.
                            if (score >= nugget.getPassMark()) {
                                submitNavigation();
                            } else {
                                activity.onBackPressed();
                            }
                        }

                        @Override
                        public void onRetryClicked() {
                            // Resets the counters before bindNugget, because bindNugget calls
                            // playQuiz, which renders whatever currentQuestion holds.
                            resetQuizState();
                            bindNugget();
                            quizResultView.setVisibility(GONE);
                        }
                    }
            );
        }
    }

    /**
     * Inside a playlist, moves to playlistIndex + 1 and finishes the hosting activity, with a
     * "consumed" reward toast first when the item was consumed in feed and this is not a preview.
     * Outside a playlist, goes back, with a "submitted" reward toast first when the quiz was
     * completed and this is not a preview.
     */
    private void submitNavigation() {
        if (inPlaylist) {
            if (isConsumedInFeed && !isPreview) {
                GamificationNotifier.showGamificationReward(getContext(), playlistNugget, "toast", getContext().getString(StringIds.nuggetConsumed), "consumed", () -> {
                });
                if (inPlaylist) {
                    PlaylistActivity.instance.navigateTo(playlistIndex + 1, true, false);
                    ((Activity) getContext()).finish();
                } else
                    onBackPressed();
            } else {
                if (inPlaylist) {
                    PlaylistActivity.instance.navigateTo(playlistIndex + 1, true, false);
                    ((Activity) getContext()).finish();
                } else
                    onBackPressed();
            }
        } else {
            if (quizCompleted && !isPreview) {
                GamificationNotifier.showGamificationReward(getContext(), nugget, "toast", getContext().getString(StringIds.quizSubmitted), "submitted", () -> {
                });
                if (inPlaylist) {
                    PlaylistActivity.instance.navigateTo(playlistIndex + 1, true, false);
                    ((Activity) getContext()).finish();
                } else
                    onBackPressed();
            } else {
                if (inPlaylist) {
                    PlaylistActivity.instance.navigateTo(playlistIndex + 1, true, false);
                    ((Activity) getContext()).finish();
                } else
                    onBackPressed();
            }
        }
    }

    /**
     * Clears per-attempt progress for a retry. answers is cleared by bindNugget, and each slot of
     * responses is overwritten as the questions are answered again.
     */
    private void resetQuizState() {
        currentQuestion = 0;
        sessionStarted = true;

        if (responseMap != null) {
            responseMap.clear();
        }
        responseLog = new ArrayList();
        score = 0;
    }


    /**
     * Posts a single timeout. renderQuizResultWebView's task callback cancels it through
     * cancelTimeoutHandler.
     */
    private void setInitialTimeOut(int timeInMillis) {
        // Start a new timeout after a delay
        initialTimeoutHandler.postDelayed(() -> {
            // Clearing the handler here also removes any other timeout posted to it, so several
            // overlapping calls end in one toast.
            cancelTimeoutHandler();
            hideProgressUi();
            showToast(getContext().getString(StringIds.requestTimedOut));
        }, timeInMillis);  // Timeout after delay in milliseconds
    }

    /**
     * Dialog row indexes match the attachment list, because each name is written at index i.
     * Default names count only entries that have a URL. For example, [no name with URL, "Guide"
     * with URL] becomes ["1.pdf", "Guide"].
     */
    private void showPdfDialog(List pdfs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringIds.selectPdf);
        String[] pdfNames = new String[pdfs.size()];
        int count = 0;
        for (int i = 0; i < pdfs.size(); i++) {
            if (((PdfItem) pdfs.get(i)).getUrl() != null) {
                pdfNames[i] = ((PdfItem) pdfs.get(i)).getName() != null ? ((PdfItem) pdfs.get(i)).getName() : count + 1 + ".pdf";
                count++;
            }
        }
        // which is a row index, used directly to pick the attachment whose URL is opened.
        builder.setItems(pdfNames, (dialog, which) -> {
            Intent intent = new Intent(activity, PdfRenderActivity.class);
            intent.putExtra("url", nugget.getPdfAttachment().get(which).getUrl());
            activity.startActivity(intent);
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Saves the bookmark with the nugget's agreed-at time, then flips the icon and flag at once
     * without waiting for BookmarkManager.
     */
    public void addBookmark() {
        BookmarkManager.addBookmark(getContext(), nugget, nugget.getFeedAgreedAt(), false);
        bookmarkIcon.setImageResource(DrawableIds.bookmarkActive);
        isBookmarked = true;
    }

    /**
     * Compares two lists as multisets. For example, ["2","4"] equals ["4","2"], but ["2","2"] does
     * not equal ["2"] because the sizes differ. Two nulls are equal, and exactly one null is
     * unequal.
     */
    public boolean equalLists(ArrayList<String> one, ArrayList<String> two) {
        if (one == null && two == null) {
            return true;
        }

        if ((one == null && two != null)
                || one != null && two == null
                || one.size() != two.size()) {
            return false;
        }

        //to avoid messing the order of the lists we will use a copy
        one = new ArrayList<>(one);
        two = new ArrayList<>(two);

        // Sorting is lexicographic on strings, which suffices for an equality check even when
        // positions reach two digits.
        Collections.sort(one);
        Collections.sort(two);
        return one.equals(two);
    }

    /**
     * Opens the full-screen carousel with the current question image at position 0 and without the
     * rotate tool. The "D" marker leaves the tap with no effect.
     */
    private void openCarousel() {
        if (!this.thumbnailUrl.equals("D")) {
            Intent intent = new Intent(getContext(), CarouselActivity.class);
            ArrayList<String> urls = new ArrayList<>();
            urls.add(this.thumbnailUrl);
            intent.putStringArrayListExtra("urls", urls);
            intent.putExtra("POS", 0);
            intent.putExtra("hideRotateTool", true);
            getContext().startActivity(intent);
        }

    }

    /**
     * Dims from full to half opacity over 300 ms and reverses once, so one blink lasts 600 ms.
     */
    public Animation getBlinkAnimation() {
        Animation anim = new AlphaAnimation(1f, 0.5f);
        anim.setDuration(300);
        anim.setInterpolator(new LinearInterpolator()); // constant blinking
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        return anim;
    }

    /**
     * Stops the pending auto-advance, releases the held image reference, and detaches the like
     * listener. It also stops the question timer, so none of these call into the view after it
     * leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (autoAdvanceHandler != null) {
            if (autoAdvanceRunnable != null) {
                autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable);
            }
            autoAdvanceHandler.removeCallbacksAndMessages(null);

        }

        if (imageReference != null) {
            CloseableReference.closeSafely(imageReference);
            imageReference = null;
        }

        releaseTrainingRequest();
        cancelTimer();


    }

    /**
     * Records a start at most once per session. The flag is cleared before the null check, so the
     * first call spends it even when there is no nugget.
     */
    private void recordStart() {
        if (!sessionStarted) return;

        sessionStarted = false;

        if (nugget == null) return;

        if (!isPreview) {
            Helper.recordStartAnalytics(getContext(), nugget);
        }

        // AnalyticsTracker's start event is recorded even in preview; only Helper's start
        // analytics is skipped there.
        AnalyticsTracker.recordStart(
                getContext(),
                playlistNugget == null ? null : playlistNugget.getKey(),
                nugget.getKey()
        );

        if (inCourse) {
            AnalyticsTracker.recordCourseStart(
                    getContext(),
                    playlistNugget == null ? null : playlistNugget.getKey(),
                    nugget.getKey()
            );
        }
    }

    /**
     * Dispatches by view ID. Option tiles, checkboxes and text options have their own listeners
     * and never reach here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.bookmarkLayout) {
            toggleBookmark();
        } else if (v.getId() == ResourceIds.likeLayout) {
            toggleLike();
        } else if (v.getId() == ResourceIds.agreeButton) {
            acknowledgeCompletion();
        } else if (v.getId() == ResourceIds.previousButton) {
            // answerLock is created by playQuiz, so the previous and next checks rely on a
            // question having been rendered. A true lock means an answer is being processed.
            if (!answerLock[0]) {
                goToPreviousQuestion();
            }
        } else if (v.getId() == ResourceIds.thumbnailImage) {
            openCarousel();
        } else if (v.getId() == ResourceIds.nextButton) {
            if (!answerLock[0]) {
                submitMultiAnswer();
            }
        }
    }

    private void toggleBookmark() {
        if (!isBookmarked) {
            addBookmark();
        } else {
            removeBookmark();
        }
    }

    /**
     * Records the acknowledgement for the playlist nugget when inside a playlist, otherwise for
     * this nugget. It then shows a confirmation whose OK closes the hosting activity and, in a
     * playlist, PlaylistActivity too. Any exception while showing the dialog is caught and
     * ignored.
     */
    private void acknowledgeCompletion() {
        if (inPlaylist) {
            if (playlistNugget != null) {
                Helper.recordAcknowledge(getContext(), playlistNugget);
                try {
                    if (activity != null && !activity.isFinishing()) {
                        AlertDialogHelper.showTitleMessageDialog(getContext(), StringIds.acknowledgeTitle, StringIds.acknowledgeMessage, false, false, new AlertDialogHelper.OkCancelListener() {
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
                Helper.recordAcknowledge(getContext(), nugget);
                try {
                    if (activity != null && !activity.isFinishing()) {
                        AlertDialogHelper.showTitleMessageDialog(getContext(), StringIds.acknowledgeTitle, StringIds.acknowledgeMessage, false, false, new AlertDialogHelper.OkCancelListener() {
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

    /**
     * The agree button shows only when the nugget asks for agreement. If agreement was already
     * recorded (agreed-at greater than 0), the button stays visible but dimmed to 0.3 and cannot
     * be clicked.
     */
    private void updateAgreeButton() {
        if (nugget != null) {
            if (nugget.isShouldAgree()) {
                if (nugget.getFeedAgreedAt() > 0) {
                    agreeButton.setVisibility(VISIBLE);
                    agreeButton.setAlpha(0.3f);
                    agreeButton.setEnabled(false);
                    agreeButton.setClickable(false);
                } else {
                    agreeButton.setVisibility(VISIBLE);
                }
            } else {
                agreeButton.setVisibility(GONE);
            }
        } else {
            agreeButton.setVisibility(GONE);
        }
    }

    /**
     * Uses the platform default charset and Base64.DEFAULT, which wraps output lines, so the
     * result contains newlines. onPageFinished escapes it before quoting it into script.
     */
    private String encodeBase64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
    }

    /**
     * Renders the question at currentQuestion, or scores the run once the index has passed the
     * last question. Every path dismisses the progress dialog before returning. A null question
     * list, a null item or type, or an unknown type shows a toast and goes back.
     */
    public void playQuiz() {
        // Show a progress dialog while loading questions
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(StringIds.loadingQuestion));
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset navigation buttons
        if (currentQuestion > 0) {
            // Previous shows from the second question on. For timed quizzes, startCountDown,
            // called later in this method, hides it again.
            previousButton.setVisibility(VISIBLE);
            previousButton.setClickable(true);
        }
        if (currentQuestion == 0) {
            previousButton.setVisibility(GONE);
        }
        // Next stays hidden until a renderer restores a saved answer or a checkbox is ticked.
        nextButton.setVisibility(GONE);

        // Validate payload
        if (nugget.getPayload().getQuestions() == null) {
            progressDialog.dismiss();
            showToastResource(StringIds.invalidQuestion);
            onBackPressed();
            return;
        }

        List<QuestionItem> questions = nugget.getPayload().getQuestions();
        // Past the end, the run is scored. For example, with 3 questions, index 3 gives 3 + 1 > 3,
        // so score runs.
        if (currentQuestion + 1 > questions.size()) {
            progressDialog.dismiss();
            score();
            return;
        }

        QuestionItem questionItem = questions.get(currentQuestion);
        if (questionItem == null || questionItem.getType() == null) {
            progressDialog.dismiss();
            showToastResource(StringIds.invalidQuestion);
            onBackPressed();
            return;
        }

        // Remove progress dialog
        progressDialog.dismiss();

        // Display question text and options
        questionView.setText(currentQuestion + 1 + ". " + questionItem.getText());
        // The renderers read options, so it must be set before the switch below.
        options = questionItem.getOptions();
        // Shows the question's own image, or falls back to the nugget thumbnail. This also
        // switches the header from the hotspot carousel back to the thumbnail.
        setQuestionImage(questionItem);

        // The timer restarts for each question using its own time limit, so a revisited question
        // gets its full time again.
        if (nugget.isIsTimer()) {
            startCountDown(nugget.getPayload().getQuestions().get(currentQuestion).getTimeInSec());
        }
        // A fresh lock for each question, so a lock left set by the previous question's answer
        // does not block this one.
        answerLock = new boolean[]{false};
        // Display question based on type
        switch (questionItem.getType()) {
            // mcq shows tappable text rows, mcq-image shows an image grid, single-hotspot shows a
            // tappable image, and checkbox shows multi-select boxes followed by Next.
            case "mcq":
                renderTextOptions();
                break;
            case "mcq-image":
                renderImageOptions();
                break;
            case "single-hotspot":
                setImageCarousel(questionItem);
                break;
            case "checkbox":
                showCheckboxQuestion();
                break;
            default:
                showToastResource(StringIds.invalidQuestion);
                onBackPressed();
                break;
        }
        // Hide next button on last question
        if (currentQuestion + 1 == questions.size()) {
            nextButton.setVisibility(GONE);
        }
    }

    /**
     * Fills imageGrid with one tappable tile per image URL. Tapping a tile locks the question,
     * stores its 1-based position and calls respond, which advances after autoAdvanceDelay.
     */
    private void renderImageOptions() {

        if (options != null) {

            answerLock = new boolean[]{false};
            // Two tiles fit per row. For example, a 1080 px screen gives tiles 1080 / 2 - 30 = 510
            // px square, with 5 px margins on each side.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    getScreenWidth() / 2 - 30, getScreenWidth() / 2 - 30);
            params.setMargins(5, 5, 5, 5);
            int i = 0;
            SimpleDraweeView lastSelected = null;
            this.imageGrid.setVisibility(VISIBLE);
            if (optionsContainer != null)
                optionsContainer.removeAllViews();

            if (imageGrid != null)
                imageGrid.removeAllViews();

            while (i < this.options.size()) {
                String url = (String) options.get(i);
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .setProgressiveRenderingEnabled(true)
                        .build();

                SimpleDraweeView draweeView = new SimpleDraweeView(getContext());
                draweeView.setBackground(getContext().getResources()
                        .getDrawable(DrawableIds.optionBackground));
                draweeView.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY);
                draweeView.getHierarchy().setPlaceholderImage(DrawableIds.imagePlaceholder);
                draweeView.setPadding(10, 10, 10, 10);
                draweeView.setImageRequest(imageRequest);
                // View IDs and stored answers are 1-based positions. highlightScoredCheckbox
                // converts them back with index - 1.
                int position = i + 1;
                draweeView.setId(position);
                draweeView.setLayoutParams(params);

                try {
                    // Answers stored for other questions make answers non-empty while this
                    // question's entry is null. Integer.parseInt(null) then throws
                    // NumberFormatException, which the catch absorbs.
                    if (answers.size() > 0 && Integer.parseInt((String) answers.get(currentQuestion)) - 1 == i) {
                        draweeView.setBackgroundColor(getResources().getColor(ColorIds.selectedOption));
                        nextButton.setVisibility(VISIBLE);
                        nextButton.setClickable(true);
                        lastSelected = draweeView;

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Remembers the restored selection so the first new tap can restore that tile's
                // normal background.
                if (lastSelected != null)
                    selectedImageView = lastSelected;

                draweeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the first tap on a question counts; the lock stays set until the
                        // next render replaces it.
                        if (answerLock[0]) return;

                        answerLock[0] = true;

                        if (selectedImageView != null) {
                            selectedImageView.setBackground(
                                    getContext().getResources()
                                            .getDrawable(DrawableIds.optionBackground)
                            );
                        }

                        disableClicks();
                        // Stores the answer before respond, so going back to this question shows
                        // the choice again.
                        answers.put(currentQuestion, String.valueOf(position));
                        respond(String.valueOf(position), false);
                    }
                });

                imageGrid.addView(draweeView);
                i = position;
            }
        }
    }


    /**
     * Builds one checkbox per option, restores ticks from the stored "2,4" form, and keeps
     * selectedAnswers in step with each tap. The answer is sent only when Next reaches
     * submitMultiAnswer.
     */
    private void showCheckboxQuestion() {
        if (options != null) {

            answerLock = new boolean[]{false};

            // Re-enables the buttons that disableClicks turned off after a single-choice answer,
            // because tapping Next depends on them.
            enableClicks();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (optionsContainer != null)
                optionsContainer.removeAllViews();

            if (imageGrid != null)
                imageGrid.removeAllViews();

            // Starts with an empty list for each render, then refills it below from the stored
            // answer string.
            if (this.selectedAnswers != null) {
                this.selectedAnswers.clear();
                this.selectedAnswers = null;
            }
            this.selectedAnswers = new ArrayList();
            TextView textView = null;
            for (int i = 0; i < options.size(); i++) {
                final CheckBox checkBox = new CheckBox(getContext());
                checkBox.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                checkBox.setPadding(30, 30, 30, 30);
                checkBox.setTextColor(getResources().getColor(ColorIds.optionText));
                params.setMargins(15, 0, 15, 10);

                checkBox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                checkBox.setText((CharSequence) options.get(i));
                final int position = i + 1;
                checkBox.setId(position);
                checkBox.setLayoutParams(params);
                try {
                    if (answers.size() > 0) {
                        String userAnswer = (String) answers.get(currentQuestion);
                        if (userAnswer != null) {
                            // Each stored position is added to selectedAnswers at most once, even
                            // though the loop runs again for every checkbox.
                            String[] userAnswers = userAnswer.split(",");
                            for (String s : userAnswers) {
                                if (selectedAnswers != null && !selectedAnswers.contains(s)) {
                                    selectedAnswers.add(s);
                                }
                                if (Integer.parseInt(s) - 1 == i) {
                                    checkBox.setChecked(true);
                                    nextButton.setVisibility(View.VISIBLE);
                                    nextButton.setClickable(true);
                                    textView = checkBox;

                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (textView != null)
                    selectedOptionView = textView;
                // Toggles membership per tap: an absent position is added and Next is shown; a
                // present one is removed, and Next hides when none remain.
                checkBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (nextButton != null) {
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.setEnabled(true);
                        }
                        if (!selectedAnswers.contains(String.valueOf(position))) {
                            selectedAnswers.add(String.valueOf(position));
                            return;
                        }
                        selectedAnswers.remove(String.valueOf(position));
                        if (selectedAnswers.size() == 0) {
                            nextButton.setVisibility(View.GONE);
                        }
                    }
                });

                optionsContainer.addView(checkBox);
            }
        }
    }

    /**
     * Casts the context to Activity, so this view must live in an Activity. The value is the
     * display width in pixels.
     */
    private int getScreenWidth() {
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }


    /**
     * Joins the checked positions in tap order, for example taps on 2 then 4 are stored as "2,4".
     * That string is what showCheckboxQuestion splits back into checkboxes when the question is
     * revisited. A copy of the list goes to respond, and scoring ignores order.
     */
    private void submitMultiAnswer() {
        // When selectedAnswers is null, which holds until a checkbox question has been rendered,
        // Next skips straight to advancing without sending a response.
        if (selectedAnswers != null) {
            if (answerLock[0]) {
                return;
            }
            // Locks the question so a second tap on Next cannot send the same selection twice.
            answerLock[0] = true;

            StringBuilder commaSeparatedString = new StringBuilder();

            for (String s : (ArrayList<String>) selectedAnswers) {
                if (commaSeparatedString.length() > 0) {
                    commaSeparatedString.append(",");
                    commaSeparatedString.append(s);
                } else {
                    commaSeparatedString.append(s);
                }
            }

            answers.put(currentQuestion, commaSeparatedString.toString());
            // respond returns false only when the question has no slot in responses. In that case
            // the method stops here without advancing, and the lock stays set.
            if (!respond(new ArrayList(this.selectedAnswers), false)) {
                LogInstrumentation.d("multiAnswers", commaSeparatedString.toString());
                return;
            }
        }
        // List responses are not auto-advanced by respond, so the next question is shown from
        // here.
        currentQuestion++;
        this.playQuiz();
    }

    /**
     * Fills optionsContainer with one tappable text row per option. A tap locks the question,
     * stores the 1-based position and calls respond, which advances after autoAdvanceDelay.
     */
    private void renderTextOptions() {
        if (options != null) {

            answerLock = new boolean[]{false};
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int i = 0;
            if (optionsContainer != null)
                optionsContainer.removeAllViews();

            if (imageGrid != null)
                imageGrid.removeAllViews();

            TextView textView = null;
            while (i < this.options.size()) {
                TextView textView2 = new TextView(getContext());
                textView2.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                textView2.setBackgroundColor(getResources().getColor(ColorIds.optionBackground));
                textView2.setPadding(30, 30, 30, 30);
                textView2.setTextColor(getResources().getColor(ColorIds.optionText));
                params.setMargins(15, 0, 15, 10);
                textView2.setGravity(Gravity.START);
                textView2.setText((CharSequence) this.options.get(i));

                int position = i + 1;
                textView2.setId(position);
                textView2.setLayoutParams(params);
                try {
                    // Restores a saved choice with the selected colours. A missing entry for this
                    // question throws NumberFormatException, which the catch ignores.
                    if (answers.size() > 0 && Integer.parseInt((String) answers.get(currentQuestion)) - 1 == i) {
                        textView2.setBackgroundColor(getResources().getColor(ColorIds.selectedOption));
                        textView2.setTextColor(ContextCompat.getColor(getContext(), ColorIds.selectedOptionText));
                        nextButton.setVisibility(VISIBLE);
                        nextButton.setClickable(true);
                        textView = textView2;

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (textView != null)
                    selectedOptionView = textView;

                textView2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (answerLock[0]) return;

                        answerLock[0] = true;

                        // Resets only the previously restored row; highlighting of the new tap is
                        // left to markScoredOption in respond.
                        if (selectedOptionView != null) {
                            selectedOptionView.setBackgroundColor(getResources().getColor(ColorIds.optionBackground));
                        }
                        disableClicks();
                        answers.put(currentQuestion, String.valueOf(position));
                        respond(String.valueOf(position), false);
                    }
                });
                optionsContainer.addView(textView2);
                i = position;
            }
        }
    }

    /**
     * Steps back one question, never below the first, then re-renders so the saved answer
     * reappears.
     */
    private void goToPreviousQuestion() {
        if (currentQuestion > 0) {
            currentQuestion--;
        }
        this.playQuiz();
    }

    /**
     * Records a start unless the course item is already complete. It then stores the response and
     * logs it, submits the whole log when on the last question, and for String or null responses
     * schedules the next question. Returns false only when the question has no slot.
     */
    public boolean respond(Object response, boolean updateScore) {

        if (!nugget.isNuggetInCourseCompleted())
            recordStart();

        try {
            if (responses != null && responses.size() <= currentQuestion) {
                return false;
            }
            // Overwrites the slot, so score sees only the last answer given to each question.
            responses.set(currentQuestion, response);
            List<QuestionItem> questionItems = nugget.getPayload().getQuestions();
            if (updateScore) {
                if (responses.get(currentQuestion) instanceof String) {
                    String answer = (String) responses.get(currentQuestion);
                    questionItems.get(currentQuestion).getAnswer().equals(answer);
                } else if (responses.get(currentQuestion) instanceof ArrayList) {
                    ArrayList answers = (ArrayList) responses.get(currentQuestion);
                    ArrayList<String> savedAnswers = new ArrayList<>();
                    String[] temp = questionItems.get(currentQuestion).getAnswer().split(",");
                    for (String s : temp) {
                        savedAnswers.add(s);
                    }
                    // A list response that does not match the stored answer set releases the lock,
                    // letting the question be answered again.
                    if (!equalLists(answers, savedAnswers)) {
                        answerLock[0] = false;
                    }

                }
            }

            //add response to map
            if (responseMap != null) {
                responseMap.put(currentQuestion, response);
            }
            //response log
            HashMap<String, Object> map = new HashMap<>();
            map.put("question", currentQuestion);
            map.put("response", response);
            responseLog.add(map);

            // Numeric String responses are treated as 1-based option positions for highlighting.
            if (response != null) {
                if (response instanceof String) {
                    markScoredOption(Integer.valueOf((String) response));
                }
            }

            // Each response given on the last question triggers the full submit, so changing the
            // last answer submits again. getTotalQuizQuestionsSize returns -1 without questions,
            // which never matches an index of 0 or more.
            if (getTotalQuizQuestionsSize() - 1 == currentQuestion) {
                // Slots still holding the Integer placeholder, from questions never reached, are
                // not recorded.
                for (int i = 0; i < responses.size(); i++) {
                    if (responses.get(i) instanceof String) {
                        AnalyticsTracker.recordTextResponse(getContext(),
                                i, (String) responses.get(i),
                                playlistNugget == null ? null : playlistNugget.getKey(),
                                nugget.getKey());
                    } else if (responses.get(i) instanceof ArrayList) {
                        AnalyticsTracker.recordListResponse(getContext(),
                                i, (ArrayList) responses.get(i),
                                playlistNugget == null ? null : playlistNugget.getKey(),
                                nugget.getKey());
                    } else if (responses.get(i) == null) {
                        AnalyticsTracker.recordTextResponse(getContext(),
                                i, "",
                                playlistNugget == null ? null : playlistNugget.getKey(),
                                nugget.getKey());
                    }
                }

                submitResponses(responseLog);
            }

            // Removing the pending runnable first means two quick responses, such as two hotspot
            // taps, advance only one question.
            if ((response instanceof String) || response == null) {
                autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable);
                autoAdvanceHandler.postDelayed(autoAdvanceRunnable, autoAdvanceDelay);
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Returns true whenever the slot existed, including after a caught index error.
        return true;
    }

    /**
     * Counts scored and correct questions, then reports the attempt and shows the outcome. With no
     * scored questions, it only shows a toast and goes back, and no attempt is recorded.
     */
    public void score() {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(StringIds.submittingQuiz));
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<QuestionItem> questionItems = nugget.getPayload().getQuestions();
        int scoredCount = 0;
        int correctCount = 0;
        // Worked example: an mcq with answer "2" and response "2" is correct. A checkbox with
        // answer "1,3" and response ["3","1"] is correct. A timed-out scored question counts as
        // scored but wrong, and unscored or unreached questions are skipped. The result is score 2
        // with 3 scored.
        for (int i = 0; i < questionItems.size(); i++) {
            QuestionItem questionItem = questionItems.get(i);
            // Text and hotspot responses are compared as exact strings, so a hotspot question's
            // answer must be "1" for inside taps to count.
            if (responses.get(i) instanceof String) {
                String answer = (String) responses.get(i);
                if (!questionItem.isScored()) {
                    continue;
                }
                scoredCount++;
                if (!questionItem.getAnswer().equals(answer)) {
                    continue;
                }
            } else {
                // A null slot means the question timed out: it counts against a scored question
                // and never as correct.
                if (responses.get(i) == null) {
                    if (questionItem.isScored()) {
                        scoredCount++;
                    }
                    continue;
                }
                // The Integer placeholder of an unreached question falls out here, uncounted.
                if (!(responses.get(i) instanceof ArrayList)) {
                    continue;
                }
                ArrayList selected = (ArrayList) responses.get(i);
                ArrayList<String> savedAnswers = new ArrayList<>();
                String[] temp = questionItem.getAnswer().split(",");
                for (String s : temp) {
                    savedAnswers.add(s);
                }
                if (!questionItem.isScored()) {
                    continue;
                }
                scoredCount++;
                if (!equalLists(selected, savedAnswers)) {
                    continue;
                }
            }
            correctCount++;
        }
        // score holds only the correct count; the number of scored questions is not kept.
        score = correctCount;

        if (scoredCount > 0) {
            progressDialog.dismiss();
            recordAttemptOutcome(questionItems);
            // Non-SCORM quizzes show the result view. SCORM items outside a playlist show a toast
            // and go back, and inside a playlist nothing more happens here.
            if (!nugget.isIsScorm()) {
                showResultView();
            } else if (!inPlaylist) {
                showToastResource(StringIds.responseRecorded);
                onBackPressed();
            }
        } else {
            progressDialog.dismiss();
            showToastResource(StringIds.responseRecorded);
            onBackPressed();
        }
    }

    /**
     * Sends the full response log for this nugget, with the playlist key if any. Success does
     * nothing further, while cancellation or failure shows a toast and goes back.
     */
    private void submitResponses(ArrayList responseLog) {
        Helper.respondToQuestion(getContext(), nugget.getKey(), responseLog,
                "training", null, playlistNugget == null ? null : playlistNugget.getKey())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.isCancelled()) {
                            showToastResource(StringIds.submittingQuiz);
                            onBackPressed();
                        } else if (task.isFaulted()) {
                            showToast(task.getError().getLocalizedMessage());
                            onBackPressed();
                        }
                        return null;
                    }
                });
    }

    /**
     * Stops the current countdown, so that question no longer times out with respond(null).
     */
    private void cancelTimer(){
        LogInstrumentation.d("TimerStoped","1cancelled");
        if(countDownTimer!=null){
            LogInstrumentation.d("TimerStoped","2cancelled");
            countDownTimer.cancel();
        }
    }

    @Instrumented
    class QuizResultJavaScriptInterface {
        private Context context;

        public QuizResultJavaScriptInterface(Context context) {
            this.context = context;
        }

        /**
         * Returns the enclosing QuizView for the static subscriber classes, which have no implicit
         * outer reference.
         */
        QuizView host() {
            return QuizView.this;
        }

        /**
         * Fetches the decoded image without progressive rendering. The results go to
         * ImageFetchSubscriber, which receives the request JSON as imageName and the URL as
         * cacheKey.
         */
        private void fetchImage(String url, String jsonDataForAnalytics) {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(url))
                    .setProgressiveRenderingEnabled(false)
                    .build();

            Fresco.getImagePipeline()
                    .fetchDecodedImage(imageRequest, context)
                    .subscribe(new ImageFetchSubscriber(QuizResultJavaScriptInterface.this, jsonDataForAnalytics, url), com.facebook.common.executors.CallerThreadExecutor.getInstance());
        }

        /**
         * Called by the page with a QuizResponse JSON. Only a response with a non-empty URL starts
         * a fetch; the JSON travels with the fetch so the image can be sent back for the same
         * item.
         */
        @JavascriptInterface
        public void loadImage(String json) {
            Gson gson = GsonWrapper.createGson();
            QuizResponse response = gson == null ? gson.fromJson(json, QuizResponse.class) : GsonInstrumentation.fromJson(gson, json, QuizResponse.class);
            lastResponseJson = json;
            if (response != null) {
                String url = response.getUrl();
                if (url != null && !url.isEmpty()) {
                    fetchImage(url, json);
                    LogInstrumentation.d("QuizSummary", "Url " + url + " ID: " + response.getId());
                }
            }
        }

    }

    /**
     * Shows the loading card, starts the 10-second timeout, then fetches the stored result. On
     * success, the result and the nugget are serialized to JSON and handed to renderSummary. On
     * failure, a toast shows and the card stays until the timeout fires.
     */
    public void renderQuizResultWebView() {
        showResultCard();
        setInitialTimeOut(10000);
        AnalyticsTracker.fetchResult(
                getContext(),
                playlistNugget == null ? null : playlistNugget.getKey(),
                nugget.getKey()
        ).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // Cancels the timeout whether the fetch succeeded or not, so the timeout toast
                // cannot follow a result.
                cancelTimeoutHandler();
                if (task.isCancelled() || task.isFaulted()) {
                    showToast(getContext().getString(StringIds.somethingWentWrong));
                } else {
                    HashMap result = (HashMap) task.getResult();
                    Gson gson = GsonWrapper.createGson();
                    String formattedResult = gson == null ? gson.toJson(result) : GsonInstrumentation.toJson(gson, result);

                    gson = GsonWrapper.createGson();
                    String formattedNugget = gson == null ? gson.toJson(nugget) : GsonInstrumentation.toJson(gson, nugget);
                    LogInstrumentation.d("quizresult", "n: " + formattedResult + " r: " + formattedNugget);
                    renderSummary(formattedNugget, formattedResult);
                }
                return null;
            }
        });

    }


    private void showResultCard() {
        if (resultCard != null) {
            resultCard.setVisibility(VISIBLE);
        }
    }

    /**
     * Inflates only the result layout, used for finished course items that never show questions.
     */
    private void inflateResultView() {
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.quizResultLayout, this, true);
        webView = view.findViewById(ResourceIds.quizResultWebView);
        resultCard = view.findViewById(ResourceIds.resultCardView);
        renderQuizResultWebView();
    }

    private void hideProgressUi() {
        if (resultCard != null) {
            resultCard.setVisibility(GONE);
        }
    }

    private void showToast(String string) {
        Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
    }

    private void renderSummary(String nugget, String result) {
        loadSummary(nugget, result);
    }

    /**
     * Starts a 10-second fallback, then asks for the summary page URL. A null result uses the
     * bundled form page. Any completion cancels the fallback, so after a failed fetch only the
     * error toast shows.
     */
    private void loadSummary(String nugget, String result) {
        scheduleResultLoad(nugget, result);

        AnalyticsTracker.fetchSummary(getContext()).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                cancelTimeout();
                if (task.isCancelled() || task.isFaulted()) {
                    showToast(getContext().getString(StringIds.somethingWentWrong));
                } else {
                    if (task.getResult() == null) {
                        loadResultPage(nugget, result, "file:///android_asset/know_form.html");
                    } else {
                        loadResultPage(nugget, result, (String) task.getResult());

                    }
                }
                return null;
            }
        });

    }

    /**
     * If no summary URL arrives within 10 seconds, hides the card and loads the bundled summary
     * page instead.
     */
    private void scheduleResultLoad(String nugget, String result) {
        timeoutHandler.postDelayed(() -> {
            cancelTimeout();
            hideProgressUi();
            loadResultPage(nugget, result, "file:///android_asset/know_quiz_summary.html");
        }, 10000); // 10 seconds timeout duration
    }

    private void loadResultPage(String nuggetData, String resultData, String url) {
        setupWebView(nuggetData, resultData, url);
    }

    /**
     * Enables JavaScript, registers the bridge, and sets a client that maps load errors to dialogs
     * and passes the data once the page finishes. A new bridge and client are set on every call.
     */
    private void setupWebView(String nuggetData, String resultData, String resultPageFilePath) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new QuizResultJavaScriptInterface(getContext()), "KnowJSInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                showWebError(error.getErrorCode(), String.valueOf(error.getDescription()));
            }
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description,
                                        String failingUrl) {

                super.onReceivedError(view, errorCode,description, failingUrl);
                showWebError(errorCode, description);

            }

            // The data is handed to the page only after it finishes loading, so the page's
            // renderResultsOverview exists by then. Both JSON strings are Base64-encoded, then
            // passed through JsonUtils.escapeString, before being quoted into the script. remainingAttempts goes in
            // as a bare number.
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressUi();
                if (nuggetData != null && !nuggetData.isEmpty()) {
                    webView.evaluateJavascript("javascript:renderResultsOverview('" +
                            com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(nuggetData)) +
                            "', '" +
                            com.google.android.gms.common.util.JsonUtils.escapeString(encodeBase64(resultData)) +
                            "',"+remainingAttempts+")", null);
                } else {
                    showToast(getContext().getString(StringIds.somethingWentWrong));
                }

            }
        });
        if (webView == null) {
            webView.loadUrl(resultPageFilePath);
        }else {
            WebViewInstrumentation.loadUrl(webView,resultPageFilePath);
        }
    }

    /**
     * Maps selected WebViewClient error codes to a title and message for the dialog.
     */
    private void showWebError(int errorCode, String description) {
        String title = getContext().getString(StringIds.errorTitle);
        String message = getContext().getString(StringIds.somethingWentWrong);

        if(errorCode == WebViewClient.ERROR_AUTHENTICATION) {
            title = "Auth Error";
            message = "User authentication failed on server";
        } else if(errorCode == WebViewClient.ERROR_TIMEOUT) {
            title = "Connection Timeout";
            message = "The server is taking too much time to communicate. Try again later.";
        } else if(errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
            title = "Too Many Requests";
            message = "Too many requests during this load";
        } else if(errorCode == WebViewClient.ERROR_UNKNOWN) {
            title = "Unknown Error";
            message = "Generic error";
        } else if(errorCode == WebViewClient.ERROR_BAD_URL) {
            title = "Malformed URL";
            message = "Check entered URL..";
        } else if(errorCode == WebViewClient.ERROR_CONNECT) {
            title = "Connection";
            message = "Failed to connect to the server";
        } else if(errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            title = "SSL Handshake Failed";
            message = "Failed to perform SSL handshake";
        } else if(errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
            title = "Proxy Auth Error";
            message = "User authentication failed on proxy";
        } else if(errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {
            title = "Redirect Loop Error";
            message = "Too many redirects";
        } else if(errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) {
            title = "Auth Scheme Error";
            message = "Unsupported authentication scheme (not basic or digest)";
        } else if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            title = "URI Scheme Error";
            message = "Unsupported URI scheme";
        } else if(errorCode == WebViewClient.ERROR_FILE) {
            title = "File";
            message = "Generic file error";
        } else if(errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
            title = "File";
            message = "File not found";
        } else if(errorCode == WebViewClient.ERROR_IO) {
            title = "IO Error";
            message = "The server failed to communicate. Try again later.";
        } else {
            // Codes not listed above show no dialog at all.
            return;
        }

        showErrorDialog(title, message);
    }


    /**
     * Casts the context to Activity; OK closes the activity. Any exception from the dialog is
     * swallowed.
     */
    private void showErrorDialog(String title, String message) {

        try {
            if (!((Activity) getContext()).isFinishing()) {
                AlertDialogHelper.showTitleMessageDialog(getContext(), title, message, false, false, new AlertDialogHelper.OkCancelListener() {
                    @Override
                    public void onOkClicked() {
                        ((Activity) getContext()).finish();
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the timer and hides Previous, so timed quizzes cannot go back.
     */
    private void startCountDown(long time) {
        timerView.setVisibility(VISIBLE);
        previousButton.setVisibility(GONE);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Adds one second to the limit. For example, a 10-second question runs an 11000 ms timer
        // ticking every 1000 ms.
        countDownTimer = new MyCountDownTimer((time + 1) * 1000, 1000);

        countDownTimer.start();
    }

    /**
     * Counts down one question. Each tick sets the label and its colour, and the tick whose
     * floored seconds reach 0 sends a null response.
     */
    public class MyCountDownTimer extends CountDownTimer {
        long startMillis = 0;

        /**
         * One animation per timer, restarted by startBlink on every tick at 5 seconds or less.
         */
        final Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);


        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
            this.startMillis = startTime;
        }

        /**
         * Expiry is handled in onTick at the 0-second value, not here.
         */
        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the remaining time; for example, 4500 ms shows "4 sec
            // remaining".
            int seconds = (int) (millisUntilFinished / 1000);

            // At 5 seconds or less the label uses the warning colour and blinks. From 6 to 10
            // seconds it uses the warning colour without blinking. Above 10 seconds it uses the
            // normal colour.
            if (seconds <= 5) {
                timerView.setTextColor(getResources().getColor(ColorIds.timerWarning));
                startBlink(timerView);
            } else if (seconds <= 10) {
                timerView.setTextColor(getResources().getColor(ColorIds.timerWarning));
                stopBlink(timerView);
            } else {
                timerView.setTextColor(getResources().getColor(ColorIds.timerNormal));
                stopBlink(timerView);
            }

            timerView.setText(seconds + " sec remaining");
            // Sends the timeout as a null response, which respond logs and then auto-advances
            // past.
            if (seconds == 0) {
                respond(null, false);
            }
        }

        /**
         * Fades between full and zero opacity every 500 ms, reversing with no repeat limit, until
         * stopBlink clears the animation.
         */
        private void startBlink(TextView textView) {
            fadeAnimation.setDuration(500);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.setRepeatCount(Animation.INFINITE);
            fadeAnimation.setRepeatMode(Animation.REVERSE);
            textView.startAnimation(fadeAnimation);
        }

        private void stopBlink(TextView textView) {
            textView.clearAnimation();
        }
    }

    /**
     * Static accessors for the nested static listener classes. They hold a QuizView and read or
     * replace its hotspot overlay and click handler through these methods.
     */
    static HotSpotView getHotSpotOverlay(QuizView view) {
        return view.hotSpotOverlay;
    }

    static void setHotSpotOverlay(QuizView view, HotSpotView overlay) {
        view.hotSpotOverlay = overlay;
    }

    static HotSpotListener getHotSpotClickHandler(QuizView view) {
        return view.hotSpotClickHandler;
    }

    static void setHotSpotClickHandler(QuizView view, HotSpotListener handler) {
        view.hotSpotClickHandler = handler;
    }

    /**
     * Entry points for the image subscribers, giving them access to the private image methods.
     */
    static void sendQuizResponseImageFor(QuizView view, Bitmap bitmap, String json) {
        view.sendQuizResponseImage(bitmap, json);
    }

    static void cacheImage(QuizView view, Bitmap bitmap, String url) {
        view.cacheImage(bitmap, url);
    }

    /**
     * Returns -1 when there is no payload or question list, so comparisons against a real index
     * never match.
     */
    private int getTotalQuizQuestionsSize() {
        if (nugget != null) {
            if (nugget.getPayload() != null && nugget.getPayload().getQuestions() != null) {
                return nugget.getPayload().getQuestions().size();
            }
        }
        return -1;
    }

    /**
     * A count of 0 always shows the inactive icon. Otherwise the icon follows isLiked. The count
     * is rounded for display, so 2.6 shows "3".
     */
    @Override
    public void onLikeCountChanged(Double value) {

        if (value == 0) {
            likeIcon.setImageResource(DrawableIds.likeInactive);
        } else if (isLiked) {
            likeIcon.setImageResource(DrawableIds.likeActive);
        } else {
            likeIcon.setImageResource(DrawableIds.likeInactive);
        }

        String quotientRoundedValue;
        try {
            quotientRoundedValue = String.valueOf(Math.round(value));
            likeCountView.setText(quotientRoundedValue);

        } catch (Exception e) {

        }

    }

    @Override
    public void onCommentCountChanged(Double value) {

    }

    /**
     * Stores the playlist and course context. Call it before initialize, which reads inPlaylist
     * and inCourse.
     */
    public void setInPlayList(Nugget nugget, boolean isInPlaylist, int index, int size, boolean courseNugget, boolean shouldRecordConsumption, boolean isConsumedInFeed) {
        this.playlistNugget = nugget;
        this.inPlaylist = isInPlaylist;
        this.inCourse = courseNugget;
        this.playlistIndex = index;
        this.playlistSize = size;
        this.shouldRecordConsumption = shouldRecordConsumption;
        this.isConsumedInFeed = isConsumedInFeed;
    }

    /**
     * Casts the context, so it must implement OnRecordConsumptionListener or the cast throws.
     */
    public void setOnRecordConsumptionEventListener(Context context) {
        this.recordConsumptionListener = (OnRecordConsumptionListener) context;
    }

    /**
     * Clears the summary-page fallback posted by scheduleResultLoad.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears the result-fetch timeout posted by setInitialTimeOut.
     */
    private void cancelTimeoutHandler() {
        if (initialTimeoutHandler != null) {
            initialTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Counts the attempt, then reports it according to context: course item, playlist item, or a
     * standalone quiz opened from the feed. Other standalone quizzes only increment attempted.
     * responseList is the question list, so its size includes unscored questions.
     */
    private void recordAttemptOutcome(List responseList) {

        attempted++;

        if (this.inCourse) {
            // Nothing is reported for an item already completed in the course or when consumption
            // recording is turned off.
            if (this.shouldRecordConsumption && !nugget.isNuggetInCourseCompleted()) {
                if (playlistNugget != null && playlistNugget.getKey() != null && !playlistNugget.getKey().isEmpty()) {
                    if (nugget != null && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
                        // Sends the score as "correct/total". For example, 2 correct of 4
                        // questions gives "2/4", along with the pass flag.
                        AnalyticsTracker.recordAttempt(getContext(), score + "/" + responseList.size(),
                                playlistNugget.getKey(), nugget.getKey(), score >= nugget.getPassMark());
                        // With limited attempts, the new count is written back to the nugget and
                        // passed to the listener, which can then track remaining tries.
                        if (attempts != 0) {
                            nugget.setAttempted(attempted);
                            if (recordConsumptionListener != null)
                                recordConsumptionListener.onAttempted(attempted);
                            AnalyticsTracker.recordAttemptCount(getContext(), playlistNugget.getKey(), nugget.getKey(), attempted);
                        }
                    }
                }
                // With unlimited attempts, only a pass marks the course item consumed. This branch
                // reads playlistNugget's key, so course items need a playlist nugget.
                if (attempts == 0) {
                    if (score >= (int) passMark) {
                        Helper.recordConsumptionEvent(getContext(), nugget, playlistNugget.getKey());
                        nugget.setNuggetInCourseCompleted(true);
                        if (recordConsumptionListener != null) {
                            recordConsumptionListener.onRecordConsumptionRaised();
                        }
                    }
                } else {
                    // With limited attempts, a pass or the final attempt marks consumption. For
                    // example, with attempts 3, a third failing run still completes the item.
                    if (score >= (int) passMark || attempted == attempts) {
                        Helper.recordConsumptionEvent(getContext(), nugget, playlistNugget.getKey());
                        nugget.setNuggetInCourseCompleted(true);
                        if (recordConsumptionListener != null) {
                            recordConsumptionListener.onRecordConsumptionRaised();
                        }
                    }
                }
            }


        } else {
            // A playlist item outside a course reports the score, and on a pass records
            // consumption for the playlist nugget itself rather than this quiz.
            if (inPlaylist) {
                if (playlistNugget != null) {
                    /*
                        Record consumption of nugget in playlist
                     */
                    if (nugget != null && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
                        AnalyticsTracker.recordConsumption(
                                getContext(),
                                score + "/" + responseList.size(),
                                playlistNugget == null ? null : playlistNugget.getKey(),
                                nugget.getKey()
                        );
                    }
                    /*
                      Record consumption of Playlist Nugget
                    */
                    if (score >= (int) passMark) {

                        Helper.recordConsumptionEventWithoutSession(getContext(), playlistNugget);
                        if (recordConsumptionListener != null) {
                            recordConsumptionListener.onRecordConsumptionRaised();
                        }
                        nugget.setNuggetInCourseCompleted(true);
                    }
                }
            } else {
                // Only a standalone quiz opened from the feed reports the score. It then applies
                // the same pass or last-attempt rule as course items, without a session.
                if (fromFeed) {
                    if (nugget != null && nugget.getKey() != null && !nugget.getKey().isEmpty()) {
                        AnalyticsTracker.recordConsumption(getContext(),
                                score + "/" + responseList.size(),
                                playlistNugget == null ? null : playlistNugget.getKey(),
                                nugget.getKey());
                        if (attempts != 0)
                            AnalyticsTracker.recordAttemptTime(getContext(), nugget.getKey(), attempted);
                    }
                    if (attempts == 0) {
                        if (score >= (int) passMark) {
                            Helper.recordConsumptionEventWithoutSession(getContext(), nugget);
                            if (recordConsumptionListener != null) {
                                recordConsumptionListener.onRecordConsumptionRaised();
                            }
                        }
                    } else {
                        if (score >= (int) passMark || attempted == attempts) {
                            Helper.recordConsumptionEventWithoutSession(getContext(), nugget);
                            if (recordConsumptionListener != null) {
                                recordConsumptionListener.onRecordConsumptionRaised();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the bitmap as JPEG at quality 35 in Fresco's main disk cache, keyed by the image URL.
     * IOException is ignored, so a failed write leaves no cache entry.
     */
    private void cacheImage(Bitmap bitmap, String url) {
        try {
            SimpleCacheKey cacheKey = new SimpleCacheKey(url);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 35, stream);
            byte[] bytes = stream.toByteArray();
            Fresco.getImagePipelineFactory().getMainFileCache()
                    .insert(cacheKey, new WriterCallback() {
                        @Override
                        public void write(OutputStream outputStream) throws IOException {
                            outputStream.write(bytes);
                        }
                    });
        } catch (IOException e) {
        }
    }

    /**
     * Turns the fetched bitmap into a JPEG data URI and passes it to the page's setImage together
     * with the original request fields. Empty JSON, or JSON without an id, shows an image-load
     * toast instead.
     */
    private void sendQuizResponseImage(Bitmap bitmap, String json) {
        if (!json.isEmpty()) {
            int quality = 35;
            Gson gson = GsonWrapper.createGson();
            QuizResponse response = gson == null ? gson.fromJson(json, QuizResponse.class) : GsonInstrumentation.fromJson(gson, json, QuizResponse.class);
            if (response != null && response.getId() != null && !response.getId().isEmpty()) {
                String imageResponse = BitmapUtils.bitmapToBase64(bitmap, quality);
                response.setResponse("data:image/jpeg;base64," + imageResponse);

                try {
                    // The page update is posted to the WebView, because this runs on the thread
                    // that delivered the image.
                    webView.post(() -> {
                        Gson gson2 = GsonWrapper.createGson();
                        QuizResponse quizResponse = gson2 == null ? gson2.fromJson(json, QuizResponse.class) : GsonInstrumentation.fromJson(gson2, json, QuizResponse.class);
                        String newImage = imageResponse;
                        quizResponse.setResponse("data:image/jpeg;base64," + newImage);

                        // Gson escapes characters such as '=' as unicode sequences by default, so
                        // HTML escaping is turned off to keep the Base64 padding literal in the
                        // JSON.
                        gson2 = new GsonBuilder().disableHtmlEscaping().create();
                        String modifiedJson = gson2 == null ? gson2.toJson(quizResponse) : GsonInstrumentation.toJson(gson2, quizResponse);
                        // The JSON is quoted in single quotes inside the script string.
                        webView.evaluateJavascript("javascript:setImage('" + modifiedJson + "')", null);
                        LogInstrumentation.d("QuizSummaryResult", quizResponse.getId() + newImage);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                activity.runOnUiThread(() -> showToastResource(StringIds.imageLoadFailed));
            }

        } else {
            showToastResource(StringIds.imageLoadFailed);
        }
    }

    private void showToastResource(int id) {
        Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Paints the image tile at a 1-based position. Index 1 is grid child 0, and a position out of
     * range is ignored.
     */
    private void highlightScoredCheckbox(int index) {
        SimpleDraweeView parentView = (SimpleDraweeView) imageGrid.getChildAt(index - 1);
        if (parentView != null)
            parentView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.selectedOption));
    }

    /**
     * Paints the text row at a 1-based position in the selected colours, ignoring positions
     * without a child.
     */
    private void highlightChildOption(int index) {
        TextView parentView = (TextView) optionsContainer.getChildAt(index - 1);
        if (parentView != null) {
            parentView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.selectedOption));
            parentView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.selectedOptionText));
        }
    }

    /**
     * Inside a playlist, re-navigates to the current index and signals navigation through the
     * static PlaylistActivity.instance. An index beyond playlistSize only signals. Outside a
     * playlist, the hosting activity handles back.
     */
    public void onBackPressed() {
        if (inPlaylist) {
            if (playlistIndex <= playlistSize) {
                PlaylistActivity.instance.navigateTo(playlistIndex, false, true);
                PlaylistActivity.instance.onNavigated();
            } else {
                PlaylistActivity.instance.onNavigated();
            }
        } else {
            this.activity.onBackPressed();
        }
    }

    /**
     * Converts raw hotspot data into one list of HotSpot per region. Points need Long "x" and "y"
     * keys, and regions that are not lists become empty lists, so region indexes are kept. For
     * example, [[{x:10,y:20},{x:30}], "bad"] gives [[(10,20)], []].
     */
    private ArrayList parseHotspots(ArrayList hotspots) {
        ArrayList hotSpotsList = new ArrayList<>();
        HotSpot hotSpot;
        if (hotspots != null) {
            for (int i = 0; i < hotspots.size(); i++) {

                ArrayList arrayList = new ArrayList<HotSpot>();

                if (hotspots.get(i) instanceof ArrayList) {
                    ArrayList array = ((ArrayList) hotspots.get(i));
                    for (int j = 0; j < array.size(); j++) {
                        if (array.get(j) instanceof HashMap) {
                            if (((HashMap) array.get(j)).containsKey("x") && ((HashMap) array.get(j)).containsKey("y")) {
                                hotSpot = new HotSpot((Long) ((HashMap) array.get(j)).get("x"), (Long) ((HashMap) array.get(j)).get("y"));
                                LogInstrumentation.d("hotspot x", hotSpot.x + "");
                                LogInstrumentation.d("hotspot y", hotSpot.y + "");
                                arrayList.add(hotSpot);
                            }


                        }
                    }
                }
                hotSpotsList.add(arrayList);
            }
        }


        return hotSpotsList;
    }

    /**
     * Shows the question image in a one-page carousel with a square header (H,1:1) and the
     * thumbnail hidden. The hotspot overlay is built once the carousel binds the page.
     */
    public void setImageCarousel(QuestionItem questionItem) {
        if (questionItem != null) {
            if (optionsContainer != null)
                optionsContainer.removeAllViews();

            if (imageGrid != null)
                imageGrid.removeAllViews();

            imageCarousel = findViewById(ResourceIds.imageCarousel);
            imageCarousel.setVisibility(VISIBLE);

            // setThumbnail resets this ratio to 8:5 when a later question uses the thumbnail
            // again.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(ResourceIds.feedImageLayout).getLayoutParams();
            params.dimensionRatio = "H,1:1";
            findViewById(ResourceIds.feedImageLayout).setLayoutParams(params);

            if (thumbnailView != null)
                thumbnailView.setVisibility(GONE);

            // On binding the page, loads the image through ImageLoaderUtils and then again with a
            // hotspot controller. Rotation and download do nothing.
            ImageListener listener = new ImageListener() {
                @Override
                public void setImageForPosition(int position, ImageView imageView, FrameLayout frameLayout) {
                    ImageLoaderUtils.loadWithQualityLog((SimpleDraweeView) imageView,questionItem.getImageURL());
                    loadImageWithHotspots(questionItem.getImageURL(), questionItem.getHotspots(), imageView, frameLayout);
                }

                @Override
                public void rotateImage(int position, float degrees, ImageView imageView) {

                }

                @Override
                public void downloadImage(int position, ImageView downloadImage) {

                }
            };

            imageCarousel.setImageListener(listener, false);
            imageCarousel.hideRotationDonwloadController();
            imageCarousel.isScorm(true);

            final int totalImageCount = 1;
            final int startingPosition = 0;
            imageCarousel.setPageCount(totalImageCount, startingPosition);
        }
    }

    /**
     * FIT_CENTER here must match the fit that QuizView$29$1 uses to place the hotspots. The
     * listener rebuilds the overlay once the final image is set.
     */
    private void loadImageWithHotspots(String url, ArrayList hotspots, ImageView img, FrameLayout layout) {
        ArrayList hotSpotsList = parseHotspots(hotspots);
        SimpleDraweeView draweeView = (SimpleDraweeView) img;
        draweeView.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER);
        Uri uri = Uri.parse(url);
        HotspotImageListener controllerListener = new HotspotImageListener(this, img, hotSpotsList, layout);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true)
                .build();
        draweeView.setController(Fresco.newDraweeControllerBuilder().setUri(uri).setControllerListener(controllerListener)
                .setImageRequest(request).build());
    }

    /**
     * Makes option rows, image tiles and both navigation buttons clickable again. CheckBox is a
     * TextView, so checkboxes are included.
     */
    private void enableClicks() {

        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            if (optionsContainer.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) optionsContainer.getChildAt(i);
                textView.setClickable(true);
            }

        }

        for (int i = 0; i < imageGrid.getChildCount(); i++) {
            if (imageGrid.getChildAt(i) instanceof SimpleDraweeView) {
                SimpleDraweeView imageView = (SimpleDraweeView) imageGrid.getChildAt(i);
                imageView.setClickable(true);
            }

        }

        if (nextButton != null) {
            nextButton.setClickable(true);
        }
        if (previousButton != null) {
            previousButton.setClickable(true);
        }
    }

    /**
     * Blocks further taps on every option and on both navigation buttons while a single-choice
     * answer advances. New views created by the next render are clickable again.
     */
    private void disableClicks() {

        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            if (optionsContainer.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) optionsContainer.getChildAt(i);
                textView.setClickable(false);
            }

        }

        for (int i = 0; i < imageGrid.getChildCount(); i++) {
            if (imageGrid.getChildAt(i) instanceof SimpleDraweeView) {
                SimpleDraweeView imageView = (SimpleDraweeView) imageGrid.getChildAt(i);
                imageView.setClickable(false);
            }

        }

        if (nextButton != null) {
            nextButton.setClickable(false);
        }
        if (previousButton != null) {
            previousButton.setClickable(false);
        }
    }

    private void releaseTrainingRequest() {
        if (trainingRequest != null) {
            trainingRequest.removeListeners();
            trainingRequest = null;
        }
    }

    /**
     * No tracker is created for a nugget without a key, so onLikeCountChanged is never called in
     * that case.
     */
    private void requestTrainingData() {
        if (nugget.getKey() == null || nugget.getKey().isEmpty()) {
            return;
        }
        trainingRequest = new NuggetLikeTracker();
        trainingRequest.setListener(this);
        trainingRequest.startListening(getContext(), "training", nugget.getKey());
    }

    /**
     * A non-empty question image replaces the header and enables the carousel tap. An empty one
     * restores the nugget image and sets the "D" marker.
     */
    private void setQuestionImage(QuestionItem questionItem) {
        if (!questionItem.getImageURL().equals("")) {
            this.thumbnailUrl = questionItem.getImageURL();
            setThumbnail(this.thumbnailUrl);
        } else {
            this.setThumbnailFromNugget();
            this.thumbnailUrl = "D";
        }
    }

    /**
     * Switches the header back from the hotspot carousel to the thumbnail at an 8:5 ratio, then
     * loads the URL. IllegalArgumentException from this is caught and logged.
     */
    public void setThumbnail(String imageUrl) {
        try {
            if (imageCarousel != null) {
                imageCarousel.setVisibility(GONE);
            }

            if (thumbnailView != null) {
                thumbnailView.setVisibility(VISIBLE);
            }

            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams)
                            findViewById(ResourceIds.feedImageLayout)
                                    .getLayoutParams();
            params.dimensionRatio = "H,8:5";
            findViewById(ResourceIds.feedImageLayout).setLayoutParams(params);

            ImageLoaderUtils.loadImage(thumbnailView,imageUrl);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Course items never show bookmarking. Otherwise the layout stays disabled until
     * BookmarkManager answers, so toggleBookmark acts on a known state.
     */
    public void setBookmark() {
        if (inCourse) {
            bookmarkLayout.setVisibility(GONE);
            return;
        }
        bookmarkLayout.setVisibility(GONE);
        bookmarkLayout.setEnabled(false);
        bookmarkLayout.setOnClickListener(this);

        BookmarkManager.isBookmarked(getContext(), nugget).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                bookmarkLayout.setEnabled(true);
                if ((Boolean) task.getResult()) {
                    bookmarkIcon.setImageResource(DrawableIds.bookmarkActive);
                    isBookmarked = true;
                } else {
                    bookmarkIcon.setImageResource(DrawableIds.bookmarkInactive);
                    isBookmarked = false;
                }
                return null;
            }
        });
    }

    /**
     * Removes the bookmark and updates the icon and flag at once, mirroring addBookmark.
     */
    public void removeBookmark() {
        BookmarkManager.removeBookmark(getContext(), nugget);
        bookmarkIcon.setImageResource(DrawableIds.bookmarkInactive);
        isBookmarked = false;
    }


    /**
     * Implemented by the hosting context and registered through
     * setOnRecordConsumptionEventListener.
     */
    public interface OnRecordConsumptionListener {
        /**
         * Receives the updated attempted count after each limited-attempt course run.
         */
        void onAttempted(long attempts);

        /**
         * Called whenever recordAttemptOutcome records consumption.
         */
        void onRecordConsumptionRaised();
    }

    public interface OnStarQuizListener {
        void onStartQuizClicked();
    }

    /**
     * Fresco controller listener for the hotspot image. A failure leaves no overlay. When the
     * final image is set, it posts the geometry work to the image view.
     */
    static class HotspotImageListener extends BaseControllerListener {
        final FrameLayout container;
        final ArrayList hotSpots;
        final ImageView tempImageView;
        final QuizView quizView;

        @Override
        public void onFailure(String id, Throwable throwable) {
        }

        HotspotImageListener(final QuizView quizView, final ImageView tempImageView, final ArrayList hotSpots, final FrameLayout container) {
            this.quizView = quizView;
            this.tempImageView = tempImageView;
            this.hotSpots = hotSpots;
            this.container = container;
        }

        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            onFinalImageSet(id, (ImageInfo) imageInfo, animatable);
        }

        /**
         * Posting to the image view runs the work on the UI thread, where the view's width and
         * height are read.
         */
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            this.tempImageView.post(new QuizView$29$1(this, imageInfo));
        }
    }

    /**
     * Scales raw hotspot coordinates to the displayed image size and replaces the overlay and
     * click handler on the QuizView. The HotSpot objects are changed in place, so the lists given
     * to HotSpotView hold view coordinates.
     */
    @Instrumented
    static class QuizView$29$1 implements Runnable {
        final HotspotImageListener hotspotListener;
        final ImageInfo imageInfo;

        QuizView$29$1(HotspotImageListener hotspotListener, ImageInfo imageInfo) {
            this.hotspotListener = hotspotListener;
            this.imageInfo = imageInfo;
        }

        @Override
        public void run() {
            LogInstrumentation.d("imageViewProp", "height " + this.hotspotListener.tempImageView.getHeight());
            LogInstrumentation.d("imageViewProp", "width " + this.hotspotListener.tempImageView.getWidth());
            LogInstrumentation.d("imageViewProp", "Actual height " + imageInfo.getHeight());
            LogInstrumentation.d("imageViewProp", "Actual width " + imageInfo.getWidth());
            double height = (double) this.hotspotListener.tempImageView.getHeight();
            double width = (double) this.hotspotListener.tempImageView.getWidth();
            double actualHeight = (double) imageInfo.getHeight();
            double actualWidth = (double) imageInfo.getWidth();
            LogInstrumentation.d("imageViewProp", "aspect ratio " + ((float) (actualHeight / actualWidth)));
            // Worked example: a view of 1000x800 and an image of 2000x1000 give widthRatio 0.5.
            // Since 0.5 * 1000 = 500 fits within 800, height becomes 500. Scale is 0.5, and x = y
            // = 0. A hotspot at (400, 200) moves to (200, 100).
            double widthRatio = width / actualWidth;
            double heightRatio = height / actualHeight;
            // Fits the image inside the view: if the width-fitted height fits, height becomes that
            // height; otherwise width is scaled to the view height.
            if (widthRatio * actualHeight <= height) {
                height = widthRatio * actualHeight;
            } else {
                width = heightRatio * actualWidth;
            }
            double xscale = width / actualWidth;
            double yscale = height / actualHeight;
            // Landscape images use the horizontal scale, and portrait images use the vertical one.
            double scale = actualWidth >= actualHeight ? xscale : yscale;
            double x = (width - (actualWidth * scale)) / 2.0d;
            double y = (height - (actualHeight * scale)) / 2.0d;
            LogInstrumentation.d("imageViewProp", "cheight " + height);
            LogInstrumentation.d("imageViewProp", "cwidth " + width);
            LogInstrumentation.d("imageViewProp", "width scale" + xscale);
            LogInstrumentation.d("imageViewProp", "height scale" + yscale);
            LogInstrumentation.d("imageViewProp", "x" + x);
            LogInstrumentation.d("imageViewProp", "y" + y);
            LogInstrumentation.d("imageViewProp", "scale" + scale);
            if (this.hotspotListener.hotSpots != null) {
                for (int k = 0; k < this.hotspotListener.hotSpots.size(); k++) {
                    int i;
                    ArrayList<HotSpot> hotspots = (ArrayList) this.hotspotListener.hotSpots.get(k);
                    if (hotspots != null) {
                        for (i = 0; i < hotspots.size(); i++) {
                            hotspots.get(i).setX((float) ((((double) hotspots.get(i).getX()) * xscale) + x));
                            hotspots.get(i).setY((float) ((((double) hotspots.get(i).getY()) * yscale) + y));
                        }
                    }
                }
            }
            // Removes any previous overlay from the container before adding the new one, so
            // repeated image loads do not stack overlays.
            if (QuizView.getHotSpotOverlay(this.hotspotListener.quizView) != null) {
                this.hotspotListener.container.removeView(QuizView.getHotSpotOverlay(this.hotspotListener.quizView));
                QuizView.setHotSpotOverlay(this.hotspotListener.quizView, null);
                LogInstrumentation.d("hotSpot", "view removed");
            }
            if (QuizView.getHotSpotClickHandler(this.hotspotListener.quizView) != null) {
                QuizView.setHotSpotClickHandler(this.hotspotListener.quizView, null);
            }
            LogInstrumentation.d("hotSpot", "view added");
            // The handler is created before the overlay because the overlay takes it in its
            // constructor.
            QuizView.setHotSpotClickHandler(this.hotspotListener.quizView, new QuizView$29$1$1(this));
            QuizView.setHotSpotOverlay(this.hotspotListener.quizView, new HotSpotView(this.hotspotListener.quizView.getContext(), this.hotspotListener.hotSpots, true, QuizView.getHotSpotClickHandler(this.hotspotListener.quizView)));
            if (this.hotspotListener.container != null) {
                this.hotspotListener.container.setClickable(true);
                // The overlay is sized to the fitted image area and centred, so it lies over the drawn
                // image.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
                params.gravity = Gravity.CENTER;
                QuizView.getHotSpotOverlay(this.hotspotListener.quizView).setBackgroundColor(this.hotspotListener.quizView.getContext().getResources().getColor(ColorIds.hotSpotOverlay));
                // Tinted and at 40% opacity, so the image remains visible under the tap area.
                QuizView.getHotSpotOverlay(this.hotspotListener.quizView).setAlpha(0.4f);
                this.hotspotListener.container.addView(QuizView.getHotSpotOverlay(this.hotspotListener.quizView), params);
                LogInstrumentation.d("hotspotclicked", "" + this.hotspotListener.container.getChildCount());
            }
        }
    }

    /**
     * Turns a hotspot tap into a scored text response: "1" inside a region and "0" outside.
     */
    @Instrumented
    static class QuizView$29$1$1 implements HotSpotListener {
        final QuizView$29$1 outer;

        QuizView$29$1$1(QuizView$29$1 outer) {
            this.outer = outer;
        }

        @Override
        public void onHotSpotClicked(boolean inside) {
            // Each tap calls respond, so a later tap within autoAdvanceDelay replaces the answer
            // and restarts the delay.
            if (inside) {
                this.outer.hotspotListener.quizView.respond(Integer.toString(1), true);
                LogInstrumentation.d("hotspotclicked", "inside");
            } else {
                this.outer.hotspotListener.quizView.respond(Integer.toString(0), true);
                LogInstrumentation.d("hotspotclicked", "outside");
            }
        }
    }

    /**
     * First subscriber of the result-page image fetch. It carries the request JSON in imageName
     * and the image URL in cacheKey, and on success attaches a bitmap subscriber to the same data
     * source.
     */
    @Instrumented
    static class ImageFetchSubscriber extends BaseDataSubscriber {
        final QuizView.QuizResultJavaScriptInterface jsInterface;
        final String imageName;
        final String cacheKey;

        @Override
        public void onFailureImpl(DataSource dataSource) {
            LogInstrumentation.d("imageFailure", "" + dataSource);
        }

        ImageFetchSubscriber(final QuizView.QuizResultJavaScriptInterface jsInterface, final String imageName, final String cacheKey) {
            this.jsInterface = jsInterface;
            this.imageName = imageName;
            this.cacheKey = cacheKey;
        }

        @Override
        public void onNewResultImpl(DataSource dataSource) {
            // The bitmap subscriber runs on the executor from CallerThreadExecutor.getInstance(), and it saves and caches the
            // image.
            dataSource.subscribe(new QuizView$QuizResultJavaScriptInterface$1$1(this), CallerThreadExecutor.getInstance());
        }
    }

    /**
     * Bitmap subscriber. It sends the image to the page, then writes it to the disk cache, and
     * ignores failures and null bitmaps.
     */
    static class QuizView$QuizResultJavaScriptInterface$1$1 extends BaseBitmapDataSubscriber {
        final ImageFetchSubscriber subscriber;

        @Override
        protected void onFailureImpl(DataSource dataSource) {
        }

        QuizView$QuizResultJavaScriptInterface$1$1(ImageFetchSubscriber subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        protected void onNewResultImpl(Bitmap bitmap) {
            // Both calls turn the bitmap into bytes before returning. This matters because the
            // bitmap from a BaseBitmapDataSubscriber is only usable inside this callback.
            if (bitmap != null) {
                QuizView.sendQuizResponseImageFor(this.subscriber.jsInterface.host(), bitmap, this.subscriber.imageName);
                QuizView.cacheImage(this.subscriber.jsInterface.host(), bitmap, this.subscriber.cacheKey);
            }
        }
    }
}
