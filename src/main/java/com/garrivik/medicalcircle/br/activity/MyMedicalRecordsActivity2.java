/*
 * Hosts four record tabs, each a fragment in a FragmentTabHost, with back and add buttons above
 * them. The add button starts the add-record screen with a type number chosen from the current
 * tab's fragment, and it is hidden on the self-check tab. When that screen returns OK, the current
 * fragment's refresh method reloads its data. Tabs are told apart by searching the fragment's
 * string form for its class name.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.fragment.HospitalInspectionFragment;
import com.garrivik.fragment.PhysicaExaminationFragment;
import com.garrivik.fragment.ReadmeFragment;
import com.garrivik.fragment.SelfCheckFragment;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;

/**
 * 我的病历
 */
public class MyMedicalRecordsActivity2 extends BaseNotifActivity implements
		View.OnClickListener {
	private Button add_button, back_button;
	private ClientController controller;
	private ProgressDialog dialog;
	private boolean isRequesting = false;
	private FragmentTabHost tabHost;
	private String userName, headImg;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonApp.getInstance().addActivity(this);
		setContentView(R.layout.activity_my_medical_records2);
		controller = ClientController.getController(getApplicationContext());
		// Profile values read from the "config" preferences, each empty when absent.
		userName = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("nickname", "");
		userId = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");
		headImg = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("headimg", "");
		initViews();
		setListener();
	}

	private void initViews() {
		add_button = (Button) findViewById(R.id.add_button);
		back_button = (Button) findViewById(R.id.back_button);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab; tab contents are placed in the realtabcontent container.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// The tags tab1 to tab4 are what getCurrentTabTag returns and what the fragments are
		// looked up by.
		tabHost.addTab(
				tabHost.newTabSpec("tab1").setIndicator(
						getIndicator(getString(R.string.readme))),
				ReadmeFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(
				getIndicator(getString(R.string.hospital_inspection))),
				HospitalInspectionFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(
				getIndicator(getString(R.string.physical_examination))),
				PhysicaExaminationFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(
				getIndicator(getString(R.string.self_check))),
				SelfCheckFragment.class, null);
		tabHost.setCurrentTab(0);
		// The divider drawable is set only on API 11 and later.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			tabHost.getTabWidget().setDividerDrawable(R.color.white);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.add_button:
			// Finds the visible tab's fragment by its tag; if none is attached, the string becomes
			// "null" and no branch matches.
			Fragment currentFragment = getSupportFragmentManager()
					.findFragmentByTag(tabHost.getCurrentTabTag());
			System.out.println("currentFragment------------>" + currentFragment);
			String fragment_name = "" + currentFragment;
			// Readme passes 0, hospital inspection 3 and physical examination 2; the self-check
			// tab launches nothing, and its button is hidden anyway.
			if (fragment_name.contains("ReadmeFragment")) {
				controller.goAddMedicalRecordActivity(this, userId, 0);
			} else if(fragment_name.contains("HospitalInspectionFragment")){
				controller.goAddMedicalRecordActivity(this, userId, 3);
			} else if(fragment_name.contains("PhysicaExaminationFragment")){
				controller.goAddMedicalRecordActivity(this, userId, 2);
			} 
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a tab label from tab_indicator with only the first text view shown.
	 */
	private View getIndicator(String name) {
		View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		TextView tv = (TextView) v.findViewById(R.id.textView);
		TextView tv2 = (TextView) v.findViewById(R.id.textView2);
		tv2.setVisibility(View.GONE);
		tv.setText(name);
		return v;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background instead of finishing, so this screen stays alive;
		// the event still goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			moveTaskToBack(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		add_button.setOnClickListener(this);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Fragment currentFragment = getSupportFragmentManager()
						.findFragmentByTag(tabHost.getCurrentTabTag());
				System.out.println("currentFragment222------------>" + currentFragment);
				// Hides the add button on the self-check tab and shows it on every other tab.
				if(("" + currentFragment).contains("SelfCheckFragment")){
					add_button.setVisibility(View.GONE);
				}else{
					add_button.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ClientController.REQUEST_ADD_RECORD: {
			if (resultCode == RESULT_OK) {
				// Refreshes only the fragment of the tab that is current when the result arrives,
				// using the same name match as onClick; each cast follows its matching check.
				Fragment currentFragment = getSupportFragmentManager()
						.findFragmentByTag(tabHost.getCurrentTabTag());
				String fragment_name = "" + currentFragment;
				if (fragment_name.contains("ReadmeFragment")) {
					((ReadmeFragment) currentFragment).refresh();
				} else if(fragment_name.contains("HospitalInspectionFragment")){
					((HospitalInspectionFragment) currentFragment).refresh();
				} else if(fragment_name.contains("PhysicaExaminationFragment")){
					((PhysicaExaminationFragment) currentFragment).refresh();
				}
			}
		}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
