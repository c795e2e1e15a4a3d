/*
 * Shows the orders of the user whose id is stored in the "config" preferences, split across three
 * tabs, and opens an order's detail screen on tap. getData fetches every order on a worker thread,
 * sorts each row by its type field into one of three lists and posts them to myHandler. The
 * handler runs on the main thread, copies the rows into the activity's lists and binds the adapter
 * to the list of the selected tab. A 30-second timeout runnable, a request counter and the
 * isRequesting flag together decide which reply is shown. Tab buttons, pull-to-refresh and
 * scrolling to the footer all lead back to getData or the handler.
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

import com.garrivik.adapter.OrderListAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Order;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListActivity extends BaseNotifActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "OrderListActivity";
	private ClientController controller;
	private Button back_button;

	private PullToRefreshListview listView;
	private boolean isResume = false;// 页面视图是否在前台显示
	private String userId;
	private TextView empty;
	/**
	 * Compared with start: while totalCount <= start, the footer stays blank and scrolling to it
	 * does not call getData.
	 */
	private int totalCount = 0;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private Button button01;
	private Button button02;
	private Button button03;
	private final int ROW_COUNT = 10;// 每次加载条数
	private int start = 0;// 起始索引
	private int end = ROW_COUNT - 1;// 结束索引
	private boolean isRequesting = false;// 是否正在请求数据
	/**
	 * Counts requests; each worker captures its own number when it starts and posts its reply only
	 * if the number is still current.
	 */
	private int requestNo;
	/**
	 * Set to 0, 1 or 2 by button01..button03. It picks which of the three lists the adapter shows
	 * and which list onItemClick indexes.
	 */
	private int tabPosition = 0;

	private OrderListAdapter adapter;
	/**
	 * These three lists live as long as the activity. The handler refills them in place with clear
	 * and addAll, so the adapter and onItemClick keep the same references.
	 */
	private List<Order> serviceOrders;
	private List<Order> thanksOrders;
	private List<Order> extraSlotOrders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		CommonApp.getInstance().addActivity(this);
		this.controller = ClientController.getController(this.getApplicationContext());
		// Empty when no id is stored; the value is passed as it is to the order request.
		this.userId = getSharedPreferences("config", MODE_PRIVATE).getString(
				"userid", "");
		this.initViews();
		this.setListener();
		// The lists and adapter must exist before getData starts, because the handler fills the
		// lists and updates the adapter.
		this.setAdapter();
		this.getData();
	}

	private void initViews() {
		this.back_button = (Button) this.findViewById(R.id.back_button);
		this.listView = (PullToRefreshListview) this.findViewById(R.id.listView);
		// Inflated without a parent and added as a list footer, then made non-clickable; it only
		// shows loading or retry text.
		this.loadMoreView = this.getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		this.loadMoreView.setClickable(false);
		this.loadMoreView.setEnabled(false);
		this.foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		this.foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		this.listView.addFooterView(loadMoreView);
		this.empty = (TextView) this.findViewById(R.id.empty);
		this.button01 = (Button) this.findViewById(R.id.button01);
		this.button02 = (Button) this.findViewById(R.id.button02);
		this.button03 = (Button) this.findViewById(R.id.button03);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key finishes the activity; the event is still passed
		// on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Each tab button sets tabPosition, highlights itself and dims the other two.
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.button01:
			tabPosition = 0;
			this.button01.setBackgroundResource(R.drawable.page_selected);
			this.button02.setBackgroundResource(R.drawable.page_normal);
			this.button03.setBackgroundResource(R.drawable.page_normal);
			this.button01.setTextColor(0xff00c0b4);
			this.button02.setTextColor(0xff556893);
			this.button03.setTextColor(0xff556893);
			// While a request is running or no orders are loaded, a tab press only restyles the
			// buttons. Otherwise a MSG_SUCCESS with no obj rebinds the adapter to an already
			// loaded list.
			if ((isRequesting)
					|| (serviceOrders.size() + thanksOrders.size() + extraSlotOrders.size() == 0))
				return;
			this.myHandler.obtainMessage(Globals.MSG_SUCCESS).sendToTarget();
			break;
		case R.id.button02:
			tabPosition = 1;
			this.button01.setBackgroundResource(R.drawable.page_normal);
			this.button02.setBackgroundResource(R.drawable.page_selected);
			this.button03.setBackgroundResource(R.drawable.page_normal);
			this.button01.setTextColor(0xff556893);
			this.button02.setTextColor(0xff00c0b4);
			this.button03.setTextColor(0xff556893);
			if ((isRequesting)
					|| (serviceOrders.size() + thanksOrders.size() + extraSlotOrders.size() == 0))
				return;
			this.myHandler.obtainMessage(Globals.MSG_SUCCESS).sendToTarget();
			break;
		case R.id.button03:
			tabPosition = 2;
			this.button01.setBackgroundResource(R.drawable.page_normal);
			this.button02.setBackgroundResource(R.drawable.page_normal);
			this.button03.setBackgroundResource(R.drawable.page_selected);
			this.button01.setTextColor(0xff556893);
			this.button02.setTextColor(0xff556893);
			this.button03.setTextColor(0xff00c0b4);
			if ((isRequesting)
					|| (serviceOrders.size() + thanksOrders.size() + extraSlotOrders.size() == 0))
				return;
			this.myHandler.obtainMessage(Globals.MSG_SUCCESS).sendToTarget();
			break;
		}
	}

	private void showToast(String msg) {
		// Toasts are shown only between onResume and onPause; a reply handled while paused shows
		// none.
		if (this.isResume) {
			Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onResume() {
		this.isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		this.isResume = false;
		super.onPause();
	}

	private void setListener() {
		this.back_button.setOnClickListener(this);
		this.listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Returns false, leaving the long press unhandled.
						return false;
					}
				});
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// More data loads only when no request is running, totalCount exceeds start and
				// the footer is the last visible row. Any exception from the position lookup
				// counts as not being at the end.
				if ((!isRequesting) && (totalCount > start)) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition()) {
							scrollEnd = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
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
		this.listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull made while a request is running is ignored.
				if (isRequesting)
					return;
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					// Only the first list is cleared here and paging restarts at 0..9. The handler
					// refills all three lists once a code-2 reply arrives.
					serviceOrders.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				} else {
					myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
				}
			}
		});
		this.listView.setItemsCanFocus(true);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
	}

	private void setAdapter() {
		serviceOrders = new ArrayList<Order>();
		// The adapter starts on serviceOrders; the handler later switches it among the three lists
		// by tabPosition.
		adapter = new OrderListAdapter(this, serviceOrders);
		this.listView.setAdapter(adapter);

		thanksOrders = new ArrayList<Order>();
		extraSlotOrders = new ArrayList<Order>();
		// The adapter reports item clicks to onItemClick.
		adapter.setOnItemClickListener(this);
	}

	private void getData() {
		// Without a network no thread starts, and the handler shows the retry footer instead.
		if (NetworkUtils.isNetworkConnected(OrderListActivity.this)) {
			isRequesting = true;
			final int no = ++requestNo;
			// The timeout is posted before the thread starts, so it is pending when the reply is
			// handled and removeCallbacks in the handler cancels it.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// msg starts as a failure with the cannot-connect text and stays that way when
					// the service returns null.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Waits one second before the request; this wait counts toward the
						// 30-second timeout.
						Thread.sleep(1000);
						String result = HttpMessageService
								.getAllIndent_br(userId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int retCode = obj.getInt("code");
							// Only code 2 counts as success; any other code sends the reply's desc
							// as failure text.
							if (retCode == 2) {
								List<Order> serviceRows = new ArrayList<Order>();
								List<Order> thanksRows = new ArrayList<Order>();
								List<Order> extraSlotRows = new ArrayList<Order>();
								JSONArray resArry = obj.getJSONObject("result")
										.getJSONArray("getAllIndent_br");
								for (int i = 0; i < resArry.length(); i++) {
									JSONObject itemObj = resArry.getJSONObject(i);
									Order item = new Order();
									item.setId(itemObj.getString("indent_id"));
									item.setYsId(itemObj.getString("d_id"));
									item.setYsName(itemObj.getString("user_name"));
									// img_url and fc_id are read through JsonUtils, while the
									// other keys use getString or getInt. Those throw
									// JSONException when a key is missing, which turns the whole
									// reply into MSG_EXCEPTION.
									item.setYsImg(JsonUtils.getJSONString(itemObj, "img_url"));
									item.setState(itemObj.getInt("status"));
									item.setStartTime(itemObj.getString("begin_date"));
									item.setEndTime(itemObj.getString("end_date"));
									item.setPrice(itemObj.getString("price"));
									item.setDuration(itemObj.getString("duration"));
									item.setType(itemObj.getInt("type"));
									item.setTime(itemObj.getString("iTime"));
									item.setFc_id(JsonUtils.getJSONString(itemObj, "fc_id"));
									// Adding at index 0 reverses the server order within each
									// list: rows A, B, C are shown as C, B, A. Rows whose type is
									// not 0, 1 or 2 are skipped.
									if(item.getType() == 0){
										serviceRows.add(0, item);
									}else if(item.getType() == 2){
										thanksRows.add(0, item);
									}else if(item.getType() == 1){
										extraSlotRows.add(0, item);
									}
								}
								// Moves the paging window forward by ROW_COUNT: from 0..9 the
								// first success gives start 10 and end 19.
								start = (end + 1);
								end = (end + ROW_COUNT);
								// Index 0, 1 and 2 of this list fill serviceOrders, thanksOrders
								// and extraSlotOrders in the handler, matching tabPosition 0, 1
								// and 2.
								msg.obj = Arrays.asList(serviceRows, thanksRows, extraSlotRows);
								msg.what = Globals.MSG_SUCCESS;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// A result that arrives after the timeout message has already cleared
					// isRequesting, or after a newer request has started, is dropped, so the late
					// data is never shown.
					if (isRequesting && no == requestNo) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	/**
	 * Created on the main thread, so every list and view change happens there. Each message first
	 * cancels the pending timeout.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// Only the no-network case makes the footer visible again.
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// obj holds the Exception set by the worker, and its message is appended to the
				// toast.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			// Binds the adapter to the list of the selected tab. Tab clicks reuse this message to
			// switch lists without a new request; a reply carries the three tabs' orders in obj.
			case Globals.MSG_SUCCESS:
				if (msg.obj != null) {
					// The unchecked cast expects the worker's list of three order lists in tab
					// order.
					List<List<Order>> tabs = (List<List<Order>>) msg.obj;
					serviceOrders.clear();
					serviceOrders.addAll(tabs.get(0));
					thanksOrders.clear();
					thanksOrders.addAll(tabs.get(1));
					extraSlotOrders.clear();
					extraSlotOrders.addAll(tabs.get(2));
				}
				if(tabPosition == 0){
					adapter.setList(serviceOrders);
				}else if(tabPosition == 1){
					adapter.setList(thanksOrders);
				}else{
					adapter.setList(extraSlotOrders);
				}
				adapter.notifyDataSetChanged();
				// Finishes the refresh with a "last updated" label built from a resource string
				// and the current local date and time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// With totalCount 0 and start 10 after a first success, 0 <= 10 holds, so the
				// spinner is hidden and the footer text is cleared.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// An empty tab hides the list and shows the empty text, so switching tabs can flip
				// these two views.
				if (adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					empty.setVisibility(View.GONE);
				}
				break;
			case Globals.MSG_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// obj holds either the default cannot-connect text or the reply's desc.
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Cleared for every message type, so scrolling, refresh and tab switching are allowed
			// again.
			isRequesting = false;
		}
	};
	/**
	 * getData posts this 30 seconds ahead. If it runs before the reply arrives, the handler clears
	 * isRequesting and the worker's reply is then discarded.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the list of the current tab, the same list the adapter shows; positions
		// out of range are ignored.
		if(tabPosition == 0){
			if (position >= 0 && position < serviceOrders.size()) {
				controller.goOrderDetailActivity(this, serviceOrders.get(position).getId());
			}
		}else if(tabPosition == 1){
			if (position >= 0 && position < thanksOrders.size()) {
				controller.goOrderDetailActivity(this, thanksOrders.get(position).getId());
			}
		}else if(tabPosition == 2){
			if (position >= 0 && position < extraSlotOrders.size()) {
				controller.goOrderDetailActivity(this, extraSlotOrders.get(position).getId());
			}
		}
	}
}
