/*
 * Holds a title, a show flag and a position. The constructor sets only title and show. position
 * stays 0 until setPosition is called, so a 0 cannot be told apart from unset.
 */
package com.renrirel.knownuggetssdk.bus.events;

/**
 * This is to show or hide a red dot badge
 */

public class RedDotBadgeEvent {

       private boolean show;
       private String title;
       private int position;

       public RedDotBadgeEvent(String title, boolean show) {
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
