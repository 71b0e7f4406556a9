package app.layout;

import android.widget.FrameLayout;

/**
 * Static helpers for layout params; not meant to be instantiated.
 */
public abstract class LayoutParamsFactory {
  private static final FrameLayout.LayoutParams createMatchParams() {
    // -1 is match parent in both width and height.
    return new FrameLayout.LayoutParams(-1, -1);
  }

  public static final FrameLayout.LayoutParams matchParent() {
    return createMatchParams();
  }
}
