/*
 * Binds feed entries to list rows and filters them by free text. The constructor keeps the full
 * entry list, the offline-saved nugget ids read once from the local store, and an hours window
 * read from preferences. For each row, getView starts an asynchronous reception check and reuses
 * or inflates a ViewHolder. It then resets the row parts that some types change and styles the row
 * by read state, thumbnail source, like, bookmark and saved state, and a switch on the nugget
 * type. The filter builds a lowercase search text per entry from allItems and swaps the list that
 * getItem and getCount read, so the unfiltered list stays intact for the next query.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import bolts.Continuation;
import bolts.Task;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.ImageItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.modelClasses.Typefaces;
import com.renrirel.knownuggetssdk.utils.Config;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import com.renrirel.knownuggetssdk.utils.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.gujun.android.taggroup.TagGroup;

/**
 * Rows come from the items field, not from the list passed to ArrayAdapter, because getItem and
 * getCount are overridden. Filtering only reassigns that field and calls notifyDataSetChanged.
 */
public class FeedListAdapter extends ArrayAdapter implements Filterable {

    /**
     * The list currently shown. It starts as the constructor's list and is replaced by each filter
     * result: either a fresh list of matches, or allItems itself for an empty query.
     */
    private List items;
    /**
     * The unfiltered source that every search scans. No code here reassigns it after construction,
     * so clearing the query brings every entry back.
     */
    private List allItems;
    /**
     * Hours before a task deadline within which a tasklist row gets the due-soon style. It is read
     * once at construction and narrowed from long to int.
     */
    private int hoursWindow;
    /**
     * The empty list set here is replaced in the constructor by what the store returns. Nothing in
     * this adapter reloads it, so containsKey answers from that one read.
     */
    private List savedKeys = new ArrayList();

    /**
     * Local offline database helper, used in this adapter only to read the saved ids.
     */
    private OfflineDbHelper store;

    /**
     * Both items and allItems point at the same list object until the first filter result is
     * published. The saved-id read and the preference read run on the thread that builds the
     * adapter, before any row is bound.
     */
    public FeedListAdapter(Context context, int layoutResourceId, List items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.allItems = items;
        store = new OfflineDbHelper(context);
        savedKeys = store.getAllNuggetIds();
        // With no stored value, the default 6L becomes hoursWindow 6. getView turns that into a
        // due-soon span of 6 * 60 * 60 * 1000 = 21,600,000 ms.
        hoursWindow = PrefsStore.getLongPrefOrDefault(context, "Knownuggets", "task_deadline_buffer", 6L).intValue();
    }

    /**
     * Builds the tag part of the search text by prefixing every tag with a space, so [fire, drill]
     * yields " fire drill". The leading space keeps the first tag apart from the author's last
     * name it is appended to. A null or empty list yields an empty string, and each element
     * becomes text through StringBuilder.append(Object).
     */
    private String joinTags(List tags) {
        String tagString = "";
        if (tags != null && !tags.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (Object t : tags) {
                sb.append(" ").append(t);
            }
            tagString = sb.toString();
        }

        return tagString;
    }

