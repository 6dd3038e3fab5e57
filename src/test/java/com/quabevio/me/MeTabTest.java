/*
 * Robolectric tests of the me tab's entries and of the profile, avatar, password and settings
 * screens behind them. Each test opens MainActivity, taps a row of the me tab through the
 * inherited helpers, and takes the screen the tap started with `follow` or reads its intent.
 * Server replies arrive asynchronously, so results are polled with `waitUntil` and then checked
 * against the inherited `server` fake, whose stored user shows what a save really changed. The
 * profile screen counts as loaded once its bound shop text is filled.
 */
package com.quabevio.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.common.user.LoginActivity;
import com.bm.common.user.UserInfo;
import com.quabevio.me.address.AddressListActivity;
import com.quabevio.me.mycollection.MyCollectionActivity;
import com.quabevio.me.mycoupon.MyCouponActivity;
import com.quabevio.me.order.OrderListActivity;
import com.quabevio.me.settings.AboutActivity;
import com.quabevio.me.settings.DisclaimerActivity;
import com.quabevio.me.settings.FeedBackActivity;
import com.quabevio.me.settings.SettingsActivity;
import com.quabevio.me.userinfo.ChangePasswordActivity;
import com.quabevio.me.userinfo.UserInfoActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

/** The me tab and the screens behind its 个人信息 and 设置 entries. */
public class MeTabTest extends ShopTestCase {

	/**
	 * The last started MainActivity; the settings test taps its me tab again after logging out.
	 */
	private MainActivity main;

	/** Opens the me tab entry with the given title and returns the screen it starts. */
	private <T extends Activity> T open(String title) throws Exception {
		// A new MainActivity is started on each call, so the screen it returns hangs off a fresh
		// tab.
		main = start(MainActivity.class);
		tapRow(meTab(main), title);
		return follow(main);
	}

	/** The profile screen once the server's reply is shown. */
	private UserInfoActivity profile() throws Exception {
		UserInfoActivity info = open("个人信息");
		// The bound shop line is filled only from the user reply, so its text marks the loaded
		// profile.
		waitUntil(() -> text(info, R.id.bound_shop_text).length() > 0);
		return info;
	}

	private static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** The width of the picture the avatar view shows. */
	private static int avatarWidth(Activity screen) {
		Object shown = ((ImageView) screen.findViewById(R.id.avatar_image_view)).getDrawable();
		// A missing drawable or one that is not a bitmap gives 0, which lets polls wait for a real
		// picture of a known width.
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
	}

	private static String nextScreen(Activity from) {
		// Consumes the next started intent and gives its target class name.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void entriesOpenTheirScreensOnlyWhenLoggedIn() throws Exception {
		List<String> titles = Arrays.asList("个人信息", "收货地址", "我的订单", "我的收藏", "我的优惠券", "设置");
		Class<?>[] screens = { UserInfoActivity.class, AddressListActivity.class, OrderListActivity.class,
				MyCollectionActivity.class, MyCouponActivity.class, SettingsActivity.class };
		main = start(MainActivity.class);
		ListView list = meTab(main);
		// The tab lists exactly these six rows, in this order.
		assertEquals(titles, texts(list));
		for (String title : titles) {
			tapRow(list, title);
			// Logged out, every entry leads to the login screen instead of its own.
			assertEquals(LoginActivity.class.getName(), nextScreen(main));
		}
		login();
		for (int i = 0; i < screens.length; i++) {
			tapRow(list, titles.get(i));
			// After login the same list, without a new activity, opens each row's own screen, in
			// the order of both arrays.
			assertEquals(screens[i].getName(), nextScreen(main));
		}
	}

	@Test
	public void profileShowsTheServersUserAndSavesTheNickname() throws Exception {
		login();
		main = start(MainActivity.class);
		tapRow(meTab(main), "个人信息");
		// A controller is built around the started intent so the test can drive the profile's
		// lifecycle itself below.
		ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		UserInfoActivity info = screen.get();
		// The avatar is loaded apart from the text reply, so both are polled together; the
		// server's picture is 64 px wide.
		waitUntil(() -> "绑定的店铺：优萌天河店".equals(text(info, R.id.bound_shop_text)) && avatarWidth(info) == 64);
		assertEquals("小萌", text(info, R.id.nick_name_field));

		// to 修改密码 and back without a change: the profile still hears the save's reply
		info.findViewById(R.id.change_password_layout).performClick();
		// The profile is paused and stopped while the password screen is in front, then restarted
		// and resumed after it closes, as the system would do.
		screen.pause().stop();
		ChangePasswordActivity change = follow(info);
		change.findViewById(R.id.back_button).performClick();
		assertTrue(change.isFinishing());
		screen.restart().resume();
		type(info, R.id.nick_name_field, "萌萌");
		info.findViewById(R.id.save_button).performClick();
		waitUntil(() -> "更新昵称成功".equals(lastToast()));
		// A newly opened profile shows the new nickname, so the server stored it.
		assertEquals("萌萌", text(profile(), R.id.nick_name_field));
	}

	@Test
	public void profileOfAUserWithoutShop() throws Exception {
		// This second account has no bound shop.
		UserInfo.getInstance().loginByPassword("13900000000", "654321");
		waitUntil(() -> UserInfo.getInstance().getHasLoggedIn());
		assertEquals("未绑定店铺", text(profile(), R.id.bound_shop_text));
	}

