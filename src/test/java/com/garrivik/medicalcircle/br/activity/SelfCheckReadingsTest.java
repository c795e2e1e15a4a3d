package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.medicalcircle.br.activity.MedicalRecordsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.chart.ChartView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Heart-rate readings charted by day, week, month and year; a body-weight reading added. */
@RunWith(RobolectricTestRunner.class)
public class SelfCheckReadingsTest {

	@Rule
	public ServerRule server = new ServerRule();

	private static void prefs(String userId, String height) {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("userid", userId).putString("height", height).commit();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int points(Activity activity) throws Exception {
		return ((List<?>) field(field(activity, "series"), "points")).size();
	}

	private void reading(long time, String value) throws Exception {
		server.server().add("checks", new JSONObject().put("user_id", "10001").put("type", 1)
				.put("time", TimeUtils.fromMilliseconds(time)).put("value1", value));
	}

	@Test
	public void heartRateIsChartedByPeriodAndAPointShowsItsValue() throws Exception {
		prefs("10001", "");
		long today = TimeUtils.getCurrentDayFristTime(System.currentTimeMillis()) + 8 * 3600 * 1000L;
		long weekAgo = today - 7 * 24 * 3600 * 1000L;
		reading(today, "72");
		reading(weekAgo, "88");
		reading(today - 400 * 24 * 3600 * 1000L, "60");
		Calendar now = Calendar.getInstance(), before = Calendar.getInstance();
		before.setTimeInMillis(weekAgo);
		int sameMonth = before.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? 1 : 0;
		int sameYear = before.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? 1 : 0;

		final Activity activity = Robolectric.buildActivity(HeartRateActivityDeprecated.class,
				new Intent().putExtra("id", "10001")).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add_button).getVisibility());
		waitFor(() -> count(activity) == 1);

		// tap the point of today's reading
		ChartView chart = (ChartView) activity.findViewById(R.id.chartView);
		Method toX = ChartView.class.getDeclaredMethod("toX", float.class);
		Method toY = ChartView.class.getDeclaredMethod("toY", float.class);
		toX.setAccessible(true);
		toY.setAccessible(true);
		float x = (Float) toX.invoke(chart, 8f), y = (Float) toY.invoke(chart, 72f);
		long t = SystemClock.uptimeMillis();
		chart.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 3, y - 3, 0));
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(TimeUtils.fromMilliseconds(today), ((TextView) pop.findViewById(R.id.textView01)).getText().toString());
		assertEquals("72次/分", ((TextView) pop.findViewById(R.id.textView02)).getText().toString());

		int[] tabs = { R.id.date_week, R.id.date_month, R.id.date_year };
		int[] expected = { 1, 1 + sameMonth, 1 + sameYear };
		for (int i = 0; i < 3; i++) {
			activity.findViewById(tabs[i]).performClick();
			final int n = expected[i];
			waitFor(() -> count(activity) == n);
		}
		// the previous week holds the reading of a week ago
		activity.findViewById(R.id.date_week).performClick();
		waitFor(() -> count(activity) == 1);
		activity.findViewById(R.id.date_prev).performClick();
		waitFor(() -> count(activity) == 1 && ((CheckItem) list(activity).get(0)).getValue1().equals("88"));
	}

	/** The points charted once the request is over (no loading dialog left). */
	private static int count(Activity activity) {
		try {
			return field(activity, "dialog") == null ? points(activity) : -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static List<?> list(Activity activity) {
		try {
			return (List<?>) field(activity, "list");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void heartRateShowsTheServerRefusal() throws Exception {
		prefs("10001", "");
		Robolectric.buildActivity(HeartRateActivityDeprecated.class, new Intent().putExtra("id", "99999")).setup();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void input(Activity activity, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_input)).setText(text);
		d.findViewById(R.id.dialog_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bodyWeightIsRefusedUntilValidThenStoredWithTheHeight() throws Exception {
		prefs("10001", "172");
		final Activity activity = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", "10001")).setup().get();
		activity.findViewById(R.id.bottom_button).performClick();
		assertEquals("请先输入体重", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.layout02).performClick();
		input(activity, "");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		input(activity, "250");
		assertEquals("请输入0~200之间的体重", ShadowToast.getTextOfLatestToast());
		input(activity, "abc");
		assertEquals("请输入0~200之间的体重", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		input(activity, "65.5");
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals("65.5kg", ((TextView) activity.findViewById(R.id.textView02)).getText().toString());

		activity.findViewById(R.id.bottom_button).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals("录入成功", ShadowToast.getTextOfLatestToast());
		JSONObject row = server.server().table("checks").get(0);
		assertEquals("10001", row.getString("user_id"));
		assertEquals(5, row.getInt("type"));
		assertEquals("65.5", row.getString("value1"));
		assertEquals("172", row.getString("value2"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		CheckItem item = (CheckItem) shadowOf(activity).getResultIntent().getSerializableExtra("data");
		assertEquals("65.5", item.getValue1());
		assertEquals("172", item.getValue2());
	}

	@Test
	public void bodyWeightAsksForTheHeightAndShowsTheServerRefusal() throws Exception {
		prefs("10001", "175.5");
		Activity activity = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", "10001").putExtra("value", "70")).setup().get();
		assertEquals("70kg", ((TextView) activity.findViewById(R.id.textView02)).getText().toString());
		activity.findViewById(R.id.bottom_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, server.server().table("checks").size());

		prefs("99999", "172");
		activity = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", "99999").putExtra("value", "70")).setup().get();
		activity.findViewById(R.id.bottom_button).performClick();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
