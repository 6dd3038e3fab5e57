/*
 * Robolectric tests of the favorites screen and the coupon screens as the me tab opens them, and
 * of picking a coupon for an order. The favorites screen switches between a shop list and a goods
 * list whose like buttons remove and restore favorites on the inherited `server` fake. The coupon
 * list ends with a history row that is not a coupon, and taps pick a coupon only when the screen
 * was started for a result. Rows are read as child views once `row` has polled enough of them into
 * place.
 */
package com.quabevio.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.common.user.LoginActivity;
import com.quabevio.cart.ConfirmOrderActivity;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.quabevio.home.shop.ShopDetailsActivity;
import com.quabevio.me.mycollection.MyCollectionActivity;
import com.quabevio.me.mycoupon.CouponHistoryActivity;
import com.quabevio.me.mycoupon.MyCouponActivity;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** My collections and my coupons, opened from the 我的 tab as a user opens them. */
public class MyCollectionAndCouponTest extends ShopTestCase {

	/** Logs in, opens the 我的 tab and taps the row with the given title. */
	private <T extends Activity> T openFromMeTab(String title) throws Exception {
		// Logs in before the main activity starts, so the tapped row opens its own screen rather
		// than login.
		login();
		MainActivity main = start(MainActivity.class);
		tapRow(meTab(main), title);
		return follow(main);
	}

	/** Waits for the list to show at least the given number of rows and returns the row at index. */
	private static View row(AbsListView list, int count, int index) {
		// Polls until enough row views exist; index is a child index, which equals the adapter
		// position only while the list is scrolled to the top.
		waitUntil(() -> list.getChildCount() >= count);
		return list.getChildAt(index);
	}

