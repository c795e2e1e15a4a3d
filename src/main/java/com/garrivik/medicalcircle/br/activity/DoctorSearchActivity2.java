/*
 * Shows a paged list of doctors from a search service, filtered by a department, a sub-department
 * and a title that the user picks in two dropdown popups. Each filter pick or pull-to-refresh
 * clears the list, resets the row window to the first page and calls getData. getData runs the
 * HTTP search on a worker thread and reports every outcome as a message to myHandler, which
 * updates the list and footer on the main thread. Scrolling to the footer asks for the next page.
 * The fields start, end, totalCount and isRequesting are shared by the listeners, the worker
 * thread and the handler, and only the handler's success branch moves the row window forward.
 */
package com.garrivik.medicalcircle.br.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorAdapter2;
import com.garrivik.adapter.DoctorKSAdapter;
import com.garrivik.adapter.DoctorKSNextAdapter;
import com.garrivik.adapter.DoctorZCAdapter;
import com.garrivik.bean.Contact;
import com.garrivik.db.CommonDB;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorSearchActivity2 extends Activity implements
		View.OnClickListener {

	/**
	 * Application context, which is passed to the popup adapters and the database helper.
	 */
	private Context context;

	private CommonDB commonDB;

	private Button back_button;
	private Button search_button;
	private RelativeLayout rev_lay_ks;
	private RelativeLayout rev_lay_zc;
	private ImageView img_ks;
	private ImageView img_zc;

	private PullToRefreshListview listView;
	private TextView empty;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;

	private List<Contact> list;
	private DoctorAdapter2 adapter;

	private PopupWindow ipopupwindow_ks;
	private PopupWindow ipopupwindow_zc;
	private PopupWindow ipopupwindow_search;

	private int img_ks_state = 0;

	private DoctorKSAdapter ks_adapter;

	private DoctorKSNextAdapter ks_next_adapter;

	private DoctorZCAdapter zc_adapter;

	private ListView ks_listView;

	private ListView ks_next_listView;

	private ListView zc_listView;

	private List<String> list_doc;

	private List<String> list_doc_next;

	private List<String> list_doc_zc;

	/**
	 * Set by getData and cleared after the handler processes any message. The scroll and refresh
	 * listeners do nothing while it is true, and the worker thread posts its reply only while it
	 * is true.
	 */
	private boolean isRequesting = false;

	/**
	 * Incremented once per request. Each worker thread keeps its own number and posts its reply
	 * only if that number is still the latest one.
	 */
	private int requestNo;

	/**
	 * Total row count from the last successful reply. It is compared with start to decide whether
	 * another page exists.
	 */
	private int totalCount = 0;

	private final int ROW_COUNT = 10;

	/**
	 * start and end are the zero-based row indices of the next page to fetch, for example 0..9 for
	 * the first page when ROW_COUNT is 10.
	 */
	private int start = 0;

	private int end = ROW_COUNT - 1;

	/**
	 * Toasts are shown only while this is true, that is, between onResume and onPause.
	 */
	private boolean isResume = false;

	/**
	 * Department filter sent with the search. An empty string means no department filter, and the
	 * same holds for the next two fields.
	 */
	private String ks_name = "";

	private String ks_name_next = "";

	private String zc_name = "";

	private static final int KS_SUCCESS = 1;

	private ClientController controller;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_search2);
		CommonApp.getInstance().addActivity(this);

		controller = ClientController.getController(getApplicationContext());
		context = getApplicationContext();

		commonDB = new CommonDB(getApplicationContext());

		// The order matters: setListener and setAdapter use the views found by initViews, and
		// setAdapter creates list before getData and the handler touch it.
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void getDoctorKS(View v) {

		String[] array = getResources().getStringArray(
				R.array.departments_and_professional);

		// The all entry goes first, so position 0 in the department popup is always that entry.
		list_doc.add(getResources().getString(R.string.all));
		for (String temp : array) {

			// Entries equal to this literal are left out of the popup.
			if (!temp.equals("无")) {
				list_doc.add(temp);
			}

		}
		System.out.println("list_doc.size()-------------->" + list_doc.size());
		showPop(v);

	}

	private void getDoctorZC(View v) {

		// Built the same way as the department list, with the all entry first and entries equal to
		// the literal skipped.
		String[] array = getResources().getStringArray(R.array.doctor_title);

		list_doc_zc.add(getResources().getString(R.string.all));
		for (String temp : array) {

			if (!temp.equals("无")) {
				list_doc_zc.add(temp);
			}

		}
		showPop_zc(v);

	}

	private void initViews() {

		back_button = (Button) findViewById(R.id.back_button);
		search_button = (Button) findViewById(R.id.search_button);
		rev_lay_ks = (RelativeLayout) findViewById(R.id.rev_lay_ks);
		rev_lay_zc = (RelativeLayout) findViewById(R.id.rev_lay_zc);
		img_ks = (ImageView) findViewById(R.id.img_ks);
		img_zc = (ImageView) findViewById(R.id.img_zc);

		listView = (PullToRefreshListview) findViewById(R.id.listView);
		empty = (TextView) findViewById(R.id.empty);

		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

	}

	public void showPop(View v) {

		// A new popup and a new adapter are created on each open. The adapter is then set over the
		// list just filled by the caller.
		initpopupwindow();
		ipopupwindow_ks.showAsDropDown(v);

		ks_adapter = new DoctorKSAdapter(context, list_doc);
		ks_adapter.notifyDataSetChanged();
		ks_listView.setAdapter(ks_adapter);

	}

	public void showPop_zc(View v) {

		initpopupwindow_zc();
		ipopupwindow_zc.showAsDropDown(v);

		zc_adapter = new DoctorZCAdapter(context, list_doc_zc);
		zc_adapter.notifyDataSetChanged();
		zc_listView.setAdapter(zc_adapter);

	}

	/**
	 * Handles a pick in the first column of the department popup. If the department has exactly
	 * one profession, the list reloads at once for that department. If it has none, list_doc_next
	 * holds only the all entry and the department filter is cleared. Otherwise the second column
	 * is filled and ks_name is set, but no request starts until a sub-item is picked.
	 */
	class MyItemClickListener implements AdapterView.OnItemClickListener {

		public MyItemClickListener() {

		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The second column is emptied before it is refilled from the database for the picked
			// department.
			list_doc_next.clear();
			ks_adapter.notifyDataSetInvalidated();

			String department = list_doc.get(position);
			List<String> professions = commonDB.getProfessionList(department);

			list_doc_next.add(getString(R.string.all));
			list_doc_next.addAll(professions);
			System.out.println("itmes---->" + professions.size());
			System.out.println("list_doc_next1111------->"
					+ list_doc_next.size());
			if (professions.size() == 1) {

				list.clear();
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.loading);

				start = 0;
				end = ROW_COUNT - 1;
				ks_name = department;
				ks_name_next = "";
				getData();
				ipopupwindow_ks.dismiss();

			} else if (list_doc_next.size() == 1
					&& list_doc_next.get(0).equals(getString(R.string.all))) {

				list.clear();
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.loading);

				start = 0;
				end = ROW_COUNT - 1;
				ks_name = "";
				ks_name_next = "";
				getData();
				ipopupwindow_ks.dismiss();
			} else {

				ks_next_adapter = new DoctorKSNextAdapter(context,
						list_doc_next);
				ks_next_adapter.notifyDataSetChanged();
				ks_next_listView.setAdapter(ks_next_adapter);

				ks_name = department;
			}
			System.out.println("dsfafasdf----->" + ks_name);

			// After any branch, these two literal department names are sent as no department
			// filter.
			if (ks_name.equals("全科") || ks_name.equals("其他")) {

				ks_name = "";

			}
			System.out.println("ks_name---------->" + ks_name);

		}

	}

	/**
	 * Handles a pick in the second column. Picking the all entry or the literal one clears all
	 * three filters, including the title, and then page 1 is reloaded.
	 */
	class MySubItemClickListener implements AdapterView.OnItemClickListener {

		public MySubItemClickListener() {

		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			ks_name_next = list_doc_next.get(position);

			System.out.println("ks_name_next------>" + ks_name_next);
			if (ks_name_next.equals(getString(R.string.all)) || ks_name_next.equals("其他")) {

				ks_name = "";
				ks_name_next = "";
				zc_name = "";
			}

			System.out.println("ks_name_next---------->" + ks_name_next);

			list.clear();
			adapter.notifyDataSetChanged();
			foot_progress.setVisibility(View.VISIBLE);
			foot_more.setText(R.string.loading);

			// Resetting the window makes getData request page 1 again.
			start = 0;
			end = ROW_COUNT - 1;

			getData();
			ipopupwindow_ks.dismiss();

		}

	}

	/**
	 * Handles a title pick. The all entry or the literal one means no title filter. The department
	 * filters are kept, and the list reloads from page 1.
	 */
	class MyZCItemClickListener implements AdapterView.OnItemClickListener {

		public MyZCItemClickListener() {

		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			zc_name = list_doc_zc.get(position);
			if (zc_name.equals(getString(R.string.all)) || zc_name.equals("其他")) {
				zc_name = "";

			}

			System.out.println("ks_name---------->" + ks_name
					+ "----ks_name_next---------->" + ks_name_next
					+ "---zc_name---------->" + zc_name);

			list.clear();
			adapter.notifyDataSetChanged();
			foot_progress.setVisibility(View.VISIBLE);
			foot_more.setText(R.string.loading);

			start = 0;
			end = ROW_COUNT - 1;

			getData();
			ipopupwindow_zc.dismiss();

		}

	}

	public void initpopupwindow() {

		// 加载窗口的布局
		View popupwindow = LayoutInflater.from(this).inflate(
				R.layout.popupwindow, null);

		ks_listView = (ListView) popupwindow.findViewById(R.id.pop_listView);
		ks_next_listView = (ListView) popupwindow
				.findViewById(R.id.pop_listView_next);

		// The popup is as wide as the screen and fills the parent's height.
		ipopupwindow_ks = new PopupWindow(popupwindow,
				getWindowManager().getDefaultDisplay().getWidth(),
				LayoutParams.MATCH_PARENT);

		ipopupwindow_ks.setBackgroundDrawable(new BitmapDrawable());
		// 点击空白处popupwindow消失的功能（）。
		ipopupwindow_ks.setOutsideTouchable(true);
		// A focusable popup receives touches and key events until it is dismissed.
		ipopupwindow_ks.setFocusable(true);

		ks_listView.setOnItemClickListener(new MyItemClickListener());

		ks_next_listView.setOnItemClickListener(new MySubItemClickListener());
	}

	public void initpopupwindow_zc() {

		// 加载窗口的布局
		View popupwindow = LayoutInflater.from(this).inflate(
				R.layout.popupwindow_zc, null);

		zc_listView = (ListView) popupwindow.findViewById(R.id.pop_listView_zc);

		ipopupwindow_zc = new PopupWindow(popupwindow,
				getWindowManager().getDefaultDisplay().getWidth(),
				LayoutParams.MATCH_PARENT);

		ipopupwindow_zc.setBackgroundDrawable(new BitmapDrawable());
		// 点击空白处popupwindow消失的功能（）。
		ipopupwindow_zc.setOutsideTouchable(true);
		ipopupwindow_zc.setFocusable(true);

		zc_listView.setOnItemClickListener(new MyZCItemClickListener());
	}

	private void setListener() {

		back_button.setOnClickListener(this);
		search_button.setOnClickListener(this);
		rev_lay_ks.setOnClickListener(this);
		rev_lay_zc.setOnClickListener(this);

		// Returning false leaves the long click unconsumed.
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
				// the pull-to-refresh header occupies position 0
				int location = arg2 - 1;
				if (location >= 0 && location < list.size()) {

					controller.goUserDetailActivity(DoctorSearchActivity2.this,
							list.get(location));
				}
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The events are forwarded so the pull-to-refresh list still sees them.
				listView.onScrollStateChanged(view, scrollState);

				// A next page is loaded only when no request runs and the server reported more
				// rows than start. For example, with totalCount 25 and start 20, rows 20..29 are
				// requested as page 3.
				if (!isRequesting && totalCount > start) {

					boolean isLast = false;
					try {

						// The next page loads only when the footer view is the last visible row.
						// If the position lookup throws, isLast stays false.
						isLast = view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isLast) {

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

				// A refresh while a request is running is ignored.
				if (!isRequesting) {

					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils
							.isNetworkConnected(getApplicationContext())) {

						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();

					} else {
						// When offline, the list is kept and only the network error message is
						// sent.
						myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
					}

				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<Contact>();
		adapter = new DoctorAdapter2(this, list);
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_button:

			finish();
			break;

		case R.id.search_button:

			// The doctors loaded so far are passed to the next screen.
			controller.goDoctorSearchActivity3(DoctorSearchActivity2.this, list);
			break;
		case R.id.rev_lay_ks:

			// Fresh lists each time, because getDoctorKS appends to list_doc; reusing it would
			// duplicate entries on every open.
			list_doc = new ArrayList<String>();
			list_doc_next = new ArrayList<String>();

			getDoctorKS(v);

			break;

		case R.id.rev_lay_zc:
			// Created fresh before each open, like the department lists.
			list_doc_zc = new ArrayList<String>();

			getDoctorZC(v);

			break;

		default:
			break;
		}
	}

	// fires when a request takes too long
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {

			// The timeout is reported through myHandler, so it is handled on the main thread like
			// every other outcome.
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler myHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			// Any message cancels the pending timeout, so a reply that arrives within 30 seconds
			// produces no timeout message.
			removeCallbacks(timeout);
			switch (msg.what) {

			case Globals.MSG_NETWORK_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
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
				// The timeout toast is shown only if a request is still marked as running.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case Globals.MSG_EXCEPTION:

				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				// The page window moves forward only here. For example, start 0 and end 9 become
				// start 10 and end 19.
				list.addAll((List<Contact>) msg.obj);
				totalCount = msg.arg1;
				start = end + 1;
				end += ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// If the server total is no more than start, no rows remain. For example, a total
				// of 7 after the first page leaves start at 10.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					if (list.size() == 0) {

						foot_more.setText(R.string.nodata);

					} else {
						foot_more.setText("");
					}

				} else {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.loading);
				}
				// An empty result replaces the footer text chosen above with the no-results
				// message.
				if (list.size() == 0) {
					foot_progress.setVisibility(View.GONE);

					foot_more.setText(R.string.no_search_ys);

				}
				break;
			case Globals.MSG_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;

			}
			// Cleared after every message, including a network error sent when no request was
			// started.
			isRequesting = false;

		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back without key repeat finishes the activity, and the event is still passed on to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();

		}
		return super.onKeyDown(keyCode, event);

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

	/**
	 * A filter picked while a request runs starts a new one, and only the newest request posts its
	 * reply. The timeout is posted first so that a silent server still ends in message 1001 after
	 * 30 seconds.
	 */
	private void getData() {

		// When offline, no thread is started and no timeout is posted. The handler gets a network
		// error message straight away.
		if (NetworkUtils.isNetworkConnected(DoctorSearchActivity2.this)) {

			isRequesting = true;
			final int no = ++requestNo;

			// The timeout is posted before the thread starts, so it is already pending when the
			// reply arrives and the handler cancels it.
			myHandler.postDelayed(timeout, 30000);

			new Thread() {

				@Override
				public void run() {

					super.run();

					// The message starts as a failure with the cannot-connect text. That is what
					// gets sent if the service returns null.
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// The page number comes from start, so start 0 gives page 1 and start 10
						// gives page 2. The filter fields are read here, after the one-second
						// sleep.
						String result = HttpSearchService.searchDoc(ks_name,
								ks_name_next, zc_name, (start / ROW_COUNT) + 1,
								ROW_COUNT);
						System.out.println("result----->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");

							// Only code 2 is treated as success. Any other code sends the reply's
							// desc text as a failure.
							if (code == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("searchDoc");

								// The server's total row count travels in arg1 and becomes
								// totalCount in the handler.
								msg.arg1 = obj.getJSONObject("result").getInt("total");
								System.out.println("totalCount--------------->"+msg.arg1);
								List<Contact> rows = new ArrayList<Contact>();

								for (int i = 0; i < resArray.length(); i++) {

									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact item = new Contact();

									// JSONObject.getString throws when id or name is missing. The
									// whole page then goes to the exception branch.
									item.setId(resObj.getString("id"));
									item.setName(resObj.getString("name"));

									item.setImg(JsonUtils.getJSONString(resObj,
											"imgurl"));

									item.setWorkplace(JsonUtils.getJSONString(
											resObj, "workplace"));
									item.setIntroduce(JsonUtils.getJSONString(
											resObj, "information"));
									item.setPosition(JsonUtils.getJSONString(
											resObj, "position"));
									item.setMobile(JsonUtils.getJSONString(
											resObj, "mobile"));
									// Every doctor row gets type 0.
									item.setType(0);
									rows.add(item);
								}

								msg.obj = rows;
								msg.what = Globals.MSG_SUCCESS;

							} else {
								msg.obj = obj.getString("desc");
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception itself is sent, and the handler appends its message to the
						// toast.
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}

					// After the timeout message has been handled, isRequesting is false, so a late
					// reply is not posted; nor is the reply of a request that a newer one replaced.
					if (isRequesting && no == requestNo)
						myHandler.sendMessage(msg);

				}
			}.start();
		} else {

			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);

		}
	}

	private void showToast(String text) {

		// The toast is skipped while the activity is not resumed.
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();

	}
}
