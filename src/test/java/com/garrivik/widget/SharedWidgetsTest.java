package com.garrivik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.AboutActivity;

@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

	private final Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

	private void pull(ListView list, int distance) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullingRefreshesAndCompletingHidesTheHeader() {
		PullToRefreshListview list = new PullToRefreshListview(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "甲", "乙" }));
		final int[] refreshed = { 0 };
		list.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshed[0]++;
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		View head = list.getChildAt(0);
		TextView tips = (TextView) head.findViewById(R.id.head_tipsTextView);
		int hidden = head.getPaddingTop();
		assertTrue(hidden < 0);

		pull(list, 20);
		assertEquals(0, refreshed[0]);
		assertEquals(hidden, head.getPaddingTop());

		pull(list, 3 * (-hidden) + 60);
		assertEquals(1, refreshed[0]);
		assertEquals(0, head.getPaddingTop());
		assertEquals(activity.getString(R.string.ptr_refreshing), tips.getText().toString());
		// no second refresh while one runs
		pull(list, 3 * (-hidden) + 60);
		assertEquals(1, refreshed[0]);

		list.onRefreshComplete("最后更新：12:00");
		assertEquals(hidden, head.getPaddingTop());
		assertEquals(activity.getString(R.string.ptr_pull_to_refresh), tips.getText().toString());
		assertEquals("最后更新：12:00", ((TextView) head.findViewById(R.id.head_lastUpdatedTextView)).getText().toString());

		// the screens' rows start at position 1; the header takes no clicks
		assertEquals("甲", list.getItemAtPosition(1));
		assertFalse(list.getAdapter().isEnabled(0));
	}

	@Test
	public void dialogsShowTheirTextsAndReportTheChoice() {
		final List<Integer> clicks = new ArrayList<Integer>();
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_resend);
		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(which);
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancel), null);
		builder.show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("提示", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		assertEquals(activity.getString(R.string.determine_resend), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		assertEquals("确定", ((TextView) dialog.findViewById(R.id.dialog_positive)).getText().toString());
		dialog.findViewById(R.id.dialog_positive).performClick();
		assertEquals(1, clicks.size());
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
		assertFalse(dialog.isShowing());

		builder.show();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_negative).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, clicks.size());

		ListDialog.Builder list = new ListDialog.Builder(activity);
		list.setTitle(R.string.tip);
		for (String item : new String[] { "内科", "外科", "儿科" }) {
			list.addItem(item);
		}
		list.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				clicks.add(which);
			}
		});
		list.show();
		dialog = ShadowDialog.getLatestDialog();
		ListView items = (ListView) dialog.findViewById(R.id.dialog_list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("外科", ((TextView) items.getChildAt(1)).getText().toString());
		items.performItemClick(items.getChildAt(2), 2, 2);
		assertEquals(2, (int) clicks.get(1));
		assertFalse(dialog.isShowing());
	}
}
