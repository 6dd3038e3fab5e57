package com.quabevio.me.order;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Opens 我的订单 as the me tab does and works its rows the way a user does. */
abstract class OrderTestCase extends ShopTestCase {

	/**
	 * Logs in before the main screen starts, then waits for at least one row, so an account with
	 * no orders fails here after ten seconds.
	 */
	OrderListActivity openOrders() throws Exception {
		login();
		MainActivity main = start(MainActivity.class);
		tapRow(meTab(main), "我的订单");
		OrderListActivity orders = follow(main);
		waitUntil(() -> list(orders).getCount() > 0);
		return orders;
	}

	static ListView list(OrderListActivity orders) {
		// The ListView is taken as child 1 of the order_list group, so every helper here depends
		// on that layout order.
		return (ListView) ((ViewGroup) orders.findViewById(R.id.order_list)).getChildAt(1);
	}

	/** The order ids of the list's rows. */
	static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			ids.add(((JSONObject) list.getAdapter().getItem(i)).optString("orderId"));
		return ids;
	}

	static View row(ListView list, String orderId) {
		// List positions count header views and adapter indexes do not, so the header count is
		// added to the order's index.
		return scrollTo(list, list.getHeaderViewsCount() + ids(list).indexOf(orderId));
	}

	/** Taps the order's row and waits for its details. */
	static OrderDetailsActivity details(OrderListActivity orders, String orderId) throws Exception {
		ListView list = list(orders);
		list.performItemClick(row(list, orderId), ids(list).indexOf(orderId), 0);
		OrderDetailsActivity details = follow(orders);
		waitUntil(() -> screen(details).contains("收货人"));
		return details;
	}

	/** Taps the order's 申请售后 button. */
	static RequestServiceActivity service(OrderListActivity orders, String orderId) throws Exception {
		row(list(orders), orderId).findViewById(R.id.button1).performClick();
		return follow(orders);
	}

	/** Taps a tab and waits for the list it loads. */
	static void tab(OrderListActivity orders, int button) {
		ListAdapter old = list(orders).getAdapter();
		orders.findViewById(button).performClick();
		// This waits for a new adapter, so a tab whose load only updates the old adapter times
		// out.
		waitUntil(() -> list(orders).getAdapter() != old);
	}

	/** Pulls the list down from its top and waits for the first page it reloads. */
	static void reload(OrderListActivity orders) {
		ListAdapter old = list(orders).getAdapter();
		// The drag starts from the top row, since the pull is meant to reload from the top.
		scrollTo(list(orders), 0);
		pull(orders, 200);
		waitUntil(() -> list(orders).getAdapter() != old);
	}

	/** Drags the list down (dy > 0) or up by dy pixels. */
	static void pull(OrderListActivity orders, int dy) {
		View view = orders.findViewById(R.id.order_list);
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and start at (100, 200). With dy 200, the move and
		// the up land at y 400 after 50 and 100 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
	}
}
