/*
 * Wraps a list view made by the subclass between a header label and a footer label, both hidden at
 * first. ACTION_DOWN records the start Y. Each move or up then checks whether the drag has passed
 * the touch slop while the list is at its top (dragging down) or at its end (dragging up). If so,
 * it sets refreshing, shows the matching label and calls the listener. refreshing blocks further
 * pulls until the owner calls onRefreshComplete.
 */
package com.bm.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import evsavan.youmeng.R;

/**
 * Vertical layout around a list: a drag down at its top asks for a refresh, a drag up at its end
 * asks for more; a header/footer label shows until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public enum Mode {
		/**
		 * The enum has only one value: any non-null mode enables pulls, and the default null
		 * disables them.
		 */
		BOTH
	}

	public interface OnRefreshListener2<V extends AbsListView> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private T refreshableView;
	private TextView headerText;
	private TextView footerText;
	private Mode mode;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;
	private float downY;
	private int touchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Platform slop in pixels; a drag must exceed it, not just reach it, to count as a pull.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerText = createLabel(context, R.string.pull_to_refresh_refreshing_label);
		refreshableView = createRefreshableView(context, attrs);
		// The layout's attributes (numColumns...) reach the inner view; its id stays on this view.
		refreshableView.setId(View.NO_ID);
		footerText = createLabel(context, R.string.pull_to_refresh_from_bottom_refreshing_label);
		addView(headerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 lets the list fill whatever space the visible labels leave, so
		// showing a label shrinks the list instead of pushing it off screen.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private static TextView createLabel(Context context, int text) {
		TextView label = new TextView(context);
		label.setText(text);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, 10, 0, 10);
		label.setVisibility(GONE);
		return label;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		refreshableView.setOnItemClickListener(listener);
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerText.setVisibility(GONE);
		footerText.setVisibility(GONE);
	}

	private boolean isAtTop() {
		T v = refreshableView;
		// The list is at its top when it has no child views, or when the first row is showing with
		// its top at or below the list's top padding.
		return v.getChildCount() == 0 || (v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getListPaddingTop());
	}

	private boolean isAtEnd() {
		T v = refreshableView;
		// The list is at its end when it has no items or the last item is at least partly visible.
		return v.getCount() == 0 || v.getLastVisiblePosition() >= v.getCount() - 1;
	}

	/** Starts a refresh once the drag since ACTION_DOWN passes the slop in a direction the list allows; true if it did. */
	private boolean checkPull(MotionEvent ev) {
		if (mode == null || refreshing || listener == null)
			return false;
		float dy = ev.getY() - downY;
		// dy is positive when the finger moved down. With a slop of 8, moving from downY 100 to
		// 112 gives dy 12, which starts a refresh if the list is at its top.
		if (dy > touchSlop && isAtTop()) {
			refreshing = true;
			headerText.setVisibility(VISIBLE);
			listener.onPullDownToRefresh(this);
			return true;
		}
		if (dy < -touchSlop && isAtEnd()) {
			refreshing = true;
			footerText.setVisibility(VISIBLE);
			listener.onPullUpToRefresh(this);
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			return false;
		}
		// Returning true takes the rest of the gesture from the list, so the list stops scrolling
		// once a pull fires and later events go to onTouchEvent.
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
			return checkPull(ev);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			downY = ev.getY();
		else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
			checkPull(ev);
		return true;
	}

}
