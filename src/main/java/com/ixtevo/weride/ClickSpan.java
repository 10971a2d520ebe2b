package com.ixtevo.weride;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable part of a text that calls its listener when tapped.
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private OnClickListener mListener;

	public ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) mListener.onClick();
	}
}
