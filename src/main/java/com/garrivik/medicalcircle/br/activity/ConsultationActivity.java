/*
 * Shows a paginated list of the user's free consultations fetched from the server, with
 * pull-to-refresh, load-more when scrolled to the footer, search, an optional add button, and
 * opening a consultation's chat. getData runs the request on a worker thread. That thread parses
 * one page into list and the server total into totalCount, then posts one message to myHandler.
 * The handler appends list to listAll, which backs the adapter, advances start and end, and
 * updates the footer. isRequesting keeps fetches from overlapping: getData sets it, the handler
 * clears it after every message, and a worker posts only while it is still set.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.garrivik.adapter.ConsultationAdapter;
import com.garrivik.bean.Consultation;
import com.garrivik.bean.Session;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.SessionDB;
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

/**
 * 免费咨询界面
 * 
 * 
 */
public class ConsultationActivity extends Activity implements View.OnClickListener {
	// 连接是否在请求中
	private boolean isRequesting = false;

	/**
	 * Handled by only repainting the adapter; no request is involved.
	 */
	private static final int CHANGE_STATE = 2;

	// 新增咨询的请求码
	private static final int REQUEST_ADD_CONSUL = 24;

	private ClientController controller;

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

	private TextView empty;
	private Button back_button;
	private Button search_button;
	private Button add_button;
	private PullToRefreshListview listView;

	// 页尾
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private ConsultationAdapter adapter;
	/**
	 * Total number of consultations reported by the server; compared with start to decide whether
	 * more pages remain.
	 */
	private int totalCount = 0;

