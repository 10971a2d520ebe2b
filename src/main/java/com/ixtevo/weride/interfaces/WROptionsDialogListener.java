/*
 * Callback reporting the index of the option clicked in an options dialog.
 */
package com.ixtevo.weride.interfaces;

public interface WROptionsDialogListener {
    public void onOptionClicked(int index);
}
