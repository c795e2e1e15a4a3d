/*
 * Shows one transfer record passed in through the launching Intent: its name, content, end time
 * and a rounded avatar loaded with Universal Image Loader. onCreate reads the record and prepares
 * the image loader before filling the views, because initViews needs both. When no record arrives,
 * the content block is hidden and the footer shows a loading-failure text instead. Tapping the
 * header area opens the detail screen of the record's user.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Transfer;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class TransferHistoryDetailsActivity extends Activity implements
		View.OnClickListener {

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	private ClientController controller;
	private View loadMoreView;
	private Button back_button;
	private ImageView img;
	private TextView tv_name;
	private TextView tv_content;
	private TextView tv_time;
	private LinearLayout layout01;
	private LinearLayout layout;

	private TextView foot_more;
	private ProgressBar foot_progress;
	
	private Transfer t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = ClientController.getController(getApplicationContext());
		setContentView(R.layout.activity_transfer_history_details);

		// Must run before initViews, which reads t to choose between showing the record and
		// showing the failure footer.
		getIntentData();
		// Must also run before initViews, because the avatar branch there uses imageLoader and
		// options.
		initImageLoader(getApplicationContext());
		initViews();
		setListener();
	}
	
	private void getIntentData(){
		Intent intent = getIntent();
		// t is null when the extra "t" is absent, which sends initViews into its failure branch.
		t = (Transfer)intent.getSerializableExtra("t");
	}

	// init UIL
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Avatars are drawn with corners rounded by 48 dp, converted to pixels for the screen
		// density. The personal placeholder covers the loading, empty-URI and failed-load cases,
		// and bitmaps are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								48))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		img = (ImageView) findViewById(R.id.img);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_time = (TextView) findViewById(R.id.tv_time);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout = (LinearLayout) findViewById(R.id.layout);

		// --------bottom view---------------------------
		loadMoreView = findViewById(R.id.loadView);
		// The footer only reports status on this screen, so it takes no taps.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);

		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// --------bottom view---------------------------
		
		if(t != null){
			loadMoreView.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			tv_name.setText(t.getName());
			tv_content.setText(t.getContent());
			tv_time.setText(t.getEnd_time());
			// An empty or null image name skips the network load and uses the local placeholder
			// directly.
			if (TextUtils.isEmpty(t.getImg())) {
				img.setImageResource(R.drawable.ic_personal);
			} else {
				// The stored image name is appended to a fixed base address to form the image URL.
				imageLoader.displayImage(
						"http://files.example/" + t.getImg(), img,
						options);
			}
		}else{
			foot_more.setText(getString(R.string.loading_failue));
			foot_progress.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		}
		
	}

	private void setListener() {
		back_button.setOnClickListener(this);

		layout01.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button: {
			finish();
		}
			break;
		case R.id.layout01: {
			// The user detail screen receives a Contact that carries only the record's user_id.
			Contact c = new Contact();
			c.setId(t.getUser_id());
			controller.goUserDetailActivity(TransferHistoryDetailsActivity.this, c);
		}
			break;
		default:
			break;
		}
	}

}
