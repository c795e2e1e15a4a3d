/*
 * Shows a paged list of news rows fetched from HttpNewsService and opens a tapped row's link in
 * WebviewActivity. getData runs the request on a worker thread, parses the JSON reply into News
 * objects and posts a Message to myHandler. On the main thread, myHandler appends the rows, moves
 * the start/end paging window forward and updates the footer. Pull-to-refresh clears the list and
 * starts again at the first page, while scrolling the footer into view fetches the next page. A
 * 30-second timeout Runnable, the isRequesting flag and the requestNo counter keep one request
 * active and drop replies that come too late.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.News;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportDeviceActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private static String TAG = SupportDeviceActivity.class.getSimpleName();

	private Button back_button;

	private ClientController controller;
	private PullToRefreshListview listView;
	/**
	 * Set in onResume and cleared in onPause, so showToast only shows messages while the screen is
	 * in the foreground.
	 */
	private boolean isResume = false;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private MyGoodsAdapter adapter;
	private List<News> list;
	/**
	 * Total rows the server reported in the last successful reply; more rows are only loaded while
	 * this exceeds start.
	 */
	private int totalCount = 0;
	private String userId;

	private TextView empty;

	/**
	 * start and end bound the next page of rows: with ROW_COUNT of 10 the first page is 0..9, and
	 * each success moves both up by 10.
	 */
	private final int ROW_COUNT = 10;
	private int start = 0;
	private int end = 9;
	/**
	 * True from getData until myHandler handles any message, so scroll and refresh cannot start
	 * overlapping requests.
	 */
	private boolean isRequesting = false;
	/**
	 * Incremented for each request so a worker thread can tell whether its reply is still the
	 * newest one.
	 */
	private int requestNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_device);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());
		SharedPreferences sharedPreferences = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		userId = sharedPreferences.getString("userid", "");
		// Order matters: views must exist before listeners and the adapter attach to them, and
		// setAdapter creates list before getData can fill it.
		initViews();
		setListener();
		setAdapter();
		getData();

	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer is disabled so tapping it does nothing; it serves as the load-more indicator
		// whose position the scroll listener checks.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		empty = (TextView) findViewById(R.id.empty);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press of a held back key finishes the activity; the event is still passed
		// on to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();

		}

		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;

		default:
			break;
		}

	}

	private void showToast(String text) {
        if (isResume) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// the pull-to-refresh header occupies the first row
				int position = index - 1;
				// Rejects the header (position -1) and the footer row, whose position equals
				// list.size().
				if(position >= 0 && position < list.size()){
				String url = list.get(position).getLink();
				WebviewActivity.jump(SupportDeviceActivity.this, list.get(position).getTitle(), url);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Only when idle and rows remain: with totalCount 25, start 20 still loads, but
				// start 30 does not.
				if (!isRequesting && totalCount > start) {
					boolean isEnd = false;
					// The end counts as reached when the footer's adapter position equals the last
					// visible one; if the lookup throws, the scroll is treated as not at the end.
					try {
						isEnd = view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition();
					} catch (Exception e) {
						e.printStackTrace();
						isEnd = false;
					}
					if (isEnd) {
                        foot_more.setText(R.string.loading);
                        foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}

			public void onScroll(AbsListView arg0, int arg1, int arg2,
					int arg3) {
				listView.onScroll(arg0, arg1, arg2, arg3);

			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			public void onRefresh() {
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
					// The network is checked before clearing, so a refresh while offline keeps the
					// current rows and only reports the error.
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = 9;
						getData();
					} else {
						myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<News>();

		adapter = new MyGoodsAdapter(list);
		listView.setAdapter(adapter);
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Captured per thread so the reply can later be compared with the newest request
			// number.
			final int no = ++requestNo;
			// Posted before the thread starts; myHandler removes it as soon as any message
			// arrives.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					// The message starts as a failure carrying the cannot-connect text, so a null
					// result ends as MSG_FAILURE with that text.
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// Page number is derived from start: start 0 asks for page 1, start 10 for
						// page 2.
						String result = HttpNewsService.getLhShop(1, start / ROW_COUNT + 1,
								ROW_COUNT);
						System.out.println("result--->" + result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; any other code makes the server's
							// desc text the failure message.
							if (obj.getInt("code") == 2) {
								msg.arg1 = obj.getJSONObject("result").getInt("totalCount");
								List<News> rows = new ArrayList<News>();
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									News s = new News();
									// title, id and time use the strict getters, so a row missing
									// one of them throws and the whole reply ends in the exception
									// branch.
									s.setTitle(resObj.getString("title"));
                                    s.setImageAddress(JsonUtils.getJSONString(resObj, "url"));
                                    s.setId(resObj.getInt("id"));
                                    s.setTime(resObj.getString("time"));
                                    s.setLink(JsonUtils.getJSONString(resObj, "link"));
                                    rows.add(s);
								}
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

					// The handler clears isRequesting after every message, including the timeout.
					// A reply that arrives after the timeout has fired, or after a newer request
					// has started, is therefore not posted.
					if (isRequesting && no == requestNo) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}



	/**
	 * Holds the same list instance as the activity, so appending there and calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	class MyGoodsAdapter extends BaseAdapter {
		List<News> list;

		public MyGoodsAdapter(List<News> list) {
			this.list = list;
			initImageLoader(getApplicationContext());
		}

		private DisplayImageOptions options;
		private ImageLoader imageLoader;

		/**
		 * One default drawable is used while loading, for an empty URI and on failure; images are
		 * cached in memory and on disc.
		 */
		private void initImageLoader(Context context) {
			imageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_default)
					.showImageForEmptyUri(R.drawable.ic_default)
					.showImageOnFail(R.drawable.ic_default).cacheInMemory()
					.cacheOnDisc().build();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			News data = list.get(position);
			System.out.println("position-->" + position);
			ViewHolder groupHolder = null;
			// Recycled rows reuse the ViewHolder stored in the view's tag instead of repeating
			// findViewById.
			if (convertView == null) {
				groupHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.health_news_item, null);
				groupHolder.img = (ImageView) convertView
						.findViewById(R.id.news_image);
				groupHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				groupHolder.time = (TextView) convertView.findViewById(R.id.time);
				groupHolder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout80);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (ViewHolder) convertView.getTag();
			}
			// Rows without an image address show the default drawable directly; others load the
			// URL returned by AppUtils.getSmallImageUrl.
			if (TextUtils.isEmpty(data.getImageAddress())) {
				groupHolder.img.setImageResource(R.drawable.ic_default);

			} else {

				imageLoader.displayImage(
						AppUtils.getSmallImageUrl(data.getImageAddress()), groupHolder.img,
						options);
			}
			// Stripes alternate: odd positions get itme_bg, even ones white.
			if (position % 2 != 0) {

				groupHolder.layout.setBackgroundColor(getResources().getColor(
						R.color.itme_bg));

			} else {
				groupHolder.layout.setBackgroundColor(getResources().getColor(
						R.color.white));
			}
			groupHolder.title.setText(data.getTitle());

			groupHolder.time.setText(data.getTime());
			return convertView;
		}
	}

	class ViewHolder {
		ImageView img;
		TextView title;
		TextView time;
		LinearLayout layout;
	}

	/**
	 * Created as a field while the activity is built on the main thread, so messages posted from
	 * the worker are handled on the UI thread and may touch views.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message cancels the pending timeout, including the timeout message itself.
			removeCallbacks(timeout);
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// A network error makes the footer visible with the retry text.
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
				// The timeout toast is shown only while a request is still marked active.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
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
			case Globals.MSG_SUCCESS:
				// Trace: first page of 10 with totalCount 25 moves start 0→10 and end 9→19, and
				// the footer shows loading; after the third page start is 30, so the footer goes
				// blank.
				totalCount = msg.arg1;
				list.addAll((List<News>) msg.obj);
				start = end + 1;
				end = end + ROW_COUNT;
				adapter.notifyDataSetChanged();
				// The refresh header is labelled with the update text followed by the current
				// local time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
                    foot_more.setText(R.string.loading);
				}
				// If a successful reply leaves the list empty, the list is hidden and the empty
				// view shown instead.
				if (list.size() == 0) {
					listView.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				break;
			}
			// Cleared after every message type, which lets the next scroll or refresh start a
			// request and makes any later reply from the worker be dropped.
			isRequesting = false;
		}
	};

	/**
	 * Fires 30 seconds after a request starts unless myHandler removes it first.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}

	};

	public static void jump(Activity activity) {
		Intent intent = new Intent(activity, SupportDeviceActivity.class);
		activity.startActivity(intent);
	}

}
