/*
 * Callback handing a selected Route to the implementer for further use.
 */
package com.ixtevo.weride.interfaces;

import com.ixtevo.weride.obj.Route;

public interface OnSelectRouteListener {
    public void onSelectRoute(Route route);
}
