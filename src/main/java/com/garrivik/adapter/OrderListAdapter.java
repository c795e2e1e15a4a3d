/*
 * Shows the user's Orders as rows with the doctor's avatar, the doctor's name, the order time and
 * the price. A row is inflated only when none is recycled, and its views are found by id on each
 * bind. Row clicks go through a click listener set on each row view, which forwards to the
 * listener from setOnItemClickListener with a null parent, the row view, the position and id 0.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Order;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 我的订单列表：医生头像、姓名、下单时间、金额。点击一行交给 setOnItemClickListener 设置的监听
 * (parent 为 null，position 为行号)。
 */
public class OrderListAdapter extends BaseAdapter {

	private Activity activity;
	private List<Order> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private AdapterView.OnItemClickListener onItemClickListener = null;

	public OrderListAdapter(Activity activity, List<Order> list) {
		this.activity = activity;
		this.list = list;
		// The avatar is rounded to 48dp, with ic_personal while loading, for an empty URI and on
		// failure.
		options = new DisplayImageOptions.Builder().displayer(
				new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 48))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * This only swaps the list, so callers need to call notifyDataSetChanged for the change to
	 * show.
	 */
	public void setList(List<Order> list) {
		this.list = list;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.order_list_item, null);
		}
		Order data = list.get(position);
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		// An empty doctor image sets the default directly, so a recycled row never keeps another
		// doctor's avatar.
		if (TextUtils.isEmpty(data.getYsImg())) {
			img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getYsImg()), img, options);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(data.getYsName());
		((TextView) convertView.findViewById(R.id.time)).setText(data.getTime());
		((TextView) convertView.findViewById(R.id.price)).setText("￥" + data.getPrice());
		// A new listener is set on every bind so that the captured position matches the row now
		// shown, not the one the recycled view first held. Clicks do nothing until a listener is
		// set.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(null, v, position, 0);
				}
			}
		});
		return convertView;
	}
}
