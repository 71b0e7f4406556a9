/*
 * Supplies the rows of an Android feed list as an ArrayAdapter of FeedListItem objects, and lets
 * the list be narrowed by a text query. The constructor keeps the caller's list both as the full
 * set and as the set on screen. It also reads an hour setting for task deadlines and loads nugget
 * ids from an offline store. getFilter builds a Filter: its background step matches items against
 * the query, and its publish step swaps the shown list and refreshes the view. getCount and
 * getItem read that shown list, so getView renders from the current filtered subset, reusing row
 * views through ViewHolder and styling each card by nugget type, read state and task deadline.
 */
package feed2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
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

import androidx.cardview.widget.CardView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.renrirel.knownuggetssdk.ColorIds;
import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.ResourceIds2;
import com.renrirel.knownuggetssdk.modelClasses.FeedListItem;
import com.renrirel.knownuggetssdk.modelClasses.TimeAgo;
import com.renrirel.knownuggetssdk.utils.UIUtils;
import com.renrirel.knownuggetssdk.utils.OfflineDbHelper;
import com.renrirel.knownuggetssdk.utils.PrefsStore;
import com.renrirel.knownuggetssdk.utils.ImageLoaderUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.gujun.android.taggroup.TagGroup;

/**
 * Keeps its own two list references instead of ArrayAdapter's internal list, so counting, item
 * lookup and filtering go through visibleItems and allItems.
 */
public class FeedListAdapter extends ArrayAdapter implements Filterable {
    /**
     * Nugget ids read from the offline store when the adapter is built; this class assigns it only
     * in the constructor and does not refresh it later.
     */
    private List storedItems = new ArrayList<>();
    /**
     * The list currently shown. It starts as the caller's list, and each filter publish replaces
     * it with either a new filtered ArrayList or allItems itself.
     */
    private List visibleItems;
    /**
     * The unfiltered source that each filter pass scans. It is the very object passed to the
     * constructor, so changes the caller makes to that list appear in the next filter pass.
     */
    private List allItems;

    /**
     * Hours before a task deadline at which a task-list card switches to the warning style; read
     * once at construction.
     */
    private int deadlineWarnHours;

    /**
     * Offline store opened in the constructor; in this class it is used only to load storedItems.
     */
    private OfflineDbHelper dataStore;

    /**
     * Caches the child views of one inflated row so they are looked up once per inflation rather
     * than on every bind; getView stores it as the row's tag and reads it back when the row is
     * recycled.
     */
    public class ViewHolder {
        private LinearLayout taskContainer;
        private LinearLayout tagsContainer;
        private TagGroup videoTags;
        private TagGroup quizTags;

        private TagGroup audioTags;
        private TagGroup textTags;
        private TextView titleText;
        private TextView authorText;
        private SimpleDraweeView thumbnail;

        private ImageView typeIcon;
        private TextView timeText;
        private TextView deadlineText;
        private ImageView deadlineIcon;
        private RelativeLayout taskLayout;
        private CardView cardView;
        private View colorBar;
        /**
         * Author text colors as the layout defines them, kept so getView can restore them after
         * the task-list branch has overwritten the author color.
         */
        private ColorStateList authorColors;


        public ViewHolder(View root) {
            taskContainer = (LinearLayout) root.findViewById(ResourceIds.taskContainer);
            tagsContainer = (LinearLayout) root.findViewById(ResourceIds.tagsContainer);
            videoTags = (TagGroup) root.findViewById(ResourceIds.videoTags);
            quizTags = (TagGroup) root.findViewById(ResourceIds.quizTags);
            audioTags = (TagGroup) root.findViewById(ResourceIds.audioTags);
            textTags = (TagGroup) root.findViewById(ResourceIds.textTags);
            titleText = (TextView) root.findViewById(ResourceIds.titleText);
            authorText = (TextView) root.findViewById(ResourceIds.authorText);
            thumbnail = (SimpleDraweeView) root.findViewById(ResourceIds.thumbnail);
            typeIcon = (ImageView) root.findViewById(ResourceIds.typeIcon);
            timeText = (TextView) root.findViewById(ResourceIds.timeText);
            deadlineText = (TextView) root.findViewById(ResourceIds.deadlineText);
            deadlineIcon = (ImageView) root.findViewById(ResourceIds.deadlineIcon);
            taskLayout = (RelativeLayout) root.findViewById(ResourceIds.taskLayout);
            cardView = (CardView) root.findViewById(ResourceIds.cardView);
            colorBar = root.findViewById(ResourceIds.colorBar);
            // The constructor runs only on a freshly inflated row, so the colors captured here are
            // the layout's own and not ones set by an earlier bind.
            authorColors = authorText.getTextColors();
        }
    }

