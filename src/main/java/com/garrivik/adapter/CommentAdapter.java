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

import com.garrivik.bean.Comment;
import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.MedicalRecordDetailActivity;
import com.garrivik.medicalcircle.br.activity.PerformanceDetailActivity;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 评论
 */
public class CommentAdapter extends BaseAdapter {

	/**
	 * Matches one bracketed token with no whitespace inside. The match is non-greedy, so "[a][b]"
	 * gives two matches, not one spanning both.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	private List<Comment> list;
	private Activity activity;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ClientController controller;
	private String TAG = "CommentAdapter";

	/**
	 * type fixes the hosting activity. With 0 the activity must be a MedicalRecordDetailActivity,
	 * with any other value a PerformanceDetailActivity, or the cast in the click handler throws
	 * ClassCastException.
	 */
	public CommentAdapter(Activity activity, List<Comment> list, int type) {
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		controller = ClientController.getController(activity);
		this.type = type;
	}

	private MedicalRecordDetailActivity md;
	private int type = 0;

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
		final Comment data = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_comment, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			holder.pl_info = (LinearLayout) convertView.findViewById(R.id.pl_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (TextUtils.isEmpty(data.getImg())) {
			holder.img.setImageResource(R.drawable.ic_personal);
		} else {
			// A non-empty img is treated as a path and appended to the fixed file host.
			imageLoader.displayImage("http://files.clinic-app.example/" + data.getImg(),
					holder.img, options);
		}
		holder.name.setText(data.getName());
		holder.time.setText(data.getTime());
		holder.comment.setText(convertNormalStringToSpannableString(data
				.getComment()));
		// Listeners are set again on every bind because the row view is recycled and must act on
		// this row's data, not an earlier one.
		holder.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Contact contact = new Contact();
				contact.setId(data.getId());
				controller.goUserDetailActivity(activity, contact);
			}
		});
		holder.pl_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is captured at bind time. Checking it against the current size skips
				// the dialog if the list has shrunk since then.
				if(position<list.size()){
					if(type==0){
						((MedicalRecordDetailActivity) activity).showCommentDialog(position);
					}else{
						((PerformanceDetailActivity) activity).showCommentDialog(position);
					}
				}
			}
		});
		return convertView;
	}

	static final class ViewHolder {
		TextView comment;

		TextView name;
		ImageView img;
		TextView time;
		LinearLayout pl_info;
	}

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Avatars are drawn rounded with a 32dp radius. ic_personal covers loading, an empty URI
		// and a failed load.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								32)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * 将文本中的表情符号转换成可以显示表情的图片格式
	 * 
	 * @param message
	 * @return
	 */
	private CharSequence convertNormalStringToSpannableString(String message) {
		String hackTxt;
		// A null comment is shown as empty text.
		if (message == null) {
			return "";
		}
		// A message that is wholly one bracketed token, e.g. "[smile]", gets a trailing space, so
		// the text runs one character past the last possible span.
		if (message.startsWith("[") && message.endsWith("]")) {
			hackTxt = message + " ";
		} else {
			hackTxt = message;
		}

		SpannableString value = SpannableString.valueOf(hackTxt);

		Matcher matcher = EMOTION_URL.matcher(value);
		while (matcher.find()) {
			String token = matcher.group(0);
			int start = matcher.start();
			int end = matcher.end();
			// Only matches shorter than 8 characters, brackets included, are looked up: "[abcde]"
			// is 7 and is looked up, "[abcdef]" is 8 and stays text. A token missing from the face
			// map, or whose bitmap fails to decode, also stays plain text.
			if (end - start < 8) {
				if (controller.getClientContext().getFaceMap().containsKey(token)) {
					int face = controller.getClientContext().getFaceMap().get(token);
					Bitmap bitmap = BitmapFactory.decodeResource(
							activity.getResources(), face);
					if (bitmap != null) {
						ImageSpan span = new ImageSpan(activity, bitmap,
								ImageSpan.ALIGN_BASELINE);
						value.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}
}
