/*
 * Turns one feed entry and its nugget into the visible state of a feed list row, and reports taps
 * on the row and its more button to the adapter's listener. The constructor caches the row's child
 * views, hides the tag groups and attaches the click listeners. Subclasses supply the current Feed
 * and the listener, and call bind whenever a row is shown. The adapter sets the two mode flags
 * beforehand, and those flags shape the fonts, the date source, the thumbnail size, the agree
 * status and the analytics category.
 */
package app.feed.holders;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.AnalyticsHelper;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.PreferenceLookup;
import com.renrirel.knownuggetssdk.utils.TypefaceProvider;
import com.renrirel.knownuggetssdk.utils.UIUtils;

import adapters2.FeedAdapter;

import me.gujun.android.taggroup.TagGroup;

/**
 * Subclasses must return the row's Feed from getFeed and the adapter callback from getListener,
 * because the click handlers and bind read both lazily each time they run.
 */
public abstract class FeedItemViewHolder extends RecyclerView.ViewHolder
{

    // Base view references
    protected View accentBar;
     /**
      * May be absent from some row layouts, so bind null-checks it before touching it, just as it
      * does for pinnedCard, agreeCard, agreeStatus, pdfIcon and agreedIcon.
      */
     protected View  divider;
    protected TextView title;
    protected TextView author;
    protected TextView date;
    protected SimpleDraweeView thumbnail;
    protected ImageView moreButton;

    protected TextView subtitle;


    private CardView pinnedCard;
    private CardView agreeCard;
    protected TextView agreeStatus;

    protected ImageView pinIcon;

    protected ImageView pdfIcon;

    protected ImageView agreedIcon;

    protected TextView statusText;
    protected TextView pinnedLabel;

    // Container references
    protected RelativeLayout contentLayout;

    private RelativeLayout headerLayout;
    protected LinearLayout tagsContainer;
    protected ImageView readIndicator;

    // Tag groups
    protected TagGroup tagGroupPrimary;
    protected TagGroup tagGroupSecondary;
    protected TagGroup tagGroupThird;
    protected TagGroup tagGroupFourth;

    private Context context;

    /**
     * Set through setPinnedMode before bind runs; it selects the pinned styling, thumbnail size,
     * PDF and agree indicators, and the pinned analytics category.
     */
    protected boolean pinnedMode = false;

    /**
     * Set through setNormalMode; in bind it overrides title styling and takes the displayed date
     * from the pinned time rather than the creation time.
     */
    protected boolean normalMode = false;

    private boolean highlighted = false;

    /**
     * Constructor for base FeedItemViewHolder
     *
     * @param itemView The view that represents the feed item
     */
    public FeedItemViewHolder(View itemView)
    {
        // The Context is cached from the inflated view so bind and the click handlers can resolve
        // colours, fonts and preferences without holding any other reference.
        super(itemView);
        context = itemView.getContext();


        // Set click listeners for the entire view
        setClickListeners(itemView);


        // Bind basic views
        bindViews(itemView);
    }

    /**
     * Bind common views found in all feed item types
     */
    private void bindViews(View itemView)
    {
        // Common views
        accentBar = itemView.findViewById(ResourceIds.accentBar);
        // Views not present in a given layout come back as null here; only the ones null-checked
        // later may safely be missing.
        divider=itemView.findViewById(ResourceIds.divider);
        pinnedCard=itemView.findViewById(ResourceIds.pinnedCard);
        agreeCard=itemView.findViewById(ResourceIds.agreeCard);
        title = itemView.findViewById(ResourceIds.title);
        author = itemView.findViewById(ResourceIds.author);
        thumbnail = itemView.findViewById(ResourceIds.thumbnail);
        date = itemView.findViewById(ResourceIds.date);
        headerLayout= itemView.findViewById(ResourceIds.headerLayout);
        readIndicator = itemView.findViewById(ResourceIds.readIndicator);
        agreeStatus=itemView.findViewById(ResourceIds.agreeStatus);
        contentLayout = itemView.findViewById(ResourceIds.contentLayout);
        tagsContainer = itemView.findViewById(ResourceIds.tagsContainer);
        // Every tag group and moreButton are used without null checks right after this, so each
        // row layout must contain them or construction fails.
        tagGroupPrimary = itemView.findViewById(ResourceIds.tagGroupPrimary);
        tagGroupThird = itemView.findViewById(ResourceIds.tagGroupThird);
        tagGroupFourth = itemView.findViewById(ResourceIds.tagGroupFourth);
        tagGroupSecondary = itemView.findViewById(ResourceIds.tagGroupSecondary);
        moreButton = itemView.findViewById(ResourceIds.moreButton);
        subtitle=itemView.findViewById(ResourceIds.subtitle);
        pinIcon=itemView.findViewById(ResourceIds.pinIcon);
        pdfIcon=itemView.findViewById(ResourceIds.pdfIcon);
        agreedIcon=itemView.findViewById(ResourceIds.agreedIcon);
        statusText = itemView.findViewById(ResourceIds.statusText);
        pinnedLabel = itemView.findViewById(ResourceIds.pinnedLabel);


        // Hide tag groups initially
        hideTagGroups();

        // Set default listener for more button
        setMoreButtonListener();
    }

