package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.garrivik.bean.ConsultItem;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

/**
 * Screen for submitting a new consult text for the case passed in the intent extras.
 */
public class MedicalCenterNewActivity extends Activity implements View.OnClickListener {
	private ClientController controller;
	private String userId;
	
	private Button back_button;
	private Button sub_button;
	private EditText editText;
	private ProgressDialog dialog;
	
	private String case_id;
	private int case_type;
	private String hospital;
	private String doctor;
	
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_center_new);
		controller = ClientController.getController(getApplicationContext());
		userId=getSharedPreferences("config", Context.MODE_PRIVATE).getString(
				"userid", "");
		case_id=getIntent().getStringExtra("id");
		// The case type defaults to 1 when the extra is missing.
		case_type=getIntent().getIntExtra("type", 1);
		hospital=getIntent().getStringExtra("hospital");
		doctor=getIntent().getStringExtra("doctor");
		initViews();
		setListener();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		sub_button = (Button) findViewById(R.id.sub_button);
		editText = (EditText) findViewById(R.id.ed_content);
	}
	
	private void setListener(){
		back_button.setOnClickListener(this);
		sub_button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			finish();
			break;
		case R.id.sub_button:
			// The text is trimmed. A blank entry shows a toast and nothing is sent.
			String content=editText.getText().toString().trim();
			if(TextUtils.isEmpty(content)){
				showToast(getResources().getString(R.string.content_null));
			}else{
				addData(content);
			}
			break;
		}
	}
	
	private void addData(final String content){
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// If no result arrives within 30 s, the handler gets TIMEOUT, which dismisses the
			// dialog.
			myHandler.postDelayed(timeout, 30000);
			getDefaultProgressDialog(getResources().getString(R.string.subing));
			new Thread(){
				public void run() {
					super.run();
					Message msg=new Message();
					msg.what=FAILURE;
					// The default result is FAILURE with a "cannot connect" text, used when the
					// service returns null.
					msg.obj=getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String data=HttpCaseService.addMEC(userId, case_id, case_type, content, hospital, doctor);
						if(data!=null){
							JSONObject obj=new JSONObject(data);
							if(obj.getInt("code")==2){
								// Only addMEC == 1 counts as added. Anything else shows
								// sub_failure.
								int addMEC=obj.getJSONObject("result").getInt("addMEC");
								if(addMEC==1){
									// Stores the new consult locally with type 1 and unread 0, the
									// same type the list screen uses for its unread counts.
									ConsultDB consultDB=new ConsultDB(getApplicationContext());
									String id=obj.getJSONObject("result").getString("sec_id");
									ConsultItem item=new ConsultItem();
									item.setId(id);
									item.setUid(userId);
									item.setTime(System.currentTimeMillis());
									item.setRecent(content);
									item.setType(1);
									item.setUnread(0);
									consultDB.insert(item);
									msg.what=SUCCESS;
								}else{
									msg.obj=getString(R.string.sub_failure);
									msg.what=FAILURE;
								}
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=EXCEPTION;
					}
					// A result that arrives after the timeout has been handled is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(NO_CONNECTION);
		}
	}
	
	/**
	 * 显示Toast提示
	 * @param text
	 */
	private void showToast(String text){
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	
	private final int FAILURE=1004;
	private final int NO_CONNECTION=1000;
	private final int TIMEOUT=1001;
	private final int EXCEPTION=1002;
	private final int SUCCESS=1003;

	/**
	 * 请求超时
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 处理异常与超时
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			// dialog is set to null so a later message does not dismiss it again.
			if(dialog!=null){
				dialog.dismiss();
				dialog=null;
			}
			switch (msg.what) {
			case NO_CONNECTION:
				showToast(getString(R.string.no_connection));
				break;
			case SUCCESS:
				showToast(getString(R.string.sub_success));
				// On success the list screen is opened and this screen closes.
				MedicalCenterActivity.jumpActivityFrom(MedicalCenterNewActivity.this);
				finish();
				break;
			case EXCEPTION:
				showToast(getString(R.string.contection_excption)+ ((Exception) msg.obj).getMessage());
				break;
			case TIMEOUT:
				if(isRequesting){
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case FAILURE:
				if(msg.obj!=null){
					showToast((String)msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};
	
	private void getDefaultProgressDialog(String msg){
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog only removes the timeout. isRequesting stays true, so the worker
		// thread's result is still delivered.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 跳转
	 * @param activity
	 */
	public static void jumpActivityFrom(Activity activity,String id,int type,String hospital,String doctor){
		Intent it = new Intent(activity, MedicalCenterNewActivity.class);
		it.putExtra("id", id);
		it.putExtra("type", type);
		it.putExtra("hospital", hospital);
		it.putExtra("doctor", doctor);
		activity.startActivity(it);
	}
}
