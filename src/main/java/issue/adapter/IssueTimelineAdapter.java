/*
 * Keeps the issue's updates in one list and derives a flat row list from it. Each change
 * (setUpdates, addUpdate, removeUpdate) ends in buildRows, which sorts the updates by timestamp,
 * puts a date string before every new calendar day and redraws everything. getItemViewType maps
 * each row to a view type, onCreateViewHolder builds the matching holder, and onBindViewHolder
 * picks the bind call by the holder's class, so these three must agree on every type. Holders get
 * the screen's listener, and FormIssueHolder and UpdateHolder also get the nugget at bind time.
 */
package issue.adapter;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.issues.FormIssueHolder;
import app.issues.ImageGalleryHolder;
import app.issues.ImageIssueHolder;
import app.issues.PdfIssueHolder;
import app.issues.TaskStatusHolder;
import app.issues.TimestampHolder;
import app.issues.UpdateHolder;

import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.UserIssue;

import java.util.ArrayList;
import java.util.List;

/**
 * The issue timeline (IssueView): the issue's updates oldest first, each under a row with its
 * date, one card per update type ("status", "image", "pdf", "create_form"/"close_form", text
 * updates); a type this version has no card for shows the update-your-app notice.
 */
public class IssueTimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Taps on a timeline card, handled by the screen. */
    public interface OnIssueActionListener {
        void onFormClicked(UserIssue issue);

        void onImageClicked(List<String> images, int position);
    }

    /**
     * View types: TYPE_DATE is used for every String row and the others come from the update's
     * type string; onCreateViewHolder switches on the same values.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_STATUS = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_PDF = 3;
    private static final int TYPE_FORM = 4;
    private static final int TYPE_UPDATE = 5;
    private static final int TYPE_UNSUPPORTED = 6;

    private final Nugget nugget;
    private final boolean isCreator;
    private final OnIssueActionListener listener;
    /**
     * One pool handed to every ImageGalleryHolder this adapter creates, so the galleries share
     * recycled views instead of each keeping its own.
     */
    private final RecyclerView.RecycledViewPool imagePool = new RecyclerView.RecycledViewPool();
    /**
     * Source of truth for the timeline; rows is rebuilt from it after every change, and it is left
     * sorted by timestamp.
     */
    private final List<UserIssue> updates = new ArrayList<>();
    /** Date rows (String) and updates (UserIssue) in display order. */
    private final List<Object> rows = new ArrayList<>();

    public IssueTimelineAdapter(Nugget nugget, boolean isCreator, OnIssueActionListener listener) {
        this.nugget = nugget;
        this.isCreator = isCreator;
        this.listener = listener;
    }

    /**
     * The given list is copied element by element, so later changes to it do not reach the
     * adapter.
     */
    public void setUpdates(List<UserIssue> list) {
        updates.clear();
        updates.addAll(list);
        buildRows();
    }

    /** Adds an update, or replaces the one with the same key (an edited form update). */
    public void addUpdate(UserIssue issue) {
        // Matching is by key only; an update whose key is null never matches and is always
        // appended.
        int index = indexOf(issue.getKey());
        if (index >= 0) {
            updates.set(index, issue);
        } else {
            updates.add(issue);
        }
        buildRows();
    }

    /**
     * An update whose key is not in the list is ignored without redrawing.
     */
    public void removeUpdate(UserIssue issue) {
        int index = indexOf(issue.getKey());
        if (index >= 0) {
            updates.remove(index);
            buildRows();
        }
    }

    /** Key of the newest update shown, or null with none. */
    public String getLastKey() {
        // Because buildRows leaves updates sorted by timestamp, the last element is the newest; of
        // several with the same timestamp it is the one that came last, since List.sort is stable.
        return updates.isEmpty() ? null : updates.get(updates.size() - 1).getKey();
    }

    /**
     * Linear scan; entries with a null key are skipped and a null argument never matches, giving
     * -1.
     */
    private int indexOf(String key) {
        for (int i = 0; i < updates.size(); i++) {
            if (updates.get(i).getKey() != null && updates.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private void buildRows() {
        // Sorting first keeps each day's updates together, which the header step below relies on.
        updates.sort((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
        rows.clear();
        String lastDate = null;
        for (UserIssue issue : updates) {
            // Formatted in the device's default time zone, so grouping follows the local calendar
            // day; a header is added only when this string differs from the previous update's.
            // Example: updates on day A, day A, day B give rows A, update, update, B, update.
            String date = DateFormat.format("dd MMM yyyy", issue.getTimestamp()).toString();
            if (!date.equals(lastDate)) {
                rows.add(date);
                lastDate = date;
            }
            rows.add(issue);
        }
        // Rows are rebuilt wholesale, so every visible row is rebound rather than reporting single
        // inserts or moves.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        // Anything that is not an update is a date header string.
        if (!(row instanceof UserIssue)) {
            return TYPE_DATE;
        }
        // A null type becomes the empty string, which matches no case and lands on
        // TYPE_UNSUPPORTED; switching on a null String would throw.
        String type = ((UserIssue) row).getType() != null ? ((UserIssue) row).getType() : "";
        switch (type) {
            case "status":
                return TYPE_STATUS;
            case "image":
                return TYPE_IMAGE;
            case "pdf":
                return TYPE_PDF;
            // Form creation and form closing share one card.
            case "create_form":
            case "close_form":
                return TYPE_FORM;
            // Title, description and location edits, remarks and severity all use the generic
            // update card.
            case "title_update":
            case "desc_update":
            case "location_update":
            case "remark":
            case "severity":
                return TYPE_UPDATE;
            default:
                return TYPE_UNSUPPORTED;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_DATE:
                return new TimestampHolder(inflater.inflate(LayoutIds.issue_timeline_date, parent, false));
            case TYPE_STATUS:
                return new TaskStatusHolder(inflate(inflater, parent, LayoutIds.issue_timeline_status), listener, isCreator);
            case TYPE_IMAGE:
                return new ImageGalleryHolder(inflate(inflater, parent, LayoutIds.issue_timeline_gallery), listener, imagePool);
            case TYPE_PDF:
                return new PdfIssueHolder(inflate(inflater, parent, LayoutIds.issue_timeline_pdf), listener);
            case TYPE_FORM:
                return new FormIssueHolder(inflate(inflater, parent, LayoutIds.issue_timeline_form), listener);
            case TYPE_UPDATE:
                return new UpdateHolder(inflate(inflater, parent, LayoutIds.issue_timeline_update), listener);
            default:
                // Unsupported types reuse the update layout with ImageIssueHolder, which is bound
                // only through showUpdateMessage and never gets the row's data.
                return new ImageIssueHolder(inflate(inflater, parent, LayoutIds.issue_timeline_update), listener);
        }
    }

    private View inflate(LayoutInflater inflater, ViewGroup parent, int layout) {
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch is chosen by holder class rather than view type; the casts hold because
        // getItemViewType yields a TimestampHolder only for String rows and the other holders only
        // for UserIssue rows.
        Object row = rows.get(position);
        if (holder instanceof TimestampHolder) {
            ((TimestampHolder) holder).setTimestamp((String) row);
        } else if (holder instanceof TaskStatusHolder) {
            ((TaskStatusHolder) holder).bind((UserIssue) row);
        } else if (holder instanceof ImageGalleryHolder) {
            ((ImageGalleryHolder) holder).bind((UserIssue) row);
        } else if (holder instanceof PdfIssueHolder) {
            ((PdfIssueHolder) holder).bind((UserIssue) row);
        } else if (holder instanceof FormIssueHolder) {
            ((FormIssueHolder) holder).bind((UserIssue) row, nugget);
        } else if (holder instanceof UpdateHolder) {
            ((UpdateHolder) holder).bind((UserIssue) row, nugget);
        } else if (holder instanceof ImageIssueHolder) {
            ((ImageIssueHolder) holder).showUpdateMessage();
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
