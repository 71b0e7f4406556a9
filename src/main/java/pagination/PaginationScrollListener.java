/*
 * Triggers paging from the scroll events of a RecyclerView laid out by the given
 * LinearLayoutManager. Subclasses supply the loading and last-page state and start the load in
 * onLoadMore, which is called on every scroll event at the end of the list until isLoading or
 * isLastPage returns true.
 */
package pagination;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a linear list is scrolled to its last item, unless a page is already
 * loading or the last page was reached.
 */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        if (!isLoading() && !isLastPage()) {
            // Example: 10 rows on screen, the first at 90, and 100 items give 10 + 90 >= 100, so
            // more is loaded. An empty list reports -1 as the first position and loads nothing.
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                onLoadMore();
            }
        }
    }

    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    public abstract void onLoadMore();
}
