/*
 * Shows one medical record, passed as the Serializable extra "data", as a list header, with its
 * comments listed below. doRequest does both jobs: with null content it loads the first page of up
 * to ROW_COUNT comments, and with text it posts a reply, each on a worker thread that hands one
 * Message to myHandler. A successful reply makes handleMessage start a fresh load, so the list is
 * redrawn from the server rather than patched locally. A 30-second timeout and the isRequesting
 * flag decide which of response and timeout is reported.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.garrivik.adapter.CommentAdapter;
import com.garrivik.adapter.MedicalRecordAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Comment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.InputDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 病历详情: 病历的内容、时间、图片和附件(与病历列表的行相同), 其下是评论(最新的在前, 取第一页),
 * 点评论回复。
 */
public class MedicalRecordDetailActivity extends BaseNotifActivity implements View.OnClickListener {

	/**
	 * Page size sent with page "1" when loading comments; only this first page is ever fetched.
	 */
	private static final int ROW_COUNT = 20;
	private boolean isResume = false;
	private boolean isRequesting = false;
	/**
	 * Exists only while a reply is sending; handleMessage dismisses and clears it on any handled
	 * outcome.
	 */
	private ProgressDialog dialog;
	private MedicalRecord record;
	private String userId;
	private ListView listView;
	private CommentAdapter adapter;
	/** 本页列出的评论(CommentAdapter 类别 0 的数据) */
	private List<Comment> comments = new ArrayList<Comment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_record_detail);
		CommonApp.getInstance().addActivity(this);
		record = (MedicalRecord) getIntent().getSerializableExtra("data");
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		findViewById(R.id.back_button).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		// The header is the single row MedicalRecordAdapter builds for a one-item list holding
		// this record; the false flag keeps it from being selected.
		listView.addHeaderView(new MedicalRecordAdapter(this, Arrays.asList(record)).getView(0, null, listView), null, false);
		// The adapter works on comments itself, so handleMessage changes that list in place and
		// then notifies the adapter.
		adapter = new CommentAdapter(this, comments, 0);
		listView.setAdapter(adapter);
		doRequest(null);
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

	/**
	 * 回复第 position 条评论: 输入框预填 "回复某某：", 发送后重新加载评论
	 */
	public void showCommentDialog(int position) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.reply);
		builder.setMessage(getString(R.string.reply) + comments.get(position).getName() + getString(R.string.maohao));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String content = ((InputDialog) dialog).getInput();
				// Empty input only shows content_is_null; the dialog is dismissed and the reply
				// sent only for non-empty text.
				if (TextUtils.isEmpty(content)) {
					toast(getString(R.string.content_is_null));
				} else {
					dialog.dismiss();
					doRequest(content);
				}
			}
		});
		builder.show();
	}

	/** content 为 null 时加载评论, 否则把它作为回复发送 */
	private void doRequest(final String content) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		// A non-cancelable progress dialog appears only while sending a reply, not while loading
		// comments.
		if (content != null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.sending));
			dialog.setCancelable(false);
			dialog.show();
		}
		isRequesting = true;
		myHandler.postDelayed(timeout, 30 * 1000);
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = Globals.MSG_FAILURE;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					// A reply is stamped with the device's current time as formatted by TimeUtils.
					String result = content == null ? HttpCaseService.getComment(record.getId(), "1", ROW_COUNT + "")
							: HttpCaseService.addComment(record.getId(), userId,
									TimeUtils.fromMilliseconds(System.currentTimeMillis()), content);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Any code other than 2 shows the server's desc text for both kinds of
						// request.
						if (obj.getInt("code") != 2) {
							msg.obj = obj.getString("desc");
						} else if (content != null) {
							// A reply counts as sent only when result.addReport is 1; the handler
							// then receives 1005 and reloads the comments.
							if (obj.getJSONObject("result").getInt("addReport") == 1) {
								msg.what = 1005;
							} else {
								msg.obj = getString(R.string.send_failure);
							}
						} else {
							List<Comment> rows = new ArrayList<Comment>();
							JSONArray array = obj.getJSONObject("result").getJSONArray("getAllReport");
							// Comments keep the server's array order; any missing field throws and
							// ends the load as MSG_EXCEPTION.
							for (int i = 0; i < array.length(); i++) {
								JSONObject resObj = array.getJSONObject(i);
								Comment comment = new Comment();
								// 评论的 id 是写评论的人, 点头像看其资料
								comment.setId(resObj.getString("writer_id"));
								comment.setName(resObj.getString("writer_name"));
								comment.setImg(resObj.getString("writer_img"));
								comment.setTime(resObj.getString("d_time"));
								comment.setComment(resObj.getString("content"));
								rows.add(comment);
							}
							msg.obj = rows;
							msg.what = Globals.MSG_SUCCESS;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = Globals.MSG_EXCEPTION;
				}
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
			// Dismissed for every message, including a timeout, so a send that fails or stalls
			// does not leave the blocking dialog up.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				// Replacing instead of appending keeps the list equal to the latest first page, so
				// after a reply the same up to 20 rows are fetched and shown afresh.
				comments.clear();
				comments.addAll((List<Comment>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case Globals.MSG_FAILURE:
				showToast((String) msg.obj);
				break;
			// The reload starts at once; returning here skips the final isRequesting = false,
			// which would otherwise clear the flag the new load just set and make its worker drop
			// the comments.
			case 1005:
				isRequesting = false;
				doRequest(null);
				return;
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
