/*
 * Drives the address screens under Robolectric against the test server: each test logs in, opens
 * the list, taps rows or buttons, then follows each started intent into the view, editor and
 * region screens with the inherited helpers. The `list` field holds the list's controller, so
 * `backToList` can put the list through the lifecycle it sees on returning from another screen and
 * then compare every row's text at once. Rows are compared as joined strings, with " | " between a
 * row's cells and " || " between rows. The region chain is walked one screen per level, and the
 * editor's result is delivered by hand between restart and resume, in the order a device uses.
 */
package com.quabevio.me.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;
import evsavan.youmeng.ShopTestCase;

/** The address screens: list, view, set default, delete, add and edit with the region chain. */
public class AddressTest extends ShopTestCase {

	/**
	 * The two stored addresses as `rows` renders them: name, phone and the full address string, in
	 * the order the server first lists them.
	 */
	static final String ROW1 = "张小萌 | 13800000000 | 广东省广州市天河区天河路100号1栋101";
	static final String ROW2 = "李大明 | 13700000000 | 广东省深圳市南山区科技园南路8号";

	/**
	 * Set by `openList`; `backToList` and the tests that read `list.get()` need `openList` to have
	 * run first, or this is still null.
	 */
	ActivityController<AddressListActivity> list;

	/** The list as the me tab's row opens it, shown once its reply arrived. */
	AddressListActivity openList() {
		login();
		list = Robolectric.buildActivity(AddressListActivity.class).setup();
		// With two stored addresses the list ends up with three rows, so more than one row means
		// at least one address from the reply has been bound.
		waitUntil(() -> rows(list.get()).size() > 1);
		return list.get();
	}

	/** Back on the list: it starts again and reloads; waits for it to show the expected rows. */
	void backToList(String expected) {
		list.pause().stop().restart().resume();
		// Compares the whole list at once; for example, after the first address is deleted the
		// expected text is ROW2 + " || 新增收货地址".
		waitUntil(() -> expected.equals(String.join(" || ", rows(list.get()))));
	}

	/**
	 * Reads only the row views that exist (`getChildCount`), not the adapter's count, so a row
	 * scrolled out of view is not included.
	 */
	static List<String> rows(Activity activity) {
		ListView view = activity.findViewById(R.id.address_list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++)
			out.add(String.join(" | ", texts(view.getChildAt(i))));
		return out;
	}

