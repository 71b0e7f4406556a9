/*
 * Gathers Realtime Database reads under the signed-in user's organization, each one-shot listener
 * wrapped in a Bolts task. Notification paging runs getNotifications, then
 * getNotificationListItems on that page to attach senders. The nugget, form and availability
 * lookups pass through to nuggetstatus.NuggetStatusApi, a class of the same name in another
 * package.
 */
package api;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.Notification;
import com.renrirel.knownuggetssdk.modelClasses.NotificationListItem;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Reads the signed-in user's notifications (notifications/<user> under the organization) page by
 * page, newest first, and joins each to the user who sent it.
 */
public class NuggetStatusApi {

    private static Context appContext;

    public static void initialize(Context context) {
        // Storing the application context rather than the caller's keeps a static field from
        // holding an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * One page of at most pageSize notifications, newest first, older than the one keyed
     * beforeKey (null: the newest page). Each notification carries its key.
     */
    public static Task<List<Notification>> getNotifications(Context context, String beforeKey, int pageSize) {
        final TaskCompletionSource<List<Notification>> taskSource = new TaskCompletionSource<>();
        // The page is picked by key order: with beforeKey "k50" and pageSize 20 it holds the last
        // 20 keys that sort before "k50".
        Query query = Helper.clientOrgRef(context).child(DataUtils.getOrganization(context))
                .child("notifications").child(Helper.getUserUid(context)).orderByKey();
        if (beforeKey != null) {
            // endBefore leaves beforeKey itself out, so a page never repeats the last item of the
            // one before it.
            query = query.endBefore(beforeKey);
        }
        // limitToLast takes the highest keys, and the snapshot yields them in ascending order.
        query.limitToLast(pageSize).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Notification> page = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Notification notification = child.getValue(Notification.class);
                    // Children that map to null are skipped, so a page may hold fewer than
                    // pageSize items.
                    if (notification != null) {
                        // The key lives outside the value, so it is copied in; it is what a
                        // following call passes as beforeKey.
                        notification.setKey(child.getKey());
                        page.add(notification);
                    }
                }
                // Reversing turns the ascending snapshot into newest first, leaving the oldest
                // item, whose key fetches the next page, last.
                Collections.reverse(page);
                taskSource.setResult(page);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.trySetError(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    /**
     * The notifications in the same order, each with the user its payload names as author.
     */
    public static Task<List<NotificationListItem>> getNotificationListItems(Context context, final List<Notification> notifications) {
        // One task per notification, in list order; a notification without an author id gets an
        // empty User at once, so positions stay aligned.
        List<Task<User>> senders = new ArrayList<>();
        for (Notification notification : notifications) {
            String authorId = notification.getNuggetPayload() != null ? notification.getNuggetPayload().getAuthorId() : null;
            senders.add(authorId != null ? Helper.getUser(context, authorId) : Task.forResult(new User()));
        }
        // whenAllResult keeps input order, so result i pairs with notification i; onSuccess runs
        // only when every lookup succeeds, and one failure fails the whole list.
        return Task.whenAllResult(senders).onSuccess(new Continuation<List<User>, List<NotificationListItem>>() {
            @Override
            public List<NotificationListItem> then(Task<List<User>> task) {
                List<NotificationListItem> items = new ArrayList<>();
                for (int i = 0; i < notifications.size(); i++) {
                    items.add(new NotificationListItem(notifications.get(i), task.getResult().get(i)));
                }
                return items;
            }
        });
    }

    /** The nugget stored at nodePath under the organization, with its key; null when there is none. */
    public static Task<Nugget> getNuggetByPath(Context context, String nodePath) {
        // The key setter is passed along so the node's key can be set on the mapped object.
        return nuggetstatus.NuggetStatusApi.readWithKey(orgRef(context).child(nodePath), Nugget.class, Nugget::setKey);
    }

    /** The form stored at nodePath under the organization, with its key; null when there is none. */
    public static Task<UserForm> getFormByPath(Context context, String nodePath) {
        return nuggetstatus.NuggetStatusApi.readWithKey(orgRef(context).child(nodePath), UserForm.class, UserForm::setKey);
    }

    /** The status of the form response at nodePath under the organization; null when it has none. */
    public static Task<String> getFormStatus(Context context, String nodePath) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // Reads only the status child, not the whole response.
        orgRef(context).child(nodePath).child("status").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object status = dataSnapshot.getValue();
                // A status that is not a string, such as a number, also yields null.
                source.trySetResult(status instanceof String ? (String) status : null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read also yields null, so callers cannot tell a denied read from a
                // response without a status.
                source.trySetResult(null);
            }
        });
        return source.getTask();
    }

    /** A task list that left the feed is still the user's when it stands in their completed feed. */
    public static Task<Boolean> isTaskAvailable(Context context, String nuggetKey) {
        return nuggetstatus.NuggetStatusApi.isTaskListCompleted(context, nuggetKey);
    }

    /** A task nugget that left the feed is still the user's when it stands in their completed tasks. */
    public static Task<Boolean> isNuggetAvailable(Context context, String nuggetKey) {
        return nuggetstatus.NuggetStatusApi.isTaskCompleted(context, nuggetKey);
    }

    private static DatabaseReference orgRef(Context context) {
        // The same organization root that getNotifications builds, under Helper.clientOrgRef.
        return Helper.clientOrgRef(context).child(DataUtils.getOrganization(context));
    }
}
