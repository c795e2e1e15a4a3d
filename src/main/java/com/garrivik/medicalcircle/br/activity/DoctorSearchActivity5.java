/*
 * Shows a paged list of doctors for the hospital whose id and name arrive as the "hi_id" and
 * "hos_name" intent extras. getData runs the search on a background thread, parses the JSON into
 * Contact rows and posts one Message to myHandler, which updates the shared list, the paging
 * window and the footer on the main thread. A 30-second timeout Runnable goes to the same handler,
 * and the first message handled cancels it. Pulling down clears the list and reloads page one, and
 * scrolling the footer into view loads the next page; isRequesting and requestNo keep late results
 * out.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorAdapter5;
import com.garrivik.bean.Contact;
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

public class DoctorSearchActivity5 extends Activity implements View.OnClickListener {
	private TextView title_textView,empty,foot_more;
	private Button back_button;
	private PullToRefreshListview listView;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private DoctorAdapter5 adapter;
	/**
	 * True from getData until the handler processes any message; while set, refresh and
	 * scroll-loading do nothing, and once cleared a worker's late result is dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Incremented by each getData call; each worker keeps its own number so only the newest
	 * request can post a result.
	 */
	private int requestNo;
	private List<Contact> list;
	private ClientController controller;
	/**
	 * Total rows reported by the server; scroll-loading stops once start reaches it, and while it
	 * is 0 no scroll-load happens.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * start and end bound the zero-based row window of the next page to fetch; start / ROW_COUNT +
	 * 1 gives the page number sent to the server.
	 */
	private int start = 0;
	private int end = 9;
	private boolean isResume=false;
	private String hi_id, hos_name;
	/**
	 * Posted 30 seconds after a request starts and reports MSG_TIME_OUT through myHandler if
	 * nothing else has arrived first.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			// Every message cancels the pending timeout, so a request that has finished is not
			// later reported as timed out.
			removeCallbacks( timeout );
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR: // no network
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT: // timeout
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if(isRequesting){
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION: // connection exception
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// msg.obj holds the exception caught by the worker thread.
				showToast(getString(R.string.contection_excption)+((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS: // page loaded
				list.addAll( (List<Contact>) msg.obj );
				totalCount = msg.arg1;
				// Advances the window by one page: from start 0, end 9 it becomes start 10, end
				// 19, so the next request asks for page 2.
				start = end + 1;
				end = end + ROW_COUNT;
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				// The empty label appears only when a successful load leaves the list with no
				// rows; onRefresh hides it again.
				if(list.size()==0){
					empty.setVisibility(View.VISIBLE);
				}
				break;
			case Globals.MSG_FAILURE: // server message
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if(msg.obj!=null){
					showToast((String) msg.obj);
				}
				break;
			}
			// Cleared for every message type, including a timeout, which makes the worker's check
			// fail for any result that arrives afterwards.
			isRequesting=false;
		}
	};
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.doctor_search5 );
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController( getApplicationContext() );
		getIntentInfo();
		initViews();
		setAdapter();
		setListener();
		getData();
	}
	private void getIntentInfo () {
		Intent intent = this.getIntent();
		// getExtras must return a bundle here; the activity depends on both extras being supplied.
		hi_id=intent.getExtras().getString( "hi_id" );
		hos_name=intent.getExtras().getString( "hos_name" );
	}
	private void initViews () {
		title_textView = (TextView) findViewById( R.id.title_textView );
		title_textView.setText(hos_name);
		back_button = (Button) findViewById( R.id.back_button );
		listView = (PullToRefreshListview) findViewById( R.id.listView );
		empty = (TextView) findViewById( R.id.empty );
		// The footer is inflated without a parent and disabled, so it acts only as a load-more
		// indicator and not as a clickable row.
		loadMoreView = getLayoutInflater().inflate( R.layout.listview_footer, null );
		loadMoreView.setClickable( false );
		loadMoreView.setEnabled( false );
		foot_more = (TextView) loadMoreView.findViewById( R.id.listview_foot_more );
		foot_progress=(ProgressBar) loadMoreView.findViewById( R.id.listview_foot_progress );
		listView.addFooterView( loadMoreView );
	}
	private void setListener () {
		back_button.setOnClickListener( this );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick ( AdapterView<?> arg0, View arg1, int arg2, long arg3 ) {
				// Rows are offset by one from list; position 0 gives -1 and the footer gives
				// list.size(), and the range check skips both.
				int position=arg2-1;
				if(position>=0&&position<list.size()){
					controller.goUserDetailActivity(DoctorSearchActivity5.this, list.get( position ));
				}
			}
		} );
		listView.setOnScrollListener( new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged ( AbsListView view, int scrollState ) {
				listView.onScrollStateChanged( view, scrollState );//pull to refresh
				// The empty branches do nothing while a request is running or when every row has
				// loaded (totalCount <= start).
				if (isRequesting) {
				} else if (totalCount <= start) {
				} else {
					boolean scrollEnd = false;
					try {
						// Loads the next page only when the footer is the last visible row; an
						// exception here counts as not at the end.
						if (view.getPositionForView( loadMoreView ) == view.getLastVisiblePosition()) {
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
			public void onScroll ( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
				listView.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount );//pull to refresh
			}
		} );
		listView.setOnRefreshListener( new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh () {
				// Ignored while a request is running so two pages cannot load at once.
				if (!isRequesting) {
					empty.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected( getApplicationContext() )) {
						// The list is cleared in place because the adapter holds this same
						// instance; the window then goes back to the first page.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = 9;
						getData();
					} else {
						myHandler.sendEmptyMessage( Globals.MSG_NETWORK_ERROR );
					}
				}
			}
		} );
		listView.setItemsCanFocus( true );
	}
	private void setAdapter () {
		// The adapter and the handler share this list, so addAll followed by notifyDataSetChanged
		// is enough to show new rows.
		list = new ArrayList<Contact>();
		adapter = new DoctorAdapter5( this, list );
		listView.setAdapter( adapter );
	}
	@Override
	public void onClick ( View v ) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		}
	}
	private void getData () {
		if (NetworkUtils.isNetworkConnected( this )) {
			isRequesting = true;
			final int no = ++requestNo;
			// The timeout is armed before the worker starts, so a request that hangs still ends
			// the loading state.
			myHandler.postDelayed( timeout, 30000L );
			new Thread() {
				@Override
				public void run () {
					super.run();
					Message msg = new Message();
					// Default result: a failure carrying the cannot-connect text, sent as-is when
					// the service returns null.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString( R.string.cannot_connection_server );
					try {
						Thread.sleep( 1000L );
						// Page number comes from start: with start 20 and ROW_COUNT 10 this
						// requests page 3 of 10 rows.
						String result = HttpSearchService.seearchDocByHospital(hi_id, (start / ROW_COUNT + 1) + "", ROW_COUNT + "");
						System.out.println("result----->"+result);
						if (result != null) {
							JSONObject obj = new JSONObject( result );
							// Only code 2 is treated as success; any other code sends the server's
							// "desc" text as a failure toast.
							if (obj.getInt( "code" ) == 2) {
								JSONArray resArray = obj.getJSONObject( "result" ).getJSONArray( "result" );
								msg.arg1 = obj.getJSONObject( "result" ).getInt( "totalCount" );
								System.out.println("totalCount--------------->"+msg.arg1);
								List<Contact> rows = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject( i );
									Contact item = new Contact();
									// "user_id" and "name" are read with getString, which throws
									// if a key is absent and sends the whole page down the
									// exception path.
									item.setId( resObj.getString( "user_id" ) );
									item.setName( resObj.getString( "name" ) );
									item.setImg( JsonUtils.getJSONString( resObj, "imgurl" ) );
									item.setIntroduce( JsonUtils.getJSONString( resObj, "information" ) );
									item.setPosition( JsonUtils.getJSONString( resObj, "position" ) );
									item.setMobile(JsonUtils.getJSONString( resObj, "mobile"));
									item.setType( 0 );
									rows.add( item );
								}
								msg.obj = rows;
								msg.what = Globals.MSG_SUCCESS;
							} else {
								msg.obj = obj.getString( "desc" );
							}
						}
					} catch (Exception e) {
						// Any parse or network exception replaces the message with MSG_EXCEPTION
						// carrying the exception itself.
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// If the timeout or a newer request has already ended this request, this result
					// is not posted.
					if (isRequesting && no == requestNo) {
						myHandler.sendMessage( msg );
					}
				}
			}.start();
		} else {
			// With no network no timeout is armed; the error message resets the footer to the
			// retry text.
			myHandler.sendEmptyMessage( Globals.MSG_NETWORK_ERROR );
		}
	}
	@Override
	protected void onResume () {
		// isResume lets showToast skip toasts while the activity is not in the foreground.
		isResume = true;
		super.onResume();
	}
	@Override
	protected void onPause () {
		isResume = false;
		super.onPause();
	}
	private void showToast (String text) {
		if(isResume){
			Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG ).show();
		}
	}
}
