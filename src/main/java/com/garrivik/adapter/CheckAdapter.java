package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.R;

import java.util.List;

/**
 * Rows for the self-check list. getType() is used as the index into imgs, names and units alike,
 * so the three arrays must stay in the same order. getType() must also be a valid index in all
 * three; imgs has six entries, so that means 0 to 5.
 */
public class CheckAdapter extends BaseAdapter {
	List<CheckItem> list;

	public static class ViewHolder {
		TextView value2;
		TextView name;
		TextView time;
		TextView value;
		ImageView state;
		ImageView img;
	}

	Context context;
	String[] names;
	String[] units;
	int[] imgs = { R.drawable.ic_body_temperature_small,
			R.drawable.ic_heart_rate_small, R.drawable.ic_blood_pressure_small,
			R.drawable.ic_blood_glucose_small, R.drawable.ic_blood_oxygen_small,
			R.drawable.ic_weight_small };

	public CheckAdapter(Context context, List<CheckItem> list) {
		this.context = context;
		this.list = list;
		names = context.getResources().getStringArray(R.array.self_check);
		units = context.getResources().getStringArray(R.array.self_check_unit);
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
		CheckItem data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_self_check, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.value = (TextView) convertView.findViewById(R.id.value);
			viewHolder.state = (ImageView) convertView.findViewById(R.id.state);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.img.setImageResource(imgs[data.getType()]);
		viewHolder.name.setText(names[data.getType()]);
		// Only the part after the first space of getDate() is shown, so a value like "yyyy-MM-dd
		// HH:mm:ss" shows just HH:mm:ss. A date with no space throws
		// ArrayIndexOutOfBoundsException here.
		viewHolder.time.setText(data.getDate().split(" ")[1]);
		// The state icon is always hidden in this list.
		viewHolder.state.setVisibility(View.GONE);
		// Type 2 holds two readings with the same unit, shown as value1 unit / value2 unit.
		if (data.getType() == 2) {
			viewHolder.value.setText(data.getValue1() + units[data.getType()]
					+ "/" + data.getValue2() + units[data.getType()]);
		}else if (data.getType() == 3) {
			// For type 3, a value2 of "0" or "1" selects a label before value1. Any other value2
			// shows value1 alone.
			if ("0".equals(data.getValue2())) {
				viewHolder.value.setText(context.getString(R.string.empty_stomach)+context.getString(R.string.maohao)+data.getValue1()+units[data.getType()]);
			}else if ("1".equals(data.getValue2())) {
				viewHolder.value.setText(context.getString(R.string.two_hours_after_meal)+context.getString(R.string.maohao)+data.getValue1()+units[data.getType()]);
			}else {
				viewHolder.value.setText(data.getValue1() + units[data.getType()]);
			}
		} else {
			viewHolder.value.setText(data.getValue1() + units[data.getType()]);
		}
		return convertView;
	}

}
