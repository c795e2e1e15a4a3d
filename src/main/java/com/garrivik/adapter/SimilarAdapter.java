/*
 * Feeds an adapter view with Similar entries for one Session, showing each entry's name, avatar
 * and text. The text comes from an HTML hint when one is present, otherwise from the plain
 * content. Clicking the avatar opens that user's info and clicking the text area opens a
 * consultation chat, both through the ClientController passed in. New listeners are made on every
 * bind so that each click acts on the entry the row currently shows.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivik.bean.Session;
import com.garrivik.bean.Similar;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class SimilarAdapter extends BaseAdapter {
    private Session session;

    private List<Similar> list;
    private Activity activity;
    private ClientController controller;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    
    /**
     * The controller and session are taken from the caller; the session is passed to every
     * consultation chat opened from this list.
     */
    public SimilarAdapter(Activity activity,List<Similar> list,ClientController controller,Session session) {
	this.list = list;
	this.activity=activity;
	this.controller=controller;
	this.session=session;
	// Avatars are rounded with a 48dp radius converted to pixels, with ic_personal for loading,
	// empty and failed images.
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
	final Similar data = list.get(position);
	ViewHolder viewHolder ;
	if(convertView==null){
	    viewHolder=new ViewHolder();
	    LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    convertView=inflater.inflate(R.layout.similar_list_item, null);
	    viewHolder.tv_content=((TextView) convertView.findViewById(R.id.tv_content));
	    viewHolder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
	    viewHolder.iv_img=(ImageView) convertView.findViewById(R.id.iv_img);
	    viewHolder.relay_content=(RelativeLayout)convertView.findViewById(R.id.relay_content);
	    convertView.setTag(viewHolder);
	}else{
	    viewHolder=(ViewHolder)convertView.getTag();
	}
	// A non-empty hint is parsed as HTML, so markup in it is styled; a null or empty hint falls
	// back to the raw content.
	if(!TextUtils.isEmpty(data.getContentHint())){
	    viewHolder.tv_content.setText(Html.fromHtml(data.getContentHint()));
	}else{
	    viewHolder.tv_content.setText(data.getContent());
	}
	
	viewHolder.tv_name.setText(data.getName());
	
	if (TextUtils.isEmpty(data.getImg())) {
	    viewHolder.iv_img.setImageResource(R.drawable.ic_personal);
	} else {
	    imageLoader.displayImage("http://files.example/" + data.getImg(), viewHolder.iv_img, options);
	}
	// Each bind replaces the previous listener with one capturing this position's data, so a
	// recycled row never opens the entry it showed before.
	viewHolder.iv_img.setOnClickListener(new View.OnClickListener() {
					
		@Override
		public void onClick(View v){
		    controller.goSimUserInfoActivity(activity, data.getUserId());
					}
	});
	
	viewHolder.relay_content.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Numeric ids and state become strings by concatenation, for example an fc_id of 42 gives
		// "42"; the fifth argument is always an empty string.
		controller.goConsultationChatActivity(activity, data.getFc_id()+"", session, data.getState()+"", "", data.getUserId(), data.getContent());
		
	    }
	});
	return convertView;
    }

    
    static final class ViewHolder{
	TextView tv_content,tv_name;
	RelativeLayout relay_content;
	ImageView iv_img;
    }
}
