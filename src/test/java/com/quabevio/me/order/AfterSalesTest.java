/*
 * Tests the comment, complaint, refund and after-sales result screens, starting from rows of the
 * order list built by the helpers of `OrderTestCase` (`openOrders`, `row`, `service`, `details`,
 * `reload`, `scrollTo`). A typical test presses a row or menu button, follows the screen it
 * starts, fills fields and submits, waits for the screen to finish, and then reloads the list or
 * reads the test server's order records and tables directly. Some tests change a server record
 * before the list opens, so the screens load the changed data. The after-sales states of orders
 * 9004 to 9006 come from the server's data as it is loaded.
 */
package com.quabevio.me.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quabevio.home.goods.GoodsDetailsActivity;
import com.quabevio.home.shop.ShopDetailsActivity;

import evsavan.youmeng.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Comment and after-sales: complaint, refunds, the after-sales result and the contact info. */
public class AfterSalesTest extends OrderTestCase {

	/**
	 * In the service menu, position 0 opens the complaint screen and position 1 opens the refund
	 * screen; the item id passed is always 0.
	 */
	static <T extends android.app.Activity> T pick(RequestServiceActivity service, int position) throws Exception {
		ListView menu = service.findViewById(R.id.list_view);
		menu.performItemClick(menu.getChildAt(position), position, 0);
		return follow(service);
	}

	/**
	 * Opens the service screen for the order, then its view-result button, and returns the screen
	 * that button starts.
	 */
	static ViewServiceResultActivity result(OrderListActivity orders, String orderId) throws Exception {
		RequestServiceActivity service = service(orders, orderId);
		service.findViewById(R.id.view_result_button).performClick();
		return follow(service);
	}

	static float rating(android.app.Activity screen, int bar) {
		return ((RatingBar) screen.findViewById(bar)).getRating();
	}

	static void type(View field, String text) {
		// Moves focus to the field before setting its text, as a user would; the reuse test below
		// depends on where focus is when the rows change.
		field.requestFocus();
		((EditText) field).setText(text);
	}

	@Test
	public void commentSendsRatingsAndTexts() throws Exception {
		OrderListActivity orders = openOrders();
		ListView list = list(orders);
		// button0 of a completed order's row opens the comment screen; after the save, the
		// reloaded row no longer has the comment button.
		row(list, "9001").findViewById(R.id.button0).performClick();
		CommentActivity comment = follow(orders);
		ListView goods = comment.findViewById(R.id.goods_list);
		type(scrollTo(goods, 0).findViewById(R.id.comment_field), "苹果很新鲜");
		type(scrollTo(goods, 1).findViewById(R.id.comment_field), "酸奶好喝");
		// The three rating bars are in the row at position 2, so that row must be scrolled into
		// view before `findViewById` can find them.
		scrollTo(goods, 2);
		((RatingBar) comment.findViewById(R.id.attitude_rating_bar)).setRating(1);
		((RatingBar) comment.findViewById(R.id.consistency_rating_bar)).setRating(2);
		((RatingBar) comment.findViewById(R.id.logistic_rating_bar)).setRating(5);
		comment.findViewById(R.id.save_button).performClick();
		waitUntil(comment::isFinishing);

		reload(orders);
		assertEquals(Arrays.asList("优萌天河店", "交易成功", "红富士苹果 烟台 500g", "小计：18.10元", "申请售后"), texts(row(list, "9001")));
		OrderDetailsActivity details = details(orders, "9001");
		ListView items = details.findViewById(R.id.goods_list);
		// In the details list, position 0 is the header, so the goods are at positions 1 and 2,
		// and each opens a goods screen that shows the saved comment.
		scrollTo(items, 1).performClick();
		GoodsDetailsActivity apple = follow(details);
		waitUntil(() -> "苹果很新鲜".equals(((TextView) apple.findViewById(R.id.content_text)).getText().toString()));
		scrollTo(items, 2).performClick();
		GoodsDetailsActivity yoghurt = follow(details);
		waitUntil(() -> "酸奶好喝".equals(((TextView) yoghurt.findViewById(R.id.content_text)).getText().toString()));
		// the store's ratings (5, 4, 4) are averaged with the ones sent
		scrollTo(items, 0);
		details.findViewById(R.id.shop_layout).performClick();
		ShopDetailsActivity shop = follow(details);
		waitUntil(() -> rating(shop, R.id.logistic_rating_bar) == 5);
		assertEquals(3, rating(shop, R.id.attitude_rating_bar), 0);
		assertEquals(3, rating(shop, R.id.consistency_rating_bar), 0);
	}

