package com.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.bm.app.App;
import com.bm.base.BaseObject;
import com.bm.base.BaseObjectListener;
import com.bm.common.user.LoginActivity;
import com.bm.common.user.UserInfo;
import com.bm.util.AppUtils;
import com.bm.util.PayResult;
import com.bm.volley.request.CommonFormRequest;
import com.bm.volley.request.CommonPostRequest;
import com.quabevio.me.order.OrderList;
import com.quabevio.me.userinfo.UserInfoActivity;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules of the maker's base library that every screen's job rests on. */
public class BaseLibraryTest extends ShopTestCase {

	/** Types the password on the login screen, taps 登录 and returns the toast it leads to. */
	private static String tryLogin(LoginActivity login, String password) {
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.account_field)).setText(PHONE);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitUntil(() -> lastToast() != null || shadowOf(login).peekNextStartedActivity() != null);
		return lastToast();
	}

	@Test
	public void passwordLengthIsCheckedThenReplyStatusGivesToastOrRefresh() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		assertEquals("密码长度不正确!", tryLogin(login, "12345"));
		assertEquals("密码长度不正确!", tryLogin(login, "12345678901234567"));
		// 16 characters pass the check: the server refuses them (status 1) and its msg is toasted
		assertEquals("用户名或密码错误", tryLogin(login, "1234567890123456"));
		assertFalse(UserInfo.getInstance().getHasLoggedIn());
		// 6 characters pass too; status 0 reaches refreshUI, which returns to the main screen
		assertNull(tryLogin(login, PASSWORD));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UserInfo.getInstance().getHasLoggedIn());
	}

	@Test
	public void lostSessionReplyLogsOutSilently() {
		login();
		UserInfoActivity info = start(UserInfoActivity.class);
		EditText nickname = info.findViewById(R.id.nick_name_field);
		waitUntil(() -> nickname.getText().toString().equals("小萌"));
		info.finish();

		server.reset(); // the server forgets the session: the next reply has status 2
		ShadowToast.reset();
		UserInfoActivity again = start(UserInfoActivity.class);
		waitUntil(() -> !UserInfo.getInstance().getHasLoggedIn());
		settle();
		assertNull(lastToast());
		assertEquals("", ((EditText) again.findViewById(R.id.nick_name_field)).getText().toString());
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("", app.getSharedPreferences(AppUtils.getAppName(), Context.MODE_PRIVATE).getString("username", null));
	}

	@Test
	public void firstPageReplacesListAndLaterPagesAppend() {
		login();
		OrderList orders = new OrderList("test");
		int[] replies = { 0 };
		orders.setListener(new BaseObjectListener() {
			@Override
			public void dataObjectChanged(BaseObject dataObject, int what) {
				replies[0]++;
			}

			@Override
			public void dataObjectFailed(BaseObject dataObject, int what, JSONObject reply) {
			}
		});
		orders.refresh();
		waitUntil(() -> replies[0] == 1);
		JSONArray first = orders.getList();
		String firstId = first.optJSONObject(0).optString("orderId");
		assertEquals(10, first.length());
		orders.loadMore();
		waitUntil(() -> replies[0] == 2);
		assertEquals(20, orders.getList().length());
		assertEquals(firstId, orders.getObjectAtIndex(0).optString("orderId"));
		orders.loadMore();
		waitUntil(() -> replies[0] == 3);
		assertEquals(21, orders.getList().length());
		orders.refresh();
		waitUntil(() -> replies[0] == 4);
		assertEquals(10, orders.getList().length());
		assertEquals(firstId, orders.getObjectAtIndex(0).optString("orderId"));
	}

	@Test
	public void postBodyKeepsNestingAndFormBodyHasOnePartEach() throws Exception {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("nickname", "小萌");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user", user);
		params.put("goodsIds", new JSONArray(Arrays.asList("11", "12")));
		params.put("pageNum", 2);
		CommonPostRequest post = new CommonPostRequest("http://127.0.0.1/x", params, null, null);
		JSONObject body = new JSONObject(new String(post.getBody(), StandardCharsets.UTF_8));
		assertEquals("小萌", body.getJSONObject("user").getString("nickname"));
		assertEquals("12", body.getJSONArray("goodsIds").getString(1));
		assertEquals(2, body.get("pageNum"));
		assertEquals("application/json; charset=utf-8", post.getBodyContentType());
		assertEquals("{}", new String(new CommonPostRequest("http://127.0.0.1/x", null, null, null).getBody(), StandardCharsets.UTF_8));

		File file = File.createTempFile("avatar", ".png");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		Map<String, Object> texts = new LinkedHashMap<String, Object>();
		texts.put("name", "优萌");
		Map<String, File> files = new HashMap<String, File>();
		files.put("files", file);
		CommonFormRequest form = new CommonFormRequest("http://127.0.0.1/x", texts, files, null, null);
		String boundary = form.getBodyContentType().replaceFirst("^multipart/form-data; boundary=", "");
		String multipart = new String(form.getBody(), StandardCharsets.ISO_8859_1);
		String[] parts = multipart.split("--" + boundary);
		assertEquals(4, parts.length); // "", text part, file part, closing "--\r\n"
		assertTrue(new String(parts[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
				.matches("(?s)\r\nContent-Disposition: form-data; name=\"name\"\r\n.*\r\n\r\n优萌\r\n"));
		assertTrue(parts[2].startsWith("\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + file.getName() + "\""));
		assertTrue(parts[2].endsWith("\r\n\r\n\u0001\u0002\u0003\r\n"));
		assertEquals("--\r\n", parts[3]);
	}

	@Test
	public void payResultSplitsStatusAndResult() {
		PayResult unpaid = new PayResult(new PayTask(null).pay("subject=\"N1\"&total_fee=\"5\"", true));
		assertEquals("6001", unpaid.getResultStatus());
		assertEquals("", unpaid.getResult());
		PayResult paid = new PayResult("resultStatus={9000};memo={};result={partner=\"1\"&subject=\"N1\"&sign=\"x\"}");
		assertEquals("9000", paid.getResultStatus());
		assertEquals("partner=\"1\"&subject=\"N1\"&sign=\"x\"", paid.getResult());
		assertEquals("", new PayResult("memo={}").getResultStatus());
	}

	@Test
	public void firstLaunchAnswersTrueOnce() {
		assertTrue(App.firstLaunch());
		assertFalse(App.firstLaunch());
		assertFalse(App.firstLaunch());
	}
}
