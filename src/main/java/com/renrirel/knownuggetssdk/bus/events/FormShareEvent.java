/*
 * Carries two string-keyed maps plus two permission-style flags. The maps stay null until their
 * setters run. canShare and canReturn both start true, and the one-argument constructor overrides
 * only canShare.
 */
package com.renrirel.knownuggetssdk.bus.events;

import java.util.HashMap;

public class FormShareEvent {

       private HashMap<String, Object> formMap;
       private HashMap<String, Object> formResponseMap;
       private boolean canShare = true;
       private boolean canReturn = true;

       public FormShareEvent() {
       }

       public FormShareEvent(boolean canShare) {
              this.canShare = canShare;
       }

       public HashMap<String, Object> getFormMap() {
              return formMap;
       }

       public HashMap<String, Object> getFormResponseMap() {
              return formResponseMap;
       }

       public boolean isCanReturn() {
              return canReturn;
       }

       public boolean isCanShare() {
              return canShare;
       }

       public void setCanReturn(boolean canReturn) {
              this.canReturn = canReturn;
       }

       public void setCanShare(boolean canShare) {
              this.canShare = canShare;
       }

       /**
        * Stores the caller's map reference without copying, so later changes to that map are seen
        * by whoever reads this event.
        */
       public void setFormMap(HashMap<String, Object> formMap) {
              this.formMap = formMap;
       }

       public void setFormResponseMap(HashMap<String, Object> formResponseMap) {
              this.formResponseMap = formResponseMap;
       }
}