    /**
     * Called on every bind of a row, so scrolling back to a row repeats the check.
     * Helper.isFeedReceived returns a bolts Task, and the reception event is recorded in its
     * continuation only when that task reports false. getView does not wait for the task, so the
     * row is drawn whether or not the check has finished.
     */
    private void recordFeedReception(final Context context, final Nugget nugget) {
        Helper.isFeedReceived(context, nugget).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // The result is cast and unboxed to boolean, so the task is expected to finish
                // with a Boolean value.
                boolean isMarkedDelivered = (boolean) task.getResult();
                if (!isMarkedDelivered) {
                    Helper.recordReceptionEventForFeed(context, nugget);
                }
                return null;
            }
        });
    }

    /**
     * Linear scan of savedKeys, calling each stored id's equals with the given key and stopping at
     * the first match. The cost grows with the number of saved ids and is paid for every row
     * bound.
     */
    private boolean containsKey(String key) {
        boolean found = false;

        for (Object keyFound : savedKeys) {
            if (keyFound.equals(key)) {
                found = true;
                break;
            }
        }

        return found;

    }

    /**
     * Reads from items, the filtered list, so positions line up with what getCount reports and not
     * with the list handed to ArrayAdapter.
     */
    @Override
    public FeedListItem getItem(int position) {
        return (FeedListItem) items.get(position);
    }

    /**
     * Size of the filtered list. After a search with no matches this is 0 and the list shows no
     * rows.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns a new Filter on each call. Android runs performFiltering off the main thread and
     * publishResults on it, so items is reassigned only on the main thread, while the background
     * search reads only allItems.
     */
    @Override
    public android.widget.Filter getFilter() {
        return new android.widget.Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results) {

                // Whether or not anything matched, items is replaced by the result list and the
                // list redraws. With zero matches the list becomes empty rather than keeping the
                // previous rows.
                if (results.count == 0) {
                    items = (ArrayList<FeedListItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    items = (ArrayList<FeedListItem>) results.values;
                    notifyDataSetChanged();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected android.widget.Filter.FilterResults performFiltering(CharSequence constraint) {

                // Matching is a case-insensitive substring test over one concatenated text per
                // entry. A null or empty query skips the scan entirely.
                FilterResults oReturn = new FilterResults();
                List<FeedListItem> results = new ArrayList<>();
                if (constraint != null && constraint.length() != 0) {

                    // Scans allItems rather than items, so each query starts from every entry and
                    // never narrows a previous result.
                    for (FeedListItem nugget : (List<FeedListItem>) allItems) {

                        String fullData = "";

                        // Example: for name Safety, notes Wear gloves, author A B and tags [fire,
                        // drill], the text becomes "safety wear gloves a b fire drill" after
                        // lowercasing. The query "B FIRE" then matches, because it spans the last
                        // name and the first tag.
                        fullData = nugget.getNugget().getName() + " " +
                                nugget.getNugget().getNotes() + " " +
                                nugget.getAuthor().getFirstName() + " " +
                                nugget.getAuthor().getLastName() +
                                (joinTags(nugget.getNugget().getTags()).isEmpty() ? "" : joinTags(nugget.getNugget().getTags()));
                        // The entry text is lowered with the default locale. The query on the next
                        // line uses toLowerCase() without arguments, which also takes the default
                        // locale, so both sides are folded the same way.
                        fullData = fullData.toLowerCase(Locale.getDefault());

                        if (fullData.contains(constraint.toString().toLowerCase())) {
                            results.add(nugget);
                        }
                    }
                    // The count is set along with the values, and publishResults reads only the
                    // values.
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // For an empty query the result is allItems itself, not a copy, so items and
                    // allItems become the same list again.
                    results = allItems;
                    oReturn.values = results;
                    oReturn.count = results.size();
                }

                return oReturn;

            }
        };
    }

    /**
     * Every position reports id 0, so nothing can tell rows apart by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds one row in a fixed order: reception check, holder reuse, read styling, thumbnail, icon
     * states, texts and counts, a reset of the parts some types change, the per-type switch, and
     * finally the action bar and hidden row. Later steps overwrite earlier ones; for example, the
     * tasklist branch repaints the title and author colors set by the read styling.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedListItem currentListData = getItem(position);
        Nugget nugget = currentListData.getNugget();

        //recordReception Logic
        recordFeedReception(parent.getContext(), nugget);

        ViewHolder holder;

        // A recycled convertView carries the ViewHolder stored in its tag, so the findViewById
        // lookups run once per inflated row. A recycled view also keeps whatever the previous row
        // set, so each bind rewrites the states it depends on.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.feedListItem, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // read/unread styles
        if (currentListData.isRead) {
            holder.authorName.setTypeface(Typefaces.get(parent.getContext(), Config.FONT_REGULAR));
            holder.titleText.setTypeface(Typefaces.get(parent.getContext(), Config.FONT_REGULAR));
            holder.titleText.setTextColor(Color.parseColor("#757575"));
            holder.timeAgoText.setTypeface(Typefaces.get(parent.getContext(), Config.FONT_LIGHT));
            holder.timeAgoText.setTextColor(parent.getContext().getResources().getColor(ColorIds.textGrey));
        } else {
            // Unread rows end with a bold title. Passing null with Typeface.BOLD makes TextView
            // use the platform default bold face, which replaces the Config font applied to the
            // title just above.
            holder.authorName.setTypeface(Typefaces.get(parent.getContext(), Config.FONT_REGULAR));
            holder.titleText.setTypeface(Typefaces.get(parent.getContext(), Config.FONT_REGULAR));
            holder.titleText.setTextColor(Color.parseColor("#000000"));
            holder.titleText.setTypeface(null, Typeface.BOLD);
            holder.timeAgoText.setTypeface(Typefaces.get(parent.getContext(), Config.FONT_REGULAR));
        }

        // ---------
        // load thumbnails
        // ---------
        if (currentListData.getNugget().getName().equalsIgnoreCase("image-text")) {

            // Source order when the nugget's name equals image-text ignoring case: first the
            // thumbnail if set, except that a thumbnail equal to the mini thumbnail is swapped for
            // the first payload image. With no thumbnail the order is the first payload image,
            // then the mini thumbnail, then the author avatar. Example: thumbnail and mini
            // thumbnail both x.jpg with first image y.jpg loads y.jpg.
            if (currentListData.getNugget().getThumbnail() != null && !currentListData.getNugget().getThumbnail().isEmpty()) {
                if (currentListData.getNugget().getThumbnail().equalsIgnoreCase(currentListData.getNugget().getMiniThumbnail())) {
                    // Index 0 is read only when the image list is non-null and non-empty.
                    if (currentListData.getNugget().getPayload().getImages() != null && !currentListData.getNugget().getPayload().getImages().isEmpty() && currentListData.getNugget().getPayload().getImages().get(0).getUrl() != null && !currentListData.getNugget().getPayload().getImages().get(0).getUrl().isEmpty()) {

                        ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getNugget().getPayload().getImages().get(0).getUrl());
                    }
                } else {
                    ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getNugget().getThumbnail());
                }
            } else if (currentListData.getNugget().getPayload().getImages() != null && !currentListData.getNugget().getPayload().getImages().isEmpty()) {
                if (currentListData.getNugget().getPayload().getImages().get(0).getUrl() != null && !currentListData.getNugget().getPayload().getImages().get(0).getUrl().isEmpty()) {
                    ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getNugget().getPayload().getImages().get(0).getUrl());
                }
            } else if (currentListData.getNugget().getMiniThumbnail() != null && !currentListData.getNugget().getMiniThumbnail().equals("")) {

                ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getNugget().getMiniThumbnail());
            } else if (currentListData.getAuthor().getAvatar() != null && !currentListData.getAuthor().getAvatar().equals("")) {

                ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getAuthor().getAvatar());
            }

        } else {
            // For every other name the order is thumbnail, mini thumbnail, first payload image,
            // then avatar. The first usable source wins, and each branch starts at most one load
            // per bind.
            if (currentListData.getNugget().getThumbnail() != null && !currentListData.getNugget().getThumbnail().isEmpty()) {
                ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getNugget().getThumbnail());
            } else if (currentListData.getNugget().getMiniThumbnail() != null && !currentListData.getNugget().getMiniThumbnail().equals("")) {

                ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getNugget().getMiniThumbnail());
            } else if (currentListData.getNugget().getPayload().getImages() != null && !currentListData.getNugget().getPayload().getImages().isEmpty()) {
                if (currentListData.getNugget().getPayload().getImages().get(0).getUrl() != null && !currentListData.getNugget().getPayload().getImages().get(0).getUrl().equals("")) {

                    ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getNugget().getPayload().getImages().get(0).getUrl());
                }
            } else if (currentListData.getAuthor().getAvatar() != null && !currentListData.getAuthor().getAvatar().equals("")) {

                ImageLoaderUtils.loadWithFallback(holder.thumbnail, currentListData.getAuthor().getAvatar());
            }
        }


        // ---------
        // bookmark state
        // ---------
        if (currentListData.isBookmarked()) {
            holder.bookmarkIcon.setImageResource(DrawableIds.bookmarkActive);
        } else {
            holder.bookmarkIcon.setImageResource(DrawableIds.bookmarkInactive);
        }

        // ---------
        // like state
        // ---------
        if (currentListData.isLiked()) {
            holder.likeIcon.setImageResource(DrawableIds.likeActive);
        } else {
            holder.likeIcon.setImageResource(DrawableIds.likeInactive);
        }

        // Saved state comes from the id list read at construction, not from a field of the list
        // entry, unlike the bookmark and like states above.
        if (containsKey(currentListData.getNugget().getKey())) {
            holder.savedIcon.setImageResource(DrawableIds.savedActive);
        } else {
            holder.savedIcon.setImageResource(DrawableIds.savedInactive);
        }

        holder.titleText.setText(currentListData.getNugget().getName());
        holder.titleText.setEllipsize(TextUtils.TruncateAt.END);

        // Author text is the first and last name joined by one space.
        holder.authorName.setText(currentListData.getAuthor().getFirstName() + " " + currentListData.getAuthor().getLastName());
        holder.timeAgoText.setText(TimeAgo.getTimeAgo(parent.getContext(), currentListData.getNugget().getCreatedAt()));

        // Likes and comments are rounded with Math.round before display, so 4.5 shows as 5.
        // Bookmark and offline counts are shown as they are.
        holder.likesCount.setText(Long.toString(Math.round(currentListData.getNugget().getLikes())));
        holder.bookmarkCount.setText(String.valueOf(currentListData.getNugget().getBookmarkCount()));
        holder.commentsCount.setText(Long.toString(Math.round(currentListData.getNugget().getComments())));
        holder.offlineCount.setText(String.valueOf(currentListData.getNugget().getSavedOfflineCount()));


        // Each case below turns on at most one tag group, so three groups and their container
        // start hidden here and only the chosen group is shown again.
        holder.tagGroupThree.setVisibility(View.GONE);
        holder.tagGroupOne.setVisibility(View.GONE);
        holder.tagGroupTwo.setVisibility(View.GONE);
        holder.tagsContainer.setVisibility(View.GONE);


        holder.thumbnail.setVisibility(View.VISIBLE);
        holder.leftPanel.getLayoutParams().width = holder.leftPanelWidth;
        // Puts back the author color captured at inflation, undoing the white or black a tasklist
        // row may have set on this recycled view.
        holder.authorName.setTextColor(holder.authorColors);

        // A String switch calls hashCode on the value, so a null type throws. Tags go into
        // tagGroupFour for image-text and text-only, tagGroupOne for video-only and youtube, and
        // tagGroupThree for image-audio and audio-only. Quiz uses tagGroupTwo, and tasklist and
        // playlist set no tags. Every case hides the bottom bar.
        switch (currentListData.getNugget().getType()) {
            case "image-text":

                // The bottom bar is hidden and the action bar shown; the offline check after the
                // switch can still hide the action bar.
                holder.bottomBar.setVisibility(View.GONE);
                holder.actionBar.setVisibility(View.VISIBLE);


                //tags
                if (currentListData.getNugget().getTags() != null) {
                    // A null tag list leaves the container hidden from the reset, and an empty
                    // list hides it explicitly. All four groups are set to an empty list before
                    // the chosen group gets the tags, so no group keeps tags from a previously
                    // bound row.
                    if (currentListData.getNugget().getTags().size() == 0) {
                        holder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        holder.tagGroupFour.setVisibility(View.VISIBLE);
                        ArrayList<String> empty = new ArrayList<>();
                        holder.tagGroupThree.setTags(empty);
                        holder.tagGroupFour.setTags(empty);
                        holder.tagGroupOne.setTags(empty);
                        holder.tagGroupTwo.setTags(empty);
                        holder.tagGroupFour.setTags(currentListData.getNugget().getTags());
                    }
                }


                // The read title is set grey again here, matching the earlier read styling. Both
                // image-text and text-only rows use the text backgrounds and the text icon.
                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.textReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.textIcon);
                    holder.titleText.setTextColor(Color.parseColor("#757575"));
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.textUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.textIcon);
                }

                break;
            case "text-only":

                holder.bottomBar.setVisibility(View.GONE);
                holder.actionBar.setVisibility(View.VISIBLE);

                //tags
                if (currentListData.getNugget().getTags() != null) {
                    if (currentListData.getNugget().getTags().size() == 0) {
                        holder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        holder.tagGroupFour.setVisibility(View.VISIBLE);
                        ArrayList<String> empty = new ArrayList<>();
                        holder.tagGroupThree.setTags(empty);
                        holder.tagGroupFour.setTags(empty);
                        holder.tagGroupOne.setTags(empty);
                        holder.tagGroupTwo.setTags(empty);
                        holder.tagGroupFour.setTags(currentListData.getNugget().getTags());
                    }
                }

                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.textReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.textIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.textUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.textIcon);
                }

                break;
            // Video rows share the media read background with youtube and read tasklist rows, and
            // take the video unread background otherwise.
            case "video-only":

                holder.bottomBar.setVisibility(View.GONE);
                holder.actionBar.setVisibility(View.VISIBLE);

                //tags
                if (currentListData.getNugget().getTags() != null) {
                    if (currentListData.getNugget().getTags().size() == 0) {
                        holder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        ArrayList<String> empty = new ArrayList<>();
                        holder.tagGroupThree.setTags(empty);
                        holder.tagGroupFour.setTags(empty);
                        holder.tagGroupOne.setTags(empty);
                        holder.tagGroupTwo.setTags(empty);
                        holder.tagGroupOne.setVisibility(View.VISIBLE);
                        holder.tagGroupOne.setTags(currentListData.getNugget().getTags());
                    }
                }

                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.mediaReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.videoIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.videoUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.videoIcon);
                }

                break;
            // image-audio and audio-only bind the same way: tags in tagGroupThree, plus the audio
            // backgrounds and icon.
            case "image-audio":

                holder.bottomBar.setVisibility(View.GONE);
                holder.actionBar.setVisibility(View.VISIBLE);

                //tags
                if (currentListData.getNugget().getTags() != null) {
                    if (currentListData.getNugget().getTags().size() == 0) {
                        holder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        holder.tagGroupThree.setVisibility(View.VISIBLE);
                        ArrayList<String> empty = new ArrayList<>();
                        holder.tagGroupThree.setTags(empty);
                        holder.tagGroupFour.setTags(empty);
                        holder.tagGroupOne.setTags(empty);
                        holder.tagGroupTwo.setTags(empty);
                        holder.tagGroupThree.setTags(currentListData.getNugget().getTags());
                    }
                }

                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.audioReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.audioIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.audioUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.audioIcon);
                }

                break;
            case "audio-only":

                holder.bottomBar.setVisibility(View.GONE);
                holder.actionBar.setVisibility(View.VISIBLE);

                //tags
                if (currentListData.getNugget().getTags() != null) {
                    if (currentListData.getNugget().getTags().size() == 0) {
                        holder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        holder.tagGroupThree.setVisibility(View.VISIBLE);
                        ArrayList<String> empty = new ArrayList<>();
                        holder.tagGroupThree.setTags(empty);
                        holder.tagGroupFour.setTags(empty);
                        holder.tagGroupOne.setTags(empty);
                        holder.tagGroupTwo.setTags(empty);
                        holder.tagGroupThree.setTags(currentListData.getNugget().getTags());
                    }
                }

                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.audioReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.audioIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.audioUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.audioIcon);
                }

                break;

            // youtube rows match video-only in tags, background and icon, but their action bar is
            // hidden here whatever the offline setting checked after the switch says.
            case "youtube":

                holder.bottomBar.setVisibility(View.GONE);
                holder.actionBar.setVisibility(View.GONE);

                //tags
                if (currentListData.getNugget().getTags() != null) {
                    if (currentListData.getNugget().getTags().size() == 0) {
                        holder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        ArrayList<String> empty = new ArrayList<>();
                        holder.tagGroupThree.setTags(empty);
                        holder.tagGroupFour.setTags(empty);
                        holder.tagGroupOne.setTags(empty);
                        holder.tagGroupTwo.setTags(empty);
                        holder.tagGroupOne.setVisibility(View.VISIBLE);
                        holder.tagGroupOne.setTags(currentListData.getNugget().getTags());
                    }
                }

                // event status
                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.mediaReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.videoIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.videoUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.videoIcon);
                }

                break;

            // Quiz rows hide the action bar and put tags in tagGroupTwo, with their own read and
            // unread backgrounds and icon.
            case "quiz":

                holder.bottomBar.setVisibility(View.GONE);
                holder.actionBar.setVisibility(View.GONE);

                //tags
                if (currentListData.getNugget().getTags() != null) {
                    if (currentListData.getNugget().getTags().size() == 0) {
                        holder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        holder.tagsContainer.setVisibility(View.VISIBLE);
                        holder.tagGroupTwo.setVisibility(View.VISIBLE);
                        ArrayList<String> empty = new ArrayList<>();
                        holder.tagGroupThree.setTags(empty);
                        holder.tagGroupFour.setTags(empty);
                        holder.tagGroupOne.setTags(empty);
                        holder.tagGroupTwo.setTags(empty);
                        holder.tagGroupTwo.setTags(currentListData.getNugget().getTags());
                    }
                }

                // event status
                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.quizReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.quizIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.quizUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.quizIcon);
                }

                break;

            // Tasklist rows set no tags and do not touch the action bar. The read state picks the
            // background and icon first, and the deadline test below can replace both.
            case "tasklist":
                // The thumbnail hidden here is made visible again before the switch for every row.
                // The accent bar background set on the next line is reset by no other case.
                holder.thumbnail.setVisibility(View.GONE);
                holder.accentBar.setBackgroundResource(DrawableIds.taskAccentBackground);
                holder.bottomBar.setVisibility(View.GONE);

                // Width 0 collapses the left panel for task rows. The width inflated from the
                // layout is restored before the switch for every row.
                holder.leftPanel.getLayoutParams().width = 0;


                // Read task rows take the alert icon and unread ones the plain task icon; when a
                // deadline exists, these may be overwritten below.
                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.mediaReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.taskAlertIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.taskUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.taskIcon);
                }

                // A deadline of 0 or less counts as no deadline. Otherwise it is treated as epoch
                // milliseconds, and the difference due minus now decides the style.
                long deadlineLong = nugget.getDeadline();
                if (deadlineLong > 0) {
                    Date valueDue = new Date(nugget.getDeadline());
                    Date timeNow = new Date();
                    // Formats the due time in the default time zone and locale as abbreviated
                    // month, two-digit day, 12-hour hour and minutes, and the AM/PM marker.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat dateformatJava = new SimpleDateFormat("MMM dd hh:mm aaa");
                    dateformatJava.setTimeZone(TimeZone.getDefault());
                    String datText = dateformatJava.format(valueDue);

                    //past current date and time
                    if (valueDue.getTime() - timeNow.getTime() < 0) {
                        holder.rootLayout.setBackgroundResource(DrawableIds.taskOverdueBackground);
                        holder.authorName.setTextColor(Color.parseColor("#ffffff"));
                        holder.typeIcon.setImageResource(DrawableIds.taskAlertIcon);
                        holder.titleText.setTextColor(Color.parseColor("#ffffff"));
                        holder.timeAgoText.setTextColor(getContext().getResources().getColor(ColorIds.textGrey));
                    } else if (valueDue.getTime() - timeNow.getTime() <= (hoursWindow * 60 * 60 * 1000)) {
                        // due within hoursWindow hours

                        holder.titleText.setTextColor(Color.parseColor("#000000"));
                        // Example with hoursWindow 6: a deadline 4 hours ahead gives 14,400,000
                        // ms, within 21,600,000, so the row takes the alert icon, the due-soon
                        // background and black title, author and time text.
                        holder.authorName.setTextColor(Color.parseColor("#000000"));
                        holder.timeAgoText.setTextColor(Color.parseColor("#000000"));

                        holder.typeIcon.setImageResource(DrawableIds.taskAlertIcon);
                        holder.rootLayout.setBackgroundResource(DrawableIds.taskDueSoonBackground);
                    } else if (valueDue.getTime() - timeNow.getTime() > hoursWindow * 60 * 60 * 1000) {

                        // Reached for any deadline more than hoursWindow hours ahead, since its
                        // test is the complement of the one above; for example, 8 hours ahead is
                        // 28,800,000 ms. The row keeps the background chosen by read state and
                        // gets the plain task icon.
                        holder.authorName.setTextColor(Color.parseColor("#000000"));
                        holder.typeIcon.setImageResource(DrawableIds.taskIcon);
                        holder.titleText.setTextColor(Color.parseColor("#000000"));
                        holder.timeAgoText.setTextColor(getContext().getResources().getColor(ColorIds.textGrey));
                    }
                    // The deadline text, its font and the clock icon are set only for rows that
                    // have a deadline.
                    holder.deadlineText.setText("" + datText);
                    holder.deadlineText.setTypeface(Typefaces.get(parent.getContext(), Config.FONT_REGULAR));
                    holder.deadlineIcon.setImageResource(DrawableIds.deadlineClockIcon);
                } else {
                    // Without a deadline the text is emptied and the title and author turn black
                    // with grey time text. The background and icon stay as the read state chose
                    // them.
                    holder.deadlineText.setText("");
                    holder.authorName.setTextColor(Color.parseColor("#000000"));
                    holder.titleText.setTextColor(Color.parseColor("#000000"));
                    holder.timeAgoText.setTextColor(getContext().getResources().getColor(ColorIds.textGrey));
                }


                break;

            // Playlist rows reuse the audio backgrounds and icon, set no tags and leave the action
            // bar untouched.
            case "playlist":
                holder.bottomBar.setVisibility(View.GONE);

                if (currentListData.isRead()) {
                    holder.rootLayout.setBackgroundResource(DrawableIds.audioReadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.audioIcon);
                } else {
                    holder.rootLayout.setBackgroundResource(DrawableIds.audioUnreadBackground);
                    holder.typeIcon.setImageResource(DrawableIds.audioIcon);
                }


                break;
            default:

                // Types not listed above only get the bottom bar hidden; this switch sets no
                // background, icon or tags for them.
                holder.bottomBar.setVisibility(View.GONE);
                break;
        }///// switch end


        // Runs after the switch, so when saving offline is allowed the action bar is hidden for
        // every type, overriding the cases that made it visible.
        if (KnowNuggetsSDK.getInstance().isSavingOfflineAllowed()) {
            holder.actionBar.setVisibility(View.GONE);
        }
        // The hidden row is hidden for every type on every bind.
        holder.hiddenRow.setVisibility(View.GONE);


        return convertView;
    }//// getView end


    // ViewHolder pattern implementation
    private class ViewHolder {
        RelativeLayout rootLayout;

        TagGroup tagGroupOne;
        TagGroup tagGroupTwo;
        TagGroup tagGroupThree;
        TagGroup tagGroupFour;

        LinearLayout tagsContainer;
        LinearLayout bottomBar;
        LinearLayout actionBar;
        LinearLayout hiddenRow;

        RelativeLayout leftPanel;
        /**
         * Width from the inflated layout params, used to undo the 0 width set for tasklist rows.
         */
        int leftPanelWidth;
        /**
         * The author TextView's original color list, reapplied before the switch on every bind.
         */
        ColorStateList authorColors;

        TextView titleText;
        TextView authorName;

        SimpleDraweeView thumbnail;

        ImageView likeIcon,
                bookmarkIcon,
                savedIcon,
                typeIcon;

        TextView likesCount,
                commentsCount,
                bookmarkCount,
                offlineCount,
                timeAgoText,
                subtitleText,
                deadlineText;

        ImageView deadlineIcon;
        /**
         * Only the tasklist case writes to this bar's background.
         */
        LinearLayout accentBar;

        /**
         * Looks up each child once per inflated row by its ResourceIds entry. It also records the
         * author text colors and the left panel width as inflated, before any bind changes them,
         * so getView can restore them on every recycled use. Those two reads depend on the
         * authorName and leftPanel lookups coming first.
         */
        public ViewHolder(View v) {
            rootLayout = (RelativeLayout) v.findViewById(ResourceIds.feedItemRoot);
            tagsContainer = (LinearLayout) v.findViewById(ResourceIds.tagsContainer);
            bottomBar = (LinearLayout) v.findViewById(ResourceIds.bottomBar);
            actionBar = (LinearLayout) v.findViewById(ResourceIds.actionBar);
            hiddenRow = (LinearLayout) v.findViewById(ResourceIds.hiddenRow);

            tagGroupOne = (TagGroup) v.findViewById(ResourceIds.tagGroupOne);
            tagGroupTwo = (TagGroup) v.findViewById(ResourceIds.tagGroupTwo);
            tagGroupThree = (TagGroup) v.findViewById(ResourceIds.tagGroupThree);
            tagGroupFour = (TagGroup) v.findViewById(ResourceIds.tagGroupFour);

            titleText = (TextView) v.findViewById(ResourceIds.titleText);
            authorName = (TextView) v.findViewById(ResourceIds.authorName);
            authorColors = authorName.getTextColors();
            thumbnail = (SimpleDraweeView) v.findViewById(ResourceIds.thumbnail);

            likeIcon = (ImageView) v.findViewById(ResourceIds.likeIcon);
            bookmarkIcon = (ImageView) v.findViewById(ResourceIds.bookmarkIcon);
            savedIcon = (ImageView) v.findViewById(ResourceIds.savedIcon);
            typeIcon = (ImageView) v.findViewById(ResourceIds.typeIcon);

            timeAgoText = (TextView) v.findViewById(ResourceIds.timeAgoText);
            likesCount = (TextView) v.findViewById(ResourceIds.likesCount);
            commentsCount = (TextView) v.findViewById(ResourceIds.commentsCount);
            bookmarkCount = (TextView) v.findViewById(ResourceIds.bookmarkCount);
            offlineCount = (TextView) v.findViewById(ResourceIds.offlineCount);
            subtitleText = (TextView) v.findViewById(ResourceIds.subtitleText);
            deadlineText = (TextView) v.findViewById(ResourceIds.deadlineText);
            deadlineIcon = (ImageView) v.findViewById(ResourceIds.deadlineIcon);
            accentBar = (LinearLayout) v.findViewById(ResourceIds.accentBar);

            leftPanel = (RelativeLayout) v.findViewById(ResourceIds.leftPanel);
            leftPanelWidth = leftPanel.getLayoutParams().width;

        }
    }

}///// class end