	/** Taps the avatar row, picks the sheet's entry and returns the intent it started for a result. */
	private static Intent pickAvatar(UserInfoActivity info, String entry) {
		info.findViewById(R.id.avatar_layout).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// The sheet offers exactly these three entries in this order.
		assertEquals(Arrays.asList("相机", "从照片中选择", "取消"), texts(sheet.getWindow().getDecorView()));
		clickText(sheet.getWindow().getDecorView(), entry);
		// The intent the picked entry started for a result, which the test answers with
		// receiveResult.
		return shadowOf(info).getNextStartedActivityForResult().intent;
	}

	private static void clickText(View view, String text) {
		// Every matching text in the tree is clicked, not only the first, and visibility is not
		// checked.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				clickText(((ViewGroup) view).getChildAt(i), text);
	}

	/** Waits for the upload to replace the user's avatar, then opens the profile again as the me tab does. */
	private UserInfoActivity reopenedAfterUpload(String old) throws Exception {
		// Polls the server's stored avatar path until it differs from old, so the wait ends only
		// with the upload under test.
		waitUntil(() -> !server.user(PHONE).optString("avatar").equals(old));
		UserInfoActivity info = profile();
		// The local user record must hold the same path as the server, under /upload/.
		assertEquals(server.user(PHONE).optString("avatar"), UserInfo.getInstance().getString("avatar"));
		assertTrue(UserInfo.getInstance().getString("avatar").startsWith("/upload/"));
		return info;
	}

	@Test
	public void avatarFromGalleryOrCameraIsShownAndUploaded() throws Exception {
		login();
		UserInfoActivity info = profile();
		waitUntil(() -> avatarWidth(info) == 64);
		Intent gallery = pickAvatar(info, "从照片中选择");
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Robolectric decodes no real image, so the hint makes the picked picture decode as 12 by
		// 12 px.
		ShadowBitmapFactory.provideWidthAndHeightHints(picked, 12, 12);
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// The chosen picture is shown at once, before any upload reply.
		assertEquals(12, avatarWidth(info));
		// The previous avatar path is /img/pink.png; the reopened profile must then load the
		// uploaded 12 px picture.
		UserInfoActivity again = reopenedAfterUpload("/img/pink.png");
		waitUntil(() -> avatarWidth(again) == 12);

		Intent camera = pickAvatar(again, "相机");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// The camera reply carries the photo as a bitmap in the "data" extra; it is 20 px wide, so
		// it can be told apart from the 12 px one.
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(20, avatarWidth(again));
		// The current path is passed, so the wait is for this second upload and not the first.
		UserInfoActivity third = reopenedAfterUpload(UserInfo.getInstance().getString("avatar"));
		waitUntil(() -> avatarWidth(third) == 20);
	}

	@Test
	public void passwordChangeChecksTheRepeatAndTheOldPassword() throws Exception {
		login();
		UserInfoActivity info = profile();
		info.findViewById(R.id.change_password_layout).performClick();
		ChangePasswordActivity change = follow(info);
		type(change, R.id.old_password_field, "111111");
		type(change, R.id.password_field, "abcdef");
		type(change, R.id.repeat_password_field, "abcdeg");
		change.findViewById(R.id.commit_button).performClick();
		// The mismatch is checked on the device, so the toast is there at once with no poll.
		assertEquals("两次输入密码不一致", lastToast());
		type(change, R.id.repeat_password_field, "abcdef");
		change.findViewById(R.id.commit_button).performClick();
		waitUntil(() -> "原密码错误".equals(lastToast()));
		// With a wrong old password the server refuses and the screen stays open.
		assertFalse(change.isFinishing());
		type(change, R.id.old_password_field, PASSWORD);
		change.findViewById(R.id.commit_button).performClick();
		waitUntil(change::isFinishing);
		// The server now holds the new password.
		assertEquals("abcdef", server.user(PHONE).optString("password"));
	}

	@Test
	public void settingsSendFeedbackShowPagesAndLogOut() throws Exception {
		login();
		SettingsActivity settings = open("设置");
		ListView list = settings.findViewById(R.id.list_view);
		// The settings screen shows these texts in order, its title first.
		assertEquals(Arrays.asList("设置", "反馈意见", "关于软件", "免责声明", "注销"), texts(settings.getWindow().getDecorView()));

		tapRow(list, "反馈意见");
		FeedBackActivity feedback = follow(settings);
		type(feedback, R.id.content_field, "送货很快");
		feedback.findViewById(R.id.commit_button).performClick();
		// The feedback screen closes once the server accepts the text.
		waitUntil(feedback::isFinishing);

		tapRow(list, "关于软件");
		AboutActivity about = follow(settings);
		assertEquals("关于软件", text(about, R.id.title_text));
		// The page's text is loaded through loadDataWithBaseURL; the test only checks that it
		// contains a known phrase.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("专注母婴"));
		tapRow(list, "免责声明");
		DisclaimerActivity disclaimer = follow(settings);
		assertEquals("免责声明", text(disclaimer, R.id.title_text));
		assertTrue(shadowOf((WebView) disclaimer.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("争议处理"));

		tapRow(list, "注销");
		waitUntil(settings::isFinishing);
		// 注销 closes settings and logs the user out; a me tab entry then leads to login again.
		assertFalse(UserInfo.getInstance().getHasLoggedIn());
		tapRow(meTab(main), "个人信息");
		assertEquals(LoginActivity.class.getName(), nextScreen(main));
	}
}
