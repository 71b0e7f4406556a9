/*
 * Shows one task-list nugget: header, task title with deadline and planned start, a two-tab pager
 * of remarks and images (or remarks and a shared tab), an add menu and status buttons. The host
 * activity implements TaskDetailViewListener, calls setTaskDetail and forwards onActivityResult.
 * setTaskDetail loads the user and organization, then setTaskDetailAfterGettingUser rebuilds
 * taskObjects, applies stored statuses and chains the remark and image loads that end in
 * setupViewPager. Status changes and uploads act on taskObjects at currentTaskIndex. A static flag
 * cleared by the timeout handler and the shared-task check gate the clicks routed to onClick,
 * while bus events bump the tab counts.
 */
package com.renrirel.knownuggetssdk.views.task;

import bolts.Continuation;
import bolts.Task;

import adapters.TaskDetailPagerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.renrirel.knownuggetssdk.ArrayIds;
import com.renrirel.knownuggetssdk.AttrIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.activities.PlaylistActivity;
import com.renrirel.knownuggetssdk.bus.events.TaskImageAddEvent;
import com.renrirel.knownuggetssdk.bus.events.TaskRemarkAddEvent;
import com.renrirel.knownuggetssdk.dialogHelper.PermissionDialogHelper;
import com.renrirel.knownuggetssdk.imageAnnotation.ImageAnnotationActivity;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Organization;
import com.renrirel.knownuggetssdk.modelClasses.SharedHistoryRemarkWrapper;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;
import com.renrirel.knownuggetssdk.modelClasses.TaskItem;
import com.renrirel.knownuggetssdk.modelClasses.TaskObject;
import com.renrirel.knownuggetssdk.modelClasses.TaskStatus;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.BitmapUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.FileUtils;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener so the add menu, its labels, the overlay and the four status
 * buttons all report to onClick, which applies the network and shared-task gates before
 * handleClick dispatches by view ID.
 */
@Instrumented
public class TaskDetailView extends RelativeLayout implements View.OnClickListener {

    /**
     * Log tag for temp-file deletion results and upload or media-scan errors.
     */
    private static final String TAG = TaskDetailView.class.getSimpleName();

    // Cleared by the timeout handler once the action card has been shown
    public static boolean isViewVisible = true;

    /**
     * The hosting context, cast in init; receives the add-remark and add-labour requests built by
     * addRemark and addLabour.
     */
    private TaskDetailViewListener listener;

    /**
     * Set once Helper.getUser resolves in setTaskDetail and handed to the pager adapter, so it is
     * null until that load succeeds.
     */
    private User user;
    /**
     * Supplied by setTaskDetail; its type string "tasklist_shared" switches the tabs, status
     * calls, remark loading and the main button's action throughout the view.
     */
    private Nugget nugget;
    /**
     * Loaded after the user; an organization type of "Construction" enables the labour container
     * and the labour menu items, and null leaves those views as laid out.
     */
    private Organization organization;

    private Toolbar toolbar;
    /**
     * moreText is shown only when isTextOverflowing says the title doesn't fit, and opens the full
     * task text in a dialog.
     */
    private TextView titleText, moreText;
    private TextView deadlineText;
    private TextView plannedStartText;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Replaced by a new adapter on every setupViewPager call and null until the first load
     * finishes, which is why selectLastTab and the event handlers check it.
     */
    private TaskDetailPagerAdapter pagerAdapter;

    /**
     * Remark list given to the pager; stays null until a remark load returns at least one entry.
     */
    private ArrayList remarks;

    /**
     * Image list given to the pager, stored in reverse of the order the load returned.
     */
    private ArrayList progressImages;
    /**
     * Counts shown in the tab titles; set from the loads and raised by the image and remark bus
     * events.
     */
    private int remarkCount;
    private int imageCount;

    /**
     * TaskItem entries copied from the payload when it has no plain task strings; each becomes a
     * TaskObject whose text is the item's title.
     */
    private List complexTasks = new ArrayList<>();
    /**
     * Rebuilt in setTaskDetailAfterGettingUser with one entry per task; a done task is either set
     * to null in place by the status load or removed by markTaskDone, so entries can be null or
     * shift position.
     */
    public List<TaskObject> taskObjects = new ArrayList<>();
    /**
     * Index into taskObjects for the title, status changes and uploads; the int default makes it 0
     * unless a caller sets it.
     */
    public int currentTaskIndex;
    /**
     * Size of taskObjects right after it is built; removals in markTaskDone do not change it.
     */
    public int taskCount;
    /**
     * Stays -1 until a shared check callback runs, then 1; onClick uses it to tell a pending check
     * from a task known not to be shared.
     */
    private int pendingTaskIndex = -1;

    /**
     * Holds the MIME type returned by FileUtils.getMimeType for a picked gallery image, and
     * imageBytes holds the last JPEG bytes prepared for upload.
     */
    public String selectedImageName;
    public byte[] imageBytes;

    /**
     * Together with isFromFeed, makes finishActivity also close the playlist screen.
     */
    private boolean isFromSharedList = false;

    /**
     * Set by the shared check callbacks when the nugget carries a labour category.
     */
    private boolean hasLabourCategory = false;
    // Header UI
    private TextView authorText;
    private TextView timeAgoText;

    // FAB UI
    private FloatingActionButton fabMain;
    /**
     * Secondary menu buttons and their labels; hidden with INVISIBLE and made non-clickable while
     * the menu is closed.
     */
    private FloatingActionButton fabAddImage;
    private FloatingActionButton fabAddRemark;
    private FloatingActionButton fabAddLabour;
    private TextView addImageLabel;
    private TextView addRemarkLabel;
    private TextView addLabourLabel;
    /**
     * Full-screen overlay shown with the menu; a tap on it collapses the menu through handleClick.
     */
    private android.widget.FrameLayout fabMenuOverlay;
    /**
     * Toggled by animateFAB and reset by the page change listener; tells the next toggle whether
     * to show or hide the menu.
     */
    private boolean isFabExpanded = false;
    /**
     * Loaded in bindViews and played on the main button when the menu opens or closes.
     */
    private Animation fabOpenAnim;
    private Animation fabCloseAnim;

    /**
     * remarksContainer is visible for plain task lists and gone for shared ones, labourContainer
     * follows the organization type, and the media and list containers are hidden for read-only
     * views and once a task is completed or done.
     */
    private LinearLayout remarksContainer;
    private LinearLayout labourContainer;
    private LinearLayout mediaContainer;
    private LinearLayout listContainer;
    /**
     * Shown by setTaskDetail, removed with GONE once data has loaded or a check returns nothing,
     * and made INVISIBLE by each timeout message.
     */
    private CardView actionCard;

    /**
     * Start and done are shown while a task is not started, pause and finish once it is; done and
     * finish both open the same confirmation.
     */
    private Button startButton;
    private Button pauseButton;
    private Button doneButton;
    private Button finishButton;

    /**
     * Shared builder reused by showMessageDialog; its message and button are overwritten on each
     * call.
     */
    private AlertDialog.Builder alertBuilder;
    /**
     * Activity passed to setTaskDetail and used for dialogs, startActivityForResult and
     * onBackPressed, so those paths need setTaskDetail to have run first.
     */
    private Activity activity;

    /**
     * Copied from setTaskDetail's isTaskShared argument; when true, onClick blocks actions until
     * the asynchronous check sets isTaskShared.
     */
    private boolean isSharedCheckEnabled;

    /**
     * Result of the shared check; false until the check's callback stores true.
     */
    private boolean isTaskShared;

    /**
     * Each message posted to it makes the action card invisible; posted with a 10 second delay
     * from setTaskDetail and from the detail load.
     */
    private TimeOutHandler timeOutHandler = new TimeOutHandler(this);

    /**
     * A feed-opened nugget with a non-empty consumptionSource records a consumption event instead
     * of a completion event when its last task finishes.
     */
    private boolean isFromFeed;
    private String consumptionSource;

    /**
     * When false, that feed consumption event is skipped.
     */
    private boolean shouldRecordConsumption = true;

    private boolean shouldRefresh = false;

    /**
     * cameraImageFile is the capture target handed to the camera and editedImageFile receives the
     * annotated copy; both are saved in the instance state so a recreated activity can still find
     * them.
     */
    private File cameraImageFile;
    private File editedImageFile;


