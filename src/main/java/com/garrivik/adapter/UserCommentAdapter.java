/*
 * Lists Comments with the commenter's round avatar, name and comment text. Each bind reuses a
 * recycled user_comment_item row if one is given and looks its views up by id.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Comment;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 医生收到的评价：评价人头像、名字和评价内容。
 */
public class UserCommentAdapter extends BaseAdapter {
	private Activity activity;
	private List<Comment> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public UserCommentAdapter(Activity activity, List<Comment> list) {
		this.activity = activity;
		this.list = list;
		// The avatar is rounded to 48dp, with ic_personal as the stub, empty and failure image.
		options = new DisplayImageOptions.Builder().displayer(
				new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 48))).showStubImage(R.drawable.ic_personal)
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
		Comment data = list.get(position);
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.user_comment_item, null);
		}
		ImageView iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(data.getName());
		((TextView) convertView.findViewById(R.id.tv_content)).setText(data.getComment());
		// An empty img sets ic_personal directly so a recycled row drops the old avatar. Otherwise
		// the path is appended to Globals.FILE_URL and loaded as is, without asking AppUtils for a
		// small version.
		if (TextUtils.isEmpty(data.getImg())) {
			iv_img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage(Globals.FILE_URL + data.getImg(), iv_img, options);
		}
		return convertView;
	}
}
