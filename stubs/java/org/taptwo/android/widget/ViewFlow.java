// Stand-in for the view-flow library's ViewFlow (org.taptwo.android.widget, served by no package
// registry): shows one page of its adapter at a time, full size; a horizontal swipe moves one page.
// Pages are made from the adapter when first shown and kept, so their state stays.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private SparseArray<View> pages = new SparseArray<View>();
	private int current = -1;
	private ViewSwitchListener listener;
	private FlowIndicator indicator;
	private float downX, downY;
	private int touchSlop;
	private int swipeDistance;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		swipeDistance = Math.round(60 * context.getResources().getDisplayMetrics().density);
	}

	public void setAdapter(Adapter adapter, int start) {
		this.adapter = adapter;
		removeAllViews();
		pages.clear();
		current = -1;
		setSelection(start);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		this.listener = listener;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		this.indicator = indicator;
	}

	public int getSelectedItemPosition() {
		return current;
	}

	/**
	 * Shows the page at position and tells the listener and the indicator. A position outside the
	 * adapter is ignored.
	 */
	public void setSelection(int position) {
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		View page = pages.get(position);
		if (page == null) {
			page = adapter.getView(position, null, this);
			pages.put(position, page);
			addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		for (int i = 0; i < pages.size(); i++) {
			pages.valueAt(i).setVisibility(pages.valueAt(i) == page ? View.VISIBLE : View.GONE);
		}
		current = position;
		if (indicator != null) {
			indicator.onSwitched(page, position);
		}
		if (listener != null) {
			listener.onSwitched(page, position);
		}
	}

	/**
	 * Takes the gesture from the page once it moves sideways; a swipe that ends without a move in
	 * between is turned here.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - downX);
			return dx > touchSlop && dx > Math.abs(event.getY() - downY);
		case MotionEvent.ACTION_UP:
			return swipe(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			swipe(event);
			break;
		}
		return true;
	}

	/**
	 * Moves one page against the finger when it went far enough sideways.
	 */
	private boolean swipe(MotionEvent event) {
		float dx = event.getX() - downX;
		if (Math.abs(dx) <= swipeDistance) {
			return false;
		}
		setSelection(dx < 0 ? current + 1 : current - 1);
		return true;
	}
}
