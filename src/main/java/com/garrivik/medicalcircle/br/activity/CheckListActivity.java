/*
 * Base class for screens that list self-check readings. A subclass picks the type and layout,
 * supplies the adapter and may handle the add button. onCreate loads from 0 to the end of today.
 * doRequest shows a progress dialog and fetches on a worker thread, then hands the readings to
 * myHandler, which refills the shared list and switches between the list and the empty view. The
 * range of the last request is kept, so that a RESULT_OK from an add screen reloads exactly that
 * range.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自测读数列表: the readings of the user in extra "id", newest first. A type (as CheckAdapter's
 * arrays order them) lists that type with checkByType; type -1 lists every type with checkByUser.
 */
public abstract class CheckListActivity extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * This index picks the title from the self_check array and is sent to checkByType. A negative
	 * value means all types, with no title, no add button and no load in onCreate.
	 */
	private final int type;
	private final int layout;
	protected ClientController controller;
	protected String targetId;
	private ListView listView;
	private TextView empty;
	private BaseAdapter adapter;
	private List<CheckItem> list = new ArrayList<CheckItem>();
	/**
	 * The range of the last doRequest, reused by onActivityResult to reload after an add.
	 */
	private long begin, end;

	/**
	 * A new dialog for each request; the handler dismisses it and clears the field on any outcome.
	 */
	private ProgressDialog dialog;
	private boolean isRequesting = false;
	private boolean isResume = false;

	protected CheckListActivity(int type, int layout) {
		this.type = type;
		this.layout = layout;
	}

	/**
	 * Called once in onCreate with the list field. The adapter must read that same list, because
	 * the handler refills it in place.
	 */
	protected abstract BaseAdapter createAdapter(List<CheckItem> list);

	/** Opens the matching add screen, which answers under ClientController.REQUEST_ADD_RECORD. */
	protected void goAdd(String targetId) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");

		listView = (ListView) findViewById(R.id.listView);
		empty = (TextView) findViewById(R.id.empty);
		findViewById(R.id.back_button).setOnClickListener(this);
		adapter = createAdapter(list);
		listView.setAdapter(adapter);
		// With a negative type nothing is loaded here, and the list stays empty until something
		// calls doRequest.
		if (type >= 0) {
			((TextView) findViewById(R.id.title)).setText(getResources().getStringArray(R.array.self_check)[type]);
			View add_button = findViewById(R.id.add_button);
			add_button.setOnClickListener(this);
			// Readings are added only for the logged-in user.
			if (!userId.equals(targetId)) {
				add_button.setVisibility(View.GONE);
			}
			// Loads everything from time 0 up to the value TimeUtils.getCurrentDayLastTime gives
			// for the current time.
			doRequest(0, TimeUtils.getCurrentDayLastTime(System.currentTimeMillis()));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first event of a held back key; the event still
		// goes on to super afterwards.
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
			// The base goAdd does nothing, so the button has no effect unless a subclass overrides
			// it.
			goAdd(targetId);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from an add screen reloads, using the range stored in begin and
		// end.
		if (requestCode == ClientController.REQUEST_ADD_RECORD && resultCode == Activity.RESULT_OK) {
			doRequest(begin, end);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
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

	/** Codes: 1000 no network, 1001 timeout, 1002 exception, 1003 the readings (obj), 1004 server text. */
	private final Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every outcome cancels the timeout and closes the dialog before it is handled.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				// Canceling the dialog clears the flag, so a timeout after a cancel shows nothing.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				list.clear();
				list.addAll((List<CheckItem>) msg.obj);
				adapter.notifyDataSetChanged();
				// An empty result hides the list and shows the empty text instead.
				listView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
				empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			case Globals.MSG_FAILURE:
				showToast((String) msg.obj);
				break;
			}
			// Reset after every outcome, so the worker's late messages are dropped from then on.
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};

	/** Loads the readings timed from begin to end (milliseconds). */
	protected void doRequest(final long begin, final long end) {
		// The range is stored before the network check, so a later reload uses it even if this
		// attempt never ran.
		this.begin = begin;
		this.end = end;
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loading));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Backing out of the dialog stops the timeout and clears the flag, so the worker's
				// result is thrown away.
				myHandler.removeCallbacks(timeout);
				isRequesting = false;
			}
		});
		dialog.show();
		isRequesting = true;
		// If no answer arrives within 20 seconds, the timeout sends MSG_TIME_OUT.
		myHandler.postDelayed(timeout, 20 * 1000L);
		new Thread() {
			public void run() {
				Message msg = new Message();
				// These are the defaults, so a null or empty response ends as this failure text.
				msg.what = Globals.MSG_FAILURE;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					String from = TimeUtils.fromMilliseconds(begin), to = TimeUtils.fromMilliseconds(end);
					// A negative type asks for every type. The response array is then read under
					// the "checkByUser" key instead of "checkByType".
					String result = type < 0 ? HttpPatientService.checkByUser(targetId, from, to)
							: HttpPatientService.checkByType(targetId, type, from, to);
					if (!TextUtils.isEmpty(result)) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							JSONArray resArray = obj.getJSONObject("result")
									.getJSONArray(type < 0 ? "checkByUser" : "checkByType");
							List<CheckItem> items = new ArrayList<CheckItem>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								CheckItem item = new CheckItem();
								// In the all-types list each row carries its own type; otherwise
								// every row gets the screen's type.
								item.setType(type < 0 ? resObj.getInt("type") : type);
								item.setDate(resObj.getString("time"));
								item.setValue1(resObj.getString("value1"));
								item.setValue2(JsonUtils.getJSONString(resObj, "value2"));
								item.setValue3(JsonUtils.getJSONString(resObj, "value3"));
								// The server answers oldest first.
								items.add(0, item);
							}
							msg.what = Globals.MSG_SUCCESS;
							msg.obj = items;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = Globals.MSG_EXCEPTION;
					msg.obj = e;
				}
				// If a cancel or timeout has already cleared the flag, the message is dropped.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
}
