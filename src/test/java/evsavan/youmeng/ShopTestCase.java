package evsavan.youmeng;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.common.user.UserInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

/**
 * Base of the screen tests: runs the stub shop server on 127.0.0.1, points Constants at it before any
 * request class loads, starts every test logged out from the seed state, and waits for replies the
 * way a user does, by letting the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {

	public static final String PHONE = "13800000000";
	public static final String PASSWORD = "123456";

	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		// The server is shared across tests. reset puts it back to the seed state, and the URLs
		// are set again before each test.
		server = ShopServer.shared();
		server.reset();
		Constants.APIURL = server.apiUrl();
		Constants.ImageURL = server.imageUrl();
		// Clears UserInfo's static instance, so the next getInstance builds a logged-out user.
		// Renaming that field makes every test fail here.
		Field instance = UserInfo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		// The ten seconds are wall-clock time. Each pass runs the queued main-looper tasks before
		// checking, then sleeps 20 ms so background reply threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure, not a silent early return.
				throw new AssertionError(e);
			}
		}
		// fail throws, so a caller never continues past an unmet condition.
		fail("condition not reached in time");
	}

	/**
	 * Scrolls the row at the position into view and returns it. The scroll is redone while waiting,
	 * since a reply that sets a new adapter meanwhile puts the list back at the top.
	 */
	public static View scrollTo(AbsListView list, int position) {
		waitUntil(() -> {
			// getChildAt gives null for an index outside the shown children, so a row off screen
			// or above the first visible one counts as not there yet.
			if (list.getChildAt(position - list.getFirstVisiblePosition()) != null)
				return true;
			list.setSelection(position);
			return false;
		});
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Lets replies that may still be on their way arrive. */
	public static void settle() {
		// Unlike waitUntil, this always takes the full 600 ms and checks nothing.
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected void login() {
		UserInfo.getInstance().loginByPassword(PHONE, PASSWORD);
		// Login is only done once UserInfo reports it, not when the call returns.
		waitUntil(() -> UserInfo.getInstance().getHasLoggedIn());
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
		// Robolectric removes the intent from the queue it returns, so a second follow on the same
		// activity gets the next one started.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			fail("no activity was started");
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, next).setup().get();
	}

	/** Opens the 我的 tab of the main screen and returns its list of entries. */
	protected static ListView meTab(MainActivity main) {
		main.findViewById(R.id.tabbar_button_me).performClick();
		// The me fragment is attached and filled after the click, so this waits for list_view to
		// exist and show rows.
		waitUntil(() -> main.findViewById(R.id.list_view) instanceof ListView && ((ListView) main.findViewById(R.id.list_view)).getChildCount() > 0);
		return main.findViewById(R.id.list_view);
	}

	/** Taps the shown row of the list that shows the given text. */
	protected static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				// Only rows on screen are searched; the item position is the first visible
				// position plus the child's index.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		fail("no row " + text);
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the shown text views below the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// isShown is false when this view or any ancestor is not visible, so hidden subtrees add
		// nothing. Empty texts are skipped too.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	public static String screen(Activity activity) {
		// With the texts joined, a contains check on the result can also match across two
		// neighbouring texts.
		return String.join(" | ", texts(activity.getWindow().getDecorView()));
	}
}
