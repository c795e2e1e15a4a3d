/*
 * Shows a paged, pull-to-refresh list of medical records of case type 2 for the user id saved in
 * the "config" preferences, fetching ten records per page from HttpCaseService on a background
 * thread. getData starts a request, arms a 30-second timeout and posts either the parsed page or
 * an error to myHandler on the main thread. The handler appends records, moves the start/end
 * window forward and updates the footer, the time line and the empty view. Scrolling to the footer
 * loads the next page while records remain, and pulling down clears the list and reloads from page
 * one. isRequesting and requestNo decide whether a finished background request may still deliver
 * its result.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.MedicalRecordAdapter;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.br.Globals;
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
 * 体格检测
 */

public class PhysicaExaminationFragment extends Fragment implements
        OnClickListener {
    private ClientController controller;
    private Button back_button;
    private Button add_button;

    /**
     * Set between onResume and onPause; showToast shows toasts only while this is true.
     */
    private boolean isResume = false;
    /**
     * Record total reported by the server in the last successful response; compared with start to
     * decide whether more pages remain.
     */
    private int totalCount = 0;

    private final int ROW_COUNT = 10;
    /**
     * start is the list index of the first record of the next page and end the index of its last
     * record, so the first page covers 0..9.
     */
    private int start = 0;
    private int end = ROW_COUNT - 1;
    /**
     * Owned by the main thread: filled in handleMessage, cleared in onRefresh, and shared by
     * reference with the adapter, so every change needs notifyDataSetChanged.
     */
    private List<MedicalRecord> list = new ArrayList<MedicalRecord>();
    private MedicalRecordAdapter adapter;
    private String id;
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;
    private String userId;
    private PullToRefreshListview listView;
    /**
     * True from getData until the handler has processed a message; it blocks overlapping loads and
     * refreshes.
     */
    private boolean isRequesting = false;
    /**
     * Incremented by each getData call; a background thread posts only if its captured number
     * still matches.
     */
    private int requestNo;
    private View empty;
    private View time_line;
    /** 列出的病历类别: 体格检测为 2 */
    int caseType = 2;

    @SuppressLint("HandlerLeak")
    private final Handler myHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Any message, not only a result, cancels the pending timeout so it cannot fire again
            // for a request that has already ended.
            removeCallbacks(timeout);
            // Drops messages that arrive after the fragment is detached, before any view or
            // getString call is made.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case Globals.MSG_NETWORK_ERROR:
                    // 网络连接失败
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    // Only the network error case shows the footer again; the other cases only
                    // change its text.
                    loadMoreView.setVisibility(View.VISIBLE);
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    showToast(getString(R.string.no_connection));
                    break;
                case Globals.MSG_TIME_OUT:
                    // 超时
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case Globals.MSG_EXCEPTION:
                    // 连接出错
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    Exception e = (Exception) msg.obj;
                    showToast(getString(R.string.contection_excption)
                            + e.getMessage());
                    break;
                case Globals.MSG_SUCCESS:
                    // 获取数据成功; a replayed 1003 (see onCreateView) carries no page
                    if (msg.obj != null) {
                        // Worked example: with total 15, the first page moves start from 0 to 10
                        // and end from 9 to 19; 15 > 10 keeps the loading footer. The second page
                        // moves start to 20, and 15 <= 20 clears the footer and stops further
                        // scroll loads.
                        totalCount = msg.arg1;
                        list.addAll((List<MedicalRecord>) msg.obj);
                        start = end + 1;
                        end += ROW_COUNT;
                    }
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                            + new Date().toLocaleString());
                    // Applies also to the replayed message, so a recreated view gets the correct
                    // footer state for the records it already holds.
                    if (totalCount <= start) {
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText("");
                    } else {
                        foot_progress.setVisibility(View.VISIBLE);
                        foot_more.setText(R.string.loading);
                    }
                    // Chooses between the time line and the empty placeholder after every success,
                    // including an empty first page.
                    if (list.size() == 0) {
                        time_line.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    } else {
                        time_line.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                    }
                    break;
                case Globals.MSG_FAILURE:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    if (msg.obj != null) {
                        showToast((String) msg.obj);
                    }
                    break;
            }
            // Clearing the flag after every handled message lets the next scroll or refresh start
            // a load. It also makes a still-running thread for the finished request drop its late
            // result.
            isRequesting = false;
        }
    };

    /**
     * Posted 30 seconds after getData starts. If it fires first, the handler treats the request as
     * failed and clears isRequesting, so the thread's later result is discarded.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        id = getActivity().getIntent().getStringExtra("id");
        controller = ClientController.getController(getActivity());
        // An empty string is used as the user id when no "userid" entry is stored.
        SharedPreferences sharedPre = getActivity().getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        userId = sharedPre.getString("userid", "");
        View view = inflater.inflate(R.layout.activity_my_medical_records_fragment,
                container, false);
        time_line = view.findViewById(R.id.time_line);
        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        // 列表底部
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView
                .findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView
                .findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);

        empty = view.findViewById(R.id.empty);
        setAdapter();
        setListener();
        // list is a field, so it keeps its records when the view is recreated. In that case an
        // empty success message restores the footer and empty views instead of fetching again.
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(Globals.MSG_SUCCESS).sendToTarget();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    private void setListener() {
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                if (list.size() > 0) {
                    // arg2 is shifted down by one before indexing list. A position outside list,
                    // such as the footer row, is ignored.
                    int position = arg2 - 1;
                    if (position >= 0 && position < list.size()) {
                        controller.goMedicalRecordDetailActivity(getActivity(),
                                list.get(position));
                    }
                }
            }

        });
        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwards scroll events to the PullToRefreshListview so its own pull handling
                // keeps working alongside the paging logic below.
                listView.onScrollStateChanged(view, scrollState);
                // Only loads while no request is running and the server total is above the next
                // start index.
                if (!isRequesting && totalCount > start) {
                    boolean scrollEnd = false;
                    try {
                        // A load starts only when scrolling changes state while the footer is the
                        // last visible row. Any exception from the lookup is treated as not at the
                        // end.
                        if (view.getPositionForView(loadMoreView) == view
                                .getLastVisiblePosition())
                            scrollEnd = true;
                    } catch (Exception e) {
                        scrollEnd = false;
                        e.printStackTrace();
                    }
                    if (scrollEnd) {
                        empty.setVisibility(View.GONE);
                        foot_more.setText(R.string.loading);
                        foot_progress.setVisibility(View.VISIBLE);
                        // 加载更多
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
                // Ignored while a request is running. Otherwise the footer and the empty view are
                // hidden first.
                if (!isRequesting) {
                    empty.setVisibility(View.GONE);
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
                    if (NetworkUtils.isNetworkConnected(getActivity())) {
                        // 刷新
                        list.clear();
                        adapter.notifyDataSetChanged();
                        start = 0;
                        end = ROW_COUNT - 1;
                        getData();
                    } else {
                        // 网络连接失败
                        myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
                    }
                }
            }
        });
        listView.setItemsCanFocus(true);
    }

    private void setAdapter() {
        adapter = new MedicalRecordAdapter(getActivity(), list);
        listView.setAdapter(adapter);
    }

    /**
     * Skips the toast when the fragment is not resumed, so errors that arrive in the background
     * are not shown later.
     */
    private void showToast(String text) {
        if (isResume)
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    private void getData() {
        // Without a connection, no thread is started and no timeout is armed; a network error
        // message is sent at once.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            isRequesting = true;
            // The captured number ties this thread to this call, so that a newer request
            // supersedes it.
            final int no = ++requestNo;
            myHandler.postDelayed(timeout, 30 * 1000);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    // Starts as a failure carrying the cannot-connect text. That is what gets sent
                    // when the service returns null.
                    msg.what = Globals.MSG_FAILURE;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        // Waits one second before the HTTP call, so each load takes at least that
                        // long.
                        Thread.sleep(1000);
                        String result = HttpCaseService.findCase2(
                                userId,
                                String.valueOf(start / ROW_COUNT + 1),
                                String.valueOf(ROW_COUNT), caseType);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Only code 2 builds a page; any other code sends a failure whose desc
                            // text is shown as a toast.
                            if (obj.getInt("code") == 2) {
                                msg.arg1 = obj.getJSONObject("result").getInt(
                                        "total");
                                List<MedicalRecord> page = new ArrayList<MedicalRecord>();
                                JSONArray resArray = obj.getJSONObject("result")
                                        .getJSONArray("caseList");
                                for (int i = 0; i < resArray.length(); i++) {
                                    JSONObject resObj = resArray.getJSONObject(i);
                                    MedicalRecord data = new MedicalRecord();
                                    // getString, getJSONObject and getInt throw when a key is
                                    // missing, which turns the whole page into an MSG_EXCEPTION
                                    // and discards the records parsed so far.
                                    data.setId(resObj.getString("id"));
                                    data.setUserId(resObj.getString("user_id"));
                                    data.setUserName(resObj
                                            .getString("user_name"));
                                    data.setUserImg(resObj.getString("user_img"));
                                    data.setWriterId(resObj.getString("writer_id"));
                                    data.setWriterName(resObj
                                            .getString("writer_name"));
                                    data.setWriterImg(resObj
                                            .getString("writer_img"));
                                    data.setTime(resObj.getString("d_time"));
                                    data.setContent(resObj.getString("content"));
                                    // type, idcard and ck_ichid are read through JsonUtils helpers
                                    // rather than the direct getters used above.
                                    data.setType(JsonUtils.getJSONInt(resObj,
                                            "type", 0));
                                    data.setIdcard(JsonUtils.getJSONString(resObj, "idcard"));
                                    data.setReportId(JsonUtils.getJSONString(resObj, "ck_ichid"));
                                    JSONArray filesArray = resObj.getJSONObject(
                                            "casefile").getJSONArray("files");
                                    for (int j = 0; j < filesArray.length(); j++) {
                                        JSONObject fileObj = filesArray
                                                .getJSONObject(j);
                                        // File type 0 adds only the URL to the record's image
                                        // list. Every other type becomes an Attachment with its
                                        // type, URL, file name and size.
                                        int type = fileObj.getInt("type");
                                        if (type == 0) {
                                            data.getImgs().add(
                                                    fileObj.getString("url"));
                                        } else {
                                            Attachment attachment = new Attachment();
                                            attachment.setType(type);
                                            attachment.setUrl(fileObj
                                                    .getString("url"));
                                            attachment.setName(fileObj
                                                    .getString("file_name"));
                                            attachment.setSize(fileObj
                                                    .getLong("size"));
                                            data.getAttachments().add(
                                                    attachment);
                                        }
                                    }
                                    page.add(data);
                                }
                                // The page is built in a separate list and handed over in the
                                // message, so the shared list is changed only on the main thread.
                                msg.obj = page;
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
                    // Posts only while this request is still current. After a timeout or another
                    // message has cleared the flag, or a newer request has started, the result is
                    // dropped.
                    if (isRequesting && no == requestNo) {
                        myHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
        }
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 点击刷新
     */
    public void refresh() {
        // Public entry point that asks the list view to run its own refresh.
        listView.clickRefresh();
    }
}