	static void tap(Activity activity, int listId, int position) {
		ListView view = activity.findViewById(listId);
		// Waits until the row view exists, because `getChildAt` on a row that is not laid out yet
		// returns null; the position doubles as the item id.
		waitUntil(() -> view.getChildCount() > position);
		view.performItemClick(view.getChildAt(position), position, position);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Starts the editor the given screen opened, keeping its controller to cover and uncover it. */
	static ActivityController<EditAddressActivity> editor(Activity from) {
		// `getNextStartedActivity` takes the recorded intent off the queue, so `follow` cannot
		// find the same intent again after this call.
		return Robolectric.buildActivity(EditAddressActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** Picks province, city and district through the region screens the editor opens. */
	static void pickRegion(ActivityController<EditAddressActivity> screen, String province, String city, String district) throws Exception {
		EditAddressActivity editor = screen.get();
		editor.findViewById(R.id.provence_button).performClick();
		// Once the editor is stopped, it must go through `restart` before it can take the result
		// and resume.
		screen.pause().stop(); // covered by the region screens, as on a device
		// Each level is followed from the screen that opened it: level 0 lists provinces, and the
		// next two levels show the path chosen so far in region_text.
		RegionSelectionActivity level0 = follow(editor);
		tapRegion(level0, province);
		RegionSelectionActivity level1 = follow(level0);
		assertEquals("选择市", text(level1, R.id.title_text));
		assertEquals(province, text(level1, R.id.region_text));
		tapRegion(level1, city);
		RegionSelectionActivity level2 = follow(level1);
		assertEquals("选择区", text(level2, R.id.title_text));
		assertEquals(province + " " + city, text(level2, R.id.region_text));
		tapRegion(level2, district);
		// Picking a district closes all three region screens together, not one at a time.
		assertTrue(level0.isFinishing() && level1.isFinishing() && level2.isFinishing());
		screen.restart(); // back on top: restart and start, then the result, then resume
		// Only level 0 was started by the editor, so only its result is delivered; the final
		// assertion checks that this single result carries all three names.
		shadowOf(editor).receiveResult(level0.getIntent(), Activity.RESULT_OK, shadowOf(level0).getResultIntent());
		screen.resume();
		// Lets the work started by the result finish before the editor's labels are read.
		settle();
		assertEquals(Arrays.asList(province, city, district),
				Arrays.asList(text(editor, R.id.provence_text), text(editor, R.id.city_text), text(editor, R.id.district_text)));
	}

	static void tapRegion(RegionSelectionActivity screen, String name) {
		// Searches only the row views that exist, by exact text; a name below the visible rows is
		// not found, and the error lists the texts that were visible.
		ListView view = screen.findViewById(R.id.region_list);
		waitUntil(() -> view.getChildCount() > 0);
		for (int i = 0; i < view.getChildCount(); i++)
			if (((TextView) view.getChildAt(i)).getText().toString().equals(name)) {
				tap(screen, R.id.region_list, i);
				return;
			}
		throw new AssertionError(name + " not in " + texts(view));
	}

	@Test
	public void listShowsAddressesThenNewRowAndOpensOne() throws Exception {
		login();
		MainActivity main = start(MainActivity.class);
		tapRow(meTab(main), "收货地址");
		AddressListActivity screen = follow(main);
		waitUntil(() -> rows(screen).size() == 3);
		assertEquals("收货地址", text(screen, R.id.title_text));
		assertEquals(Arrays.asList(ROW1, ROW2, "新增收货地址"), rows(screen));
		tap(screen, R.id.address_list, 1);
		ViewAddressActivity view = follow(screen);
		// The view screen gets the tapped address as a JSON string under "address"; the list
		// screen stays open under it.
		assertEquals("602", new JSONObject(view.getIntent().getStringExtra("address")).getString("consigneeId"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pickModeReturnsTappedAddress() throws Exception {
		login();
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), AddressListActivity.class).putExtra("mode", 1);
		AddressListActivity screen = start(AddressListActivity.class, pick);
		tap(screen, R.id.address_list, 1);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		JSONObject picked = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("result"));
		assertEquals("602", picked.getString("consigneeId"));
		assertEquals("科技园南路8号", picked.getString("address"));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void viewShowsAddressAndSetsDefault() throws Exception {
		tap(openList(), R.id.address_list, 1);
		ViewAddressActivity view = follow(list.get());
		waitUntil(() -> text(view, R.id.name_text).length() > 0);
		assertEquals("李大明 | 13700000000 | 518000 | 广东省 | 深圳市 | 南山区 | 广东省深圳市南山区科技园南路8号",
				String.join(" | ", Arrays.asList(text(view, R.id.name_text), text(view, R.id.phone_text), text(view, R.id.zip_code_text),
						text(view, R.id.provence_text), text(view, R.id.city_text), text(view, R.id.district_text),
						text(view, R.id.address_detials_text))));
		// The right-hand title button sets the address as default; the later list shows that
		// address moved to the top.
		view.findViewById(R.id.text_right_button).performClick();
		waitUntil(() -> "己设置为默认收货地址".equals(lastToast()));
		view.findViewById(R.id.edit_button).performClick();
		EditAddressActivity editor = follow(view);
		// The editor opened from the view screen is filled from the address that screen holds.
		waitUntil(() -> "李大明".equals(text(editor, R.id.name_field)));
		view.finish();
		backToList(ROW2 + " || " + ROW1 + " || 新增收货地址");
	}

	@Test
	public void deleteRemovesAddressAndClosesOrShowsRefusal() throws Exception {
		tap(openList(), R.id.address_list, 0);
		ViewAddressActivity view = follow(list.get());
		view.findViewById(R.id.delete_button).performClick();
		// A successful delete closes the view screen by itself; the reloaded list then has one
		// address row left.
		waitUntil(view::isFinishing);
		backToList(ROW2 + " || 新增收货地址");
		tap(list.get(), R.id.address_list, 0);
		ViewAddressActivity other = follow(list.get());
		server.reset(); // the session runs out: the refusal is shown and the screen stays
		other.findViewById(R.id.delete_button).performClick();
		waitUntil(() -> "请先登录".equals(lastToast()));
		// Gives any late work a chance to close the screen before checking that it stayed open.
		settle();
		assertFalse(other.isFinishing());
	}

	@Test
	public void editFromViewSavesAndClosesBoth() throws Exception {
		tap(openList(), R.id.address_list, 1);
		ViewAddressActivity view = follow(list.get());
		view.findViewById(R.id.edit_button).performClick();
		ActivityController<EditAddressActivity> screen = editor(view);
		EditAddressActivity editor = screen.get();
		// The editor fills its fields after it opens, so the test waits until the name field has
		// text.
		waitUntil(() -> text(editor, R.id.name_field).length() > 0);
		assertEquals("修改收货地址", text(editor, R.id.title_text));
		assertEquals(Arrays.asList("李大明", "13700000000", "518000", "广东省", "深圳市", "南山区", "科技园南路8号"),
				Arrays.asList(text(editor, R.id.name_field), text(editor, R.id.phone_field), text(editor, R.id.zip_code_field),
						text(editor, R.id.provence_text), text(editor, R.id.city_text), text(editor, R.id.district_text),
						text(editor, R.id.address_detials_text)));
		type(editor, R.id.name_field, "李小明");
		pickRegion(screen, "广东省", "广州市", "越秀区");
		editor.findViewById(R.id.save_button).performClick();
		waitUntil(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The view screen closes on RESULT_OK even though the result carries no data.
		shadowOf(view).receiveResult(editor.getIntent(), Activity.RESULT_OK, null);
		assertTrue(view.isFinishing());
		backToList(ROW1 + " || 李小明 | 13700000000 | 广东省广州市越秀区科技园南路8号 || 新增收货地址");

		// edited again without a new region pick: the stored region stays
		tap(list.get(), R.id.address_list, 1);
		ViewAddressActivity again = follow(list.get());
		again.findViewById(R.id.edit_button).performClick();
		EditAddressActivity second = follow(again);
		waitUntil(() -> "越秀区".equals(text(second, R.id.district_text)));
		type(second, R.id.name_field, "李大明");
		type(second, R.id.address_detials_text, "中山五路1号");
		second.findViewById(R.id.save_button).performClick();
		waitUntil(second::isFinishing);
		backToList(ROW1 + " || 李大明 | 13700000000 | 广东省广州市越秀区中山五路1号 || 新增收货地址");
	}

	@Test
	public void addChainsRegionsAndSaves() throws Exception {
		// The new-address button opens the editor with no address, which is why the title differs
		// from the one the edit test checks.
		openList().findViewById(R.id.new_address_button).performClick();
		ActivityController<EditAddressActivity> screen = editor(list.get());
		EditAddressActivity editor = screen.get();
		assertEquals("添加新地址", text(editor, R.id.title_text));
		type(editor, R.id.name_field, "王五");
		type(editor, R.id.phone_field, "13900000000");
		type(editor, R.id.zip_code_field, "510000");
		type(editor, R.id.address_detials_text, "中山路1号");
		pickRegion(screen, "广东省", "广州市", "天河区");
		editor.findViewById(R.id.save_button).performClick();
		waitUntil(editor::isFinishing);
		// The new address is added after the existing ones, just above the new-address row.
		backToList(ROW1 + " || " + ROW2 + " || 王五 | 13900000000 | 广东省广州市天河区中山路1号 || 新增收货地址");
	}

	@Test
	public void editorRefusesMissingNameRegionAndSkippedLevels() throws Exception {
		openList().findViewById(R.id.new_address_button).performClick();
		EditAddressActivity editor = follow(list.get());
		// Each refusal below is checked right after the click, with no wait, so the checks run
		// before any screen or request is started.
		editor.findViewById(R.id.city_button).performClick();
		assertEquals("请先选择省", lastToast());
		editor.findViewById(R.id.district_button).performClick();
		assertEquals("请先选择市", lastToast());
		assertEquals(null, shadowOf(editor).getNextStartedActivity());
		// A name made only of spaces is refused the same way as an empty one.
		type(editor, R.id.name_field, "  ");
		editor.findViewById(R.id.save_button).performClick();
		assertEquals("请输入收货人姓名", lastToast());
		type(editor, R.id.name_field, "王五");
		editor.findViewById(R.id.save_button).performClick();
		assertEquals("请选择地区", lastToast());
		settle();
		assertFalse(editor.isFinishing());
		// The unchanged list shows that none of the refused saves reached the server.
		backToList(ROW1 + " || " + ROW2 + " || 新增收货地址");
	}
}
