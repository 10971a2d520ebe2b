/*
 * Callback delivering a chosen city name with its Country and map coordinates.
 */
package com.ixtevo.weride.interfaces;

import com.ixtevo.weride.obj.Country;

public interface OnSelectCityMapListener {
    public void onSelectCityMap(String cityName, Country country, Double latitude, Double longitude);
}
