/*
 * Static wrappers that open and close an Android Trace section; callers must pair them on one
 * thread.
 */
package components;

import android.os.Trace;

public abstract class TraceSections {
  public static void endTrace() {
    Trace.endSection();
  }

  public static void beginTrace(String s) {
    Trace.beginSection(s);
  }
}
