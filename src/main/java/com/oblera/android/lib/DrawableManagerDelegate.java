package com.oblera.android.lib;

import android.graphics.drawable.Drawable;

/**
 * Receives the fetched Drawable in place of setting the ImageView directly.
 */
public interface DrawableManagerDelegate {
    /**
     * The automatically downloaded image has been obtained but not stored in the
     * imageview. Manual assignation needed (If you assign a scaled image to the
     * imageview, quality decrements).
     */
    void imageDownloaded(Drawable d);
}
