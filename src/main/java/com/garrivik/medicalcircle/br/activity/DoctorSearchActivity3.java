/*
 * Searches a list of doctor contacts, either by filtering the list passed in the launching Intent
 * as the user types or by asking the server when the search button is pressed. Both paths fill the
 * shared search_list behind the adapter and then report through myHandler. myHandler updates the
 * footer and toasts, cancels the pending timeout and clears isRequesting after every message. The
 * server path runs on a worker thread, which posts its single result message back to the main
 * thread.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DoctorAdapter2;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpSearchService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorSearchActivity3 extends Activity implements View.OnClickListener{
	
	/**
	 * The values below are the codes myHandler switches on; SEARCH_NULL and SUCCESS come from
	 * local filtering, the rest from the server path or the timeout.
	 */
	private static final int SEARCH_NULL = 2;
	private static final int SUCCESS = 1;
	private static final int NO_CONNECTION = 1000;
	private static final int REQUEST_TIMEOUT = 1001;
	private static final int CONNECTION_EXCEPTION = 1002;
	private static final int GET_SERVICE_DOCTOR_SUCCESS = 1003;
	private static final int SERVICE_FAIL = 1004;
	/**
	 * Delay in milliseconds before the timeout runnable fires, so 30 seconds.
	 */
	private static final long REQUEST_TIMEOUT_LENGTH = 30000L;
	private static final int CONTACTS_DOCTOR = 0;
	
	/**
	 * True only between getData starting a request and myHandler handling any message; it blocks a
	 * second search and lets late replies be dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Incremented once per server request so a worker thread can tell whether a newer search has
	 * replaced it.
	 */
	private int requestNo;
	
	private EditText search_edit;
	private ImageView search_icon;
	private Button search_cancel_button,search_ok_button;
	private ListView listView;
	private DoctorAdapter2 adapter;
	private ClientController controller;
	/**
	 * The full contact set from the Intent; local filtering reads it but never changes it.
	 */
	private List<Contact> list;
	/**
	 * Rows the adapter shows, refilled by both the local filter and the server reply.
	 */
	private List<Contact> search_list = new ArrayList<Contact>();
	private RelativeLayout layout_search;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	
	/**
	 * Tracks whether the activity is between onResume and onPause, so showToast stays silent while
	 * it is not in the foreground.
	 */
	private boolean isResume = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 setContentView(R.layout.popupwindow_search);
		 // Makes the window fill the screen.
		 getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		 
		 controller = ClientController.getController(getApplicationContext());
		 // Local filtering reads this list on every keystroke, so it must be present in the Intent
		 // under "list".
		 list = (List<Contact>) getIntent().getSerializableExtra("list");
		 System.out.println("list.size-------->" + list.size());
		 
		 initViews();
		 setListener();
		 setAdapter();
		 
		 loadMoreView.setVisibility(View.GONE);
		 foot_more.setVisibility(View.GONE);
		 foot_progress.setVisibility(View.GONE);
	}
	
	   @SuppressWarnings("deprecation")
		private void initViews(){
		       search_edit = (EditText)findViewById(R.id.search_edit);
		       search_cancel_button = (Button)findViewById(R.id.search_cancel_button);
		       search_ok_button = (Button)findViewById(R.id.search_ok_button);
		       listView = (ListView)findViewById(R.id.search_listView);
		       layout_search = (RelativeLayout)findViewById(R.id.layout_search);
		       loadMoreView  = findViewById(R.id.loadMoreView);
		       
		       // The footer only shows loading or empty status, so it ignores taps.
		       loadMoreView.setClickable(false);
		       loadMoreView.setEnabled(false);
		       foot_more = 		(TextView) loadMoreView.findViewById(R.id.listview_foot_more);
				foot_progress = 	(ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
				
		   }
	   private void setAdapter(){
		   adapter = new DoctorAdapter2(this, search_list);
		   listView.setAdapter(adapter);
	   }
	   private void setListener(){
		   search_edit.setOnClickListener(this);
		   search_cancel_button.setOnClickListener(this);
		   search_ok_button.setOnClickListener(this);
		   search_edit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					// Upper-cased so matching ignores case. For example, "li" becomes "LI" and
					// matches the name "Lisa".
					String str = s.toString().toUpperCase();
					if(TextUtils.isEmpty(str)){
						search_cancel_button.setVisibility(View.INVISIBLE);
						
						// Clearing the text empties the results through the handler, and the ok
						// button turns into a cancel button.
						myHandler.sendEmptyMessage(SEARCH_NULL);
						search_ok_button.setText(R.string.cancel);
					}
					else{
						search_ok_button.setVisibility(View.VISIBLE);
						search_ok_button.setText(R.string.search);
						search_cancel_button.setVisibility(View.VISIBLE);
						// Each keystroke refilters from the full list rather than narrowing the
						// previous results.
						search_list.clear();
						loadMoreView.setVisibility(View.VISIBLE);
						foot_more.setVisibility(View.GONE);
						foot_progress.setVisibility(View.GONE);
						layout_search.setBackgroundColor(getResources().getColor(R.color.white));
						getSearchData(str);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable e) {
					
				}
			});
		   search_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					
					
				}
			});
		   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					// Guards against positions with no matching row in search_list, since the
					// adapter's rows come from that list.
					if(index < 0 || index >= search_list.size())
						return;
					controller.goUserDetailActivity(DoctorSearchActivity3.this, search_list.get(index));
					
				}
			});
	   }
	   @Override
	   public void onClick(View view){
		   switch (view.getId()) {
		case R.id.search_ok_button:
			String edit_text = search_edit.getText().toString().trim();
			// With empty text the button reads "cancel", so pressing it closes the screen.
			if(TextUtils.isEmpty(edit_text)){
				finish();
			}else{
				
				// Ignores presses while a server search is still pending.
				if(isRequesting)
					return;
				loadMoreView.setVisibility(View.VISIBLE);
				foot_more.setVisibility(View.VISIBLE);
				foot_more.setText(getResources()
						.getString(R.string.loading));
				foot_progress.setVisibility(View.VISIBLE);
				layout_search.setBackgroundColor(getResources().getColor(R.color.white));
				search_list.clear();
				adapter.notifyDataSetChanged();
				getData(edit_text);
				
			}
			

			break;

		case R.id.search_cancel_button:
			loadMoreView.setVisibility(View.GONE);
			// Setting the text to empty also fires onTextChanged, which posts SEARCH_NULL and
			// hides this button.
			search_edit.setText("");
			search_list.clear();
			adapter.notifyDataSetChanged();

			search_ok_button.setText(getString(R.string.cancel));
			break;

		default:
			break;
		}
	   }
	   //得到查询数据
	   private void getSearchData(String str){
			// Adds a contact when any of the four upper-cased fields contains the upper-cased
			// query. No network is used, and SUCCESS is posted straight away.
			for(int i=0;i<list.size();i++){
				Contact c = list.get(i);
				if(c.getName().toUpperCase().contains(str) || c.getWorkplace().toUpperCase().contains(str) || 
						c.getPosition().toUpperCase().contains(str) || c.getMobile().toUpperCase().contains(str)){
					search_list.add(c);
				}
			}
			adapter.notifyDataSetChanged();
			myHandler.sendEmptyMessage(SUCCESS);

	   }

	   /**
	    * Posted by getData with the 30 second delay. It reaches the handler only if no other
	    * message removes it first.
	    */
	   private final Runnable timeout = new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = REQUEST_TIMEOUT;
				myHandler.sendMessage(msg);
			}
		};
		/**
		 * Created in a field initializer while the activity is built on the main thread, so it is
		 * bound to that looper and may touch views.
		 */
		private final Handler myHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Any message ends the current request, so the pending timeout is dropped.
				removeCallbacks(timeout);
				switch (msg.what) {
				case SUCCESS:
					
					if (search_list.size() == 0) {
						foot_more.setVisibility(View.VISIBLE);
						foot_more.setText("");
						foot_progress.setVisibility(View.GONE);
					} else {
						foot_more.setVisibility(View.GONE);
						foot_progress.setVisibility(View.GONE);
					}
					
					break;
				case REQUEST_TIMEOUT:
					adapter.notifyDataSetChanged();
					// The toast appears only if a request was still open. Because isRequesting is
					// cleared below, the worker's later reply is discarded.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				case NO_CONNECTION:
					
					adapter.notifyDataSetChanged();
					showToast(getString(R.string.no_connection));
					break;
				case SEARCH_NULL:
					search_list.clear();
					adapter.notifyDataSetChanged();
					break;
				case CONNECTION_EXCEPTION:
					adapter.notifyDataSetChanged();
					// msg.obj carries the exception thrown on the worker thread.
					showToast(getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;
				case GET_SERVICE_DOCTOR_SUCCESS:
					search_list.clear();
					search_list.addAll((List<Contact>) msg.obj);
					adapter.notifyDataSetChanged();
					if (search_list.size() == 0) {
						foot_more.setText("");
						foot_progress.setVisibility(View.GONE);
					} else {
						foot_more.setVisibility(View.GONE);
						foot_progress.setVisibility(View.GONE);
					}
					break;
					
				case SERVICE_FAIL:
					adapter.notifyDataSetChanged();
					if (msg.obj != null) {
						showToast((String) msg.obj);
					}
					break;
				}
				// Runs for every message code, which is how typing, a timeout or an error ends a
				// pending server search.
				isRequesting = false;
			}

		};
		private void getData(final String str) {
			if (NetworkUtils.isNetworkConnected(this)) {
				isRequesting = true;
				// Snapshot of this request's number, checked again before the reply is posted.
				final int no = ++requestNo;
				// 防止请求超时
				myHandler.postDelayed(timeout,
						REQUEST_TIMEOUT_LENGTH);
				new Thread() {
					@Override
					public void run() {
						super.run();
						Message msg = new Message();
						// Starts as a failure carrying a "cannot connect" text. It stays that way
						// if the service returns null.
						msg.what = SERVICE_FAIL;
						msg.obj = getString(R.string.cannot_connection_server);
						try {
							// Waits one second before calling the service.
							Thread.sleep(1000);
							String response = HttpSearchService.searchDocByStr(str);
							if (response != null) {

								JSONObject json = new JSONObject(response);
								int code = json.getInt("code");
								// Only code 2 is parsed as a list of doctors. Any other code sends
								// the server's "desc" text as a SERVICE_FAIL toast.
								if (code == 2) {
									JSONObject result = json
											.getJSONObject("result");
									JSONArray subject_array = result
											.getJSONArray("searchDocByStr");
									
									List<Contact> rows = new ArrayList<Contact>();
									for (int i = 0; i < subject_array.length(); i++) {
										JSONObject subject_json = subject_array
												.getJSONObject(i);

										Contact c = new Contact();
										// "id" and "name" are read with getString, so an entry
										// lacking either throws and the whole reply becomes
										// CONNECTION_EXCEPTION. The other fields go through
										// JsonUtils.
										c.setId(subject_json.getString("id"));
										c.setName(subject_json.getString("name"));
										c.setImg(JsonUtils.getJSONString(
												subject_json, "imgurl"));
										c.setWorkplace(JsonUtils.getJSONString(
												subject_json, "workplace"));
										c.setIntroduce(JsonUtils.getJSONString(
												subject_json, "information"));
										c.setPosition(JsonUtils.getJSONString(
												subject_json, "position"));
										c.setMobile(JsonUtils.getJSONString(
												subject_json, "mobile"));
										// A literal "null" position string is blanked so it is not
										// displayed.
										if (("null").equalsIgnoreCase(c
												.getPosition())) {
											c.setPosition("");
										}
										// Marks each row as a doctor with type 0.
										c.setType(CONTACTS_DOCTOR);
										rows.add(c);
									}
									msg.obj = rows;
									msg.what = GET_SERVICE_DOCTOR_SUCCESS;

								} else {
									msg.obj = json.getString("desc");
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							msg.obj = e;
							msg.what = CONNECTION_EXCEPTION;
						}
						// Deliver only if nothing else (timeout, no connection, typing, a newer
						// search) has already ended this request, so a late reply after the 30 s
						// timeout never overwrites the list.
						if (isRequesting && no == requestNo)
							myHandler.sendMessage(msg);
					}

				}.start();
			} else {
				// Without a network the request never starts: isRequesting stays false and no
				// timeout is posted.
				myHandler.sendEmptyMessage(NO_CONNECTION);
			}
		}
		@Override
		protected void onResume() {
			// Set before super so toasts may be shown as soon as the activity resumes.
			isResume = true;
			super.onResume();
		}
		@Override
		protected void onPause() {
			isResume = false;
			super.onPause();
		}
		private void showToast(String str) {
			// Toasts that arrive while the activity is paused are dropped, not queued.
			if (isResume)
				Toast.makeText(getApplicationContext(), str,
						Toast.LENGTH_LONG).show();
		}

}
