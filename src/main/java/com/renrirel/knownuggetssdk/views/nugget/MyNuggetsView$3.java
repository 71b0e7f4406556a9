/*
 * Handles taps on rows in MyNuggetsView by reading its adapter and listener through static
 * accessors, recording an open event, then passing the row's nugget, author, bookmarked and liked
 * state to the listener. A null adapter, row or listener makes the tap a no-op, and long presses
 * are ignored.
 */
package com.renrirel.knownuggetssdk.views.nugget;

import CourseListEvents.CourseListCallbacks;

import android.view.View;

import com.renrirel.knownuggetssdk.Helper;

import listeners.RecyclerItemTouchListener;

class MyNuggetsView$3 implements RecyclerItemTouchListener.ClickListener {
   MyNuggetsView nuggetsView;

   MyNuggetsView$3(MyNuggetsView view) {
      this.nuggetsView = view;
   }

   @Override
   public void onClick(View view, int position) {
      // The adapter is looked up again for every value below; all lookups use the same position.
      CourseListCallbacks adapter = MyNuggetsView.getAdapter(this.nuggetsView);
      if (adapter != null && adapter.getItem(position) != null && MyNuggetsView.getListener(this.nuggetsView) != null) {
         Helper.recordNuggetOpenEvent(this.nuggetsView.getContext(), MyNuggetsView.getAdapter(this.nuggetsView).getItem(position).getNugget().getKey(), "MyNugget");
         MyNuggetsView.getListener(this.nuggetsView).nuggetSelected(MyNuggetsView.getAdapter(this.nuggetsView).getItem(position).getNugget(), MyNuggetsView.getAdapter(this.nuggetsView).getItem(position).getAuthor(), MyNuggetsView.getAdapter(this.nuggetsView).getItem(position).isBookmarked(), MyNuggetsView.getAdapter(this.nuggetsView).getItem(position).isLiked());
      }

   }

   @Override
   public void onLongClick(View view, int position) {
   }
}
