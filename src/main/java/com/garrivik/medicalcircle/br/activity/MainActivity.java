/*
 * Builds a FragmentTabHost with three tabs, each with its own indicator view. The count TextView
 * of each indicator is kept by tab index, so setIndicatorCount can show a badge. A broadcast
 * receiver for Globals.ACTION_EVENT is registered in onCreate and unregistered in onDestroy, and
 * it toasts bind failures and conflicts.
 */
package com.garrivik.medicalcircle.br.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.fragment.MessageFragment;
import com.garrivik.fragment.MoreFragment;
import com.garrivik.fragment.SelfCheckFragment;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;

/**
 * The main screen: tabs self-check (0), messages (1) and more (2). Each tab can show an unread count.
 */
public class MainActivity extends BaseNotifActivity {

	private FragmentTabHost tabHost;
	/**
	 * Filled by addTab at the tab's index, so setIndicatorCount accepts only 0 to 2.
	 */
	private TextView[] counts = new TextView[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonApp.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before the addTab calls.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		addTab(0, R.string.main_tab_self_check, SelfCheckFragment.class);
		addTab(1, R.string.main_tab_message, MessageFragment.class);
		addTab(2, R.string.main_tab_more, MoreFragment.class);
		// Registered here and paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, new IntentFilter(Globals.ACTION_EVENT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** Tells the user of the push channel's events: binding failed, or the account signed in elsewhere. */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which matches neither event and is ignored.
			int type = intent.getIntExtra(Globals.EXTRA_TYPE, -1);
			if (type == Globals.EVENT_BIND_FAILURE) {
				toast(getString(R.string.bind_failure));
			} else if (type == Globals.EVENT_BIND_CONFLICT) {
				toast(getString(R.string.bind_conflict));
			}
		}
	};

	private void addTab(int index, int label, Class<?> cls) {
		View v = getLayoutInflater().inflate(R.layout.tab_main_indicator, null);
		((TextView) v.findViewById(R.id.tab_label)).setText(label);
		counts[index] = (TextView) v.findViewById(R.id.tab_count);
		// The tab tag is "tab" followed by the index, for example "tab1".
		tabHost.addTab(tabHost.newTabSpec("tab" + index).setIndicator(v), cls, null);
	}

	/** Shows count on the tab at index; 0 hides it. */
	public void setIndicatorCount(int index, int count) {
		counts[index].setText(String.valueOf(count));
		// Any count of 0 or below hides the badge, negative counts included.
		counts[index].setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
