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

import com.garrivik.adapter.MedicalCenterAdapter;
import com.garrivik.bean.ConsultItem;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpCaseService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen listing the user's consult items in pages of ROW_COUNT, with pull to refresh and a footer
 * that loads the next page.
 */
public class MedicalCenterActivity extends Activity implements
		View.OnClickListener {
	private Context context;
	private ClientController controller;
	private String userId;
	private ConsultDB consultDB;
	
	private Button back_button;
	private Button search_button;
	private Button add_button;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	
	private MedicalCenterAdapter adapter;
	private List<ConsultItem> list;
	
	private boolean isRequesting = false;
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * start is the index of the first item of the next page to fetch and end is that page's last
	 * index. After each successful page they move by ROW_COUNT, so 0..9 becomes 10..19.
	 */
	private int start = 0,end=9;
	
	private boolean isResume = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_center);
		context = getApplicationContext();
		controller = ClientController.getController(context);
		userId=getSharedPreferences("config", Context.MODE_PRIVATE).getString(
				"userid", "");
		consultDB=new ConsultDB(this);
		initViews();
		setAdapter();
		setListener();
		getData();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		search_button = (Button) findViewById(R.id.search_button);
		add_button = (Button) findViewById(R.id.add_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
	}
	
	private void setAdapter(){
		list = new ArrayList<ConsultItem>();
		adapter = new MedicalCenterAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	private void setListener(){
		back_button.setOnClickListener(this);
		search_button.setOnClickListener(this);
		add_button.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int rawPosition, long id) {
				// Raw position 0 is not a data row, so 1 is subtracted. The range check then also
				// drops the footer, which lands at list.size().
				int position=rawPosition-1;
				if(position>=0&&position<list.size()){
					ConsultItem data=list.get(position);
					// Type 1 is the same type passed to getUnreadCount when a page is parsed.
					consultDB.clearUnread(userId, 1, data.getId());
					data.setUnread(0);
					adapter.notifyDataSetChanged();
					MedicalCenterChatActivity.jumpActivityFrom(MedicalCenterActivity.this, data.getId());
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards the event to the list view's own handler, which this listener would
				// otherwise replace.
				listView.onScrollStateChanged(view, scrollState);
				// Loads the next page only while no request is running and the server reports more
				// items than have been requested so far.
				if(!isRequesting&&(totalCount>start)){
					boolean scrollEnd=false;
					try {
						// The footer being the last visible row means the list is scrolled to the
						// bottom.
						if(view.getPositionForView(loadMoreView)==view.getLastVisiblePosition()){
							scrollEnd=true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(scrollEnd){
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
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
				if(!isRequesting){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if(NetworkUtils.isNetworkConnected(getApplicationContext())){
						// A refresh starts again from the first page.
						list.clear();
						adapter.notifyDataSetChanged();
						start=0;
						end=9;
						getData();
					}else{
						myHandler.sendEmptyMessage(NO_CONNECTION);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			finish();
			break;
		}
	}
	
	/**
	 * 获取数据
	 */
	private void getData(){
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// If no result arrives within 30 s, the handler gets TIMEOUT. Any handled message
			// cancels this.
			myHandler.postDelayed(timeout, 30000);
			new Thread(){
				public void run() {
					super.run();
					// The message defaults to FAILURE with a "cannot connect" text, which is what
					// gets sent when the service returns null.
					Message msg=new Message();
					msg.what=FAILURE;
					msg.obj=getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// Converts the offset to a 1-based page number: start 10 with ROW_COUNT 10
						// asks for page 2.
						String data=HttpCaseService.getMEC_br(userId, ROW_COUNT, start/ROW_COUNT+1);
						if(data!=null){
							JSONObject obj=new JSONObject(data);
							// Only code 2 is read as success. Any other code sends FAILURE with
							// the server's desc text.
							if(obj.getInt("code")==2){
								JSONArray resArray=obj.getJSONObject("result").getJSONArray("result");
								totalCount=obj.getJSONObject("result").getInt("totalCount");
								List<ConsultItem> rows=new ArrayList<ConsultItem>();
								for(int i=0;i<resArray.length();i++){
									JSONObject resObj=resArray.getJSONObject(i);
									ConsultItem item=new ConsultItem();
									item.setId(resObj.getString("mec_id"));
									item.setRecent(resObj.getString("content"));
									item.setTime(TimeUtils.toMilliseconds(resObj.getString("createTime")));
									int unread=consultDB.getUnreadCount(userId, 1, item.getId());
									item.setUnread(unread);
									rows.add(item);
								}
								msg.obj=rows;
								msg.what=SUCCESS;
							}else{
								msg.obj=obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=EXCEPTION;
					}
					// After TIMEOUT has been handled, isRequesting is false, so this late result
					// message is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(NO_CONNECTION);
		}
	}
	
	/**
	 * 显示Toast提示
	 * @param text
	 */
	private void showToast(String text){
		if(isResume){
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// A new consult was added: reload from the first page.
		case REQUEST_ADD_CONSUL:
			if(resultCode==RESULT_OK){
				System.out.println("REQUEST_ADD_CONSUL----------------->");
				list.clear();
				start=0;
				foot_progress.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.loading);
				getData();
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/**
	 * Message codes used by myHandler.
	 */
	private final int FAILURE=1004;
	private final int NO_CONNECTION=1000;
	private final int TIMEOUT=1001;
	private final int EXCEPTION=1002;
	private final int SUCCESS=1003;
	private final int REQUEST_ADD_CONSUL=24;

	/**
	 * 请求超时
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 处理异常与超时
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeCallbacks(timeout);
			switch (msg.what) {
			case NO_CONNECTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case SUCCESS:
				list.addAll((List<ConsultItem>) msg.obj);
				// Advances the window only after a page parsed without error.
				start=end+1;
				end+=ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// start at or past totalCount means everything has been loaded, so the footer is
				// blanked.
				if(totalCount<=start){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				}else{
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// An empty result overrides the footer text with "no data".
				if(list.size()==0){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.nodata);
				}
				break;
			case EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// For EXCEPTION, msg.obj holds the caught exception, not a string.
				showToast(getString(R.string.contection_excption)+ ((Exception) msg.obj).getMessage());
				break;
			case TIMEOUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Toasts a timeout only while a request is still pending.
				if(isRequesting){
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case FAILURE:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if(msg.obj!=null){
					showToast((String)msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 跳转
	 * @param activity
	 */
	public static void jumpActivityFrom(Activity activity){
		Intent it = new Intent(activity, MedicalCenterActivity.class);
		activity.startActivity(it);
	}
}
