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
import com.garrivik.utils.SelfCheckUtils;

import java.util.List;

/**
 * Glucose rows, drawn with the item_temperature layout. names and imgs are paired by position.
 */
public class CheckBloodGlucoseAdapter extends BaseAdapter {

	Context context;
	List<CheckItem> list;
	int[] names = { R.string.too_low, R.string.ideal, R.string.damaged,
			R.string.higher };
	int[] imgs = { R.drawable.level_low, R.drawable.level_good,
			R.drawable.level_light, R.drawable.level_high };

	public CheckBloodGlucoseAdapter(Context context, List<CheckItem> list) {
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
		CheckItem data = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_temperature, null);
			viewHolder.textView01 = (TextView) convertView
					.findViewById(R.id.textView01);
			viewHolder.textView02 = (TextView) convertView
					.findViewById(R.id.textView02);
			viewHolder.textView03 = (TextView) convertView
					.findViewById(R.id.textView03);
			viewHolder.imageView01 = (ImageView) convertView
					.findViewById(R.id.imageView01);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The level indexes both names and imgs, so it must fall in 0 to 3.
		int level = SelfCheckUtils.getXuetangLevel(data);
		viewHolder.imageView01.setImageResource(imgs[level]);
		viewHolder.textView01.setText(names[level]);
		// A value2 of "0" or "1" selects a label before the reading. Any other value2 shows the
		// bare reading. The unit is fixed to mmol/L here, not read from a resource.
		if ("0".equals(data.getValue2())) {
			viewHolder.textView02.setText(context
					.getString(R.string.empty_stomach)
					+ context.getString(R.string.maohao)
					+ data.getValue1()
					+ "mmol/L");
		}else if ("1".equals(data.getValue2())) {
			viewHolder.textView02.setText(context
					.getString(R.string.two_hours_after_meal)
					+ context.getString(R.string.maohao)
					+ data.getValue1()
					+ "mmol/L");
		}else {
			viewHolder.textView02.setText(data.getValue1() + "mmol/L");
		}
		// The full date string is shown, not only the time part.
		viewHolder.textView03.setText(data.getDate());
		return convertView;
	}

	public static class ViewHolder {
		ImageView imageView01;
		TextView textView01;
		TextView textView02;
		TextView textView03;
	}
}
