/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Chris Banes' Android-PullToRefresh 2.1.1),
 * not the real library: a small replacement written from the app's callers. A vertical LinearLayout whose
 * FrameLayout wrapper hosts the refreshable view. Pulling down (a finger drag of at least 128 dp starting
 * while the view is at its top, with a mode other than DISABLED) starts refreshing and calls the
 * OnRefreshListener. setRefreshing() only shows the refreshing state and does not call the listener: the
 * callers call it from their own load methods, and the real 2.1.1 (which calls the listener there) would
 * start each of those loads twice. onRefreshComplete() ends the state.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED,
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float PULL_DISTANCE_DP = 128f;

	private final T refreshableView;
	private final FrameLayout refreshableViewWrapper;
	private final int touchSlop;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context, attrs);
		refreshableViewWrapper = new FrameLayout(context);
		refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(refreshableViewWrapper, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view is scrolled to its top, so that a pull may start. */
	protected abstract boolean isReadyForPull();

	/** Shows or hides the refreshing indicator. */
	protected abstract void onRefreshingChanged(boolean showIndicator);

	public final T getRefreshableView() {
		return refreshableView;
	}

	protected final FrameLayout getRefreshableViewWrapper() {
		return refreshableViewWrapper;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
		onRefreshingChanged(refreshing && mode != Mode.DISABLED);
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing() {
		setRefreshing(true);
	}

	public final void setRefreshing(boolean doScroll) {
		if (!refreshing) {
			refreshing = true;
			onRefreshingChanged(mode != Mode.DISABLED);
		}
	}

	public final void onRefreshComplete() {
		if (refreshing) {
			refreshing = false;
			onRefreshingChanged(false);
		}
	}

	/** As in the real library, this applies to the refreshable view. */
	@Override
	public void setLongClickable(boolean longClickable) {
		refreshableView.setLongClickable(longClickable);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			pulling = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !pulling) {
			pulling = event.getY() - downY > touchSlop && isReadyForPull();
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				pulling = isReadyForPull();
				return pulling;
			case MotionEvent.ACTION_MOVE:
				return pulling;
			case MotionEvent.ACTION_UP:
				if (pulling && event.getY() - downY >= PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
					setRefreshing(true);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh(this);
					}
				}
				pulling = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				return true;
			default:
				return false;
		}
	}
}
