/*
 * A process-wide replaceable hook: instance starts as this no-op class, so calls do nothing until
 * a subclass replaces it.
 */
package hooks;

/**
 * Called each time a delayed check scheduled by ShiftAttendanceView fires, before the check runs.
 * The default does nothing; a host that wants to observe these runs replaces {@link #instance}.
 */
public class DelayedTaskHook {
    public static DelayedTaskHook instance = new DelayedTaskHook();

    public void onRun() {
    }
}
