package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.gamification.GamificationPoint;
import com.renrirel.knownuggetssdk.modelClasses.gamification.ModulePoint;

import java.util.HashMap;

/**
 * Tells the user that an action on a nugget (created, submitted, updated, completed, consumed, ...)
 * went through, with the points the organization gives for it: the stored gamification points
 * (Helper.getGamificationPoint) per module (the nugget's classification type) and action.
 */
public final class GamificationNotifier {

    /** Called once the user has seen the message. */
    public interface OkCallback {
        void onOkClicked();
    }

    /** The same callback under the name the video screens use. */
    public interface OnOkListener extends OkCallback {
    }

    private GamificationNotifier() {
    }

    /**
     * Shows the message, with the action's points when the organization gives any: as a toast for
     * the "toast" display type, else as a dialog whose OK calls the callback. After a toast the
     * callback is called at once.
     */
    public static void showGamificationReward(Context context, Nugget nugget, String displayType, String message,
                                              String action, OkCallback callback) {
        if (context == null) {
            return;
        }
        int points = pointsFor(context, nugget, action);
        String text = points > 0 ? context.getString(R.string.gamification_points_earned, message, points) : message;
        if ("toast".equals(displayType)) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.onOkClicked();
            }
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onOkClicked();
                    }
                })
                .show();
    }

    public static void showNotification(Context context, Nugget nugget, String displayType, String message,
                                        String action, OnOkListener listener) {
        showGamificationReward(context, nugget, displayType, message, action, listener);
    }

    /** The points of the nugget's module for the action, 0 when none are stored. */
    static int pointsFor(Context context, Nugget nugget, String action) {
        HashMap stored = Helper.getGamificationPoint(context);
        if (stored == null || nugget == null || nugget.getClassificationType() == null || action == null) {
            return 0;
        }
        Gson gson = new Gson();
        GamificationPoint point = gson.fromJson(gson.toJsonTree(stored), GamificationPoint.class);
        ModulePoint module = moduleOf(point, nugget.getClassificationType());
        if (module == null) {
            return 0;
        }
        switch (action) {
            case "created":
                return module.getCreate();
            case "submitted":
                return module.getSubmit();
            case "updated":
                return module.getUpdate();
            case "completed":
                return module.getComplete();
            case "consumed":
                return module.getConsumed();
            case "reported":
                return module.getReport();
            case "resolved":
                return module.getResolve();
            default:
                return 0;
        }
    }

    private static ModulePoint moduleOf(GamificationPoint point, String classificationType) {
        switch (classificationType.toLowerCase()) {
            case "course":
                return point.getCourse();
            case "form":
                return point.getForm();
            case "general":
                return point.getGeneral();
            case "issue":
                return point.getIssue();
            case "quiz":
                return point.getQuiz();
            case "task":
                return point.getTask();
            case "training":
                return point.getTraining();
            default:
                return null;
        }
    }
}
