/*
 * Loads one prescription by the id passed in the Intent extras and lists its drugs and their
 * dosages under the prescription name. getData runs the HTTP call on a worker thread and arms a
 * 30-second timeout on myHandler. Whichever message the handler processes first updates the list
 * or the footer status, and clears isRequesting, which gates the worker's reply. The list behind
 * the adapter is filled only on the main thread, inside the handler. A footer button below the
 * list closes the screen.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.UseDrugsAdapter;
import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUseDrugsService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UseDrugsDetails extends Activity implements View.OnClickListener{

	/**
	 * Message code for a parsed prescription; every other outcome uses a code from Globals.
	 */
	public static final int SUCCESS = 1;
	private Context context;
	private ClientController controller;
	/**
	 * Set when a request starts and cleared after the handler processes any message. The worker
	 * reads it before posting its reply.
	 */
	private boolean isRequesting = false;
	
	private NoScrollListView listView;
	private UseDrugsAdapter adapter;
	private List<Drugs> list = new ArrayList<Drugs>();
	private String pre_id;
	
	private LinearLayout loadView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	 
	private LinearLayout loadCanle;
	private TextView btn_drugs_canle;
	private TextView details_name;
	
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_drugs_details);
		
		getLocalInfo();
		initViews();
		setListener();
		getData();
	}
	
	private void getLocalInfo(){
		context = getApplicationContext();
		Bundle bundle = getIntent().getExtras();
		pre_id = bundle.getString("id");
		System.out.println("pre_id----->>>>"+pre_id);
		
		controller = ClientController.getController(getApplicationContext());
		// userId falls back to an empty string when the "config" preferences hold no "userid".
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		userId = preferences.getString("userid", "");
	}
	
	private void initViews(){

		listView = (NoScrollListView)this.findViewById(R.id.listView);
		
		details_name = (TextView)this.findViewById(R.id.details_name);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cancel footer comes from its own layout. Only its inner loadCanle layout is added as
		// the list footer, so btn_drugs_canle is looked up inside that layout.
		View view = inflater.inflate(R.layout.drugs_canle_list_footer, null);
		loadCanle = (LinearLayout) view.findViewById(R.id.loadCanle);
		btn_drugs_canle = (TextView) loadCanle.findViewById(R.id.btn_drugs_canle);
		listView.addFooterView(loadCanle);
		// The same list object is given to the adapter and is later filled in the SUCCESS case,
		// followed by notifyDataSetChanged.
		adapter = new UseDrugsAdapter(this, list);
		listView.setAdapter(adapter);
		
		
		// These status views come from the activity layout itself, not from the list footer.
		loadView = (LinearLayout) this.findViewById(R.id.loadView);
		foot_progress = (ProgressBar) this.findViewById(R.id.listview_foot_progress); 
		foot_more = (TextView) this.findViewById(R.id.listview_foot_more);
	
	}
	private void setListener(){
		btn_drugs_canle.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_drugs_canle:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Runs 30 seconds after getData starts and turns the wait into a MSG_TIME_OUT on the main
	 * thread.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {

			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}

	};

	private ProgressDialog dialog;
	private void getData(){
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// The timeout is armed before the thread starts, so a request that hangs still ends in
			// MSG_TIME_OUT.
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The message starts as a failure carrying the cannot-connect text. It keeps
					// that text when result is null or code is not 2.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						
						String result = HttpUseDrugsService.findPre(pre_id);
						System.out.println("pre_id------->" + pre_id);
						System.out.println("result-->" + result);
						
						if (result != null) {
							JSONObject obj = new JSONObject(result);
									
							int code = obj.getInt("code");
							// Only code 2 is parsed. The reply must carry result.name and a
							// result.precom_name array whose items hold precom_name and
							// precom_deosage.
							if(code == 2){
								// The id value is discarded, but a missing or non-integer id still
								// throws, which turns the reply into MSG_EXCEPTION.
								obj.getJSONObject("result").getInt("id");
								String pre_name = obj.getJSONObject("result").getString("name");
								
								List<Drugs> rows = new ArrayList<Drugs>();
								JSONArray array = obj.getJSONObject("result").getJSONArray("precom_name");
								for(int i = 0; i<array.length(); i++){
									Drugs d = new Drugs();
									String name = array.getJSONObject(i).getString("precom_name");
									d.setName(name);
									
									String dosage = array.getJSONObject(i).getString("precom_deosage");
									d.setDosage(dosage);
									
									rows.add(d);
								}
								// The prescription name travels in the message Bundle because obj
								// already carries the drug rows.
								Bundle b = new Bundle();
								b.putString("pre_name", pre_name);
								
								msg.setData(b);
								msg.obj = rows;
								msg.what = SUCCESS;
							
								System.out.println("pre_name--->" + pre_name);
								
							}
						}
					} catch (Exception e) {
						// Any network or JSON exception replaces the default failure. The handler
						// shows the exception's message after the exception text.
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// Once the handler has processed any message, such as the timeout,
					// isRequesting is false and this reply is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// With no network, no worker thread or timeout is started, and the handler receives
			// MSG_NETWORK_ERROR at once.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}
	
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Removes the pending timeout so it cannot fire after a result has been handled.
			removeCallbacks(timeout);
			// Closes the progress dialog if getProgressDialog opened one.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {

			case Globals.MSG_TIME_OUT:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.connection_timeout);
				break;
			case Globals.MSG_EXCEPTION:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_NETWORK_ERROR:

				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.no_connection);

				break;
			case Globals.MSG_FAILURE: {
				adapter.notifyDataSetChanged();

				foot_progress.setVisibility(View.GONE);
				foot_more.setText((String) msg.obj);

			}
				break;
			case SUCCESS:{
				list.addAll((List<Drugs>) msg.obj);
				adapter.notifyDataSetChanged();
				Bundle b = msg.getData();
				details_name.setText(b.getString("pre_name"));
				
				System.out.println("success----");
				// An empty drug array leaves the footer visible, hides its spinner and shows a
				// fixed text.
				if (list.size() > 0) {
					loadView.setVisibility(View.GONE);
				} else {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("没有数据");
				}
			}
			break;
			}
		
			isRequesting = false;
		}
	};
	

	private void getProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