	@Test
	public void commentStaysWithItsGoodsWhenTheRowIsReused() throws Exception {
		// These changes are made before the list opens, so the comment screen loads all ten goods.
		JSONArray items = server.order("YM202409003").getJSONArray("items"); // ten goods, twice what the screen holds
		for (String other : new String[] { "YM202409004", "YM202409006", "YM202409010", "YM202409011", "YM202409013", "YM202409015", "YM202409016", "YM202409017" })
			items.put(server.order(other).getJSONArray("items").get(0));
		OrderListActivity orders = openOrders();
		row(list(orders), "9003").findViewById(R.id.button0).performClick();
		CommentActivity comment = follow(orders);
		ListView goods = comment.findViewById(R.id.goods_list);
		View first = scrollTo(goods, 0);
		type(first.findViewById(R.id.comment_field), "牛奶很好");
		// Moving focus to the next row takes focus away from the text typed in the first row
		// before any scrolling.
		scrollTo(goods, 1).findViewById(R.id.comment_field).requestFocus();
		// a finger drags the list up until the first row's view is reused for goods further down
		waitUntil(() -> {
			goods.scrollListBy(20);
			// The tag is compared by identity with adapter item 0; a different tag means the first
			// row's view now shows other goods.
			return first.getTag() != goods.getAdapter().getItem(0);
		});
		EditText reused = first.findViewById(R.id.comment_field);
		// The reused view must not show the text typed for item 0, because the text belongs to the
		// goods and not to the view.
		assertEquals("", reused.getText().toString());
		reused.requestFocus();
		comment.findViewById(R.id.save_button).performClick();
		waitUntil(comment::isFinishing);
		JSONArray comments = server.table("comments");
		JSONObject last = comments.getJSONObject(comments.length() - 1);
		// The last comment saved is for goods 3 with the text typed in the first row, which shows
		// that reusing the view did not move the text to other goods.
		assertEquals("9003 3 牛奶很好", last.getString("orderId") + " " + last.getString("goodsId") + " " + last.getString("content"));
	}

	@Test
	public void complaintIsSentAndShownInProgress() throws Exception {
		OrderListActivity orders = openOrders();
		RequestServiceActivity service = service(orders, "9001");
		// The menu offers complaint, refund and view-result; `pick` relies on this order.
		assertEquals("申请售后 | 我要投诉 | 我要退货退款 | 查看售后结果", screen(service));
		ComplainActivity complain = pick(service, 0);
		assertEquals("我要投诉", ((TextView) complain.findViewById(R.id.title_text)).getText().toString());
		((EditText) complain.findViewById(R.id.content_field)).setText("送货太慢");
		complain.findViewById(R.id.commit_button).performClick();
		waitUntil(complain::isFinishing);
		// The complaint text ends up on the server's order record, which is keyed by order number
		// rather than by list id.
		assertEquals("送货太慢", server.order("YM202409001").optString("complaint"));

		reload(orders);
		assertEquals("查看售后结果 | 投诉正在处理中 | 填写联系方式", screen(result(orders, "9001")));
	}

	@Test
	public void resultShowsComplaintState() throws Exception {
		OrderListActivity orders = openOrders();
		assertEquals("查看售后结果 | 投诉正在处理中 | 填写联系方式", screen(result(orders, "9004")));
		assertEquals("查看售后结果 | 您的投诉已经处理，感谢您的反馈！ | 填写联系方式", screen(result(orders, "9005")));
		ViewServiceResultActivity none = result(orders, "9006");
		assertEquals("查看售后结果 | 填写联系方式", screen(none));
		// Order 9006 has no complaint, so the result screen shows only its title and the contact
		// button, and the refund part is hidden.
		assertEquals(View.INVISIBLE, none.findViewById(R.id.refund_layout).getVisibility());
	}

