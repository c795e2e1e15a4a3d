/*
 * Lists the readings of one picked day: each date the picker reports becomes a request from that
 * day's first to its last moment, passed to CheckListActivity's doRequest.
 */
package com.garrivik.medicalcircle.br.activity;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.DatePicker;

import com.garrivik.adapter.CheckAdapter;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.TimeUtils;

import java.util.Calendar;
import java.util.List;

/**
 * 检测日历: every reading of the user in extra "id" on one day, today when it opens.
 */
public class SelfCheckCalenderActivity extends CheckListActivity implements DatePicker.OnDateChangedListener {

	public SelfCheckCalenderActivity() {
		super(-1, R.layout.activity_self_check_calender);
	}

	@Override
	protected BaseAdapter createAdapter(List<CheckItem> list) {
		return new CheckAdapter(this, list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Calendar c = Calendar.getInstance();
		((DatePicker) findViewById(R.id.datePicker)).init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), this);
		// Called once by hand with today's date so the first list loads before the user picks
		// anything.
		onDateChanged(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// month is zero-based, as both DatePicker and Calendar use it; the time of day stays the
		// current one, and TimeUtils turns it into the day's bounds.
		c.set(year, month, day);
		doRequest(TimeUtils.getCurrentDayFristTime(c.getTimeInMillis()),
				TimeUtils.getCurrentDayLastTime(c.getTimeInMillis()));
	}
}
