/*
 * Shows one health news item: the title, time and id come from the launching intent, and the
 * article body and image path are fetched on a background thread and then shown on the UI thread.
 * getData shows a cancelable progress dialog, posts a 30-second timeout and starts the worker.
 * Both the worker and the timeout post to myHandler, which cancels any pending timeout, dismisses
 * the dialog and handles the message by type. The shared isRequesting flag gates delivery:
 * cancelling the dialog or handling any message clears it, so a worker result that arrives later
 * is dropped. onCreate must run initViews and getInfo before getData, because the handler writes
 * to the views and getData needs the id.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.News;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;

public class HealthNewsDetailsActivity extends Activity implements View.OnClickListener{

	private Context context;
	private ProgressDialog dialog;
	private boolean isRequesting = false;
	
	private TextView title;
	private TextView time;
	private TextView content;
	private ImageView image;
	private Button back_button;
	
	private String titleStr;
	private String timeStr;
	private int id;
	
	/**
	 * Shared between threads: getInfo fills id, title and time, the worker thread adds content and
	 * image address, and the handler reads all of them on success.
	 */
	private News n = new News();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.health_news_details);
		
		initViews();
		getInfo();
		setListener();
		
		getData(id);
	}
	
	private void initViews(){
		title = (TextView)findViewById(R.id.title);
		
		time = (TextView)findViewById(R.id.time);
		
		content = (TextView)findViewById(R.id.content);
		
		image = (ImageView)findViewById(R.id.image);
		
		back_button = (Button)findViewById(R.id.back_button);
	}
	
	private void getInfo(){
		Intent intent = getIntent();
		// Expects extras holding "title", "time" and "id"; Bundle.getInt returns 0 when "id" is
		// absent.
		Bundle b = intent.getExtras();
		titleStr = b.getString("title");
		timeStr = b.getString("time");
		id = b.getInt("id");
		n.setId(id);
		n.setTime(timeStr);
		n.setTitle(titleStr);
		
	}
	
	private void setListener()
	{
		back_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_button:
			finish();
			break;
		}
	}
	
	/**
	 * 加载提示框
	 */
	private void getProgressDialog(String message)
	{
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		// Cancelling clears isRequesting, so the worker's result is never posted and a later
		// timeout shows no toast.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				isRequesting = false;
			}
		});
		dialog.show();
	}
	
	private void getData(final int id)
	{
		if(NetworkUtils.isNetworkConnected(context))
		{
			isRequesting = true;
			getProgressDialog(getResources().getString(R.string.loading));
			// If no message reaches the handler within 30000 ms, the timeout posts MSG_TIME_OUT.
			myHandler.postDelayed(timeout, 30000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					// Defaults to failure with the cannot-connect text; it stays that way when the
					// result is null or the code is not 2.
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					
					try {
						String result = HttpNewsService.queryNewsDetails(id);
						System.out.println("result-->"+result);
						
						if(result != null)
						{
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; content and url are both read from
							// the nested "result" object.
							if(obj.getInt("code")==2)
							{
								n.setContent(obj.getJSONObject("result").getString("content"));
								n.setImageAddress(obj.getJSONObject("result").getString("url"));
								msg.what = Globals.MSG_SUCCESS;
							}
						}
					} catch (Exception e) {
							// The handler casts obj back to Exception to show its message.
							msg.obj = e;
							msg.what = Globals.MSG_EXCEPTION;
					}

					// Skipped when the dialog was cancelled or the timeout was already handled.
					if(isRequesting)
					{
						myHandler.sendMessage(msg);
					}
				}
			}.start();
			
		}
		else
		{
			// No dialog exists on this path, so the handler's dismiss step does nothing and only
			// the no-connection toast shows.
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
		public void handleMessage(Message msg) {
			// Removed first so a still-pending timeout cannot fire after a real result has been
			// handled.
			removeCallbacks(timeout);
			
			if(dialog!=null)
			{
				dialog.dismiss();
				dialog = null;
			}
			
			switch(msg.what)
			{
				case Globals.MSG_NETWORK_ERROR:
					toastInfo(getString(R.string.no_connection));
					break;
				case Globals.MSG_TIME_OUT:
					// No toast if the user already cancelled the dialog.
					if(isRequesting)
					{
						toastInfo(getString(R.string.connection_timeout));
					}
					break;
				case Globals.MSG_EXCEPTION:
					toastInfo(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
					break;
				case Globals.MSG_SUCCESS:
					content.setText(n.getContent());
					title.setText(n.getTitle());
					time.setText(n.getTime());
					initHotImages();
					break;
				case Globals.MSG_FAILURE:
					if(msg.obj != null)
					{
						toastInfo((String)msg.obj);
					}
					break; 
			}
			// Cleared after every message, which also blocks any late worker result.
			isRequesting = false;
		}
		
	};
	
	private void toastInfo(String str){
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
	
	private void initHotImages() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()//
		.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 32)))//
		.showStubImage(R.drawable.ic_personal)//
		.showImageForEmptyUri(R.drawable.ic_personal)//
		.showImageOnFail(R.drawable.ic_personal)//
		.cacheInMemory()//
		.cacheOnDisc()//
		.build();
		
		// The image path from the response is appended to a fixed server base. The stub drawable
		// shows while loading, on an empty URI and on failure, and corners are rounded with a 32
		// dp radius converted to pixels.
		imageLoader.displayImage("http://files.provider.example/"+ n.getImageAddress(), image, options);
	}
}
