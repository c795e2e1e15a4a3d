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
 * Blood pressure rows, drawn with the item_temperature layout. names and imgs are paired by
 * position.
 */
public class CheckBloodPressureAdapter extends BaseAdapter {
	Context context;
	List<CheckItem> list;
	int[] names = { R.string.too_low, R.string.ideal, R.string.normal,
			R.string.light, R.string.middle, R.string.high };
	int[] imgs = { R.drawable.level_low, R.drawable.level_good,
			R.drawable.level_normal, R.drawable.level_light,
			R.drawable.level_middle, R.drawable.level_high };

	public CheckBloodPressureAdapter(Context context, List<CheckItem> list) {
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
		// The level indexes both names and imgs, so it must fall in 0 to 5.
		int level = SelfCheckUtils.getXueyaLevel(data);
		viewHolder.imageView01.setImageResource(imgs[level]);
		viewHolder.textView01.setText(names[level]);
		// value1 and value2 both carry mmHg, e.g. "120" and "80" give "120mmHg/80mmHg".
		viewHolder.textView02.setText(data.getValue1() + "mmHg/"
				+ data.getValue2() + "mmHg");
		viewHolder.textView03.setText(data.getDate());
		// value3 is optional. When it is null or empty, textView04 is cleared so a recycled row
		// does not keep the previous row's text.
		if (!TextUtils.isEmpty(data.getValue3())) {
			viewHolder.textView04.setText(data.getValue3()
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
