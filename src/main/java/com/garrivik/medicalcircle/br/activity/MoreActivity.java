/*
 * A settings screen. It shows the stored head image and sends each row tap to a ClientController
 * navigation call. An update check and a logout both run in background threads through one shared
 * progress dialog, one timeout runnable and one handler. Each request sets isRequesting, arms a
 * 20-second timeout and starts a thread that posts a single Message. myHandler clears the timeout,
 * dismisses the dialog, acts on the message code and resets isRequesting, so a result arriving
 * after a timeout or cancel is never posted. A confirmed logout ends in logout(), which tears down
 * the session and opens the login screen.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.Version;
import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CheckUpdateUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.tencent.tauth.Tencent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 更多页面
 */
public class MoreActivity extends BaseNotifActivity implements View.OnClickListener {
	private static String TAG = "MoreActivity";
	private Button back_button;
	private Button logout_button;
	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	private LinearLayout layout06;
	private LinearLayout layout07;
	private LinearLayout layout08;
	private TextView name;
	private ImageView img;
	/**
	 * These codes share myHandler's switch with the Globals codes, so each must differ from every
	 * Globals code there or the switch will not compile.
	 */
	public final static int MESSAGE_DO_UPDATE = 0;
	public final static int MESSAGE_NOT_UPDATE = 1;
	public final static int MESSAGE_LOGOUT = 2;

