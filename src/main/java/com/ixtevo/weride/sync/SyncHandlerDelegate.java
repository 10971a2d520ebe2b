package com.ixtevo.weride.sync;

/**
 * Completion callback; handler identifies which handler finished.
 */
public interface SyncHandlerDelegate {

    /**
     * Esta función se llama después de terminar la sincronización
     *
     * @param success True si ha ido bien, false en caso contrario
     * @param handler Emisor del mensaje de finalización
     */
    public void syncDone(boolean success, SyncHandler handler);

}
