package com.ixtevo.weride.sync;

/**
 * Completion callback; sthb identifies which handler finished.
 */
public interface SyncHandlerDelegate {

    /**
     * Esta función se llama después de terminar la sincronización
     *
     * @param success True si ha ido bien, false en caso contrario
     * @param sthb Emisor del mensaje de finalización
     */
    public void syncDone(boolean success, SyncHandler sthb);

}
