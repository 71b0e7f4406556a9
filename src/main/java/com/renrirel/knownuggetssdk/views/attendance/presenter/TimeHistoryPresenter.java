/*
 * Relays time-history cache requests from a view to its model and sends the model's events, or its
 * failure, back to the view. The constructor builds the model with this presenter as its listener.
 * After destroy both references are null, so later requests and late model replies are ignored.
 */
package com.renrirel.knownuggetssdk.views.attendance.presenter;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.attendance.model.TimeHistoryModel;
import com.renrirel.knownuggetssdk.views.attendance.model.TimeHistoryModelContract;
import com.renrirel.knownuggetssdk.views.attendance.view.TimeHistoryViewContract;

import java.util.ArrayList;

public class TimeHistoryPresenter implements TimeHistoryPresenterContract {

    private TimeHistoryViewContract view;
    private TimeHistoryModelContract model;

    public TimeHistoryPresenter(TimeHistoryViewContract view) {
        this.view = view;
        model = new TimeHistoryModel(this);
    }

    private TimeHistoryModelContract getModel() {
        return model;
    }

    private TimeHistoryViewContract getView() {
        return view;
    }

    /**
     * The view is cleared before the model is destroyed, so a reply that arrives during teardown
     * finds no view.
     */
    @Override
    public void destroy() {
        view = null;

        if (getModel() != null) {
            getModel().destroy();
        }
        model = null;
    }

    /**
     * A null user is replaced by the stored user from DataUtils before the model is asked.
     */
    @Override
    public void getCacheData(Context context, User user) {
        if (user == null) {
            user = DataUtils.getUser(context);
        }
        if (getModel() != null) {
            getModel().getCacheData(context, user);
        }
    }

    /**
     * Called back by the model; dropped if the view is already gone.
     */
    @Override
    public void onCacheDataReceived(ArrayList<AttendanceEvent> events) {
        if (getView() != null) {
            getView().onCacheDataReceived(events);
        }
    }

    @Override
    public void onCacheDataRetrievingFailed() {
        if (getView() != null) {
            getView().onCacheDataRetrievingFailed();
        }
    }
}
