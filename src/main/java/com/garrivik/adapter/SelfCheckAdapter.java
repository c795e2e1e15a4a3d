/*
 * Supplies a fixed list of six self-check names from string resources, one cell each. Position i
 * always maps to NAMES[i], so changing this order changes which cell sits at which position.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;

/**
 * The six cells of the self-check grid, in the order SelfCheckFragment opens their screens by
 * position: heart rate, blood glucose, blood pressure, body temperature, blood oxygen, body weight.
 */
public class SelfCheckAdapter extends BaseAdapter {

	private static final int[] NAMES = {R.string.sc_heart_rate, R.string.sc_blood_glucose,
			R.string.sc_blood_pressure, R.string.sc_body_temperature, R.string.sc_blood_oxygen,
			R.string.sc_body_weight};

	private Activity activity;

	public SelfCheckAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the resolved text, while getView passes the resource id straight to setText.
		return activity.getString(NAMES[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against parent without attaching lets the cell take the grid's layout
			// params.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_self_check, parent, false);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(NAMES[position]);
		return convertView;
	}
}
