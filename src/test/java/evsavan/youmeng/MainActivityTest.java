/*
 * Launches the app from the package manager's launcher intent, then taps the cart and me tabs in
 * turn, checking after each that the container holds the matching fragment type, shows a text only
 * that screen has, and that the tab bar colours only the active tab. Two back presses follow: the
 * first returns to the shops tab and leaves the activity running, the second finishes it.
 */
package evsavan.youmeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import com.quabevio.cart.CartFragment;
import com.quabevio.home.ShopsFragment;
import com.quabevio.me.UserCentreFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher job: the main screen's three tabs and its back key. */
public class MainActivityTest extends ShopTestCase {

	@Test
	public void tabsSwapFragmentsAndBackReturnsToShopsThenFinishes() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that the manifest's launcher entry is MainActivity, so the activity built below
		// is the one a user's launcher would open.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		RadioButton shops = main.findViewById(R.id.tabbar_button_shops), cart = main.findViewById(R.id.tabbar_button_cart),
				me = main.findViewById(R.id.tabbar_button_me);
		assertTab(main, ShopsFragment.class, shops, cart, me);
		assertTrue(texts(main.findViewById(R.id.fragment_container)).contains("领券"));

		cart.performClick();
		assertTab(main, CartFragment.class, cart, shops, me);
		assertTrue(texts(main.findViewById(R.id.fragment_container)).contains("合计：￥0.00"));
		me.performClick();
		assertTab(main, UserCentreFragment.class, me, shops, cart);
		assertTrue(texts(main.findViewById(R.id.fragment_container)).contains("我的优惠券"));

		main.onBackPressed();
		assertTab(main, ShopsFragment.class, shops, cart, me);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The fragment shown is of the given type and only the active tab has the foreground colour. */
	private static void assertTab(MainActivity main, Class<?> fragment, RadioButton active, RadioButton... others) {
		// The fragment swap commits on the main looper, so the type is polled through waitUntil,
		// which idles that looper, rather than read from the manager once right after the click.
		waitUntil(() -> fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
		int foreground = main.getResources().getColor(R.color.foreground), plain = main.getResources().getColor(R.color.tabbar_text);
		assertTrue(active.isChecked());
		assertEquals(foreground, active.getCurrentTextColor());
		// The other tabs are checked for the plain tab bar colour only; whether they are unchecked
		// is not asserted.
		for (RadioButton other : others)
			assertEquals(plain, other.getCurrentTextColor());
	}
}
