package filterstate;

import java.util.ArrayList;
import java.util.List;

/**
 * What a list hears from the filter sheet (FilterView): Apply or Clear (first as a flag, then with
 * the chosen values: nugget id, day range, location ids, report filter, issue type, search text,
 * cleared), then the filtered items that the server sent, or that the request was given up.
 */
public interface FilterListener {

    void onSaveClicked(boolean isCanceled);

    void onSaveClicked(String nuggetId, long startTime, long endTime, List<String> locationIds,
                       String reportFilter, String issueType, String searchText, boolean isCleared);

    void onFilterRPCDataReceived(ArrayList dataList);

    /** The filter request timed out or failed; lists that keep their own timeout ignore it. */
    default void onFilteredDataCancelled() {
    }
}
