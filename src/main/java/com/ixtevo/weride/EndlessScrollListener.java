/*
 * Asks the delegate for more results when the list has been scrolled to its last row, then holds
 * back further requests while a load is assumed to be under way.
 */
package com.ixtevo.weride;

import android.widget.AbsListView;

import com.ixtevo.weride.interfaces.EndlessScrollListenerDelegate;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int previousTotal = 0;
    private boolean loading = true;

    private EndlessScrollListenerDelegate delegate;

    public EndlessScrollListener(EndlessScrollListenerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        if (loading) {
            // With previousTotal 20, a count of 21 keeps loading set, while a count of 20 or 40
            // clears it; at the start, any count except 1 clears it.
            if (totalItemCount != previousTotal + 1) {
                // Hemos terminado de cargar nuevos items
                loading = false;
            }
        }

        // Hemos llegado al final de la lista
        if (!loading && (firstVisibleItem + visibleItemCount) == totalItemCount && delegate != null) {
            // Recording the count at request time lets the check above tell when the list has
            // changed.
            loading = true;
            previousTotal = totalItemCount;
            delegate.searchMoreResults();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
