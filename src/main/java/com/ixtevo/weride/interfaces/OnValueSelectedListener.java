/*
 * Generic callback delivering a selected value typed only as Object.
 */
package com.ixtevo.weride.interfaces;

public interface OnValueSelectedListener {
    public void onValueSelected(Object value);
}
