/*
 * Feeds an adapter view with Performance records, one row per record, reusing rows through a
 * ViewHolder kept in each row's plain tag. Each row shows a date block and the content text, with
 * bracketed emoticon codes drawn as inline face images. It also shows a thumbnail and count of the
 * record's images, plus one inflated line per attachment with an icon chosen by file extension.
 * Clicks go through three shared listeners that read back what getView stored in view tags: the
 * position for the row and thumbnail, the Attachment for file lines. Each listener opens a screen
 * through ClientController.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.Performance;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PerformanceAdapter extends BaseAdapter {

	private Activity activity;
	
	private List<Performance> list;
	private LayoutInflater inflater;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ClientController controller;
	
	/**
	 * Matches the shortest run of non-whitespace between square brackets, so "[a][b]" yields two
	 * tokens, "[a]" and "[b]", and "[a b]" yields none; group 0 keeps the brackets, and that
	 * bracketed form is the face-map key.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	
	
	public PerformanceAdapter(Activity activity, List<Performance> list){
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept for the face-map lookups in convertNormalStringToSpannableString; the click
		// listeners fetch the controller again instead of using this field.
		controller = ClientController.getController(activity);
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
		// The id is just the position, so it changes whenever records are inserted or removed
		// ahead of it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Performance data = list.get(position);
		final ViewHolder viewHolder;
		// A new row is inflated only when no recycled view is offered; its child views are looked
		// up once and cached in the ViewHolder under the plain tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_medical_record, null);
			viewHolder.imageView01 = (ImageView)convertView.findViewById(R.id.imageView01);
			viewHolder.imageView02 = (ImageView)convertView.findViewById(R.id.imageView02);
			viewHolder.textView01 = (TextView)convertView.findViewById(R.id.textView01);
			viewHolder.textView02 = (TextView)convertView.findViewById(R.id.textView02);
			viewHolder.textView03 = (TextView)convertView.findViewById(R.id.textView03);
			viewHolder.textView04 = (TextView)convertView.findViewById(R.id.textView04);
			viewHolder.fileLayout = (LinearLayout)convertView.findViewById(R.id.file_layout);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Only the first row gets the selected circle; both branches set a drawable because a
		// recycled row may still carry the other one.
		if(position == 0){
			viewHolder.imageView02.setImageResource(R.drawable.circle_selected);
		}else{
			viewHolder.imageView02.setImageResource(R.drawable.circle);
		}
		
		// For today's records textView04 is cleared, so a recycled row does not keep a month from
		// its previous record.
		if(TimeUtils.isToday(data.getTime())){
			viewHolder.textView03.setText(activity.getString(R.string.today));
			viewHolder.textView04.setText("");
		}else{
			viewHolder.textView03.setText(TimeUtils.getDay(data.getTime()));
			viewHolder.textView04.setText(TimeUtils.getMonth(data.getTime()) + activity.getString(R.string.month));
		}
		viewHolder.textView01.setText(convertNormalStringToSpannableString(data.getContent()), TextView.BufferType.SPANNABLE);
		
		// getImgs() must not be null; with no images, both the thumbnail and its count are hidden.
		if(data.getImgs().size() == 0){
			viewHolder.imageView01.setVisibility(View.GONE);
			viewHolder.textView02.setVisibility(View.GONE);
		}else{
			viewHolder.imageView01.setVisibility(View.VISIBLE);
			viewHolder.textView02.setVisibility(View.VISIBLE);
			// The image_total string is formatted with the image count, and only the first image
			// is loaded, through its small-size URL.
			viewHolder.textView02.setText(String.format(activity.getString(R.string.image_total), data.getImgs().size()));
			imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getImgs().get(0)), viewHolder.imageView01, options);
			// imageClick reads the position from the thumbnail's plain tag; the ViewHolder sits on
			// convertView, so the two tags do not collide.
			viewHolder.imageView01.setTag(position);
			viewHolder.imageView01.setOnClickListener(imageClick);
		}
		
		// A recycled row still holds the attachment lines of its previous record, so they are
		// removed before this record's lines are added; getAttachments() must not be null.
		viewHolder.fileLayout.removeAllViews();
		for (Attachment attachment : data.getAttachments()) {
			View view = inflater.inflate(R.layout.item_file2, null);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			TextView name = (TextView) view.findViewById(R.id.name);
			img.setImageResource(getImg(attachment.getName()));
			name.setText(attachment.getName());
			viewHolder.fileLayout.addView(view);
			view.setTag(attachment);
			view.setOnClickListener(fileClick);
		}
		
		// The position goes under tag_first because the row's plain tag already holds the
		// ViewHolder.
		convertView.setTag(R.id.tag_first, position);
		convertView.setOnClickListener(onClickListener);
		return convertView;
	}

	

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.tag_first);
			ClientController.getController(activity).goPerformanceDetailActivity(activity, list.get(position));
		}
	};
	
	private View.OnClickListener imageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			// The preview always starts at index 0 with every image of the record, which matches
			// the single thumbnail showing the first image.
			ClientController.getController(activity).goImageMulPreviewActivity2(activity, list.get(position).getImgs(), 0);
		}
	};
	
	private View.OnClickListener fileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Attachment attachment = (Attachment) v.getTag();
			ClientController.getController(activity).goFileDetailActivity(activity, attachment);
		}
	};

	/**
	 * ImageLoader.getInstance returns the library's shared loader; ic_default is shown while
	 * loading, for an empty URL and on failure, and results are cached in memory and on disk.
	 */
	private void initImageLoader(Context context){
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();		
	}
	
	// Replaces known emoticon codes such as "[smile]" with their face images
	private CharSequence convertNormalStringToSpannableString(String message) { 
		// A null message becomes an empty string, so the TextView never receives null.
		if(message == null){
			return "";
		}
    	String hackTxt;  
        // Only a message that both starts with "[" and ends with "]" gets a trailing space:
        // "[smile]" becomes "[smile] ", and the span still covers just the first seven characters.
        if (message.startsWith("[") && message.endsWith("]")){  
            hackTxt = message + " ";  
        }else{
        	hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);  
        Matcher matcher = EMOTION_URL.matcher(value);  
        while (matcher.find()) {  
            String token = matcher.group(0);  
            int start = matcher.start();  
            int end = matcher.end();  
            // Only tokens shorter than eight characters, brackets included, are looked up:
            // "[smile]" (7) is checked, while "[laughing]" (10) stays plain text.
            if (end - start < 8) {  
                // Map values are drawable resource ids; an unknown token or a bitmap that fails to
                // decode leaves the token as plain text.
                if (controller.getClientContext().getFaceMap().containsKey(token)) {  
                    int face = controller.getClientContext().getFaceMap().get(token);  
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), face);  
                    if (bitmap != null) {  
                        ImageSpan span = new ImageSpan(activity, bitmap, ImageSpan.ALIGN_BASELINE);  
                        // The span draws the face over the token's characters, and the underlying
                        // text stays unchanged.
                        value.setSpan(span, start, end,  
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                    }  
                }  
            }  
        }  
        return value;  
    }  
	
	
	static final class ViewHolder{
		ImageView imageView01;
		ImageView imageView02;
		TextView textView01;
		TextView textView02;
		TextView textView03;
		TextView textView04;
		LinearLayout fileLayout;
	}
	
	/**
	 * Matches the extension case-insensitively, so "Report.DOCX" gives ic_word. A null or empty
	 * name, or an extension not listed, falls back to ic_unknow.
	 */
	public static int getImg(String name){
		int img = R.drawable.ic_unknow;
		if(TextUtils.isEmpty(name)){
			return img;
		}
		name = name.toLowerCase();
		if(name.endsWith(".doc") || name.endsWith(".docx")){
			img = R.drawable.ic_word;
		}else if(name.endsWith(".xls") || name.endsWith(".xlsx")){
			img = R.drawable.ic_exit;
		}else if(name.endsWith(".ppt") || name.endsWith(".pptx")){
			img = R.drawable.ic_ppt;
		}else if(name.endsWith(".mp3") || name.endsWith(".wav")){
			img = R.drawable.ic_mp3;
		}else if(name.endsWith(".mp4") || name.endsWith(".3gp")){
			img = R.drawable.ic_mp4;
		}else if(name.endsWith(".pdf")){
			img = R.drawable.ic_pdf;
		}else if(name.endsWith(".txt")){
			img = R.drawable.ic_txt;
		}
		return img;
	}
}
