/*
 * Callback handing a new Moto object to the implementer for storage.
 */
package com.ixtevo.weride.interfaces;

import com.ixtevo.weride.obj.Moto;

public interface SetMotoInterface{
    public void setMotoInter(Moto newMoto);
}
