/*
 * Robolectric tests of the store detail page, the goods list it opens and that list's filter
 * screen, plus static helpers that other tests reuse. find walks the shown view tree for an exact
 * text, tap climbs from that view to the nearest clickable ancestor, and tapBanner forces a banner
 * page into place and clicks it. Most steps end with `next` or `follow`, which take the intent the
 * last tap started, or with `waitUntil`, which polls until an asynchronous reply has been drawn.
 * The list tests sort, page by drag, filter, and read grid cells by adapter position.
 */
package com.quabevio.home.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bm.common.user.LoginActivity;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.syvato.bannerview.bannerview.BannerView;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Store 1's details page, its goods list and the list's filter. */
public class ShopAndGoodsTest extends ShopTestCase {

	/** The shop page as ShopsFragment opens it for store 1, once its data has arrived. */
	private ShopDetailsActivity openShop() {
		// The page is started with the single extra id, the store id.
		ShopDetailsActivity shop = start(ShopDetailsActivity.class, new Intent().putExtra("id", "1"));
		// The page counts as loaded once the title bar's right button has text, either 收藏 or 取消收藏,
		// which the page fills only from the store reply.
		waitUntil(() -> ((TextView) shop.findViewById(R.id.text_right_button)).getText().length() > 0);
		return shop;
	}