	@Test
	public void refundWholeOrderThenResultAndContactInfo() throws Exception {
		OrderListActivity orders = openOrders();
		RefundActivity refund = pick(service(orders, "9001"), 1);
		ListView goods = refund.findViewById(R.id.goods_list);
		// Scrolls to the last row so the list has bound its rows; the first five texts of the
		// window are the screen title and the header fields.
		scrollTo(goods, goods.getCount() - 1);
		assertEquals("申请售后 | 收货人：李大明 | 13700000000 | 收货地址：广东省深圳市南山区科技园南路8号 | 订单编号：YM202409001",
				String.join(" | ", texts(refund.getWindow().getDecorView()).subList(0, 5)));
		refund.findViewById(R.id.refund_all_button).performClick();
		waitUntil(() -> "退货申请己提交".equals(lastToast()));
		// A second refund of the whole order is refused, and so is a refund of a single goods item
		// from an order that has already been refunded.
		refund.findViewById(R.id.refund_all_button).performClick();
		waitUntil(() -> "该订单已申请过售后".equals(lastToast()));
		scrollTo(goods, 1).findViewById(R.id.refund_button).performClick();
		waitUntil(() -> "该商品已申请过退货".equals(lastToast()));

		reload(orders);
		// The row's status now reads after-sales, but it still offers the comment and after-sales
		// buttons.
		assertEquals(Arrays.asList("优萌天河店", "售后", "红富士苹果 烟台 500g", "小计：18.10元", "评论", "申请售后"), texts(row(list(orders), "9001")));
		ViewServiceResultActivity result = result(orders, "9001");
		ListView items = result.findViewById(R.id.goods_list);
		assertEquals(Arrays.asList("收货人：李大明", "13700000000", "收货地址：广东省深圳市南山区科技园南路8号", "订单编号：YM202409001"),
				texts(scrollTo(items, 0)).subList(0, 4));
		assertEquals(Arrays.asList("红富士苹果 烟台 500g", "￥6.50", "数量：2"), texts(scrollTo(items, 1)));

		result.findViewById(R.id.fill_contact_button).performClick();
		FillInContactInfoActivity contact = follow(result);
		((EditText) contact.findViewById(R.id.name_field)).setText("王小明");
		((EditText) contact.findViewById(R.id.phone_field)).setText("13911112222");
		((EditText) contact.findViewById(R.id.address_field)).setText("天河路1号");
		contact.findViewById(R.id.commit_button).performClick();
		waitUntil(contact::isFinishing);
		// Compared through `toString`, so the fields must match in both value and key order.
		assertEquals(new JSONObject().put("userName", "王小明").put("mobile", "13911112222").put("address", "天河路1号").toString(),
				server.order("YM202409001").optJSONObject("contact").toString());
	}

	@Test
	public void refundOneGoodsButNotACouponGift() throws Exception {
		OrderListActivity orders = openOrders();
		RefundActivity refund = pick(service(orders, "9003"), 1);
		ListView goods = refund.findViewById(R.id.goods_list);
		// The row at position 2 shows only a name and a price, with no refund button.
		assertEquals(Arrays.asList("东北大米 长粒香 2.5kg", "￥29.90"), texts(scrollTo(goods, 2)));
		View button = scrollTo(goods, 1).findViewById(R.id.refund_button);
		assertEquals(Arrays.asList("纯牛奶 盒装 200ml", "￥3.50", "退货退款"), texts(scrollTo(goods, 1)));
		button.performClick();
		// The button is disabled once the server has answered, and its label changes at the same
		// time.
		waitUntil(() -> !button.isEnabled());
		assertEquals("己申请退款", ((TextView) button).getText().toString());
		goods.invalidateViews(); // the rows are bound again, as on a redraw
		// Running measure and layout at the list's current size makes the invalidated rows bind
		// again; the refunded state must come back after that rebind.
		goods.measure(MeasureSpec.makeMeasureSpec(goods.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(goods.getHeight(), MeasureSpec.EXACTLY));
		goods.layout(goods.getLeft(), goods.getTop(), goods.getRight(), goods.getBottom());
		assertEquals(Arrays.asList("纯牛奶 盒装 200ml", "￥3.50", "己申请退款"), texts(scrollTo(goods, 1)));
		assertFalse(scrollTo(goods, 1).findViewById(R.id.refund_button).isEnabled());
		reload(orders);
		// Refunding a single goods item is enough to put the whole order into after-sales on the
		// list.
		assertEquals("售后", texts(row(list(orders), "9003")).get(1));
	}
}
