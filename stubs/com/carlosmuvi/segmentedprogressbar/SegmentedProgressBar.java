/*
 * A plain View with no segments or drawing, unlike the library's view.
 */
package com.carlosmuvi.segmentedprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the SegmentedProgressBar library view (com.carlosmuvi, not served by any registry
 * here): the story pager bindings bind it by id; nothing sets or reads its segments.
 */
public class SegmentedProgressBar extends View {

  public SegmentedProgressBar(Context context) {
    super(context);
  }

  public SegmentedProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SegmentedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
