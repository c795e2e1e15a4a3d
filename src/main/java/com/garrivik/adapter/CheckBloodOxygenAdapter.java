package com.garrivik.adapter;

import android.content.Context;
import android.text.TextUtils;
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
 * Blood oxygen rows, drawn with the item_temperature layout. names and imgs are paired by
 * position.
 */
public class CheckBloodOxygenAdapter extends BaseAdapter {
	Context context;
	List<CheckItem> list;
	int[] names = { R.string.abnormal, R.string.slightly_lower,
			R.string.normal };
	int[] imgs = { R.drawable.level_high, R.drawable.level_light,
			R.drawable.level_normal };

	public CheckBloodOxygenAdapter(Context context, List<CheckItem> list) {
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
			viewHolder.textView04 = (TextView) convertView
					.findViewById(R.id.textView04);
			viewHolder.imageView01 = (ImageView) convertView
					.findViewById(R.id.imageView01);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The level indexes both names and imgs, so it must fall in 0 to 2.
		int level = SelfCheckUtils.getXueyangLevel(data);
		viewHolder.imageView01.setImageResource(imgs[level]);
		viewHolder.textView01.setText(names[level]);
		// value1 is shown as a percentage, e.g. "97" becomes "97%".
		viewHolder.textView02.setText(data.getValue1() + "%");
		viewHolder.textView03.setText(data.getDate());

		// value2 is optional. When it is null or empty, textView04 is cleared explicitly so a
		// recycled row does not keep the previous row's text.
		if (!TextUtils.isEmpty(data.getValue2())) {
			viewHolder.textView04.setText(data.getValue2()
					+ context.getString(R.string.chi_mei_feng));
		} else {
			viewHolder.textView04.setText("");
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView imageView01;
		TextView textView01;
		TextView textView02;
		TextView textView03;
		TextView textView04;
	}
}
