/*
 * Pairs one history remark with a list of task images. Both come from the constructor and can be
 * replaced by setters. The list reference is stored as given, so later changes to that list are
 * visible to readers of this event.
 */
package com.renrirel.knownuggetssdk.bus.events;

import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;
import com.renrirel.knownuggetssdk.modelClasses.TaskImage;

import java.util.ArrayList;

public class SharedTaskNewRemarkImageEvent {
       private HistoryRemark remark;
       private ArrayList<TaskImage> images;

       public SharedTaskNewRemarkImageEvent(HistoryRemark remark, ArrayList<TaskImage> images) {
              this.remark = remark;
              this.images = images;
       }

       public ArrayList<TaskImage> getImages() {
              return images;
       }

       public HistoryRemark getRemark() {
              return remark;
       }

       public void setImages(ArrayList<TaskImage> images) {
              this.images = images;
       }

       public void setRemark(HistoryRemark remark) {
              this.remark = remark;
       }
}
