/*
 * Draws a list of strings one per row, reusing DoctorKSAdapter's layout unchanged.
 */
package com.garrivik.adapter;

import android.content.Context;

import java.util.List;

/**
 * The doctor titles of the title picker, one a row like the departments.
 */
public class DoctorZCAdapter extends DoctorKSAdapter {

	public DoctorZCAdapter(Context context, List<String> list) {
		super(context, list);
	}
}
