/*
 * Shows a list of strings one per row, with the same item_doctor_ks layout as DoctorKSAdapter.
 */
package com.garrivik.adapter;

import android.content.Context;

import java.util.List;

/**
 * The professions of the picked department, one a row like the departments.
 */
public class DoctorKSNextAdapter extends DoctorKSAdapter {

	public DoctorKSNextAdapter(Context context, List<String> list) {
		super(context, list);
	}
}
