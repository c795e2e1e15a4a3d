package com.garrivik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.SessionAdapter;
import com.garrivik.bean.ConsultItem;
import com.garrivik.bean.Session;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.MainActivity;
import com.garrivik.medicalcircle.br.activity.MedicalCenterActivity;
import com.garrivik.service.ClientController;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageFragment extends Fragment {

	private static final String TAG = "MessageFragment";

	private PullToRefreshListview listView;

	private TextView empty;

	private View loadMoreView;

	private TextView foot_more;

	private ProgressBar foot_progress;

	private int totalCount = 0;

	private final int ROW_COUNT = 1000;

	private int start = 0;
	private int end = ROW_COUNT - 1;

	private List<Session> list = new ArrayList<Session>();
	private SessionAdapter adapter;

	private ClientController controller;

	private boolean isRequesting = false;

	private SessionDB sessionDB;
	private String userId;

	private boolean isResume = false;

	private int unread = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_message, container, false);

		controller = ClientController.getController(getActivity());
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);

		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);

		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);

		listView.addFooterView(loadMoreView);
		adapter = new SessionAdapter(getActivity(), list);
		listView.setAdapter(adapter);

		empty = (TextView) view.findViewById(R.id.empty);
		listView.setEmptyView(empty);

		setListeners();

		return view;
	}

	private void setListeners() {
		adapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (position >= 0 && position < list.size()) {
					Session session = list.get(position);
					if (session.getType() == 0
							|| session.getType() == 1
							|| session.getType() == 3
							|| session.getType() == 5
							|| session.getType() == 4) {
						showMenuDialog(position);
					}
				}
				return true;
			}
		});
		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (position >= 0 && position < list.size()) {
					Session session = list.get(position);
					if (session.getType() == 0
							|| session.getType() == 1
							|| session.getType() == 3) {
						controller.goChatActivity(getActivity(), session);
					} else if (session.getType() == 2) {
						if ("0".equals(session.getSid()))
							controller.goSystemMessageActivity(getActivity(), session);
					} else if (session.getType() == 4) {
						controller.goConsultationActivity(getActivity(), true);
					} else if (session.getType() == 5) {
						MedicalCenterActivity.jumpActivityFrom(getActivity());
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {

					if (totalCount > start) {
						boolean scrollEnd = false;
						try {
							if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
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
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");

					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		isResume = true;
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		isResume = false;
	}

	private void showToast(String str) {
		if (isResume) {
			Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
		}
	}

	private void getData() {
		new Thread() {
			public void run() {
				refresh();
			}
		}.start();
	}

	void refresh() {
		// Built apart and handed to the handler, which shows it: refresh also runs on a worker thread.
		List<Session> rows = new ArrayList<Session>();
		unread = 0;

		List<Session> recents = sessionDB.getAll(userId);
		boolean haveSystemSession = false;
		for (Session session : recents) {
			if (session.getSid().equals("0")) {
				unread += session.getUnread();
				rows.add(session);
				haveSystemSession = true;
			}
		}
		// Always show a system message entry first, even when none is stored
		if (!haveSystemSession) {
			Session session = new Session();
			session.setUid(userId);
			session.setSid("0");
			session.setType(2);
			session.setName(getString(R.string.system_msg));
			rows.add(session);
		}

		// Pinned sessions come before the others
		for (Session session : recents) {
			if (!session.getSid().equals("0")) {
				if (session.getTop() == 1) {
					unread += session.getUnread();
					rows.add(session);
				}
			}
		}

		for (Session session : recents) {
			if (!session.getSid().equals("0")) {
				if (session.getTop() == 0) {
					unread += session.getUnread();
					rows.add(session);
				}
			}
		}

		addFreeConsultSession(rows);

		addMECSession(rows);

		Message msg = new Message();
		msg.what = Globals.MSG_SUCCESS;
		msg.obj = rows;
		myHandler.sendMessage(msg);
	}

	private void addFreeConsultSession(List<Session> rows) {
		ConsultDB consultDB = new ConsultDB(getActivity());
		ConsultItem recent = consultDB.getRecent(userId, 0);
		if (recent != null) {
			Session session = new Session();
			session.setUid(userId);
			session.setType(4);
			session.setName(getString(R.string.consultation));
			session.setTime(recent.getTime());
			session.setMsg(recent.getRecent());
			session.setUnread(consultDB.getAllUnreadCount(userId, 0));
			unread += session.getUnread();
			// Insert before the first older unpinned session, skipping the system entry at index 0
			boolean isAdded = false;
			for (int i = 1; i < rows.size(); i++) {
				Session temp = rows.get(i);
				if (temp.getTop() == 0) {
					if (temp.getTime() < session.getTime()) {
						rows.add(i, session);
						isAdded = true;
						break;
					}
				}
			}
			if (!isAdded)
				rows.add(session);
		}
	}

	private void addMECSession(List<Session> rows) {
		ConsultDB consultDB = new ConsultDB(getActivity());
		ConsultItem recent = consultDB.getRecent(userId, 1);
		if (recent != null) {
			Session session = new Session();
			session.setUid(userId);
			session.setType(5);
			session.setName(getString(R.string.medical_center));
			session.setTime(recent.getTime());
			session.setMsg(recent.getRecent());
			session.setUnread(consultDB.getAllUnreadCount(userId, 1));
			unread += session.getUnread();

			// Insert before the first older unpinned session, skipping the system entry at index 0
			boolean isAdded = false;
			for (int i = 1; i < rows.size(); i++) {
				Session temp = rows.get(i);
				if (temp.getTop() == 0) {
					if (temp.getTime() < session.getTime()) {
						rows.add(i, session);
						isAdded = true;
						break;
					}
				}
			}
			if (!isAdded)
				rows.add(session);
		}
	}

	private final Handler myHandler = new Handler() {

		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			removeCallbacks(timeout);

			if (isAdded()) {

				switch (msg.what) {

				case Globals.MSG_SUCCESS:
					if (adapter != null) {
						list.clear();
						list.addAll((List<Session>) msg.obj);
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
						((MainActivity) getActivity()).setIndicatorCount(1, unread);
						break;
					}
					return;

				case Globals.MSG_NETWORK_ERROR:

					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();

					loadMoreView.setVisibility(View.VISIBLE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);

					showToast(getString(R.string.no_connection));

					break;

				default:
					break;
				}

				isRequesting = false;
			}
		}
	};

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sessionDB = new SessionDB(getActivity());
		SharedPreferences pre = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		userId = pre.getString("userid", "");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.medicalcircle.br.chat.newmessage");
		filter.addAction("com.garrivik.medicalcircle.br.chat.consultation");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garrivik.medicalcircle.br.chat.newmessage".equals(action)) {
				refresh();
			}
			if ("com.garrivik.medicalcircle.br.chat.consultation".equals(action)) {
				refresh();
			}
		}
	};

	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.delete));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					Session item = list.get(pos);
					if (item.getType() == 5) {
						ConsultDB consultDB = new ConsultDB(getActivity());
						consultDB.delete(userId, 1);
						refresh();
					} else if (item.getType() == 4) {
						ConsultDB consultDB = new ConsultDB(getActivity());
						consultDB.delete(userId, 0);
						refresh();
					} else {
						SessionDB sessionDB = new SessionDB(getActivity());
						sessionDB.delete(userId, item.getSid(), item.getType());
						refresh();
					}
				}
			}
		});
		builder.show();
	}
}
