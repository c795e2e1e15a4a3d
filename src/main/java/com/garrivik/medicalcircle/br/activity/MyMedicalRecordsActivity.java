/*
 * Shows one user's medical records as a paged, pull-to-refresh list, and opens add and detail
 * screens from it. onCreate reads the owner id from the intent, wires the list and calls getData.
 * getData fetches one page of ROW_COUNT records on a background thread and posts the parsed rows,
 * or an error, to myHandler. The handler runs on the main thread: it appends rows, advances the
 * start/end window, updates the footer and empty view, and clears isRequesting. The scroll and
 * refresh listeners start a new getData only while isRequesting is false, and a 30-second timeout
 * runnable plus the requestNo counter keep late results from being applied.
 */
package com.garrivik.medicalcircle.br.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MedicalRecordAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的病历
 */
public class MyMedicalRecordsActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = "MyMedicalRecordsActivity";
	/**
	 * True only between onResume and onPause; showToast checks it so no toast appears while the
	 * screen is not in front.
	 */
	private boolean isResume = false;
	private Button add_button, back_button;
	private ClientController controller;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Total record count reported by the server on the last successful page; compared with start
	 * to decide whether more pages remain.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * Index window of the next page to fetch; start / ROW_COUNT + 1 is the page number sent, so
	 * start 0 requests page 1 and, after one success, start 10 requests page 2.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	private List<MedicalRecord> list = new ArrayList<MedicalRecord>();
	private MedicalRecordAdapter adapter;
	/**
	 * Set by getData and cleared after every handled message; the scroll and refresh listeners
	 * check it so requests never overlap.
	 */
	private boolean isRequesting = false;
	/**
	 * Incremented per request so a background thread can tell whether its result is still the
	 * latest one.
	 */
	private int requestNo;
	private View empty, time_line;
	/**
	 * Owner of the records shown, taken from the launching intent.
	 */
	private String id;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_medical_records);
		CommonApp.getInstance().addActivity(this);
		id = getIntent().getStringExtra("id");
		controller = ClientController.getController(getApplicationContext());
		// Logged-in user's id, or an empty string when none is stored.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		add_button = (Button) findViewById(R.id.add_button);
		back_button = (Button) findViewById(R.id.back_button);
		time_line = findViewById(R.id.time_line);

		listView = (PullToRefreshListview) findViewById(R.id.listView);

		// Footer row used as a load-more indicator; it is disabled so tapping it does nothing, and
		// its position is what the scroll listener compares with the last visible row.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);

		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);

		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = findViewById(R.id.empty);
		// The add button stays only when viewing the logged-in user's own records; a missing "id"
		// extra never equals userId, so the button is hidden then too.
		if (!userId.equals(id)) {
			add_button.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity; the event is still passed to the superclass.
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
		case R.id.add_button: {
			// Opens the add screen for the logged-in user, not for the id whose records are
			// listed.
			controller.goAddMedicalRecordActivity(this, userId);
		}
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

	private void setListener() {
		add_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning false leaves long presses unconsumed.
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// List positions run one ahead of list indices, so position 1 opens list.get(0);
				// the range check drops position 0 and the footer row after the last record.
				int index = position - 1;
				if (index >= 0 && index < list.size()) {
					// 病例详情
					controller.goMedicalRecordDetailActivity(
							MyMedicalRecordsActivity.this, list.get(index));
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards to the pull-to-refresh widget first so its own scroll handling keeps
				// working.
				listView.onScrollStateChanged(view, scrollState);
				// Loads more only when no request is in flight and the server reported more
				// records than start.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						// The footer being the last visible position means the user reached the
						// bottom; any exception from the lookup counts as not at the end.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
						e.printStackTrace();
					}

					// footer reached: load the next page
					if (scrollEnd) {
						empty.setVisibility(View.GONE);
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull made while a request is running is ignored.
				if (!isRequesting) {
					empty.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils
							.isNetworkConnected(getApplicationContext())) {
						// Clearing the list and resetting start/end to the first page makes the
						// fetch replace the contents instead of appending to them.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		adapter = new MedicalRecordAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Snapshot of the request number, compared by the thread before it posts.
			final int no = ++requestNo;
			// Schedules MSG_TIME_OUT after 30 seconds; handleMessage removes this callback on
			// whichever message arrives first.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				public void run() {
					super.run();
					// Defaults to MSG_FAILURE with a connection message, which is what gets posted
					// when findCase returns null.
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Waits one second before sending the request.
						Thread.sleep(1000);
						String result = HttpCaseService.findCase(id, start
								/ ROW_COUNT + 1 + "", ROW_COUNT + "");

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; any other code posts MSG_FAILURE with
							// the server's desc text.
							if (obj.getInt("code") == 2) {
								// arg1 carries the server total to the handler, which stores it in
								// totalCount.
								msg.arg1 = obj.getJSONObject("result").getInt(
										"total");
								List<MedicalRecord> rows = new ArrayList<MedicalRecord>();
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("caseList");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									MedicalRecord data = new MedicalRecord();
									data.setId(resObj.getString("id"));
									data.setUserId(resObj.getString("user_id"));
									data.setUserName(resObj
											.getString("user_name"));
									data.setUserImg(resObj
											.getString("user_img"));
									data.setWriterId(resObj
											.getString("writer_id"));
									data.setWriterName(resObj
											.getString("writer_name"));
									data.setWriterImg(resObj
											.getString("writer_img"));
									data.setTime(resObj.getString("d_time"));
									data.setContent(resObj.getString("content"));
									// These three fields go through JsonUtils helpers, unlike the
									// getString calls above, which throw JSONException when a key
									// is missing.
									data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
									data.setIdcard(JsonUtils.getJSONString(resObj, "idcard"));
									data.setReportId(JsonUtils.getJSONString(resObj, "ck_ichid"));
									JSONArray filesArray = resObj
											.getJSONObject("casefile")
											.getJSONArray("files");
									for (int j = 0; j < filesArray.length(); j++) {
										JSONObject fileObj = filesArray
												.getJSONObject(j);
										// Files of type 0 are kept as image URLs; every other type
										// becomes an Attachment with a name and size.
										int type = fileObj.getInt("type");
										if (type == 0) {
											data.getImgs().add(
													fileObj.getString("url"));
										}else{
											Attachment attachment = new Attachment();
											attachment.setType(type);
											attachment.setUrl(fileObj.getString("url"));
											attachment.setName(fileObj.getString("file_name"));
											attachment.setSize(fileObj.getLong("size"));
											data.getAttachments().add(attachment);
										}
									}
									rows.add(data);
								}
								msg.obj = rows;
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

					// The handler clears isRequesting after every message, including the 1001
					// timeout. A result that arrives after the timeout has been handled, or after a
					// newer request has started, is therefore not delivered.
					if (isRequesting && no == requestNo) {
						myHandler.sendMessage(msg);
					}

				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message cancels the pending timeout, so a result and a timeout are not both
			// handled.
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still true here for a request that timed out, since it is
				// cleared only after the switch.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// For this case msg.obj holds the exception set in getData's catch block.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				// Appends the page and moves the window forward by ROW_COUNT: start 0, end 9
				// becomes start 10, end 19.
				totalCount = msg.arg1;
				list.addAll((List<MedicalRecord>) msg.obj);
				start = end + 1;
				end = end + ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// With a total of 8, start becomes 10 and the footer is cleared; with a total of
				// 25 it keeps showing loading until a scroll reaches it.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// The empty view replaces the time line only when no records exist at all.
				if (list.size() == 0) {
					time_line.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				} else {
					time_line.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
				}
				break;
			case Globals.MSG_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Cleared after every case, which lets the next scroll or pull start a request.
			isRequesting = false;
		}
	};

	/**
	 * Runs 30 seconds after a request starts unless a message cancels it first.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the add or detail screen returns OK, the list reloads through the widget's
		// clickRefresh.
		switch (requestCode) {

		case ClientController.REQUEST_ADD_RECORD: {
			if (resultCode == RESULT_OK) {
				listView.clickRefresh();
			}

		}
			break;
		case ClientController.REQUEST_DETAIL: {
			if (resultCode == RESULT_OK) {
				listView.clickRefresh();
			}
		}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
