package com.garrivik.medicalcircle.br.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** My records (paged, images and files) and the record tabs (list by type, add, refresh). */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordsTest {

	@Rule
	public ServerRule server = new ServerRule();

	@Before
	public void login() {
		user("10001");
	}

	private static void user(String id) {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("userid", id).commit();
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void addCase(int type, String content, JSONArray files) throws Exception {
		JSONObject row = new JSONObject().put("user_id", "10001").put("writer_id", "20001")
				.put("d_time", "2015-03-02 10:00:00").put("content", content).put("type", type);
		if (files != null) {
			row.put("casefile", new JSONObject().put("files", files));
		}
		server.server().add("cases", row);
	}

	private static BaseAdapter rows(ListView list) {
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void myRecordsArePagedAndTheirImagesAndFilesOpen() throws Exception {
		for (int i = 1; i <= 10; i++) {
			addCase(0, "病历" + i, null);
		}
		addCase(1, "血常规复查", new JSONArray()
				.put(new JSONObject().put("type", 0).put("url", "img/patient.png").put("file_name", "a.png").put("size", 10))
				.put(new JSONObject().put("type", 1).put("url", "upload/r.pdf").put("file_name", "报告.pdf").put("size", 2048)));
		Activity activity = Robolectric.buildActivity(MyMedicalRecordsActivity.class,
				new Intent().putExtra("id", "10001")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_line).getVisibility());

		// scrolling to the footer loads page 2
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> rows(list).getCount() == 11);

		View row = rows(list).getView(0, null, list);
		assertEquals("血常规复查", ((TextView) row.findViewById(R.id.textView01)).getText().toString());
		assertEquals("共1张图片", ((TextView) row.findViewById(R.id.textView02)).getText().toString());
		ShadowActivity sa = shadowOf(activity);
		row.findViewById(R.id.imageView01).performClick();
		Intent it = sa.getNextStartedActivity();
		assertEquals(ImageMulPreviewActivity2.class.getName(), it.getComponent().getClassName());
		assertEquals("img/patient.png", ((ArrayList<?>) it.getSerializableExtra("image_urls")).get(0));
		((LinearLayout) row.findViewById(R.id.file_layout)).getChildAt(0).performClick();
		it = sa.getNextStartedActivity();
		assertEquals(FileDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("报告.pdf", ((Attachment) it.getSerializableExtra("data")).getName());
		list.performItemClick(row, 1, 1);
		it = sa.getNextStartedActivity();
		assertEquals(MedicalRecordDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("血常规复查", ((MedicalRecord) it.getSerializableExtra("data")).getContent());

		activity.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult add = sa.getNextStartedActivityForResult();
		assertEquals(8, add.requestCode);
		addCase(0, "新病历", null);
		sa.receiveResult(add.intent, Activity.RESULT_OK, null);
		waitFor(() -> rows(list).getCount() == 10 && "新病历".equals(((MedicalRecord) rows(list).getItem(0)).getContent()));
	}

	private static ListView tab(FragmentActivity activity, int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("tab" + (index + 1));
		return (ListView) f.getView().findViewById(R.id.listView);
	}

	@Test
	public void eachTabListsItsRecordsAddsItsTypeAndRefreshes() throws Exception {
		addCase(0, "自述头晕", null);
		addCase(3, "胸部CT", null);
		addCase(2, "体检报告", null);
		FragmentActivity activity = Robolectric.buildActivity(MyMedicalRecordsActivity2.class).setup().get();
		ShadowActivity sa = shadowOf(activity);
		String[] contents = { "自述头晕", "胸部CT", "体检报告" };
		int[] types = { 0, 3, 2 };
		ListView list = null;
		Intent it = null;
		for (int i = 0; i < 3; i++) {
			final ListView l = list = tab(activity, i);
			final String content = contents[i];
			waitFor(() -> rows(l).getCount() == 1 && content.equals(((MedicalRecord) rows(l).getItem(0)).getContent()));
			activity.findViewById(R.id.add_button).performClick();
			it = sa.getNextStartedActivityForResult().intent;
			assertEquals(AddMedicalRecordActivity.class.getName(), it.getComponent().getClassName());
			assertEquals(types[i], it.getIntExtra("type", -1));
		}
		// the add screen stores a record of the type it was handed; RESULT_OK refreshes the visible tab
		addCase(it.getIntExtra("type", -1), "复查体检", null);
		sa.receiveResult(new Intent(activity, AddMedicalRecordActivity.class), Activity.RESULT_OK, null);
		final ListView l = list;
		waitFor(() -> rows(l).getCount() == 2);

		// the self-check tab adds nothing
		tab(activity, 3);
		sa.clearNextStartedActivities();
		activity.findViewById(R.id.add_button).performClick();
		assertNull(sa.getNextStartedActivity());
	}

	@Test
	public void tabsAndListShowTheFailures() throws Exception {
		user("99999");
		FragmentActivity activity = Robolectric.buildActivity(MyMedicalRecordsActivity2.class).setup().get();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		tab(activity, 2);
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity records = Robolectric.buildActivity(MyMedicalRecordsActivity.class,
				new Intent().putExtra("id", "10001")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(records.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(records.getString(R.string.rerefresh),
				((TextView) records.findViewById(R.id.listview_foot_more)).getText().toString());
	}
}