    /**
     * The superclass and both list fields receive the same list object, so until the first filter
     * publish the shown list and the full list are identical.
     */
    public FeedListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);

        // Sharing one reference means getCount and getItem work on the caller's list before any
        // filtering happens.
        visibleItems = objects;
        allItems = objects;

        dataStore = new OfflineDbHelper(context);
        // Snapshot taken once; ids added to the store later are not reflected in storedItems.
        storedItems = dataStore.getAllNuggetIds();
        // Reads a long preference that defaults to 6 when unset and narrows it with intValue; for
        // example, a stored 12 gives a 12-hour warning window for task deadlines.
        deadlineWarnHours = PrefsStore.getLongPrefOrDefault(context, "Knownuggets", "task_deadline_buffer", 6L).intValue();
    }

    @Override
    public FeedListItem getItem(int position) {
        // Reads from the filtered list, so a position indexes what is currently shown, not the
        // caller's full list; for example, after a filter leaves 3 matches, position 2 is the
        // third match.
        return (FeedListItem) visibleItems.get(position);
    }

    @Override
    public int getCount() {
        // Size of the shown list; the list view uses it to bound the positions it passes to
        // getItem and getView.
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on every call; it keeps no state of its own and works only
        // through the adapter's list fields.
        return new Filter() {
            // Under the Filter contract this runs off the UI thread, so it only reads allItems and
            // builds a fresh result; swapping the shown list is left to publishResults on the UI
            // thread.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty query returns the full list object itself, undoing any earlier
                // narrowing.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<FeedListItem> filtered = new ArrayList<>();
                    for (FeedListItem item : (List<FeedListItem>) allItems) {
                        // The text to match joins nugget name, notes, author first name and last
                        // name with single spaces, so a query can span fields; for example, first
                        // name "Ana" and last name "Ruiz" put "Ana Ruiz" in the body, which
                        // matches the query "a ruiz".
                        String body = item.getNugget().getName() + " " + item.getNugget().getNotes() + " " + item.getAuthor().getFirstName() + " " + item.getAuthor().getLastName();
                        // Both sides are lowercased, so the match ignores case. It is a plain
                        // substring test, so "sa" matches "Safety" and also "Vasa".
                        if (body.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase())) {
                            filtered.add(item);
                        }
                    }
                    // Matches keep their order from allItems, and the count mirrors the size of
                    // the filtered list.
                    results.values = filtered;
                    results.count = filtered.size();
                } else {
                    // Reports the full list unchanged, so publishing it shows every item again.
                    results.values = allItems;
                    results.count = allItems.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both branches make the result list the shown list and ask the view to rebind, so
                // an empty result shows an empty list rather than keeping the old rows.
                if (results.count == 0) {
                    visibleItems = (ArrayList<FeedListItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    visibleItems = (ArrayList<FeedListItem>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position, so item ids cannot tell rows apart.
        return 0;
    }

    /***
     * The content for each list item is inflated from an XML file(Resource Layout)
     * here we can define the required Views and do any data assignments in the
     * getView method
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binds one row in a fixed order: get or create the holder, set the title color from the
        // read state, load a thumbnail, fill in title, author and time, reset the type-dependent
        // views, and then let the type switch set tags, colors and icons. Later steps can override
        // earlier ones; for example, the task-list deadline styling replaces the title color
        // chosen from the read state.
        View view;
        final FeedListItem item = getItem(position);
        item.getNugget();

        /* create a new view of my layout and inflate it in the row */
        ViewHolder viewHolder = null;
        // With no row to recycle, a new one is inflated against parent without being attached,
        // since the list view attaches the returned view itself.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds2.feedListItem, parent, false);
            viewHolder = new ViewHolder(view);
            // Storing the holder as the tag is what lets the else branch recover it when this row
            // is recycled.
            view.setTag(viewHolder);
        } else {
            // A recycled row still shows what the previous bind set, so each visual property must
            // be assigned again below for the new item.
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Read items get one fixed title color and the resource time color; unread items get a
        // different fixed title color. Type-specific code further down may set the title color
        // again.
        if (item.isRead) {
            viewHolder.titleText.setTextColor(Color.parseColor("#757575"));
            viewHolder.timeText.setTextColor(parent.getContext().getResources().getColor(ColorIds.timeTextColor));
        } else {
            viewHolder.titleText.setTextColor(Color.parseColor("#000000"));
        }

        // The thumbnail choice branches on the nugget's name, not its type, comparing it to
        // "image-text" while ignoring case.
        if (item.getNugget().getName().equalsIgnoreCase("image-text")) {
            // For that name: if the thumbnail is non-empty and equals the mini thumbnail, the
            // first payload image URL is loaded instead, when present; if the thumbnail differs,
            // the thumbnail is loaded; if there is no thumbnail, the first payload image is tried,
            // then the mini thumbnail, then the author avatar.
            if (item.getNugget().getThumbnail() != null && !item.getNugget().getThumbnail().isEmpty()) {
                // The comparison ignores case. When the two strings match, nothing is loaded
                // unless the first payload image has a non-empty URL.
                if (item.getNugget().getThumbnail().equalsIgnoreCase(item.getNugget().getMiniThumbnail())) {
                    if (item.getNugget().getPayload().getImages() != null && !item.getNugget().getPayload().getImages().isEmpty() && item.getNugget().getPayload().getImages().get(0).getUrl() != null && !item.getNugget().getPayload().getImages().get(0).getUrl().isEmpty()) {
                        try {
                            // A load failure is caught and printed, so one bad URL does not stop
                            // the rest of the row from being bound.
                            ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getNugget().getPayload().getImages().get(0).getUrl());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getNugget().getThumbnail());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (item.getNugget().getPayload().getImages() != null && !item.getNugget().getPayload().getImages().isEmpty()) {
                if (item.getNugget().getPayload().getImages().get(0).getUrl() != null && !item.getNugget().getPayload().getImages().get(0).getUrl().isEmpty()) {
                    try {
                        ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getNugget().getPayload().getImages().get(0).getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (item.getNugget().getMiniThumbnail() != null && !item.getNugget().getMiniThumbnail().equals("")) {
                    try {
                        ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getNugget().getMiniThumbnail());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.getAuthor().getAvatar() != null && !item.getAuthor().getAvatar().equals("")) {
                    try {
                        ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getAuthor().getAvatar());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // For other names, the fallback order is nugget thumbnail, mini thumbnail, first
            // payload image URL, then author avatar, and only the first non-empty source is
            // loaded; for example, an empty thumbnail with a set mini thumbnail loads the mini
            // thumbnail and never reaches the payload images.
            if (item.getNugget().getThumbnail() != null && !item.getNugget().getThumbnail().isEmpty()) {
                try {
                    ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getNugget().getThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (item.getNugget().getMiniThumbnail() != null && !item.getNugget().getMiniThumbnail().equals("")) {
                try {
                    ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getNugget().getMiniThumbnail());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (item.getNugget().getPayload().getImages() != null && !item.getNugget().getPayload().getImages().isEmpty()) {
                // A present but empty first image URL ends the chain here; the avatar is not
                // tried, because this else-if already matched on a non-empty image list.
                if (item.getNugget().getPayload().getImages().get(0).getUrl() != null && !item.getNugget().getPayload().getImages().get(0).getUrl().equals("")) {
                    try {
                        ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getNugget().getPayload().getImages().get(0).getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (item.getAuthor().getAvatar() != null && !item.getAuthor().getAvatar().equals("")) {
                try {
                    ImageLoaderUtils.loadImage(viewHolder.thumbnail, item.getAuthor().getAvatar());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /* assign title, author and time */
        viewHolder.titleText.setText(item.getNugget().getName());
        // Long titles are cut at the end with an ellipsis.
        viewHolder.titleText.setEllipsize(TextUtils.TruncateAt.END);
        // The author line is the first and last name joined by a single space.
        viewHolder.authorText.setText(String.format("%s %s", item.getAuthor().getFirstName(), item.getAuthor().getLastName()));
        // Relative time text is recomputed from the nugget's creation time on every bind.
        viewHolder.timeText.setText(TimeAgo.getTimeAgo(parent.getContext(), item.getNugget().getCreatedAt()));

        // Hides the type-dependent parts before the switch, so a recycled row does not keep the
        // tags or task block of its previous item; each case below turns back on only what it
        // needs.
        viewHolder.audioTags.setVisibility(View.GONE);
        viewHolder.videoTags.setVisibility(View.GONE);
        viewHolder.quizTags.setVisibility(View.GONE);
        viewHolder.tagsContainer.setVisibility(View.GONE);
        viewHolder.taskLayout.setVisibility(View.GONE);
        // Restores the layout's original author colors, undoing overrides a task-list bind may
        // have left on this recycled row.
        viewHolder.authorText.setTextColor(viewHolder.authorColors);

        // A type string matched by no case keeps only the resets above. Each media case shows the
        // thumbnail, shows one tag group when the tag list is non-empty, and sets the card
        // background, a colored side bar and a type icon. The bar color depends on the type and,
        // for video-only and youtube, also on the read state.
        switch (item.getNugget().getType()) {
            case "video-only":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);

                // A null tag list skips tag handling entirely, leaving the container hidden by the
                // earlier reset; an empty list hides it explicitly.
                if (item.getNugget().getTags() != null) {
                    if (item.getNugget().getTags().size() == 0) {
                        viewHolder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        viewHolder.tagsContainer.setVisibility(View.VISIBLE);
                        viewHolder.videoTags.setVisibility(View.VISIBLE);

                        // clear all previous tags
                        ArrayList<String> blankTags = new ArrayList<>();
                        viewHolder.audioTags.setTags(blankTags);
                        viewHolder.textTags.setTags(blankTags);
                        viewHolder.videoTags.setTags(blankTags);
                        viewHolder.quizTags.setTags(blankTags);

                        // add new tags list
                        viewHolder.videoTags.setTags(item.getNugget().getTags());
                    }
                }

                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#000000"));
                    // dp2px converts 3 dp for this screen and the int cast truncates the result,
                    // so for example 4.5 px becomes 4; the width is written into the bar's
                    // existing layout params.
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.videoIcon);
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#51e78f"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.videoIcon);
                }
                break;

            // Quiz rows use the quiz tag group and quiz icon, with the same styling whether the
            // item is read or unread.
            case "quiz":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                if (item.getNugget().getTags() != null) {
                    if (item.getNugget().getTags().size() == 0) {
                        viewHolder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        viewHolder.tagsContainer.setVisibility(View.VISIBLE);
                        viewHolder.quizTags.setVisibility(View.VISIBLE);

                        // clear all previous tags
                        ArrayList<String> blankTags = new ArrayList<>();
                        viewHolder.audioTags.setTags(blankTags);
                        viewHolder.textTags.setTags(blankTags);
                        viewHolder.videoTags.setTags(blankTags);
                        viewHolder.quizTags.setTags(blankTags);

                        // add new tags list
                        viewHolder.quizTags.setTags(item.getNugget().getTags());
                    }
                }

                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#fce105"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.quizIcon);
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#fce105"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.quizIcon);
                }
                break;

            // Image-audio rows share the audio tag group, bar color and icon with audio-only rows.
            case "image-audio":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                if (item.getNugget().getTags() != null) {
                    if (item.getNugget().getTags().size() == 0) {
                        viewHolder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        viewHolder.tagsContainer.setVisibility(View.VISIBLE);
                        viewHolder.audioTags.setVisibility(View.VISIBLE);

                        // clear all previous tags
                        ArrayList<String> blankTags = new ArrayList<>();
                        viewHolder.audioTags.setTags(blankTags);
                        viewHolder.textTags.setTags(blankTags);
                        viewHolder.videoTags.setTags(blankTags);
                        viewHolder.quizTags.setTags(blankTags);

                        // add new tags list
                        viewHolder.audioTags.setTags(item.getNugget().getTags());
                    }
                }

                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#13a0f1"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.audioIcon);
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#13a0f1"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.audioIcon);
                }
                break;

            // YouTube rows are styled like video-only rows: video tag group, video icon, and a bar
            // color that differs between read and unread.
            case "youtube":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                if (item.getNugget().getTags() != null) {
                    if (item.getNugget().getTags().size() == 0) {
                        viewHolder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        viewHolder.tagsContainer.setVisibility(View.VISIBLE);

                        // clear all previous tags
                        ArrayList<String> blankTags = new ArrayList<>();
                        viewHolder.audioTags.setTags(blankTags);
                        viewHolder.textTags.setTags(blankTags);
                        viewHolder.videoTags.setTags(blankTags);
                        viewHolder.quizTags.setTags(blankTags);

                        viewHolder.videoTags.setVisibility(View.VISIBLE);
                        viewHolder.videoTags.setTags(item.getNugget().getTags());
                    }
                }

                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#000000"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.videoIcon);
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#51e78f"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.videoIcon);
                }
                break;

            // Image-text rows share the text tag group, bar color and icon with text-only rows.
            case "image-text":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);

                if (item.getNugget().getTags() != null) {
                    if (item.getNugget().getTags().size() == 0) {
                        viewHolder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        viewHolder.tagsContainer.setVisibility(View.VISIBLE);
                        viewHolder.textTags.setVisibility(View.VISIBLE);

                        // clear all previous tags
                        ArrayList<String> blankTags = new ArrayList<>();
                        viewHolder.audioTags.setTags(blankTags);
                        viewHolder.textTags.setTags(blankTags);
                        viewHolder.videoTags.setTags(blankTags);
                        viewHolder.quizTags.setTags(blankTags);

                        // add new tags list
                        viewHolder.textTags.setTags(item.getNugget().getTags());
                    }
                }

                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#7352ff"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.textIcon);
                    // For a read image-text item, this sets the same title color the read-state
                    // step already applied.
                    viewHolder.titleText.setTextColor(Color.parseColor("#757575"));
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#7352ff"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.textIcon);
                }
                break;

            case "text-only":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                if (item.getNugget().getTags() != null) {
                    if (item.getNugget().getTags().size() == 0) {
                        viewHolder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        viewHolder.tagsContainer.setVisibility(View.VISIBLE);
                        viewHolder.textTags.setVisibility(View.VISIBLE);

                        // clear all previous tags
                        ArrayList<String> blankTags = new ArrayList<>();
                        viewHolder.audioTags.setTags(blankTags);
                        viewHolder.textTags.setTags(blankTags);
                        viewHolder.videoTags.setTags(blankTags);
                        viewHolder.quizTags.setTags(blankTags);

                        // add new tags list
                        viewHolder.textTags.setTags(item.getNugget().getTags());
                    }
                }

                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#7352ff"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.textIcon);
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#7352ff"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.textIcon);
                }
                break;

            case "audio-only":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                if (item.getNugget().getTags() != null) {
                    if (item.getNugget().getTags().size() == 0) {
                        viewHolder.tagsContainer.setVisibility(View.GONE);
                    } else {
                        viewHolder.tagsContainer.setVisibility(View.VISIBLE);
                        viewHolder.audioTags.setVisibility(View.VISIBLE);

                        // clear all previous tags
                        ArrayList<String> blankTags = new ArrayList<>();
                        viewHolder.audioTags.setTags(blankTags);
                        viewHolder.textTags.setTags(blankTags);
                        viewHolder.videoTags.setTags(blankTags);
                        viewHolder.quizTags.setTags(blankTags);

                        // add new tags list
                        viewHolder.audioTags.setTags(item.getNugget().getTags());
                    }
                }

                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#13a0f1"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.audioIcon);
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#13a0f1"));
                    float widthDp = UIUtils.dp2px(parent.getContext().getResources(), 3f);
                    viewHolder.colorBar.getLayoutParams().width = (int) widthDp;
                    viewHolder.typeIcon.setImageResource(DrawableIds.audioIcon);
                }
                break;

            // Task-list rows hide the thumbnail and show the task block instead of tags. The card
            // is styled first by read state and then, when a deadline is set, by how close that
            // deadline is.
            case "tasklist":
                viewHolder.thumbnail.setVisibility(View.VISIBLE);
                // The thumbnail ends up hidden; the visible call just before is overridden
                // immediately.
                viewHolder.thumbnail.setVisibility(View.GONE);
                viewHolder.taskLayout.setVisibility(View.VISIBLE);

                viewHolder.taskContainer.setBackgroundResource(DrawableIds.taskBackground);

                // This read-state styling stands only when there is no deadline to restyle the
                // card; each deadline band sets its own card background.
                if (item.isRead()) {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#000000"));
                    viewHolder.typeIcon.setImageResource(DrawableIds.taskReadIcon);
                } else {
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#C74B56"));
                    viewHolder.typeIcon.setImageResource(DrawableIds.taskUnreadIcon);
                }

                // A deadline of 0 or less means none is set; otherwise the value is passed to Date
                // as epoch milliseconds.
                if (item.getNugget().getDeadline() > 0) {
                    Date dueDate = new Date(item.getNugget().getDeadline());
                    Date dateToday = new Date();

                    // The pattern yields a short month name, a two-digit day, a 12-hour clock time
                    // and an AM/PM marker, formatted in the device's default locale and time zone.
                    DateFormat formattedTime = new SimpleDateFormat("MMM dd hh:mm aaa");
                    formattedTime.setTimeZone(TimeZone.getDefault());
                    String dueDateFriendlyDate = formattedTime.format(dueDate);

                    // Three bands by time left: a negative difference is overdue, anything up to
                    // the warning window gets the warning style, and anything beyond it gets the
                    // normal task style.
                    if ((dueDate.getTime() - dateToday.getTime()) < 0) {
                        viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#A72D2C"));
                        viewHolder.colorBar.setBackgroundColor(Color.parseColor("#EF5350"));
                        viewHolder.authorText.setTextColor(Color.parseColor("#ffffff"));
                        viewHolder.typeIcon.setImageResource(DrawableIds.taskReadIcon);
                        viewHolder.titleText.setTextColor(Color.parseColor("#ffffff"));
                        viewHolder.timeText.setTextColor(parent.getContext().getResources().getColor(ColorIds.timeTextColor));
                    } else {
                        // The window in milliseconds is hours times 3,600,000. With the default 6
                        // that is 21,600,000, so a deadline 3 hours away (10,800,000 ms) falls in
                        // the warning band and one 8 hours away (28,800,000 ms) does not.
                        if ((dueDate.getTime() - dateToday.getTime()) <= 1000 * 60 * 60 * deadlineWarnHours) {
                            viewHolder.titleText.setTextColor(Color.parseColor("#000000"));
                            viewHolder.authorText.setTextColor(Color.parseColor("#000000"));
                            viewHolder.timeText.setTextColor(Color.parseColor("#000000"));
                            viewHolder.typeIcon.setImageResource(DrawableIds.taskReadIcon);

                            viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#F5A623"));
                            viewHolder.colorBar.setBackgroundColor(Color.parseColor("#FFEB3B"));
                        } else {
                            // This test is the complement of the warning test, so it holds
                            // whenever this branch is reached.
                            if ((dueDate.getTime() - dateToday.getTime()) > 1000 * 60 * 60 * deadlineWarnHours) {
                                viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#A72D2C"));
                                viewHolder.colorBar.setBackgroundColor(Color.parseColor("#C74B56"));
                                viewHolder.authorText.setTextColor(Color.parseColor("#000000"));
                                viewHolder.typeIcon.setImageResource(DrawableIds.taskUnreadIcon);
                                viewHolder.titleText.setTextColor(Color.parseColor("#000000"));
                                viewHolder.timeText.setTextColor(parent.getContext().getResources().getColor(ColorIds.timeTextColor));
                            }
                        }
                    }
                    // The deadline text and icon are set the same way for all three bands, using
                    // the date string formatted before the band checks.
                    viewHolder.deadlineText.setText("" + dueDateFriendlyDate);
                    viewHolder.deadlineIcon.setImageResource(DrawableIds.deadlineIcon);
                } else {
                    // Without a deadline, the deadline text is cleared and the colors fall back to
                    // the plain task style, overriding the read-state colors set above.
                    viewHolder.deadlineText.setText("");
                    viewHolder.authorText.setTextColor(Color.parseColor("#000000"));
                    viewHolder.titleText.setTextColor(Color.parseColor("#000000"));
                    viewHolder.timeText.setTextColor(parent.getContext().getResources().getColor(ColorIds.timeTextColor));
                    viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                    viewHolder.colorBar.setBackgroundColor(Color.parseColor("#C74B56"));
                }
        }
        // Returns the newly inflated or recycled row, now bound to the item at this position.
        return view;
    }

}
