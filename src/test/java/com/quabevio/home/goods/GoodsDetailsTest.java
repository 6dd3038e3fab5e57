/*
 * Robolectric tests of the goods detail screen: how it shows a SKU, switches SKU when another
 * property value is touched, handles its heart, cart, detail, share and cart-tab buttons, and
 * opens the full comment list. The tests run against the inherited `server` and helpers of
 * ShopTestCase, and borrow `find` and `tap` from ShopAndGoodsTest. openGoods and touchValue follow
 * a set pattern: start or touch, then poll with `waitUntil` until the asynchronous reply shows.
 * The default time zone is pinned before each test and put back after it, so formatted dates such
 * as 2024.05.20 do not depend on the machine's zone.
 */
package com.quabevio.home.goods;

import static com.quabevio.home.shop.ShopAndGoodsTest.find;
import static com.quabevio.home.shop.ShopAndGoodsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.quabevio.cart.CartFragment;
import com.quabevio.home.ShopsFragment;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The goods page of a store's SKU and the goods' comments. */
public class GoodsDetailsTest extends ShopTestCase {

	/**
	 * The JVM's default zone as it was before the test; restoreTime puts it back so later tests in
	 * the same JVM do not inherit the pinned zone.
	 */
	private TimeZone zone;

	@Before
	public void chinaTime() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void restoreTime() {
		TimeZone.setDefault(zone);
	}

	/** The goods page as the shop page and the goods list open it. */
	private static GoodsDetailsActivity openGoods(String storeId, String skuId) {
		// Starts the page with the same two extras, goodsId and storeId, that the shop page and
		// the goods list put into their intents.
		GoodsDetailsActivity goods = start(GoodsDetailsActivity.class, new Intent().putExtra("goodsId", skuId).putExtra("storeId", storeId));
		// Returns only once the data object holds the reply, so the screen texts asserted
		// afterwards belong to the loaded SKU and not to an empty layout.
		waitUntil(() -> goods.getDataObject().getData() != null);
		return goods;
	}

	/**
	 * Touches a property value where the screen shows it: the page is scrolled until the value shows
	 * whole (again, should a reply redraw it meanwhile), then a finger goes down and up on its middle.
	 */
	private static void touchValue(GoodsDetailsActivity goods, String text) {
		// Filled by getGlobalVisibleRect on each pass; the touch below uses the centre of its last
		// filling, which is the fully visible one.
		Rect shown = new Rect();
		waitUntil(() -> {
			// Looked up again on every pass, because a reply may rebuild the value views and leave
			// an older reference detached.
			View value = find(goods.getRootView(), text);
			// The value counts as whole only when its visible rectangle has the view's full size;
			// a view 60 px tall with 20 px clipped gives a 40 px rectangle and another scroll.
			if (value.getGlobalVisibleRect(shown) && shown.width() == value.getWidth() && shown.height() == value.getHeight())
				return true;
			// Asks the ancestors, with no animation (`true`), to scroll the whole view into the
			// screen; the next poll then checks the result.
			value.requestRectangleOnScreen(new Rect(0, 0, value.getWidth(), value.getHeight()), true);
			return false;
		});
		// Dispatching through the decor view sends the events through the normal touch routing, so
		// whichever view lies under the point gets them.
		View window = goods.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t and the up comes 50 ms later, which makes one short
		// tap rather than a long press.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
	}

