/*
 * Drives the login, registration and password-reset screens through their views under Robolectric,
 * checking toasts, started intents and the logged-in state held by UserInfo. Each test reaches the
 * login screen through openLogin, as a logged-out user would from the me tab. It then fills fields
 * with type, presses views with tap and uses waitUntil wherever the result depends on a server
 * reply. Verification codes are read back with server.lastAuthCode, so a code must have been sent
 * for a phone before it can be typed. The registration and reset tests finish by logging in with
 * the new password, which shows the server stored it.
 */
package com.bm.common.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.common.WebPageActivity;

import java.time.Duration;

import org.junit.Test;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

/** Login, register and password reset, reached from the me tab as a logged-out user reaches them. */
public class AccountTest extends ShopTestCase {

	/** The login screen the me tab opens for a logged-out user. */
	private LoginActivity openLogin() throws Exception {
		MainActivity main = start(MainActivity.class);
		tapRow(meTab(main), "个人信息");
		return follow(main);
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static void tap(Activity screen, int view) {
		screen.findViewById(view).performClick();
	}

	private static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	/**
	 * Fills both fields, taps login and waits for the given toast, then requires the user to still
	 * be logged out; each call overwrites both fields, so several cases can run on one login
	 * screen.
	 */
	private void loginFails(LoginActivity login, String account, String password, String toast) {
		type(login, R.id.account_field, account);
		type(login, R.id.password_field, password);
		tap(login, R.id.login_button);
		waitUntil(() -> toast.equals(lastToast()));
		assertFalse(UserInfo.getInstance().getHasLoggedIn());
	}

	@Test
	public void loginReturnsToMainScreenAndRemembersTheName() throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.account_field, PHONE);
		type(login, R.id.password_field, PASSWORD);
		tap(login, R.id.login_button);
		// Login finishes asynchronously, so the started intent is inspected only after UserInfo
		// reports the login.
		waitUntil(() -> UserInfo.getInstance().getHasLoggedIn());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// With CLEAR_TOP the main screen already on the stack is brought forward instead of a
		// second copy being stacked above the login screen.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// A freshly started login screen is prefilled with the phone of the last successful login.
		assertEquals(PHONE, text(start(LoginActivity.class), R.id.account_field));
	}

	@Test
	public void loginChecksFieldsBeforeAskingAndShowsTheServersRefusal() throws Exception {
		LoginActivity login = openLogin();
		// The first three cases are format checks (empty account, account too short, password too
		// short); only the last has well-formed fields, so its toast is the server's refusal of
		// the wrong password.
		loginFails(login, "", PASSWORD, "用户名密码不能为空!");
		loginFails(login, "12345", PASSWORD, "账户长度不正确!");
		loginFails(login, PHONE, "123", "密码长度不正确!");
		loginFails(login, PHONE, "654321", "用户名或密码错误");
	}

	@Test
	public void registerSendsCodeCountsDownAndMakesTheAccount() throws Exception {
		// clickOn hands back the screen it tapped, so follow can take the register screen that tap
		// started.
		RegisterActivity register = follow(clickOn(openLogin(), R.id.register_button));
		String phone = "13700000000";
		type(register, R.id.account_field, phone);
		tap(register, R.id.send_code_button);
		waitUntil(() -> "验证码己发送".equals(lastToast()));
		TextView button = register.findViewById(R.id.send_code_button);
		assertFalse(button.isEnabled());
		// idleFor advances the paused main looper's clock: after 1 second the button reads 60, and
		// after 59 more (60 in all) the countdown is over, the label is restored and the button is
		// enabled again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("60", button.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("获取验证码", button.getText().toString());
		assertTrue(button.isEnabled());

		// The code the server issued for this phone is typed unchanged; the agreement box must
		// also be checked, as the next test shows.
		type(register, R.id.code_field, server.lastAuthCode(phone));
		type(register, R.id.password_field, "abcdef");
		type(register, R.id.repeat_password_field, "abcdef");
		type(register, R.id.shop_no_field, "YM001");
		((CheckBox) register.findViewById(R.id.agree_check_box)).setChecked(true);
		tap(register, R.id.register_button);
		// peek leaves the intent queued, so the next line can still take it with
		// getNextStartedActivity.
		waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		// Logging in to the new account shows that the server kept its password and tied it to
		// shop number YM001, whose store name UserInfo then returns.
		UserInfo.getInstance().loginByPassword(phone, "abcdef");
		waitUntil(() -> UserInfo.getInstance().getHasLoggedIn());
		assertEquals("优萌天河店", UserInfo.getInstance().getString("storeName"));
	}

	@Test
	public void registerNeedsAgreementMatchingPasswordsAndTheRightCode() throws Exception {
		RegisterActivity register = follow(clickOn(openLogin(), R.id.register_button));
		WebPageActivity agreement = follow(clickOn(register, R.id.user_agreement_button));
		assertEquals("用户协议", text(agreement, R.id.title_text));
		// The page is loaded from a data string rather than a URL; the WebView shadow records the
		// data passed to loadDataWithBaseURL.
		assertEquals("用户协议", shadowOf((WebView) agreement.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
		tap(agreement, R.id.back_button);
		assertTrue(agreement.isFinishing());

		type(register, R.id.account_field, "13700000000");
		tap(register, R.id.send_code_button);
		waitUntil(() -> "验证码己发送".equals(lastToast()));
		// A trailing 0 makes the typed code differ from the issued one.
		type(register, R.id.code_field, server.lastAuthCode("13700000000") + "0");
		type(register, R.id.password_field, "abcdef");
		type(register, R.id.repeat_password_field, "abcdeg");
		tap(register, R.id.register_button);
		// The agreement and password checks give their toasts at once, and they run in order:
		// agreement first, then matching passwords, and only then the code, whose refusal needs a
		// server reply and is waited for.
		assertEquals("请先同意服务条款!", lastToast());
		((CheckBox) register.findViewById(R.id.agree_check_box)).setChecked(true);
		tap(register, R.id.register_button);
		assertEquals("两次输入的密码不一致!", lastToast());
		type(register, R.id.repeat_password_field, "abcdef");
		// Clears the queued intents so that the null check below reflects only the last tap.
		shadowOf(register).clearNextStartedActivities();
		tap(register, R.id.register_button);
		waitUntil(() -> "验证码错误".equals(lastToast()));
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void passwordResetTakesThePhoneFromLoginAndCloses() throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.account_field, PHONE);
		ForgotPasswordActivity reset = follow(clickOn(login, R.id.forgot_password_button));
		// The reset screen carries over the phone typed on the login screen.
		assertEquals(PHONE, text(reset, R.id.account_field));
		tap(reset, R.id.send_code_button);
		waitUntil(() -> "验证码己发送".equals(lastToast()));
		type(reset, R.id.code_field, server.lastAuthCode(PHONE));
		type(reset, R.id.password_field, "abcdef");
		type(reset, R.id.repeat_password_field, "abcdeg");
		tap(reset, R.id.commit_button);
		assertEquals("两次输入密码不一致", lastToast());
		// A password mismatch leaves the reset screen open.
		assertFalse(reset.isFinishing());
		type(reset, R.id.repeat_password_field, "abcdef");
		tap(reset, R.id.commit_button);
		waitUntil(reset::isFinishing);

		// Logging in with the new password shows the reset replaced the old one.
		UserInfo.getInstance().loginByPassword(PHONE, "abcdef");
		waitUntil(() -> UserInfo.getInstance().getHasLoggedIn());
	}

	/**
	 * Taps a view and returns the same screen, so a call can be nested inside follow.
	 */
	private static Activity clickOn(Activity screen, int view) {
		tap(screen, view);
		return screen;
	}
}