	/** Turns the banner to page i, lets the page turn end (Robolectric's clock does not run it) and taps the page. */
	public static void tapBanner(BannerView banner, int i) {
		ViewPager pager = banner.viewPager;
		// The jump is made without animation; banner item i + 1 is real page i.
		pager.setCurrentItem(i + 1, false);
		// The pager is measured and laid out again at its current size, because setCurrentItem
		// alone does not place the new pages' children where the test can find them.
		pager.measure(MeasureSpec.makeMeasureSpec(pager.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pager.getHeight(), MeasureSpec.EXACTLY));
		pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
		// Example: with i = 1 and a width of 480 px, scrollX becomes 960, and the child whose left
		// edge is 960 is the page that gets the click.
		pager.scrollTo((i + 1) * pager.getWidth(), 0); // page 0 is the copy of the last page
		// Only the child lined up with the scroll position is clicked, so a neighbouring page kept
		// alive by the pager is never tapped by mistake.
		for (int c = 0; c < pager.getChildCount(); c++)
			if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
				pager.getChildAt(c).performClick();
				return;
			}
		// No child lay at the scroll position, so the page was never laid out.
		throw new AssertionError("no page " + i);
	}

	/** Taps the shown text as a finger would: the nearest clickable view around it gets the click. */
	public static void tap(View root, String text) {
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("not shown: " + text);
		// Like a real touch, the click goes to the first clickable ancestor, for example the row
		// or tile around a label.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
	}

	public static View find(View v, String text) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// whole and only shown texts can match.
		if (!v.isShown())
			return null;
		// The match is on the full text, not a part of it: "收藏" does not match "取消收藏".
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		// Depth-first, in child order, so when a text appears twice the first one in the tree
		// wins; the result is null when nothing matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Intent next(Activity from, Class<?> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue of started activities,
		// so each call consumes one start, and the next call sees the one after.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String extras(Intent intent) {
		// A missing extra prints as "null", so a single string also shows which extras the intent
		// must not carry.
		return "storeId=" + intent.getStringExtra("storeId") + " goodsId=" + intent.getStringExtra("goodsId") + " type=" + intent.getStringExtra("type")
				+ " promotionId=" + intent.getStringExtra("promotionId") + " popularizesId=" + intent.getStringExtra("popularizesId");
	}

	@Test
	public void shopDetailsShowRatingsBannersAndTilesThatOpenTheirGoods() throws Exception {
		login();
		ShopDetailsActivity shop = openShop();
		// The three ratings come from the store reply, 5, 4 and 4 stars.
		assertEquals(5f, ((RatingBar) shop.findViewById(R.id.attitude_rating_bar)).getRating(), 0);
		assertEquals(4f, ((RatingBar) shop.findViewById(R.id.consistency_rating_bar)).getRating(), 0);
		assertEquals(4f, ((RatingBar) shop.findViewById(R.id.logistic_rating_bar)).getRating(), 0);
		assertEquals("店铺详情 | 收藏 | 服务态度 | 描述相符 | 物流速度 | 促销活动 | 推荐商品 | 红富士苹果 | ￥22.10 | 坚果专区 | 新鲜水果 | 查看全部商品", screen(shop));

		tapBanner(shop.shopImageBanner, 1);
		// The second show image opens the image gallery; tapping one of the gallery's own pages
		// closes the gallery again.
		Activity gallery = follow(shop);
		assertEquals(ShopImageActivity.class, gallery.getClass());
		tapBanner((BannerView) gallery.findViewById(R.id.shop_image_banner), 0);
		assertTrue(gallery.isFinishing());

		tapBanner(shop.promotionBanner, 0);
		// The first promotion opens a goods page; the second one opens the on-sale list with type
		// 1 and its promotionId.
		assertEquals("storeId=1 goodsId=101 type=null promotionId=null popularizesId=null", extras(next(shop, GoodsDetailsActivity.class)));
		tapBanner(shop.promotionBanner, 1);
		assertEquals("storeId=1 goodsId=null type=1 promotionId=12 popularizesId=null", extras(next(shop, OnSaleListActivity.class)));
		tap(shop.getRootView(), "红富士苹果");
		// A recommended tile opens its SKU, 104; a category tile opens the list with type 2 and
		// popularizesId; 查看全部商品 opens it with type 3 and no id.
		assertEquals("storeId=1 goodsId=104 type=null promotionId=null popularizesId=null", extras(next(shop, GoodsDetailsActivity.class)));
		tap(shop.getRootView(), "坚果专区");
		assertEquals("storeId=1 goodsId=null type=2 promotionId=null popularizesId=12", extras(next(shop, OnSaleListActivity.class)));
		tap(shop.getRootView(), "查看全部商品");
		assertEquals("storeId=1 goodsId=null type=3 promotionId=null popularizesId=null", extras(next(shop, OnSaleListActivity.class)));

		// the banner, on its second page, is given a shorter list
		tapBanner(shop.shopImageBanner, 1);
		shop.shopImageBanner.setBannerList(new ArrayList<String>(Arrays.asList(Constants.ImageURL + "/img/green.png")));
		// One image plus the two wrap-around copies gives 3, and the current item stays at 1, the
		// single real page, although the banner stood on its second page before.
		assertEquals(3, shop.shopImageBanner.viewPager.getAdapter().getCount());
		assertEquals(1, shop.shopImageBanner.viewPager.getCurrentItem());

		// a store without show images still gets its banners and tiles
		server.table("stores").getJSONObject(1).put("showImg", new JSONArray());
		ShopDetailsActivity bare = start(ShopDetailsActivity.class, new Intent().putExtra("id", "2"));
		// The page is ready once the store's goods texts appear, because the right button is not
		// checked here.
		waitUntil(() -> screen(bare).contains("风味酸奶"));
		assertEquals(2 + 2, bare.promotionBanner.viewPager.getAdapter().getCount()); // two promotions between the wrap-around copies
	}

	@Test
	public void favoriteInTitleBarAsksForLoginThenToggles() throws Exception {
		ShopDetailsActivity shop = openShop();
		tap(shop.getRootView(), "收藏");
		// Logged out, the tap only starts the login screen.
		next(shop, LoginActivity.class);
		login();
		tap(shop.getRootView(), "收藏");
		// The label changes only after the server reply, hence the poll; a fresh page then shows
		// 取消收藏 read back from the server.
		waitUntil(() -> screen(shop).contains("取消收藏"));
		ShopDetailsActivity again = openShop();
		assertTrue(screen(again).contains("取消收藏"));
		tap(again.getRootView(), "取消收藏");
		// Removing the favorite brings the label back to 收藏.
		waitUntil(() -> screen(again).startsWith("店铺详情 | 收藏 |"));

		// tapped before the store's reply arrives (the server holds it back), the button does nothing
		ShopDetailsActivity early;
		synchronized (server) {
			early = start(ShopDetailsActivity.class, new Intent().putExtra("id", "1"));
			early.findViewById(R.id.text_right_button).performClick();
		}
		// The late reply must leave the label at 收藏, which shows the early click changed nothing.
		waitUntil(() -> screen(early).startsWith("店铺详情 | 收藏 |"));
	}

	private OnSaleListActivity openList() throws Exception {
		login();
		ShopDetailsActivity shop = openShop();
		tap(shop.getRootView(), "查看全部商品");
		OnSaleListActivity list = follow(shop);
		// The first page of the full list holds 100 goods.
		waitUntil(() -> grid(list).getCount() == 100);
		return list;
	}

	private static GridView grid(OnSaleListActivity list) {
		// The grid is taken to be the second child of goodsList.
		return (GridView) list.goodsList.getChildAt(1);
	}

	/** The texts of the grid cell showing item i. */
	private static String cell(OnSaleListActivity list, int i) {
		GridView grid = grid(list);
		// Only visible rows have child views, so adapter position i is shifted by the first
		// visible position; item 103 with 96 visible first is child 7.
		return String.join(" ", texts(grid.getChildAt(i - grid.getFirstVisiblePosition())));
	}

	private static int arrow(OnSaleListActivity list, int id) {
		// Index 2 of getCompoundDrawables is the right-hand drawable, the sort arrow beside the
		// label.
		return shadowOf(((TextView) list.findViewById(id)).getCompoundDrawables()[2]).getCreatedFromResId();
	}

	/** A finger drags dy pixels over the list. */
	private static void drag(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		// Down at (100, 300), then a move by dy and an up 50 ms apart; a negative dy drags the
		// content up, a positive one pulls it down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
	}

	@Test
	public void goodsListSortsPagesByPullAndOpensGoods() throws Exception {
		OnSaleListActivity list = openList();
		// The grid shows two columns.
		assertEquals(2, grid(list).getNumColumns());
		// cheapest first; of the two at ￥4.50 the better sold comes first
		assertEquals("纯牛奶 盒装 200ml ￥3.50", cell(list, 0));
		assertEquals("风味酸奶 原味 单杯 ￥4.50", cell(list, 2));
		assertEquals("纯牛奶 瓶装 200ml ￥4.50", cell(list, 3));
		tap(list.getRootView(), "销量");
		// The arrow image changes at once, on the tap; only the reordered list needs the reply.
		assertEquals(R.drawable.arrow_up_white, arrow(list, R.id.sale_quantitiy_text));
		// Sorting by sales swaps the two ￥4.50 goods relative to the default order checked above.
		waitUntil(() -> cell(list, 2).equals("纯牛奶 瓶装 200ml ￥4.50"));
		assertEquals("风味酸奶 原味 单杯 ￥4.50", cell(list, 3));
		tap(list.getRootView(), "价格");
		assertEquals(R.drawable.arrow_down_blue, arrow(list, R.id.price_text));
		// Sorting by price with the down arrow puts the dearest item, ￥113.10, first.
		waitUntil(() -> cell(list, 0).endsWith("￥113.10"));

		// at the end of page 1 a drag up appends page 2; back at the top a drag down reloads page 1
		scrollTo(grid(list), 99);
		drag(list.goodsList, -200);
		// The loading footer shows while page 2 is requested and is gone once its 4 goods have
		// been appended, making 104.
		assertTrue(screen(list).contains("正在加载…"));
		waitUntil(() -> grid(list).getCount() == 104);
		assertTrue(!screen(list).contains("正在加载…"));
		scrollTo(grid(list), 103);
		// Under the price order the last appended item is the cheapest milk at ￥3.50.
		assertEquals("纯牛奶 盒装 200ml ￥3.50", cell(list, 103));
		scrollTo(grid(list), 0);
		drag(list.goodsList, 200);
		// The refresh header shows while page 1 is loaded again; the count then drops back to 100.
		assertTrue(screen(list).contains("正在刷新…"));
		waitUntil(() -> grid(list).getCount() == 100);
		assertTrue(!screen(list).contains("正在刷新…"));

		grid(list).performItemClick(grid(list).getChildAt(0), 0, 0);
		// The first item of the current order opens SKU 709 in store 1.
		assertEquals("storeId=1 goodsId=709 type=null promotionId=null popularizesId=null", extras(next(list, GoodsDetailsActivity.class)));
	}

	@Test
	public void filterPicksCategoryBrandAndPriceForTheList() throws Exception {
		OnSaleListActivity list = openList();
		tap(list.getRootView(), "筛选");
		SearchCriteriaActivity filter = follow(list);
		// The two pickers can only be opened once both the category list and the brand list have
		// arrived.
		waitUntil(() -> filter.typeList.getData() != null && filter.brandList.getData() != null);
		tap(filter.getRootView(), "分类");
		Dialog picker = ShadowDialog.getLatestDialog();
		// the user turns the first wheel two rows on, to 休闲零食; the second wheel then shows its first entry, 饼干
		NumberPicker wheel = (NumberPicker) ((ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(0);
		// The wheel needs a height before a scroll by a fraction of it means anything.
		waitUntil(() -> wheel.getHeight() > 0);
		// NumberPicker shows three rows, so a third of its height is one row; two scrolls move it
		// two rows.
		wheel.scrollBy(0, -wheel.getHeight() / 3);
		wheel.scrollBy(0, -wheel.getHeight() / 3);
		tap(picker.getWindow().getDecorView(), "确定");
		tap(filter.getRootView(), "品牌");
		// Confirming the brand dialog keeps the entry the dialog shows first.
		filter.findViewById(R.id.ok_button).performClick();
		((EditText) filter.findViewById(R.id.price_low_field)).setText("10");
		((EditText) filter.findViewById(R.id.price_high_field)).setText("15");
		assertEquals("筛选 | 分类 | 饼干 | 品牌 | 优萌自营 | 价格区间 | 10 | - | 15 | 确定", screen(filter));
		tap(filter.getRootView(), "确定");
		// 确定 closes the filter screen with a result.
		assertTrue(filter.isFinishing());
		// Robolectric does not hand the result back by itself, so the test delivers the filter's
		// result intent to the list.
		shadowOf(list).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		// Biscuits of that brand priced from 10 to 15 leave 4 goods.
		waitUntil(() -> grid(list).getCount() == 4);
		assertEquals("商品列表 | 筛选 | 销量 | 价格 | 苏打饼干 葱香 200g | ￥10.70 | 苏打饼干 海苔 200g | ￥11.60 | 苏打饼干 芝麻 200g | ￥12.40 | 苏打饼干 原味 400g | ￥14.30", screen(list));

		// again without choices: the brand wheel is closed with 取消 and the prices left empty, so the category and brand stay and the price bounds go
		tap(list.getRootView(), "筛选");
		SearchCriteriaActivity again = follow(list);
		waitUntil(() -> again.brandList.getData() != null);
		tap(again.getRootView(), "品牌");
		tap(again.getRootView(), "取消");
		// The new filter screen starts at 全部 and empty price bounds; the list, with the earlier
		// category and brand and no price bounds, then holds 12 goods.
		assertEquals("筛选 | 分类 | 全部 | 品牌 | 全部 | 价格区间 | - | 确定", screen(again));
		tap(again.getRootView(), "确定");
		shadowOf(list).receiveResult(again.getIntent(), Activity.RESULT_OK, shadowOf(again).getResultIntent());
		waitUntil(() -> grid(list).getCount() == 12);
	}
}
