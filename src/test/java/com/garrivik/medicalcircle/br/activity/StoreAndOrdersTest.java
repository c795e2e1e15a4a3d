/*
 * Drives the health store, order list and supported-device screens under Robolectric, checking
 * what their lists render and which screen a tap starts. Each test seeds or edits server tables,
 * builds the activity, then polls with waitFor until the background load has laid out rows. The
 * two helpers map list item i to view position i + 1 because of the pull-to-refresh header.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The health store, my orders and the supported devices, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndOrdersTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Counts data items only: a list with header or footer views wraps its adapter in a
	 * HeaderViewListAdapter, whose wrapped adapter leaves them out. The cast fails for a list
	 * without one.
	 */
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The shown text of a view in the row of list item i (the pull-to-refresh header is row 0). */
	private static String text(ListView list, int i, int id) {
		// getChildAt indexes only the views on screen, so position i + 1 is shifted by the first
		// visible position; with nothing scrolled, item 0 is child 1. A row that is off screen
		// gives null here.
		View row = list.getChildAt(i + 1 - list.getFirstVisiblePosition());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void storeListsTheGoodsAndOneOpensItsPage() throws Exception {
		HealthStoreActivity a = Robolectric.buildActivity(HealthStoreActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listView);
		final TextView more = (TextView) a.findViewById(R.id.listview_foot_more);
		// An empty footer text and more than two child views mean loading is over and the rows are
		// laid out.
		waitFor(() -> "".equals(more.getText().toString()) && list.getChildCount() > 2);
		assertEquals(3, rows(list));
		assertEquals("电子血压计", text(list, 0, R.id.name));
		assertEquals("￥199.00", text(list, 0, R.id.price));

		// Position 2 counts the header, so this taps the second goods item.
		shadowOf(list).performItemClick(2);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
		assertEquals("红外体温计", ((TextView) web.findViewById(R.id.title)).getText().toString());
		assertEquals("http://m.provider.example/goods/2", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void goodsWithoutLinkOpenTheStoreSiteInTheBrowser() throws Exception {
		// The first item's link is blanked before the activity loads, so tapping that item must
		// fall back to the store site.
		server.server().table("goods").get(0).put("link", "");
		HealthStoreActivity a = Robolectric.buildActivity(HealthStoreActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() > 2);
		shadowOf(list).performItemClick(1);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://m.provider.example", browser.getDataString());
	}

	private void order(int type, String doctor, String price, String time) throws Exception {
		server.server().add("orders", new JSONObject().put("user_id", "10001").put("d_id", doctor).put("type", type)
				.put("status", 1).put("price", price).put("duration", "").put("begin_date", "").put("end_date", "")
				.put("iTime", time).put("fc_id", ""));
	}

	@Test
	public void ordersShowInTheirTabsAndOneOpensItsDetail() throws Exception {
		// The order list shows orders for the userid stored in the config preferences, which must
		// match the orders' user_id.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("userid", "10001").commit();
		order(0, "20001", "300", "2015-03-01 10:00:00");
		order(0, "20002", "240", "2015-03-05 10:00:00");
		order(2, "20003", "10", "2015-03-08 10:00:00");
		OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() > 2);
		// the newest order of the first tab comes first
		assertEquals(2, rows(list));
		// Of the two type-0 orders the 240 one is newer, so it heads the list ahead of the 300
		// one.
		assertEquals("王芳", text(list, 0, R.id.name));
		assertEquals("￥240", text(list, 0, R.id.price));

		a.findViewById(R.id.button02).performClick();
		// The tab switch reloads the list; one data row and three child views mean the two old
		// rows are gone.
		waitFor(() -> rows(list) == 1 && list.getChildCount() == 3);
		assertEquals("陈建国", text(list, 0, R.id.name));
		String id = server.server().where("orders", "type", "2").get(0).getString("id");
		// Clicking the row view itself must start the detail screen carrying the order's server id
		// as the id extra.
		list.getChildAt(1 - list.getFirstVisiblePosition()).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("id"));

		a.findViewById(R.id.button03).performClick();
		// Runs queued main-thread work so the third tab's empty result is applied before the
		// visibilities are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void supportDevicesComePageByPageAndOpenTheirPages() throws Exception {
		for (int i = 5; i <= 16; i++) {
			server.server().add("devices", new JSONObject().put("type", 1).put("title", "设备" + i).put("url", "img/device.png")
					.put("time", "2015-02-01 10:00:00").put("link", "http://m.provider.example/device/" + i));
		}
		SupportDeviceActivity a = Robolectric.buildActivity(SupportDeviceActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() > 2);
		// Only ten rows load at first, the first being a device the server held before these
		// twelve were added.
		assertEquals(10, rows(list));
		assertEquals("蓝牙血压计 BP-01", text(list, 0, R.id.title));

		// scrolled to the footer, the next page is loaded
		DoctorSearchHelper.scrollToEnd(list);
		waitFor(() -> rows(list) == 15 && "".equals(((TextView) a.findViewById(R.id.listview_foot_more)).getText().toString()));

		// Position 15 counts the header, so this is the fifteenth and last loaded row, which must
		// be the device added last.
		shadowOf(list).performItemClick(15);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("设备16", page.getStringExtra("title"));
		assertEquals("http://m.provider.example/device/16", page.getStringExtra("url"));
	}
}
