/*
 * Hands out FrameLayout parameters that fill the parent in both width and height. Every call
 * creates a new instance.
 */
package app.layout;

import android.widget.FrameLayout;

public abstract class LayoutParamsFactory {
  private static final FrameLayout.LayoutParams createMatchParams() {
    return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
  }

  public static final FrameLayout.LayoutParams matchParent() {
    return createMatchParams();
  }
}
