/*
 * Callback for a finished Twitter login, passing the result Intent and any exception.
 */
package com.ixtevo.weride.interfaces;

import android.content.Intent;

public interface TwitterListener {
    public void onTwitterLoginFinished(Intent intent, RuntimeException e);
}
