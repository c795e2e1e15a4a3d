/*
 * Lets the user search a list of free consultations handed over by the launching screen, then
 * opens a chat for a chosen result. Each keystroke filters that list locally by content or
 * department. The search button instead sends the keyword to the server on a worker thread. Both
 * paths end in myHandler on the main thread, which refills search_list, the one list behind the
 * adapter, and updates the footer views. isRequesting and a 30-second timeout runnable coordinate
 * the remote request, and the handler clears both on every message, so a reply that arrives late
 * is dropped.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ConsultationAdapter;
import com.garrivik.bean.Consultation;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线咨询模块 免费咨询选项 搜索页面
 */
public class ConsultationSearchActivity extends Activity implements
		OnClickListener {
	private EditText search_edit;
	private Button search_cancel_button;// 清除按钮，文本为空时，此按钮隐藏
	private Button search_ok_button;// 搜索按钮
	private ImageView search_icon;
	private ListView listView;// 搜索结果list
	private RelativeLayout layout_search;
	private ConsultationAdapter adapter;
	private List<Consultation> list;// 通过Intent传入的咨询信息列表
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private static final int SUCCESS = 1;
	private static final int SEARCH_NULL = 2;
	/**
	 * True from the start of a remote search until the handler processes any message; while set,
	 * it blocks a second search and lets the worker post its result.
	 */
	private boolean isRequesting = false;
	/**
	 * The adapter holds this same list object, so it is only cleared and refilled, never
	 * reassigned, and changes are shown through notifyDataSetChanged.
	 */
	private List<Consultation> search_list = new ArrayList<Consultation>();
	private Context context;
	private ClientController controller;
	/**
	 * Toasts are shown only while this is true.
	 */
	private boolean isResume = false;// 界面是否resume
	/**
	 * Stays an empty Session unless getSession finds a stored one whose sid is "0".
	 */
	private Session session = new Session();// 进入聊天页面的session
	private String userId;
	private SessionDB sessionDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindow_search);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		SharedPreferences sps = getSharedPreferences("config", Context.MODE_PRIVATE);
		userId = sps.getString("userid", "");
		sessionDB = new SessionDB(this);
		// Runs after userId and sessionDB are set, since it reads both.
		getSession();
		context = getApplicationContext();
		controller = ClientController.getController(context);
		// The launching intent must carry the consultation list under "list"; its size is read at
		// once.
		list = (List<Consultation>) getIntent().getSerializableExtra("list");
		System.out.println( "list.size-------->" + list.size());
		initViews();
		setListener();
		// Comes after initViews because it needs listView.
		setAdapter();
		loadMoreView.setVisibility(View.GONE);
		foot_more.setVisibility(View.GONE);
		foot_progress.setVisibility(View.GONE);
	}

	private void initViews() {
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_edit.setHint("");
		search_cancel_button = (Button) findViewById(R.id.search_cancel_button);
		search_ok_button = (Button) findViewById(R.id.search_ok_button);
		listView = (ListView) findViewById(R.id.search_listView);
		layout_search = (RelativeLayout) findViewById(R.id.layout_search);
		
		loadMoreView = findViewById(R.id.loadMoreView);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
	}


	private void setAdapter() {
		adapter = new ConsultationAdapter(this, search_list, userId);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 获取session
	 */
	private void getSession(){
		List<Session> recents = sessionDB.getAll(userId);
		// If several stored sessions have sid "0", the last one in getAll order wins.
		for (Session recent:recents){
			if (recent.getSid().equals("0")){
				session = recent;
			}
		}
	}

	private void setListener() {
		search_edit.setOnClickListener(this);
		search_cancel_button.setOnClickListener(this);
		search_ok_button.setOnClickListener(this);

		search_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Both the query and the searched fields are upper-cased, so matching ignores
				// case: typing "ca" becomes "CA", which is found in a department "Cardiology" read
				// as "CARDIOLOGY".
				String condition = s.toString().toUpperCase();
				// With empty text the ok button reads cancel, and pressing it then closes the
				// screen (see onClick).
				if (TextUtils.isEmpty(condition)) {
					search_cancel_button.setVisibility(View.INVISIBLE);
					myHandler.sendEmptyMessage(SEARCH_NULL);
					search_ok_button.setText(R.string.cancel);
				} else {
					search_ok_button.setVisibility(View.VISIBLE);
					search_ok_button.setText(R.string.search);
					search_cancel_button.setVisibility(View.VISIBLE);
					// Cleared before filtering so the results match the current text only, not the
					// previous keystroke's hits plus new ones.
					search_list.clear();
					loadMoreView.setVisibility(View.VISIBLE);
					foot_more.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
					layout_search.setBackgroundColor(getResources().getColor(R.color.white));
					getSearchData(condition);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		search_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		/**
		 * 列表的item监听
		 */
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("position------>" + position);
				System.out.println("size---------->" + search_list.size());
				// position indexes search_list directly because the adapter was built on that
				// list.
				controller.goConsultationChatActivity(
						ConsultationSearchActivity.this,
						search_list.get(position).getId() + "",
						session, search_list.get(position).getState() + "",
						search_list.get(position).getDepartment(), 
						userId, search_list.get(position).getContent());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_ok_button:
			String key = search_edit.getText().toString();
			
			if (TextUtils.isEmpty(key)) {
				// An empty key means the button reads cancel, so it closes the screen.
				finish();
			} else {
				// A press is ignored while a remote search is still in flight.
				if (!isRequesting) {
					loadMoreView.setVisibility(View.VISIBLE);
					foot_more.setVisibility(View.VISIBLE);
					foot_more.setText(getResources().getString(R.string.loading));
					foot_progress.setVisibility(View.VISIBLE);
					layout_search.setBackgroundColor(getResources().getColor(R.color.white));
					search_list.clear();
					adapter.notifyDataSetChanged();
					getData(key);
				}
			}
			break;
		case R.id.search_cancel_button:
			loadMoreView.setVisibility(View.GONE);
			// setText("") fires onTextChanged with empty text, which hides this button and posts
			// SEARCH_NULL.
			search_edit.setText("");
			search_list.clear();
			adapter.notifyDataSetChanged();
			search_ok_button.setText(getString(R.string.cancel));
			break;
		default:
			break;
		}
	}

	/**
	 * 正在键入时，输入框所有含有关键字的咨询整理出来，显示
	 * @param condition
	 */
	private void getSearchData(String condition) {
		for (int i = 0; i < list.size(); i++) {
			Consultation consultation = list.get(i);
			// Reads content and department of every consultation, so neither may be null.
			if (consultation.getContent().toUpperCase().contains(condition) || consultation.getDepartment().toUpperCase().contains(condition)) {
				search_list.add(consultation);
			}
		}
		// The handler redraws the list and sets the footer for an empty or non-empty result.
		myHandler.sendEmptyMessage(SUCCESS);
	}
	
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 上传关键字获取搜索结果
	 * @param key
	 */
	private void getData(String key) {
		if(NetworkUtils.isNetworkConnected(this)){
			isRequesting = true;
			/*
			 * 设置访问服务器超时时间，
			 * 启动一个延时消息，如果服务器响应成功，则移除该消息，
			 * 否则30秒超时，并发送超时消息。
			 */
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Preset to failure with the connection error, so a null response falls
					// through and is reported that way.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String res = HttpPatientService.searchFreeConsult(key);
						if(res != null){
							JSONObject obj = new JSONObject(res);
							int code = obj.getInt("code");
							// Code 2 is success here. The searchFreeConsult array under result
							// replaces the whole of search_list in the handler.
							if(code == 2){
								JSONArray array = obj.getJSONObject("result").getJSONArray("searchFreeConsult");
								List<Consultation> rows = new ArrayList<Consultation>();
								for(int i=0;i<array.length();i++){
									JSONObject result = array.getJSONObject(i);
									Consultation consultation = new Consultation();
									consultation.setId(result.getInt("id"));
									consultation.setContent(result.getString("content"));
									consultation.setName(result.getString("name"));
									consultation.setImg(result.getString("img_url"));
									consultation.setTime(result.getString("iTime"));
									consultation.setState(result.getInt("state"));
									consultation.setDepartment(result.getString("dept"));
									rows.add(consultation);
								}
								msg.obj = rows;
								msg.what = Globals.MSG_SUCCESS;
							}else{
								// Any code other than 2 reports the server's desc text as a
								// failure.
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// Once the timeout or any other handler message has cleared isRequesting, this
					// reply is discarded.
					if(isRequesting){
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		
		} else {
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message cancels the pending timeout and ends by clearing isRequesting, so a
			// local SUCCESS from typing during a remote search also drops that search's reply.
			removeCallbacks(timeout);
			switch (msg.what) {
			// The local codes 1 and 2 share this switch with the Globals codes, so those must
			// differ from them.
			case SUCCESS://搜索到相应关键字
				adapter.notifyDataSetChanged();
				// No hits: foot_more stays visible with blank text as an empty result area.
				if (search_list.size() == 0) {
					foot_more.setVisibility(View.VISIBLE);
					foot_more.setText("");
					foot_progress.setVisibility(View.GONE);
				} else {
					foot_more.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
				}
				break;
			case Globals.MSG_SUCCESS://上传关键字，获取搜索内容成功
				search_list.clear();
				search_list.addAll((List<Consultation>) msg.obj);
				adapter.notifyDataSetChanged();
				// foot_more keeps the visibility set when the search started and only has its
				// loading text blanked.
				if (search_list.size() == 0) {
					foot_more.setText("");
					foot_progress.setVisibility(View.GONE);
				} else {
					foot_more.setVisibility(View.GONE);
					foot_progress.setVisibility(View.GONE);
				}
				break;
			case SEARCH_NULL://输入框为空
				search_list.clear();
				adapter.notifyDataSetChanged();
				break;
			case Globals.MSG_NETWORK_ERROR://搜索时没网
				adapter.notifyDataSetChanged();
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT://搜索时连接超时
				adapter.notifyDataSetChanged();
				// Only toasts if the request was still pending when the 30 seconds ran out.
				if(isRequesting){
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION://请求或json解析时出错
				adapter.notifyDataSetChanged();
				// msg.obj is the caught exception; its message is appended to the error text.
				showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
			case Globals.MSG_FAILURE://返回结果不正确，请求失败
				adapter.notifyDataSetChanged();
				// msg.obj is either the preset connection error or the server's desc string.
				if(msg.obj != null){
					showToast((String)msg.obj);
				}
				break;

			default:
				break;
			}
			isRequesting = false;
		};

	};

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

	private void showToast(String msg) {
		// Suppresses toasts while the activity is paused, for example when a reply arrives after
		// the user has left.
		if(isResume){
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	}
	
}
