/*
 * Collects an amount, and an optional content text, then creates an order on a background thread
 * and, on success, opens a payment screen with the returned order id. The worker, the 20-second
 * timeout and the no-network branch all report to myHandler as Messages. The handler dismisses the
 * progress dialog, cancels the timeout and either shows a toast or moves on. The isRequesting flag
 * is shared by the worker, the timeout, the dialog's cancel listener and the handler. The worker
 * posts its result only while that flag is true, and the handler clears it after every message.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * 功能说明:评估付款
 */

public class EvaluationPayActivity extends Activity implements View.OnClickListener {

	private EditText et_money,et_content;
	private Button back_button, pay_button;
	private ProgressDialog dialog;
	private ClientController controller;
	/**
	 * userId comes from preferences and ys_id and fc_id from intent extras; money_str and
	 * content_str are captured on the pay click and then read by the worker thread.
	 */
	private String userId, ys_id, fc_id, money_str, content_str;
	private boolean isRequesting = false;// 网络是否请求中

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rebate_payment);
		controller = ClientController.getController(getApplicationContext());
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		userId = sp.getString("userid", "");
		// fc_id may be missing; when it is empty, the content field is hidden and not required.
		ys_id = getIntent().getExtras().getString("msg");
		fc_id=getIntent().getExtras().getString("fc_id");
		initViews();
		setListener();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		pay_button = (Button) findViewById(R.id.pay_button);
		et_money = (EditText) findViewById(R.id.et_money);
		et_content=(EditText)findViewById(R.id.et_content);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		pay_button.setOnClickListener(this);
		et_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The colour changes once the text is non-empty and is not switched back when the
				// text is cleared.
				String condition=s.toString().toUpperCase();
				if(!TextUtils.isEmpty(condition)){
					et_content.setTextColor(getResources().getColor(R.color.drugs_text));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		if(TextUtils.isEmpty(fc_id)){
			et_content.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.pay_button:
			money_str = et_money.getText().toString();
			content_str=et_content.getText().toString();
			if (TextUtils.isEmpty(money_str)) {
				showToast(getResources().getString(R.string.input_money_tip));
				return;
			}
			// Content is required only when fc_id is present, matching the field being hidden
			// otherwise.
			if(!TextUtils.isEmpty(fc_id)&&TextUtils.isEmpty(content_str)){
				showToast(getResources().getString(R.string.input_content_tip));
				return;
			}
			createOrder();
			break;
		}
	}

	/**
	 * 默认的提示对话框
	 * 
	 * @param title
	 *            提示内容
	 */
	private void getDefaultProgressDialog(final String title,
			boolean setCancelable) {
		// Each call replaces the dialog field, and the handler nulls it again after dismissing it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(title);
		dialog.setCancelable(setCancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops the pending timeout and clears the flag, so a late worker
				// result is dropped at the isRequesting check.
				myHandler.removeCallbacks(timeout);
				isRequesting = false;
			}
		});
		dialog.show();

	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void createOrder() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.ordering), false);
			isRequesting = true;
			// If no worker result arrives within 20000 ms, timeout posts MSG_TIME_OUT.
			myHandler.postDelayed(timeout, 20 * 1000);
			new Thread() {
				public void run() {
					super.run();
					// The message starts as a failure with the cannot-connect text, so a null
					// response is reported that way.
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String str = HttpPatientService.addOrder(userId, ys_id,
								content_str, money_str,fc_id);
						if (str != null) {
							JSONObject jo = new JSONObject(str);
							// Success requires code 2 and result.addOrder 1, as in
							// {"code":2,"result":{"addOrder":1,"indent_id":"…"}}, and then
							// indent_id becomes the payload. Any other code shows the server's
							// desc text.
							if (jo.getInt("code") == 2) {
								if (jo.getJSONObject("result").getInt("addOrder") == 1) {
									msg.obj = jo.getJSONObject("result")
											.getString("indent_id");
									msg.what = Globals.MSG_SUCCESS;
								} else {
									msg.obj = getString(R.string.orde_failure);
								}
							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception itself is sent, and the handler appends its message to the
						// toast.
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					if (isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			// This branch never opens a dialog or starts a timeout; the handler only shows the
			// no-connection toast.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Removing the timeout here keeps a stale timeout from firing after a real result.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:// 网络不能连接
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:// 超时
				// After a timeout the flag is cleared below, so the worker's later result is never
				// posted.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case Globals.MSG_EXCEPTION:// 异常
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:// 成功
				System.out.println("MSG_SUCCESS------->");
				// The order id is the indent_id string that the worker placed in obj.
				String order_id = msg.obj.toString();
				controller.goEvaluationPayMentActivity(
						EvaluationPayActivity.this, order_id);
				break;
			case Globals.MSG_FAILURE:// 服务器提示
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			}
			isRequesting = false;
		}
	};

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
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the launched screen finishes this activity, and RESULT_OK is passed up
		// only when received.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
		}
		finish();
	}

}
