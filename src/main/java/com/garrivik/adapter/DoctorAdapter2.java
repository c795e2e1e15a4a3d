/*
 * Fills a list with one row per Contact: name, position, workplace and introduction as text, plus
 * a round avatar. getView inflates item_doctor2 only when no row is recycled and caches its five
 * views in a ViewHolder kept as the row's tag, so later calls only rebind text and image. An
 * avatar with a non-empty img is loaded by the shared ImageLoader from Globals.FILE_URL plus that
 * path, and an empty one gets the default picture directly.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Rows of found doctors: avatar, name, title, hospital and introduction.
 */
public class DoctorAdapter2 extends BaseAdapter {

	private Activity activity;
	private List<Contact> list;
	private DisplayImageOptions options;

	public DoctorAdapter2(Activity activity, List<Contact> list) {
		this.activity = activity;
		this.list = list;
		// Corners are rounded by 50dp, ic_personal shows while loading, for an empty URI and on
		// failure, and results are cached in memory and on disc.
		options = new DisplayImageOptions.Builder().displayer(
				new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 50))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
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
		Contact data = list.get(position);
		ViewHolder viewHolder;
		// A null convertView means there is no row to recycle, so the views are looked up once and
		// the holder is stored as the tag for the else branch to reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_doctor2, null);
			viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
			viewHolder.tv_workplace = (TextView) convertView.findViewById(R.id.tv_workplace);
			viewHolder.tv_introduce = (TextView) convertView.findViewById(R.id.tv_introduce);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv_name.setText(data.getName());
		viewHolder.tv_position.setText(data.getPosition());
		viewHolder.tv_workplace.setText(data.getWorkplace());
		viewHolder.tv_introduce.setText(data.getIntroduce());
		// The default is set explicitly for an empty path, because a recycled row would otherwise
		// keep the previous contact's avatar.
		if (TextUtils.isEmpty(data.getImg())) {
			viewHolder.iv_head.setImageResource(R.drawable.ic_personal);
		} else {
			ImageLoader.getInstance().displayImage(Globals.FILE_URL + data.getImg(), viewHolder.iv_head, options);
		}
		return convertView;
	}

	static final class ViewHolder {
		ImageView iv_head;
		TextView tv_name;
		TextView tv_position;
		TextView tv_workplace;
		TextView tv_introduce;
	}
}
