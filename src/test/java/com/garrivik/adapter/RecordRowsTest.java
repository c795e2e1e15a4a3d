package com.garrivik.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.CheckItem;
import com.garrivik.bean.Performance;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.AboutActivity;
import com.garrivik.medicalcircle.br.activity.PerformanceDetailActivity;
import com.garrivik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reading and performance rows. */
@RunWith(RobolectricTestRunner.class)
public class RecordRowsTest {

	private final Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

	private static CheckItem item(int type, String v1, String v2, String v3) {
		CheckItem c = new CheckItem();
		c.setType(type);
		c.setDate("2015-03-02 08:30:00");
		c.setValue1(v1);
		c.setValue2(v2);
		c.setValue3(v3);
		return c;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Each row's level name, value text and fourth column. */
	private String[] rows(BaseAdapter adapter) {
		String[] out = new String[adapter.getCount()];
		for (int i = 0; i < out.length; i++) {
			View row = adapter.getView(i, null, null);
			out[i] = text(row, R.id.textView01) + "|" + text(row, R.id.textView02)
					+ (row.findViewById(R.id.textView04) != null ? "|" + text(row, R.id.textView04) : "");
		}
		return out;
	}

	@Test
	public void readingAdaptersShowEachTypesRows() {
		List<CheckItem> mixed = Arrays.asList(item(2, "120", "80", ""), item(3, "5.2", "0", ""), item(3, "9.0", "1", ""),
				item(1, "72", "", ""), item(5, "65.5", "172", ""));
		CheckAdapter check = new CheckAdapter(activity, mixed);
		String[] expected = { "血压|120mmHg/80mmHg", "血糖|空腹：5.2mmol/L", "血糖|餐后2小时：9.0mmol/L", "心率|72次/分", "体重|65.5kg" };
		for (int i = 0; i < expected.length; i++) {
			View row = check.getView(i, null, null);
			assertEquals(expected[i], text(row, R.id.name) + "|" + text(row, R.id.value));
			assertEquals("08:30:00", text(row, R.id.time));
			assertEquals(View.GONE, row.findViewById(R.id.state).getVisibility());
		}

		assertEquals(Arrays.asList("过低|空腹：3.5mmol/L|", "理想|空腹：5.2mmol/L|", "受损|空腹：6.5mmol/L|", "偏高|空腹：7.2mmol/L|",
				"理想|餐后2小时：7.5mmol/L|", "受损|餐后2小时：9.0mmol/L|", "偏高|11.5mmol/L|"),
				Arrays.asList(rows(new CheckBloodGlucoseAdapter(activity, Arrays.asList(item(3, "3.5", "0", ""),
						item(3, "5.2", "0", ""), item(3, "6.5", "0", ""), item(3, "7.2", "0", ""), item(3, "7.5", "1", ""),
						item(3, "9.0", "1", ""), item(3, "11.5", "", ""))))));
		assertEquals(Arrays.asList("异常|85%|", "偏低|92%|76次/分", "正常|98%|"),
				Arrays.asList(rows(new CheckBloodOxygenAdapter(activity, Arrays.asList(item(4, "85", "", ""),
						item(4, "92", "76", ""), item(4, "98", null, ""))))));
		assertEquals(Arrays.asList("过低|85mmHg/55mmHg|", "理想|115mmHg/75mmHg|70次/分", "正常|135mmHg/85mmHg|",
				"轻度|150mmHg/85mmHg|", "中度|150mmHg/105mmHg|", "重度|185mmHg/95mmHg|"),
				Arrays.asList(rows(new CheckBloodPressureAdapter(activity, Arrays.asList(item(2, "85", "55", ""),
						item(2, "115", "75", "70"), item(2, "135", "85", null), item(2, "150", "85", ""),
						item(2, "150", "105", ""), item(2, "185", "95", ""))))));
	}

	@Test
	public void performanceRowsShowTheirDataAndOpenTheDetail() {
		Performance today = new Performance();
		today.setTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
		today.setContent("今天散步30分钟");
		Performance old = new Performance();
		old.setTime("2015-03-05 10:00:00");
		old.setContent("复查血压");
		old.getImgs().add("img/patient.png");
		old.getImgs().add("img/doctor.png");
		PerformanceAdapter adapter = new PerformanceAdapter(activity, new ArrayList<Performance>(Arrays.asList(today, old)));
		ListView parent = new ListView(activity);
		View first = adapter.getView(0, null, parent);
		assertEquals("今天", text(first, R.id.textView03));
		assertEquals(View.GONE, first.findViewById(R.id.imageView01).getVisibility());
		View second = adapter.getView(1, null, parent);
		assertEquals("05", text(second, R.id.textView03));
		assertEquals("3月", text(second, R.id.textView04));
		assertEquals("复查血压", text(second, R.id.textView01));
		assertEquals("共2张图片", text(second, R.id.textView02));
		second.performClick();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(PerformanceDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("复查血压", ((Performance) it.getSerializableExtra("data")).getContent());
	}
}
