package groups;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Group loads for the share screen's groups page (AllGroupsListView): the ids of the groups the
 * current user can access, and the groups for a list of ids.
 */
public class GroupAccessHelper {

    /** Keys of the groups the current user is a member of (Helper.getMyGroups). */
    public static Task<List<String>> getMyAccessGroupIds(Context context) {
        return Helper.getMyGroups(context).onSuccess(new Continuation<ArrayList<Group>, List<String>>() {
            @Override
            public List<String> then(Task<ArrayList<Group>> task) {
                List<String> ids = new ArrayList<>();
                if (task.getResult() != null) {
                    for (Group group : task.getResult()) {
                        if (group.getKey() != null) {
                            ids.add(group.getKey());
                        }
                    }
                }
                return ids;
            }
        });
    }

    /**
     * Loads each id with Helper.getGroup; the result keeps the order of the ids and leaves out the
     * ids without a (valid, non-archived) group.
     */
    public static Task<List<Group>> getGroupsByIds(Context context, List ids) {
        List<Task<Object>> loads = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                if (id != null) {
                    loads.add(Helper.getGroup(context, id.toString()));
                }
            }
        }
        return Task.whenAllResult(loads).onSuccess(new Continuation<List<Object>, List<Group>>() {
            @Override
            public List<Group> then(Task<List<Object>> task) {
                List<Group> groups = new ArrayList<>();
                for (Object group : task.getResult()) {
                    if (group instanceof Group) {
                        groups.add((Group) group);
                    }
                }
                return groups;
            }
        });
    }
}
