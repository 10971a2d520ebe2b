/*
 * Single callback asking the implementer to reload its displayed data.
 */
package com.ixtevo.weride.interfaces;

public interface LoadDataInterface{
    public void RefreshData();
}
