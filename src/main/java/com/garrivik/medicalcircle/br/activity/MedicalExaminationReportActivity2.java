/*
 * Loads one examination report for the user saved under "userid" and the exam id in extra "id",
 * then shows it as one ReportFragment per section. getData checks the network, arms a 30-second
 * timeout on myHandler and parses the response on a worker thread, which posts one Message back.
 * handleMessage runs on the main thread: it cancels the timeout, updates the loading row and
 * builds the fragments. The isRequesting flag links the two paths, so whichever of response or
 * timeout is handled first ends the request.
 */
package com.garrivik.medicalcircle.br.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Report;
import com.garrivik.bean.ReportItem;
import com.garrivik.fragment.ReportFragment;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 体检报告: 按 id(体检号 ck_ichid) 取本人的报告, 每一部分一个 ReportFragment, 依次排列。
 */
public class MedicalExaminationReportActivity2 extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * True between onResume and onPause; showToast checks it so no toast appears while the screen
	 * is not in front.
	 */
	private boolean isResume = false;
	/**
	 * Set when a request starts and cleared at the end of handleMessage; the worker sends its
	 * result only while it is still set.
	 */
	private boolean isRequesting = false;
	private String id;
	private String userId;
	private View loadView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_examination_report2);
		CommonApp.getInstance().addActivity(this);
		id = getIntent().getStringExtra("id");
		// With no saved user the empty string is still sent to the service.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		findViewById(R.id.back_button).setOnClickListener(this);
		loadView = findViewById(R.id.loadView);
		foot_more = (TextView) loadView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadView.findViewById(R.id.listview_foot_progress);
		getData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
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

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	private void getData() {
		// With no connection nothing is requested; the handler shows no_connection and marks the
		// loading row failed.
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		isRequesting = true;
		foot_progress.setVisibility(View.VISIBLE);
		myHandler.postDelayed(timeout, 30 * 1000);
		new Thread() {
			public void run() {
				// The message starts as a failure carrying cannot_connection_server, so a null
				// response falls through to that text.
				Message msg = new Message();
				msg.what = Globals.MSG_FAILURE;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					String result = HttpCaseService.getMedicalReport(userId, id);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Only code 2 counts as success; any other code shows the server's desc
						// text.
						if (obj.getInt("code") == 2) {
							List<Report> reports = new ArrayList<Report>();
							JSONArray array = obj.getJSONObject("result").getJSONArray("getMedicalReport");
							for (int i = 0; i < array.length(); i++) {
								JSONObject resObj = array.getJSONObject(i);
								Report report = new Report();
								report.setName(JsonUtils.getJSONString(resObj, "name"));
								report.setSummary(JsonUtils.getJSONString(resObj, "summary"));
								report.setList(new ArrayList<ReportItem>());
								// Items keep the order of each section's "list" array; a missing
								// "list" or "type" throws and ends the whole load as
								// MSG_EXCEPTION.
								JSONArray items = resObj.getJSONArray("list");
								for (int j = 0; j < items.length(); j++) {
									JSONObject itemObj = items.getJSONObject(j);
									ReportItem item = new ReportItem();
									item.setType(itemObj.getInt("type"));
									item.setName(JsonUtils.getJSONString(itemObj, "name"));
									item.setResult(JsonUtils.getJSONString(itemObj, "result"));
									item.setAbnormal(JsonUtils.getJSONString(itemObj, "abnormal"));
									item.setReference(JsonUtils.getJSONString(itemObj, "reference"));
									item.setUnit(JsonUtils.getJSONString(itemObj, "unit"));
									report.getList().add(item);
								}
								reports.add(report);
							}
							msg.obj = reports;
							msg.what = Globals.MSG_SUCCESS;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = Globals.MSG_EXCEPTION;
				}
				// If the timeout was handled first, isRequesting is already false and this late
				// result is dropped.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private final Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);
			// 除成功外都留下加载行并说明加载失败
			foot_progress.setVisibility(View.GONE);
			foot_more.setText(R.string.loading_failue);
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				// The timeout toast shows only if no result has been handled yet.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				loadView.setVisibility(View.GONE);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Sections are added to R.id.layout in array order, so a response with two
				// sections gives two fragments in that order.
				for (Report report : (List<Report>) msg.obj) {
					ft.add(R.id.layout, ReportFragment.newInstance(report));
				}
				// commitAllowingStateLoss lets the fragments be added even if the result arrives
				// after the activity saved its state, where commit would throw.
				ft.commitAllowingStateLoss();
				break;
			case Globals.MSG_FAILURE:
				showToast((String) msg.obj);
				break;
			}
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};
}
