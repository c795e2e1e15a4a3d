package com.garrivik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MedicalRecordAdapter;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的病历中按类别(type)列出本人病历的标签页: 分页加载(每页 10 条), 下拉刷新, 点击看详情。
 */
abstract class CaseListFragment extends Fragment {

	private static final int ROW_COUNT = 10;
	private final int type;
	private int totalCount = 0;
	private int start = 0;
	private boolean isRequesting = false;
	private boolean isResume = false;
	private List<MedicalRecord> list = new ArrayList<MedicalRecord>();
	private MedicalRecordAdapter adapter;
	private String userId;
	private PullToRefreshListview listView;
	private View loadMoreView, empty, time_line;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private Handler handler = new Handler();

	CaseListFragment(int type) {
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		userId = getActivity().getSharedPreferences("config", 0).getString("userid", "");
		View view = inflater.inflate(R.layout.activity_my_medical_records_fragment, container, false);
		time_line = view.findViewById(R.id.time_line);
		empty = view.findViewById(R.id.empty);
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView, null, false);
		adapter = new MedicalRecordAdapter(getActivity(), list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// 第 0 行是下拉刷新的头
				if (position - 1 >= 0 && position - 1 < list.size()) {
					ClientController.getController(getActivity()).goMedicalRecordDetailActivity(getActivity(),
							list.get(position - 1));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				listView.onScrollStateChanged(v, scrollState);
				// 滚到底部的加载行时取下一页
				if (!isRequesting && totalCount > start
						&& v.getPositionForView(loadMoreView) == v.getLastVisiblePosition()) {
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView v, int first, int visible, int total) {
				listView.onScroll(v, first, visible, total);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!isRequesting) {
					list.clear();
					start = 0;
					getData();
				}
			}
		});
		if (list.size() == 0) {
			getData();
		} else {
			show();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		isResume = true;
	}

	@Override
	public void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * 点击刷新: 重新从第一页加载
	 */
	public void refresh() {
		listView.clickRefresh();
	}

	private void getData() {
		if (!NetworkUtils.isNetworkConnected(getActivity())) {
			final String text = getString(R.string.no_connection);
			handler.post(new Runnable() {
				@Override
				public void run() {
					fail(text);
				}
			});
			return;
		}
		isRequesting = true;
		foot_progress.setVisibility(View.VISIBLE);
		foot_more.setText(R.string.loading);
		final String page = String.valueOf(start / ROW_COUNT + 1);
		final String noServer = getString(R.string.cannot_connection_server);
		final String excption = getString(R.string.contection_excption);
		new Thread() {
			@Override
			public void run() {
				String error = noServer;
				try {
					String result = HttpCaseService.findCase2(userId, page, String.valueOf(ROW_COUNT), type);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							final int total = obj.getJSONObject("result").getInt("total");
							final List<MedicalRecord> rows = parse(obj.getJSONObject("result").getJSONArray("caseList"));
							handler.post(new Runnable() {
								@Override
								public void run() {
									totalCount = total;
									list.addAll(rows);
									start += ROW_COUNT;
									isRequesting = false;
									show();
								}
							});
							return;
						}
						error = obj.getString("desc");
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = excption + e.getMessage();
				}
				final String text = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						fail(text);
					}
				});
			}
		}.start();
	}

	private List<MedicalRecord> parse(JSONArray array) throws Exception {
		List<MedicalRecord> rows = new ArrayList<MedicalRecord>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject resObj = array.getJSONObject(i);
			MedicalRecord data = new MedicalRecord();
			data.setId(resObj.getString("id"));
			data.setUserId(resObj.getString("user_id"));
			data.setUserName(resObj.getString("user_name"));
			data.setUserImg(resObj.getString("user_img"));
			data.setWriterId(resObj.getString("writer_id"));
			data.setWriterName(resObj.getString("writer_name"));
			data.setWriterImg(resObj.getString("writer_img"));
			data.setTime(resObj.getString("d_time"));
			data.setContent(resObj.getString("content"));
			data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
			data.setIdcard(JsonUtils.getJSONString(resObj, "idcard"));
			data.setReportId(JsonUtils.getJSONString(resObj, "ck_ichid"));
			JSONArray files = resObj.getJSONObject("casefile").getJSONArray("files");
			for (int j = 0; j < files.length(); j++) {
				JSONObject file = files.getJSONObject(j);
				if (file.getInt("type") == 0) {
					data.getImgs().add(file.getString("url"));
				} else {
					Attachment attachment = new Attachment();
					attachment.setType(file.getInt("type"));
					attachment.setUrl(file.getString("url"));
					attachment.setName(file.getString("file_name"));
					attachment.setSize(file.getLong("size"));
					data.getAttachments().add(attachment);
				}
			}
			rows.add(data);
		}
		return rows;
	}

	private void show() {
		if (!isAdded()) {
			return;
		}
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
		foot_progress.setVisibility(totalCount > start ? View.VISIBLE : View.GONE);
		foot_more.setText(totalCount > start ? getString(R.string.loading) : "");
		time_line.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
		empty.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private void fail(String text) {
		isRequesting = false;
		if (!isAdded()) {
			return;
		}
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		foot_progress.setVisibility(View.GONE);
		foot_more.setText(R.string.rerefresh);
		if (isResume) {
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		}
	}
}
