/*
 * Ties CheckListActivity to blood pressure readings: it fixes the type and layout, supplies the
 * row adapter, and sends the add button to the controller's pressure entry screen.
 */
package com.garrivik.medicalcircle.br.activity;

import android.widget.BaseAdapter;

import com.garrivik.adapter.CheckBloodPressureAdapter;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.R;

import java.util.List;

/**
 * 血压: the blood pressure readings of the user in extra "id".
 */
public class BloodPressureActivity extends CheckListActivity {

	public BloodPressureActivity() {
		// Type 2 picks the title from the self_check array and is the type sent to checkByType.
		super(2, R.layout.activity_check_list);
	}

	@Override
	protected BaseAdapter createAdapter(List<CheckItem> list) {
		return new CheckBloodPressureAdapter(this, list);
	}

	@Override
	protected void goAdd(String targetId) {
		controller.goAddBloodPressureActivity(this, targetId);
	}
}
