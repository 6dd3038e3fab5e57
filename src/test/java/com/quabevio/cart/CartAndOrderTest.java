/*
 * Drives the cart tab, order confirmation, pay-type choice, delivery-time wheel and paid screen
 * for a logged-in user whose seeded cart holds items from two shops. The helpers build on each
 * other: cartTab opens the cart, confirm checks out into the confirmation screen, payType and
 * wheel set its choices, and submit and payOnArrival send the order. Robolectric records started
 * screens instead of running them, so the results of picker screens are passed back to the
 * confirmation screen by hand with receiveResult. Totals are checked through the shown text, and
 * each cart action waits until the total reads the expected amount. Stored orders are read back
 * from the server by order number, and PayTask's test answer is reset to unpaid after every test.
 */
package com.quabevio.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bm.common.user.UserInfo;
import com.quabevio.me.address.AddressListActivity;
import com.quabevio.me.mycoupon.MyCouponActivity;
import com.quabevio.me.order.OrderListActivity;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Cart tab, order confirmation, pay type, online payment and the paid screen. */
@Config(qualifiers = "w360dp-h800dp")
public class CartAndOrderTest extends ShopTestCase {

	/**
	 * Set by cartTab and read by tapInRow, which looks up the cart list on it.
	 */
	MainActivity main;

	@After
	public void unpaid() {
		// Restores PayTask's test answer to unpaid so that a test which set it to paid cannot
		// affect the next one.
		PayTask.answerPaidForTest(false);
	}

	/** Logs in and opens the cart tab with the seeded cart shown. */
	private void cartTab() {
		login();
		main = start(MainActivity.class);
		main.findViewById(R.id.tabbar_button_cart).performClick();
		// The seeded selection is both items of the first shop: 2 × 6.50 + 8.10 = 21.10, with the
		// second shop's 3.68 item left unselected.
		waitUntil(() -> shows(main, "合计：￥21.10"));
		// the shops tab opened the first-launch guide
		shadowOf(main).clearNextStartedActivities();
	}

	private static boolean shows(Activity activity, String text) {
		// True when some view's whole text equals the given text, not when it only contains it.
		return texts(activity.getWindow().getDecorView()).contains(text);
	}

