/*
 * Shows each string of the list as one row of item_doctor_ks, where ArrayAdapter puts the item's
 * toString, so that layout must be a TextView.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garrivik.medicalcircle.br.R;

import java.util.List;

/**
 * One name a row: the departments of the department pickers.
 */
public class DoctorKSAdapter extends ArrayAdapter<String> {

	public DoctorKSAdapter(Context context, List<String> list) {
		super(context, R.layout.item_doctor_ks, list);
	}
}
