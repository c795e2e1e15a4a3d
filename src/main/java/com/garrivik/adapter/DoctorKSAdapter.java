package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;

import java.util.List;

/**
 * One name a row: the departments of the department pickers.
 */
public class DoctorKSAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;

	public DoctorKSAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_doctor_ks, null);
		}
		((TextView) convertView).setText(list.get(position));
		return convertView;
	}
}
