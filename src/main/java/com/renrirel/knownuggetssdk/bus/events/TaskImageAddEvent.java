package com.renrirel.knownuggetssdk.bus.events;

/**
 * Posted when images are added to a task: how many.
 */
public class TaskImageAddEvent {

       private int count;

       public int getCount() {
              return count;
       }

       public void setCount(int count) {
              this.count = count;
       }
}