    /**
     * Set click listeners for the view
     */
    private void setClickListeners(View itemView)
    {
        // The handler reads getFeed and getAdapterPosition at tap time, not at construction, so it
        // always reports the item currently bound to this recycled holder; the position can be
        // RecyclerView.NO_POSITION while the item is being removed.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics are sent only when a listener exists, so a holder without a listener
                // produces neither a callback nor an event.
                if (getListener() != null) {
                    // Notify listener about the click
                    getListener().onFeedItemClicked(getFeed(), getAdapterPosition());


                    // feed item click event
                    if(getFeed()!=null && getFeed().getNugget()!=null) {
                        // pinnedMode is tested first, so if both flags are true the event is
                        // logged with the pinned category; with neither flag set nothing is
                        // logged.
                        if(pinnedMode) {
                            //SuperHomePinnedNuggets
                            Bundle bundle=new Bundle();
                            bundle.putString("nugget_type",getFeed().getNugget().getType());
                            bundle.putString("nugget_name",getFeed().getNugget().getName());
                            bundle.putString("classification_type",getFeed().getNugget().getClassificationType());
                            bundle.putString("nugget_id",getFeed().getNugget().getKey());
                            // The category string is the only field that differs between the two
                            // events, so the two modes can be told apart in the analytics data.
                            bundle.putString("category", "SuperHomePinnedNugget");
                            AnalyticsHelper.logSelectContent(getContext(), bundle);

                        }else if(normalMode) {
                            //SuperHomeNugget
                            Bundle bundle=new Bundle();
                            bundle.putString("nugget_type",getFeed().getNugget().getType());
                            bundle.putString("nugget_name",getFeed().getNugget().getName());
                            bundle.putString("classification_type",getFeed().getNugget().getClassificationType());
                            bundle.putString("nugget_id",getFeed().getNugget().getKey());
                            bundle.putString("category", "SuperHomeNormalNugget");
                            AnalyticsHelper.logSelectContent(getContext(), bundle);

                        }
                    }
                }
            }
        });

        // A long press is forwarded with the same feed and position as a tap.
        itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (getListener() != null)
                {
                    // Notify listener about the long click
                    getListener().onLongClicked(getFeed(), getAdapterPosition());
                }
                // Returning false leaves the long press unconsumed, so the framework may still
                // deliver a normal click to the handler above when the finger lifts.
                return false;
            }
        });
    }

    /**
     * Set listener for the more button
     */
    private void setMoreButtonListener() {
        // This must run after bindViews has assigned moreButton, since it is called on the field
        // directly.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button reports to its own listener method and does not trigger the row
                // click or its analytics.
                if (getListener() != null) {
                    getListener().onMoreButtonClicked(getFeed(), getAdapterPosition());
                }
            }
        });
    }

    /**
     * Hide all tag group views
     */
    private void hideTagGroups() {
        // Tag groups start hidden; this class never shows them again, so only code outside it can
        // make them visible.
        tagGroupPrimary.setVisibility(View.GONE);
        tagGroupThird.setVisibility(View.GONE);
        tagGroupFourth.setVisibility(View.GONE);
        tagGroupSecondary.setVisibility(View.GONE);
    }

    /**
     * Get the feed data for this view holder
     *
     * @return The feed object
     */
    protected abstract Feed getFeed();

    /**
     * Update the accent bar and the read indicator icon for the read state
     */
    protected void applyReadState(int unreadIconResId, String unreadColor)
    {
        // Reads the read flag from the current feed, so getFeed must be non-null whenever this is
        // called.
        boolean isRead = getFeed().isRead();
        if (isRead) {
            // Read items get a 3 dp accent bar in the read colour, while unread items below get a
            // 6 dp bar in the unread colour; both branches set the same indicator icon.
            float width = UIUtils.dp2px(getContext().getResources(), 3);
            accentBar.setBackgroundColor(getContext().getResources().getColor(ColorIds.readAccentColor));
            accentBar.getLayoutParams().width = (int) width;
            readIndicator.setImageResource(unreadIconResId);
        } else {
            float width = UIUtils.dp2px(getContext().getResources(), 6);
            accentBar.setBackgroundColor(getContext().getResources().getColor(ColorIds.unreadAccentColor));
            accentBar.getLayoutParams().width = (int) width;
            readIndicator.setImageResource(unreadIconResId);
        }
    }

    /**
     * Bind common data to views
     *
     * @param dateFromTimeline Whether the date shown comes from the pinned time
     */
    protected void bind(boolean dateFromTimeline)
    {
        // When the feed or its nugget is null the whole method does nothing, so the recycled views
        // keep whatever a previous bind left in them.
        if(getFeed()!=null && getFeed().getNugget()!=null) {

            // A positive pinned timestamp marks the item as pinned, and pinned items have no more
            // button.
            if(getFeed().getPinnedAt()>0) {
                moreButton.setVisibility(View.GONE);
            }else {
                moreButton.setVisibility(View.VISIBLE);
            }


            // The read branch sets regular fonts at 15 sp, and the unread branch sets bold fonts
            // at 16 sp; when dateFromTimeline is true the typeface, colour and size steps are
            // skipped.
            if(getFeed().isRead()) {
                if(!dateFromTimeline) {
                    author.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                    title.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));

                    // In either mode the date typeface is left alone here, because later steps set
                    // it.
                    if(!normalMode && !pinnedMode)   {
                        date.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                    }

                    //Normal Fonts
                    title.setTextColor(ContextCompat.getColor(getContext(), ColorIds.readTitleColor));
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                }


                // Read pinned rows hide the divider and flatten the card, and unread pinned rows
                // show the divider and raise it, which makes unread pinned items stand out.
                if(pinnedMode && !normalMode) {
                    if (divider!=null) {
                        divider.setVisibility(View.GONE);
                    }
                    if(pinnedCard!=null) {
                        // The elevation is divided by screen density; here 0 stays 0, and in the
                        // unread branch 25 at a density of 2.0 gives 12.5.
                        float elevation = 0;
                        float density = getContext().getResources().getDisplayMetrics().density;
                        float currentElevation = elevation/density;
                        pinnedCard.setElevation(currentElevation);  }

                }
            }else {

                if(!dateFromTimeline) {
                    author.setTypeface(TypefaceProvider.getInstance().getBold(getContext()));
                    title.setTypeface(TypefaceProvider.getInstance().getBold(getContext()));

                    // With a mode set, an unread row still gets a regular date font, while a plain
                    // unread row gets a bold one.
                    if(!normalMode && !pinnedMode)  {
                        date.setTypeface(TypefaceProvider.getInstance().getBold(getContext()));
                    }else {
                        date.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                    }

                    //Bold FOnts
                    title.setTextColor(ContextCompat.getColor(getContext(), ColorIds.unreadTitleColor));
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                }
                if(pinnedMode && !normalMode) {
                    if (divider!=null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if(pinnedCard!=null) {
                        // Same calculation as the read branch: at a density of 3.0 this gives
                        // about 8.33 for the card elevation.
                        float elevation = 25;
                        float density = getContext().getResources().getDisplayMetrics().density;
                        float currentElevation = elevation/density;
                        pinnedCard.setElevation(currentElevation);  }

                    // Undoes the bold author font set a few lines above, so pinned rows keep a
                    // regular author even when unread.
                    if (author != null)
                        author.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));

                }



            }

            // Runs after the read and unread branches, so in normal mode the title is always bold
            // at 16 sp whatever the read state, and the title colour depends only on the
            // highlighted flag.
            if(normalMode) {
                title.setTypeface(TypefaceProvider.getInstance().getBold(getContext()));
                date.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                if(highlighted) {
                    title.setTextColor(ContextCompat.getColor(getContext(), ColorIds.highlightedTitleColor));
                }else {
                    title.setTextColor(ContextCompat.getColor(getContext(), ColorIds.unreadTitleColor));
                }


            }

            // Both modes give the author a regular font in a fixed grey, overriding the colour and
            // font chosen by read state.
            if(normalMode || pinnedMode) {
                author.setTypeface(TypefaceProvider.getInstance().getRegular(getContext()));
                // Parsed on every bind.
                author.setTextColor(Color.parseColor("#9D9FAD"));
            }


            // The agree label and card follow the nugget's agreement requirement; pinned mode may
            // change the label text further down.
            if(getFeed().getNugget().isShouldAgree()) {
                if (agreeStatus!=null) agreeStatus.setVisibility(View.VISIBLE);
                if (agreeCard!=null) agreeCard.setVisibility(View.VISIBLE);
            }else {
                if (agreeStatus!=null) agreeStatus.setVisibility(View.GONE);
                if (agreeCard!=null) agreeCard.setVisibility(View.GONE);
            }


            // Set title
            title.setText(getFeed().getNugget().getName());
            title.setEllipsize(TextUtils.TruncateAt.END);


            // With a first name present, the name is formatted as first name, a space, then last
            // name; without a feed author or first name, the default author string resource is
            // used.
            if (getFeed().getAuthor()!=null && getFeed().getAuthor().getFirstName()!=null) {
                author.setText(String.format("%s %s", getFeed().getAuthor().getFirstName(), getFeed().getAuthor().getLastName()));
            } else {
                author.setText(ResourceIds3.defaultAuthorName);
            }


            // Task list nuggets, matched without regard to case, take their date from the nugget's
            // creation time, or from the pinned time when dateFromTimeline is set, and skip the
            // mode-specific date rules below.
            if (getFeed().getNugget().getType().equalsIgnoreCase("tasklist") || getFeed().getNugget().getType().equalsIgnoreCase("tasklist_shared")) {
                if (getFeed().getNugget() != null) {
                    title.setText(getFeed().getNugget().getName());
                }
                if (!dateFromTimeline) {
                    date.setText(DateTimeUtils.formatDayMonthShort(getFeed().getNugget().getCreatedAt()));
                } else {
                    date.setText(DateTimeUtils.formatTodayTime(getFeed().getPinnedAt()));
                }
            } else {


                // For other types, this first date text is final only when neither mode is set,
                // because both mode branches below overwrite it.
                if(!dateFromTimeline) {

                    // Adding one day and testing for today detects yesterday: a creation time of
                    // 09:00 yesterday plus 24 hours is 09:00 today, so the row shows the yesterday
                    // string; this test must come before the plain today test.
                    if (DateUtils.isToday(getFeed().getCreatedAt()+DateUtils.DAY_IN_MILLIS)) {
                        date.setText(ResourceIds3.yesterday);
                    } else if (DateUtils.isToday(getFeed().getCreatedAt())) {
                        date.setText(DateTimeUtils.formatWithPattern(getFeed().getCreatedAt(), "h:mm a"));
                    } else {
                        date.setText(DateTimeUtils.formatWithPattern(getFeed().getCreatedAt(), "d-MMM"));
                    }
                }else {
                    date.setText(DateTimeUtils.formatDayMonthTime(getFeed().getPinnedAt()));
                }


                // Normal mode applies the same yesterday, today and older rules to the pinned time
                // instead of the creation time, showing an hour like 3:45 PM for today and a
                // day-month like 5-Mar for older dates.
                if(normalMode && date!=null) {
                    if (DateUtils.isToday(getFeed().getPinnedAt()+DateUtils.DAY_IN_MILLIS)) {
                        date.setText(ResourceIds3.yesterday);
                    } else if (DateUtils.isToday(getFeed().getPinnedAt())) {
                        date.setText(DateTimeUtils.formatWithPattern(getFeed().getPinnedAt(), "h:mm a"));
                    } else {
                        date.setText(DateTimeUtils.formatWithPattern(getFeed().getPinnedAt(), "d-MMM"));
                    }
                }

                else if(pinnedMode && date!=null) {
                    // Pinned mode reuses the creation time with the same three-way rule, so it
                    // replaces the timeline date chosen above whenever dateFromTimeline was true.
                    if (DateUtils.isToday(getFeed().getCreatedAt()+DateUtils.DAY_IN_MILLIS)) {
                        date.setText(ResourceIds3.yesterday);
                    } else if (DateUtils.isToday(getFeed().getCreatedAt())) {
                        date.setText(DateTimeUtils.formatWithPattern(getFeed().getCreatedAt(), "h:mm a"));
                    } else {
                        date.setText(DateTimeUtils.formatWithPattern(getFeed().getCreatedAt(), "d-MMM"));
                    }
                }


            }


            // Image-based types, matched without regard to case, resize only in pinned mode, to
            // 112 by 84; other modes load the image without resizing.
            if (getFeed().getNugget().getType().equalsIgnoreCase("image-text") || getFeed().getNugget().getType().equalsIgnoreCase("image-audio")
                    || getFeed().getNugget().getType().equalsIgnoreCase("banner-image")
            ) {

                // Sources are tried in order: mini thumbnail, then full thumbnail, then a default
                // looked up by nugget type and classification, then a built-in drawable; the first
                // non-empty one wins.
                if(getFeed()!=null && getFeed().getNugget()!=null && getFeed().getNugget().getMiniThumbnail()!=null && !getFeed().getNugget().getMiniThumbnail().isEmpty()) {
                  if(pinnedMode) {
                      ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, getFeed().getNugget().getMiniThumbnail(),112,84);
                  }else {
                      ImageLoaderUtils.loadWithFallback(thumbnail, getFeed().getNugget().getMiniThumbnail());}
                }
                else if(getFeed()!=null && getFeed().getNugget()!=null && getFeed().getNugget().getThumbnail()!=null && !getFeed().getNugget().getThumbnail().equals("")) {
                    if(pinnedMode) {
                        ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, getFeed().getNugget().getThumbnail(),112,84);
                    }else {
                        ImageLoaderUtils.loadWithFallback(thumbnail, getFeed().getNugget().getThumbnail());}
                }
                else if (PreferenceLookup.getDefaultThumbnail(getContext(), getFeed().getNugget().getType(), getFeed().getNugget().getClassificationType()) != null) {
                    // The preference lookup runs twice, once for the null test and once for the
                    // load, and its default thumbnail is never resized in this branch.
                    ImageLoaderUtils.loadWithFallback(thumbnail, PreferenceLookup.getDefaultThumbnail(getContext(), getFeed().getNugget().getType(), getFeed().getNugget().getClassificationType()));
                }
                else
                {
                    ImageLoaderUtils.setDefaultDrawable(thumbnail);
                }


            } else {
                // Other types resize to 150 by 194 in normal mode and to 112 by 84 in pinned mode;
                // normal is checked first, so it wins when both flags are set.
                if (getFeed() != null && getFeed().getNugget() != null && getFeed().getNugget().getMiniThumbnail() != null && !getFeed().getNugget().getMiniThumbnail().isEmpty()) {
                    try {
                        if (normalMode) {
                            // Exceptions from loading are printed and swallowed, so a failed load
                            // leaves the thumbnail as it was instead of stopping the rest of bind.
                            ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, getFeed().getNugget().getMiniThumbnail(),150,194);
                        }else if (pinnedMode) {
                            ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, getFeed().getNugget().getMiniThumbnail(),112,84);
                        }else {
                            ImageLoaderUtils.loadWithFallback(thumbnail, getFeed().getNugget().getMiniThumbnail());}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (getFeed() != null && getFeed().getNugget() != null && getFeed().getNugget().getThumbnail() != null && !getFeed().getNugget().getThumbnail().equals("")) {
                    try {
                        if (normalMode) {
                            ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, getFeed().getNugget().getThumbnail(),150,194);
                        } else if (pinnedMode) {
                            ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, getFeed().getNugget().getThumbnail(),112,84);
                        } else {
                            ImageLoaderUtils.loadWithFallback(thumbnail, getFeed().getNugget().getThumbnail());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (PreferenceLookup.getDefaultThumbnail(getContext(), getFeed().getNugget().getType(), getFeed().getNugget().getClassificationType()) != null) {
                    // Unlike the branches above, this default-thumbnail load is not wrapped in a
                    // try block, so an exception here would escape bind.
                    if (normalMode) {
                        ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, PreferenceLookup.getDefaultThumbnail(getContext(), getFeed().getNugget().getType(), getFeed().getNugget().getClassificationType()),150,194);
                    } else if (pinnedMode) {
                        ImageLoaderUtils.loadWithFallbackAndResize(thumbnail, PreferenceLookup.getDefaultThumbnail(getContext(), getFeed().getNugget().getType(), getFeed().getNugget().getClassificationType()),112,84);
                    } else {
                        ImageLoaderUtils.loadWithFallback(thumbnail, PreferenceLookup.getDefaultThumbnail(getContext(), getFeed().getNugget().getType(), getFeed().getNugget().getClassificationType()));
                    }
                } else {
                    // The last fallback when no URL and no default thumbnail exist.
                    try {
                        ImageLoaderUtils.setDefaultDrawable(thumbnail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // A null tag list and an empty one both hide the tags container; only a non-empty list
            // shows it.
            if(getFeed().getNugget().getTags()!=null) {
                if(getFeed().getNugget().getTags().isEmpty()) {
                    tagsContainer.setVisibility(View.GONE);
                }else {
                    tagsContainer.setVisibility(View.VISIBLE);
                }
            }else {
                tagsContainer.setVisibility(View.GONE);
            }

            // The PDF icon and agreement details are only updated in pinned mode; in other modes
            // these views keep the state set by earlier code.
            if(pinnedMode) {
                if(getFeed().getNugget().getPdfAttachment()!=null && getFeed().getNugget().getPdfAttachment().size()>0) {
                    if (pdfIcon!=null) pdfIcon.setVisibility(View.VISIBLE);
                }else {
                    if (pdfIcon!=null) pdfIcon.setVisibility(View.GONE);
                }




                // A positive agreed timestamp counts as agreed: the label switches to the agreed
                // text and colour, and the card and icon are shown, even if the nugget did not
                // require agreement.
                if(getFeed().getFeedAgreedAt()>0) {
                    if(agreeStatus!=null) {agreeStatus.setText(ResourceIds3.agreedStatusText); agreeStatus.setTextColor(getContext().getResources().getColor(ColorIds.agreedStatusColor));}

                    if(agreedIcon!=null) {
                        if(agreeCard!=null) {agreeCard.setVisibility(View.VISIBLE);}
                        agreedIcon.setVisibility(View.VISIBLE);
                        agreedIcon.setBackground(getContext().getResources().getDrawable(DrawableIds.agreedIconBackground));
                    }
                }else {

                    // The pending text and colour are used only when both the label and the card
                    // exist; a label without a card gets the plain agree text and keeps its
                    // current colour.
                    if(agreeStatus!=null && agreeCard!=null) {agreeStatus.setText(ResourceIds3.pendingAgreeStatusText); agreeStatus.setTextColor(getContext().getResources().getColor(ColorIds.pendingAgreeStatusColor));}
                    else if(agreeStatus!=null){agreeStatus.setText(ResourceIds3.agreeStatusText);}

                    if(agreedIcon!=null) { agreedIcon.setVisibility(View.GONE);}
                }
            }



        }
    }

    /**
     * Get the context
     *
     * @return The context
     */
    protected Context getContext() {
        // Holds the Context taken from the item view in the constructor.
        return context;
    }


    /**
     * Takes effect only on the next bind or tap, since this only stores the flag.
     */
    public void setPinnedMode(boolean pinnedMode) {
        this.pinnedMode = pinnedMode;
    }

    /**
     * Get the listener for feed item events
     *
     * @return The listener
     */
    protected abstract FeedAdapter.FeedItemListener getListener();


    /**
     * Like setPinnedMode, this only stores the flag, which bind and the click handler read later.
     */
    public void setNormalMode(boolean normalMode) {
        this.normalMode = normalMode;
    }
}
