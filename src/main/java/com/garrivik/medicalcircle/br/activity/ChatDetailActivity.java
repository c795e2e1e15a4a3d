/*
 * Loads a chat session's members from the server on a worker thread and shows them in a grid; from
 * there the user can remove a member or open contact selection. Every request goes through
 * doRequest, which posts its outcome to myHandler. The handler then refills the list that the
 * PersonAdapter reads, or shows a toast. The isRequesting flag, the 30-second timeout and the
 * worker share state: once the flag is cleared, a late result is dropped. A successful removal
 * comes back as code 1005, which starts a new member load.
 */
package com.garrivik.medicalcircle.br.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.garrivik.adapter.PersonAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天信息: 会话的成员, 末尾是添加和移除两格。点移除格进入移除模式, 此时点成员把他移出群,
 * 返回键退出移除模式。
 */
public class ChatDetailActivity extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * Toasts are shown only while this is true, that is, between onResume and onPause.
	 */
	private boolean isResume = false;
	/**
	 * True while a request is in flight. It blocks grid clicks, and the worker delivers its
	 * message only while it is still set.
	 */
	private boolean isRequesting = false;
	private ClientController controller;
	private Session session;
	private String userId;
	/** 成员, 其后是添加、移除两个占位 */
	private List<Contact> list = new ArrayList<Contact>();
	private PersonAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_detail);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		session = (Session) getIntent().getSerializableExtra("session");
		// The id saved by LoginActivity; it is "" if nobody has logged in.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		findViewById(R.id.back_button).setOnClickListener(this);
		GridView gridView = (GridView) findViewById(R.id.gridView);
		adapter = new PersonAdapter(this, list, session);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A loaded list always ends with the two extra cells, so a size below 2 means
				// nothing has loaded yet.
				if (isRequesting || list.size() < 2) {
					return;
				}
				// With 3 members the size is 5: positions 0 to 2 are members, 3 is add and 4 is
				// remove.
				if (position == list.size() - 1) {
					adapter.setCanRemove(true);
				} else if (position == list.size() - 2) {
					// Only the members are passed, without the two extra cells. They are copied
					// into a new ArrayList because subList is a view on a list that the next load
					// clears.
					controller.goContactSelectActivity(ChatDetailActivity.this,
							new ArrayList<Contact>(list.subList(0, list.size() - 2)), getString(R.string.add_member));
				} else if (adapter.isCanRemove()) {
					// This only fires in remove mode; outside it, a tap on a member does nothing.
					doRequest(list.get(position).getId());
				}
			}
		});
		doRequest(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			onBackPressed();
		}
	}

	/** 移除模式下添加、移除两格不显示: 返回先退出移除模式 */
	@Override
	public void onBackPressed() {
		if (adapter.isCanRemove()) {
			adapter.setCanRemove(false);
		} else {
			super.onBackPressed();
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

	/** targetId 为 null 时加载成员, 否则把该成员移出群 */
	private void doRequest(final String targetId) {
		// Without a network the error goes straight to the handler, and no thread, timeout or flag
		// is set.
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		isRequesting = true;
		// If no answer arrives within 30 seconds, the timeout runnable sends MSG_TIME_OUT; any
		// message the handler gets cancels it.
		myHandler.postDelayed(timeout, 30 * 1000);
		new Thread() {
			public void run() {
				Message msg = new Message();
				// These are the defaults, so a null response ends as this failure text.
				msg.what = Globals.MSG_FAILURE;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					String result = targetId == null ? HttpMessageService.getGroupUser(userId, session.getSid())
							: HttpMessageService.removeUserFromGroup(userId, session.getSid(), targetId);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Code 2 means success; any other code shows the server's desc text.
						if (obj.getInt("code") != 2) {
							msg.obj = obj.getString("desc");
						} else if (targetId != null) {
							// Only groupRemoveToUser 1 counts as a removal; anything else shows
							// the remove_failure text.
							if (obj.getJSONObject("result").getInt("groupRemoveToUser") == 1) {
								msg.what = 1005;
							} else {
								msg.obj = getString(R.string.remove_failure);
							}
						} else {
							List<Contact> members = new ArrayList<Contact>();
							JSONArray array = obj.getJSONObject("result").getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject resObj = array.getJSONObject(i);
								Contact contact = new Contact();
								contact.setId(resObj.getString("user_id"));
								contact.setName(resObj.getString("name"));
								contact.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
								contact.setType(resObj.getInt("type"));
								contact.setAdmin(resObj.getBoolean("isAdmin"));
								members.add(contact);
							}
							// 末尾两格: 添加、移除
							members.add(new Contact());
							// onItemClick depends on these two empty contacts being the last two
							// cells.
							members.add(new Contact());
							msg.obj = members;
							msg.what = Globals.MSG_SUCCESS;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = Globals.MSG_EXCEPTION;
				}
				// If the timeout has already cleared the flag, the result is dropped and never
				// reaches the handler.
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
			// Any outcome, the timeout message included, cancels the pending timeout.
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				// The toast appears only if the request is still open; a reply that already
				// arrived has cleared the flag.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				// The list is refilled in place because the adapter holds this same list object.
				list.clear();
				list.addAll((List<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case Globals.MSG_FAILURE:
				showToast((String) msg.obj);
				break;
			case 1005:
				// The flag is cleared first because the return skips the reset below. If the
				// reload stops for lack of a network, the flag is not left set.
				isRequesting = false;
				doRequest(null);
				return;
			}
			// Reset after every outcome except 1005, so grid taps work again.
			isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// The timeout goes through the handler, so it runs on the same thread as the other
			// outcomes.
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};
}
