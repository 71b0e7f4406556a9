/*
 * Wraps one history remark. The constructor takes it and a setter can replace it; null is accepted
 * without checks.
 */
package com.renrirel.knownuggetssdk.bus.events;

import com.renrirel.knownuggetssdk.modelClasses.HistoryRemark;

public class SharedTaskNewRemarkEvent {

       private HistoryRemark historyRemark;

       public SharedTaskNewRemarkEvent(HistoryRemark historyRemark) {
              this.historyRemark = historyRemark;
       }

       public HistoryRemark getHistoryRemark() {
              return historyRemark;
       }

       public void setHistoryRemark(HistoryRemark historyRemark) {
              this.historyRemark = historyRemark;
       }
}
