/*
 * Ties CheckListActivity to glucose readings: it fixes the type and layout, supplies the row
 * adapter, and sends the add button to the controller's glucose entry screen.
 */
package com.garrivik.medicalcircle.br.activity;

import android.widget.BaseAdapter;

import com.garrivik.adapter.CheckBloodGlucoseAdapter;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.R;

import java.util.List;

/**
 * 血糖: the glucose readings of the user in extra "id".
 */
public class BloodGlucoseActivity extends CheckListActivity {

	public BloodGlucoseActivity() {
		// Type 3 picks the title from the self_check array and is the type sent to checkByType.
		super(3, R.layout.activity_check_list);
	}

	@Override
	protected BaseAdapter createAdapter(List<CheckItem> list) {
		return new CheckBloodGlucoseAdapter(this, list);
	}

	@Override
	protected void goAdd(String targetId) {
		controller.goAddBloodGlucoseActivity(this, targetId);
	}
}
