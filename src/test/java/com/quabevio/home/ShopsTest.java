/*
 * Checks what the main screen does at start and on the shops tab: opening a goods page from a
 * link, the first-launch guide, choosing and remembering a city, the shop list with its search and
 * distances, the prompt to switch to the located city, the current address and claiming coupons.
 * Device state is set up before MainActivity starts: a GPS fix through fix, saved preferences
 * through savedCity and a geocoder answer through ShadowPlace. Started intents are drained from
 * the application with started, and the screens they name are built with Robolectric, their
 * results passed back by hand. Lists are compared as one string joined by shown, so both the order
 * of rows and their contents matter.
 */
package com.quabevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.common.user.LoginActivity;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.quabevio.home.shop.ShopDetailsActivity;
import com.syvato.bannerview.bannerview.BannerView;

import evsavan.youmeng.GuidePageActivity;
import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's goods link, the shops tab, city choice and claiming coupons. */
public class ShopsTest extends ShopTestCase {

	/** The device's geocoder, answering every position with one address line. */
	@Implements(Geocoder.class)
	public static class ShadowPlace {
		/**
		 * The line every lookup answers with; each test that uses the shadow sets it before the
		 * app asks.
		 */
		static String line;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, line);
			return Collections.singletonList(address);
		}
	}

	static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Sets the GPS provider's last known location to the given latitude and longitude.
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		// Opens the private preferences file named after the package, the file that savedCity
		// writes.
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** A later start: the guide was seen and the city chosen. */
	static void savedCity(String id, String name) {
		// The region JSON is built by concatenation, so the id and name must need no escaping.
		// commit writes synchronously, so the values are stored before the next screen starts.
		prefs().edit().putBoolean("firstLaunch", false)
				.putString("location", "{\"regionId\":\"" + id + "\",\"regionName\":\"" + name + "\"}").commit();
	}

	/** Takes every started intent; returns the (first) one that starts the given screen. */
	static Intent started(Class<? extends Activity> type) {
		Intent found = null, next;
		// Removes every queued intent, so a later call sees only intents started after this one.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (next.getComponent().getClassName().equals(type.getName()))
				found = next;
		return found;
	}

	static String shown(View view) {
		// Joins all texts in view order with " | ", so one string comparison checks every row and
		// its order.
		return String.join(" | ", texts(view));
	}

	static ListView shops(MainActivity main) {
		return main.findViewById(R.id.shop_list);
	}

	static String cityButton(MainActivity main) {
		return ((TextView) main.findViewById(R.id.left_button)).getText().toString();
	}

	@Test
	public void goodsLinkOpensTheGoodsPage() {
		String link = "http://app.example:8010/web/goods_detail.html?skuId=101";
		// The link gives skuId and storeId, which come through as the goodsId and storeId extras.
		start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link + "&storeId=1")));
		Intent goods = started(GoodsDetailsActivity.class);
		assertEquals("101", goods.getStringExtra("goodsId"));
		assertEquals("1", goods.getStringExtra("storeId"));
		GoodsDetailsActivity page = Robolectric.buildActivity(GoodsDetailsActivity.class, goods).setup().get();
		waitUntil(() -> screen(page).contains("红富士苹果"));

		start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// Without storeId the link opens no goods page.
		assertNull(started(GoodsDetailsActivity.class));
	}

	@Test
	public void guideShowsOnFirstLaunchOnly() throws Exception {
		MainActivity main = start(MainActivity.class);
		GuidePageActivity guide = follow(main);
		BannerView banner = guide.findViewById(R.id.guide_banner);
		ViewGroup dots = banner.findViewById(R.id.viewGroup);
		// One dot for each of the three guide pages.
		assertEquals(3, dots.getChildCount());
		// The pager item index runs one ahead of the dot index: item 2 lights dot 1 and item 3
		// lights dot 2.
		banner.viewPager.setCurrentItem(2, false);
		assertEquals(R.drawable.dotoff, image(dots.getChildAt(0)));
		assertEquals(R.drawable.doton, image(dots.getChildAt(1)));
		// Tapping a middle page keeps the guide open; only the last page closes it.
		page(banner, R.drawable.guide2).performClick();
		assertFalse(guide.isFinishing());
		banner.viewPager.setCurrentItem(3, false);
		assertEquals(R.drawable.doton, image(dots.getChildAt(2)));
		page(banner, R.drawable.guide3).performClick();
		assertTrue(guide.isFinishing());

		start(MainActivity.class);
		// After the guide has been seen once, a new start does not open it again.
		assertNull(started(GuidePageActivity.class));
	}

	static int image(View view) {
		// The resource id the image's drawable was created from.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** The shown page of the banner with the given image. */
	static View page(BannerView banner, int image) {
		// Only the pager's laid-out children are searched.
		for (int i = 0; i < banner.viewPager.getChildCount(); i++)
			if (image(banner.viewPager.getChildAt(i)) == image)
				return banner.viewPager.getChildAt(i);
		throw new AssertionError("no page");
	}

	@Test
	public void chosenCityComesBackLoadsShopsAndIsRemembered() {
		fix(23.13, 113.30);
		MainActivity main = start(MainActivity.class);
		// With no saved city the main screen opens the city picker, passing the fix's latitude as
		// a string.
		Intent pick = started(SelectCityActivity.class);
		assertEquals("23.13", pick.getStringExtra("latitude"));
		SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class, pick).setup().get();
		ListView cities = select.findViewById(R.id.city_list);
		// The located city comes first, then each letter heading its cities.
		waitUntil(() -> shown(cities).startsWith("定位城市 | 广州市 | B | 北京市 | G | 广州市 | H | 杭州市"));
		tapRow(cities, "杭州市");
		assertTrue(select.isFinishing());
		// The picker's result is passed back by hand.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("杭州市", cityButton(main));
		// The chosen city's shops are loaded with their distance from the fix.
		waitUntil(() -> shown(shops(main)).equals("优萌西湖店(YM004) | 店铺编号：YM004 | 1045.8km"));

		main.findViewById(R.id.left_button).performClick();
		assertNotNull(started(SelectCityActivity.class));

		// With GPS off, a new start uses the saved city alone and opens no picker.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity later = start(MainActivity.class);
		assertEquals("杭州市", cityButton(later));
		waitUntil(() -> shown(shops(later)).startsWith("优萌西湖店(YM004)"));
		assertNull(started(SelectCityActivity.class));
	}

	@Config(qualifiers = "w360dp-h320dp")
	@Test
	public void cityScreenFiltersJumpsAndLocates() {
		// With GPS off the located row can only read that the position is unknown.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start(MainActivity.class);
		SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class, started(SelectCityActivity.class)).setup().get();
		ListView cities = select.findViewById(R.id.city_list);
		EditText key = select.findViewById(R.id.key_field);
		waitUntil(() -> shown(cities).startsWith("定位城市 | 无法定位 | B | 北京市"));
		key.setText("州");
		// Filtering by one character keeps only the matching cities and their letter headings,
		// while the located row always stays.
		waitUntil(() -> shown(cities).equals("定位城市 | 无法定位 | G | 广州市 | H | 杭州市"));
		key.setText("州x");
		waitUntil(() -> shown(cities).equals("定位城市 | 无法定位"));
		select.findViewById(R.id.clear_button).performClick();
		assertEquals("", key.getText().toString());
		waitUntil(() -> shown(cities).contains("B | 北京市 | G | 广州市"));
		ViewGroup index = select.findViewById(R.id.index_layout);
		// The index holds one letter for each group of cities.
		assertEquals("B | G | H | S", shown(index));
		// The 320dp-tall configuration shows only the first rows, so tapping the second letter
		// scrolls the list to start at its group.
		index.getChildAt(1).performClick();
		waitUntil(() -> shown(cities).startsWith("G | 广州市"));
	}

	@Test
	public void shopListSearchesAndOpensShopsForLoggedInUsers() {
		savedCity("101", "广州市");
		fix(23.135, 113.273);
		MainActivity main = start(MainActivity.class);
		// Shops are ordered by distance from the fix, nearest first.
		waitUntil(() -> shown(shops(main)).equals("优萌越秀店(YM002) | 店铺编号：YM002 | 0.1km | 优萌天河店(YM001) | 店铺编号：YM001 | 6.6km"));
		EditText keyword = main.findViewById(R.id.keyword_field);
		keyword.setText("YM001");
		// Enter in the keyword field runs the search for that shop number.
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitUntil(() -> shown(shops(main)).equals("优萌天河店(YM001) | 店铺编号：YM001 | 6.6km"));
		tapRow(shops(main), "优萌天河店(YM001)");
		// A logged-out tap on a shop opens login; after login the same tap opens the shop with its
		// id.
		assertNotNull(started(LoginActivity.class));
		login();
		tapRow(shops(main), "优萌天河店(YM001)");
		assertEquals("1", started(ShopDetailsActivity.class).getStringExtra("id"));
	}

	@Test
	public void locatedInAnotherCityAsksToSwitch() {
		savedCity("102", "深圳市");
		fix(23.135, 113.273);
		MainActivity main = start(MainActivity.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("提示 | 选择的城市与当前城市不一致，是否切换到当前城市？ | 取消 | 确定", shown(ask.getWindow().getDecorView()));
		// Declining the switch keeps the saved city and its shops.
		ask.findViewById(R.id.negativeButton).performClick();
		assertEquals("深圳市", cityButton(main));
		waitUntil(() -> shown(shops(main)).startsWith("优萌南山店(YM003)"));

		MainActivity again = start(MainActivity.class);
		// The latest dialog is still the first one until the new start shows its own, so the wait
		// requires a different one.
		waitUntil(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("广州市", cityButton(again));
		waitUntil(() -> shown(shops(again)).startsWith("优萌越秀店(YM002)"));

		// The accepted switch is saved, so the next start uses the located city.
		MainActivity later = start(MainActivity.class);
		assertEquals("广州市", cityButton(later));
		waitUntil(() -> shown(shops(later)).startsWith("优萌越秀店(YM002)"));
	}

	@Config(shadows = ShadowPlace.class)
	@Test
	public void currentLocationShowsTheAddressOfTheFix() {
		ShadowPlace.line = "广东省广州市越秀区中山五路";
		savedCity("101", "广州市");
		MainActivity unlocated = start(MainActivity.class);
		// Without a fix the screen says no position was obtained; with one it shows the geocoder's
		// line.
		waitUntil(() -> screen(unlocated).contains("当前位置： | 未获取到位置"));
		fix(23.135, 113.273);
		MainActivity main = start(MainActivity.class);
		waitUntil(() -> screen(main).contains("当前位置： | 广东省广州市越秀区中山五路"));
	}

	@Test
	public void couponsAreClaimedOnceByLoggedInUsers() {
		savedCity("101", "广州市");
		MainActivity main = start(MainActivity.class);
		// A logged-out tap on the coupon button opens login; after login it opens the coupon
		// screen.
		main.findViewById(R.id.right_button).performClick();
		assertNotNull(started(LoginActivity.class));
		login();
		main.findViewById(R.id.right_button).performClick();
		Intent open = started(GetCouponActivity.class);
		GetCouponActivity coupons = Robolectric.buildActivity(GetCouponActivity.class, open).setup().get();
		// A second screen from the same intent keeps its own list, which goes stale once the first
		// screen claims a coupon.
		GetCouponActivity other = Robolectric.buildActivity(GetCouponActivity.class, open).setup().get();
		ListView list = coupons.findViewById(R.id.coupon_list);
		waitUntil(() -> shown(list).contains("满80减10元 | 有效期：2024.01.01-2099.12.31 | 己领取 | ￥ | 20 | 新人20元券 | 有效期：2024.01.01-2099.12.31 | 领取"));
		claim(list, "新人20元券");
		waitUntil(() -> shown(list).contains("新人20元券 | 有效期：2024.01.01-2099.12.31 | 己领取"));

		ListView stale = other.findViewById(R.id.coupon_list);
		waitUntil(() -> shown(stale).contains("新人20元券"));
		claim(stale, "新人20元券");
		// Claiming again from the stale list is refused by the server, and that row still offers
		// the claim.
		waitUntil(() -> "您已领取过该优惠券".equals(lastToast()));
		assertTrue(shown(stale).contains("新人20元券 | 有效期：2024.01.01-2099.12.31 | 领取"));
	}

	static void claim(ListView list, String name) {
		// Presses the claim button in every laid-out row that contains the name.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name))
				list.getChildAt(i).findViewById(R.id.get_button).performClick();
	}
}
