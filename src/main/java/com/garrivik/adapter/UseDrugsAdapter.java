/*
 * Shows a list of Drugs, each as an item_use_drugs row with the drug's name and dosage.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Drugs;
import com.garrivik.medicalcircle.br.R;

import java.util.List;

/**
 * 处方中的药品: 药名和用法用量。
 */
public class UseDrugsAdapter extends BaseAdapter {

	private Context context;
	private List<Drugs> list;

	public UseDrugsAdapter(Context context, List<Drugs> list) {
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
		// A row is reused when the ListView passes one back, and both texts are overwritten on
		// each bind, so no stale values remain.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_use_drugs, null);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(list.get(position).getName());
		((TextView) convertView.findViewById(R.id.dosage)).setText(list.get(position).getDosage());
		return convertView;
	}
}
