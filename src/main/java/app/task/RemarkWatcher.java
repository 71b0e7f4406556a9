/*
 * Watches one remark list in the realtime database and turns each newly added remark into event
 * bus posts. startListening stores the reference and the list of remarks the caller already has,
 * then attaches the child listener. That listener skips any remark contained in the list. One
 * shared instance holds the listener, so stopListening detaches it from the last reference passed
 * in.
 */
package app.task;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import org.greenrobot.eventbus.EventBus;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.bus.events.SharedTaskNewRemarkEvent;
import com.renrirel.knownuggetssdk.bus.events.SharedTaskNewRemarkImageEvent;
import com.renrirel.knownuggetssdk.bus.events.TaskImageAddEvent;
import com.renrirel.knownuggetssdk.bus.events.TaskRemarkAddEvent;
import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;

import java.util.ArrayList;
import java.util.List;

public class RemarkWatcher {

    private static final RemarkWatcher instance = new RemarkWatcher();

    /**
     * Holds the caller's list itself, not a copy, so remarks the caller adds to it later are
     * skipped too.
     */
    private List existingRemarks;

    private DatabaseReference ref;

    private ChildEventListener childListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if(dataSnapshot.getValue() != null) {
                HistoryRemark remark = dataSnapshot.getValue(HistoryRemark.class);

                if(remark != null) {
                    // Copies the snapshot key onto the remark before it is compared or posted, so
                    // subscribers receive it.
                    remark.setKey(dataSnapshot.getKey());

                    if(!existingRemarks.contains(remark)) {
                        // A remark with images posts four events and one without posts only the
                        // first two; a null or empty image list counts as no images.
                        if(remark.getImages() != null && !remark.getImages().isEmpty()) {
                            ArrayList<TaskImage> newImageList = new ArrayList<>();

                            // Each image URL becomes a TaskImage stamped with the remark's
                            // creation time and user, so three URLs give three images and a count
                            // of three.
                            for (int i = 0; i < remark.getImages().size(); i++) {
                                TaskImage image = new TaskImage();
                                image.setUrl(remark.getImages().get(i));
                                image.setCreatedAt(remark.getCreatedAt());
                                image.setUserId(remark.getUserID());

                                newImageList.add(image);
                            }

                            EventBus.getDefault().post(new TaskRemarkAddEvent());
                            EventBus.getDefault().post(new SharedTaskNewRemarkEvent(remark));
                            EventBus.getDefault().post(new SharedTaskNewRemarkImageEvent(remark, newImageList));

                            TaskImageAddEvent event = new TaskImageAddEvent();
                            event.setCount(newImageList.size());

                            EventBus.getDefault().post(event);
                        } else {
                            EventBus.getDefault().post(new TaskRemarkAddEvent());
                            EventBus.getDefault().post(new SharedTaskNewRemarkEvent(remark));
                        }
                    }
                }
            }
        }

        // Edits, removals, moves and cancellation are ignored; only additions produce events.
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    private RemarkWatcher() {
    }

    public static RemarkWatcher getInstance() {
        return instance;
    }

    public void startListening(DatabaseReference ref, List currentRemarksList) {
        existingRemarks = currentRemarksList;

        this.ref = ref;

        // Firebase reports every child already present as added once the listener is attached, so
        // remarks in the known list are filtered out by the check above.
        ref.addChildEventListener(childListener);
    }

    public void stopListening() {
        // Does nothing if startListening was never called; ref is left set afterwards.
        if(ref != null) {
            ref.removeEventListener(childListener);
        }
    }
}
