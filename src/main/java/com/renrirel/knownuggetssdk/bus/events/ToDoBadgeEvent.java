/*
 * Holds a title, a show flag and a position. The constructor fills title and show only. position
 * is 0 until setPosition runs, so 0 also means it was never set.
 */
package com.renrirel.knownuggetssdk.bus.events;

/**
 * This is to show or hide the to-do badge
 */

public class ToDoBadgeEvent {

       private boolean show;
       private String title;
       private int position;

       public ToDoBadgeEvent(String title, boolean show) {
              this.title = title;
              this.show = show;
       }

       public int getPosition() {
              return position;
       }

       public String getTitle() {
              return title;
       }

       public boolean isShow() {
              return show;
       }

       public void setPosition(int position) {
              this.position = position;
       }

       public void setShow(boolean show) {
              this.show = show;
       }

       public void setTitle(String title) {
              this.title = title;
       }
}
