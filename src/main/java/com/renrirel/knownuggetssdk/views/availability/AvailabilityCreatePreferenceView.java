package com.renrirel.knownuggetssdk.views.availability;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The create screen of AvailabilityCreateActivity: one availability (or unavailability) for the day
 * the intent names under "selectedDate" (today without it), from a start to an end time, with notes.
 * Save sends it through AvailabilityHelper.requestAddAvailability (RPC/addUserAvailability); start and
 * end go as local "yyyy-MM-dd HH:mm" strings, the zone offset beside them.
 */
public class AvailabilityCreatePreferenceView extends RelativeLayout {

    /** Reply of the addUserAvailability RPC (create or delete). */
    public interface AvailabilityRPClistener {
        void onRPCdbFail();

        void onRPCresponse(boolean isSuccess, HashMap<String, Object> responseMap);
    }

    private TextView tvDate;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private CompoundButton swAvailable;
    private EditText etNotes;

    private long selectedDate;
    private int startHour = 9;
    private int startMinute = 0;
    private int endHour = 17;
    private int endMinute = 0;

    public AvailabilityCreatePreferenceView(Context context) {
        super(context);
        initView(context);
    }

    public AvailabilityCreatePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AvailabilityCreatePreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ka_sdk_view_create_preference_availability, this, true);
        tvDate = view.findViewById(R.id.tv_date);
        tvStartTime = view.findViewById(R.id.tv_start_time);
        tvEndTime = view.findViewById(R.id.tv_end_time);
        swAvailable = view.findViewById(R.id.sw_available);
        etNotes = view.findViewById(R.id.et_notes);

        long date = System.currentTimeMillis();
        if (context instanceof Activity && ((Activity) context).getIntent() != null) {
            date = ((Activity) context).getIntent().getLongExtra("selectedDate", date);
        }
        selectedDate = DateTimeUtils.getStartOfDay(date);
        tvDate.setText(DateTimeUtils.formatWithPattern(selectedDate, "EEEE, dd MMMM yyyy"));
        showTimes();

        tvStartTime.setOnClickListener(v -> new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            startHour = hour;
            startMinute = minute;
            showTimes();
        }, startHour, startMinute, false).show());
        tvEndTime.setOnClickListener(v -> new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            endHour = hour;
            endMinute = minute;
            showTimes();
        }, endHour, endMinute, false).show());
        view.findViewById(R.id.tv_save).setOnClickListener(v -> save());
        view.findViewById(R.id.ka_sdk_iv_back).setOnClickListener(v -> onBackPressed());
    }

    private void showTimes() {
        tvStartTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", startHour, startMinute));
        tvEndTime.setText(String.format(Locale.ENGLISH, "%02d:%02d", endHour, endMinute));
    }

    /** Start and end picked on the shown day, as "yyyy-MM-dd HH:mm". */
    private String timeOfDay(int hour, int minute) {
        return DateTimeUtils.formatWithPattern(selectedDate, "yyyy-MM-dd")
                + String.format(Locale.ENGLISH, " %02d:%02d", hour, minute);
    }

    private void save() {
        if (!NetworkUtils.isOnWifiOrMobile(getContext())) {
            Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getContext(), R.string.saving_availability, Toast.LENGTH_SHORT).show();
        AvailabilityHelper.Companion.requestAddAvailability(getContext(), selectedDate,
                timeOfDay(startHour, startMinute), timeOfDay(endHour, endMinute), swAvailable.isChecked(),
                0L, "", 0L, new ArrayList<>(), etNotes.getText().toString().trim(),
                new AvailabilityRPClistener() {
                    @Override
                    public void onRPCdbFail() {
                        Toast.makeText(getContext(), R.string.save_availability_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRPCresponse(boolean isSuccess, HashMap<String, Object> responseMap) {
                        if (isSuccess) {
                            Toast.makeText(getContext(), R.string.availability_saved, Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        } else if (responseMap.get("error") instanceof String) {
                            Toast.makeText(getContext(), (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), R.string.save_availability_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /** Closes the screen (AvailabilityCreateActivity leaves back handling to this view). */
    public void onBackPressed() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }
}