	private ClientController controller;
	private ProgressDialog dialog;
	/**
	 * Toggled in onResume and onPause; showToast drops messages while the screen is not in the
	 * foreground.
	 */
	private boolean isResume = false;
	private Handler handler = new Handler();
	private boolean isRequesting = false;// 是否处于请求状态

	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Written by the update-check thread and read on the main thread. doDownload dereferences it,
	 * which only works after a check that returned a version.
	 */
	private Version ver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext()); // ClientController
		// Must run before initViews, because initViews calls dataToView, which passes these
		// options to the image loader.
		initImageLoader();

		initViews();// 初始化
		setListener();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		logout_button = (Button) findViewById(R.id.logout_button);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
		layout06 = (LinearLayout) findViewById(R.id.layout06);
		layout07 = (LinearLayout) findViewById(R.id.layout07);
		layout08 = (LinearLayout) findViewById(R.id.layout08);
		name = (TextView) findViewById(R.id.name);
		img = (ImageView) findViewById(R.id.img);

		dataToView();
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		back_button.setOnClickListener(this);
		logout_button.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout07.setOnClickListener(this);
		layout08.setOnClickListener(this);
	}

	private void dataToView() {
		name.setText(getString(R.string.personal_information));
		
		// With no stored head image the view keeps its layout image; otherwise the stored path is
		// appended to the file server base and loaded with the rounded options.
		String headimg = getSharedPreferences("config", MODE_PRIVATE).getString("headimg", "");
		if (!TextUtils.isEmpty(headimg)) {
			imageLoader.displayImage("http://files.app.example/" + headimg, img, options);
		}
	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 响应点击事件
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			controller.goUserInfoActivity(this);
			break;
		case R.id.layout02:
			// The user id is read at tap time, so it reflects the current login.
			String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
			controller.goHabitsActivity(this,userId);
			break;
		case R.id.layout03:
			controller.goMessageReminderActivity(this);
			break;
		case R.id.layout04:
			controller.goFeedbackActivity(this);
			break;
		case R.id.layout05:
			doCheckUpdate();
			break;
		case R.id.layout06:
			controller.goAboutActivity(this);
			break;
		case R.id.layout07:
			controller.goAgreementActivity(this);
			break;
		case R.id.layout08:
			controller.goOrderListActivity(this);
			break;
		case R.id.logout_button:
			showLogoutDialog();
			break;
		default:
			break;
		}

	}

	private String readAgreement() {
		StringBuilder builer = new StringBuilder();
		try {
			InputStream is = this.getResources().openRawResource(R.raw.service_agreement);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			for (String temp = reader.readLine(); temp != null; temp = reader.readLine()) {
				builer.append(temp);
			}

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return builer.toString();
	}

	private void showLogoutDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(MoreActivity.this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_logout);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// doLogout is posted to the handler, so it runs after the dialog's click
						// callback returns.
						handler.post(new Runnable() {

							@Override
							public void run() {
								doLogout();
							}
						});

					}
				});
		builder.show();
	}

	/**
	 * logout and restart main activity
	 */
	private void logout() {
		// Stops the receive service and finishes every tracked activity, this one included, before
		// starting the login screen. It then removes the stored login keys; commit writes them
		// synchronously.
		controller.stopReceiveService();// 停止消息接收
		CommonApp.getInstance().finishAllActivity();// finish all activities

		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);

		SharedPreferences sharedPref = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.remove("account");
		editor.remove("password");
		editor.remove("userid");
		editor.remove("binded");
		editor.remove("mobile");
		editor.remove("username");
		editor.commit();
		
		// 清除新浪微博的Token信息
		if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
			AccessTokenKeeper.clear(getApplicationContext());
		}
		
		// 注销腾讯登录
		Tencent tencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
		if (tencent.isSessionValid()) {
			tencent.logout(this);
		}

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

	private void showUpdateDialog(String info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(MoreActivity.this);
		builder.setTitle(R.string.version_update);
		if (TextUtils.isEmpty(info)) {
			builder.setMessage(getString(R.string.upgrad_confirm));
		}
		else {
			builder.setMessage(info);
		}
		builder.setNegativeButton(R.string.update_cancel, null);
		builder.setPositiveButton(R.string.update_ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDownload();
					}
				});
		builder.show();
	}

	private void doDownload() {
		Intent intent = new Intent(this, UpdateActivity.class);
		// Assumes ver is non-null. The download URL is the version's server string concatenated
		// with its apk file name.
		intent.putExtra(Globals.EXTRA_IS_FORCE_UPDATE, ver.getForce_update());
		intent.putExtra(Globals.EXTRA_UPDATE_URL, ver.getDownloadServer() + ver.getApkFile());
		intent.putExtra(Globals.EXTRA_UPDATE_VERSION, ver.getVersionName());
		startActivity(intent);
	}
	
 	private void getDefaultProgressDialog(String msg, boolean cancelable) {

		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);// 可以点返回键取消
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops the timeout and marks the request finished. The worker keeps
				// running, but its message is never posted.
				myHandler.removeCallbacks(timeout);
				isRequesting = false;
			}
		});
		dialog.show();

	}

	/**
	 * Returns whether a dialog was open; myHandler calls it on every message and ignores the
	 * result.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	private void doCheckUpdate() {
		if (NetworkUtils.isNetworkConnected(this)) {
			// The update check uses a cancelable dialog, so the back key can abandon it; logout's
			// dialog cannot be cancelled.
			getDefaultProgressDialog(getString(R.string.checking_update), true);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000L);
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Defaults to a failure with the cannot-connect text, which is what a null
					// version from getNewVersion produces.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// 查看是否有新版本
						ver = CheckUpdateUtils.getNewVersion(getApplicationContext(),"http://files.app.example/app_version.json");
						if (ver != null) {
							int currentVersion = CheckUpdateUtils.getVersionCode(getApplicationContext(), Globals.PKG);
							// Compares version codes. For example, installed 12 against server 13
							// gives MESSAGE_DO_UPDATE; equal or higher installed gives
							// MESSAGE_NOT_UPDATE.
							if (currentVersion < ver.getVersionCode() ) {
								msg.what = MESSAGE_DO_UPDATE;
							} else {
								msg.what = MESSAGE_NOT_UPDATE;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Here msg.obj is the exception itself, not a String. The handler casts it
						// for MSG_EXCEPTION, while MSG_FAILURE always carries text or null.
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}

			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private void doLogout() {
		// Non-cancelable, so only the timeout or the worker's message closes it.
		getDefaultProgressDialog(getString(R.string.logouting), false);
		isRequesting = true;
		myHandler.postDelayed(timeout, 20000L);

		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = Globals.MSG_FAILURE;
				// Connectivity is checked inside the thread. Offline, the result is MSG_FAILURE
				// with network_poor, not MSG_NETWORK_ERROR, and the timeout is still armed until
				// the handler clears it.
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
						// For users not bound according to BaiduAccount, no server call is made
						// and MESSAGE_LOGOUT is posted directly.
						if (BaiduAccount.isBindUser(getApplicationContext(),userId)) {
							String json = HttpUserService.logout(userId);
							// A null reply keeps the cannot-connect failure text.
							if (json != null) {
								JSONObject jo = new JSONObject(json);
								int op_code = jo.getInt("code");
								// Code 2 with exitLogin 1 gives MESSAGE_LOGOUT, and any other
								// exitLogin shows logout_failure. Other codes show the server's
								// desc. A missing result or exitLogin key throws and becomes
								// MSG_EXCEPTION.
								if (op_code == 2 ) {
									JSONObject result = jo.getJSONObject("result");
									int exitLogin = result.getInt("exitLogin");
									if (exitLogin == 1) {
										msg.what = MESSAGE_LOGOUT;
									} else {
										msg.obj = getString(R.string.logout_failure);
									}
								} else {
									msg.obj = jo.getString("desc");
								}
							}
						} else {
							msg.what = MESSAGE_LOGOUT;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
				} else {
					msg.obj = getString(R.string.network_poor);
				}
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);// remove timeout whatever
			dismissProgressDialog();

			switch (msg.what) {
			case Globals.MSG_TIME_OUT: // timeout
				// The timeout toast appears only while the request is still marked open.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MESSAGE_NOT_UPDATE:
				toast(getString(R.string.not_update));
				break;
			case MESSAGE_DO_UPDATE:
				// ver is rechecked before use because it is a field the worker thread wrote.
				if (ver != null) {
					showUpdateDialog(ver.getVersiondescribed());
				}
				break;
			case MESSAGE_LOGOUT:
				logout();
				break;
			case Globals.MSG_NETWORK_ERROR: // no connection
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_FAILURE: // error message in msg.obj
				if (msg.obj != null) {
					// A null obj is skipped; otherwise obj is cast to String, which both threads
					// supply for MSG_FAILURE.
					showToast((String) msg.obj);
				}
				break;
			case Globals.MSG_EXCEPTION: // exception in msg.obj
				// The cast holds because both threads put the caught exception in obj for
				// MSG_EXCEPTION.
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			default:
				break;
			}

			// Reset after every message, including ones not tied to a request, so the next request
			// starts from a known state.
			isRequesting = false;// finished request

		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case ClientController.REQUEST_USER_INFO:
			// Only a RESULT_OK for the user-info request code reloads the name and head image;
			// other codes and results change nothing.
			if (resultCode == Activity.RESULT_OK) {
				dataToView();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initImageLoader() {
		// Rounds images with a 48dp radius converted to pixels. ic_personal shows while loading,
		// for an empty URI and on failure, and loaded images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48.0f)))
			.showStubImage(R.drawable.ic_personal)
			.showImageForEmptyUri(R.drawable.ic_personal)
			.showImageOnFail(R.drawable.ic_personal)
			.cacheInMemory()
			.cacheOnDisc()
			.build();
			
		}
	
}
