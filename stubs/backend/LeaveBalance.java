/*
 * Stand-in (stubs/) for the server's leave balance RPC. RPC/leaveBalance answers the leave screen's
 * question for a date range with the user's balances of that year, as they are stored under
 * clientOrganizations/<org>/leaveRecords/balance/<year>/<userId> (the node MyLeaveBalanceView lists).
 */
package backend;

import com.google.firebase.database.DatabaseReference;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

final class LeaveBalance {

    private LeaveBalance() {
    }

    /**
     * {organization, userId, startDate, endDate (ms), tz} -> {leave type key: {name, total, remaining...}}
     * of the start date's year, or {error} when none is stored or organization, user or start is missing.
     */
    static Object balance(DatabaseReference root, String requestId, Map<String, Object> request) {
        Object org = request.get("organization");
        Object user = request.get("userId");
        Object start = request.get("startDate");
        if (!(org instanceof String) || !(user instanceof String) || !(start instanceof Number)) {
            return Backend.error("organization, userId and startDate are required");
        }
        Calendar day = Calendar.getInstance(request.get("tz") instanceof String
                ? TimeZone.getTimeZone((String) request.get("tz")) : TimeZone.getDefault());
        day.setTimeInMillis(((Number) start).longValue());
        Map<String, Object> balance = Backend.map(Backend.read(root, "clientOrganizations/" + org
                + "/leaveRecords/balance/" + day.get(Calendar.YEAR) + "/" + user));
        return balance.isEmpty() ? Backend.error("No leave balance for this year") : balance;
    }
}
