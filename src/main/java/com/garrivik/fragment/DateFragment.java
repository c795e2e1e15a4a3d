/*
 * Lets the user pick a day, week, month or year period and step through periods of that kind. One
 * shared date and the selected tab index drive everything. Clicks change them, showDate redraws
 * the tab highlight and the period label, and the listener, when set, hears of each change with
 * the tab index and the new date.
 */
package com.garrivik.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日/周/月/年 选择: 上方四个标签切换统计周期, 下方左右箭头前后翻一个周期, 中间显示当前周期。
 */
public class DateFragment extends Fragment implements View.OnClickListener {

	public interface OnDateSelectChangeListener {
		void onTabChange(int position, Date date);

		void onDateChange(int position, Date date);
	}

	private static final int[] TABS = { R.id.date_day, R.id.date_week, R.id.date_month, R.id.date_year };
	/**
	 * Parallel to TABS: tab i moves date by one unit of FIELDS[i], so index 1 steps a week and
	 * index 3 steps a year.
	 */
	private static final int[] FIELDS = { Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

	private int selectTab = 0;
	private Date date = new Date();
	private OnDateSelectChangeListener listener;
	private View view;
	private TextView dateText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_date, container, false);
		dateText = (TextView) view.findViewById(R.id.date_text);
		for (int id : TABS) {
			view.findViewById(id).setOnClickListener(this);
		}
		view.findViewById(R.id.date_prev).setOnClickListener(this);
		view.findViewById(R.id.date_next).setOnClickListener(this);
		showDate();
		return view;
	}

	public int getSelectTab() {
		return selectTab;
	}

	public Date getDate() {
		return date;
	}

	public void setOnDateSelectChangeListener(OnDateSelectChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.date_prev || v.getId() == R.id.date_next) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Calendar.add clamps the day when needed; in month mode, stepping forward from
			// January 31 gives the last day of February.
			c.add(FIELDS[selectTab], v.getId() == R.id.date_prev ? -1 : 1);
			date = c.getTime();
			showDate();
			if (listener != null) {
				listener.onDateChange(selectTab, date);
			}
			return;
		}
		for (int i = 0; i < TABS.length; i++) {
			// Clicking the tab that is already selected does nothing. Switching tabs keeps date,
			// so only the period shown around it changes.
			if (TABS[i] == v.getId() && i != selectTab) {
				selectTab = i;
				showDate();
				if (listener != null) {
					listener.onTabChange(selectTab, date);
				}
			}
		}
	}

	private void showDate() {
		for (int i = 0; i < TABS.length; i++) {
			view.findViewById(TABS[i]).setSelected(i == selectTab);
		}
		switch (selectTab) {
		case 0:
			dateText.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
			break;
		case 1:
			SimpleDateFormat f = new SimpleDateFormat("MM-dd");
			// Week mode shows the Monday-to-Sunday range that TimeUtils computes from date,
			// without the year.
			dateText.setText(f.format(new Date(TimeUtils.getCurrentMonday(date.getTime()))) + " ~ "
					+ f.format(new Date(TimeUtils.getCurrentSunday(date.getTime()))));
			break;
		case 2:
			dateText.setText(new SimpleDateFormat("yyyy-MM").format(date));
			break;
		default:
			dateText.setText(new SimpleDateFormat("yyyy").format(date));
			break;
		}
	}
}
