/*
 * Ties CheckListActivity to blood oxygen readings: it fixes the type and layout, supplies the row
 * adapter, and sends the add button to the controller's oxygen entry screen.
 */
package com.garrivik.medicalcircle.br.activity;

import android.widget.BaseAdapter;

import com.garrivik.adapter.CheckBloodOxygenAdapter;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.R;

import java.util.List;

/**
 * 血氧: the blood oxygen readings of the user in extra "id".
 */
public class BloodOxygenActivity extends CheckListActivity {

	public BloodOxygenActivity() {
		// Type 4 picks the title from the self_check array and is the type sent to checkByType.
		super(4, R.layout.activity_check_list);
	}

	@Override
	protected BaseAdapter createAdapter(List<CheckItem> list) {
		return new CheckBloodOxygenAdapter(this, list);
	}

	@Override
	protected void goAdd(String targetId) {
		controller.goAddBloodOxygenActivity(this, targetId);
	}
}