    /**
     * Compared to "SentTaskView" to skip the gamification reward and the extra consumption event
     * on completion.
     */
    private String sourceScreen = "";

    /**
     * All three constructors delegate to init, so the listener check and view binding run for code
     * and XML creation alike.
     */
    public TaskDetailView(Context context) {
        super(context);
        init(context, null);
    }

    public TaskDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TaskDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Fails fast with a RuntimeException unless the context implements TaskDetailViewListener,
     * because add actions are forwarded to it; then inflates the layout into this view and binds
     * the children.
     */
    private void init(Context context, AttributeSet attrs) {
        if (!(context instanceof TaskDetailViewListener)) {
            throw new RuntimeException(getContext().toString() + " must implement TaskDetailViewListener");
        }
        listener = (TaskDetailViewListener) context;
        // attachToRoot true makes the inflated children part of this layout, which the
        // findViewById calls in bindViews depend on.
        LayoutInflater.from(getContext()).inflate(LayoutIds.taskDetailView, this, true);
        bindViews();
    }

    /**
     * Looks up every child view, loads the menu animations and routes all interactive children to
     * this listener; must follow the inflate in init.
     */
    private void bindViews() {
        toolbar = findViewById(ResourceIds.toolbar);
        titleText = findViewById(ResourceIds.taskTitle);
        moreText = findViewById(ResourceIds.readMore);
        deadlineText = findViewById(ResourceIds.deadline);
        plannedStartText = findViewById(ResourceIds.plannedStart);
        tabLayout = findViewById(ResourceIds.tabLayout);
        viewPager = findViewById(ResourceIds.viewPager);

        startButton = findViewById(ResourceIds.startButton);
        pauseButton = findViewById(ResourceIds.pauseButton);
        doneButton = findViewById(ResourceIds.doneButton);
        finishButton = findViewById(ResourceIds.finishButton);
        fabMain = findViewById(ResourceIds.fabMain);
        remarksContainer = findViewById(ResourceIds.remarksContainer);
        labourContainer = findViewById(ResourceIds.labourContainer);
        fabAddImage = findViewById(ResourceIds.fabAddImage);
        fabAddRemark = findViewById(ResourceIds.fabAddRemark);
        fabAddLabour = findViewById(ResourceIds.fabAddLabour);
        addImageLabel = findViewById(ResourceIds.addImageLabel);
        addRemarkLabel = findViewById(ResourceIds.addRemarkLabel);
        addLabourLabel = findViewById(ResourceIds.addLabourLabel);
        mediaContainer = findViewById(ResourceIds.mediaContainer);
        listContainer = findViewById(ResourceIds.listContainer);

        fabMenuOverlay = findViewById(ResourceIds.fabMenuOverlay);
        actionCard = findViewById(ResourceIds.actionCard);
        authorText = findViewById(ResourceIds.authorName);
        timeAgoText = findViewById(ResourceIds.timeAgo);

        fabOpenAnim = AnimationUtils.loadAnimation(getContext(), AttrIds.fabOpen);
        fabCloseAnim = AnimationUtils.loadAnimation(getContext(), AttrIds.fabClose);

        fabMenuOverlay.setOnClickListener(this);
        fabMain.setOnClickListener(this);
        fabAddImage.setOnClickListener(this);
        addImageLabel.setOnClickListener(this);
        fabAddRemark.setOnClickListener(this);
        addRemarkLabel.setOnClickListener(this);
        fabAddLabour.setOnClickListener(this);
        addLabourLabel.setOnClickListener(this);
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        alertBuilder = new AlertDialog.Builder(getContext());
        // isViewVisible is static, so a new view resets the flag that an earlier instance's
        // timeout may have cleared.
        isViewVisible = true;
        setupToolbar();
    }

