/*
 * Shows one patient's heart-rate readings as a line chart for a day, week, month or year picked in
 * a date fragment, loading them from the server on a background thread. onCreate sets up the views
 * and chart and requests the selected period. Tab and date changes reshape the x axis, clear the
 * chart and request again. Each request thread fills the shared list from the JSON reply, turns it
 * into chart points in series, then posts a message to defalutHandler, which closes the progress
 * dialog, shows a toast or redraws. requestNo and isRequesting decide whether a thread's result is
 * still wanted.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.fragment.DateFragment;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.chart.ChartSeries;
import com.garrivik.widget.chart.ChartView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartRateActivityDeprecated extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = "HeartRateActivity";
	private ProgressDialog dialog;
	/**
	 * Set true when a request starts; cleared by the handler after any message and by cancelling
	 * the dialog, so a stale result is dropped.
	 */
	private boolean isRequesting;
	/**
	 * Incremented for each request; each thread keeps its own number, so only the newest request
	 * may deliver its result.
	 */
	private int requestNo;

	private ChartView chartView;
	private ChartSeries series;

	private Button back_button;
	private Button add_button;

	/**
	 * One popup at a time; it is kept so that tapping another point dismisses the previous one
	 * first.
	 */
	PopupWindow popupWindow;

	private DateFragment dateFragment;

	/**
	 * True only between onResume and onPause, so showToast stays silent while the screen is in the
	 * background.
	 */
	private boolean isResume = false;
	private String userId;
	private String targetId;
	private ClientController controller;

	/**
	 * Readings from the latest successful reply, in server order; the index passed to series.add
	 * is the position in this list, which the popup uses to look the reading up again.
	 */
	private ArrayList<CheckItem> list = new ArrayList<CheckItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heart_rate_deprecated);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());

		targetId = this.getIntent().getStringExtra("id");
		// Falls back to an empty string, so userId is never null when compared with targetId in
		// initViews.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");

		initViews();
		setListener();
		initChart();

		// initViews must have run first, because dateFragment is looked up there.
		doRequest(dateFragment.getSelectTab(), dateFragment.getDate());
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		add_button = (Button) findViewById(R.id.add_button);
		dateFragment = (DateFragment) getSupportFragmentManager()
				.findFragmentById(R.id.dateFragment);
		chartView = (ChartView) findViewById(R.id.chartView);

		// The add button is shown only when the logged-in user views their own record; a missing
		// id extra makes equals false and hides it.
		if (!userId.equals(targetId)) {
			add_button.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		add_button.setOnClickListener(this);

		dateFragment
				.setOnDateSelectChangeListener(new DateFragment.OnDateSelectChangeListener() {
					@Override
					public void onTabChange(int position, Date date) {
						// Positions 0 to 3 mean day, week, month and year, the same values
						// doRequest and dataConvert take as type.
						switch (position) {
						case 0:
							initDayChart();
							break;
						case 1:
							initWeekChart();
							break;
						case 2:
							initMonthChart();
							break;
						case 3:
							initYearChart();
							break;
						default:
							break;
						}
						// Clearing now removes the old period's points, so they are not drawn
						// against the new axis while the request runs.
						series.clear();
						chartView.invalidate();
						doRequest(position, date);
					}

					@Override
					public void onDateChange(int position, Date date) {
						// Only the week labels depend on the chosen date (they show that week's
						// days), so only the week axis is rebuilt when the date moves.
						if (position == 1) {
							initWeekChart();
						}
						series.clear();
						chartView.invalidate();
						doRequest(position, date);
					}
				});

		chartView.setOnChartItemClickListener(new ChartView.OnChartItemClickListener() {
			@Override
			public void onClick(float x, float y, int series, int index) {
				Log.d(TAG, "---> x=" + x + " y=" + y + " series=" + series
						+ " index=" + index);
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				// Here index is the point's position in the series, which dataConvert makes equal
				// to its position in list.
				View popView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.popview_self_check, null);
				((TextView) popView.findViewById(R.id.textView01)).setText(list
						.get(index).getDate());
				((TextView) popView.findViewById(R.id.textView02)).setText(list
						.get(index).getValue1()
						+ getString(R.string.chi_mei_feng));
				popupWindow = new PopupWindow(popView,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				popupWindow.setFocusable(true);

				// showAsDropDown places the popup below the chart's bottom edge; subtracting
				// (height - y) lifts it to the tapped point and 74dp more puts it above. With a
				// 600px chart tapped at y=200, the offset is -400px minus 74dp.
				popupWindow.showAsDropDown(
						chartView,
						(int) x
								- CommonUtils
										.dp2px(getApplicationContext(), 84),
						-(int) (chartView.getHeight() - y)
								- CommonUtils.dp2px(getApplicationContext(),
										74));
			}
		});
	}

	private void initChart() {
		series = new ChartSeries();
		// ARGB colours: an opaque green line and the same green with 0x30 alpha as the fill.
		chartView.addSeries(series, 0xff3ea83d, 0x303ea83d);
		chartView.setLabelsTextSize(getResources().getDimension(
				R.dimen.dimen_13dp));
		// Coloured y bands split 0 to 200 into below 60, 60 to 100 and 100 to 200, with grid lines
		// every 20.
		chartView.addYLabel(0, 60, 0xffff6d4d, getString(R.string.too_slow));
		chartView.addYLabel(60, 100, 0xff44bd36, getString(R.string.normal));
		chartView.addYLabel(100, 200, 0xfff20a0a, getString(R.string.overspeed));
		chartView.setyGridSpace(20.0f);
		initDayChart();
	}

	private void initDayChart() {
		// Day view: x is hours since midnight, grid every 3 hours, labels every 6.
		chartView.setRange(0, 24, 0, 200);
		chartView.setxGridSpace(3.0f);
		chartView.clearXLabel();
		chartView.addXLabel(0, "00:00");
		chartView.addXLabel(6, "06:00");
		chartView.addXLabel(12, "12:00");
		chartView.addXLabel(18, "18:00");
		chartView.addXLabel(24, "24:00");
	}

	private void initWeekChart() {
		// Labels start at the Monday of the selected date's week; each following label is one day
		// later, placed at day index plus 1.5 and formatted day/month.
		long startTime = TimeUtils.getCurrentMonday(dateFragment.getDate()
				.getTime());

		chartView.setRange(1, 8, 0, 200);
		chartView.setxGridSpace(1.0f);
		chartView.clearXLabel();
		chartView.addXLabel(0 + 1.5f, new SimpleDateFormat("dd/MM")
				.format(new Date(startTime)));
		startTime += 24 * 60 * 60 * 1000;
		chartView.addXLabel(1 + 1.5f, new SimpleDateFormat("dd/MM")
				.format(new Date(startTime)));
		startTime += 24 * 60 * 60 * 1000;
		chartView.addXLabel(2 + 1.5f, new SimpleDateFormat("dd/MM")
				.format(new Date(startTime)));
		startTime += 24 * 60 * 60 * 1000;
		chartView.addXLabel(3 + 1.5f, new SimpleDateFormat("dd/MM")
				.format(new Date(startTime)));
		startTime += 24 * 60 * 60 * 1000;
		chartView.addXLabel(4 + 1.5f, new SimpleDateFormat("dd/MM")
				.format(new Date(startTime)));
		startTime += 24 * 60 * 60 * 1000;
		chartView.addXLabel(5 + 1.5f, new SimpleDateFormat("dd/MM")
				.format(new Date(startTime)));
		startTime += 24 * 60 * 60 * 1000;
		chartView.addXLabel(6 + 1.5f, new SimpleDateFormat("dd/MM")
				.format(new Date(startTime)));
	}

	private void initMonthChart() {
		chartView.setRange(0, 35, 0, 200);
		chartView.setxGridSpace(5.0f);
		chartView.clearXLabel();
		chartView.addXLabel(5, "5");
		chartView.addXLabel(10, "10");
		chartView.addXLabel(15, "15");
		chartView.addXLabel(20, "20");
		chartView.addXLabel(25, "25");
		chartView.addXLabel(30, "30");
	}

	private void initYearChart() {
		// Year view: x runs 1 to 13 because dataConvert uses the month number plus a fraction, so
		// the label for month n sits at n + 0.5.
		chartView.setRange(1, 13, 0, 200);
		chartView.setxGridSpace(1.0f);
		chartView.clearXLabel();
		chartView.addXLabel(0 + 1.5f, "1");
		chartView.addXLabel(1 + 1.5f, "2");
		chartView.addXLabel(2 + 1.5f, "3");
		chartView.addXLabel(3 + 1.5f, "4");
		chartView.addXLabel(4 + 1.5f, "5");
		chartView.addXLabel(5 + 1.5f, "6");
		chartView.addXLabel(6 + 1.5f, "7");
		chartView.addXLabel(7 + 1.5f, "8");
		chartView.addXLabel(8 + 1.5f, "9");
		chartView.addXLabel(9 + 1.5f, "10");
		chartView.addXLabel(10 + 1.5f, "11");
		chartView.addXLabel(11 + 1.5f, "12");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of back finishes the activity; the key is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;

		case R.id.add_button:
			// When that screen returns RESULT_OK under REQUEST_ADD_RECORD, onActivityResult
			// reloads the current period.
			controller.goAddHeartRateActivity(HeartRateActivityDeprecated.this, targetId);
			break;

		default:
			break;
		}
	}

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * A new dialog is made for every request. Cancelling it removes the pending timeout and clears
	 * isRequesting, so the worker's late result is not sent.
	 */
	private void getDefalutProgressDialog(String message, boolean cancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Posted 20 seconds after a request starts; it goes through the same handler, which dismisses
	 * the dialog and shows the timeout text.
	 */
	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			defalutHandler.sendMessage(msg);
		}
	};

	/**
	 * Created on the main thread as a field, so every message is handled there. Each message
	 * removes the timeout, dismisses any dialog, acts on its type, and finally clears
	 * isRequesting.
	 */
	private Handler defalutHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			defalutHandler.removeCallbacks(defalutTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case Globals.MSG_TIME_OUT:
				toast(getString(R.string.connection_timeout));
				break;

			case Globals.MSG_NETWORK_ERROR:
				toast(getString(R.string.no_connection));
				break;

			// The worker thread has already filled series, so success only needs a redraw.
			case Globals.MSG_SUCCESS:
				chartView.invalidate();
				break;

			case Globals.MSG_FAILURE:
				toast((String) msg.obj);
				break;

			default:
				break;
			}
			isRequesting = false;
		}
	};

	private void doRequest(final int type, final Date date) {
		// When offline no dialog or thread is started; the handler just shows the no-connection
		// text.
		if (NetworkUtils.isNetworkConnected(HeartRateActivityDeprecated.this)) {
			getDefalutProgressDialog(getString(R.string.loading), true);
			defalutHandler.postDelayed(defalutTimeout, 20 * 1000);
			isRequesting = true;
			final int no = ++requestNo;
			new Thread() {
				public void run() {
					// The message starts as a failure with the cannot-connect text; it is changed
					// only on success, a server error description or an exception.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = Globals.MSG_FAILURE;
					try {
						Thread.sleep(500);

						long start = 0;
						long end = 0;
						// Turns the chosen period into a time span. For a week this runs from the
						// start of Monday to the end of Sunday of the date's week.
						switch (type) {
						case 0:
							start = TimeUtils.getCurrentDayFristTime(date
									.getTime());
							end = TimeUtils.getCurrentDayLastTime(date
									.getTime());
							break;
						case 1:
							start = TimeUtils.getCurrentDayFristTime(TimeUtils
									.getCurrentMonday(date.getTime()));
							end = TimeUtils.getCurrentDayLastTime(TimeUtils
									.getCurrentSunday(date.getTime()));
							break;
						case 2:
							start = TimeUtils.getCurrentDayFristTime(TimeUtils
									.getCurrentMonthFristDay(date.getTime()));
							end = TimeUtils.getCurrentDayLastTime(TimeUtils
									.getCurrentMonthLastDay(date.getTime()));
							break;
						case 3:
							start = TimeUtils.getCurrentDayFristTime(TimeUtils
									.getCurrentYearFristDay(date.getTime()));
							end = TimeUtils.getCurrentDayLastTime(TimeUtils
									.getCurrentYearLastDay(date.getTime()));
							break;
						default:
							break;
						}

						String result = HttpPatientService.checkByType(
								targetId, 1, TimeUtils.fromMilliseconds(start),
								TimeUtils.fromMilliseconds(end));

						// An empty reply leaves the default failure message in place.
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							// Code 2 counts as success; any other code sends the server's desc
							// text as the failure message.
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("checkByType");
								// list is cleared only on success, so a failed request leaves the
								// previous readings in place.
								list.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									CheckItem item = new CheckItem();
									item.setDate(resObj.getString("time"));
									item.setValue1(resObj.getString("value1"));
									list.add(item);
								}
								// Conversion runs on this worker thread before the success message
								// is sent, so the handler only redraws.
								dataConvert(type, date);
								msg.what = Globals.MSG_SUCCESS;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption)
								+ e.getMessage();
					}
					// Cancel and timeout both clear isRequesting, so a result that arrives after
					// either one, or after a newer request has started, is not delivered.
					if (isRequesting && no == requestNo) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defalutHandler
					.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	/**
	 * Rebuilds series from list using the x scale of the given view. y is value1 parsed as a
	 * float; a value that does not parse throws, and doRequest's catch turns that into a failure
	 * message.
	 */
	private void dataConvert(int type, Date date) {
		series.clear();
		switch (type) {
		case 0:
			float x1 = 0;
			float y1 = 0;
			// Day view: x is hours since that day's midnight. A reading at 14:30 gives x = 14.5.
			long base1 = TimeUtils.getCurrentDayFristTime(date.getTime());
			for (int i = 0; i < list.size(); i++) {
				x1 = (TimeUtils.toMilliseconds(list.get(i).getDate()) - base1)
						/ (60 * 60 * 1000f);
				y1 = Float.parseFloat(list.get(i).getValue1());
				series.add(x1, y1, i);
			}
			break;
		case 1:
			float x2 = 0;
			float y2 = 0;
			// Week view: x is days since Monday midnight plus 1. Wednesday at 12:00 gives 2.5 + 1
			// = 3.5.
			long base2 = TimeUtils.getCurrentDayFristTime(TimeUtils
					.getCurrentMonday(date.getTime()));
			for (int i = 0; i < list.size(); i++) {
				x2 = (TimeUtils.toMilliseconds(list.get(i).getDate()) - base2)
						/ (24 * 60 * 60 * 1000f) + 1;
				y2 = Float.parseFloat(list.get(i).getValue1());
				series.add(x2, y2, i);
			}
			break;
		case 2:
			float x3 = 0;
			float y3 = 0;
			// Month view: x is days since the start of the first of the month. The 10th at 06:00
			// gives 9.25.
			long base3 = TimeUtils.getCurrentDayFristTime(TimeUtils
					.getCurrentMonthFristDay(date.getTime()));
			for (int i = 0; i < list.size(); i++) {
				x3 = (TimeUtils.toMilliseconds(list.get(i).getDate()) - base3)
						/ (24 * 60 * 60 * 1000f);
				y3 = Float.parseFloat(list.get(i).getValue1());
				series.add(x3, y3, i);
			}
			break;
		case 3:
			float x4 = 0;
			float y4 = 0;
			for (int i = 0; i < list.size(); i++) {
				// month plus the fraction of the month given by day and time of day (UTC+8)
				int month = Integer.parseInt(list.get(i).getDate()
						.substring(5, 7));
				// The substrings assume the stored time text has the month at characters 5 to 6
				// and the day at 8 to 9.
				int day = Integer
						.parseInt(list.get(i).getDate().substring(8, 10));
				long time = (TimeUtils.toMilliseconds(list.get(i).getDate()) + (8 * 60 * 60 * 1000))
						% (24 * 60 * 60 * 1000);
				// Example: month 3, day 16, 12:00 gives x = 3 + (16 + 0.5) / 31 ≈ 3.53.
				x4 = month + (day + time / (24 * 60 * 60 * 1000f)) / 31f;
				y4 = Float.parseFloat(list.get(i).getValue1());
				series.add(x4, y4, i);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A record added successfully on the add screen reloads the period and date now selected
		// in the fragment.
		switch (requestCode) {
		case ClientController.REQUEST_ADD_RECORD:
			if (resultCode == Activity.RESULT_OK) {
				doRequest(dateFragment.getSelectTab(), dateFragment.getDate());
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
