/*
 * Draws the same avatar, name, position, workplace and introduction rows as DoctorAdapter2, whose
 * behaviour it inherits unchanged.
 */
package com.garrivik.adapter;

import android.app.Activity;

import com.garrivik.bean.Contact;

import java.util.List;

/**
 * Rows of one hospital's doctors. They are drawn as DoctorAdapter2's rows; the hospital is the
 * screen's title, so the rows carry no workplace.
 */
public class DoctorAdapter5 extends DoctorAdapter2 {

	public DoctorAdapter5(Activity activity, List<Contact> list) {
		super(activity, list);
	}
}