    /**
     * Installs the toolbar as the support action bar with a back arrow that runs finishActivity,
     * and keeps the keyboard hidden. The context is cast to AppCompatActivity, and any exception,
     * a failed cast included, silently skips the rest.
     */
    private void setupToolbar() {
        try {
            getAppCompactActivity().setSupportActionBar(toolbar);
            if (getAppCompactActivity().getSupportActionBar() != null) {
                getAppCompactActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getAppCompactActivity().getSupportActionBar().setHomeButtonEnabled(true);
                toolbar.setNavigationIcon(DrawableIds.navigationBack);
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivity();
                    }
                });
            }
            if (getAppCompactActivity().getWindow() != null) {
                getAppCompactActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * When opened from a shared list or the feed, also finishes the static playlist activity
     * instance if one exists, then this activity; exceptions are ignored.
     */
    private void finishActivity() {
        try {
            if (!isFromSharedList && !isFromFeed) {
                getAppCompactActivity().finish();
            } else {
                Activity v = PlaylistActivity.instance;
                if (v != null) {
                    v.finish();
                }
                getAppCompactActivity().finish();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Casts the view's context, so it throws ClassCastException when the view is not hosted
     * directly by an AppCompatActivity.
     */
    private AppCompatActivity getAppCompactActivity() {
        return (AppCompatActivity) getContext();
    }

    /**
     * Builds the tab titles, a fresh adapter with the current data, and the tab custom views; it
     * reads taskObjects.get(0), so taskObjects must not be empty when a load chain reaches here.
     */
    private void setupViewPager() {
        ArrayList strings = new ArrayList();
        // Shared task lists get Remarks and Shared tabs; every other type gets Remarks and Images,
        // which updateTabStyles and updateTabCount assume by position.
        if (nugget.getType().equals("tasklist_shared")) {
            strings.add(0, getContext().getString(ResourceIds3.remarksTab));
            strings.add(1, getContext().getString(ResourceIds3.sharedTab));
        } else {
            strings.add(0, getContext().getString(ResourceIds3.remarksTab));
            strings.add(1, getContext().getString(ResourceIds3.imagesTab));
        }
        pagerAdapter = new TaskDetailPagerAdapter();
        pagerAdapter.setTitles(strings);
        pagerAdapter.setNugget(nugget);
        pagerAdapter.setUser(user);
        // Only the first task goes to the adapter, matching getImages, which loads images for
        // taskObjects.get(0).
        pagerAdapter.setTaskObject(taskObjects.get(0));
        pagerAdapter.setRemarks(remarks);
        pagerAdapter.setProgressImages(progressImages);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side alive for shared lists and one otherwise; with two
        // tabs either value keeps both pages loaded.
        if (nugget.getType().equals("tasklist_shared")) {
            viewPager.setOffscreenPageLimit(2);
        } else {
            viewPager.setOffscreenPageLimit(1);
        }
        // autoRefresh false stops the tab layout from rebuilding its tabs when the adapter reports
        // a change, so the custom views set by setupTabs survive notifyDataSetChanged.
        tabLayout.setupWithViewPager(viewPager, false);
        // Must follow setupWithViewPager, because the tabs it decorates exist only after that
        // call.
        setupTabs();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any page change collapses an open add menu before restyling the tabs.
                if (isFabExpanded) {
                    hideFabMenu();
                    isFabExpanded = false;
                }
                updateTabStyles(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Restyles both tabs for the selected position, assuming exactly two: the selected one bold
     * with its selected icon, the other regular. The shared tab passes -1 so it shows no count.
     * For example, a plain list at position 1 with three remarks and two images gives a regular
     * Remarks tab with count 3 and a bold Images tab with count 2.
     */
    private void updateTabStyles(int selectedPosition) {
        if (nugget.getType().equalsIgnoreCase("tasklist_shared")) {
            if (selectedPosition == 0) {
                styleTab(tabLayout.getTabAt(selectedPosition), true, remarkCount, ResourceIds3.remarksTab, DrawableIds.remarksSelected);
                styleTab(tabLayout.getTabAt(selectedPosition + 1), false, -1, ResourceIds3.sharedTab, DrawableIds.sharedTabUnselected);
            } else {
                styleTab(tabLayout.getTabAt(selectedPosition - 1), false, remarkCount, ResourceIds3.remarksTab, DrawableIds.remarksUnselected);
                styleTab(tabLayout.getTabAt(selectedPosition), true, -1, ResourceIds3.sharedTab, DrawableIds.sharedTabSelected);
            }
        }
        else {
            if (selectedPosition == 0) {
                styleTab(tabLayout.getTabAt(selectedPosition), true, remarkCount, ResourceIds3.remarksTab, DrawableIds.remarksSelected);
                styleTab(tabLayout.getTabAt(selectedPosition + 1), false, imageCount, ResourceIds3.imagesTab, DrawableIds.imagesUnselected);
            } else {
                styleTab(tabLayout.getTabAt(selectedPosition - 1), false, remarkCount, ResourceIds3.remarksTab, DrawableIds.remarksUnselected);
                styleTab(tabLayout.getTabAt(selectedPosition), true, imageCount, ResourceIds3.imagesTab, DrawableIds.imagesSelected);
            }
        }
    }

    /**
     * Does nothing for a missing tab or one without a custom view. The text is built as title,
     * space, count prefix, count and count suffix, so count 5 gives the title, the prefix, "5" and
     * the suffix; -1 gives the title alone.
     */
    private void styleTab(TabLayout.Tab tab, boolean selected, int count, int titleRes, int iconRes) {
        if (tab == null || tab.getCustomView() == null) return;

        View view = tab.getCustomView();
        TextView tabText = view.findViewById(ResourceIds.tabTitle);
        ImageView tabIcon = view.findViewById(ResourceIds.tabIcon);

        if (selected) {
            tabText.setTypeface(TypefaceProvider.getInstance().getBold(getContext()));
        } else {
            tabText.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
        }

        if (count != -1) {
            tabText.setText(String.format("%s %s%s%s",
                    getContext().getString(titleRes),
                    getContext().getString(ResourceIds3.countPrefix),
                    String.valueOf(count),
                    getContext().getString(ResourceIds3.countSuffix)));
        } else {
            tabText.setText(getContext().getString(titleRes));
        }

        tabIcon.setImageResource(iconRes);
    }

    /**
     * Read-only views hide the media and list containers; editable ones show both.
     */
    private void setContainersVisible(boolean readOnly, boolean isFromSharedList) {
        if (readOnly) {
            mediaContainer.setVisibility(GONE);
            listContainer.setVisibility(GONE);
        } else {
            mediaContainer.setVisibility(VISIBLE);
            listContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Estimates overflow by comparing the one-line text width with line count times measured
     * width: two lines of 300 px give 600, so a 650 px text returns true. Before layout the width
     * or line count is 0, the limit is 0, and any text returns true.
     */
    private boolean isTextOverflowing(TextView textView, String text) {
        float textWidth = textView.getPaint().measureText(text);

        int maxLines = textView.getLineCount();
        int maxWidth = textView.getMeasuredWidth();

        int maxAvailableWidth = maxLines * maxWidth;
        return textWidth >= maxAvailableWidth;
    }

    /**
     * Shows text in a titled dialog whose OK button only dismisses it; used by the read-more link
     * to show the full task.
     */
    private void showMessageDialog(String message) {
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(ResourceIds3.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = alertBuilder.create();
        dialog.setTitle(getContext().getString(ResourceIds3.taskDialogTitle));
        dialog.show();
    }

    /**
     * Gives each tab a custom view, matching its title case-insensitively against the resource
     * strings to pick count, typeface and icon. Remarks starts bold with the selected icon because
     * page 0 is shown first; Images and Shared start regular. A title matching none keeps only the
     * regular typeface.
     */
    private void setupTabs() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Inflated with no parent and cast to LinearLayout, so the tab item layout's root must
            // be a LinearLayout.
            View view = (LinearLayout) LayoutInflater.from(getContext()).inflate(LayoutIds.tabItem, null);
            TextView tabText = view.findViewById(ResourceIds.tabTitle);
            ImageView tabIcon = view.findViewById(ResourceIds.tabIcon);
            tabText.setTypeface(Typefaces.get(getContext(),
                    Config.FONT_REGULAR));

            if (pagerAdapter.getPageTitle(i).toString().equalsIgnoreCase(
                    getContext().getString(ResourceIds3.remarksTab))) {
                tabText.setText(String.format("%s %s%s%s",
                        pagerAdapter.getPageTitle(i),
                        getContext().getString(ResourceIds3.countPrefix),
                        String.valueOf(remarkCount),
                        getContext().getString(ResourceIds3.countSuffix)));
                tabText.setTypeface(TypefaceProvider.getInstance()
                        .getBold(getContext()));
                tabIcon.setImageResource(DrawableIds.remarksSelected);
            } else if (pagerAdapter.getPageTitle(i).toString().equalsIgnoreCase(
                    getContext().getString(ResourceIds3.imagesTab))) {
                tabText.setText(String.format("%s %s%s%s",
                        pagerAdapter.getPageTitle(i),
                        getContext().getString(ResourceIds3.countPrefix),
                        String.valueOf(imageCount),
                        getContext().getString(ResourceIds3.countSuffix)));
                tabText.setTypeface(TypefaceProvider.getInstance()
                        .getRegular(getContext()));
                tabIcon.setImageResource(DrawableIds.imagesUnselected);
            } else if (pagerAdapter.getPageTitle(i).toString().equalsIgnoreCase(
                    getContext().getString(ResourceIds3.sharedTab))) {
                tabText.setText(getContext().getString(ResourceIds3.sharedTab));
                tabText.setTypeface(TypefaceProvider.getInstance()
                        .getRegular(getContext()));
                tabIcon.setImageResource(DrawableIds.sharedTabUnselected);
            }
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(view);
            }
        }
    }

    /**
     * Runs once the user and organization are known. Fills the dates, marks a plain list as seen,
     * starts the shared check, rebuilds taskObjects from the payload, sets the title, applies the
     * stored statuses, and starts the remark load that ends in setupViewPager.
     */
    private void setTaskDetailAfterGettingUser(boolean readOnly) {
        // A deadline of 0 or less shows "NA" and a positive one is formatted by DateTimeUtils; the
        // planned start below follows the same rule.
        if (nugget.getDeadline() > 0) {
            String dueTime = DateTimeUtils.formatDayMonthTime(nugget.getDeadline());
            deadlineText.setText(String.format("%s %s",
                    getContext().getString(ResourceIds3.deadlineLabel), dueTime));
        } else {
            deadlineText.setText(String.format("%s %s",
                    getContext().getString(ResourceIds3.deadlineLabel), "NA"));
        }
        if (nugget.getPlannedStartDate() > 0) {
            String plannedStartDate =
                    DateTimeUtils.formatDayMonthTime(nugget.getPlannedStartDate());
            plannedStartText.setText(String.format("%s %s",
                    getContext().getString(ResourceIds3.plannedStartLabel), plannedStartDate));
        } else {
            plannedStartText.setText(String.format("%s %s",
                    getContext().getString(ResourceIds3.plannedStartLabel), "NA"));
        }

        // Only plain task lists that actually carry tasks are marked as seen.
        if (!nugget.getType().equals("tasklist_shared")) {
            if (nugget.getPayload().getTasks() != null) {
                Helper.markTaskListAsSeen(getContext(), nugget);
            }
        }

        // The checks run asynchronously: their callbacks store the result in isTaskShared and set
        // pendingTaskIndex to 1, which onClick reads to pick its toast.
        if (isSharedCheckEnabled) {
            if (nugget.getType().equals("tasklist_shared")) {
                Helper.checkSharedTaskIsShared(getContext(), nugget, 0)
                        .continueWith(new Continuation() {
                            @Override
                            public Object then(Task task) {
                                pendingTaskIndex = 1;
                                isTaskShared = (Boolean) task.getResult();
                                if (nugget.getLabourCategory() != null) {
                                    hasLabourCategory = true;
                                }
                                return null;
                            }
                        });
                timeOutHandler.sendMessageDelayed(new Message(), 10 * 1000);
            } else {
                // For plain lists a null result hides the action card and returns early, leaving
                // pendingTaskIndex at -1, so onClick keeps showing the pending message.
                Helper.checkTaskIsShared(getContext(), nugget).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.getResult() == null) {
                            hideActionCard();
                            return null;
                        }
                        pendingTaskIndex = 1;
                        isTaskShared = (Boolean) task.getResult();
                        if (nugget.getLabourCategory() != null) {
                            hasLabourCategory = true;
                        }
                        return null;
                    }
                });
                timeOutHandler.sendMessageDelayed(new Message(), 10 * 1000);
            }
        }
        // Each message hides the card independently after 10 seconds; with the shared check
        // enabled, two are queued here on top of the one from setTaskDetail.
        timeOutHandler.sendMessageDelayed(new Message(), 10 * 1000);
        // A plain task list takes priority over complex tasks. TaskID is the list index, so IDs
        // sent to Helper line up with the payload order. The list is rebuilt from the payload.
        taskObjects.clear();
        if (nugget.getPayload().getTasks() != null && !nugget.getPayload().getTasks().isEmpty()
        ) {
            // Example: tasks ["Paint", "Clean"] give TaskObjects with IDs 0 and 1 and a taskCount
            // of 2.
            for (int i = 0; i < nugget.getPayload().getTasks().size(); i++) {
                TaskObject taskObject = new TaskObject();
                taskObject.setTaskID(i);
                taskObject.setTask(nugget.getPayload().getTasks().get(i));
                taskObjects.add(taskObject);
            }
            taskCount = taskObjects.size();

            // A non-empty external ID is prefixed, so extId "A7" and task "Paint" show "A7:
            // Paint"; the overflow check below still measures only the task text.
            if (nugget != null && nugget.getExtId() != null && !nugget.getExtId().isEmpty()) {
                titleText.setText(nugget.getExtId() + ": " + taskObjects.get(currentTaskIndex).getTask());

            } else {
                titleText.setText(taskObjects.get(currentTaskIndex).getTask());
            }
            if (isTextOverflowing(titleText, taskObjects.get(currentTaskIndex).getTask())) {
                moreText.setVisibility(View.VISIBLE);
                moreText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against entries the status load has set to null.
                        if (taskObjects.get(currentTaskIndex) != null &&
                                taskObjects.get(currentTaskIndex).getTask() != null) {
                            showMessageDialog(taskObjects.get(currentTaskIndex).getTask());
                        }
                    }
                });
            } else {
                moreText.setVisibility(View.INVISIBLE);
            }
        } else if (nugget.getPayload().getComplexTasks() != null) {
            complexTasks.addAll(nugget.getPayload().getComplexTasks());
            for (int i = 0; i < complexTasks.size(); i++) {
                TaskObject taskObject = new TaskObject();
                taskObject.setTaskID(i);
                taskObject.setTask(((TaskItem) complexTasks.get(i)).getTitle());
                taskObject.set_taskItem(((TaskItem) complexTasks.get(i)));
                taskObjects.add(taskObject);
            }
            taskCount = taskObjects.size();
            titleText.setText(taskObjects.get(currentTaskIndex).getTask());
            if (isTextOverflowing(titleText, taskObjects.get(currentTaskIndex).getTask())) {
                moreText.setVisibility(View.VISIBLE);
                moreText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDialog(taskObjects.get(currentTaskIndex).getTask());
                    }
                });
            } else {
                moreText.setVisibility(View.INVISIBLE);
            }
        }

        // With an organization, type "Construction" shows labourContainer only if the nugget has a
        // labour category, an empty or null type hides it, and any other type leaves it unchanged.
        if (organization != null) {
            if (organization.getOrganizationType() != null && !organization.getOrganizationType().isEmpty()) {
                if (organization.getOrganizationType().equalsIgnoreCase("Construction")) {
                    if (nugget.getLabourCategory() != null) {
                        labourContainer.setVisibility(View.VISIBLE);
                    } else {
                        labourContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                labourContainer.setVisibility(View.GONE);
            }
        }

        if (!nugget.getType().equals("tasklist_shared")) {
            // Status entry i is applied to taskObjects entry i, so the list must come back in
            // payload order and be no longer than taskObjects. "Completed" hides the add
            // containers, "In Progress" marks the task started and switches the buttons, and
            // "Done" marks it finished and, unless read-only, nulls the entry and backs out of the
            // screen.
            Helper.getTaskStatus(getContext(), nugget.getKey()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    List taskStatuses = (List) task.getResult();

                    for (int i = 0; i < taskStatuses.size(); i++) {
                        String status = ((TaskStatus) taskStatuses.get(i)).getStatus();
                        switch (status) {
                            case "Completed":
                                hideContainers();
                                break;
                            case "In Progress":
                                taskObjects.get(i).setStarted(true);
                                showStartedButtons();
                                break;
                            case "Done":
                                taskObjects.get(i).setFinished(true);
                                if (!readOnly) {
                                    taskObjects.set(i, null);
                                    activity.onBackPressed();
                                }
                                hideContainers();
                                break;
                        }
                    }
                    return null;
                }
            });
            // The remark load chains into the image load, which builds the pager.
            remarksContainer.setVisibility(View.VISIBLE);
            getRemarks();
        } else {
            // Shared lists use "Started" rather than "In Progress", and a "Done" task is nulled
            // when editable but the screen stays open.
            Helper.getSharedTaskStatus(getContext(), nugget, 0).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {

                    List taskStatuses = (List) task.getResult();

                    for (int i = 0; i < taskStatuses.size(); i++) {
                        String status = ((TaskStatus) taskStatuses.get(i)).getStatus();
                        switch (status) {
                            case "Done":
                                taskObjects.get(i).setFinished(true);
                                if (!readOnly) {
                                    taskObjects.set(i, null);
                                }
                                hideContainers();
                                break;
                            case "Started":
                                taskObjects.get(i).setStarted(true);
                                showStartedButtons();
                                break;
                        }
                    }
                    return null;
                }
            });
            // Shared lists hide the remarks container and load shared remarks together with their
            // authors.
            remarksContainer.setVisibility(View.GONE);
            getSharedTaskRemarks();
        }
    }

    /**
     * If there are no remarks, only the images are attached before the pager is built. A null
     * result still builds it, but with no remarks or images.
     */
    private void getSharedTaskRemarks() {
        Helper.getSharedHistoryRemarks(getContext(), nugget, 0).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // Both non-null branches reach setupViewPager only through the success
                // continuation in attachUsersToImages, so a failed user lookup leaves the pager
                // unbuilt.
                if (task.getResult() != null) {
                    if (((SharedHistoryRemarkWrapper) task.getResult())
                            .getSharedHistoryRemarks().size() > 0) {
                        attachUsersToRemarks(
                                ((SharedHistoryRemarkWrapper) task.getResult()).getSharedHistoryRemarks(),
                                ((SharedHistoryRemarkWrapper) task.getResult()).getTaskImages(),
                                ((SharedHistoryRemarkWrapper) task.getResult()).getRemarkUserIds(),
                                ((SharedHistoryRemarkWrapper) task.getResult()).getUserIds());
                    } else {
                        attachUsersToImages(
                                ((SharedHistoryRemarkWrapper) task.getResult()).getTaskImages(),
                                ((SharedHistoryRemarkWrapper) task.getResult()).getUserIds());
                    }
                } else {
                    hideActionCard();
                    setupViewPager();
                }
                return null;
            }
        });
    }

    /**
     * Looks up the remark authors and assigns user i to remark i, so the lookup must return one
     * user per ID in the same order; then stores the remarks and their count and continues with
     * the images. onSuccess skips both steps if the lookup fails.
     */
    private void attachUsersToRemarks(ArrayList remarks,
                                      ArrayList images, ArrayList remarkUserUIDs, ArrayList imageUserUIDs) {
        Helper.getUsers(getContext(), remarkUserUIDs)
                .onSuccess(new Continuation() {
                    @Override
                    public Void then(Task task) {
                        for (int i = 0; i < remarks.size(); i++) {
                            ((HistoryRemark) remarks.get(i)).setUser((User) ((List) task.getResult()).get(i));
                        }
                        remarkCount = remarks.size();
                        TaskDetailView.this.remarks = remarks;

                        attachUsersToImages(images, imageUserUIDs);
                        return null;
                    }
                });
    }

    /**
     * Hides the add containers when a loaded status marks a task completed or done.
     */
    private void hideContainers() {
        mediaContainer.setVisibility(View.GONE);
        listContainer.setVisibility(View.GONE);
    }

    /**
     * GONE removes the card from layout, unlike the timeout handler's INVISIBLE, which keeps its
     * space.
     */
    private void hideActionCard() {
        actionCard.setVisibility(View.GONE);
    }

    private void showActionCard() {
        actionCard.setVisibility(View.VISIBLE);
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Non-cancellable dialog whose OK backs out of the host activity; reached from onClick when
     * the timeout has fired and there is no network.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(ResourceIds3.noNetworkTitle)
                .setMessage(ResourceIds3.noNetworkMessage)
                .setPositiveButton(ResourceIds3.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = (Activity) getContext();
                        activity.onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Button set for a task not yet started; markTaskPaused returns to it.
     */
    private void showNotStartedButtons() {
        startButton.setVisibility(VISIBLE);
        pauseButton.setVisibility(GONE);
        finishButton.setVisibility(GONE);
        doneButton.setVisibility(VISIBLE);
    }

    /**
     * Button set for a started task; used by markTaskStarted and by a loaded started status.
     */
    private void showStartedButtons() {
        startButton.setVisibility(GONE);
        pauseButton.setVisibility(VISIBLE);
        doneButton.setVisibility(GONE);
        finishButton.setVisibility(VISIBLE);
    }

    /**
     * Loads progress images for the first task's ID, hides the action card and builds the pager. A
     * null result still builds it, with imageCount unchanged and progressImages left as before.
     */
    private void getImages() {
        Helper.getProgressImagesOfSubTask(getContext(), nugget.getKey(), taskObjects.get(0).getTaskID())
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        hideActionCard();
                        if (task.getResult() != null) {
                            imageCount = ((ArrayList) task.getResult()).size();
                            progressImages = ((ArrayList) task.getResult());
                            // The returned list is reversed in place before the adapter gets it.
                            Collections.reverse(progressImages);
                        }
                        setupViewPager();
                        return null;
                    }
                });
    }

    /**
     * Assigns user i to image i, hides the card, stores the reversed images and builds the pager;
     * imageCount is the size of the returned user list.
     */
    private void attachUsersToImages(ArrayList images, ArrayList imageUserUIDs) {
        Helper.getUsers(getContext(), imageUserUIDs).onSuccess(new Continuation() {
            @Override
            public Void then(Task task) {
                for (int i = 0; i < images.size(); i++) {
                    ((TaskImage) images.get(i)).setUser((User) ((List) task.getResult()).get(i));
                }
                hideActionCard();
                imageCount = ((List) task.getResult()).size();
                progressImages = images;
                Collections.reverse(progressImages);
                setupViewPager();
                return null;
            }
        });
    }


    /**
     * A null or empty result leaves remarks and remarkCount untouched; the image load runs either
     * way, so the pager is built after both loads.
     */
    private void getRemarks() {
        Helper.getRemarks(getContext(), nugget, 0).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                if (task.getResult() != null && ((ArrayList) task.getResult()).size() > 0) {
                    remarkCount = ((ArrayList) task.getResult()).size();
                    remarks = ((ArrayList) task.getResult());
                }
                getImages();

                return null;
            }
        });
    }

    /**
     * With no tasks, shows a toast; otherwise asks the listener, always passing a null user, empty
     * strings and task ID 0.
     */
    private void addLabour() {
        if (listener != null) {
            if (taskObjects != null && taskObjects.size() == 0) {
                showToast(getContext().getString(ResourceIds3.noTasks));
            } else {
                listener.onAddLaborClicked(null, nugget, "", "", 0);
            }
        }
    }

    /**
     * Same guard as addLabour, forwarding to onAddRemarkClicked with the same fixed arguments.
     */
    private void addRemark() {
        if (listener != null) {
            if (taskObjects != null && taskObjects.size() == 0) {
                showToast(getContext().getString(ResourceIds3.noTasks));
            } else {
                listener.onAddRemarkClicked(null, nugget, "", "", 0);
            }
        }
    }

    /**
     * Opens the menu when closed and closes it when open, keeping isFabExpanded in step.
     */
    public void animateFAB() {
        if (isFabExpanded) {
            hideFabMenu();
            isFabExpanded = false;
        } else {
            showFabMenu();
            isFabExpanded = true;
        }
    }

    /**
     * Dispatches by view ID once the gates in onClick pass. On shared lists the main button adds a
     * remark directly instead of opening the menu; menu items and labels run their action and then
     * toggle the menu shut; done and finish share one confirmation; an overlay tap closes the
     * menu.
     */
    private void handleClick(View view) {
        int id = view.getId();
        if (id == ResourceIds.fabMain) {
            if (nugget != null && nugget.getType() != null && !nugget.getType().isEmpty()) {
                if (nugget.getType().equalsIgnoreCase("tasklist_shared")) {
                    addRemark();
                } else {
                    animateFAB();
                }
            }
        } else if (id == ResourceIds.fabAddImage || id == ResourceIds.addImageLabel) {
            showImagePickerDialog();
            triggerFabAnimation();
        } else if (id == ResourceIds.fabAddRemark || id == ResourceIds.addRemarkLabel) {
            addRemark();
            triggerFabAnimation();
        } else if (id == ResourceIds.fabAddLabour || id == ResourceIds.addLabourLabel) {
            addLabour();
            triggerFabAnimation();
        } else if (id == ResourceIds.startButton) {
            markTaskStarted();
        } else if (id == ResourceIds.pauseButton) {
            markTaskPaused();
        } else if (id == ResourceIds.doneButton) {
            showConfirmDialog();
        } else if (id == ResourceIds.finishButton) {
            showConfirmDialog();
        } else if (id == ResourceIds.fabMenuOverlay) {
            triggerFabAnimation();
        }
    }

    /**
     * A plain toggle, so calling it while the menu is open closes it.
     */
    private void triggerFabAnimation() {
        animateFAB();
    }

    /**
     * With no tasks, shows a toast; otherwise asks for confirmation, and only Yes marks the
     * current task done. The dialog is built on activity, so setTaskDetail must have run.
     */
    private void showConfirmDialog() {
        if (taskObjects != null && taskObjects.size() == 0) {
            showToast(getContext().getString(ResourceIds3.noTasks));
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(ResourceIds3.confirmTitle)
                    .setMessage(getContext().getString(ResourceIds3.confirmMessage) +
                            getContext().getString(ResourceIds3.confirmMessageSuffix))
                    .setPositiveButton(ResourceIds3.confirmYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            completeTask();
                        }
                    })
                    .setNegativeButton(ResourceIds3.confirmNo, null)
                    .show();
        }
    }

    private void completeTask() {
        confirmMarkDone();
    }

    /**
     * Sends the start request for the current task and updates the flag and buttons at once,
     * without waiting for the result; shared lists also jump to the last tab.
     */
    private void markTaskStarted() {
        if (!nugget.getType().equals("tasklist_shared")) {
            if (taskObjects != null && taskObjects.size() == 0) {
                showToast(getContext().getString(ResourceIds3.noTasks));
            } else {
                Helper.markTaskAsStarted(getContext(), nugget,
                        taskObjects.get(currentTaskIndex).getTaskID()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        return null;
                    }
                });
                taskObjects.get(currentTaskIndex).setStarted(true);
                showStartedButtons();
            }
        } else {
            if (taskObjects != null && taskObjects.size() == 0) {
                showToast(getContext().getString(ResourceIds3.noTasks));
            } else {
                Helper.markSharedTaskAsStarted(getContext(), nugget,
                        taskObjects.get(currentTaskIndex).getTaskID()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        return null;
                    }
                });
                taskObjects.get(currentTaskIndex).setStarted(true);
                showStartedButtons();
                selectLastTab();
            }
        }
    }

    /**
     * Mirrors markTaskStarted: sends the pause request, shows the not-started buttons without
     * waiting, and jumps to the last tab for shared lists.
     */
    private void markTaskPaused() {
        if (taskObjects != null && taskObjects.size() == 0) {
            showToast(getContext().getString(ResourceIds3.noTasks));
        } else {
            if (!nugget.getType().equals("tasklist_shared")) {
                Helper.markTaskAsPaused(getContext(), nugget,
                        taskObjects.get(currentTaskIndex).getTaskID()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        return null;
                    }
                });
                showNotStartedButtons();
            } else {
                Helper.markSharedTaskAsPaused(getContext(), nugget,
                        taskObjects.get(currentTaskIndex).getTaskID()).continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        return null;
                    }
                });
                showNotStartedButtons();


                selectLastTab();
            }
        }
    }

    /**
     * Package-private so TaskDetailViewOkCallback can call it. Sends the done request for the
     * current task, marks it finished and removes it from taskObjects; the completion helper then
     * acts only if the list is now empty.
     */
    void markTaskDone() {
        if (!nugget.getType().equals("tasklist_shared")) {
            Helper.markTaskAsDone(getContext(), nugget,
                    taskObjects.get(currentTaskIndex).getTaskID()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    return null;
                }
            });
            taskObjects.get(currentTaskIndex).setFinished(true);
            // Removal shifts later entries down while their task IDs stay: with three tasks and
            // index 0, the task with ID 1 moves to index 0 and later requests still send ID 1.
            taskObjects.remove(currentTaskIndex);
            recordTaskCompletion();
        } else {
            Helper.markSharedTaskAsDone(getContext(), nugget,
                    taskObjects.get(currentTaskIndex).getTaskID()).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    return null;
                }
            });
            taskObjects.get(currentTaskIndex).setFinished(true);
            taskObjects.remove(currentTaskIndex);
            completeSharedTask();
        }
    }

    /**
     * Runs only once the last task is removed: records a consumption event for a feed-opened
     * nugget with a source (if enabled) or a completion event otherwise, removes the nugget from
     * the user's task feed, adds it to the completed list and backs out.
     */
    private void completeSharedTask() {
        if (taskObjects.isEmpty()) {
            if (isFromFeed && consumptionSource != null && !consumptionSource.isEmpty()) {
                if (shouldRecordConsumption) {
                    Helper.recordConsumptionEvent(getContext(), nugget, consumptionSource);
                }
            } else {
                Helper.recordTaskCompletionEvent(getContext(), nugget.getKey());
            }

            String org = DataUtils.getOrganization(getContext());
            // Removes the entry at <org>/userFeed/<user uid>/tasklist/<nugget key> under the
            // client organization reference.
            Helper.clientOrgRef(getContext()).child(org)
                    .child("userFeed").child(Helper.getUserUid(getContext()))
                    .child("tasklist").child(nugget.getKey()).removeValue();
            Helper.addTaskToCompletedList(getContext(), nugget);
            activity.onBackPressed();
        }
    }

    /**
     * Same as completeSharedTask, except that the non-feed path also records a consumption event
     * unless the source screen is "SentTaskView".
     */
    private void recordTaskCompletion() {
        if (taskObjects.isEmpty()) {
            if (isFromFeed && consumptionSource != null && !consumptionSource.isEmpty()) {
                if (shouldRecordConsumption) {
                    Helper.recordConsumptionEvent(getContext(), nugget, consumptionSource);
                }
            } else {
                Helper.recordTaskCompletionEvent(getContext(), nugget.getKey());
                if (nugget != null && !sourceScreen.equals("SentTaskView")) {
                    Helper.recordConsumptionEvent(getContext(), nugget);
                }
            }

            String org = DataUtils.getOrganization(getContext());
            Helper.clientOrgRef(getContext()).child(org)
                    .child("userFeed").child(Helper.getUserUid(getContext()))
                    .child("tasklist").child(nugget.getKey()).removeValue();
            Helper.addTaskToCompletedList(getContext(), nugget);
            activity.onBackPressed();
        }
    }

    /**
     * The host activity must forward its results here. Only RESULT_OK is handled: code 10 is the
     * gallery pick, 100 the camera capture and 115 the annotation screen, matching the codes used
     * by showImagePickerDialog and handleCameraResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                handlePickedImage(data);
            } else if (requestCode == 100) {
                handleCameraResult(resultCode);
            } else if (requestCode == 115) {
                handleEditedImageResult(resultCode, data);
            }
        }
    }

    /**
     * Takes the single picked URI, or the first clip item when several were returned, decodes it
     * into a bitmap, converts it to JPEG bytes and uploads them for the current task with the MIME
     * type reported for the URI. A missing file is logged and nothing is uploaded.
     */
    private void handlePickedImage(Intent data) {
        if (data != null) {
            if (data.getData() != null) {
                Bitmap bitmap = null;
                Uri pickedImageUri = data.getData();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    InputStream stream = getContext().getContentResolver()
                            .openInputStream(pickedImageUri);
                    bitmap = BitmapFactoryInstrumentation.decodeStream(stream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    // selectedImageName receives the MIME type, which is passed on as the upload's
                    // type argument.
                    selectedImageName = FileUtils.getMimeType(getContext(), pickedImageUri);
                    imageBytes = BitmapUtils.bitmapToJpegBytes(bitmap, 50);
                    uploadImageToSubTask(imageBytes, selectedImageName);
                }
            } else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                Bitmap bitmap = null;
                Uri pickedImageUri = data.getClipData().getItemAt(0).getUri();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    InputStream stream = getContext().getContentResolver()
                            .openInputStream(pickedImageUri);
                    bitmap = BitmapFactoryInstrumentation.decodeStream(stream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    selectedImageName = FileUtils.getMimeType(getContext(), pickedImageUri);
                    imageBytes = BitmapUtils.bitmapToJpegBytes(bitmap, 50);
                    uploadImageToSubTask(imageBytes, selectedImageName);
                }
            }
        }
    }

    /**
     * If the annotation screen reports an edit, the edited file is used; otherwise the original
     * capture is. Either file is scanned, decoded, converted to JPEG bytes and deleted before the
     * upload, so the decode must come before the delete.
     */
    private void handleEditedImageResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            boolean isEdited = data.getBooleanExtra("is_edited", false);
            if (isEdited) {
                scanMediaFile(editedImageFile);
                Bitmap bitmap = BitmapUtils.decodeFileScaled(editedImageFile.getPath(), 3);
                if (bitmap != null) {
                    imageBytes = BitmapUtils.bitmapToJpegBytes(bitmap, 50);

                    Uri temp = Uri.fromFile(editedImageFile);
                    deleteTempFile(temp);
                    uploadImageToSubTask(imageBytes, "image/jpeg");
                }
            } else if (cameraImageFile != null) {
                scanMediaFile(cameraImageFile);
                Bitmap bitmap = BitmapUtils.decodeFileScaled(Uri.fromFile(cameraImageFile).getPath(), 3);
                if (bitmap != null) {
                    imageBytes = BitmapUtils.bitmapToJpegBytes(bitmap, 50);
                    Uri temp = Uri.fromFile(cameraImageFile);
                    deleteTempFile(temp);
                    uploadImageToSubTask(imageBytes, "image/jpeg");
                }
            }
        }
    }

    /**
     * Deletes the file behind a file URI and logs the outcome; a missing file is skipped.
     */
    private void deleteTempFile(Uri temp) {
        String path = temp.getPath();
        File file = new File(path);
        if (file.exists()) {
            boolean isDeleted = file.delete();
            if (isDeleted) {
                LogInstrumentation.d(TAG, "deleted successfully");
            } else {
                LogInstrumentation.d(TAG, "failed");
            }
        }
    }

    /**
     * The camera wrote straight to cameraImageFile through EXTRA_OUTPUT, so the result intent
     * isn't read. The capture is scanned, a new edit file is created, and the annotation screen is
     * started with both paths under code 115.
     */
    private void handleCameraResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            if (cameraImageFile != null) {
                scanMediaFile(cameraImageFile);
                Intent intent = new Intent(getContext(), ImageAnnotationActivity.class);
                intent.putExtra("image_path", Uri.fromFile(cameraImageFile).getPath());
                // editedImageFile is replaced on each capture and saved with the instance state.
                editedImageFile = FileUtils.createEditImageFile(getContext(), "Task Progress");
                Uri editedImageUri = Uri.fromFile(editedImageFile);
                intent.putExtra("edited_image_path", editedImageUri.getPath());
                activity.startActivityForResult(intent, 115);
            }
        }
    }

    /**
     * Asks for whichever of camera and storage permission is missing, in one prompt when both are.
     * With both granted, option 0 creates a capture file and starts the camera under code 100, and
     * option 1 opens an image chooser under code 10; other options do nothing.
     */
    private void showImagePickerDialog() {
        if (!PermissionDialogHelper.checkCameraPermission(getContext()) &&
                !PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(),
                            getContext().getString(ResourceIds3.cameraAndStoragePermission));
        } else if (!PermissionDialogHelper.checkCameraPermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setCameraPermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(), getContext().getString(ResourceIds3.cameraPermission));
        } else if (!PermissionDialogHelper.checkStoragePermission(getContext())) {
            new PermissionDialogHelper.Builder(getContext())
                    .setStoragePermission(true)
                    .build()
                    .showPermissionAlertDialog(getContext(),
                            getContext().getString(ResourceIds3.storagePermission));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(ResourceIds3.imagePickerTitle);
            builder.setItems(getContext()
                            .getResources()
                            .getStringArray(ArrayIds.imagePickerOptions),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case 0:
                                    // A null file from FileUtils.createImageFile shows an error
                                    // toast instead of starting the camera.
                                    cameraImageFile = FileUtils.createImageFile(getContext(), "Task Progress");
                                    if (cameraImageFile != null) {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The authority must match the file provider the app
                                        // declares as "<package name>.provider", or getUriForFile
                                        // throws.
                                        String PROVIDER_AUTHORITY = getContext().getApplicationContext().getPackageName() + ".provider";
                                        Uri photoUri = FileProvider.getUriForFile(getContext(),
                                                PROVIDER_AUTHORITY, cameraImageFile);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                        activity.startActivityForResult(intent, 100);
                                    } else {
                                        showToast(getContext().getString(ResourceIds3.imageFileError));
                                    }
                                    break;
                                case 1:
                                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                    galleryIntent.setType("image/*");
                                    activity.startActivityForResult(Intent
                                                    .createChooser(galleryIntent, getContext().getString(ResourceIds3.imageChooserTitle)),
                                            10);
                            }
                        }
                    });
            // An exception while showing the dialog is printed and the picker is skipped.
            try {
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the file to the device media index; a null file is logged instead.
     */
    private void scanMediaFile(File imageFile) {
        if (imageFile != null) {
            MediaScannerConnection.scanFile(
                    getContext(),
                    new String[]{imageFile.getAbsolutePath()},
                    null,
                    null
            );
        } else {
            LogHelper.logError(TAG, "scanFile() failed because file is null");
        }
    }

    /**
     * Makes the tab bold and, for known positions, rewrites its text and icon: plain lists handle
     * 0 (remarks) and 1 (images), shared lists only 0. With imageCount 4, position 1 on a plain
     * list shows the Images title with count 4. Other positions change only the typeface.
     */
    void updateTabCount(int position) {
        if (tabLayout != null) {
            TabLayout.Tab tab =
                    tabLayout.getTabAt(position);
            if (tab != null && tab.getCustomView() != null) {
                TextView tv = tab.getCustomView().findViewById(ResourceIds.tabTitle);
                tv.setTypeface(TypefaceProvider.getInstance()
                        .getBold(getContext()));
                ImageView tabIcon = tab.getCustomView().findViewById(ResourceIds.tabIcon);
                if (nugget.getType().equalsIgnoreCase("tasklist")) {
                    if (position == 1) {
                        tv.setText(String.format("%s %s%s%s",
                                getContext().getString(ResourceIds3.imagesTab),
                                getContext().getString(ResourceIds3.countPrefix),
                                String.valueOf(imageCount),
                                getContext().getString(ResourceIds3.countSuffix)));
                        tabIcon.setImageResource(DrawableIds.imagesSelected);
                    } else if (position == 0) {
                        tv.setText(String.format("%s %s%s%s",
                                getContext().getString(ResourceIds3.remarksTab),
                                getContext().getString(ResourceIds3.countPrefix),
                                String.valueOf(remarkCount),
                                getContext().getString(ResourceIds3.countSuffix)));
                        tabIcon.setImageResource(DrawableIds.remarksSelected);
                    }
                } else if (nugget.getType().equalsIgnoreCase("tasklist_shared")) {
                    if (position == 0) {
                        tv.setText(String.format("%s %s%s%s",
                                getContext().getString(ResourceIds3.remarksTab),
                                getContext().getString(ResourceIds3.countPrefix),
                                String.valueOf(remarkCount),
                                getContext().getString(ResourceIds3.countSuffix)));
                        tabIcon.setImageResource(DrawableIds.remarksSelected);
                    }
                }
            }
        }
    }

    /**
     * ViewPager clamps the index to the last page, so with two tabs this selects the second; the
     * adapter is then told to refresh.
     */
    private void selectLastTab() {
        if (viewPager != null) {
            if (viewPager.getCurrentItem() != 2) {
                viewPager.setCurrentItem(2, true);
            }
            updateTabCount(2);
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves to the images page (plain lists from page 0 or 2, shared lists only from 2), then
     * adjusts imageCount: a null event adds 1, an event count above 0 adds that count (2 plus 3
     * gives 5), and 0 or less changes nothing. Only plain lists rewrite the Images tab text.
     */
    private void handleImageAddEvent(TaskImageAddEvent taskImageAddEvent) {
        if (viewPager != null) {
            if (nugget.getType().equalsIgnoreCase("tasklist_shared")) {
                if (viewPager.getCurrentItem() == 2) {
                    viewPager.setCurrentItem(1, true);
                }
            } else {
                if (viewPager.getCurrentItem() == 0 ||
                        viewPager.getCurrentItem() == 2) {
                    viewPager.setCurrentItem(1, true);
                }
            }
            if (taskImageAddEvent != null) {
                if (taskImageAddEvent.getCount() > 0) {
                    imageCount += taskImageAddEvent.getCount();
                }
            } else {
                imageCount++;
            }
            if (!nugget.getType().equalsIgnoreCase("tasklist_shared")) {
                updateTabCount(1);
            }
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering and clearing pending timeout messages on detach keeps the bus and the
        // handler from touching this view afterwards.
        EventBus.getDefault().unregister(this);
        if (timeOutHandler != null) {
            timeOutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass state is nested under "super_state" so onRestoreInstanceState can unwrap
        // it; the framework saves and restores only views that have an ID.
        Bundle bundle = new Bundle();
        bundle.putParcelable("super_state", super.onSaveInstanceState());
        // Only the current task and the camera file state are saved. On restore, the task is
        // inserted at index 0 until the load rebuilds the list, and the other keys are read but
        // not used.
        if (!taskObjects.isEmpty()) {
            // TaskObject is stored with putSerializable, so it must be Serializable, and
            // currentTaskIndex must be a valid index.
            bundle.putSerializable("task_object", taskObjects.get(currentTaskIndex));
        }
        if (cameraImageFile != null) {
            bundle.putSerializable("imageFile", cameraImageFile);
            bundle.putSerializable("editedFile", editedImageFile);
            bundle.putString("image_file_path", cameraImageFile.getPath());
            bundle.putString("nugget_key", nugget.getKey());
            if (!taskObjects.isEmpty()) {
                bundle.putInt("task_id", taskObjects.get(currentTaskIndex).getTaskID());
            }
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that isn't a Bundle goes to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            TaskObject taskObject = (TaskObject) bundle.getSerializable("task_object");
            if (taskObject != null) {
                taskObjects.add(0, taskObject);
            }
            String imagePath = bundle.getString("image_file_path");
            String nuggetId = bundle.getString("nugget_key");
            // Restoring both files lets a camera or annotation result that arrives after activity
            // recreation find its image.
            cameraImageFile = (File) bundle.getSerializable("imageFile");
            editedImageFile = (File) bundle.getSerializable("editedFile");
            int taskId = bundle.getInt("task_id");
            state = bundle.getParcelable("super_state");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Delivered on the main thread because handleImageAddEvent changes the pager and tab views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskImageAddEvent(TaskImageAddEvent taskImageAddEvent) {
        handleImageAddEvent(taskImageAddEvent);
    }

    /**
     * Moves to the remarks page, counts one more remark and rewrites the remarks tab title.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskRemarkAddEvent(TaskRemarkAddEvent taskRemarkAddEvent) {
        if (viewPager != null) {
            if (viewPager.getCurrentItem() == 1 || viewPager.getCurrentItem() == 2) {
                viewPager.setCurrentItem(0, true);
            }
            remarkCount++;
            // Only tab 0's text changes; updateTabCount handles position 0 for both list types.
            updateTabCount(0);
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Entry point for the host: stores the flags, fills the header, sets container visibility and
     * shows the action card, then loads the current user and the organization before
     * setTaskDetailAfterGettingUser. The isTaskShared argument only enables the shared check; the
     * check's own result arrives later.
     */
    public void setTaskDetail(Nugget nugget, boolean readOnly, boolean isTaskShared,
                              boolean isFromSharedList,
                              boolean isFromFeed, boolean shouldRecordConsumption, boolean shouldRefresh,
                              final String consumptionSource, String sourceScreen,
                              Activity activity) {
        this.nugget = nugget;
        this.activity = activity;
        this.isSharedCheckEnabled = isTaskShared;
        this.isFromSharedList = isFromSharedList;
        this.isFromFeed = isFromFeed;
        this.consumptionSource = consumptionSource;
        this.shouldRecordConsumption = shouldRecordConsumption;
        this.shouldRefresh = shouldRefresh;
        this.sourceScreen = sourceScreen;
        setDetailsInToolbar(nugget);
        setContainersVisible(readOnly, isTaskShared);
        showActionCard();
        Helper.getUser(getContext(), Helper.getUserUid(getContext()))
                .continueWithTask(new Continuation() {
                    @Override
                    public Task then(Task task) {
                        // A missing user shows a toast and returns no organization task.
                        if (task.isCompleted()) {
                            if (task.getResult() == null) {
                                showToast(getContext().getString(ResourceIds3.userNotFound));
                                return null;
                            }
                            user = ((User) task.getResult());
                            String org = ((User) task.getResult()).getOrganization();
                            return Helper.getOrganization(getContext());
                        }
                        return null;
                    }
                }).onSuccess(new Continuation() {
                    @Override
                    public Object then(Task task1) {
                        // Runs only if the chain succeeded; readOnly is captured from the
                        // arguments of setTaskDetail.
                        organization = ((Organization) task1.getResult());
                        setTaskDetailAfterGettingUser(readOnly);
                        return null;
                    }
                });
        // Hides the card 10 seconds after the call whether or not the loads have finished.
        timeOutHandler.sendMessageDelayed(new Message(), 10 * 1000);
    }

    /**
     * Shows the author only when non-empty, and the age from the feed creation time when positive,
     * otherwise from the nugget's creation time.
     */
    private void setDetailsInToolbar(Nugget nugget) {
        if (nugget != null) {
            if (nugget.getAuthorName() != null && !nugget.getAuthorName().isEmpty()) {
                authorText.setText(nugget.getAuthorName());
            }
            if (nugget.getFeedCreatedAt() > 0) {
                timeAgoText.setText(TimeAgo.getTimeAgo(getContext(), nugget.getFeedCreatedAt()));
            } else {
                timeAgoText.setText(TimeAgo.getTimeAgo(getContext(), nugget.getCreatedAt()));
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a queued delayed message doesn't keep the view
     * and its activity alive; it does nothing once the view has been collected.
     */
    static class TimeOutHandler extends Handler {
        private WeakReference viewRef;

        public TimeOutHandler(TaskDetailView view) {
            this.viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message message) {
            TaskDetailView v = (TaskDetailView) viewRef.get();
            if (v == null) {
                return;
            } else {
                // If the card was still VISIBLE when the timeout fires, the static flag is
                // cleared, so onClick shows the exit dialog when there is no network. The card
                // then becomes INVISIBLE in every case.
                if (v.actionCard.getVisibility() != View.GONE && v.actionCard.getVisibility() != View.INVISIBLE) {
                    if (isViewVisible) {
                        isViewVisible = false;
                    }
                }
                v.actionCard.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Unless the source screen is "SentTaskView", first shows the reward toast with an empty OK
     * callback; both branches mark the task done at once. A null sourceScreen takes the second
     * branch.
     */
    private void confirmMarkDone() {
        if (sourceScreen != null && !sourceScreen.equalsIgnoreCase("SentTaskView")) {
            GamificationNotifier.showGamificationReward(getContext(), nugget, "toast",
                    getContext().getString(ResourceIds3.taskCompletedReward), "completed",
                    new GamificationNotifier.OkCallback() {
                        @Override
                        public void onOkClicked() {

                        }
                    });
            markTaskDone();
        } else {
            markTaskDone();
        }
    }

    /**
     * Uploads to the current task's ID. On success it shows a toast, flags the task as uploaded
     * and counts one image through handleImageAddEvent(null); a faulted or cancelled upload is
     * only logged. currentTaskIndex is read again when the upload finishes.
     */
    public void uploadImageToSubTask(byte[] imageBytes, String selectedImage) {
        showToastWithGravity(getContext().getString(ResourceIds3.uploadingImage), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        Helper.uploadImageToSubTask(getContext(), nugget.getKey(), imageBytes,
                        taskObjects.get(currentTaskIndex).getTaskID(), selectedImage)
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.isFaulted() || task.isCancelled()) {
                            LogHelper.logError(TAG, "image upload did not complete");
                            return null;
                        }
                        showToastWithGravity(getContext().getString(ResourceIds3.imageUploaded),
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        taskObjects.get(currentTaskIndex).setUploaded(true);
                        handleImageAddEvent(null);
                        return null;
                    }
                });
    }

    /**
     * Same upload with the nugget key and task ID supplied by the caller; it neither reads nor
     * changes taskObjects, so it works with an empty list.
     */
    public void uploadImageToSubTaskV1(byte[] imageBytes, String selectedImage,
                                       String nuggetKey,
                                       int taskId) {
        showToastWithGravity(getContext().getString(ResourceIds3.uploadingImage), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        Helper.uploadImageToSubTask(getContext(), nuggetKey, imageBytes,
                        taskId, selectedImage)
                .continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        if (task.isFaulted() || task.isCancelled()) {
                            LogHelper.logError(TAG, "image upload did not complete");
                            return null;
                        }
                        showToastWithGravity(getContext().getString(ResourceIds3.imageUploaded),
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        handleImageAddEvent(null);
                        return null;
                    }
                });
    }

    /**
     * Toast placed by the given gravity with no offset.
     */
    protected void showToastWithGravity(String message, int gravity) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Image and remark items always open; labour items open only for a "Construction"
     * organization, matching the same check in hideFabMenu.
     */
    private void showFabMenu() {
        fabMain.startAnimation(fabOpenAnim);
        fabMenuOverlay.setVisibility(VISIBLE);
        fabAddImage.setVisibility(VISIBLE);
        fabAddImage.setClickable(true);
        addImageLabel.setVisibility(VISIBLE);
        fabAddRemark.setVisibility(VISIBLE);
        fabAddRemark.setClickable(true);
        addRemarkLabel.setVisibility(VISIBLE);
        if (organization != null) {
            if (organization.getOrganizationType() != null && !organization.getOrganizationType().isEmpty()) {
                if (organization.getOrganizationType().equalsIgnoreCase("Construction")) {
                    fabAddLabour.setVisibility(VISIBLE);
                    fabAddLabour.setClickable(true);
                    addLabourLabel.setVisibility(VISIBLE);

                }
            }
        }
    }

    /**
     * INVISIBLE plus setClickable(false) hides the items without changing the layout.
     */
    private void hideFabMenu() {
        fabMain.startAnimation(fabCloseAnim);
        fabMenuOverlay.setVisibility(GONE);

        fabAddImage.setVisibility(INVISIBLE);
        fabAddImage.setClickable(false);
        addImageLabel.setVisibility(INVISIBLE);

        fabAddRemark.setVisibility(INVISIBLE);
        fabAddRemark.setClickable(false);
        addRemarkLabel.setVisibility(INVISIBLE);

        if (organization != null) {
            if (organization.getOrganizationType() != null && !organization.getOrganizationType().isEmpty()) {
                if (organization.getOrganizationType().equalsIgnoreCase("Construction")) {
                    fabAddLabour.setVisibility(INVISIBLE);
                    fabAddLabour.setClickable(false);
                    addLabourLabel.setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * Gates every routed click. After the timeout with no network, it shows the exit dialog. With
     * the shared check enabled and no confirmed share, it shows a toast saying the check is
     * pending (pendingTaskIndex -1) or that the task isn't shared. Otherwise it calls handleClick.
     */
    @Override
    public void onClick(View view) {
        if (!isViewVisible && !NetworkUtils.isOnWifiOrMobile(getContext())) {
            showExitDialog();
        } else if (isSharedCheckEnabled && !isTaskShared) {
            if (pendingTaskIndex == -1) {
                showToast(getContext().getString(ResourceIds3.sharedCheckPending));
            } else {
                showToast(getContext().getString(ResourceIds3.taskNotShared));
            }
        } else {
            handleClick(view);
        }
    }

    /**
     * Host contract checked in init; both methods are called with a null user, empty strings and
     * task ID 0.
     */
    public interface TaskDetailViewListener {
        void onAddRemarkClicked(User u, Nugget n, String image, String image2, int taskId);

        void onAddLaborClicked(User user2, Nugget n, String image, String image2, int taskId);
    }

}
