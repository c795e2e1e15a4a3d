/*
 * Lists shop goods fetched from the server in a pull-to-refresh list, and opens a tapped item's
 * link in a web view screen or a browser. getData runs the HTTP call on a worker thread, parses
 * the goods into a new list and posts it to myHandler, with a 30-second timeout posted alongside.
 * The handler appends the rows on success and resets the footer and refresh header on every
 * outcome. isRequesting blocks overlapping loads from refresh and scroll, and requestNo tags each
 * request so only the newest one delivers. start and end track a row window of ROW_COUNT rows; the
 * worker advances it after each successful parse and pull-to-refresh resets it.
 */
package com.garrivik.medicalcircle.br.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.StoreAdapter;
import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Goods;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpConsultService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthStoreActivity extends BaseNotifActivity implements View.OnClickListener{
	private static String TAG = HealthStoreActivity.class.getSimpleName();
	private Button back_button;
	private List<Goods> list;
	private StoreAdapter adapter;
	private ClientController controller;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Tracks whether the activity is between onResume and onPause; showToast stays silent
	 * otherwise.
	 */
	private boolean isResume = false;
	private String userId;
	private int totalCount = 0;
	/**
	 * The window starts at rows 0 to 999; after one successful load it becomes 1000 to 1999.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = ROW_COUNT-1;
	private boolean isRequesting = false;
	/**
	 * Incremented by each getData call; a worker posts its result only if its number is still the
	 * latest.
	 */
	private int requestNo;
	
	private TextView empty;	//无商品信息时显示
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_store);
		// Registers this activity with the app-wide activity list kept by CommonApp.
		CommonApp.getInstance().addActivity(this);

		controller = ClientController.getController(getApplicationContext());
		userId=getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid","");
		initViews();
		setListener();
		setAdapter();
		getData();
	}
	
	private void initViews()
	{
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer is inflated without a parent and disabled, so it does not act as a clickable
		// item. Its position is what the scroll listener compares against the last visible row.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		empty = (TextView)findViewById(R.id.empty);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press; the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 按返回键时返回按钮点击事件
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.back_button:
			finish();
			break;
		}
	}
	
	private void showToast(String text) {
		if(isResume)
		{
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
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
	
	private void setListener()
	{
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// Positions are offset by one from list indexes, so position 1 maps to goods 0;
				// the bounds check ignores any position outside list.
				int i = index - 1;
				if(i >=0 && i < list.size())
				{
					String url = list.get(i).getUrl();
					// An item with no link opens a default store page in an external viewer
					// instead of the in-app web view.
					if(TextUtils.isEmpty(url)){
						goWebView("http://m.provider.example");
					}
					else{
						WebviewActivity.jump(HealthStoreActivity.this, list.get(i).getName(), url);
					}
				}
				
			}
			
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Forwarded so the pull-to-refresh list view still receives the scroll events this
				// listener replaces.
				listView.onScrollStateChanged(view, scrollState);
				// Loads more only while idle, only while totalCount exceeds start, and only when
				// the footer is the last visible row; if the position lookup throws, the list is
				// treated as not at its end.
				if(!isRequesting && totalCount > start)
				{
					boolean scrollEnd = false;
					try {
			            if(view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()){
			            	scrollEnd = true;
			            }
			        } catch (Exception e) {
			        	e.printStackTrace();
			        	scrollEnd = false;
			        }
					
					if(scrollEnd){
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				
				// Ignored while a request is in flight.
				if(!isRequesting)
				{
					foot_progress.setVisibility(View.GONE);
	                foot_more.setText("");
	                
	                if(NetworkUtils.isNetworkConnected(getApplicationContext()))
	                {
						// The list is cleared and the window reset before fetching, because the
						// handler only appends.
						list.clear();
						adapter.notifyDataSetChanged();
	                	start = 0;
	                	end = ROW_COUNT-1;
	                	getData();
	                }
	                else
	                {
	        			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
	                }
				}
			
			}
		});
		listView.setItemsCanFocus(true);
	}
	
	private void setAdapter(){
		list = new ArrayList<Goods>();
		adapter = new StoreAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	private void goWebView(String url) {
		try {
			Intent intent = new Intent();        
	        intent.setAction(Intent.ACTION_VIEW);    
	        Uri content_url = Uri.parse(url);   
	        intent.setData(content_url);
	        startActivity(intent);
		} catch (Exception e) {
			// startActivity throws when no app can handle the URI; the exception message is shown
			// instead.
			toast(e.getMessage());
		}
	}
	
	private void getData(){
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Captured by the worker so it can tell whether a newer request has started since.
			final int no = ++requestNo;

			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);

					try {
						Thread.sleep(1000);

						String result = HttpConsultService.getShopGoods();
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 means success; any other code puts the server's "desc" text
							// into the failure message.
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj
										.getJSONObject("result").getJSONArray(
												"getShopGoods");
								Goods data = null;
								JSONObject resObj;
								List<Goods> rows = new ArrayList<Goods>();
								for (int i = 0; i < resArray.length(); i++) {
									resObj = resArray.getJSONObject(i);
									data = new Goods();
									data.setName(resObj.getString("name"));
									data.setImg(resObj.getString("imgurl"));
									data.setPrice(resObj.getString("price"));
									data.setUrl(resObj.getString("link"));
									// The handler appends these rows. Only a pull-to-refresh clears
									// the list first.
									rows.add(data);
								}
								// Advanced on the worker thread before posting, for example from
								// start 0 and end 999 to start 1000 and end 1999.
								start = end + 1;
								end += ROW_COUNT;

								msg.obj = rows;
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

					// Dropped if the timeout has already been handled and cleared isRequesting, or if
					// a newer request has started since.
					if (isRequesting && no == requestNo) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();

		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}
	
	private final Runnable timeout = new Runnable()
	{
		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};
	
	private final Handler myHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Cancels the pending timeout so it cannot fire after this result.
			removeCallbacks(timeout);
			
			switch(msg.what)
			{
			case Globals.MSG_NETWORK_ERROR:
				// Each non-success branch refreshes the adapter, ends the refresh animation and
				// shows the retry text in the footer.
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
				// True here means the worker is still running; after this message clears the flag,
				// that worker's result is dropped.
				if(isRequesting)
				{
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				// obj is the List<Goods> built by the worker; its rows are added after any
				// existing rows.
				list.addAll((List<Goods>) msg.obj);
				adapter.notifyDataSetChanged();
				// Labels the refresh header with the update text plus the current local time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                // Hides the footer spinner when totalCount does not exceed start; otherwise it
                // shows loading for the next page.
                if(totalCount <= start)
                {
                	foot_progress.setVisibility(View.GONE);
                	foot_more.setText("");
                }else{
                	foot_progress.setVisibility(View.VISIBLE);
                	foot_more.setText(R.string.loading);
                }
			
				// A successful load that leaves the list empty swaps the list view for the
				// empty-message label.
				if(list.size()==0){
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				break;
			case Globals.MSG_FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
				if(msg.obj != null)
				{
					showToast((String)msg.obj);
				}
				break;
			}
			
			// Cleared after every message so the next refresh or scroll load can start.
			isRequesting = false;
		}
	
	};
}
