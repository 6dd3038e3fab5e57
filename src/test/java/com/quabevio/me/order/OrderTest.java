/*
 * Tests the order list and the details screen against the test server. The all tab shows a first
 * page of ten orders. Pulling up at the bottom adds the next page, so the count goes from 10 to 20
 * and then 21, and pulling down at the top reloads the first page only. Each status tab keeps only
 * its own orders, and the row and details buttons change with the order's status and the server's
 * answers. `footer` reads the last row of the details list and hides real timestamps, so the
 * expected lists can be fixed strings.
 */
package com.quabevio.me.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quabevio.home.goods.GoodsDetailsActivity;

import evsavan.youmeng.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 我的订单: the tabs, paging and row buttons of the list, and the order details. */
public class OrderTest extends OrderTestCase {

	/** The footer of the details (note, total, timeline, buttons), real times masked as T; an unset one (1970) stays. */
	static List<String> footer(OrderDetailsActivity details) {
		ListView goods = details.findViewById(R.id.goods_list);
		// The footer is the last item of the details list, so it is scrolled into view before its
		// texts are read.
		View footer = scrollTo(goods, goods.getCount() - 1);
		// Only years 2000 to 2099 match the pattern, so an unset time, formatted as 1970, stays as
		// it is and would make the comparison fail.
		return texts(footer).stream().map(t -> t.replaceAll("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "T")).collect(Collectors.toList());
	}

	@Test
	public void tabsFilterByStatusAndPullsReloadOrAppend() throws Exception {
		OrderListActivity orders = openOrders();
		ListView list = list(orders);
		assertEquals(Arrays.asList("9001", "9002", "9003", "9004", "9005", "9006", "9007", "9008", "9009", "9010"), ids(list));
		assertEquals(Arrays.asList("优萌天河店", "交易成功", "红富士苹果 烟台 500g", "小计：18.10元", "评论", "申请售后"), texts(row(list, "9001")));
		assertEquals(Arrays.asList("优萌天河店", "交易成功", "苏打饼干 原味 100g", "小计：10.50元", "申请售后"), texts(row(list, "9002")));
		assertEquals(Arrays.asList("优萌天河店", "待付款", "红富士苹果 烟台 1kg", "小计：47.30元", "付款"), texts(row(list, "9007")));
		assertEquals(Arrays.asList("优萌天河店", "待发货", "每日坚果 7袋 袋装", "小计：44.00元", "取消订单"), texts(row(list, "9010")));

		scrollTo(list, list.getCount() - 1);
		pull(orders, -200);
		// The second page makes 20 rows; the third page adds just one more, so 21 orders exist in
		// all.
		waitUntil(() -> list.getCount() == 20);
		scrollTo(list, list.getCount() - 1);
		pull(orders, -200);
		waitUntil(() -> list.getCount() == 21);
		assertEquals(Arrays.asList("优萌天河店", "待收货", "红富士苹果 洛川 2.5kg", "小计：23.80元", "确认收货"), texts(row(list, "9015")));
		assertEquals(Arrays.asList("优萌天河店", "取消", "红富士苹果 烟台 2.5kg", "小计：21.90元"), texts(row(list, "9018")));
		assertEquals(Arrays.asList("优萌天河店", "售后", "红富士苹果 烟台 5kg", "小计：32.30元"), texts(row(list, "9020")));
		scrollTo(list, 0);
		pull(orders, 200);
		// Pulling down at the top throws away the appended pages and shows the first ten again.
		waitUntil(() -> list.getCount() == 10);

		tab(orders, R.id.to_pay_button);
		assertEquals(Arrays.asList("9007", "9008", "9009"), ids(list));
		// Only the selected tab's indicator is shown.
		assertEquals(View.VISIBLE, orders.findViewById(R.id.to_pay_indicator_image).getVisibility());
		assertEquals(View.INVISIBLE, orders.findViewById(R.id.all_indicator_image).getVisibility());
		tab(orders, R.id.to_ship_button);
		assertEquals(Arrays.asList("9010", "9011", "9012", "9013", "9014"), ids(list));
		tab(orders, R.id.to_receive_button);
		assertEquals(Arrays.asList("9015", "9016", "9017"), ids(list));
		tab(orders, R.id.completed_button);
		assertEquals(Arrays.asList("9001", "9002", "9003", "9004", "9005", "9006"), ids(list));
		tab(orders, R.id.all_button);
		assertEquals(10, list.getCount());
	}

	@Test
	public void rowButtonsCancelConfirmAndOpenScreens() throws Exception {
		server.order("YM202409006").put("status", 9); // an after-sales code that offers no action
		OrderListActivity orders = openOrders();
		ListView list = list(orders);
		// Scrolling to the end makes rows with buttons get reused, so the test checks that the
		// 9006 row binds with no buttons even in a reused view.
		scrollTo(list, list.getCount() - 1); // the rows of other orders get reused
		assertEquals(Arrays.asList("优萌天河店", "售后", "新鲜葡萄 巨峰 1kg", "小计：69.80元"), texts(row(list, "9006")));
		OrderDetailsActivity afterSales = details(orders, "9006");
		assertEquals(Arrays.asList("订单备注：", "订单金额：￥69.80（含运费5元）", "订单编号：YM202409006", "创建时间：T", "付款时间：T", "发货时间：T",
				"成交时间：T", "售后时间：T"), footer(afterSales));
		assertFalse(afterSales.findViewById(R.id.button0).isShown() || afterSales.findViewById(R.id.button1).isShown());
		tab(orders, R.id.to_ship_button);
		// button1 on a row awaiting shipment cancels the order, which leaves that tab, so its five
		// rows become four.
		row(list, "9010").findViewById(R.id.button1).performClick();
		waitUntil(() -> list.getCount() == 4);
		assertFalse(ids(list).contains("9010"));

		tab(orders, R.id.to_receive_button);
		// Confirming receipt removes the order from the to-receive tab, and it then shows up under
		// completed with the comment and after-sales buttons.
		row(list, "9015").findViewById(R.id.button1).performClick();
		waitUntil(() -> list.getCount() == 2);
		tab(orders, R.id.completed_button);
		assertEquals(Arrays.asList("优萌天河店", "交易成功", "红富士苹果 洛川 2.5kg", "小计：23.80元", "评论", "申请售后"), texts(row(list, "9015")));

		row(list, "9015").findViewById(R.id.button0).performClick();
		// Each `getNextStartedActivity` call takes one intent off the queue, so the second check
		// sees the service screen's intent and not the comment screen's.
		Intent next = shadowOf(orders).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9015", new JSONObject(next.getStringExtra("order")).optString("orderId"));
		row(list, "9015").findViewById(R.id.button1).performClick();
		next = shadowOf(orders).getNextStartedActivity();
		assertEquals(RequestServiceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("YM202409015", new JSONObject(next.getStringExtra("order")).optString("orderNumber"));
		// The details screen is opened with only the list id of the order, which it passes as the
		// "orderId" extra.
		assertEquals("9015", details(orders, "9015").getIntent().getStringExtra("orderId"));
	}

	@Test
	public void payAnswersUnpaid() throws Exception {
		OrderListActivity orders = openOrders();
		ListView list = list(orders);
		tab(orders, R.id.to_pay_button);
		// Both unpaid orders get the failure toast from the payment reply.
		row(list, "9007").findViewById(R.id.button1).performClick(); // Alipay
		waitUntil(() -> "支付失败".equals(lastToast()));
		// Clearing the toasts stops the next wait from passing on the toast that is already
		// showing.
		ShadowToast.reset();
		row(list, "9008").findViewById(R.id.button1).performClick(); // WeChat
		waitUntil(() -> "支付失败".equals(lastToast()));

		ShadowToast.reset();
		OrderDetailsActivity details = details(orders, "9007");
		details.findViewById(R.id.button1).performClick();
		waitUntil(() -> "支付失败".equals(lastToast()));
		// An unpaid order's footer shows only the creation time and the pay button.
		assertEquals(Arrays.asList("订单备注：请尽快送达", "订单金额：￥47.30（含运费5元）", "订单编号：YM202409007", "创建时间：T", "付款"), footer(details));
	}

	@Test
	public void detailsShowOrderAndOpenShopAndGoods() throws Exception {
		OrderDetailsActivity details = details(openOrders(), "9001");
		assertEquals("订单详情 | 优萌天河店 | 收货人：李大明 | 13700000000 | 收货地址：广东省深圳市南山区科技园南路8号"
				+ " | 红富士苹果 烟台 500g | ￥6.50 | 数量：2 | 风味酸奶 原味 4杯装 | ￥8.10 | 数量：1", screen(details));
		details.findViewById(R.id.shop_layout).performClick();
		assertEquals("1", shadowOf(details).getNextStartedActivity().getStringExtra("id"));
		assertEquals(Arrays.asList("订单备注：", "订单金额：￥18.10（含运费5元）", "订单编号：YM202409001", "创建时间：T", "付款时间：T", "发货时间：T",
				"成交时间：T", "评论", "申请售后"), footer(details));
		ListView goods = details.findViewById(R.id.goods_list);
		// Formats the server's deal time with the same pattern the footer uses, in the default
		// time zone, to check that the shown time is the stored time.
		String dealt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(server.order("YM202409001").getLong("dealTime")));
		assertTrue(texts(scrollTo(goods, goods.getCount() - 1)).contains("成交时间：" + dealt));
		scrollTo(goods, 2).performClick();
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(GoodsDetailsActivity.class.getName(), next.getComponent().getClassName());
		// Position 2 of the details list is the second goods item; the screen it opens gets the
		// goods id and the shop id as string extras.
		assertEquals("402", next.getStringExtra("goodsId"));
		assertEquals("1", next.getStringExtra("storeId"));
	}

	@Test
	public void detailsButtonsFollowStatusAndStaleRowIsRefused() throws Exception {
		OrderListActivity orders = openOrders();
		tab(orders, R.id.to_ship_button);
		OrderDetailsActivity details = details(orders, "9012");
		assertEquals(Arrays.asList("订单备注：", "订单金额：￥71.50（含运费5元）", "订单编号：YM202409012", "创建时间：T", "付款时间：T", "取消订单"), footer(details));
		details.findViewById(R.id.button1).performClick();
		// Cancelling from the details screen updates its own footer in place: a cancel time is
		// added and the buttons go away.
		waitUntil(() -> footer(details).contains("取消时间：T"));
		assertEquals(Arrays.asList("订单备注：", "订单金额：￥71.50（含运费5元）", "订单编号：YM202409012", "创建时间：T", "付款时间：T", "取消时间：T"), footer(details));
		// the list still shows the order as awaiting shipment
		row(list(orders), "9012").findViewById(R.id.button1).performClick();
		// The list was not reloaded, so its row still offers cancel; the server refuses that
		// cancel and the refusal is shown as a toast.
		waitUntil(() -> "该订单不能取消".equals(lastToast()));

		tab(orders, R.id.to_receive_button);
		OrderDetailsActivity received = details(orders, "9016");
		received.findViewById(R.id.button1).performClick();
		// Confirming receipt from the details screen turns the footer into that of a completed
		// order.
		waitUntil(() -> footer(received).contains("评论"));
		assertEquals(Arrays.asList("订单备注：", "订单金额：￥22.60（含运费5元）", "订单编号：YM202409016", "创建时间：T", "付款时间：T", "发货时间：T",
				"成交时间：T", "评论", "申请售后"), footer(received));
	}
}
