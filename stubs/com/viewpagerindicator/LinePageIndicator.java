/*
 * Stand-in for com.viewpagerindicator.LinePageIndicator (Jake Wharton's ViewPagerIndicator 2.4.1), not the
 * real library: the app only declares a field of this type, so it is a bare View.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LinePageIndicator extends View {

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
