/*
 * Builds the "more" settings screen, where each row and the logout button lead to a
 * ClientController screen, a version check or a logout flow. The version check and the logout both
 * show a progress dialog, set isRequesting and arm a 20-second timeout on myHandler. Each then
 * runs its network work on a background thread, which posts one result Message back to myHandler.
 * myHandler is the one place that cancels the timeout, dismisses the dialog, acts on the result
 * and clears isRequesting, so whichever arrives first, the result or the timeout, ends the
 * request. A confirmed logout clears stored account keys and third-party sessions and reopens the
 * login screen.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.Version;
import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.LoginActivity;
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

public class MoreFragment extends Fragment implements View.OnClickListener {
	
	private static String TAG = "MoreActivity";

	/**
	 * These codes and the Globals.MSG_* codes are case labels of the same switch in myHandler, so
	 * their values must stay distinct or the switch will not compile.
	 */
	public final static int MESSAGE_DO_UPDATE =0;
	public final static int MESSAGE_NOT_UPDATE = 1;
	public final static int MESSAGE_LOGOUT = 2;

	private LinearLayout layout01,layout02,layout03,layout04,layout05,layout06,layout07,layout08,layout09,layout10;
	private Button logout_button;

	private Context mContext;
	private ProgressDialog dialog;
	/**
	 * Set and cleared by onResume and onPause; showToast drops any text while it is false.
	 */
	private boolean isResume = false;
	/**
	 * Used only to defer doLogout out of the logout dialog's click callback.
	 */
	private Handler handler = new Handler();
	/**
	 * Set when a request starts and cleared by myHandler or by cancelling the dialog. Background
	 * threads send their result only while it is still true, so a result that comes after a
	 * timeout or a cancel is dropped.
	 */
	private boolean isRequesting = false;

	/**
	 * Written by the update-check thread, then read on the main thread by myHandler and
	 * doDownload.
	 */
	private Version ver = null;
	private TextView name;
	private ImageView img;
	private ClientController controller;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=getActivity();
		controller=ClientController.getController(mContext);
		imageLoader=ImageLoader.getInstance();
		// The image options are built here, so they exist before onCreateView calls dataToView.
		initImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		logout_button = (Button) view.findViewById(R.id.logout_button);
		layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		layout02 = (LinearLayout) view.findViewById(R.id.layout02);
		layout03 = (LinearLayout) view.findViewById(R.id.layout03);
		layout04 = (LinearLayout) view.findViewById(R.id.layout04);
		layout05 = (LinearLayout) view.findViewById(R.id.layout05);
		layout06 = (LinearLayout) view.findViewById(R.id.layout06);
		layout07 = (LinearLayout) view.findViewById(R.id.layout07);
		layout08 = (LinearLayout) view.findViewById(R.id.layout08);
		layout09 = (LinearLayout) view.findViewById(R.id.layout09);
		layout10 = (LinearLayout) view.findViewById(R.id.layout10);
		name = (TextView) view.findViewById(R.id.name);
		img = (ImageView) view.findViewById(R.id.img);
		// Needs the name and img views found above, so it must run after the findViewById calls.
		dataToView();
		setListener();
		return view;

	}

	private void setListener() {
		logout_button.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout07.setOnClickListener(this);
		layout08.setOnClickListener(this);
		layout09.setOnClickListener(this);
		layout10.setOnClickListener(this);
	}

	/**
	 * Reads "headimg" from the "config" preferences. For example, "a.jpg" is loaded from
	 * Globals.FILE_URL + "a.jpg". An empty value skips loading, so the view keeps whatever image
	 * the layout gives it. onActivityResult calls this again to refresh the header.
	 */
	private void dataToView(){
		name.setText(getString(R.string.personal_information));
		String headimg = mContext.getSharedPreferences("config", Activity.MODE_PRIVATE).getString("headimg", "");
		if (!TextUtils.isEmpty(headimg)) {
			imageLoader.displayImage(Globals.FILE_URL+headimg, img, options);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.layout01:
				controller.goUserInfoActivity(getActivity());
				break;
			case R.id.layout02:
				// The id is read at click time and is an empty string if none is stored.
				String userid = mContext.getSharedPreferences("config", Activity.MODE_PRIVATE).getString("userid", "");
				controller.goHabitsActivity(getActivity(),userid);
				break;
			case R.id.layout03:
				controller.goMessageReminderActivity(getActivity());
				break;
			case R.id.layout04:
				controller.goFeedbackActivity(getActivity());
				break;
			case R.id.layout05:
				doCheckUpdate();
				break;
			case R.id.layout06:
				controller.goAboutActivity(getActivity());
				break;
			case R.id.layout07:
				controller.goAgreementActivity(getActivity());
				break;
			case R.id.layout08:
				controller.goOrderListActivity(getActivity());
				break;
			case R.id.layout09:
				controller.goContactActivity(getActivity());
				break;
			case R.id.layout10:
				controller.goTransferActivity(getActivity());
				break;
			case R.id.logout_button:
				showLogoutDialog();
				break;
			default:
				break;

		}

	}


	/**
	 * Joins the raw resource's lines with no separator, so line breaks are lost. If the resource
	 * is missing or a read fails, it returns whatever was read so far, which may be empty.
	 */
	private String readAgreement() {
		StringBuilder builer = new StringBuilder();
		try {
			InputStream is = getResources().openRawResource(R.raw.service_agreement);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String temp;
			while((temp=reader.readLine())!=null) {
				builer.append(temp);
			}
		} catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		}
		return builer.toString();
	}


	private void showLogoutDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_logout);
		// A null listener means Cancel only closes the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
								int which) {
				// Posting defers doLogout to a later turn of the main loop instead of running it
				// inside the click callback.
				handler.post(new Runnable(){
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
	 * Local cleanup only: Baidu push, the receive service, open activities, then the login screen,
	 * then the stored account keys. Other "config" keys, such as headimg, are kept.
	 */
	private void logout(){
		//关闭百度推送
		BaiduAccount.logout(getActivity());
		//停止接收服务
		controller.stopReceiveService();
		//结束所有Activity
		CommonApp.getInstance().finishAllActivity();
		Intent intent01=new Intent(getActivity(),LoginActivity.class);
		startActivity(intent01);
		SharedPreferences sharedPref = mContext.getSharedPreferences("config", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("account");
		editor.remove("password");
		editor.remove("userid");
		editor.remove("binded");
		editor.remove("mobile");
		editor.remove("username");
		// commit writes synchronously, so the keys are gone before the third-party sessions are
		// checked.
		editor.commit();
		// The Weibo token is cleared only when its session is still valid.
		if (AccessTokenKeeper.readAccessToken(getActivity()).isSessionValid()) {
			AccessTokenKeeper.clear(getActivity());
		}
		Tencent mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", getActivity());
		//可以通过 isSessionValid()接口判断当前是否已经登录。
		if (mTencent.isSessionValid()) {
			mTencent.logout(getActivity());
		}

	}

	private void showToast(String text){
		if(isResume){
			Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * An empty or null description falls back to the generic upgrade-confirm text.
	 */
	private void showUpdateDialog(String info){
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.version_update);
		if(TextUtils.isEmpty(info)){
			builder.setMessage(getString(R.string.upgrad_confirm));
		}else{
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

	/**
	 * Relies on ver being set, which myHandler checks before it shows the update dialog.
	 */
	private void doDownload(){
		Intent intent = new Intent(getActivity(), UpdateActivity.class);
		intent.putExtra(Globals.EXTRA_IS_FORCE_UPDATE, ver.getForce_update());
		// The download URL is the server string and the apk file name joined directly, with
		// nothing added between them.
		intent.putExtra(Globals.EXTRA_UPDATE_URL, ver.getDownloadServer()+ver.getApkFile());
		intent.putExtra(Globals.EXTRA_UPDATE_VERSION, ver.getVersionName());
		startActivity(intent);
	}

	/**
	 * Replaces the dialog field with a new dialog. It can be cancelled with back only when cancel
	 * is true: the update check passes true and the logout passes false. Cancelling removes the
	 * pending timeout and clears isRequesting, so the thread's later result is discarded.
	 */
	private void getDefaultProgressDialog(String message, boolean cancel) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was showing. Nulling the field makes a second call do nothing and
	 * return false.
	 */
	private boolean dismissProgressDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	private void doCheckUpdate(){
		// With no network, only MSG_NETWORK_ERROR is sent, and no dialog or timeout is set up.
		if(NetworkUtils.isNetworkConnected(getActivity())){
			getDefaultProgressDialog(getString(R.string.checking_update),true);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20 * 1000);
			new Thread(){
				public void run() {
					super.run();
					// The message starts as a failure carrying the cannot-connect text. It stays
					// that way if getNewVersion returns null.
					Message msg = new Message();
					// 1004: show msg.obj as a toast
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						ver = CheckUpdateUtils.getNewVersion(mContext,"http://files.medapp.example/app_jk_version.json");
						if(ver != null){
							int oldVersion = CheckUpdateUtils.getVersionCode(mContext,Globals.PKG);
							// For example, installed 12 and remote 13 gives MESSAGE_DO_UPDATE,
							// while remote 12 or lower gives MESSAGE_NOT_UPDATE.
							if(oldVersion < ver.getVersionCode()){
								msg.what = MESSAGE_DO_UPDATE;
							}else{
								msg.what = MESSAGE_NOT_UPDATE;
							}
						}
					} catch (final Exception e) {
						e.printStackTrace();
						msg.obj = e;
						// 1002: connection exception
						msg.what = Globals.MSG_EXCEPTION;
					}
					// False here means the timeout already fired or the dialog was cancelled, so
					// the result is not sent.
					if(isRequesting){
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		}else{
			// 1000: no network connection
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}

	}

	/**
	 * The dialog cannot be cancelled here, so only the thread's result or the timeout ends it. The
	 * network check runs inside the thread and reports network_poor through MSG_FAILURE.
	 */
	private void doLogout(){
		getDefaultProgressDialog(getString(R.string.logouting),false);
		isRequesting = true;
		myHandler.postDelayed(timeout, 20 * 1000);
		new Thread(){
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = Globals.MSG_FAILURE;
				if(NetworkUtils.isNetworkConnected(getActivity())){
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String userid = mContext.getSharedPreferences("config", Activity.MODE_PRIVATE).getString("userid", "");
						// When the user is not bound for Baidu push, or a conflict is reported,
						// the server call is skipped and the app goes straight to local logout.
						if(!BaiduAccount.isBindUser(getActivity(), userid) || BaiduAccount.isConflict(getActivity())){
							msg.what = MESSAGE_LOGOUT;
						}else{
							String result = HttpUserService.logout(userid);
							if(result != null){
								JSONObject jo = new JSONObject(result);
								// Only code 2 carries result.exitLogin. exitLogin 1 leads to local
								// logout, any other value gives the logout-failure text, and any
								// other code shows the server's desc. A null response keeps the
								// cannot-connect text.
								if(jo.getInt("code") == 2){
									JSONObject jo2 = jo.getJSONObject("result");
									int status = jo2.getInt("exitLogin");
									if(status == 1){
										msg.what = MESSAGE_LOGOUT;
									}else{
										msg.obj = getString(R.string.logout_failure);
									}
								}else{
									msg.obj = jo.getString("desc");
								}
							}
						}
					} catch (final Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
				}else{
					msg.obj = getString(R.string.network_poor);
				}
				if(isRequesting){
					myHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Every message first removes the pending timeout and dismisses the dialog. isRequesting is
	 * cleared last, so the timeout case can still read it.
	 */
	private final Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch(msg.what){
				case MESSAGE_DO_UPDATE:
					if(ver != null){
						showUpdateDialog(ver.getVersiondescribed());
					}
					break;
				case MESSAGE_NOT_UPDATE:
					showToast(getString(R.string.not_update));
					break;
				case MESSAGE_LOGOUT:
					logout();
					break;
				// Shows the timeout toast only while a request is still active.
				case Globals.MSG_TIME_OUT: // timeout
					if(isRequesting){
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case Globals.MSG_EXCEPTION: // connection exception
					// msg.obj is an Exception here because only the catch blocks set this code.
					showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
					break;
				case Globals.MSG_NETWORK_ERROR: // no network connection
					showToast(getString(R.string.no_connection));
					break;
				case Globals.MSG_FAILURE: // toast text in msg.obj
					if(msg.obj != null){
						showToast((String)msg.obj);
					}
					break;
				default:
					break;
			}
			isRequesting = false;
		}

	};


	/**
	 * Posted 20 seconds after a request starts. Its message goes through myHandler like a real
	 * result, which dismisses the dialog and clears isRequesting so the late thread result is
	 * dropped.
	 */
	private final Runnable timeout = new Runnable(){
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Refreshes the header only when the user-info screen returns RESULT_OK, since its name or
	 * picture may have changed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case ClientController.REQUEST_USER_INFO:
				if(resultCode == Activity.RESULT_OK){
					dataToView();
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Rounds the picture with a 48dp radius and shows the personal icon while loading, for an
	 * empty URI and on failure. Images are cached in memory and on disk.
	 */
	private void initImageLoader() {
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(getActivity(), 48f)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}
}
