/*
 * Loads the department list once at startup and shows the department names in a list covering the
 * left half of the screen. getData parses each department with its professions on a background
 * thread and passes them to myHandler, which appends them on the main thread. Tapping a department
 * opens a popup on the right listing its professions. A 30-second timeout and the isRequesting
 * flag work as in the other search screens, without request numbering, since getData is called
 * only from onCreate.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorKSAdapter;
import com.garrivik.adapter.DoctorKSNextAdapter;
import com.garrivik.bean.DoctorKS;
import com.garrivik.bean.KSClassification;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorSearchKSActivity extends Activity {
	private ListView listView;
	private DoctorKSAdapter adapter;
	private ListView next_listView;
	private DoctorKSNextAdapter next_adapter;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private View loadMoreView;
	private Context context;
	/**
	 * list and names are parallel: the adapter shows names while clicks read departments from
	 * list, so both must be appended together in the same order.
	 */
	private List<DoctorKS> list;
	private List<String> names = new ArrayList<String>();
	/**
	 * The currently shown popup, dismissed before a new one is opened so only one is visible at a
	 * time.
	 */
	private PopupWindow pw;
	private boolean isResume = false;
	private boolean isRequesting = false;
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage( msg );
		}
	};
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			// Any handled message cancels the pending timeout.
			removeCallbacks( timeout );
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR: // no network
				adapter.notifyDataSetChanged();
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT: // timeout
				adapter.notifyDataSetChanged();
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION: // connection exception
				adapter.notifyDataSetChanged();
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS: // departments loaded
				// Adds each department and its name in the same step, which keeps list and names
				// index-aligned.
				for (DoctorKS item : (List<DoctorKS>) msg.obj) {
					list.add( item );
					names.add( item.getName() );
				}
				adapter.notifyDataSetChanged();
				break;
			case Globals.MSG_FAILURE: // server message
				adapter.notifyDataSetChanged();
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Clearing the flag makes the worker skip posting a result that arrives after a
			// timeout.
			isRequesting = false;
		}
	};
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.search_doc_ks );
		CommonApp.getInstance().addActivity(this);
		context = getApplicationContext();
		initViews();
		setAdapter();
		setListener();
		getData();
	}
	/**
	 * Gives the list half the screen width with an equal right margin; on a 1080-pixel-wide
	 * display that is width 540 and right margin 540, leaving the right half for the popup.
	 */
	private void setListViewWidth () {
		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		System.out.println("width---->" + width);
		System.out.println("param.height--------->" + height);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, width / 2, 0);
		listView.setLayoutParams(params);
	}								
	private void initViews () {
		// The layout's ks_listView is a PullToRefreshListview, kept here through a plain ListView
		// field.
		listView = (PullToRefreshListview) findViewById( R.id.ks_listView );
	}
	private void setAdapter () {
		list = new ArrayList<DoctorKS>();
		// The adapter is bound to names, not to the DoctorKS list.
		adapter = new DoctorKSAdapter( context, names );
		listView.setAdapter( adapter );
		setListViewWidth();
	}
	private void setListener () {
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
				// The clicked row maps to list index position - 1.
				List<KSClassification> next_list = list.get( position - 1 ).getList();
				int[] click_location = new int[2];
				// 获取点击view的绝对地址
				view.getLocationInWindow( click_location );
				System.out.println("getLocationInWindow:"+click_location[0]+","+click_location[1]);
				
				View v = parent.getChildAt( 0 );
				int[] first_location = new int[2];
				// 获取第一个view的相对地址
				v.getLocationInWindow( first_location );
				System.out.println("getLocationInWindow:"+first_location[0]+","+first_location[1]);
				
				int first_y = first_location[1];
				int click_y = click_location[1];
				System.out.println("first_location----->" + first_location);
				System.out.println("click_location------>" + click_location);
				// h is the vertical window distance from the first visible row to the clicked row,
				// e.g. click_y 600 and first_y 200 give 400.
				int h=click_y-first_y;
				System.out.println("h------>" + h);
				if(pw!=null){
					pw.dismiss();
				}
				// The new popup is shown with right gravity and a 10-pixel x offset, listing the
				// professions of the tapped department.
				initPopWindow( view, Gravity.RIGHT, 10, 0 , next_list);
			}
		} );
		listView.setOnScrollListener( new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged ( AbsListView view, int scrollState ) {
			}
			@Override
			public void onScroll ( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
			}
		} );
		
	}
	/**
	 * Builds the profession names from next_list, binds them to a new adapter in a freshly
	 * inflated layout and shows it in a popup half the screen wide and as tall as its content.
	 */
	private void initPopWindow ( View view, int gravity, int x, int y , List<KSClassification> next_list) {
		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		int width = wm.getDefaultDisplay().getWidth();
		// 下拉列表
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( LAYOUT_INFLATER_SERVICE );
		View prView = inflater.inflate( R.layout.popupwindow, null );
		next_listView = (ListView) prView.findViewById( R.id.pop_listView );
		List<String> next_names = new ArrayList<String>();
		for (KSClassification ks : next_list) {
			next_names.add( ks.getName() );
		}
		next_adapter = new DoctorKSNextAdapter( context, next_names );
		next_listView.setAdapter( next_adapter );
		next_adapter.notifyDataSetChanged();
		pw = new PopupWindow(this);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setContentView(prView);
		// The popup shown is built with prView, half the screen width and wrap-content height.
		pw = new PopupWindow( prView, width/2,  LinearLayout.LayoutParams.WRAP_CONTENT);
		pw.setOutsideTouchable( true );// 按其他地方可以让popupwindow消失
		pw.showAtLocation( view, gravity, x, y );
		if(next_list.size()==0){
			next_list.clear();
			next_adapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onResume () {
		isResume = true;
		super.onResume();
	}
	@Override
	protected void onPause () {
		isResume = false;
		super.onPause();
	}
	/**
	 * Toasts appear only while the activity is resumed.
	 */
	private void showToast ( String text ) {
		if (isResume) {
			Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG ).show();
		}
	}
	private void getData () {
		if (NetworkUtils.isNetworkConnected( this )) {
			isRequesting = true;
			// Armed before the worker starts; if no result arrives within 30 seconds the handler
			// reports a timeout.
			myHandler.postDelayed( timeout, 30000L );
			new Thread() {
				@Override
				public void run () {
					super.run();
					Message msg = new Message();
					// Default result: a failure with the cannot-connect text, used when getDept
					// returns null.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString( R.string.cannot_connection_server );
					try {
						Thread.sleep( 1000L );
						String result = HttpSearchService.getDept();
						System.out.println("result-------->"+result);
						if (result != null) {
							JSONObject obj = new JSONObject( result );
							// Code 2 means success; any other code posts the server's "desc" text
							// as a failure.
							if (obj.getInt( "code" ) == 2) {
								JSONArray resArray = obj.getJSONObject( "result" ).getJSONArray( "deptList" );
								List<DoctorKS> rows = new ArrayList<DoctorKS>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject( i );
									DoctorKS item = new DoctorKS();
									List<KSClassification> listKS = new ArrayList<KSClassification>();
									// "dept_id" and "dept" are required: getInt and getString
									// throw if they are absent, failing the whole load.
									item.setId( resObj.getInt( "dept_id" ) );
									item.setName( resObj.getString( "dept" ) );
									// Each department must include "professionList". A missing key
									// throws and takes the 1002 path.
									JSONArray resObjArray = resObj.getJSONArray( "professionList" );
									for (int j = 0; j < resObjArray.length(); j++) {
										JSONObject resObj2 = resObjArray.getJSONObject( j );
										KSClassification ks = new KSClassification();
										// Each profession needs "profession_id" and "profession"
										// in the same way.
										ks.setId( resObj2.getInt( "profession_id" ) );
										ks.setName( resObj2.getString( "profession" ) );
										listKS.add( ks );
									}
									item.setList( listKS );
									rows.add( item );
								}
								msg.obj = rows;
								msg.what = Globals.MSG_SUCCESS;
							} else {
								msg.obj = obj.getString( "desc" );
							}
						}
					} catch (Exception e) {
						// Any exception turns the result into MSG_EXCEPTION carrying the
						// exception.
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// A result arriving after the timeout has cleared isRequesting is dropped.
					if (isRequesting) {
						myHandler.sendMessage( msg );
					}
				}
			}.start();
		} else {
			// With no network the error is posted at once and no timeout is armed.
			myHandler.sendEmptyMessage( Globals.MSG_NETWORK_ERROR );
		}
	}
}
