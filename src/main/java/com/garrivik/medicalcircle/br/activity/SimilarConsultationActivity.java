/*
 * Shows consultations similar to a question text passed in the launching intent. The results come
 * from a search request run on a worker thread and are handed back to the UI through a Handler.
 * onCreate reads the user id and the "dept" and "ask" extras, picks a stored session, builds the
 * adapter, wires the listeners and starts the first request. Each request sets isRequesting and
 * schedules a 30-second timeout; handleMessage cancels the timeout, updates the list and footer,
 * and clears isRequesting. Pull-to-refresh resets paging, and scrolling onto the footer fetches
 * again while the server reports more rows than start.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.SimilarAdapter;
import com.garrivik.bean.Session;
import com.garrivik.bean.Similar;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//相似会诊页面
public class SimilarConsultationActivity extends Activity  implements View.OnClickListener{
	
	private Context context;
	private ClientController controller;
	private PullToRefreshListview listView;
	private List<Similar> list;
	private SimilarAdapter adapter;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Set by both fetch methods before their thread starts and cleared at the end of every
	 * handleMessage. Scroll and refresh check it so only one request runs at a time, and the
	 * worker checks it to drop a result that arrives after the timeout message.
	 */
	private boolean isRequesting = false;//是否正在请求数据
	private Button back_button,sub_button;
	/**
	 * Overwritten with the server's row count on each successful parse and compared against start
	 * to decide whether more rows remain.
	 */
	private int totalCount = 0;// 总数量
	private final int ROW_COUNT = 1000;// 每次显示数量
	/**
	 * start is the index of the first row of the next page and end the last; with ROW_COUNT 1000
	 * they go from 0/999 to 1000/1999 after one success.
	 */
	private int start = 0;
	private int end = ROW_COUNT-1;
	private boolean isResume = false;
	private LinearLayout lay_show;
	private String ks_name,ask;
	private SessionDB sessionDB;
	private String userId;
	/**
	 * Default used when no stored session matches in getSession; the adapter and the chat screen
	 * both receive this reference.
	 */
	private Session session = new Session();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.similar_consultation);
		
		context = getApplicationContext();
		controller = ClientController.getController(context);
		sessionDB = new SessionDB(this);
		SharedPreferences sp = getSharedPreferences("config",
				MODE_PRIVATE);
		userId = sp.getString("userid", "");
		
		// getExtras() must not be null here, but either string is null when its key is absent.
		ks_name = getIntent().getExtras().getString("dept");
		ask = getIntent().getExtras().getString("ask");
        System.out.println("ks_name-------->"+ks_name);
		initViews();
		// Must run before setAdapter, because the adapter is given the session reference at
		// construction and would not see a later reassignment.
		getSession();
		setAdapter();
		setListener();
		getDataByAsk();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		sub_button = (Button) findViewById(R.id.sub_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer shows the load or retry status text and a progress bar; it is disabled so
		// that it does not act as a clickable row.
		loadMoreView = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		lay_show = (LinearLayout) findViewById(R.id.lay_show);
	}
	
	private void setAdapter() {
		list = new ArrayList<Similar>();
		adapter = new SimilarAdapter(this, list,controller,session);
		listView.setAdapter(adapter);
	}
	
	private void getSession(){
		// If several stored sessions have sid "0", the last one in the returned order wins; if
		// none match, the default empty Session stays.
		List<Session> recents = sessionDB.getAll(userId);
		for(Session recent : recents){
			if(recent.getSid().equals("0")){
				session = recent;
			}
		}
	}
	
	private void setListener(){
		back_button.setOnClickListener(this);
		sub_button.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The click position is shifted down by one before indexing list, and the range
				// check drops any position that falls outside list, e.g. position 0 maps to -1 and
				// is ignored.
				int position = arg2 - 1;
				if (position >= 0 && position < list.size()) {
				   // State is sent as text; both fetch methods set it to "5" on every row.
				   controller.goConsultationChatActivity(SimilarConsultationActivity.this, 
						   list.get(position).getFc_id(), session, list.get(position).getState()+"", ks_name, list.get(position).getUserId(), list.get(position).getContent());	
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards each scroll event to the list widget's own methods before the load-more
				// check.
				listView.onScrollStateChanged(view, scrollState);
				// Loads more only when idle and the server total exceeds start, e.g. totalCount
				// 1500 with start 1000.
				if (!isRequesting && totalCount>start) {
					boolean scrollEnd = false;
					try {
						// The footer counts as reached when it is the last visible position; any
						// exception from the lookup is treated as not reached.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					if (scrollEnd) {
						// 加载更多
						foot_more
								.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getDataByAsk();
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
				// While a request is running the refresh is ignored, and the running request's
				// message later ends the refresh indicator.
				if (!isRequesting) {// 如果不在刷新状态
					foot_progress.setVisibility(View.GONE);
					foot_more
							.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						// Paging is reset and the list emptied before refetching, so the new first
						// page is not added after stale rows.
						start = 0;
						end = ROW_COUNT-1;
						list.clear();
						adapter.notifyDataSetChanged();
						getDataByAsk();
					} else {
						// With no network, the refresh is still closed by the handler's
						// network-error branch.
						myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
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
			
		case R.id.sub_button:
			controller.goAddConsultationActivity(SimilarConsultationActivity.this,false);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Fetches a page by department with searchFcType. Success needs code 2, and a failure shows
	 * the server's desc. arg1 stays 0, so the handler appends these rows rather than replacing the
	 * list.
	 */
	private void getData() {

		if (NetworkUtils.isNetworkConnected(this)) {
			
			isRequesting = true;
			// If no message reaches the handler within 30 seconds, the timeout runnable posts
			// MSG_TIME_OUT.
			myHandler.postDelayed(timeout, 30000);
			
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// A null result leaves this default failure text, which the handler shows as a
					// toast.
					msg.what = Globals.MSG_FAILURE;
					
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// The page number is derived from start: start 0 gives page 1, and start
						// 1000 gives page 2.
						String result = HttpPatientService.searchFcType(ks_name, ROW_COUNT+"", (start/ROW_COUNT+1) + "",userId);
						System.out.println("ROW_COUNT--->"+ROW_COUNT);
						System.out.println("page----->"+(start/ROW_COUNT+1));
						System.out.println("result---------->"+result);
						if(result != null){
							JSONObject obj = new JSONObject(result);
							if(obj.getInt("code")==2){
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("searchFcType");
								totalCount = obj.getJSONObject("result").getInt("totalCount");
								System.out.println("totalCount--------------->"+totalCount);
								
								List<Similar> rows = new ArrayList<Similar>();
								for(int i = 0; i < resArray.length(); i ++){
									JSONObject resObj = resArray.getJSONObject(i);
									Similar s = new Similar();
									s.setFc_id(resObj.getString("id"));
									s.setUserId(resObj.getString("user_id"));;
									s.setName(resObj.getString("name"));
									s.setImg(resObj.getString("img_url"));
									s.setState("5");
									s.setContent(resObj.getString("content"));
								
									rows.add(s);
								}
								start = end + 1;
								end = end + ROW_COUNT;
								msg.obj = rows;
								msg.what = Globals.MSG_SUCCESS;
							}else{
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The handler casts obj back to Exception to build its message.
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// 表示请求没有超时
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}
	
	/**
	 * Runs a text search on ask. The response holds response.docs, response.numFound and a
	 * highlighting object keyed by row id.
	 */
	private void getDataByAsk() {

		if (NetworkUtils.isNetworkConnected(this)) {
			
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpPatientService.searchZX(ask);
						if(result != null){
							JSONObject obj = new JSONObject(result);
							JSONArray resArray = obj.getJSONObject("response").getJSONArray("docs");
							
								totalCount = obj.getJSONObject("response").getInt("numFound");
							
								// Each call replaces the whole list (arg1 1 tells the handler),
								// while start and end below still advance by one page.
								List<Similar> rows = new ArrayList<Similar>();
								for(int i = 0; i < resArray.length(); i ++){
									JSONObject resObj = resArray.getJSONObject(i);
									Similar s = new Similar();
									s.setFc_id(resObj.getString("id"));
									s.setUserId(resObj.getString("user_id"));
									s.setName(resObj.getString("user_name"));
									// Every other field uses getString, which throws for a missing
									// key and turns the whole response into MSG_EXCEPTION.
									s.setImg(JsonUtils.getJSONString(resObj, "user_img"));
									s.setState("5");
									s.setContent(resObj.getString("r_content"));
								
									rows.add(s);
								}
								start = end + 1;
								end = end + ROW_COUNT;
								msg.obj = rows;
								msg.arg1 = 1;
								msg.what = Globals.MSG_SUCCESS;
								
					    	    // If highlighting is absent, getJSONObject throws and the catch
					    	    // overwrites what and obj, so rows already parsed are not shown.
					    	    JSONObject highlighting = obj.getJSONObject("highlighting");
					    	    
								for(Similar temp : rows){
									// Looks up highlights by the row id; rows without an entry
									// keep no hint, and only the first r_content snippet is used.
									JSONObject object = JsonUtils.getJSONObject(highlighting, String.valueOf(temp.getFc_id()));
									if(object != null){
										JSONArray array = object.getJSONArray("r_content");
										if(array.length() > 0){
											temp.setContentHint(array.getString(0));
										}
									}
								}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// 表示请求没有超时
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}
	
	/**
	 * Posted on the same handler as results; whichever message arrives first removes the pending
	 * one.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// 请求超时
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};
	
	//更新页面数据的主线程
	private final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			//移除超时的Runnable
			this.removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:// 没有网络
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:// 请求超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still true here because it is cleared only after the switch.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:// 请求异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				if (msg.arg1 == 1) {
					list.clear();
				}
				// Unchecked cast; every MSG_SUCCESS sent by the fetch methods carries a
				// List<Similar>.
				list.addAll((List<Similar>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// True when every reported row has been fetched, e.g. numFound 12 with start now
				// 1000.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					if (list.size() == 0) {
						foot_more
								.setText(R.string.nodata);
					} else {
						lay_show.setVisibility(View.VISIBLE);
						
						foot_more.setText("");
					}
				}else{
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					lay_show.setVisibility(View.VISIBLE);
				}
				// An empty list overrides any footer text set above with the no-similar-results
				// message.
				if(list.size() == 0){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.nosearch_similar);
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
			default:
				break;
			}
			// Cleared after every message, including the timeout, so a late worker result is
			// dropped and a new request may start.
			isRequesting = false;
		}
	};
	
	@Override
	protected void onResume() {
		// isResume only gates toasts, so nothing is shown while the activity is paused.
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	private void showToast(String text) {
		// When paused, the message is silently dropped rather than queued.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}
}
