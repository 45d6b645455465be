/*
 * Scroll listener that asks a subclass for the next page once the user has touch-scrolled, the
 * last item is visible and the list holds fewer than 40 items. After each request, loading stays
 * true until the item count grows, which advances the page counter and allows the next request.
 */
package app.data;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	// More items are only requested while the list holds fewer than this many.
	private static final int VISIBLE_THRESHOLD = 40;

	private int currentPage = 0;
	private int previousTotal = 0;
	private boolean loading = true;

	private boolean isScrolling = false;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	                     int visibleItemCount, int totalItemCount) {


		if (isScrolling) {
			// A shrinking count resets paging; at zero items loading is set again, so the next
			// growth counts as page 1.
			if (totalItemCount < previousTotal) {
				currentPage = 0;
				previousTotal = totalItemCount;
				if (totalItemCount == 0) loading = true;
			}
			if (loading && (totalItemCount > previousTotal)) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
			if (!loading
					&& (totalItemCount <= (firstVisibleItem + visibleItemCount)) && totalItemCount < VISIBLE_THRESHOLD) {
				onLoadMore(currentPage + 1, totalItemCount);
				loading = true;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			isScrolling = true;
		}
	}
}
