/*
 * Lists the comments about one target, whose id comes from the Intent, in a pull-to-refresh list
 * with a load-more footer. getData fetches on a worker thread, with a 30-second timeout and a
 * request number. On the main thread, the handler appends results, updates the footer and the
 * empty view, and clears isRequesting. Pull-to-refresh clears the list and resets the paging
 * window before fetching again, and scrolling the footer into view fetches more while totalCount
 * exceeds start. Tapping a row opens its author's detail screen, and the right button opens the
 * evaluation screen for the target.
 */
package com.garrivik.medicalcircle.br.activity;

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

import com.garrivik.adapter.UserCommentAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Comment;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCommentActivity extends BaseNotifActivity implements
		View.OnClickListener {
	@SuppressWarnings("unused")
	private static String TAG = UserCommentActivity.class.getSimpleName();
	private Button right_button;
	private Button back_button;
	private PullToRefreshListview listView;
	private UserCommentAdapter adapter;
	private ClientController controller;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private List<Comment> list;
	private boolean isResume = false;
	private String target;
	private TextView empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_comment);
		// Registers this activity with the app-wide instance.
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		target = getIntent().getStringExtra("id");

		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		right_button = (Button) findViewById(R.id.right_button);
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);

		// The footer is inflated separately, disabled for taps, and added below the list to show
		// loading and retry text.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);

		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);

		listView.addFooterView(loadMoreView);
		empty = (TextView) findViewById(R.id.empty);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the activity; held-key repeats are ignored. The event
		// still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_button: {
			finish();
		}
			break;

		case R.id.right_button: {
			// Passes an empty string as the first argument and the target id as the second.
			controller.goEvaluationPayActivity(this, "", target);
		}
			break;

		default:
			break;
		}
	}

	private void showToast(String text) {
		// isResume is true between onResume and onPause, so results that arrive while the screen
		// is hidden show no toast.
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
		back_button.setOnClickListener(this);
		right_button.setOnClickListener(this);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions run one ahead of the comment list, so row 3 maps to comment 2.
				// Position 0, and the footer row that maps to list.size(), fall outside the bounds
				// check and do nothing.
				int position = arg2 - 1;
				if (position >= 0 && position < list.size()) {
					Comment comment = list.get(position);
					Contact contact = new Contact();
					contact.setId(comment.getUid());
					controller.goUserDetailActivity(UserCommentActivity.this,
							contact);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The scroll state is forwarded first so the pull-to-refresh list keeps tracking
				// it.
				listView.onScrollStateChanged(view, scrollState);

				// A further page is fetched only when no request is running and totalCount exceeds
				// start.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						// More is loaded only when the footer is the last visible row. If
						// getPositionForView throws, the list is treated as not being at the end.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						scrollEnd = false;
						e.printStackTrace();
					}
					if (scrollEnd) {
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
				// A refresh is ignored while a request is running.
				if (!isRequesting) {

					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");

					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						// Clearing the list and resetting start and end to 0 and 9 restarts paging
						// at the first ten rows.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = 9;
						getData();
					} else {
						// With no network, the list is kept and the handler shows the network
						// error.
						myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);

	}

	private int totalCount = 0;
	/**
	 * Paging window of ten rows: start and end begin at 0 and 9, and each successful fetch moves
	 * them to 10 and 19, then 20 and 29.
	 */
	private final int ROW_COUNT = 10;// 一次请求多少行
	private int start = 0;
	private int end = ROW_COUNT - 1;

	private void setAdapter() {
		list = new ArrayList<Comment>();
		adapter = new UserCommentAdapter(this, list);
		listView.setAdapter(adapter);
	}

	private boolean isRequesting = false;
	private int requestNo;

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Each call takes a new number, and a reply is posted only if its number is still the
			// latest. For example, if a refresh starts request 2 while request 1 is running,
			// request 1's reply is dropped.
			final int no = ++requestNo;
			myHandler.postDelayed(timeout, 30000L);

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Waits one second before sending the request.
						Thread.sleep(1000);
						String result = HttpPatientService
								.getCommentById2(target);

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("result");
								int len = resArray.length();
								List<Comment> rows = new ArrayList<Comment>();
								for (int i = 0; i < len; i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);

									Comment data = new Comment();

									data.setName(resObj.getString("name"));
									data.setImg(resObj.getString("imgurl"));
									data.setComment(resObj.getString("content"));
									data.setUid(resObj.getString("user_id"));
									// Only comments whose comment_state is 1 are kept, so a page
									// can hold fewer rows than the server sent.
									int state = resObj.getInt("comment_state");
									if (state == 1) {
										rows.add(data);
									}
								}
								// Advances past the page just fetched, however many rows the
								// filter kept.
								start = end + 1;
								end = end + ROW_COUNT;

								msg.obj = rows;
								msg.what = Globals.MSG_SUCCESS;
							} else {
								// For any code other than 2, the server's desc text replaces the
								// default failure message.
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// A reply that arrives after the timeout has already been handled, or after a
					// newer request has started, is dropped.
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
			// Removes the pending timeout so it cannot report after a result has been handled.
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				list.addAll((List<Comment>) msg.obj);
				adapter.notifyDataSetChanged();
				// Ends the pull-to-refresh animation and labels it with the update text plus the
				// current local time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// When totalCount is at or below start, no more pages are expected and the footer
				// is blanked. Otherwise the footer shows the loading state.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}

				// If the list is still empty after a successful fetch, the list is hidden and the
				// empty view is shown.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				break;
			case Globals.MSG_TIME_OUT:

				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast appears only while isRequesting is still set.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:

				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_NETWORK_ERROR:

				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				// The footer is made visible again here so the retry text shows.
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));

				break;
			case Globals.MSG_FAILURE: {
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
			}
				break;
			default:
				break;
			}
			// Cleared after every message, including network errors that never set it, so the next
			// scroll or refresh can start a request.
			isRequesting = false;
		}
	};
}
