/*
 * Shows a doctor's profile with a star grade, lets the signed-in user rate a consultation as
 * negative, neutral or positive and submit it, and offers to add the doctor to the user's
 * contacts. onCreate reads the doctor and consultation ids and the user id, then starts two
 * background requests: the profile fetch, which reports to myHandler, and the contact-list fetch,
 * which reports to defaultHandler. Each worker thread builds a Message that defaults to a "cannot
 * connect" failure, overwrites it on success or exception, and posts it only while its request
 * flag is still set. The handler runs on the main thread, updates the views and clears the flag. A
 * timeout armed before each request reports a timeout if no reply arrives first.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpDoctorService;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生评价页面
 *
 */
public class EvaluationActivity extends Activity implements
		View.OnClickListener {

	private Button sub_button;
	private Button back_button;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once by initImageLoader in onCreate and reused for every avatar load in dataView.
	 */
	private DisplayImageOptions options;

	private ProgressDialog dialog;
	private ClientController controller;
	private RadioGroup radioGroup;
	private ImageView iv_head_portrait;// 头像
	private TextView tv_doc_name;// 姓名
	private TextView tv_doc_ks;// 职位及科室
	private ImageView iv_add_friends;// 添加好友
	/**
	 * Both ids come from the "msg" extra, split at its last dot in initData.
	 */
	private String ys_id;// 医生id
	private String fc_id;
	private String userId;
	private RatingBar ratingBar1;
	private LinearLayout lay_ysinfo;
	private LinearLayout lay_pj;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private RadioButton radioButton3;
	private View loadMoreView;
	private static final int MSG_ADD_ADDRESS_BOOK_SUCCESS = 2;// 添加到通讯录成功
	private static final int CHECK_CONTACT_SUCCESS = 4;// 获取通讯录成功
	private static final int SUB_COMMENT_SUCCESS = 3;// 评价成功

	private static final int MSG_NO_CONNECTION = 1000;// 无网络
	private static final int MSG_CONNECTION_TIMEOUT = 1001;// 连接超时
	private static final int MSG_REQUEST_EXCEPTION = 1002;// 请求异常
	private static final int MSG_SUCCESS = 1003;// 获取医生信息成功
	private static final int MSG_REQUEST_FAILURE = 1004;// 请求失败
	private static final long DEFAULT_TIMEOUT = 20000L;

	/**
	 * Shared by getData, doAddAddressBook and addComment. Workers post their result only while it
	 * is true, and myHandler sets it back to false after handling any message.
	 */
	private boolean isRequesting = false;
	/**
	 * Plays the same role as isRequesting, but only for getMyData and defaultHandler.
	 */
	private boolean isContactRequesting = false;
	/**
	 * Filled by the getData worker thread and read on the main thread by dataView after
	 * MSG_SUCCESS arrives.
	 */
	private Contact contact = new Contact();
	/**
	 * 0 means nothing chosen yet, 3 negative (radiobutton1), 2 neutral (radiobutton2), 1 positive
	 * (radiobutton3). It is sent to the server as a decimal string.
	 */
	private int pj_state = 0;
	/**
	 * Rebuilt by the getMyData worker and scanned by defaultHandler when CHECK_CONTACT_SUCCESS
	 * arrives.
	 */
	private List<Contact> list = new ArrayList<Contact>();// 通讯录人员

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation);
		controller = ClientController.getController(getApplicationContext());
		initImageLoader();
		// initData must run before getData and getMyData because both requests need userId and
		// ys_id. setListener must follow initViews so the views it wires are already assigned.
		initData();
		initViews();
		setListener();
		getData();
		getMyData();
	}

	private void initData() {
		Intent intent = getIntent();
		// Assumes the intent carries extras with a "msg" string. Otherwise this line throws.
		String msg = intent.getExtras().getString("msg");
		// Splits at the last dot: "123.45" gives ys_id "123" and fc_id "45", and "1.2.3" gives
		// "1.2" and "3". If msg has no dot, lastIndexOf returns -1 and substring(0, -1) throws.
		ys_id = msg.substring(0, msg.lastIndexOf("."));
		fc_id = msg.substring(msg.lastIndexOf(".") + 1, msg.length());
		System.out.println("ys_id----->" + ys_id);
		System.out.println("fc_id------>" + fc_id);
		SharedPreferences preferences = getSharedPreferences(
				"config", MODE_PRIVATE);
		// Falls back to an empty user id when nothing has been saved under "userid".
		userId = preferences.getString("userid", "");
	}

	/**
	 * 初始化UI
	 */
	private void initViews() {
		lay_ysinfo = (LinearLayout) findViewById(R.id.lay_ysinfo);
		loadMoreView = findViewById(R.id.loadMoreView);
		iv_head_portrait = (ImageView) findViewById(R.id.iv_head_portrait);
		tv_doc_name = (TextView) findViewById(R.id.tv_doc_name);
		tv_doc_ks = (TextView) findViewById(R.id.tv_doc_ks);
		ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
		back_button = (Button) findViewById(R.id.back_button);
		iv_add_friends = (ImageView) findViewById(R.id.iv_add_friends);
		sub_button = (Button) findViewById(R.id.sub_button);
		// The submit button and the rating section stay hidden until MSG_SUCCESS reveals them, so
		// a rating cannot be sent before the profile loads.
		sub_button.setVisibility(View.GONE);
		lay_pj = (LinearLayout) findViewById(R.id.lay_pj);
		lay_pj.setVisibility(View.GONE);

		radioButton1 = (RadioButton) findViewById(R.id.radiobutton1);
		radioButton2 = (RadioButton) findViewById(R.id.radiobutton2);
		radioButton3 = (RadioButton) findViewById(R.id.radiobutton3);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
	}

	/**
	 * 设置评价
	 * 
	 * @param num
	 */
	private void setRating(int num) {
		// Maps the score to half stars in steps of 5, capped at 5 stars. For example, 37 falls to
		// the >= 35 branch and gives 3.5, 4 gives 0, and 80 gives 5.0.
		if (num >= 50) {
			ratingBar1.setRating(5.0f);
		} else if (num >= 45) {
			ratingBar1.setRating(4.5f);
		} else if (num >= 40) {
			ratingBar1.setRating(4.0f);
		} else if (num >= 35) {
			ratingBar1.setRating(3.5f);
		} else if (num >= 30) {
			ratingBar1.setRating(3.0f);
		} else if (num >= 25) {
			ratingBar1.setRating(2.5f);
		} else if (num >= 20) {
			ratingBar1.setRating(2.0f);
		} else if (num >= 15) {
			ratingBar1.setRating(1.5f);
		} else if (num >= 10) {
			ratingBar1.setRating(1.0f);
		} else if (num >= 5) {
			ratingBar1.setRating(0.5f);
		} else {
			ratingBar1.setRating(0f);
		}
	}

	/**
	 * 添加监听器
	 */
	private void setListener() {
		sub_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
		iv_add_friends.setOnClickListener(this);
		radioButton1.setOnClickListener(this);
		radioButton2.setOnClickListener(this);
		radioButton3.setOnClickListener(this);
		// Gives only the checked option its "_click" background, resets the other two, and records
		// the matching pj_state.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.radiobutton1:
					radioButton1
							.setBackgroundResource(R.drawable.negative_click);
					radioButton2.setBackgroundResource(R.drawable.general);
					radioButton3.setBackgroundResource(R.drawable.praise);
					pj_state = 3;
					break;
				case R.id.radiobutton2:
					radioButton2
							.setBackgroundResource(R.drawable.general_click);
					radioButton1.setBackgroundResource(R.drawable.negative);
					radioButton3.setBackgroundResource(R.drawable.praise);
					pj_state = 2;
					break;
				case R.id.radiobutton3:
					radioButton3.setBackgroundResource(R.drawable.praise_click);
					radioButton1.setBackgroundResource(R.drawable.negative);
					radioButton2.setBackgroundResource(R.drawable.general);
					pj_state = 1;
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.sub_button:
			// Submission needs a choice first. pj_state is still 0 if no radio button has been
			// checked.
			if (pj_state == 0) {
				showToast(getResources().getString(R.string.pl_tip));
			} else {
				addComment();
			}

			break;
		case R.id.iv_add_friends:
			showdialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取医生详细信息
	 */
	private void getData() {

		// Without a network the failure is reported at once through the handler, and no thread or
		// timeout is started.
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Armed before the thread starts. myHandler cancels it on the first message it
			// handles.
			myHandler.postDelayed(timeout, DEFAULT_TIMEOUT);
			
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Default result: if the server returns null, this failure message with its
					// "cannot connect" text is what gets posted.
					Message msg = new Message();
					msg.what = MSG_REQUEST_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);

					try {
						// A fixed 100 ms pause before the blocking HTTP call.
						Thread.sleep(100);
						String result = HttpUserService.getUserDetail(userId,
								ys_id);
						if (result != null) {
							final JSONObject jo = new JSONObject(result);
							// Code 2 is the only success value. For any other code, the server's
							// "desc" text becomes the failure toast.
							if (jo.getInt("code") == 2) {
								final JSONObject resObj = jo.getJSONObject(
										"result").getJSONObject("detail");
								contact.setType(resObj.getInt("type"));
								contact.setName(resObj.getString("name"));
								contact.setFriend(resObj.getBoolean("isFriend"));
								contact.setBirthday(JsonUtils.getJSONString(
										resObj, "birthday"));
								contact.setGender(JsonUtils.getJSONString(resObj,
										"sex"));
								
								contact.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
								// 类型0为医生
								if (contact.getType() == 0) {
									contact.setWorkplace(JsonUtils.getJSONString(resObj, "workplace"));
									contact.setDepartment(JsonUtils.getJSONString(resObj, "dept"));
									contact.setPosition(JsonUtils.getJSONString(resObj, "position"));
									contact.setIntroduce(JsonUtils.getJSONString(resObj, "information"));
									contact.setService(JsonUtils.getJSONString(resObj, "content"));
									contact.setVipEvery(JsonUtils.getJSONString(resObj, "priceDay"));
									contact.setVipWeek(JsonUtils.getJSONString(resObj, "priceWeek"));
									contact.setVipMonth(JsonUtils.getJSONString(resObj, "priceMonth"));
									contact.setVipHalf(JsonUtils.getJSONString(resObj, "priceHalfyear"));
									contact.setVipYear(JsonUtils.getJSONString(resObj, "priceYear"));
									// Province and city are joined with no separator.
									String address=JsonUtils.getJSONString(resObj, "province")+JsonUtils.getJSONString(resObj, "city");
									contact.setAddress(address);
									contact.setProfession(JsonUtils.getJSONString(resObj, "profession"));
									contact.setQualification(JsonUtils.getJSONString(resObj, "otherpower"));
									contact.setReview(JsonUtils.getJSONInt(resObj, "isEmpower", 0));
									contact.setVipPlus(JsonUtils.getJSONString(resObj, "priceAdd"));
									contact.setGrade(JsonUtils.getJSONString(resObj, "grade"));
								} else {
									contact.setBlood(JsonUtils.getJSONString(resObj, "blood_type"));
									contact.setAddress(JsonUtils.getJSONString(resObj, "address"));
									contact.setHeight(JsonUtils.getJSONString(resObj, "height"));
									contact.setWeight(JsonUtils.getJSONString(resObj, "weight"));
									contact.setMaxWeight(JsonUtils.getJSONString(resObj, "MaxWeight"));
									contact.setPersonalHistory(JsonUtils.getJSONString(resObj, "history"));
								}
								contact.setVipStart(JsonUtils.getJSONString(resObj, "begin_date"));
								contact.setVipEnd(JsonUtils.getJSONString(resObj, "end_date"));
								contact.setGroupId(JsonUtils.getJSONString(resObj, "group_id"));
								contact.setGroupName(JsonUtils.getJSONString(resObj, "group_name"));
								contact.setGroupImg(JsonUtils.getJSONString(resObj, "group_imgurl"));

								msg.what = MSG_SUCCESS;

							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception itself travels in obj. The handler casts it back to
						// Exception and appends its message to the toast.
						msg.obj = e;
						msg.what = MSG_REQUEST_EXCEPTION;
					}
					// If the timeout or a dialog cancel has already cleared the flag, this late
					// result is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(MSG_NO_CONNECTION);
		}

	}

	/**
	 * Posted with a delay by each myHandler request. When it fires, the timeout toast appears only
	 * if a request is still marked active, and the flag is then cleared so a later worker result
	 * is dropped.
	 */
	private final Runnable timeout = new Runnable() {// 超时执行线程

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_CONNECTION_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 加载网络图片配置
	 */
	private void initImageLoader() {
		// The placeholder, the empty-URI image and the failure image are all ic_personal. Corners
		// are rounded with a radius of 80 dp converted to pixels.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_personal)
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 80f)))
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * For every message it removes any pending timeout, dismisses and clears the progress dialog,
	 * handles the message, and finally clears isRequesting, whatever the message was.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case MSG_NO_CONNECTION:
				showToast(getString(R.string.no_connection));
				break;
			case MSG_CONNECTION_TIMEOUT:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_REQUEST_EXCEPTION:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case MSG_REQUEST_FAILURE:
				if (msg.obj != null) {
					showToast((String) msg.obj);

				}
				break;
			case MSG_SUCCESS:
				System.out.println("MSG_SUCCESS------->");
				// Swaps the loading view for the profile block and reveals the rating controls
				// hidden in initViews.
				loadMoreView.setVisibility(View.GONE);
				lay_ysinfo.setVisibility(View.VISIBLE);
				lay_pj.setVisibility(View.VISIBLE);
				sub_button.setVisibility(View.VISIBLE);
				dataView();
				// The grade string is parsed as a double and truncated, so "37.8" becomes 37 and
				// then 3.5 stars. A non-numeric grade would make parseDouble throw on the main
				// thread.
				String num = contact.getGrade();
				// A profile without a grade (not a doctor, or none given) shows no stars.
				setRating(TextUtils.isEmpty(num) ? 0 : (int) Double.parseDouble(num));
				break;
			case MSG_ADD_ADDRESS_BOOK_SUCCESS:
				showToast(getResources().getString(R.string.collection_ok));

				break;
			case SUB_COMMENT_SUCCESS:
				System.out.println("pj_state---------->" + pj_state);
				showToast(getResources().getString(R.string.pl_success));
				break;

			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * 初始化页面
	 */
	private void dataView() {

		// The image field holds a path relative to the file host. When it is empty, no load is
		// started.
		if (!TextUtils.isEmpty(contact.getImg())) {
			imageLoader
					.displayImage("http://files.medical-circle.example/"
							+ contact.getImg(), iv_head_portrait,
							options);
		}

		tv_doc_name.setText(contact.getName());
		// Shows "position/department" on one line.
		tv_doc_ks.setText(contact.getPosition() + "/"
				+ contact.getDepartment());

	}

	/**
	 * toast信息
	 * 
	 * @param str
	 */
	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * 弹框
	 */
	private void showdialog() {
		// A confirmation dialog: the positive button starts doAddAddressBook and closes the
		// dialog, while the negative button only closes it.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.new_consulitation_tip);
		builder.setMessage(R.string.collection);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doAddAddressBook();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * 针对我的提示弹框
	 */
	private void showRebatedialog() {
		// The positive button opens the payment-evaluation screen through the controller, passing
		// the consultation id and the doctor id.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.rebate);
		builder.setMessage(R.string.rebate_message);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						controller.goEvaluationPayActivity(
								EvaluationActivity.this, fc_id, ys_id);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	

	/**
	 * 添加到通信录
	 */
	private void doAddAddressBook() {
		if (NetworkUtils.isNetworkConnected(this)) {
			// The progress dialog goes into the shared dialog field, so myHandler dismisses it
			// when the result or timeout arrives.
			getDefaultProgressDialog(getString(R.string.adding_address_book),
					false);
			isRequesting = true;
			myHandler.postDelayed(timeout, DEFAULT_TIMEOUT);

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_REQUEST_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpDoctorService.addLinkMan(userId,ys_id);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								int isSub = obj.getJSONObject("result")
										.getInt("addLinkMan");
								// Only an addLinkMan value of 1 counts as added. It also marks the
								// cached contact as a friend. Any other value shows the generic
								// "add failed" text.
								if (isSub == 1) {
									contact.setFriend(true);
									msg.what = MSG_ADD_ADDRESS_BOOK_SUCCESS;
								}else {
									msg.obj = getString(R.string.add_address_book_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_REQUEST_EXCEPTION;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(MSG_NO_CONNECTION);
		}

	}

	/**
	 * 进度条
	 * 
	 * @param msg
	 * @param cancelable
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		// Stored in the field so the handlers can dismiss it. Both callers pass cancelable false,
		// so the back key cannot cancel it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// On cancel it disarms the timeout and clears isRequesting, so the worker thread's
		// eventual result is not posted.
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
	 * 评价
	 */
	private void addComment() {
		if (NetworkUtils.isNetworkConnected(this)) {
			// Shows a progress dialog for the duration of the submission. It is closed when
			// myHandler handles the result or the timeout.
			getDefaultProgressDialog(getString(R.string.subing), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, DEFAULT_TIMEOUT);

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_REQUEST_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpPatientService.addComment(userId,
								ys_id, "", pj_state + "", fc_id);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								int isComment = obj.getJSONObject("result")
										.getInt("addComment");
								// The server reports 1 for accepted, 2 for a duplicate comment,
								// and anything else for failure. Each of these maps to its own
								// toast.
								if (isComment == 1) {
									contact.setFriend(true);
									msg.what = SUB_COMMENT_SUCCESS;
									
								} 
								else if (isComment == 2) {
									msg.obj = getString(R.string.repeat_commint);
								} else {
									msg.obj = getString(R.string.pl_failues);
								}
							} else {
								msg.obj = obj.getString("desc");
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_REQUEST_EXCEPTION;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(MSG_NO_CONNECTION);
		}

	}

	/**
	 * Overrides dispatchMessage rather than handleMessage. super runs first, then the switch
	 * handles the message, and isContactRequesting is cleared afterwards in every case.
	 */
	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The contact timeout is a delayed message rather than a Runnable, so it is cancelled
			// by its what value. This also removes any second copy queued behind the one being
			// handled.
			removeMessages(MSG_CONNECTION_TIMEOUT);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case MSG_NO_CONNECTION:
				showToast(getString(R.string.no_connection));
				break;
			case MSG_CONNECTION_TIMEOUT:
				if (isContactRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_REQUEST_EXCEPTION:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case MSG_REQUEST_FAILURE:
				if (msg.obj != null) {
					showToast((String) msg.obj);

				}
				break;
			case CHECK_CONTACT_SUCCESS:
				System.out.println("success11111---------->" + list.size());
				// 医生已在通讯录中则隐藏添加按钮
				for (int i = 0; i < list.size(); i++) {
					if (ys_id.equals(list.get(i).getId())) {

						iv_add_friends.setVisibility(View.GONE);
					}
				}
				break;

			default:
				break;
			}
			isContactRequesting = false;
		}
	};

	/**
	 * 获取通讯录
	 */
	private void getMyData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isContactRequesting = true;
			// Arms a 30-second timeout as a delayed message, which defaultHandler removes once any
			// reply arrives.
			defaultHandler.sendEmptyMessageDelayed(MSG_CONNECTION_TIMEOUT, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_REQUEST_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);

					try {
						Thread.sleep(100);
						String result = HttpUserService.getContactList(userId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// A non-2 code leaves the default "cannot connect" failure in place,
							// since no "desc" is read here.
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("result");
								// Cleared on the worker thread before refilling, so a repeated
								// call does not keep stale entries. Each entry is marked as a
								// friend because it came from the contact list.
								list.clear();
								for (int i = 0; i < resArray.length(); i++) {
									final JSONObject resObj = resArray
											.getJSONObject(i);
									final Contact data = new Contact();
									data.setId(resObj.getString("contact_id"));
									data.setName(resObj.getString("contact_name"));
									data.setImg(resObj.getString("imgurl"));
									data.setType((resObj.getInt("type")));
									data.setFriend(true);
									list.add(data);
								}
								msg.what = CHECK_CONTACT_SUCCESS;
								System.out.println("success");

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_REQUEST_EXCEPTION;
					}
					if (isContactRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_CONNECTION);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When any activity started for a result from here returns RESULT_OK, that result is
		// passed back to this screen's caller and the screen closes.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
