/*
 * Feeds the conversation list, one Session per row, showing name, last message, time, unread count
 * and an avatar. The avatar is loaded from the session's image path or, without one, chosen by
 * session type. Row and avatar clicks share one listener that reads the position from tag_first
 * and branches on the clicked view's id; long presses use a second listener. Row clicks and long
 * presses are forwarded to AdapterView listeners set by the caller, while an avatar click on a
 * one-to-one session opens that contact's details here.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class SessionAdapter extends BaseAdapter {

	private Activity activity;
	private List<Session> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ClientController controller;
	
	private String userId;
	
	/**
	 * Stays null until a setter is called; clicks and long presses before then forward nothing.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = null;
	private AdapterView.OnItemClickListener onItemClickListener = null;
	
	
	public SessionAdapter(Activity activity, List<Session> list ){
		this.activity = activity;
		this.list = list;
		options = new DisplayImageOptions.Builder().displayer(
				new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 48))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
		controller = ClientController.getController(activity);
		// Read once at construction from the private "config" preferences, with an empty string
		// when no user id is stored.
		SharedPreferences preferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		userId = preferences.getString("userid", "");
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
		Session data = list.get(position);
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_session, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.unread = (TextView) convertView.findViewById(R.id.unread);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.content = (TextView) convertView.findViewById(R.id.content);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.line = convertView.findViewById(R.id.line);
			viewHolder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.title.setText(data.getName());
		viewHolder.content.setText(data.getMsg());
		// A time of 0 means no message time and leaves the field blank.
		if( data.getTime() == 0){
			viewHolder.time.setText("");
		}else{
			viewHolder.time.setText(TimeUtils.getChatTime(data.getTime()));
		}
		if(data.getUnread() == 0){
			// INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
			// between rows with and without unread messages.
			viewHolder.unread.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.unread.setText(String.valueOf(data.getUnread()));
			viewHolder.unread.setVisibility(View.VISIBLE);
		}
		
		// Default icon by session type when no image is set
		if(TextUtils.isEmpty(data.getImg())){
			// A load still pending for the session this row showed before must not paint over the icon.
			imageLoader.cancelDisplayTask(viewHolder.img);
			// Types 1 and 3 get the group icon, 4 and 1001 the stranger icon, 2 the system-message
			// icon and 5 ic_mec; type 0 and any other type get the personal icon.
			if(data.getType() == 3){
				viewHolder.img.setImageResource(R.drawable.ic_group);
			}else if(data.getType() == 1){
				viewHolder.img.setImageResource(R.drawable.ic_group);
			}else if(data.getType() == 0){
				viewHolder.img.setImageResource(R.drawable.ic_personal);
			}else if(data.getType() == 2){
				viewHolder.img.setImageResource(R.drawable.ic_system_message);
			}else if(data.getType() == 1001){
				viewHolder.img.setImageResource(R.drawable.ic_stranger);
			}else if(data.getType() == 5){
				viewHolder.img.setImageResource(R.drawable.ic_mec);
			}else if(data.getType() == 4){
				viewHolder.img.setImageResource(R.drawable.ic_stranger);
			}else{
				viewHolder.img.setImageResource(R.drawable.ic_personal);
			}
		}else{
			imageLoader.displayImage("http://files.example/" + data.getImg(), viewHolder.img, options);
		}
		
		// Both the avatar and the row carry the position under tag_first, so one listener can
		// handle either view.
		viewHolder.img.setTag(R.id.tag_first, position);
		viewHolder.img.setOnClickListener(onClickListener);
		
		convertView.setTag(R.id.tag_first, position);
		convertView.setOnClickListener(onClickListener);
		convertView.setOnLongClickListener(onLongClickListener);
		return convertView;
	}

	
	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}
	
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.tag_first);
			Session data = list.get(position);
			// A view with id session_layout forwards as an item click with a null parent and id 0.
			// The avatar opens user details only for type 0 sessions, with a Contact whose only
			// field set is the session's sid. Any other id does nothing.
			switch(v.getId()){
			case R.id.session_layout:
				if(onItemClickListener !=null){
					onItemClickListener.onItemClick(null, v, position, 0);
				}
				break;
			case R.id.img:
				if(data.getType() == 0){
					Contact contact = new Contact();
					contact.setId(data.getSid());
					controller.goUserDetailActivity(activity, contact);
				}
				break;
			}
		}
	};
	
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = (Integer) v.getTag(R.id.tag_first);
			if(onItemLongClickListener !=null){
				onItemLongClickListener.onItemLongClick(null, v, position, 0);
			}
			// Returns true even when no listener is set, so the long press is always consumed.
			return true;
		}
	};
	
	static final class ViewHolder {
		ImageView img;
		TextView unread;
		TextView title;
		TextView content;
		TextView time;
		View line;
		RelativeLayout relative;
	}

}
