/*
 * Lets a patient type a consultation text for one doctor and asks the server to create a VIP group
 * with that doctor. On success it stores the text as the first outgoing message of that group's
 * session, sends it, and opens the chat screen. The send button runs addData, which starts a
 * 30-second timeout and a worker thread; the thread posts at most one result message to myHandler,
 * which runs on the thread that created the activity. isRequesting and the group_* fields are
 * shared between the worker and the handler: the worker fills the group fields before posting
 * SUCCEED, and the handler clears isRequesting after every message, so a late worker result is
 * dropped.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * 病人咨询界面
 * 
 */
public class ConsultNewActivity extends Activity implements View.OnClickListener {

	// 连接是否在请求中
	private boolean isRequesting = false;

	// 无网络连接错误码
	private static final int ERR_NO_CONNECTION = 1000;
	// 连接超时错误码
	private static final int ERR_CONNECTION_TIMEOUT = 1001;
	// 连接异常错误码
	private static final int ERR_EXCEPTION = 1002;
	// 连接成功
	private static final int SUCCEED = 1003;
	// 连接失败
	private static final int FAILURE = 1004;

	private String userId;
	private ClientController controller;
	private Button back_button;
	private Button sub_button;
	private EditText editText;
	private String doctor_id;
	private ProgressDialog dialog;
	private String group_id;
	private String group_name;
	private String group_img;
	/**
	 * Overwritten with the server's group type on success and copied onto the session in the
	 * handler.
	 */
	private int group_type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_new);

		controller = ClientController.getController(getApplicationContext());

		// Falls back to an empty string when the config preferences hold no user id; it is sent to
		// the server as is.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString(
				"userid", "");

		// Null when the activity was started by an intent without the doctor_id extra.
		doctor_id = getIntent().getStringExtra("doctor_id");

		initViews();
		setListener();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		sub_button = (Button) findViewById(R.id.sub_button);

		editText = (EditText) findViewById(R.id.ed_content);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		sub_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.sub_button:
			// Trimmed only for the emptiness check: whitespace-only input is rejected, but the
			// handler later re-reads the untrimmed editor text as the message body.
			String content = editText.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				showToast(getResources().getString(R.string.content_null));
			} else {
				addData(content);
			}
			break;

		default:
			break;
		}
	}

	private void addData(final String content) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// Set before the thread starts so that the thread's result gets posted; the handler
			// resets it after any message, so a result arriving after the timeout message is
			// discarded.
			isRequesting = true;
			// Posts ERR_CONNECTION_TIMEOUT after 30 s unless the handler removes it first when the
			// worker's result arrives.
			myHandler.postDelayed(timeout, 30 * 1000);

			getDefaultProgressDialog(getResources().getString(R.string.sending));

			new Thread() {

				@Override
				public void run() {
					super.run();
					// Defaults to FAILURE with the generic server message, which is what the
					// handler shows when result is null.
					Message msg = new Message();
					msg.what = FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpMessageService.createVIPGroup2(
								userId, doctor_id);

						if (result != null) {
							JSONObject obj = new JSONObject(result);

							int code = obj.getInt("code");
							// Code 2 is treated as success; any other code keeps FAILURE and shows
							// the server's desc text instead.
							if (code == 2) {
								JSONObject resObj = obj.getJSONObject("result");

								int flag = resObj.getInt("createVIPGroup");

								// Only createVIPGroup == 1 carries a group; any other flag reports
								// send_failure.
								if (flag == 1) {
									JSONObject groupObj = resObj
											.getJSONObject("group");
									// These fields are written on the worker thread and read by
									// the handler's SUCCEED branch after the message is delivered.
									group_type = groupObj.getInt("type");
									group_id = groupObj.getString("group_id");
									group_name = groupObj
											.getString("group_name");
									group_img = JsonUtils.getJSONString(
											groupObj, "img_url");

									msg.what = SUCCEED;
								} else {
									msg.obj = getString(R.string.send_failure);
									msg.what = FAILURE;
								}

							} else {
								msg.obj = obj.getString("desc");
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						// Covers JSON parsing errors as well as request failures; the handler
						// casts obj back to Exception to read its message.
						msg.obj = e;
						msg.what = ERR_EXCEPTION;
					}

					if (isRequesting) {
						myHandler.sendMessage(msg);
					}

				};

			}.start();

		} else {
			// Posted without starting a thread or timeout, so only the no-connection toast
			// follows.
			myHandler.sendEmptyMessage(ERR_NO_CONNECTION);
		}
	}

	private void showToast(final String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 获取普通样式的对话框
	 * 
	 */
	private void getDefaultProgressDialog(final String msg) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog, for example with the back key, removes only the pending timeout;
		// the worker keeps running and, since isRequesting is still true, its result is still
		// handled.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * 连接超时线程
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = ERR_CONNECTION_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 消息处理类
	 */
	private final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 移除网络超时
			myHandler.removeCallbacks(timeout);

			// Dismissed and dropped for every message type, including the timeout.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			switch (msg.what) {
			// 网络错误
			case ERR_NO_CONNECTION:
				showToast(getString(R.string.no_connection));
				break;
			// 连接超时
			case ERR_CONNECTION_TIMEOUT:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			// 连接异常
			case ERR_EXCEPTION:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case SUCCEED:

				String userName = getSharedPreferences("config", MODE_PRIVATE)
						.getString("nickname", "");
				String headImg = getSharedPreferences("config", MODE_PRIVATE)
						.getString("headimg", "");

				String content = editText.getText().toString();

				MessageDB messageDB = new MessageDB(getApplicationContext());
				SessionDB sessionDB = new SessionDB(getApplicationContext());
				int types = 3;
				// Reuses the stored session for this user and group so that its unread count is
				// kept; a new session starts at zero unread.
				Session recent = sessionDB.get(userId, group_id, types);
				if (recent == null) {
					recent = new Session();
					recent.setUid(userId);
					recent.setSid(group_id);
					recent.setUnread(0);
				}
				recent.setName(group_name);
				recent.setImg(group_img);
				// The lookup above uses type 3, while the saved session takes the type returned by
				// the server.
				recent.setType(group_type);

				MsgItem messageItem = new MsgItem();
				messageItem.setUid(recent.getUid());
				messageItem.setSid(recent.getSid());
				messageItem.setType(1);
				messageItem.setTime(System.currentTimeMillis());
				messageItem.setIncome(false);
				messageItem.setMid(ChatUtils.getMessageId());
				messageItem.setState(1);
				messageItem.setSender(userId);
				messageItem.setName(userName);
				messageItem.setImg(headImg);
				messageItem.setMsg(content);

				// Order: store the message, copy its text and time onto the session and save it,
				// then hand both to sendMessage and open the chat with the same session object.
				messageDB.insert(messageItem);

				recent.setMsg(messageItem.getMsg());
				recent.setTime(System.currentTimeMillis());

				sessionDB.save(recent);

				HttpMessageService.sendMessage(getApplicationContext(), recent,
						messageItem);

				ClientController.getController(getApplicationContext())
						.goChatActivity(ConsultNewActivity.this, recent);

				// Removes this form so that it is not left under the chat screen.
				finish();

				break;
			case FAILURE:

				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;

			default:
				break;
			}

			// Cleared after every message, so a worker result that arrives later is not posted.
			isRequesting = false;
		}
	};

	/**
	 * 监听按钮事件
	 * 
	 * @param keyCode
	 *            按键代码
	 * @param event
	 *            按键的事件
	 * @return 这里是否重载按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 点击返回按钮
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// Finishes on the first back press and still passes the event on to default handling.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Launcher that supplies the doctor_id extra read in onCreate.
	 */
	public static void jump(Activity context, String doctor_id) {
		Intent it = new Intent(context, ConsultNewActivity.class);
		it.putExtra("doctor_id", doctor_id);
		context.startActivity(it);
	}
}
