/*
 * Loads the department_professions string array once in the constructor, then answers each lookup
 * by scanning every item in it.
 */
package com.garrivik.db;

import android.content.Context;

import com.garrivik.medicalcircle.br.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed data shipped with the app: the professions of each department, from the string-array
 * department_professions ("department|profession" per item).
 */
public class CommonDB {

	private String[] professions;

	public CommonDB(Context context) {
		professions = context.getResources().getStringArray(R.array.department_professions);
	}

	/** The department's professions in the array's order; empty when it has none. */
	public List<String> getProfessionList(String department) {
		List<String> list = new ArrayList<String>();
		for (String item : professions) {
			// Splits at the first '|': "Surgery|Orthopedics" gives i = 7, key "Surgery", value
			// "Orthopedics"; an item without '|' gives -1 and substring throws.
			int i = item.indexOf('|');
			// The match is exact and case-sensitive; a null department matches nothing.
			if (item.substring(0, i).equals(department)) {
				list.add(item.substring(i + 1));
			}
		}
		return list;
	}
}
