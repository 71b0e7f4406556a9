/*
 * Feeds a RecyclerView from two lists: feedItems holds every loaded item and filteredFeedItems
 * holds the rows actually shown. The shown list is either the very same object as feedItems (after
 * setFeeds or an empty filter query) or a separate list built by the text filter. Each row gets a
 * view type from the item's nugget type, from an optional pinned nuggets header at row 0, or from
 * a loading footer placeholder at the end. onCreateViewHolder and onBindViewHolder turn that type
 * into a holder and bind the matching shown item. Mutators edit feedItems and notify only the rows
 * the shown list actually changes, shifting indexes by one while the pinned header is shown, and
 * binding the last shown index reports the bottom to any registered paging listener.
 */
package adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed;
import com.renrirel.knownuggetssdk.views.bookmark.BookmarksViewNew;
import com.renrirel.knownuggetssdk.views.categories.KNCategories;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeed;
import com.renrirel.knownuggetssdk.views.pinnedNuggets.PinnedNuggetsView;
import com.renrirel.knownuggetssdk.views.superHome.SuperHomeHeaderView;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ui.holders.FooterViewHolder;
import app.feed.holders.AlertFeedViewHolder;
import app.feed.holders.CompactFeedViewHolder;
import app.feed.holders.DeadlineFeedViewHolder;
import app.feed.holders.FeedCardHolder;
import app.feed.holders.IncidentFeedViewHolder;
import app.feed.holders.FeedRowHolder;
import app.feed.holders.InfoFeedViewHolder;
import app.feed.holders.NuggetViewHolder;
import app.feed.holders.SimpleFeedViewHolder;
import app.feed.holders.TagFeedViewHolder;
import app.feed.holders.TaskFeedViewHolder;
import app.feed.holders.VideoFeedViewHolder;
import app.feed.holders.YoutubeViewHolder;

