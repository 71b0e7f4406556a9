/*
 * Renders one feed entry as a card in a scrolling list and reports taps on it. The constructor
 * looks up every child view once and registers this holder for card clicks, card long clicks and
 * more-button clicks. bind stores the item and callback, then loads the thumbnail and header and
 * hides all tag groups. It then chooses one type-specific method from the nugget's type string;
 * that method sets section visibility, accent bar, icon, tags and, in expanded mode, banner,
 * ribbon and label. Views are reused between items, so most type methods reset the sections they
 * do not use, and clicks report whatever item bind stored last.
 */
package feed;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StringIds;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.PreferenceLookup;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import me.gujun.android.taggroup.TagGroup;

import ui.adapter.BaseViewHolder;
import events.FeedListCallbacks;

/**
 * One instance serves as both click and long-click listener for its own card. Its state is the
 * views found in bindViews, the item and callback from the latest bind, and the expanded flag
 * fixed at construction.
 */
public class   FeedItemViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private CardView cardView;
    /**
     * Accent strip whose color marks the content type; every colored bind method also forces its
     * width to 3 dp.
     */
    private View accentBar;
    private ImageView typeIcon;
    private TextView authorText;
    private TextView dateText;
    private TextView titleText;
    /**
     * Fresco view filled only through ImageLoaderUtils in loadThumbnail; the type methods just
     * show or hide it.
     */
    private SimpleDraweeView thumbnail;
    private RelativeLayout deadlineContainer;
    private RelativeLayout sharedContainer;
    private LinearLayout deadlineBox;
    private ImageView deadlineIcon;
    private TextView secondaryText;
    private LinearLayout tagsContainer;
    /**
     * The four tag groups share tagsContainer; a type method shows at most one of them and fills
     * only that one.
     */
    private TagGroup videoTags;
    private TagGroup quizTags;
    private TagGroup audioTags;
    private TagGroup imageTags;
    private TextView deadlineDate;
    /**
     * Hidden for good in expanded mode by the constructor; no other code changes its visibility.
     */
    private ImageView moreButton;
    private TextView extraText;
    /**
     * Colored strip for incident severity, shown and tinted together with severityText.
     */
    private View severityBar;
    /**
     * The banner, ribbon and label views are null-checked wherever they are used, so a layout may
     * leave them out.
     */
    private ConstraintLayout bannerLayout;
    private ImageView bannerImage;
    private TextView ribbonText;
    private TextView labelText;

    /**
     * Null until the first bind; onClick and onLongClick ignore events while it is null.
     */
    private FeedListCallbacks.FeedsClickCallback listener;

    /**
     * Item reported by the click handlers; bind replaces it on every rebind, so a click always
     * refers to the item shown most recently.
     */
    private FeedListItem feedItem;

    /**
     * for incident
     */
    private LinearLayout incidentContainer;
    /**
     * incidentTypeText, severityText and statusText are filled only by bindIncident.
     */
    private TextView incidentTypeText;
    private TextView severityText;
    private TextView statusText;

    /**
     * Chosen per holder at construction. It switches on banners, ribbons, labels, status styling
     * and extra text, and keeps the thumbnail on task and incident cards.
     */
    private boolean expanded = false;

    /**
     * Views are bound before the flag is stored. bindViews does not read expanded, so this order
     * has no effect on the lookups.
     */
    public FeedItemViewHolder(View itemView, boolean expanded) {
        super(itemView);
        bindViews(itemView);
        this.expanded = expanded;
        if (expanded) {
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once per holder. cardView and moreButton get listeners directly, so the layout must
     * contain both or this throws a NullPointerException. The other optional views are checked
     * against null at their point of use.
     */
    private void bindViews(View itemView) {
        cardView = itemView.findViewById(ResourceIds.cardView);
        accentBar = itemView.findViewById(ResourceIds.accentBar);
        typeIcon = itemView.findViewById(ResourceIds.typeIcon);
        authorText = itemView.findViewById(ResourceIds.authorText);
        dateText = itemView.findViewById(ResourceIds.dateText);
        titleText = itemView.findViewById(ResourceIds.titleText);
        thumbnail = itemView.findViewById(ResourceIds.thumbnail);
        deadlineContainer = itemView.findViewById(ResourceIds.deadlineContainer);
        sharedContainer = itemView.findViewById(ResourceIds.sharedContainer);
        deadlineBox = itemView.findViewById(ResourceIds.deadlineBox);
        deadlineIcon = itemView.findViewById(ResourceIds.deadlineIcon);
        secondaryText = itemView.findViewById(ResourceIds.secondaryText);
        tagsContainer = itemView.findViewById(ResourceIds.tagsContainer);

        incidentContainer = itemView.findViewById(ResourceIds.incidentContainer);
        incidentTypeText = itemView.findViewById(ResourceIds.incidentTypeText);

        // progressText, deadlineText, statusContainer and statusIcon are fields declared further
        // down, beside bindDeadline. Java lets a method use a field declared later in the class.
        progressText = itemView.findViewById(ResourceIds.progressText);
        deadlineText = itemView.findViewById(ResourceIds.deadlineText);
        statusContainer = itemView.findViewById(ResourceIds.statusContainer);
        statusIcon = itemView.findViewById(ResourceIds.statusIcon);
        statusText = itemView.findViewById(ResourceIds.statusText);

        videoTags = itemView.findViewById(ResourceIds.videoTags);
        quizTags = itemView.findViewById(ResourceIds.quizTags);
        audioTags = itemView.findViewById(ResourceIds.audioTags);
        imageTags = itemView.findViewById(ResourceIds.imageTags);
        deadlineDate = itemView.findViewById(ResourceIds.deadlineDate);
        deadlineIcon = itemView.findViewById(ResourceIds.deadlineIcon);
        moreButton = itemView.findViewById(ResourceIds.moreButton);
        severityText = itemView.findViewById(ResourceIds.severityText);
        severityBar = itemView.findViewById(ResourceIds.severityBar);

        bannerLayout = itemView.findViewById(ResourceIds.bannerLayout);
        bannerImage = itemView.findViewById(ResourceIds.bannerImage);
        ribbonText = itemView.findViewById(ResourceIds.ribbonText);
        labelText = itemView.findViewById(ResourceIds.labelText);
        extraText = itemView.findViewById(ResourceIds.extraText);


        // The card takes both click and long click, while the more button takes only click.
        // onClick tells them apart by view id.
        cardView.setOnClickListener(this);
        cardView.setOnLongClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * Reached from the "image-audio" type and shares every step with bindAudio: audio accent and
     * icon, audio banner and ribbon, and tags in the audio group.
     */
    private void bindImageAudio(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        // When the tag list is null, tagsContainer keeps the visibility it had from the previous
        // item. Only an empty list hides it here.
        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                audioTags.setVisibility(View.VISIBLE);
                // All four groups are first given an empty list, so a recycled card cannot show
                // tags from an earlier item in a group that hideTagGroups only made invisible.
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                imageTags.setTags(list);
                videoTags.setTags(list);
                quizTags.setTags(list);
                audioTags.setTags(feedItem.getNugget().getTags());
            }
        }

        // Background, accent color and accent width are written on every bind because another type
        // may have styled this recycled card differently.
        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#13a0f1"));
        // UIUtils turns 3 dp into pixels for the current density, and the cast truncates any
        // fraction before the width is set on the existing layout params.
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icAudio);

        // In expanded mode the banner is shown with the audio background and ribbon. bindHeader
        // hid the banner earlier in the same bind, so this turns it back on.
        if (expanded) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            if (bannerImage != null) {
                bannerImage.setBackground(getContext().getResources().getDrawable(DrawableIds.bgAudioBanner));
            }

            if (ribbonText != null) {
                ribbonText.setTextColor(getContext().getResources().getColor(ColorIds.audioRibbon));
                ribbonText.setText(StringIds.audioRibbon);
            }

            if (labelText != null) {
                // The classification must equal "general", "training" or "sop" exactly, case
                // included. Any other value leaves the label text as bindHeader and earlier items
                // left it.
                if (feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("general")) {
                    labelText.setText(StringIds.general);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("training")) {
                    labelText.setText(StringIds.training);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("sop")) {
                    labelText.setText(StringIds.sop);
                }
            }
        }
    }

    /**
     * isSharedTask is true only for the "shared_task" type; "tasklist" and "tasklist_shared" both
     * come here with false. The shared form replaces the icon, date and deadline box with the
     * progress and deadline block.
     */
    private void bindTasklist(FeedListItem feedItem, boolean isSharedTask) {

        // Compact cards drop the thumbnail for tasks. Expanded cards keep whatever loadThumbnail
        // put there.
        if (!expanded) {
            thumbnail.setVisibility(View.GONE);
        }

        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
        }

        incidentContainer.setVisibility(View.GONE);

        if (tagsContainer != null) {
            tagsContainer.setVisibility(View.GONE);
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#C74B56"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icTasklist);

        // Shared tasks hide the type icon, date and deadline box, then fill the shared block
        // through bindProgress and bindDeadline.
        if (isSharedTask) {
            typeIcon.setVisibility(View.GONE);
            deadlineContainer.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            sharedContainer.setVisibility(View.VISIBLE);
            bindProgress(feedItem.getNugget());
            bindDeadline(feedItem.getNugget());
        } else {
            // The non-shared path must make the icon and date visible again because a shared task
            // may have hidden them on this recycled holder.
            typeIcon.setVisibility(View.VISIBLE);
            sharedContainer.setVisibility(View.GONE);
            dateText.setVisibility(View.VISIBLE);
            // Deadlines are epoch milliseconds, and only a positive value shows the box. The box
            // shows just month and day, formatted by DateTimeUtils.formatMonthDay.
            if (feedItem.getNugget().getDeadline() > 0) {
                deadlineContainer.setVisibility(View.VISIBLE);
                deadlineBox.setBackgroundResource(DrawableIds.bgDeadline);
                deadlineIcon.setImageResource(DrawableIds.icDeadline);
                String date = DateTimeUtils.formatMonthDay(new Date(feedItem.getNugget().getDeadline()));
                deadlineDate.setText(date);
            } else {
                deadlineContainer.setVisibility(View.GONE);
            }
        }

        if (expanded) {
            if (extraText != null) {
                // When there is no external id, extraText is hidden here, since the non-shared
                // tasklist path doesn't call hideOptionalViews.
                if (feedItem != null && feedItem.getNugget() != null && feedItem.getNugget().getExtId() != null && ! feedItem.getNugget().getExtId().isEmpty()) {
                    extraText.setVisibility(View.VISIBLE);
                    extraText.setText("ID: " + feedItem.getNugget().getExtId());
                } else {
                    extraText.setVisibility(View.GONE);
                }
            }

            // Task cards always show the task label in expanded mode, without looking at the
            // classification.
            if (labelText != null) {
                labelText.setVisibility(View.VISIBLE);
                labelText.setText(StringIds.taskLabel);
            }
        }
    }

    /**
     * Views of the shared-task status block, looked up in bindViews and written by bindProgress
     * and bindDeadline.
     */
    private TextView deadlineText;
    private LinearLayout statusContainer;
    private ImageView statusIcon;
    private TextView progressText;

    /**
     * Picks text color, background and, in expanded mode, status icon from three cases: the
     * deadline falls on today's calendar day, falls on an earlier day, or falls on a later day.
     * Example with a time of 10:00: a 15:00 deadline today that is not completed gets the first
     * alert background. A 09:00 deadline today gets the background also used for overdue days. A
     * deadline yesterday is overdue, and one tomorrow gets the neutral style.
     */
    private void bindDeadline(Nugget nugget) {
        if (nugget == null) return;

        long deadline = nugget.getDeadline();
        // Zero means no deadline, and the method then changes nothing in the block, so it keeps
        // earlier text and colors.
        if (deadline != 0) {

            // Both calendars use the device's default time zone, so "today" follows the local date
            // rather than a fixed 24-hour window.
            Calendar deadlineDate = Calendar.getInstance();
            deadlineDate.setTimeInMillis(deadline);

            Calendar currentDate = Calendar.getInstance();

            // Same-day test compares year and day of year. Comparing day of year alone would treat
            // the same date in another year as today.
            if (currentDate.get(Calendar.YEAR) == deadlineDate.get(Calendar.YEAR) && currentDate.get(Calendar.DAY_OF_YEAR) == deadlineDate.get(Calendar.DAY_OF_YEAR)) {
                // Completion is matched without regard to case, and a completed task gets the
                // neutral style whatever the time.
                if (nugget.getProgress() != null && nugget.getProgress().equalsIgnoreCase("completed")) {
                    deadlineText.setTextColor(Color.parseColor("#000000"));
                    deadlineText.setBackgroundColor(Color.parseColor("#EFEFEF"));

                    if (expanded) {
                        if (statusContainer != null) {
                            statusContainer.setBackgroundColor(Color.parseColor("#EFEFEF"));
                        }

                        if (statusIcon != null) {
                            statusIcon.setImageResource(DrawableIds.icDeadline);
                        }
                    }

                } else {
                    deadlineText.setTextColor(Color.parseColor("#FFFFFF"));

                    // Still later than this moment, so it is due later today. It gets its own
                    // background but the same alert icon as an overdue deadline.
                    if (deadline > currentDate.getTimeInMillis()) {
                        deadlineText.setBackgroundColor(Color.parseColor("#FF861F"));

                        if (expanded) {
                            if (statusContainer != null) {
                                statusContainer.setBackgroundColor(Color.parseColor("#FF861F"));
                            }

                            if (statusIcon != null) {
                                statusIcon.setImageResource(DrawableIds.icDeadlineAlert);
                            }
                        }
                    } else {
                        deadlineText.setBackgroundColor(Color.parseColor("#EF5350"));
                        if (expanded) {
                            if (statusContainer != null) {
                                statusContainer.setBackgroundColor(Color.parseColor("#EF5350"));
                            }

                            if (statusIcon != null) {
                                statusIcon.setImageResource(DrawableIds.icDeadlineAlert);
                            }
                        }
                    }
                }

                if (nugget.getDeadline() != 0) {
                    // Same-day deadlines show a 12-hour time with date, formatted by
                    // DateTimeUtils, whereas other days use the weekday-day-month-year pattern
                    // below.
                    deadlineText.setText(DateTimeUtils.formatTime12hDate(new Date(nugget.getDeadline())));
                }
            } else if (deadline < currentDate.getTimeInMillis()) {
                if (nugget.getProgress() != null && nugget.getProgress().equalsIgnoreCase("completed")) {
                    deadlineText.setTextColor(Color.parseColor("#000000"));
                    deadlineText.setBackgroundColor(Color.parseColor("#EFEFEF"));

                    if (expanded) {
                        if (statusContainer != null) {
                            statusContainer.setBackgroundColor(Color.parseColor("#EFEFEF"));
                        }

                        if (statusIcon != null) {
                            statusIcon.setImageResource(DrawableIds.icDeadline);
                        }
                    }
                } else {
                    deadlineText.setTextColor(Color.parseColor("#FFFFFF"));
                    deadlineText.setBackgroundColor(Color.parseColor("#EF5350"));

                    if (expanded) {
                        if (statusContainer != null) {
                            statusContainer.setBackgroundColor(Color.parseColor("#EF5350"));
                        }

                        if (statusIcon != null) {
                            statusIcon.setImageResource(DrawableIds.icDeadlineAlert);
                        }
                    }
                }

                if (nugget.getDeadline() != 0) {
                    deadlineText.setText(DateTimeUtils.formatDateWithPattern(new Date(nugget.getDeadline()), "EEE, dd MMM yyyy"));
                }
            } else {
                // Later calendar days always get the neutral style, whether or not the task is
                // completed.
                deadlineText.setBackgroundColor(Color.parseColor("#EFEFEF"));
                if (expanded) {
                    if (statusContainer != null) {
                        statusContainer.setBackgroundColor(Color.parseColor("#EFEFEF"));
                    }

                    if (statusIcon != null) {
                        statusIcon.setImageResource(DrawableIds.icDeadline);
                    }
                }

                deadlineText.setTextColor(Color.parseColor("#000000"));

                if (nugget.getDeadline() != 0) {
                    deadlineText.setText(DateTimeUtils.formatDateWithPattern(new Date(nugget.getDeadline()), "EEE, dd MMM yyyy"));
                }
            }
        }
    }

    /**
     * Hides the deadline box and extra text for media, course and form cards. Task and incident
     * binds set these views themselves instead of calling this.
     */
    private void hideOptionalViews() {
        if (deadlineContainer != null) {
            deadlineContainer.setVisibility(View.GONE);
        }

        if (extraText != null) {
            extraText.setVisibility(View.GONE);
        }
    }

    /**
     * Binds "audio-only": audio accent, icon, tag group and, when expanded, the audio banner,
     * ribbon and classification label.
     */
    private void bindAudio(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        // Same tag handling as the other media types: a null list leaves the container's
        // visibility as it was, an empty list hides it, and otherwise the container and audio
        // group are shown.
        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                audioTags.setVisibility(View.VISIBLE);
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                imageTags.setTags(list);
                videoTags.setTags(list);
                quizTags.setTags(list);
                audioTags.setTags(feedItem.getNugget().getTags());
            }
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#13a0f1"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icAudio);

        if (expanded) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            if (bannerImage != null) {
                bannerImage.setBackground(getContext().getResources().getDrawable(DrawableIds.bgAudioBanner));
            }

            if (ribbonText != null) {
                ribbonText.setTextColor(getContext().getResources().getColor(ColorIds.audioRibbon));
                ribbonText.setText(StringIds.audioRibbon);
            }

            if (labelText != null) {
                if (feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("general")) {
                    labelText.setText(StringIds.general);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("training")) {
                    labelText.setText(StringIds.training);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("sop")) {
                    labelText.setText(StringIds.sop);
                }
            }
        }
    }

    /**
     * Fills progressText from the progress string, compared without regard to case. "completed"
     * shows the raw string as received, so "COMPLETED" is displayed in capitals. "inprogress" and
     * "notstarted" show localized text. Any other value shows raw with the not-started color, and
     * null or empty shows the not-started text.
     */
    private void bindProgress(Nugget nugget) {
        if (nugget == null) {
            return;
        }

        String progress = nugget.getProgress();

        if (progress != null && ! progress.isEmpty()) {

            if (progress.equalsIgnoreCase("completed")) {
                progressText.setTextColor(getContext().getResources().getColor(ColorIds.progressCompleted));
                progressText.setText(progress);
            } else if (progress.equalsIgnoreCase("inprogress")) {
                progressText.setTextColor(getContext().getResources().getColor(ColorIds.progressInProgress));
                progressText.setText(getContext().getString(StringIds.inProgress));
            } else if (progress.equalsIgnoreCase("notstarted")) {
                progressText.setTextColor(getContext().getResources().getColor(ColorIds.progressNotStarted));
                progressText.setText(getContext().getString(StringIds.notStarted));
            } else {
                progressText.setTextColor(getContext().getResources().getColor(ColorIds.progressNotStarted));
                progressText.setText(progress);
            }
        } else {
            progressText.setTextColor(getContext().getResources().getColor(ColorIds.progressNotStarted));
            progressText.setText(getContext().getString(StringIds.notStarted));
        }
    }

    /**
     * bind calls this before choosing a type method, so each type method only has to show its own
     * group.
     */
    private void hideTagGroups() {
        audioTags.setVisibility(View.GONE);
        quizTags.setVisibility(View.GONE);
        videoTags.setVisibility(View.GONE);
        imageTags.setVisibility(View.GONE);
    }

    /**
     * Repeats the thumbnail and header steps bind already ran; both calls write the same values
     * again. It then hides the optional views and sets the course label.
     */
    private void bindCourse(FeedListItem feedItem) {
        if (feedItem.getNugget() != null) {
            loadThumbnail(feedItem);
            bindHeader(feedItem);

            hideOptionalViews();

            if (incidentContainer != null) {
                incidentContainer.setVisibility(View.GONE);
            }

            if (sharedContainer != null) {
                sharedContainer.setVisibility(View.GONE);
            }

            if (labelText != null) {
                labelText.setVisibility(View.VISIBLE);
                labelText.setText(StringIds.courseLabel);
            }
        }
    }

    /**
     * Overrides bindHeader for forms by hiding author and date, and the banner is hidden again.
     * Only the title and the form label remain in the text area.
     */
    private void bindForms(FeedListItem feedItem) {
        if (feedItem.getNugget() != null) {
            loadThumbnail(feedItem);

            hideOptionalViews();

            if (incidentContainer != null) {
                incidentContainer.setVisibility(View.GONE);
            }

            if (sharedContainer != null) {
                sharedContainer.setVisibility(View.GONE);
            }

            titleText.setText(feedItem.getNugget().getName());
            // Long names are cut at the end with an ellipsis instead of wrapping past the layout's
            // line limit.
            titleText.setEllipsize(TextUtils.TruncateAt.END);

            authorText.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);

            if (labelText != null) {
                labelText.setVisibility(View.VISIBLE);
                labelText.setText(StringIds.formLabel);
            }

            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared header for every type, run by bind before the type method. It hides the banner, shows
     * author, date and icon, and writes title, author name and a relative creation date that type
     * methods may overwrite.
     */
    private void bindHeader(FeedListItem feedItem) {
        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
        }

        authorText.setVisibility(View.VISIBLE);
        dateText.setVisibility(View.VISIBLE);
        typeIcon.setVisibility(View.VISIBLE);

        titleText.setText(feedItem.getNugget().getName());

        titleText.setEllipsize(TextUtils.TruncateAt.END);

        // String.format writes a null first or last name as the word "null".
        authorText.setText(String.format("%s %s", feedItem.getAuthor().getFirstName(), feedItem.getAuthor().getLastName()));

        dateText.setTextColor(getContext().getResources().getColor(ColorIds.dateText));

        // created yesterday when one day later is today
        if (DateUtils.isToday(feedItem.getNugget().getCreatedAt() + (1 * 24 * 60 * 60 * 1000))) {
            dateText.setText(StringIds.yesterday);
        } else if (DateUtils.isToday(feedItem.getNugget().getCreatedAt())) {
            // Items from today show the clock time with an AM/PM marker, and older items show day
            // number and short month name.
            dateText.setText(DateTimeUtils.formatWithPattern(feedItem.getNugget().getCreatedAt(), "h:mm a"));
        } else {
            dateText.setText(DateTimeUtils.formatWithPattern(feedItem.getNugget().getCreatedAt(), "d-MMM"));
        }
    }

    /**
     * Serves all four "incident-*" types the same way. It shows the incident block, hides tags and
     * banner, and rewrites the title, author and date with its own rules. These values replace
     * what bindHeader wrote.
     */
    private void bindIncident(FeedListItem feedItem) {
        if (! expanded) {
            thumbnail.setVisibility(View.GONE);
        }

        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
        }

        if (tagsContainer != null) {
            tagsContainer.setVisibility(View.GONE);
        }

        incidentContainer.setVisibility(View.VISIBLE);
        sharedContainer.setVisibility(View.GONE);
        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#C74B56"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icIncident);

        this.feedItem = feedItem;

        // Typefaces come from TypefaceProvider. Any exception here is swallowed so that a failed
        // font load leaves the default font in place and the rest of the bind still runs.
        try {
            authorText.setTypeface(TypefaceProvider.getInstance().getTextTypeface(getContext()));
            titleText.setTypeface(TypefaceProvider.getInstance().getTitleTypeface(getContext()));
            dateText.setTypeface(TypefaceProvider.getInstance().getTextTypeface(getContext()));
        } catch (Exception ignored) {}

        titleText.setTextColor(Color.parseColor("#333333"));
        titleText.setText(feedItem.getNugget().getName());

        titleText.setEllipsize(TextUtils.TruncateAt.END);

        // Only a null first name selects the default author text. A present first name is joined
        // with the last name as is.
        if (feedItem.getAuthor().getFirstName() != null) {
            authorText.setText(String.format("%s %s", feedItem.getAuthor().getFirstName(), feedItem.getAuthor().getLastName()));
        } else {
            authorText.setText(StringIds.defaultAuthor);
        }


        // A creation time of zero or less hides the date but keeps its space through INVISIBLE, so
        // the header layout does not shift.
        if (feedItem.getNugget().getCreatedAt() > 0) {
            dateText.setVisibility(View.VISIBLE);
            if (DateUtils.isToday(feedItem.getNugget().getCreatedAt() + (1 * 24 * 60 * 60 * 1000))) {
                dateText.setText(StringIds.yesterday);
            } else if (DateUtils.isToday(feedItem.getNugget().getCreatedAt())) {
                dateText.setText(DateTimeUtils.formatWithPattern(feedItem.getNugget().getCreatedAt(), "h:mm a"));
            } else {
                dateText.setText(DateTimeUtils.formatWithPattern(feedItem.getNugget().getCreatedAt(), "d-MMM"));
            }
        } else {
            dateText.setVisibility(View.INVISIBLE);
        }

        if (feedItem.getNugget().getIncidentType() != null && !feedItem.getNugget().getIncidentType().isEmpty()) {
            incidentTypeText.setVisibility(View.VISIBLE);
            incidentTypeText.setText(feedItem.getNugget().getIncidentType());
        } else {
            incidentTypeText.setVisibility(View.GONE);
        }

        // Status is matched against OPEN and CLOSED without regard to case. Any other value, or
        // null, hides the status text.
        if (feedItem.getNugget().getStatus() != null ) {
            statusText.setVisibility(View.VISIBLE);
            if (feedItem.getNugget().getStatus().equalsIgnoreCase("OPEN")) {
                statusText.setText(StringIds.statusOpen);
                statusText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.statusOpen));
            } else if (feedItem.getNugget().getStatus().equalsIgnoreCase("CLOSED")) {
                statusText.setText(StringIds.statusClosed);
                statusText.setTextColor(ContextCompat.getColor(getContext(), ColorIds.statusClosed));
            } else {
                statusText.setVisibility(View.GONE);
            }
        } else {
            statusText.setVisibility(View.GONE);
        }

        if (feedItem.getNugget() != null ) {
            // A null or empty severity hides both the text and the bar.
            if (feedItem.getNugget().getSeverity() == null || feedItem.getNugget().getSeverity().isEmpty()) {
                severityText.setVisibility(View.GONE);
                severityBar.setVisibility(View.GONE);
            } else {
                severityText.setVisibility(View.VISIBLE);
                severityBar.setVisibility(View.VISIBLE);
                // The color string must be in a form Color.parseColor accepts, such as "#RRGGBB"
                // or "#AARRGGBB", or the call throws IllegalArgumentException. A null or empty
                // color falls back to red for both the bar and the text.
                if (feedItem.getNugget().getSeverityColor() != null && ! feedItem.getNugget().getSeverityColor().isEmpty()) {
                    severityBar.setBackgroundColor(Color.parseColor(feedItem.getNugget().getSeverityColor()));
                    severityText.setTextColor(Color.parseColor(feedItem.getNugget().getSeverityColor()));
                    severityText.setText(feedItem.getNugget().getSeverity());
                } else {
                    severityBar.setBackgroundColor(Color.RED);
                    severityText.setTextColor(Color.RED);
                    severityText.setText(feedItem.getNugget().getSeverity());
                }
            }
        }

        // In expanded mode the incident type is repeated in extraText with a "Type: " prefix, and
        // the incident label is shown.
        if (expanded) {
            if (feedItem.getNugget() != null && feedItem.getNugget().getIncidentType() != null && !feedItem.getNugget().getIncidentType().isEmpty()) {
                extraText.setVisibility(View.VISIBLE);
                extraText.setText("Type: " + feedItem.getNugget().getIncidentType());
            } else {
                extraText.setVisibility(View.GONE);
            }


            if (labelText != null) {
                labelText.setVisibility(View.VISIBLE);
                labelText.setText(StringIds.incidentLabel);
            }
        }
    }

    /**
     * Uses the audio tag group and the audio accent color with the playlist icon. Unlike the other
     * media types, it also hides the tag container when the tag list is null. It has no expanded
     * branch, so the banner stays hidden by bindHeader.
     */
    private void bindPlaylist(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                audioTags.setVisibility(View.VISIBLE);
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                imageTags.setTags(list);
                videoTags.setTags(list);
                quizTags.setTags(list);
                audioTags.setTags(feedItem.getNugget().getTags());
            }
        } else {
            tagsContainer.setVisibility(View.GONE);
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#13a0f1"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icPlaylist);
    }

    /**
     * The quiz has its own accent color and tag group and shows no banner. In expanded mode, the
     * classification picks quiz-specific label strings for "general" and "training" and the shared
     * string for "sop".
     */
    private void bindQuiz(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                quizTags.setVisibility(View.VISIBLE);
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                imageTags.setTags(list);
                videoTags.setTags(list);
                quizTags.setTags(list);
                quizTags.setTags(feedItem.getNugget().getTags());
            }
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#fce105"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icQuiz);

        if (expanded) {
            if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("general")) {
                labelText.setText(StringIds.quizGeneral);
            } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("training")) {
                labelText.setText(StringIds.quizTraining);
            } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("sop")) {
                labelText.setText(StringIds.sop);
            }
        }
    }

    /**
     * Binds "image-text": image accent, icon and tag group. When expanded, it adds the image
     * banner and ribbon and the classification label.
     */
    private void bindImageText(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                imageTags.setVisibility(View.VISIBLE);
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                imageTags.setTags(list);
                videoTags.setTags(list);
                quizTags.setTags(list);
                imageTags.setTags(feedItem.getNugget().getTags());
            }
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#7352ff"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icImageText);

        if (expanded) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            if (bannerImage != null) {
                bannerImage.setBackground(getContext().getResources().getDrawable(DrawableIds.bgImageBanner));
            }

            if (ribbonText != null) {
                ribbonText.setTextColor(getContext().getResources().getColor(ColorIds.imageRibbon));
                ribbonText.setText(StringIds.imageRibbon);
            }

            if (labelText != null) {
                if (feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("general")) {
                    labelText.setText(StringIds.general);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("training")) {
                    labelText.setText(StringIds.training);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("sop")) {
                    labelText.setText(StringIds.sop);
                }
            }
        }
    }

    /**
     * Serves "text-only" and "banner-image". It reuses the image accent, icon and tag group, while
     * the expanded banner and ribbon use the text resources.
     */
    private void bindTextOnly(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                imageTags.setVisibility(View.VISIBLE);
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                imageTags.setTags(list);
                videoTags.setTags(list);
                quizTags.setTags(list);
                imageTags.setTags(feedItem.getNugget().getTags());
            }
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#7352ff"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icImageText);

        if (expanded) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            if (bannerImage != null) {
                bannerImage.setBackground(getContext().getResources().getDrawable(DrawableIds.bgTextBanner));
            }

            if (ribbonText != null) {
                ribbonText.setTextColor(getContext().getResources().getColor(ColorIds.textRibbon));
                ribbonText.setText(StringIds.textRibbon);
            }

            if (labelText != null) {
                if (feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("general")) {
                    labelText.setText(StringIds.general);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("training")) {
                    labelText.setText(StringIds.training);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("sop")) {
                    labelText.setText(StringIds.sop);
                }
            }
        }
    }

    /**
     * Tries each source in order: mini thumbnail, full thumbnail, the default from
     * PreferenceLookup for this type and classification, and finally the placeholder. Both
     * branches follow the same order. Each load sits in its own try, so a failure only prints the
     * stack trace and the view keeps whatever it showed before.
     */
    private void loadThumbnail(FeedListItem feedItem) {
        if (feedItem.getNugget().getType().equalsIgnoreCase("image-text")) {
            if (feedItem.getNugget().getMiniThumbnail() != null && !feedItem.getNugget().getMiniThumbnail().isEmpty()) {
                try {
                    ImageLoaderUtils.loadImage(thumbnail, feedItem.getNugget().getMiniThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (feedItem.getNugget().getThumbnail() != null && !feedItem.getNugget().getThumbnail().equals("")) {
                try {
                    ImageLoaderUtils.loadImage(thumbnail, feedItem.getNugget().getThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (PreferenceLookup.getDefaultThumbnail(getContext(), feedItem.getNugget().getType(), feedItem.getNugget().getClassificationType()) == null) {
                try {
                    ImageLoaderUtils.loadPlaceholder(thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The preference lookup runs a second time here because the value tested on the
                // previous branch was not kept.
                String defaultThumbnail = PreferenceLookup.getDefaultThumbnail(getContext(), feedItem.getNugget().getType(), feedItem.getNugget().getClassificationType());
                try {
                    ImageLoaderUtils.loadImage(thumbnail, defaultThumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (feedItem.getNugget().getMiniThumbnail() != null && !feedItem.getNugget().getMiniThumbnail().isEmpty()) {
                try {
                    ImageLoaderUtils.loadImage(thumbnail, feedItem.getNugget().getMiniThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (feedItem.getNugget().getThumbnail() != null && !feedItem.getNugget().getThumbnail().equals("")) {
                try {
                    ImageLoaderUtils.loadImage(thumbnail, feedItem.getNugget().getThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (PreferenceLookup.getDefaultThumbnail(getContext(), feedItem.getNugget().getType(), feedItem.getNugget().getClassificationType()) == null) {
                try {
                    ImageLoaderUtils.loadPlaceholder(thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String defaultThumbnail = PreferenceLookup.getDefaultThumbnail(getContext(), feedItem.getNugget().getType(), feedItem.getNugget().getClassificationType());
                try {
                    ImageLoaderUtils.loadImage(thumbnail, defaultThumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Binds "video-only": video accent, icon, tag group and, in expanded mode, the video banner,
     * ribbon and classification label.
     */
    private void bindVideo(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                videoTags.setVisibility(View.VISIBLE);
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                quizTags.setTags(list);
                videoTags.setTags(list);
                imageTags.setTags(list);
                videoTags.setTags(feedItem.getNugget().getTags());
            }
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#51e78f"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icVideo);

        if (expanded) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            if (bannerImage != null) {
                bannerImage.setBackground(getContext().getResources().getDrawable(DrawableIds.bgVideoBanner));
            }

            if (ribbonText != null) {
                ribbonText.setTextColor(getContext().getResources().getColor(ColorIds.videoRibbon));
                ribbonText.setText(StringIds.videoRibbon);
            }

            if (labelText != null) {
                if (feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("general")) {
                    labelText.setText(StringIds.general);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("training")) {
                    labelText.setText(StringIds.training);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("sop")) {
                    labelText.setText(StringIds.sop);
                }
            }
        }
    }

    /**
     * Styles YouTube items exactly like videos. The difference is that this method makes the label
     * visible before it chooses the classification text.
     */
    private void bindYoutube(FeedListItem feedItem) {
        thumbnail.setVisibility(View.VISIBLE);
        incidentContainer.setVisibility(View.GONE);

        sharedContainer.setVisibility(View.GONE);
        hideOptionalViews();

        if (feedItem.getNugget().getTags() != null) {
            if (feedItem.getNugget().getTags().size() == 0) {
                tagsContainer.setVisibility(View.GONE);
            } else {
                tagsContainer.setVisibility(View.VISIBLE);
                ArrayList<String> list = new ArrayList<>();
                audioTags.setTags(list);
                quizTags.setTags(list);
                videoTags.setTags(list);
                imageTags.setTags(list);
                // The video group is made visible only after all groups are cleared. The order of
                // these calls has no effect, because the empty lists are set before the real tags.
                videoTags.setVisibility(View.VISIBLE);
                videoTags.setTags(feedItem.getNugget().getTags());
            }
        }

        cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
        accentBar.setBackgroundColor(Color.parseColor("#51e78f"));
        final float width = UIUtils.dp2px(getContext().getResources(), 3);
        accentBar.getLayoutParams().width = (int) width;
        typeIcon.setImageResource(DrawableIds.icVideo);

        if (expanded) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            if (bannerImage != null) {
                bannerImage.setBackground(getContext().getResources().getDrawable(DrawableIds.bgVideoBanner));
            }

            if (ribbonText != null) {
                ribbonText.setTextColor(getContext().getResources().getColor(ColorIds.videoRibbon));
                ribbonText.setText(StringIds.videoRibbon);
            }

            if (labelText != null) {
                labelText.setVisibility(View.VISIBLE);

                if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("general")) {
                    labelText.setText(StringIds.general);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("training")) {
                    labelText.setText(StringIds.training);
                } else if (labelText != null && feedItem.getNugget() != null && feedItem.getNugget().getClassificationType().equals("sop")) {
                    labelText.setText(StringIds.sop);
                }
            }
        }

    }

    /**
     * Entry point for each bind. Callback and item are stored first so that clicks made after this
     * call report this item.
     */
    public void bind(FeedListItem feedItem, FeedListCallbacks.FeedsClickCallback listener) {
        this.listener = listener;
        this.feedItem = feedItem;

        if (expanded && feedItem != null && feedItem.getNugget() != null) {

            // In expanded mode a positive share time overwrites createdAt on the model object
            // itself. The header then shows when the item was shared, and the change stays on the
            // item for later binds and other readers.
            if (feedItem.getNugget().getSharedAt() > 0) {
                feedItem.getNugget().setCreatedAt(feedItem.getNugget().getSharedAt());
            }

        }

        // Thumbnail and header run for every type before the type method, and the type method may
        // then override header fields. Forms hide author and date, and incidents rewrite title,
        // author and date.
        loadThumbnail(feedItem);
        bindHeader(feedItem);
        hideTagGroups();

        // items without a type fall back to their classification
        String type = feedItem.getNugget().getType();
        // Only an empty type is replaced, and only by "course", "form" or "forms". The switch
        // sends both "form" and "forms" to bindForms.
        if ( (type.isEmpty() && feedItem.getNugget().getClassificationType().equals("course"))
                || (type.isEmpty() && feedItem.getNugget().getClassificationType().equals("form"))
                || (type.isEmpty() && feedItem.getNugget().getClassificationType().equals("forms")) ) {
            type = feedItem.getNugget().getClassificationType();
        }

        // String switch uses equals, so types must match exactly, case included. A type matching
        // no case keeps only the shared thumbnail and header, with all tag groups hidden.
        switch (type) {
            case "video-only":
                bindVideo(feedItem);
                break;

            case "image-text":
                bindImageText(feedItem);
                break;

            case "text-only":
            case "banner-image":
                bindTextOnly(feedItem);
                break;

            case "audio-only":
                bindAudio(feedItem);
                break;

            case "youtube":
                bindYoutube(feedItem);
                break;

            case "quiz":
                bindQuiz(feedItem);
                break;

            case "tasklist":
                bindTasklist(feedItem, false);
                break;
            case "tasklist_shared":
                bindTasklist(feedItem, false);
                break;
            case "image-audio":
                bindImageAudio(feedItem);
                break;
            case "incident-video-only":
            case "incident-image-text":
            case "incident-text-only":
            case "incident-audio-only":
                bindIncident(feedItem);
                break;
            case "playlist":
                bindPlaylist(feedItem);
                break;
            case "shared_task":
                bindTasklist(feedItem, true);
                break;
            case "course":
                bindCourse(feedItem);
                break;
            case "form":
            case "forms":
                bindForms(feedItem);
                break;
        }
    }

    /**
     * Dispatches by view id, so the more button and the card body reach different callbacks. Both
     * pass the stored item and the holder's current adapter position.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            if (view.getId() == ResourceIds.moreButton) {
                listener.onMoreClicked(feedItem, getAdapterPosition());
            } else if (view.getId() == ResourceIds.cardView) {
                listener.onItemClicked(feedItem, getAdapterPosition());
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only long presses on the card body are forwarded, and the press is consumed even when no
        // listener is set.
        if (listener != null) {
            if (view.getId() == ResourceIds.cardView) {
                listener.onItemLongClicked(feedItem, getAdapterPosition());
            }
        }
        // Returning true consumes the long press, so the card's normal click handling does not
        // run afterwards.
        return true;
    }

}