	/** Taps a view in the shown cart row with the given text and waits for the total to read the given one. */
	private void tapInRow(String rowText, int id, String total) {
		// Only rows currently laid out are searched; the tall 360×800dp configuration on the class
		// keeps every seeded cart row on screen. If several rows match, the last one is used.
		ListView list = main.findViewById(R.id.cart_list);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(rowText))
				row = list.getChildAt(i);
		if (row == null)
			fail("no row " + rowText);
		row.findViewById(id).performClick();
		// Every tap changes the total, so waiting for the new total also waits for the server
		// round trip.
		waitUntil(() -> shows(main, "合计：￥" + total));
	}

	/** From the cart (shop 1 selected) to the order confirmation with its default address. */
	private ConfirmOrderActivity confirm() throws Exception {
		cartTab();
		main.findViewById(R.id.cash_out_button).performClick();
		ConfirmOrderActivity c = follow(main);
		// The confirmation screen loads the default address from the server, so the test waits for
		// the consignee line before going on.
		waitUntil(() -> shows(c, "收货人：张小萌"));
		return c;
	}

	private static void payType(ConfirmOrderActivity c, String name) throws Exception {
		c.findViewById(R.id.pay_type_button).performClick();
		PayTypeActivity p = follow(c);
		assertTrue(texts(p.findViewById(R.id.pay_type_list)).containsAll(List.of("支付宝", "微信支付", "货到付款")));
		tapRow(p.findViewById(R.id.pay_type_list), name);
		assertTrue(p.isFinishing());
		// Hands the pay-type screen's result code and intent back to the confirmation screen, as
		// would happen when the finished screen closes.
		shadowOf(c).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	/** Opens the delivery-time wheel, taps the slot below the shown one if asked, then taps OK or cancel. */
	private static void wheel(ConfirmOrderActivity c, boolean turn, int button) {
		c.findViewById(R.id.deliver_time_button).performClick();
		// The mask stays visible for as long as the wheel is open.
		assertEquals(View.VISIBLE, c.findViewById(R.id.mask_layout).getVisibility());
		if (turn) {
			View picker = c.findViewById(R.id.picker_view);
			long t = SystemClock.uptimeMillis();
			// A point five sixths of the way down the wheel lies below its centre, on the slot
			// after the one shown.
			float x = picker.getWidth() / 2f, y = picker.getHeight() * 5 / 6f;
			picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// A down and an up at the same point 20 ms apart count as a tap, not a drag.
			picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
			// the wheel turns as frames are drawn
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			View root = c.getWindow().getDecorView();
			// The bitmap is only there so the window can be drawn once; nothing reads it.
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		c.findViewById(button).performClick();
		// Both OK and cancel close the wheel and hide its mask.
		assertEquals(View.INVISIBLE, c.findViewById(R.id.mask_layout).getVisibility());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks the pay type and the earliest time, then submits the order. */
	private static void submit(ConfirmOrderActivity c, String payType) throws Exception {
		payType(c, payType);
		// Without turning, OK accepts the first slot shown, which is the earliest.
		wheel(c, false, R.id.ok_button);
		c.findViewById(R.id.commit_button).performClick();
	}

	/** Pay on arrival with the earliest time: the paid screen the order leads to. */
	private PaySucceededActivity payOnArrival() throws Exception {
		ConfirmOrderActivity c = confirm();
		submit(c, "货到付款");
		// Pay on arrival needs no payment step, so the confirmation screen finishes and starts the
		// paid screen.
		waitUntil(c::isFinishing);
		return follow(c);
	}

	@Test
	public void cartShowsShopsChangesSelectionAndQuantityAndChecksOutOneShop() throws Exception {
		cartTab();
		assertEquals(List.of("优萌天河店", "红富士苹果 烟台 500g", "￥6.50", "2", "风味酸奶 原味 4杯装", "￥8.10", "1", "优萌越秀店",
				"纯牛奶 盒装 200ml", "￥3.68", "1"), texts(main.findViewById(R.id.cart_list)));
		// A third apple adds 6.50: 3 × 6.50 + 8.10 = 27.60; removing it again brings the total
		// back to 21.10.
		tapInRow("红富士苹果 烟台 500g", R.id.increase_button, "27.60");
		assertTrue(texts(main.findViewById(R.id.cart_list)).contains("3"));
		tapInRow("红富士苹果 烟台 500g", R.id.decrease_button, "21.10");
		// Selecting the 3.68 item of the second shop gives 21.10 + 3.68 = 24.78; the tap on that
		// shop's header then clears its items again, giving 21.10.
		tapInRow("纯牛奶 盒装 200ml", R.id.selection_button, "24.78");
		tapInRow("优萌越秀店", R.id.selection_button, "21.10");
		// Clearing the first shop's header drops the total to 0.00, and selecting it again
		// restores both of its items.
		tapInRow("优萌天河店", R.id.selection_button, "0.00");
		tapInRow("优萌天河店", R.id.selection_button, "21.10");

		main.findViewById(R.id.cash_out_button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.class.getName(), next.getComponent().getClassName());
		// Only the selected shop is passed on: the total as a string and the cart as JSON holding
		// one shop with its two lines.
		assertEquals("21.10", next.getStringExtra("total"));
		JSONArray shops = new JSONArray(next.getStringExtra("cartItems"));
		assertEquals(1, shops.length());
		assertEquals("1", shops.getJSONObject(0).getString("storeId"));
		assertEquals(2, shops.getJSONObject(0).getJSONArray("carts").length());
	}

	@Test
	public void cartRefusesTwoShopsOrNoneAndQuantityBelowOneAndDeletesSelected() throws Exception {
		cartTab();
		tapInRow("纯牛奶 盒装 200ml", R.id.selection_button, "24.78");
		main.findViewById(R.id.cash_out_button).performClick();
		// Items from two shops are selected, so checkout is refused with a toast.
		assertEquals("每次只能选中一个店铺进行结算", lastToast());
		// The yogurt is already at quantity 1, so the decrease is refused and the total stays at
		// 24.78.
		tapInRow("风味酸奶 原味 4杯装", R.id.decrease_button, "24.78");
		waitUntil(() -> "数量不能少于1".equals(lastToast()));

		tapInRow("优萌天河店", R.id.selection_button, "3.68");
		// With only the 3.68 item selected, the right button deletes it, and the second shop's row
		// goes once its only item is gone.
		main.findViewById(R.id.right_button).performClick();
		waitUntil(() -> !texts(main.findViewById(R.id.cart_list)).contains("优萌越秀店"));
		assertTrue(shows(main, "合计：￥0.00"));
		main.findViewById(R.id.cash_out_button).performClick();
		assertEquals("请至少选择一个商品进行结算", lastToast());
		// With nothing selected, checkout starts no screen.
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);

		tapInRow("优萌天河店", R.id.selection_button, "21.10");
		// Deleting the first shop's two items empties the cart, which shows the empty text and
		// hides the delete button.
		main.findViewById(R.id.right_button).performClick();
		waitUntil(() -> main.findViewById(R.id.empty_cart_text).isShown());
		assertTrue(shows(main, "购物车还是空的"));
		assertTrue(shows(main, "合计：￥0.00"));
		assertFalse(main.findViewById(R.id.right_button).isShown());
		waitUntil(() -> texts(main.findViewById(R.id.cart_list)).isEmpty());
	}

	@Test
	public void checkoutBeforeTheCartHasLoadedFindsNothingSelected() {
		login();
		main = start(MainActivity.class);
		synchronized (server) { // the cart's reply is held back until 结算 has been tapped
			main.findViewById(R.id.tabbar_button_cart).performClick();
			// idle runs the work the tab tap posted on the main looper, while the cart reply is
			// still held back.
			shadowOf(Looper.getMainLooper()).idle();
			main.findViewById(R.id.cash_out_button).performClick();
		}
		assertEquals("请至少选择一个商品进行结算", lastToast());
		// After the block ends, the held reply arrives and the cart loads with its usual
		// selection.
		waitUntil(() -> shows(main, "合计：￥21.10"));
	}

	@Test
	public void confirmationTakesPickedAddressPayTypeCouponTimeAndNoteAndPaysOnArrival() throws Exception {
		ConfirmOrderActivity c = confirm();
		assertTrue(shows(c, "收货地址：广东省广州市天河区天河路100号1栋101"));
		// The amount due adds the 5 delivery fee: 21.10 + 5 = 26.10.
		assertTrue(shows(c, "实付款：￥26.10(含5元配送费)"));
		assertTrue(texts(c.findViewById(R.id.item_list)).containsAll(List.of("优萌天河店", "红富士苹果 烟台 500g", "数量：2", "风味酸奶 原味 4杯装", "数量：1")));

		c.findViewById(R.id.address_layout).performClick();
		Intent pick = shadowOf(c).getNextStartedActivity();
		assertEquals(AddressListActivity.class.getName(), pick.getComponent().getClassName());
		// The address list is opened with mode 1, and the coupon list gets the same value below.
		assertEquals(1, pick.getIntExtra("mode", 0));
		JSONObject address = new JSONObject().put("consigneeId", "602").put("name", "李大明").put("mobilePhone", "13700000000")
				.put("zipcode", "518000").put("regionName1", "广东省").put("regionName2", "深圳市").put("regionName3", "南山区")
				.put("address", "科技园南路8号");
		// The picked address goes back as JSON text in the result extra, and the screen shows it
		// joined from its three region names and street.
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", address.toString()));
		assertTrue(shows(c, "收货地址：广东省深圳市南山区科技园南路8号"));

		payType(c, "货到付款");
		assertEquals("货到付款", text(c, R.id.pay_type_text));

		c.findViewById(R.id.coupon_button).performClick();
		pick = shadowOf(c).getNextStartedActivity();
		assertEquals(MyCouponActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(1, pick.getIntExtra("mode", 0));
		JSONObject coupon = new JSONObject().put("discountId", "1").put("name", "满30减5元").put("faceValue", 5).put("scopeTime", "2024.01.01-2099.12.31");
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", coupon.toString()));
		assertEquals("满30减5元", text(c, R.id.coupon_text));

		// Turning the wheel and pressing OK sets a slot of the form HH:mm - HH:mm; a second turn
		// ended with cancel keeps that slot.
		wheel(c, true, R.id.ok_button);
		String slot = text(c, R.id.delivery_time_text);
		assertTrue(slot, slot.matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
		wheel(c, true, R.id.cancel_button);
		assertEquals(slot, text(c, R.id.delivery_time_text));
		((EditText) c.findViewById(R.id.notice_field)).setText("放门口");

		c.findViewById(R.id.commit_button).performClick();
		waitUntil(c::isFinishing);
		PaySucceededActivity paid = follow(c);
		// The 5 coupon comes off the amount due: 26.10 − 5 = 21.10, still shown together with the
		// 5 freight.
		assertTrue(shows(paid, "￥21.10（含运费5元）"));
		assertTrue(shows(paid, "收货人：李大明"));
		assertTrue(shows(paid, "收货地址：广东省深圳市南山区科技园南路8号"));
		JSONObject order = server.order(paid.getIntent().getStringExtra("orderNumber"));
		assertEquals("放门口", order.getString("remark"));
		assertEquals("602", order.getString("consigneeId"));
		// In a slot such as "10:00 - 11:00" the end time starts at index 8, so the stored
		// deliveryTime is the end of the chosen slot, formatted in the default time zone.
		assertEquals(slot.substring(8), new SimpleDateFormat("HH:mm").format(new Date(order.getLong("deliveryTime"))));
		assertEquals(4, order.getInt("status"));
		// A pay-on-arrival order is stored with status 4 and a pay time equal to its creation
		// time.
		assertEquals(order.getLong("ctime"), order.getLong("payTime"));
	}

	@Test
	public void submitChecksPayTypeTimeAndAddressInTurn() throws Exception {
		cartTab();
		main.findViewById(R.id.cash_out_button).performClick();
		// The confirmation intent built for the first user is kept and then replayed for a second
		// user.
		Intent toConfirm = shadowOf(main).getNextStartedActivity();
		// a user without any address
		startServer();
		UserInfo.getInstance().loginByPassword("13900000000", "654321");
		waitUntil(() -> UserInfo.getInstance().getHasLoggedIn());
		ConfirmOrderActivity c = start(ConfirmOrderActivity.class, toConfirm);
		waitUntil(() -> shows(c, "尚未添加收货地址，点击添加"));

		// Submit checks its fields in turn: pay type, then delivery time, then address. Each
		// refusal has its own toast.
		c.findViewById(R.id.commit_button).performClick();
		assertEquals("请选择付款方式", lastToast());
		payType(c, "支付宝");
		c.findViewById(R.id.commit_button).performClick();
		assertEquals("请选择送货时间", lastToast());
		// Cancel leaves the time unchosen, so submit still asks for it.
		wheel(c, true, R.id.cancel_button);
		assertEquals("请选择", text(c, R.id.delivery_time_text));
		c.findViewById(R.id.commit_button).performClick();
		assertEquals("请选择送货时间", lastToast());
		wheel(c, false, R.id.ok_button);
		assertTrue(text(c, R.id.delivery_time_text).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
		c.findViewById(R.id.commit_button).performClick();
		assertEquals("请填写收货地址", lastToast());
		settle();
		// After settle the confirmation screen is still open.
		assertFalse(c.isFinishing());
	}

	@Test
	public void alipayPaidOpensPaidScreenWithOrderNumber() throws Exception {
		// PayTask is told to answer paid, so the Alipay step succeeds.
		PayTask.answerPaidForTest(true);
		ConfirmOrderActivity c = confirm();
		submit(c, "支付宝");
		waitUntil(c::isFinishing);
		assertEquals("支付成功", lastToast());
		PaySucceededActivity paid = follow(c);
		String number = paid.getIntent().getStringExtra("orderNumber");
		// The Alipay order is stored with payType 1, and without a coupon it shows the full 26.10.
		assertEquals(1, server.order(number).getInt("payType"));
		assertTrue(shows(paid, "￥26.10（含运费5元）"));
	}

	@Test
	public void unpaidAlipayClosesAndUnpaidWechatStaysWithFailureToast() throws Exception {
		ConfirmOrderActivity c = confirm();
		submit(c, "支付宝");
		waitUntil(c::isFinishing);
		// An unpaid Alipay answer shows the failure toast and closes the confirmation screen
		// without starting the paid screen.
		assertEquals("支付失败", lastToast());
		assertTrue(shadowOf(c).peekNextStartedActivity() == null);

		// A fresh server is started before the second order is placed.
		startServer();
		ConfirmOrderActivity w = confirm();
		submit(w, "微信支付");
		waitUntil(() -> "支付失败".equals(lastToast()));
		// An unpaid WeChat answer shows the same toast but leaves the confirmation screen open.
		assertFalse(w.isFinishing());
		assertTrue(shadowOf(w).peekNextStartedActivity() == null);
	}

	@Test
	public void paidScreenOpensOrderListOrShopsTab() throws Exception {
		PaySucceededActivity paid = payOnArrival();
		assertTrue(shows(paid, "￥26.10（含运费5元）"));
		assertTrue(shows(paid, "收货人：张小萌"));

		paid.findViewById(R.id.home_button).performClick();
		Intent home = shadowOf(paid).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Home asks the main screen for tab index 0 and uses CLEAR_TOP so the existing main screen
		// is reused.
		assertEquals(0, home.getIntExtra("index", -1));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		paid.findViewById(R.id.view_button).performClick();
		assertEquals(OrderListActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
		// Viewing the order list also finishes the paid screen.
		assertTrue(paid.isFinishing());
	}
}