/**
 * View type numbers are shared by getItemViewType, onCreateViewHolder and onBindViewHolder, so a
 * new type needs a matching case in each place where it is created or bound.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Holds every loaded item, including the empty footer placeholder while loadingFooter is set;
     * getItem and the mutators index into this list, not the shown one.
     */
    private List<Feed> feedItems = new ArrayList<>();
    /**
     * Starts as a separate empty list; setFeeds and an empty filter query make it the same object
     * as feedItems, and add and addItemAtFirst test that identity with ==.
     */
    private List<Feed> filteredFeedItems = new ArrayList<>();
    public SuperHomeHeaderView superHomeHeaderView = null;
    public CategoriesRenderer categoriesRenderer = null;
    /**
     * Reassigned to the newly built header view each time view type 11 is created.
     */
    View pinnedNuggetsView;
    protected FeedItemListener listener;
    protected RecyclerViewFeed.OnBottomReachedListener recyclerViewBottomListener;
    protected BookmarksViewNew.OnBottomReachedListener bookmarksBottomListener;
    /**
     * The header row exists only when hidePinnedHeader is false and inflatePinnedNuggetView is
     * true; every index shift in the class tests both.
     */
    protected boolean todoPage, loadingFooter, hidePinnedHeader = false, inflatePinnedNuggetView = false,
            isRecyclerViewFeed = false, isRecyclerViewFeedCompact = false, filterActive = false;
    /**
     * Passed only to deadline holders on bind; setting it does not rebind rows already shown.
     */
    protected long deadLineBuffer;

    /**
     * The context is not kept and all flags keep their defaults, so here the header row depends
     * only on setInflatePinnedNuggetView.
     */
    public FeedAdapter(Context context) {

    }

    /**
     * Both bottom listeners may be set at once; onBindViewHolder calls each one that is non-null.
     */
    public void setOnBottomReachedListener(RecyclerViewFeed.OnBottomReachedListener listener) {
        recyclerViewBottomListener = listener;
    }

    public void setOnBottomReachedListener(BookmarksViewNew.OnBottomReachedListener listener) {
        bookmarksBottomListener = listener;
    }

    public void setTodoPage(boolean todoPage) {
        this.todoPage = todoPage;
    }

    public boolean isHidePinnedHeader() {
        return hidePinnedHeader;
    }

    /**
     * Passing true keeps the header row out of the row count, view types and index shifts,
     * whatever setInflatePinnedNuggetView says.
     */
    public FeedAdapter(Context context, boolean hidePinnedHeader) {
        this.hidePinnedHeader = hidePinnedHeader;
    }

    public interface CategoriesRenderer {
        void renderCategories(KNCategories categories);
    }

    public void setListener(FeedItemListener listener) {
        this.listener = listener;
    }

    // Maps an index of the filtered list to its adapter row, past the pinned header when shown
    private int adapterPosition(int index) {
        // With the header shown, filtered index 0 is row 1 and index 4 is row 5; otherwise the
        // index comes back unchanged.
        return !hidePinnedHeader && inflatePinnedNuggetView ? index + 1 : index;
    }

    // Text used in filter
    private String joinStrings(List<String> tags) {
        // Each tag gets a leading space, so tags a and b give " a b", which the filter appends
        // straight after the author's last name; null or empty lists give an empty string.
        if (tags != null) {
            if (!tags.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String tag : tags) {
                    stringBuilder.append(" ");
                    stringBuilder.append(tag);
                }
                return stringBuilder.toString();
            }
        }
        return "";
    }

    public void clearFeedListItems() {
        // Clears both lists without notifying, so the caller must refresh the view; when both
        // fields hold one list, the second clear does nothing.
        feedItems.clear();
        filteredFeedItems.clear();
    }

    public void setFeedItem(int position, Feed item) {
        // Replaces the entry in feedItems only and notifies the given index as the row, with no
        // header shift.
        feedItems.set(position, item);
        notifyItemChanged(position);
    }

    // Adding all items as feed list
    public void addAll(List<Feed> feeds) {
        // Each item goes through add, so every insert is notified on its own rather than as one
        // range.
        for (Feed feed : feeds) {
            add(feed);
        }
    }

    public void remove(Feed item) {
        // indexOf matches by equals, so when several entries are equal, the first one is removed.
        int position = feedItems.indexOf(item);
        if (position > -1) {
            // The removal index comes from feedItems, while the notified row is the item's place in
            // the filtered list, shifted past the pinned header.
            int shown = filteredFeedItems.indexOf(item);
            feedItems.remove(position);
            if (shown > -1) {
                if (filteredFeedItems != feedItems) filteredFeedItems.remove(shown);
                notifyItemRemoved(adapterPosition(shown));
            }
        }
    }

    // Gets the createdAt of the last feed item, skipping the loading footer
    public long getEndCreatedAt() {
        // Needs at least two items while the footer is set, or one without it. For example, five
        // items with the footer last read index 3; an empty list throws.
        return loadingFooter ? feedItems.get(feedItems.size() - 2).getCreatedAt() : feedItems.get(feedItems.size() - 1).getCreatedAt();
    }

    public void removeLoadingFooter() {
        // Clears the flag first, then removes the last entry of feedItems, so the footer must
        // still be last; an empty feedItems makes getItem throw.
        loadingFooter = false;
        int position = feedItems.size() - 1;
        Feed item = getItem(position);
        if (item != null) {
            remove(item);
        }
    }

    // Adds a placeholder item for the loading footer
    public void addLoadingFooter() {
        loadingFooter = true;
        // While the flag is set, getItemViewType reports whatever item is last in the shown list
        // as type 9, so this placeholder must stay last.
        add(new Feed());
    }

    // Adds a new feed to feedItems list
    public void add(Feed r) {
        // Only feedItems changes, so a row is notified only when the filtered field holds the same
        // list, shifted past the pinned header.
        feedItems.add(r);
        if (filteredFeedItems == feedItems) notifyItemInserted(adapterPosition(feedItems.size() - 1));
    }

    /**
     * Inserts at index 0 of feedItems; like add, the row is notified only when the filtered field
     * holds the same list, shifted past the pinned header.
     */
    public void addItemAtFirst(Feed r) {
        feedItems.add(0, r);
        if (filteredFeedItems == feedItems) notifyItemInserted(adapterPosition(0));
    }

    public void clear() {
        // Clears the flag before any removal so no remaining row is typed as the footer; each pass
        // removes index 0 and notifies one removal.
        loadingFooter = false;
        // The loop runs until feedItems is empty; remove also takes each item out of the filtered
        // list.
        while (!feedItems.isEmpty()) {
            Feed item = getItem(0);
            remove(item);
        }
    }

    public boolean isEmpty() {
        // Counts rows rather than items, so with the header shown an empty feed still has one row
        // and is not empty.
        return getItemCount() == 0;
    }

    public void setDeadLineBuffer(long deadLineBuffer) {
        this.deadLineBuffer = deadLineBuffer;
    }

    // View type 9 is the loading footer, 11 the pinned nuggets header
    @Override
    public int getItemViewType(int position) {
        // The footer check maps the last filtered index past the pinned header, so the last row
        // is the footer slot.
        if (!filteredFeedItems.isEmpty() && position == adapterPosition(filteredFeedItems.size() - 1) && loadingFooter) {
            return 9;
        }

        // The pinned header takes position 0, so feed items are shifted by one
        int posToCheck = position;
        if (!hidePinnedHeader) {
            posToCheck = inflatePinnedNuggetView && position > 0 ? position - 1 : position;
            if (position == 0 && inflatePinnedNuggetView) {
                return 11;
            }
        }
        // A missing nugget and any unknown type string both give type 0; a null type string would
        // throw in the switch.
        if (filteredFeedItems.get(posToCheck).getNugget() != null) {
            switch (filteredFeedItems.get(posToCheck).getNugget().getType()) {
                // All four incident kinds share type 10, and both tasklist kinds share type 7
                // below.
                case "incident-video-only":
                case "incident-image-text":
                case "incident-text-only":
                case "incident-audio-only":
                    return 10;
                case "video-only":
                    return 4;

                case "image-text":
                    return 1;

                case "quiz":
                    return 8;

                case "audio-only":
                    return 2;

                case "image-audio":
                    return 3;

                case "youtube":
                    return 5;

                case "playlist":
                    return 6;

                case "tasklist":
                case "tasklist_shared":
                    return 7;

                case "banner-image":
                    return 13;

                case "shared_task":
                    return 12;

                default:
                    return 0;
            }
        } else {
            return 0;
        }

    }

    /**
     * Subclasses can replace layouts by overriding these four getters; every type except 9, 10, 11
     * and 12 inflates getCardLayoutId.
     */
    protected int getPinnedLayoutId() {
        return ResourceIds2.pinnedItemLayout;
    }

    protected int getCardLayoutId() {
        return ResourceIds2.cardItemLayout;
    }

    protected int getTaskLayoutId() {
        return ResourceIds2.taskItemLayout;
    }

    protected int getAudioLayoutId() {
        return ResourceIds2.audioItemLayout;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int layoutId = getCardLayoutId();
        int taskLayoutId = getTaskLayoutId();
        int layoutIdPinned = getPinnedLayoutId();

        switch (viewType) {
            case 0: {
                View view = inflater.inflate(layoutId, parent, false);
                return new TagFeedViewHolder(view, listener);
            }
            case 1: {
                View view = inflater.inflate(layoutId, parent, false);
                return new InfoFeedViewHolder(view, listener);
            }
            case 2: {
                View view = inflater.inflate(layoutId, parent, false);
                return new FeedCardHolder(view, listener);
            }
            case 3: {
                View view = inflater.inflate(layoutId, parent, false);
                return new FeedRowHolder(view, listener);
            }
            case 4: {
                View view = inflater.inflate(layoutId, parent, false);
                return new VideoFeedViewHolder(view, listener);
            }
            case 5: {
                View view = inflater.inflate(layoutId, parent, false);
                return new YoutubeViewHolder(view, listener);
            }
            case 6: {
                View view = inflater.inflate(layoutId, parent, false);
                return new TaskFeedViewHolder(view, listener);
            }
            case 7: {
                View view = inflater.inflate(layoutId, parent, false);
                return new DeadlineFeedViewHolder(view, listener);
            }
            case 8: {
                View view = inflater.inflate(layoutId, parent, false);
                return new AlertFeedViewHolder(view, listener);
            }
            case 9: {
                // The footer row inflates the task layout and gets no listener.
                View view = inflater.inflate(taskLayoutId, parent, false);
                return new FooterViewHolder(view);
            }
            case 10: {
                View view = inflater.inflate(layoutIdPinned, parent, false);
                return new IncidentFeedViewHolder(view, isRecyclerViewFeed, listener);
            }
            case 11: {
                // The header view is built in code rather than inflated from a layout.
                pinnedNuggetsView = new PinnedNuggetsView(parent.getContext());
                return new SimpleFeedViewHolder(pinnedNuggetsView);
            }
            case 12: {
                View view = inflater.inflate(getAudioLayoutId(), parent, false);
                return new NuggetViewHolder(view, listener);
            }
            case 13: {
                View view = inflater.inflate(layoutId, parent, false);
                return new CompactFeedViewHolder(view, listener);
            }
            default:
                // Reached by any type number that getItemViewType does not produce.
                throw new RuntimeException("Invalid view type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LogInstrumentation.d("bindViewHolder", "POS " + position + " SIZE" + filteredFeedItems.size());
        // Compares the raw row with the last shown index, e.g. 10 items and no header fire at row
        // 9 and report 10; it fires on each bind of that row.
        if (position == filteredFeedItems.size() - 1) {
            if (recyclerViewBottomListener != null) {
                recyclerViewBottomListener.onBottomReached(position + 1);
            }
            if(bookmarksBottomListener!=null){
                bookmarksBottomListener.onBottomReached(position + 1);
            }
        }

        int viewType = holder.getItemViewType();
        // Uses the same shift as getItemViewType: when the header is shown, row n binds item n-1.
        int posToCheck = !hidePinnedHeader && inflatePinnedNuggetView && position > 0 ? position - 1 : position;
        // Types 9 and 11 have no case, so footer and header rows keep their state from creation.
        switch (viewType) {
            case 10:
                IncidentFeedViewHolder incidentViewHolder = (IncidentFeedViewHolder) holder;
                // Compact mode is reapplied on every bind, while isRecyclerViewFeed was fixed when
                // the holder was created.
                incidentViewHolder.setCompactMode(isRecyclerViewFeedCompact);
                incidentViewHolder.bind(filteredFeedItems.get(posToCheck));
                break;
            case 0:
                TagFeedViewHolder viewHolder = (TagFeedViewHolder) holder;
                viewHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 1:
                InfoFeedViewHolder infoFeedViewHolder = (InfoFeedViewHolder) holder;
                infoFeedViewHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 2:
                FeedCardHolder feedCardHolder = (FeedCardHolder) holder;
                feedCardHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 3:
                FeedRowHolder feedRowHolder = (FeedRowHolder) holder;
                feedRowHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 4:
                VideoFeedViewHolder videoFeedViewHolder = (VideoFeedViewHolder) holder;
                videoFeedViewHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 5:
                YoutubeViewHolder youtubeViewHolder = (YoutubeViewHolder) holder;
                youtubeViewHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 6:
                TaskFeedViewHolder taskFeedViewHolder = (TaskFeedViewHolder) holder;
                taskFeedViewHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 7:
                DeadlineFeedViewHolder deadlineViewHolder = (DeadlineFeedViewHolder) holder;
                deadlineViewHolder.bind(filteredFeedItems.get(posToCheck), deadLineBuffer, false);
                break;
            case 8:
                AlertFeedViewHolder alertFeedViewHolder = (AlertFeedViewHolder) holder;
                alertFeedViewHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 13:
                CompactFeedViewHolder compactFeedViewHolder = (CompactFeedViewHolder) holder;
                compactFeedViewHolder.bind(filteredFeedItems.get(posToCheck), false);
                break;
            case 12:
                NuggetViewHolder nuggetViewHolder = (NuggetViewHolder) holder;
                nuggetViewHolder.bind(filteredFeedItems.get(posToCheck));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // For example, 4 shown items give 4 rows without the header and 5 with it; an empty list
        // gives 1 row for the header alone.
        if(hidePinnedHeader || !inflatePinnedNuggetView){
            return filteredFeedItems != null ? filteredFeedItems.size() : 0;
        } else{
            return filteredFeedItems == null ? 0 : filteredFeedItems.size() > 0 ? filteredFeedItems.size() + 1 : 1;
        }
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter. Android's Filter runs performFiltering on a worker
        // thread and publishResults on the main thread, where the shown list is swapped.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    filterActive = false;
                    // An empty query returns feedItems itself, so after publishing both fields
                    // hold one list and add and addItemAtFirst notify again.
                    results.values = feedItems;
                    results.count = feedItems.size();

                } else {
                    filterActive = true;
                    ArrayList<Feed> filterList = new ArrayList<>();
                    String searchString;
                    for (Feed i : feedItems) {
                        if (todoPage) {
                            // Null items and items without a nugget never match in either mode;
                            // the author must be non-null.
                            if (i == null || i.getNugget() == null) continue;
                            // Null status, incident type, severity, ticket id and external id
                            // become empty text, but a null name or notes is concatenated as the
                            // word null.
                            searchString = i.getNugget().getName() + " " + i.getNugget().getNotes() + " " + i.getAuthor().getFirstName() + " " + i.getAuthor().getLastName() + " " +
                                    (i.getNugget().getStatus() != null ? i.getNugget().getStatus() : "") + " " +
                                    (i.getNugget().getIncidentType() != null ? i.getNugget().getIncidentType() : "") + " " +
                                    (i.getNugget().getSeverity() != null ? i.getNugget().getSeverity() : "") + " " +
                                    (i.getNugget().getTicketId() != null ? i.getNugget().getTicketId() : "") + " " + (i.getNugget().getExtId() != null ? i.getNugget().getExtId() : "");
                            // Both sides are lowercased in the default locale, so this is a
                            // case-insensitive substring test; "Fire" matches a nugget named
                            // "Campfire drill".
                            if (searchString.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase())) {
                                filterList.add(i);
                            }
                        } else {
                            if (i != null && i.getNugget() != null) {
                                searchString = i.getNugget().getName() + " " + i.getNugget().getNotes() + " " +
                                        i.getAuthor().getFirstName() + " " + i.getAuthor().getLastName() + (joinStrings(i.getNugget().getTags()).isEmpty() ? "" : joinStrings(i.getNugget().getTags()));
                                if (searchString.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase())) {
                                    filterList.add(i);
                                }
                            }
                        }
                    }
                    results.values = filterList;
                    results.count = filterList.size();

                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.count == 0) {
                    // Both branches do the same thing; the cast needs results.values to be an
                    // ArrayList, which for an empty query is whatever list setFeeds stored.
                    filteredFeedItems = (ArrayList<Feed>) results.values;
                    notifyDataSetChanged();
                } else {
                    filteredFeedItems = (ArrayList<Feed>) results.values;
                    notifyDataSetChanged();
                }
                if (filteredFeedItems != null) LogInstrumentation.d("filteredSize", filteredFeedItems.size() + "");
            }
        };
    }

    public Feed getItem(int position) {
        // Indexes feedItems, not the shown list, so while a filter is active or the header is
        // shown, a row position is not this index.
        return feedItems.get(position);
    }

    public List<Feed> getFeedItems() {
        // Returns the live list, and changes made through it send no notifications.
        return feedItems;
    }

    public void setFeeds(List<Feed> feedItems) {
        this.feedItems = feedItems;
        // Sharing one object is what lets add, addItemAtFirst and remove keep the shown rows in
        // step while no filter is applied.
        this.filteredFeedItems = this.feedItems;
        notifyDataSetChanged();
    }

    public List<Feed> getFilteredFeedItems() {
        return filteredFeedItems;
    }

    public void setFilteredFeedItems(List<Feed> filteredFeedItems) {
        // Replaces only the shown list; feedItems stays as it is and remains the source for the
        // next filter.
        this.filteredFeedItems = filteredFeedItems;
        notifyDataSetChanged();
    }

    public void setIsRecyclerViewFeed(boolean isRecyclerViewFeed, boolean isRecyclerViewFeedCompact) {
        // Affects only holders created or bound afterwards; nothing is refreshed here.
        this.isRecyclerViewFeed = isRecyclerViewFeed;
        this.isRecyclerViewFeedCompact = isRecyclerViewFeedCompact;
    }

    public void setInflatePinnedNuggetView(boolean inflatePinnedNuggetView) {
        // Sends no notification, although the row count and every index shift change with it, so
        // the caller has to refresh the view.
        this.inflatePinnedNuggetView = inflatePinnedNuggetView;
    }

    /**
     * Each card holder receives the listener when it is created, so holders made before
     * setListener keep the earlier value.
     */
    public interface FeedItemListener {
        void onFeedItemClicked(Feed feed, int position);

        void onLongClicked(Feed feed, int position);

        void onMoreButtonClicked(Feed feed, int position);
    }

}
