/*
 * Declares the attendance model's two data operations, loading the special field and caching a
 * check-in timestamp, plus the destroy call inherited from IBase.
 */
package com.renrirel.knownuggetssdk.views.attendance.model;

import android.content.Context;

import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.IBase;

public interface AttendanceModelContract extends IBase {
    void getSpecialField(Context ctx, User user);

    void cacheCheckInData(Context context, User user, String key);
}
