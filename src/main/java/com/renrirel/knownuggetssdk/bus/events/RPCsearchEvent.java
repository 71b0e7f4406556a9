/*
 * Single flag event. The field is public and also has accessors; it is false unless the
 * constructor or setter changes it.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class RPCsearchEvent {
       public boolean showProgress = false;

       public RPCsearchEvent() {

       }

       public RPCsearchEvent(boolean showProgress) {
              this.showProgress = showProgress;
       }

       public boolean isShowProgress() {
              return showProgress;
       }

       public void setShowProgress(boolean showProgress) {
              this.showProgress = showProgress;
       }
}
