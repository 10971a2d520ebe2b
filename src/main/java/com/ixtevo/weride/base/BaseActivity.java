/*
 * Empty FragmentActivity subclass; it adds no behaviour of its own.
 */
package com.ixtevo.weride.base;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
