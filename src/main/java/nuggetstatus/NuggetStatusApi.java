/*
 * Every read is a one-time read under the current organisation's node for the current user. exists
 * and readWithKey wrap that read in a Bolts task and turn a cancelled read into false or null. The
 * returned tasks therefore complete without faulting, and callers cannot tell a failed read from a
 * missing node. openLmsCourse reads nothing; it starts the course screen with callbacks that
 * ignore every outcome.
 */
package nuggetstatus;

import android.content.Context;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.forms.UserForm;
import com.renrirel.knownuggetssdk.modelClasses.lmsCallback.LMSCourseAnalytics;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.function.BiConsumer;


/**
 * The user's state of a nugget a search result points at (written from its callers, SearchView and
 * BlockingNuggetView), read from the nodes the rest of the SDK writes: completedTasks/&lt;uid&gt;,
 * completedFeed/&lt;uid&gt;/tasklist and forms/user_forms/&lt;uid&gt; of the organisation.
 */
public final class NuggetStatusApi {

    private NuggetStatusApi() {
    }

    /**
     * True when the nugget has an entry under the user's completedTasks.
     */
    public static Task<Boolean> isTaskCompleted(Context context, String nuggetKey) {
        return exists(orgRef(context).child("completedTasks").child(Helper.getUserUid(context)).child(nuggetKey));
    }

    /**
     * The same check one level deeper, under the user's completedFeed tasklist.
     */
    public static Task<Boolean> isTaskListCompleted(Context context, String nuggetKey) {
        return exists(orgRef(context).child("completedFeed").child(Helper.getUserUid(context)).child("tasklist").child(nuggetKey));
    }

    /**
     * True when the user already holds a copy of the form.
     */
    public static Task<Boolean> isFormAvailable(Context context, String formKey) {
        return exists(orgRef(context).child("forms").child("user_forms").child(Helper.getUserUid(context)).child(formKey));
    }

    /** The user's copy of a form (forms/user_forms/&lt;uid&gt;/&lt;formKey&gt;) with its key, or null when there is none. */
    public static Task<UserForm> getUserForm(Context context, String formKey) {
        // UserForm::setKey stores the snapshot key, which is formKey, on the result.
        return readWithKey(orgRef(context).child("forms").child("user_forms").child(Helper.getUserUid(context)).child(formKey),
                UserForm.class, UserForm::setKey);
    }

    /** Opens the course through the SDK; a search result asks nothing back from the course screen. */
    public static void openLmsCourse(Context context, String courseId) {
        KnowNuggetsSDK.getInstance().launchLMSCourseView(context, courseId, new KnowNuggetsSDK.LMSCourseViewCallBack() {
            @Override
            public void onLMSCourseSuccess() {
            }

            @Override
            public void onLMSCourseFailed() {
            }

            @Override
            public void onCourseFinishedAnalytics(LMSCourseAnalytics courseAnalytics) {
            }
        });
    }

    /**
     * The node of the stored organisation, the shared root of every path here.
     */
    private static DatabaseReference orgRef(Context context) {
        return Helper.clientOrgRef(context).child(DataUtils.getOrganization(context));
    }

    /** The value at ref read as type and given its key through setKey; null when there is none or the read fails. */
    public static <T> Task<T> readWithKey(DatabaseReference ref, final Class<T> type, final BiConsumer<T, String> setKey) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node gives null without mapping; mapping an existing node can also
                // give null.
                T value = dataSnapshot.exists() ? dataSnapshot.getValue(type) : null;
                if (value != null) {
                    // The key is set only on a real value, so setKey never receives null.
                    setKey.accept(value, dataSnapshot.getKey());
                }
                source.trySetResult(value);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation becomes a null result instead of an error.
                source.trySetResult(null);
            }
        });
        return source.getTask();
    }

    private static Task<Boolean> exists(DatabaseReference ref) {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any data at the node counts; its content is not checked.
                source.trySetResult(dataSnapshot.exists());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read counts as not existing.
                source.trySetResult(false);
            }
        });
        return source.getTask();
    }
}
