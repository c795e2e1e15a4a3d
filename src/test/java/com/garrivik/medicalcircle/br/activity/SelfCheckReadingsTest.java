/*
 * Robolectric tests that drive the app's self-check screens against the in-process server held by
 * ServerRule. Each test seeds readings, either as raw rows in the server's "checks" table or
 * through the app's own HttpPatientService.addCheck. It then logs in, opens a screen from a
 * main-screen grid cell or builds the activity directly, and polls with waitFor until the
 * asynchronous request has filled the view. Readings of a second user, 20001, are seeded alongside
 * so that each count also proves that user's rows are filtered out. Private activity fields
 * (dialog, series.points, list) are read by reflection to see what was charted.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.chart.ChartView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Heart-rate readings charted by day, week, month and year; the glucose, pressure and oxygen lists;
 * one day's readings; a body-weight reading added.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfCheckReadingsTest {

	/**
	 * The app's requests reach this server too: the row the body-weight screen saves is read back
	 * from server().table("checks").
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * One hour in milliseconds (3,600,000), used as today ± n·HOUR to place readings at fixed
	 * clock times.
	 */
	private static final long HOUR = 3600 * 1000L;

	@Before
	public void setUp() throws Exception {
		// The controller singleton is static, so it can outlive a test; nulling it makes each test
		// build its own.
		ReflectionHelpers.setStaticField(ClientController.class, "controller", null);
	}

	/** Logs in as the seeded patient 10001; the main screen it opens, on the self-check tab. */
	private static MainActivity main() throws Exception {
		// setup() runs create, start and resume, so the views exist before they are filled in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("13800000001");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		// Login is asynchronous; the test waits until the login screen finishes itself after
		// starting the main screen.
		waitFor(login::isFinishing);
		return (MainActivity) started(login);
	}

	/** The screen that the self-check cell at position opens. */
	private static Activity cell(MainActivity main, int position) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// The row view comes from the grid's own adapter, and the position is also passed as the
		// item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return started(main);
	}

	@SuppressWarnings("unchecked")
	private static Activity started(Activity from) throws Exception {
		// If no activity was started this is null and the next line throws, which fails the test.
		Intent it = shadowOf(from).getNextStartedActivity();
		// The activity is built with the started intent itself, so its extras such as "id" reach
		// it. The unchecked cast is why the method suppresses warnings.
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(it.getComponent().getClassName()), it)
				.setup().get();
	}

	private static void addCheck(String userId, int type, long time, String value1, String value2) throws Exception {
		// Seeds through the same HTTP call the app uses. The time is sent as TimeUtils' formatted
		// string, and the trailing argument is left empty.
		String result = HttpPatientService.addCheck(userId, type, TimeUtils.fromMilliseconds(time), value1, value2, "");
		// A refused seed fails here at once, instead of later as a waitFor that never comes true.
		assertEquals(1, new JSONObject(result).getJSONObject("result").getInt("addCheck"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void prefs(String userId, String height) {
		// commit writes synchronously, so an activity built right after sees userid and height.
		// The body-weight test stores this height as value2.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("userid", userId).putString("height", height).commit();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so the walk climbs superclasses until
		// the field turns up.
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// At Object the chain ends, and the last NoSuchFieldException is rethrown.
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	private static int points(Activity activity) throws Exception {
		return ((List<?>) field(field(activity, "series"), "points")).size();
	}

	private void reading(long time, String value) throws Exception {
		// A heart-rate row (type 1) is written straight into the table for user 10001, with no
		// value2 and no reply check.
		server.server().add("checks", new JSONObject().put("user_id", "10001").put("type", 1)
				.put("time", TimeUtils.fromMilliseconds(time)).put("value1", value));
	}

	@Test
	public void heartRateCellOpensTheChartByPeriodAndAPointShowsItsValue() throws Exception {
		// 08:00 today. The later tap aims at toX(8f), toY(72f), this reading's hour and value.
		long today = TimeUtils.getCurrentDayFristTime(System.currentTimeMillis()) + 8 * 3600 * 1000L;
		long weekAgo = today - 7 * 24 * 3600 * 1000L;
		reading(today, "72");
		reading(weekAgo, "88");
		// 400 days back lies outside the current year on any run date, so no tab ever counts it.
		reading(today - 400 * 24 * 3600 * 1000L, "60");
		// Same moment, other user: every count below would be one higher if this leaked in.
		addCheck("20001", 1, today, "99", "");
		Calendar now = Calendar.getInstance(), before = Calendar.getInstance();
		before.setTimeInMillis(weekAgo);
		// Whether a week ago fell in this month or year decides the month and year counts. Run on
		// 3 March, a week ago is 24 February, so sameMonth is 0 and the month tab expects 1. Run
		// on 20 March, it expects 2.
		int sameMonth = before.get(Calendar.MONTH) == now.get(Calendar.MONTH) ? 1 : 0;
		int sameYear = before.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? 1 : 0;

		final Activity activity = cell(main(), 0);
		assertTrue(activity instanceof HeartRateActivity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add_button).getVisibility());
		// The opening view holds only today's reading.
		waitFor(() -> count(activity) == 1);

		// tap the point of today's reading
		ChartView chart = (ChartView) activity.findViewById(R.id.chartView);
		// Both mappings from reading values to chart pixels are private, hence getDeclaredMethod
		// and setAccessible.
		Method toX = ChartView.class.getDeclaredMethod("toX", float.class);
		Method toY = ChartView.class.getDeclaredMethod("toY", float.class);
		toX.setAccessible(true);
		toY.setAccessible(true);
		float x = (Float) toX.invoke(chart, 8f), y = (Float) toY.invoke(chart, 72f);
		long t = SystemClock.uptimeMillis();
		// The touch lands 3 px right of and 3 px above the point, so the chart must accept a tap
		// near a point, not only exactly on it.
		chart.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 3, y - 3, 0));
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(TimeUtils.fromMilliseconds(today), ((TextView) pop.findViewById(R.id.textView01)).getText().toString());
		assertEquals("72次/分", ((TextView) pop.findViewById(R.id.textView02)).getText().toString());

		int[] tabs = { R.id.date_week, R.id.date_month, R.id.date_year };
		// The week tab expects 1 because the reading seven days back sits outside this week. The
		// month and year tabs add that reading only when it shares the month or year.
		int[] expected = { 1, 1 + sameMonth, 1 + sameYear };
		for (int i = 0; i < 3; i++) {
			activity.findViewById(tabs[i]).performClick();
			// A final copy is needed for the lambda.
			final int n = expected[i];
			waitFor(() -> count(activity) == n);
		}
		// the previous week holds the reading of a week ago
		activity.findViewById(R.id.date_week).performClick();
		// The loop left the year tab selected, so the week view is reselected before stepping
		// back.
		waitFor(() -> count(activity) == 1);
		activity.findViewById(R.id.date_prev).performClick();
		// After "prev" the single point must be the 88 reading, checked through the activity's
		// list rather than only by count.
		waitFor(() -> count(activity) == 1 && ((CheckItem) list(activity).get(0)).getValue1().equals("88"));
	}

	/** The points charted once the request is over (no loading dialog left). */
	private static int count(Activity activity) {
		try {
			// -1 while the loading dialog is set never equals an expected count, so waitFor keeps
			// polling until the request ends.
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
		// The intent asks for user 99999, whom the server does not know, while prefs name 10001.
		Robolectric.buildActivity(HeartRateActivityDeprecated.class, new Intent().putExtra("id", "99999")).setup();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void glucosePressureAndOxygenCellsListTheirReadingsNewestFirstWithTheirLevels() throws Exception {
		long today = TimeUtils.getCurrentDayFristTime(System.currentTimeMillis());
		// Parallel arrays by i: cell 1 lists type 3, cell 2 type 2, and cell 4 type 4.
		int[] cells = { 1, 2, 4 }, types = { 3, 2, 4 };
		String[][] older = { { "5.2", "0" }, { "118", "76" }, { "92", "70" } };
		String[][] newer = { { "12.0", "1" }, { "165", "95" }, { "98", "72" } };
		// Per cell, the level and value text of the newer row and then the older row. For glucose,
		// value2 "1" reads as the after-meal label and "0" as the fasting one.
		String[][] shown = { { "偏高", "餐后2小时：12.0mmol/L", "理想", "空腹：5.2mmol/L" },
				{ "中度", "165mmHg/95mmHg", "理想", "118mmHg/76mmHg" }, { "正常", "98%", "偏低", "92%" } };
		int[][] icons = { { R.drawable.level_high, R.drawable.level_good },
				{ R.drawable.level_middle, R.drawable.level_good }, { R.drawable.level_normal, R.drawable.level_light } };
		for (int i = 0; i < 3; i++) {
			// Older is 00:00 yesterday and newer is 01:00 today, so newest-first puts the newer
			// reading at row 0.
			addCheck("10001", types[i], today - 24 * HOUR, older[i][0], older[i][1]);
			addCheck("10001", types[i], today + HOUR, newer[i][0], newer[i][1]);
		}
		addCheck("20001", 3, today, "6.0", "0");
		// One login serves all three cells; each cell() takes the next intent the grid started.
		MainActivity main = main();
		for (int i = 0; i < 3; i++) {
			Activity activity = cell(main, cells[i]);
			final ListView list = (ListView) activity.findViewById(R.id.listView);
			waitFor(() -> list.getAdapter().getCount() == 2);
			for (int j = 0; j < 2; j++) {
				// A null convertView makes the adapter build a fresh row.
				View row = list.getAdapter().getView(j, null, list);
				assertEquals(shown[i][2 * j], text(row, R.id.textView01));
				assertEquals(shown[i][2 * j + 1], text(row, R.id.textView02));
				assertEquals(TimeUtils.fromMilliseconds(j == 0 ? today + HOUR : today - 24 * HOUR), text(row, R.id.textView03));
				// getCreatedFromResId tells which level drawable the row shows.
				assertEquals(icons[i][j],
						shadowOf(((ImageView) row.findViewById(R.id.imageView01)).getDrawable()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void anEmptyListSaysSoAndShowsAReadingAddedThroughItsAddButton() throws Exception {
		// No oxygen reading is seeded in this test, so the list starts empty.
		final Activity activity = cell(main(), 4);
		final View empty = activity.findViewById(R.id.empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("暂无检测记录", ((TextView) empty).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());

		activity.findViewById(R.id.add_button).performClick();
		// The add button starts its screen for a result, passing the patient id.
		ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AddBloodOxygenActivity.class.getName(), add.intent.getComponent().getClassName());
		assertEquals("10001", add.intent.getStringExtra("id"));
		// The add screen is never run, so the row it would save is added directly before the
		// result is delivered.
		addCheck("10001", 4, TimeUtils.getCurrentDayFristTime(System.currentTimeMillis()), "97", "");
		// RESULT_OK reaches the list screen, which is expected to reload and now show the row.
		shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null);
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> list.getVisibility() == View.VISIBLE && empty.getVisibility() == View.GONE);
		assertEquals("97%", text(list.getAdapter().getView(0, null, list), R.id.textView02));
	}

	@Test
	public void calendarShowsTodaysReadingsOfEveryTypeAndAnotherDaysOnceChosen() throws Exception {
		long today = TimeUtils.getCurrentDayFristTime(System.currentTimeMillis());
		long before = today - 3 * 24 * HOUR;
		// Types 0, 2 and 5 today; glucose (type 3) only on the earlier day; the heart-rate row
		// belongs to the other user.
		addCheck("10001", 0, today + 7 * HOUR, "36.8", "");
		addCheck("10001", 2, today + 8 * HOUR, "120", "80");
		addCheck("10001", 5, today + 9 * HOUR, "65", "172");
		addCheck("10001", 3, before + 8 * HOUR, "5.5", "0");
		addCheck("20001", 1, today + 8 * HOUR, "70", "");
		MainActivity main = main();
		ClientController.getController(main).goSelfCheckCalenderActivity(main, "10001");
		Activity activity = started(main);
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		// Only 10001's three readings of today appear.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Newest first. Time is shown as clock time only, and the weight row shows value1 alone.
		String[][] shown = { { "体重", "09:00:00", "65kg" }, { "血压", "08:00:00", "120mmHg/80mmHg" },
				{ "体温", "07:00:00", "36.8℃" } };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(shown[i][0], text(row, R.id.name));
			assertEquals(shown[i][1], text(row, R.id.time));
			assertEquals(shown[i][2], text(row, R.id.value));
		}

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(before);
		((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("血糖", text(row, R.id.name));
		assertEquals("空腹：5.5mmol/L", text(row, R.id.value));
	}

	private static void input(Activity activity, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_input)).setText(text);
		d.findViewById(R.id.dialog_positive).performClick();
		// Idling the main looper runs posted work, such as toasts and dialog dismissal, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bodyWeightIsRefusedUntilValidThenStoredWithTheHeight() throws Exception {
		prefs("10001", "172");
		final Activity activity = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", "10001")).setup().get();
		// Saving before any weight is entered is refused.
		activity.findViewById(R.id.bottom_button).performClick();
		assertEquals("请先输入体重", ShadowToast.getTextOfLatestToast());
		// Tapping this row opens the input dialog that input() fills.
		activity.findViewById(R.id.layout02).performClick();
		input(activity, "");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		input(activity, "250");
		assertEquals("请输入0~200之间的体重", ShadowToast.getTextOfLatestToast());
		// Non-numeric text gets the same range message as 250.
		input(activity, "abc");
		assertEquals("请输入0~200之间的体重", ShadowToast.getTextOfLatestToast());
		// Every refused value leaves the dialog open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		input(activity, "65.5");
		// A value in range closes the dialog and shows the weight with its unit.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals("65.5kg", ((TextView) activity.findViewById(R.id.textView02)).getText().toString());

		activity.findViewById(R.id.bottom_button).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals("录入成功", ShadowToast.getTextOfLatestToast());
		// No other row is written in this test, so row 0 is the saved one.
		JSONObject row = server.server().table("checks").get(0);
		assertEquals("10001", row.getString("user_id"));
		// Type 5 is body weight, as in the calendar test.
		assertEquals(5, row.getInt("type"));
		assertEquals("65.5", row.getString("value1"));
		// value2 comes from the height stored in preferences, not from the screen.
		assertEquals("172", row.getString("value2"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The finished screen returns the saved reading as a CheckItem under "data".
		CheckItem item = (CheckItem) shadowOf(activity).getResultIntent().getSerializableExtra("data");
		assertEquals("65.5", item.getValue1());
		assertEquals("172", item.getValue2());
	}

	@Test
	public void bodyWeightAsksForTheHeightAndShowsTheServerRefusal() throws Exception {
		prefs("10001", "175.5");
		Activity activity = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", "10001").putExtra("value", "70")).setup().get();
		// The "value" extra pre-fills the weight, so saving can proceed without the dialog.
		assertEquals("70kg", ((TextView) activity.findViewById(R.id.textView02)).getText().toString());
		activity.findViewById(R.id.bottom_button).performClick();
		// With this stored height, saving asks first. Confirming leads to UserInfoActivity, and
		// nothing is written.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, server.server().table("checks").size());

		// A height that saves normally, but for a user the server does not know, so the refusal is
		// shown as a toast.
		prefs("99999", "172");
		activity = Robolectric.buildActivity(AddBodyWeightActivity.class,
				new Intent().putExtra("id", "99999").putExtra("value", "70")).setup().get();
		activity.findViewById(R.id.bottom_button).performClick();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
