package com.ixtevo.weride.interfaces;

/**
 * Callback reporting a change of WeSpot active state, with the new value.
 */
public interface OnWeSpotActiveListener {
    public void onWeSpotActiveChanged(boolean active);
}
