/*
 * Loads a hospital's news one page at a time on a worker thread and passes each result as a list
 * of maps to myHandler on the main thread. The handler appends the maps for SimpleAdapter to show,
 * advances start and clears isRequesting. isRequesting, start and totalCount are shared by the
 * scroll, pull and load paths. They decide whether a new page may be asked for, which page it is,
 * and whether the footer still offers more. A 30-second timeout ends a request that never answers.
 */
package com.garrivik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dynamics tab of DoctorSearchActivity6: the news of the hospital "hi_id" of the screen's
 * intent (title, time, text), ROW_COUNT a page. Pull reloads the first page, scrolling to the
 * footer loads the next.
 */
public class HospitalDynamicsFragment extends Fragment {

	private PullToRefreshListview listView;
	private TextView empty, foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private String hi_id;
	private boolean isRequesting = false;
	private int totalCount = 0;
	/**
	 * Page size. The page requested is start / ROW_COUNT + 1, so start 0 asks for page 1 and start
	 * 10 for page 2.
	 */
	private final int ROW_COUNT = 10;
	private int start = 0;

	/**
	 * getData posts this 30 seconds ahead, and any message to the handler removes it, so it fires
	 * only while a request is still open.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			myHandler.sendEmptyMessage(Globals.MSG_TIME_OUT);
		}
	};

	private final Handler myHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);
			// the screen may have closed while the request ran
			if (!isAdded())
				return;
			// Every outcome hides the footer progress and offers a retry; only success replaces
			// that text and sets a new refresh time.
			listView.onRefreshComplete();
			foot_progress.setVisibility(View.GONE);
			foot_more.setText(R.string.rerefresh);
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR: // no network
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT: // timeout
				// The toast shows only while a request is open; isRequesting is cleared
				// afterwards, so a late worker reply is dropped.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION: // connection exception
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS: // page loaded
				list.addAll((List<Map<String, String>>) msg.obj);
				// start advances by a full page whatever came back. With totalCount 10, one page
				// leaves start at 10; 10 > 10 is false, so the footer goes blank and no second
				// page is requested.
				start += ROW_COUNT;
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_more.setText(totalCount > start ? getString(R.string.loading) : "");
				// The empty view shows only after a successful load leaves no rows at all.
				empty.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
				break;
			case Globals.MSG_FAILURE: // server message
				showToast((String) msg.obj);
				break;
			}
			adapter.notifyDataSetChanged();
			isRequesting = false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hospital_dynamics, container, false);
		hi_id = getActivity().getIntent().getExtras().getString("hi_id");
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		empty = (TextView) view.findViewById(R.id.empty);
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		// SimpleAdapter copies each map's title, time and content into tv_title, tv_time and
		// tv_content, pairing the two arrays by position.
		adapter = new SimpleAdapter(getActivity(), list, R.layout.item_hospital_dynamics,
				new String[] { "title", "time", "content" }, new int[] { R.id.tv_title, R.id.tv_time, R.id.tv_content });
		listView.setAdapter(adapter);
		setListener();
		// the tab's view is made again each time the tab is shown: load from the first page
		list.clear();
		start = 0;
		foot_progress.setVisibility(View.VISIBLE);
		getData();
		return view;
	}

	private void setListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first, so PullToRefreshListview keeps tracking the scroll for its pull
				// header.
				listView.onScrollStateChanged(view, scrollState);
				// A next page starts only when no load runs, totalCount exceeds the rows paged
				// through, and the footer is the last visible row.
				if (!isRequesting && totalCount > start
						&& view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignored while a load runs; otherwise the list empties and loading restarts from
				// page 1.
				if (!isRequesting) {
					foot_more.setText("");
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					getData();
				}
			}
		});
	}

	private void getData() {
		// Without a network the handler gets an error at once, and neither isRequesting nor the
		// timeout is set.
		if (!NetworkUtils.isNetworkConnected(getActivity())) {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			return;
		}
		isRequesting = true;
		myHandler.postDelayed(timeout, 30000L);
		// Computed on the main thread from start before the worker begins.
		final int page = start / ROW_COUNT + 1;
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Globals.MSG_FAILURE;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					// A null result keeps the failure message set above. A code of 2 yields rows
					// from result.list and the count from result.totalCount; any other code shows
					// desc.
					String result = HttpNewsService.getHosDy(hi_id, page, ROW_COUNT);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							totalCount = obj.getJSONObject("result").getInt("totalCount");
							List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								Map<String, String> item = new HashMap<String, String>();
								// The keys must be the ones given to SimpleAdapter, or the row's
								// views stay empty.
								item.put("title", JsonUtils.getJSONString(resObj, "title"));
								item.put("time", JsonUtils.getJSONString(resObj, "time"));
								item.put("content", JsonUtils.getJSONString(resObj, "content"));
								rows.add(item);
							}
							msg.what = Globals.MSG_SUCCESS;
							msg.obj = rows;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = Globals.MSG_EXCEPTION;
				}
				// A request that the timeout already ended sends nothing, so its rows are never
				// added.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void showToast(String text) {
		Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
