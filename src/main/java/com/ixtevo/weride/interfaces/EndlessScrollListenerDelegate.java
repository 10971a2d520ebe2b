/*
 * Callback asking the implementer to load the next batch of results.
 */
package com.ixtevo.weride.interfaces;

public interface EndlessScrollListenerDelegate {
    public void searchMoreResults();
}
