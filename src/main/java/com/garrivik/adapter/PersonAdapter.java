/*
 * Feeds an adapter view with the contacts of one Session, one row per Contact. The list's last two
 * entries are drawn as remove and add buttons instead of members. The canRemove flag, changed
 * through setCanRemove, switches edit mode: member rows show a remove marker and the button rows
 * are hidden. Avatars load as rounded images, and in sessions of type 3 admin contacts get a badge
 * chosen by their contact type.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class PersonAdapter extends BaseAdapter {

	private Activity activity;
	private List<Contact> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Starts false; setCanRemove refreshes every row when it changes.
	 */
	private boolean canRemove = false;
	private Session session;
	
	
	public PersonAdapter(Activity activity, List<Contact> list, Session session){
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		this.session = session;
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
		if(convertView == null){
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_person, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			viewHolder.imageView02 = (ImageView) convertView.findViewById(R.id.imageView02);
			viewHolder.imageView03 = (ImageView) convertView.findViewById(R.id.imageView03);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The name is written for every position, so the two button entries must also be Contact
		// objects.
		viewHolder.textView.setText(data.getName());
		// The marker and row visibility are reset on every bind because a recycled row may have
		// been hidden or marked for another position.
		viewHolder.imageView02.setVisibility(View.INVISIBLE);
		convertView.setVisibility(View.VISIBLE);
		// A load still pending for the member this cell showed before must not paint over its icon.
		imageLoader.cancelDisplayTask(viewHolder.imageView);
		// The last two entries are the remove and add buttons
		if (position == list.size() - 1) {
			viewHolder.imageView.setImageResource(R.drawable.person_remove_selector);
			// With five entries, position 3 is the add button and position 4 the remove button.
			// Remove is hidden in sessions of type 0 or in remove mode; add is hidden only in
			// remove mode.
			if(session.getType() == 0 || canRemove){
				convertView.setVisibility(View.INVISIBLE);
			}
		} else if (position == list.size() - 2) {
			viewHolder.imageView.setImageResource(R.drawable.person_add_selector);
			if(canRemove){
				convertView.setVisibility(View.INVISIBLE);
			}
		} else {
			if (TextUtils.isEmpty(data.getImg())) {
				viewHolder.imageView.setImageResource(R.drawable.ic_personal);
			} else {
				// A non-empty image path is appended to the file server base and loaded with the
				// rounded options.
				imageLoader.displayImage("http://files.example/" + data.getImg(), viewHolder.imageView, options);
			}
			if(canRemove){
				viewHolder.imageView02.setVisibility(View.VISIBLE);
			}
		}
		viewHolder.imageView03.setVisibility(View.GONE);
		// The badge check runs for every position, button entries included; contact type 0 gets
		// the doctor badge and any other type gets the VIP badge.
		if (session.getType() == 3 && data.isAdmin() ) {
			viewHolder.imageView03.setVisibility(View.VISIBLE);
			if (data.getType() == 0) {
				viewHolder.imageView03.setImageResource(R.drawable.ic_member_doctor);
			} else {
				viewHolder.imageView03.setImageResource(R.drawable.ic_member_vip);
			}
		}
		return convertView;
	}

	

	public boolean isCanRemove() {
		return canRemove;
	}

	/**
	 * notifyDataSetChanged makes getView run again, so visible rows switch mode at once.
	 */
	public void setCanRemove(boolean canRemove) {
		this.canRemove = canRemove;
		this.notifyDataSetChanged();
	}

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Rounding radius is 54dp converted to pixels, with ic_personal as stub, empty and failure
		// image.
		options = new DisplayImageOptions.Builder().displayer(
				new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 54))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	static final class ViewHolder {
		ImageView imageView;
		ImageView imageView02;
		ImageView imageView03;
		TextView textView;
	}

}