	private static Intent tapItem(Activity screen, AbsListView list, int index) {
		// Waits for index + 1 rows so that the child at index exists, clicks it as an item, and
		// returns the intent the click started.
		list.performItemClick(row(list, index + 1, index), index, 0);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void collectionsShowShopsThenGoodsAndOpenThem() throws Exception {
		MainActivity main = start(MainActivity.class);
		tapRow(meTab(main), "我的收藏");
		// Logged out, the entry starts login.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		MyCollectionActivity collections = openFromMeTab("我的收藏");
		ListView shops = collections.findViewById(R.id.shop_list);
		AbsListView goods = collections.findViewById(R.id.goods_list);
		// The shops tab is shown first; its single row is a favorite store with its 取消收藏 button.
		assertEquals("[优萌越秀店, 取消收藏]", texts(row(shops, 1, 0)).toString());
		assertFalse(goods.isShown());
		assertEquals("我的收藏", ((TextView) collections.findViewById(R.id.title_text)).getText().toString());
		Intent shop = tapItem(collections, shops, 0);
		assertEquals(ShopDetailsActivity.class.getName(), shop.getComponent().getClassName());
		// The store row opens that store's page, with its id as the extra.
		assertEquals("2", shop.getStringExtra("id"));

		TextView goodsButton = collections.findViewById(R.id.goods_button);
		goodsButton.performClick();
		assertEquals("[红富士苹果 烟台 500g, ￥6.50, 取消收藏]", texts(row(goods, 1, 0)).toString());
		assertFalse(shops.isShown());
		// After the switch the goods button is in white text, the goods indicator is shown and the
		// shop indicator hidden.
		assertEquals(collections.getResources().getColor(R.color.white), goodsButton.getCurrentTextColor());
		assertEquals(View.VISIBLE, collections.findViewById(R.id.goods_indicator_image).getVisibility());
		assertEquals(View.INVISIBLE, collections.findViewById(R.id.shop_indicator_image).getVisibility());
		Intent sku = tapItem(collections, goods, 0);
		assertEquals(GoodsDetailsActivity.class.getName(), sku.getComponent().getClassName());
		assertEquals("101", sku.getStringExtra("goodsId"));
		// The goods row opens its SKU together with the store it was favorited in.
		assertEquals("1", sku.getStringExtra("storeId"));
	}

	@Test
	public void likeButtonRemovesAndRestoresTheFavorite() throws Exception {
		MyCollectionActivity collections = openFromMeTab("我的收藏");
		ListView shops = collections.findViewById(R.id.shop_list);
		TextView like = row(shops, 1, 0).findViewById(R.id.like_button);
		like.performClick();
		// The label flips only after the server reply; the color then changes as well, blue for 收藏
		// and the property name color for 取消收藏.
		waitUntil(() -> like.getText().toString().equals("收藏"));
		assertEquals(collections.getResources().getColor(R.color.blue), like.getCurrentTextColor());
		// A second click restores the favorite, so the shops list later still holds it.
		like.performClick();
		waitUntil(() -> like.getText().toString().equals("取消收藏"));
		assertEquals(collections.getResources().getColor(R.color.prop_name), like.getCurrentTextColor());

		// the goods favorite removed stays removed on the server: reloading the tab lists nothing
		collections.findViewById(R.id.goods_button).performClick();
		AbsListView goods = collections.findViewById(R.id.goods_list);
		TextView goodsLike = row(goods, 1, 0).findViewById(R.id.like_button);
		goodsLike.performClick();
		waitUntil(() -> goodsLike.getText().toString().equals("收藏"));
		// Tapping the goods button again reloads the goods tab from the server, which now lists
		// nothing.
		collections.findViewById(R.id.goods_button).performClick();
		waitUntil(() -> goods.getAdapter().getCount() == 0);
		// The old adapter is kept so the poll can wait for the reload to set a new one, instead of
		// passing on the old rows.
		Object before = shops.getAdapter();
		collections.findViewById(R.id.shop_button).performClick();
		waitUntil(() -> shops.getAdapter() != before);
		// The shop favorite, removed and restored above, is still listed.
		assertEquals("[优萌越秀店, 取消收藏]", texts(row(shops, 1, 0)).toString());
	}

	@Test
	public void couponsShowHeldOnesThenHistoryInGrey() throws Exception {
		MyCouponActivity coupons = openFromMeTab("我的优惠券");
		ListView list = coupons.findViewById(R.id.coupon_list);
		// Two coupons plus the history row make three row views.
		row(list, 3, 0);
		assertEquals("我的优惠券 | ￥ | 5 | 满30减5元 | 有效期：2024.01.01-2099.12.31 | ￥ | 10 | 满80减10元 | 有效期：2024.01.01-2099.12.31 | 查看历史优惠券",
				screen(coupons));
		// Held coupons show no get button.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.get_button).getVisibility());
		// browsing: a tap on a coupon picks nothing
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Without a request for a result, a coupon tap does not close the screen.
		assertFalse(coupons.isFinishing());

		coupons.findViewById(R.id.history_button).performClick();
		CouponHistoryActivity history = follow(coupons);
		ListView old = history.findViewById(R.id.coupon_list);
		row(old, 2, 0);
		// Both history coupons show 己过期, one with a date range still running, so the label does
		// not come from the shown dates alone.
		assertEquals("查看历史优惠券 | ￥ | 3 | 新春3元券 | 有效期：2020.01.01-2020.02.29 | 己过期 | ￥ | 8 | 周末8元券 | 有效期：2024.01.01-2099.12.31 | 己过期",
				screen(history));
		TextView expired = old.getChildAt(1).findViewById(R.id.get_button);
		// The history row's button is disabled and drawn in the background color.
		assertFalse(expired.isEnabled());
		assertEquals(history.getResources().getColor(R.color.background), expired.getCurrentTextColor());
	}

	@Test
	public void historyRowScrolledAwayAndBackLeavesCouponRowsIntact() throws Exception {
		for (int i = 0; i < 8; i++) {
			// Eight more held coupons with ids 90 to 97; for i = 3 the name is 满50减3元 and the face
			// value 3.
			server.table("discounts").put(new JSONObject().put("discountId", "9" + i).put("name", "满" + (i + 2) + "0减" + i + "元").put("faceValue", i)
					.put("scopeTime", "2024.01.01-2099.12.31").put("end", 4102415940000L));
			server.table("userDiscounts").put(new JSONObject().put("username", PHONE).put("discountId", "9" + i).put("used", 0));
		}
		MyCouponActivity coupons = openFromMeTab("我的优惠券");
		ListView list = coupons.findViewById(R.id.coupon_list);
		// 2 seeded coupons plus the 8 added, plus the history row, make 11 entries.
		waitUntil(() -> list.getCount() == 11);
		// a finger drags the list up to the history row, then back down: the history row leaves at the bottom as coupon rows come in at the top
		waitUntil(() -> {
			// Scrolls 30 px per poll until position 10, the history row, is last and sits flush
			// with the list's bottom.
			list.scrollListBy(30);
			return list.getLastVisiblePosition() == 10 && list.getChildAt(list.getChildCount() - 1).getBottom() == list.getHeight();
		});
		assertEquals("查看历史优惠券", texts(list.getChildAt(list.getChildCount() - 1)).get(0));
		waitUntil(() -> {
			// Scrolls back 30 px at a time until position 0 is at the top edge.
			list.scrollListBy(-30);
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() == 0;
		});
		// At the top, child index equals adapter position, and positions 0 to 9 are coupons, so
		// each shown row is checked against its own item.
		for (int i = 0; i < list.getChildCount() && i < 10; i++) {
			JSONObject coupon = (JSONObject) list.getAdapter().getItem(i);
			// The name is a row's third text, after ￥ and the face value, for example ￥, 5,
			// 满30减5元.
			assertEquals(coupon.getString("name"), texts(list.getChildAt(i)).get(2));
		}
	}

	@Test
	public void pickedCouponReturnsToTheOrderConfirmation() throws Exception {
		login();
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.tabbar_button_cart).performClick();
		// The cart list is created once the cart tab is shown and filled from the reply, so both
		// are polled.
		waitUntil(() -> main.findViewById(R.id.cart_list) != null && ((ListView) main.findViewById(R.id.cart_list)).getChildCount() > 0);
		main.findViewById(R.id.cash_out_button).performClick();
		ConfirmOrderActivity confirm = follow(main);
		confirm.findViewById(R.id.coupon_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(confirm).getNextStartedActivityForResult();
		// Started with the confirmation's for-result intent, so the coupon screen runs in picking
		// mode.
		MyCouponActivity coupons = start(MyCouponActivity.class, pick.intent);
		ListView list = coupons.findViewById(R.id.coupon_list);
		// the history row below the coupons is no coupon: tapping it picks nothing
		list.performItemClick(row(list, 3, 2), 2, 0);
		assertFalse(coupons.isFinishing());

		list.performItemClick(list.getChildAt(1), 1, 0);
		// A coupon tap in picking mode closes the screen with RESULT_OK.
		assertTrue(coupons.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
		Intent result = shadowOf(coupons).getResultIntent();
		// The picked coupon comes back as JSON text in the "result" extra; position 1 is the
		// coupon with discountId 2.
		assertEquals("2", new JSONObject(result.getStringExtra("result")).getString("discountId"));
		shadowOf(confirm).receiveResult(pick.intent, Activity.RESULT_OK, result);
		// Once the result is delivered, the confirmation shows the picked coupon's name.
		assertEquals("满80减10元", ((TextView) confirm.findViewById(R.id.coupon_text)).getText().toString());
	}
}
