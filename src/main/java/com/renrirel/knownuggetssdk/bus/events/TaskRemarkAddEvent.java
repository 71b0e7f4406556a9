/*
 * Empty marker type; only its class carries meaning.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class TaskRemarkAddEvent {


       public TaskRemarkAddEvent() {

       }


}