	private static int image(ImageView view) {
		// The resource id the drawable was created from, read through its Robolectric shadow, so
		// it can be compared with R.drawable constants.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void goodsPageShowsTheSkuAndAnotherValueLoadsItsSku() throws Exception {
		login();
		GoodsDetailsActivity goods = openGoods("1", "101");
		// The logged-in user sees the 烟台 500g SKU of store 1 at ￥6.50 with 4 items in the cart and
		// one of its three comments.
		assertEquals("商品详情 | 分享 | 商品 | 详情 | 红富士苹果 烟台 500g | ￥6.50 | 商品编号： | YM0101 | 库存： | 100 | 品牌： | 果园鲜 | 重量： | 500g"
				+ " | 上架时间： | 2024.01.01 | 销量： | 485 | 产地: | 烟台 | 阿克苏 | 洛川 | 静宁 | 规格: | 500g | 1kg | 2.5kg | 5kg"
				+ " | 商品评论(3) | 小萌 | 2024.05.20 | 苹果很甜，很新鲜！ | 查看全部评论 | 购物车 | 4 | 加入购物车", screen(goods));
		assertEquals(2 + 2, goods.goodsImageBanner.viewPager.getAdapter().getCount()); // two images between the wrap-around copies
		// The heart starts filled, because this SKU is already a favorite of the logged-in user.
		assertEquals(R.drawable.liked, image(goods.likeButton));

		// Touching another 产地 value loads the SKU of that combination: its price, code, stock,
		// date and sales all change.
		touchValue(goods, "阿克苏");
		waitUntil(() -> screen(goods).contains("红富士苹果 阿克苏 500g | ￥7.50 | 商品编号： | YM0105 | 库存： | 20"));
		assertTrue(screen(goods).contains("上架时间： | 2024.01.05 | 销量： | 465"));
		// The chosen value and the one it replaced are checked together, so a highlight that is
		// never moved off the previous value also fails.
		View chosen = find(goods.getRootView(), "阿克苏"), left = find(goods.getRootView(), "烟台");
		assertEquals(R.drawable.background_parameter_selected, shadowOf(chosen.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.background_parameter_unselected, shadowOf(left.getBackground()).getCreatedFromResId());
	}

	@Test
	public void heartBuyDetailsShareAndCartButtons() throws Exception {
		// MainActivity is set up before login, so that later the cart intent can be delivered to
		// this existing instance through newIntent.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		login();
		GoodsDetailsActivity early;
		synchronized (server) { // the goods reply is held back until the heart has been tapped: the tap does nothing
			early = start(GoodsDetailsActivity.class, new Intent().putExtra("goodsId", "101").putExtra("storeId", "1"));
			early.likeButton.performClick();
		}
		waitUntil(() -> early.getDataObject().getData() != null);
		assertEquals(R.drawable.liked, image(early.likeButton));
		GoodsDetailsActivity goods = openGoods("1", "101");
		goods.likeButton.performClick();
		waitUntil(() -> image(goods.likeButton) == R.drawable.like);
		assertEquals(R.drawable.like, image(openGoods("1", "101").likeButton));

		tap(goods.getRootView(), "加入购物车");
		// The toast text is compared exactly, 己 included; after the add, the cart count in the
		// bottom bar goes from 4 to 5.
		waitUntil(() -> "己加入购物车".equals(lastToast()));
		assertTrue(screen(goods).endsWith("购物车 | 5 | 加入购物车"));

		tap(goods.getRootView(), "详情");
		// The detail tab shows its list, with a single child.
		assertTrue(goods.detailList.isShown());
		assertEquals(1, goods.detailList.getChildCount());

		tap(goods.getRootView(), "分享");
		Intent share = shadowOf(goods).getNextStartedActivity();
		// The share button starts a chooser; the text to share sits in the wrapped intent's
		// EXTRA_TEXT, as the SKU name followed by a page link that carries skuId and storeId.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("红富士苹果 烟台 500g http://app.example:8010/web/goods_detail.html?skuId=101&storeId=1",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		tap(goods.getRootView(), "购物车");
		Intent toCart = shadowOf(goods).getNextStartedActivity();
		// The cart button starts MainActivity rather than opening a cart screen of its own.
		assertEquals(MainActivity.class.getName(), toCart.getComponent().getClassName());
		// The intent is delivered to the running main activity through pause, newIntent and
		// resume, as a reused activity would receive it; the cart tab must then be checked.
		main.pause().newIntent(toCart).resume();
		waitUntil(() -> ((RadioGroup) main.get().findViewById(R.id.tabbar)).getCheckedRadioButtonId() == R.id.tabbar_button_cart);
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CartFragment);
		// the user goes to the shops tab, opens another screen and comes back: the shops tab stays
		main.get().findViewById(R.id.tabbar_button_shops).performClick();
		// A whole stop and restart cycle: the shops tab picked just before must still be the
		// selected tab and fragment afterwards.
		main.pause().stop().restart().start().resume();
		waitUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ShopsFragment);
		assertEquals(R.id.tabbar_button_shops, ((RadioGroup) main.get().findViewById(R.id.tabbar)).getCheckedRadioButtonId());
	}

	@Test
	public void refusedBuyUnsoldValueAndNoCommentAreShown() throws Exception {
		// logged out, in store 2, which sells only the 烟台 500g apples and has no comment on them
		GoodsDetailsActivity goods = openGoods("2", "101");
		// With no comment, the comment block shows placeholder texts, and the logged-out bottom
		// bar shows no cart count.
		assertTrue(screen(goods).endsWith("商品评论(0) | -/- | ----.--.-- | -/- | 查看全部评论 | 购物车 | 加入购物车"));
		tap(goods.getRootView(), "加入购物车");
		// A logged-out add to cart only answers with the login toast.
		waitUntil(() -> "请先登录".equals(lastToast()));
		touchValue(goods, "阿克苏");
		waitUntil(() -> "该规格的商品暂无销售".equals(lastToast()));
		assertTrue(screen(goods).contains("红富士苹果 烟台 500g | ￥6.83"));
	}

	@Test
	public void allCommentsOfTheGoodsInThatShop() throws Exception {
		GoodsDetailsActivity goods = openGoods("1", "101");
		tap(goods.getRootView(), "查看全部评论");
		// The comment list screen that the 查看全部评论 tap started.
		CommentListActivity comments = follow(goods);
		ListView list = comments.findViewById(R.id.comment_list);
		// The three rows are created only after the comment reply arrives, so the count is polled.
		waitUntil(() -> list.getChildCount() == 3);
		assertEquals("评论 | 小萌 | 2024.05.20 | 苹果很甜，很新鲜！ | 阿明 | 2024.05.10 | 送货很快，包装完好。 | 阿明 | 2024.04.02 | 个头偏小，味道不错。", screen(comments));
		for (int i = 0; i < 3; i++) {
			ImageView avatar = list.getChildAt(i).findViewById(R.id.avatar_image_view);
			// Each row's avatar is loaded on its own, so every row is polled until it has a
			// drawable.
			waitUntil(() -> avatar.getDrawable() != null);
		}
	}
}