	private final int ROW_COUNT = 10;
	/**
	 * start is the first row index of the next page and end its last, so after page 1 (rows 0-9)
	 * start becomes 10 and end 19.
	 */
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Holds only the page the worker just parsed; the handler appends it to listAll, the list the
	 * adapter displays.
	 */
	private List<Consultation> list;
	private List<Consultation> listAll;
	// 所选咨询的未读数目
	private int total;
	/**
	 * True between onResume and onPause; toasts are shown only then.
	 */
	private boolean isResume = false;
	private ConsultDB consultDB;
	/**
	 * Replaced in getSession by the stored session whose sid is "0"; stays an empty Session when
	 * none is stored.
	 */
	private Session session = new Session();
	private SessionDB sessionDB;
	private Context context;
	/**
	 * Read from the base intent extra; controls whether the add button is shown.
	 */
	private boolean base = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultation);

		context = getApplicationContext();
		controller = ClientController.getController(context);
		sessionDB = new SessionDB(this);

		userId = getSharedPreferences("config", MODE_PRIVATE).getString(
				"userid", "");

		base = getIntent().getBooleanExtra("base", false);

		initViews();
		setAdapter();
		setListener();
		getData();
		getSession();
		// Assigned after the first fetch has started; only the item-click listener uses it.
		consultDB = new ConsultDB(context);
	}

	private void initViews() {
		empty = (TextView) findViewById(R.id.empty);
		back_button = (Button) findViewById(R.id.back_button);
		search_button = (Button) findViewById(R.id.search_button);
		add_button = (Button) findViewById(R.id.add_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);

		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// The footer is only a status line; loading more is driven by scrolling, not by clicking
		// it.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		if (base) {
			add_button.setVisibility(View.VISIBLE);
		} else {
			add_button.setVisibility(View.GONE);
		}
	}

	private void setAdapter() {
		list = new ArrayList<Consultation>();
		listAll = new ArrayList<Consultation>();
		adapter = new ConsultationAdapter(this, listAll, userId);
		listView.setAdapter(adapter);

	}

	private void getSession() {
		List<Session> recentList = sessionDB.getAll(userId);
		for (Session recent : recentList) {
			// If several sessions have sid "0", the last one in getAll's order wins.
			if (recent.getSid().equals("0")) {
				session = recent;
			}
		}
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		search_button.setOnClickListener(this);
		add_button.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is shifted down by one to index listAll, and the range check
				// skips positions that map to no consultation, such as the footer.
				int pos = position - 1;
				if (pos >= 0 && pos < listAll.size()) {
					// The unread count is read into total before it is cleared in consultDB for
					// this consultation id (type 0).
					total = consultDB.getUnreadCount(userId, 0,
							String.valueOf(listAll.get(pos).getId()));
					consultDB
							.clearUnread(userId, 0, String
									.valueOf(listAll.get(pos).getId()));
					controller.goConsultationChatActivity(
							ConsultationActivity.this, listAll.get(pos).getId()
									+ "", session, listAll.get(pos).getState()
									+ "", listAll.get(pos).getDepartment(),
							userId, listAll.get(pos).getContent());

					adapter.notifyDataSetChanged();
				}

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);

				// Loads the next page only when no request is running and the server total exceeds
				// the rows already requested; for example, with totalCount 25 and start 20 one
				// more page is fetched.
				if (!isRequesting) {
					if (totalCount > start) {
						// 判断滚动到底部
						boolean scrollEnd = false;
						try {
							// The end counts as reached when the footer is the last visible item;
							// a failure to locate the footer is treated as not at the end.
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
				// Ignored while a fetch is in flight, so a refresh cannot interleave with a
				// load-more.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");

					if (NetworkUtils
							.isNetworkConnected(getApplicationContext())) {
						// Both lists are cleared and paging is reset to rows 0-9 only when online;
						// offline the current rows stay and only the no-connection state is shown.
						list.clear();
						listAll.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(ERR_NO_CONNECTION);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;

		case R.id.add_button:
			controller.goAddConsultationActivity(ConsultationActivity.this,
					false);
			break;

		case R.id.search_button:
			controller.goConsultationSearchActivity(ConsultationActivity.this,
					listAll);
			break;
		default:
			break;
		}
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(ConsultationActivity.this)) {
			isRequesting = true;
			// If no result arrives within 30 s, the timeout message clears isRequesting, so the
			// late worker result is not posted.
			myHandler.postDelayed(timeout, 30 * 1000);

			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);

						// The page number is start/ROW_COUNT + 1: start 0 asks for page 1 and
						// start 10 for page 2.
						String result = HttpPatientService.getFreeConsult(userId,
								ROW_COUNT, start/ROW_COUNT +1);
						System.out.println("result---------->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {

								JSONArray resArray = obj.getJSONObject("result").getJSONArray(
										"getFreeConsult");
								// totalCount and list are written on the worker thread and read by
								// the handler after it receives SUCCEED.
								totalCount = obj.getJSONObject("result").getInt("total");
								
								System.out.println("totalCount--------------->" + totalCount);
								
								// Cleared per request so that list holds only this page; listAll
								// is left untouched until the handler appends.
								list.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Consultation bean = new Consultation();
									bean.setId(resObj.getInt("id"));
									bean.setContent(resObj.getString("content"));
									bean.setDepartment(resObj.getString("dept"));
									bean.setTime(resObj.getString("iTime"));
									bean.setState(resObj.getInt("state"));

									list.add(bean);
									
									System.out.println("iTime---->" + bean.getTime());

								}
								msg.what = SUCCEED;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A JSON error in any row discards the whole page, because the handler
						// appends list only on SUCCEED.
						msg.obj = e;
						msg.what = ERR_EXCEPTION;
					}

					if (isRequesting) {
						myHandler.sendMessage(msg);
					}

				}

			}.start();
		} else {
			myHandler.sendEmptyMessage(ERR_NO_CONNECTION);
		}

	}

	/**
	 * 连接超时线程
	 */
	private final Runnable timeout = new Runnable() {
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

			switch (msg.what) {
			// 网络错误
			case ERR_NO_CONNECTION:
				// Every failure kind gets the same repaint, refresh completion and retry footer
				// text; only the toast differs, and this case also makes the footer visible.
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			// 连接超时
			case ERR_CONNECTION_TIMEOUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The toast appears only if the request is still marked running; paging is
				// unchanged, so the same page is requested again next time.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			// 连接异常
			case ERR_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case SUCCEED:

				// Paging advances only on success: rows start..end were just appended, so start
				// moves to end+1 and end grows by ROW_COUNT, e.g. rows 0-9 become 10-19.
				listAll.addAll(list);
				start = end + 1;
				end = end + ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());

				// With totalCount 15, the first page leaves start at 10, so the footer shows
				// loading; the second leaves start at 20, and the footer is cleared.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}

				// An empty result replaces the list with the empty view.
				if (listAll.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
					foot_progress.setVisibility(View.GONE);
					System.out.println("listAll is zeor--------------------->");
				} else {
					listView.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
				}
				System.out.println("start-------------->" + start);
				break;
			case FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);

				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case CHANGE_STATE:
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}

			// Every message clears isRequesting and allows the next fetch
			// or refresh.
			isRequesting = false;
		}
	};

	private void showToast(final String text) {
		// Toasts are dropped while the activity is not resumed, including those for results that
		// arrive after onPause.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ADD_CONSUL:
			// On a successful result for this request code, calls the list's clickRefresh.
			if (resultCode == RESULT_OK) {
				System.out.println("REQUEST_ADD_CONSUL----------------->");
				listView.clickRefresh();
			}
			break;

		default:
			break;
		}
	}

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

}
