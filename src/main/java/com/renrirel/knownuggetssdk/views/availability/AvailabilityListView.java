/*
 * Builds a seven-date window starting at today's midnight and asks AvailabilityHelper for the
 * entries in that window. It keeps them in a map of date, then eventId, and redraws that map as
 * plain text rows. Entries arrive in batches and are merged in. A removal names only its date, so
 * that date is read once from the database and replaced whole. Every change rebuilds all rows, the
 * empty label shows whenever no row results, and the map is never cleared while the view exists.
 */
package com.renrirel.knownuggetssdk.views.availability;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.activities.availability.AvailabilityCreateActivity;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user's availability for the coming week (today and the next six days), one line per entry,
 * kept live through AvailabilityHelper.requestGetAvailability; "Add availability" opens
 * AvailabilityCreateActivity for today.
 */
public class AvailabilityListView extends LinearLayout {

    /** Entries of one date as they are added ({eventId: entry}), and dates that lost an entry. */
    public interface AvailabilityRPClistener {
        void onAvailabilityRPCresponse(HashMap<String, HashMap<String, Object>> availability);

        void onAvailabilityRemoved(String date);
    }

    /**
     * Number of dates shown, counting today; it also fixes the end of the queried range, so
     * changing it widens both.
     */
    static final int DAYS = 7;

    /** date key (yyyy-MM-dd) -> eventId -> entry */
    private final TreeMap<String, TreeMap<String, Map<String, Object>>> entries = new TreeMap<>();
    private LinearLayout llAvailability;
    private TextView tvEmpty;

    public AvailabilityListView(Context context) {
        super(context);
        initView(context);
    }

    public AvailabilityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ka_sdk_view_availability_list, this, true);
        llAvailability = view.findViewById(R.id.ll_availability);
        tvEmpty = view.findViewById(R.id.tv_no_availability);
        view.findViewById(R.id.tv_add_availability).setOnClickListener(v ->
                getContext().startActivity(new Intent(getContext(), AvailabilityCreateActivity.class)));

        long start = DateTimeUtils.getStartOfDay(System.currentTimeMillis());
        ArrayList<String> dates = new ArrayList<>();
        for (int i = 0; i < DAYS; i++) {
            // Adding an hour before taking the start of day keeps each key on the intended date
            // when a day is not 24 hours long; if today lasts 25 hours, start + 24h is 23:00 today
            // and would repeat today's key, while start + 25h is midnight tomorrow.
            dates.add(DateTimeUtils.formatWithPattern(DateTimeUtils.getStartOfDay(start + i * 86400000L + 3600000L), "yyyy-MM-dd"));
        }
        // One millisecond before the midnight after the seventh date, so the range covers all
        // seven dates inclusively and nothing of the eighth.
        long end = DateTimeUtils.getStartOfDay(start + DAYS * 86400000L + 3600000L) - 1;
        AvailabilityHelper.Companion.requestGetAvailability(context, start, end, dates, new AvailabilityRPClistener() {
            @Override
            public void onAvailabilityRPCresponse(HashMap<String, HashMap<String, Object>> availability) {
                // Each batch is merged: entries already held stay, and an entry with the same
                // eventId on the same date is replaced.
                for (Map.Entry<String, HashMap<String, Object>> e : availability.entrySet()) {
                    Object startTime = e.getValue().get("startTime");
                    // Entries without a Long startTime are dropped, which is what lets line() cast
                    // startTime without a check.
                    if (!(startTime instanceof Long)) continue;
                    // The bucket comes from the entry's own startTime, formatted like the date
                    // keys, not from the response key, which is the eventId.
                    String date = DateTimeUtils.formatWithPattern((Long) startTime, "yyyy-MM-dd");
                    TreeMap<String, Map<String, Object>> ofDate = entries.get(date);
                    if (ofDate == null) {
                        ofDate = new TreeMap<>();
                        entries.put(date, ofDate);
                    }
                    ofDate.put(e.getKey(), e.getValue());
                }
                showEntries();
            }

            @Override
            public void onAvailabilityRemoved(String date) {
                reloadDate(date);
            }
        });
        // Drawn once before any response, so the empty label shows while nothing has arrived.
        showEntries();
    }

    /** Only the date of a removed entry is known, so that date's entries are read again. */
    private void reloadDate(String date) {
        // Reads the user's Availability node for this date under the organization's shifts once;
        // child keys become the eventIds.
        Helper.clientOrgRef(getContext()).child(DataUtils.getOrganization(getContext())).child("shifts")
                .child("Availability").child(Helper.getUserUid(getContext())).child(date)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        TreeMap<String, Map<String, Object>> ofDate = new TreeMap<>();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            if (child.getValue() instanceof Map && ((Map<?, ?>) child.getValue()).get("startTime") instanceof Long) {
                                //noinspection unchecked
                                ofDate.put(child.getKey(), (Map<String, Object>) child.getValue());
                            }
                        }
                        // The fresh bucket replaces the old one whole; a read with no children
                        // leaves an empty bucket, so that date's rows disappear.
                        entries.put(date, ofDate);
                        showEntries();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    private void showEntries() {
        llAvailability.removeAllViews();
        // Rows come out in date order, since yyyy-MM-dd keys sort as text in calendar order, and
        // within a date in eventId order, not by time.
        for (TreeMap<String, Map<String, Object>> ofDate : entries.values()) {
            for (Map<String, Object> entry : ofDate.values()) {
                TextView row = new TextView(getContext());
                row.setText(line(entry));
                llAvailability.addView(row);
            }
        }
        tvEmpty.setVisibility(llAvailability.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** "Mon, 05 Mar  09:00 AM - 05:00 PM  Available" */
    private String line(Map<String, Object> entry) {
        // startTime is a Long here because both insertion paths check it; endTime is optional and
        // left off when it is not a Long.
        long start = (Long) entry.get("startTime");
        Object end = entry.get("endTime");
        String s = DateTimeUtils.formatWithPattern(start, "EEE, dd MMM") + "  " + DateTimeUtils.formatWithPattern(start, "hh:mm a");
        if (end instanceof Long) s += " - " + DateTimeUtils.formatWithPattern((Long) end, "hh:mm a");
        // Only an explicit false marks the entry unavailable; a missing or non-boolean isAvailable
        // reads as available.
        boolean available = !Boolean.FALSE.equals(entry.get("isAvailable"));
        return s + "  " + getContext().getString(available ? R.string.available : R.string.unavailable);
    }
}
