/*
 * Shows one hospital in two tabs, a doctor list and hospital dynamics, each hosted as a fragment
 * in a FragmentTabHost, with the "hos_name" extra as the title. Everything is built once in
 * onCreate; the back button finishes the activity.
 */
package com.garrivik.medicalcircle.br.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.fragment.DoctorListFragment;
import com.garrivik.fragment.HospitalDynamicsFragment;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;

public class DoctorSearchActivity6 extends FragmentActivity implements View.OnClickListener {
	private TextView title_textView;
	private Button back_button;
	private FragmentTabHost tabHost;
	private ClientController controller;
	private String hi_id, hos_name;
	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_doctor_search6 );
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController( getApplicationContext() );
		getIntentInfo();
		initViews();
		setListener();
	}
	private void getIntentInfo () {
		Intent intent = this.getIntent();
		hi_id=intent.getExtras().getString( "hi_id" );
		hos_name=intent.getExtras().getString( "hos_name" );
	}
	private void initViews () {
		title_textView = (TextView) findViewById( R.id.title_textView );
		title_textView.setText(hos_name);
		back_button = (Button) findViewById( R.id.back_button );
		tabHost = (FragmentTabHost) findViewById( android.R.id.tabhost );
		// setup must run before addTab; the fragments of both tabs are placed in the
		// realtabcontent container.
		tabHost.setup( this, getSupportFragmentManager(), R.id.realtabcontent );

		// Both fragments are created with null arguments, and each tab gets its own indicator view
		// from getIndicator.
		tabHost.addTab( tabHost.newTabSpec( "tab1" ).setIndicator( getIndicator(getString(R.string.hospital_doctor))),
				DoctorListFragment.class, null );
		tabHost.addTab( tabHost.newTabSpec( "tab2" ).setIndicator( getIndicator(getString(R.string.hospital_dynamics))),
				HospitalDynamicsFragment.class, null );
		tabHost.setCurrentTab( 0 );
		// The divider is set only on API level 11 and higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tabHost.getTabWidget().setDividerDrawable( R.color.white );
		}
	}
	/**
	 * Inflates a new indicator for each call because one view can have only one parent; the second
	 * text view is hidden so only the label shows.
	 */
	private View getIndicator (String name) {
		View v = getLayoutInflater().inflate( R.layout.tab_indicator, null );
		TextView tv = (TextView) v.findViewById( R.id.textView );
		TextView tv2 = (TextView) v.findViewById( R.id.textView2 );
		tv2.setVisibility( View.GONE );
		tv.setText(name);
		return v;
	}
	private void setListener () {
		back_button.setOnClickListener( this );
	}
	@Override
	public void onClick ( View v ) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		}
	}
	/**
	 * Unlike the other search screens, this toast does not check whether the activity is resumed.
	 */
	private void showToast (String text) {
		Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG ).show();
	}
}
