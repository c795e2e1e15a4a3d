/*
 * Binds a chat's MsgItem list to three row layouts: incoming (view type 0), outgoing (1) and
 * notice (2, for message types 5 and 17). getItemViewType picks the type and getView uses it to
 * index the layout array, so the ListView only hands back a recycled row of the same layout.
 * Ordinary rows show an optional time header, a name, an avatar and a body that depends on the
 * message type, and outgoing rows also show the send state. setMessageList and upDateMsg change
 * the list and redraw, and one MediaPlayer field is shared by all voice rows.
 */
package com.garrivik.adapter;

import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.ConsultationChatActivity;
import com.garrivik.medicalcircle.br.activity.MedicalCenterChatActivity;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * 聊天气泡：文字（含表情）、语音、图片、文件，分收到的和自己发的；自己发的显示发送中/失败，
 * 点失败标记由所在界面的 showResendDialog 重发。类型 5 是系统提示，17 是去评价。
 */
public class MessageAdapter extends BaseAdapter {
	private BaseNotifActivity activity;
	private List<MsgItem> list;
	private ClientController controller;
	private Map<String, Integer> faceMap;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private MediaPlayer player;

	public MessageAdapter(BaseNotifActivity activity, Session session,
			List<MsgItem> list) {
		this.activity = activity;
		this.list = list;
		// The face map from the client context feeds faceText. Avatars are rounded to 40dp, with
		// ic_personal as the stub, empty and failure image.
		controller = ClientController.getController(activity);
		faceMap = controller.getClientContext().getFaceMap();
		options = new DisplayImageOptions.Builder().displayer(
				new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 40))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	public void setMessageList(List<MsgItem> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the same list object the adapter reads, which the caller may also hold, and then
	 * redraws.
	 */
	public void upDateMsg(MsgItem item) {
		list.add(item);
		notifyDataSetChanged();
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
	public int getViewTypeCount() {
		// This must match the number of layouts in getView and cover every value getItemViewType
		// returns, which is 0 to 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		MsgItem item = list.get(position);
		if (item.getType() == 5 || item.getType() == 17) {
			return 2;
		}
		return item.isIncome() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MsgItem item = list.get(position);
		int viewType = getItemViewType(position);
		// A view is inflated only when nothing is recycled, because a recycled view already has
		// the layout for viewType.
		if (convertView == null) {
			int[] layouts = { R.layout.msg_item_left, R.layout.msg_item_right, R.layout.msg_item_notice };
			convertView = activity.getLayoutInflater().inflate(layouts[viewType], null);
		}
		TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);
		if (viewType == 2) {
			tv_content.setText(item.getMsg());
			// Only type 17 is clickable and opens the evaluation screen with the item's extra.
			// Passing null clears a listener that a recycled type 17 row may still carry.
			tv_content.setOnClickListener(item.getType() != 17 ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.goEvaluationActivity(activity, item.getExtra());
				}
			});
			return convertView;
		}
		TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		ImageView iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
		ImageView iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		// The time header shows for the first row, or when this message is more than 5*60*1000 =
		// 300000 (five minutes in milliseconds) after the previous one. For example, times
		// 1,000,000 and 1,400,000 differ by 400,000, so the header shows.
		boolean showTime = position == 0 || item.getTime() - list.get(position - 1).getTime() > 5 * 60 * 1000;
		tv_time.setVisibility(showTime ? View.VISIBLE : View.GONE);
		tv_time.setText(TimeUtils.getChatTime(item.getTime()));
		tv_name.setText(item.getName());
		imageLoader.displayImage(url(item.getImg()), iv_avatar, options);
		// Type 3 is an image, so it hides the text and shows iv_image; every other type does the
		// reverse.
		tv_content.setVisibility(item.getType() == 3 ? View.GONE : View.VISIBLE);
		iv_image.setVisibility(item.getType() == 3 ? View.VISIBLE : View.GONE);
		View.OnClickListener open = null;
		if (item.getType() == 2) {
			// The duration label is fileSize/1000 with a floor of 1, so 3500 shows 3'' and 400
			// shows 1''. A click plays the clip.
			tv_content.setText(activity.getString(R.string._voice_) + " " + Math.max(item.getFileSize() / 1000, 1) + "''");
			open = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playVoice(item);
				}
			};
		} else if (item.getType() == 3) {
			final String image = TextUtils.isEmpty(item.getFilePath()) ? url(item.getFileUrl()) : "file://" + item.getFilePath();
			imageLoader.displayImage(image, iv_image);
			open = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.goImagePreviewActivity(activity, item.getFileName(), item.getFilePath(), url(item.getFileUrl()));
				}
			};
		} else if (item.getType() == 4) {
			// The size is shown in whole K by integer division, so 5000 gives 4K.
			tv_content.setText(activity.getString(R.string._file_) + item.getFileName() + " (" + item.getFileSize() / 1024 + "K)");
			open = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.goFileDetailActivity(activity, item);
				}
			};
		} else {
			// Any other type is treated as text, with face codes turned into images.
			tv_content.setText(faceText(item.getMsg()));
		}
		// The listener is set on both views, and is null for plain text, so a recycled row drops
		// the previous message's click action.
		tv_content.setOnClickListener(open);
		iv_image.setOnClickListener(open);
		if (viewType == 1) {
			ProgressBar pb_sending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			ImageView iv_failed = (ImageView) convertView.findViewById(R.id.iv_failed);
			// State 1 shows the sending spinner, and states 0 and 3 show the failure mark. A click
			// on the failure mark hands the item to the resend dialog of the host chat screen.
			pb_sending.setVisibility(item.getState() == 1 ? View.VISIBLE : View.GONE);
			iv_failed.setVisibility(item.getState() == 0 || item.getState() == 3 ? View.VISIBLE : View.GONE);
			iv_failed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity instanceof ConsultationChatActivity) {
						((ConsultationChatActivity) activity).showResendDialog(item);
					} else if (activity instanceof MedicalCenterChatActivity) {
						((MedicalCenterChatActivity) activity).showResendDialog(item);
					}
				}
			});
		}
		return convertView;
	}

	private String url(String path) {
		// Empty paths and anything starting with http pass through unchanged. Other paths get
		// Globals.FILE_URL prefixed, so "a/b.amr" becomes FILE_URL + "a/b.amr".
		if (TextUtils.isEmpty(path) || path.startsWith("http")) {
			return path;
		}
		return Globals.FILE_URL + path;
	}

	/** 把 "[表情N]" 换成表情图片。 */
	private CharSequence faceText(String text) {
		// A null message becomes empty text. Each match of EMOTION_URL is looked up in faceMap and
		// covered by an ImageSpan over the match, and codes not in the map stay as plain text.
		SpannableString ss = new SpannableString(text == null ? "" : text);
		Matcher m = PerformanceAdapter.EMOTION_URL.matcher(ss);
		while (m.find()) {
			Integer res = faceMap.get(m.group());
			if (res != null) {
				ss.setSpan(new ImageSpan(activity, res), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	private void playVoice(MsgItem item) {
		// Releasing the previous player stops any clip still playing, so only one voice plays at a
		// time.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			player.setDataSource(TextUtils.isEmpty(item.getFilePath()) ? url(item.getFileUrl()) : item.getFilePath());
			// prepare() is synchronous and can block on a remote source. Any failure, including a
			// bad source, is printed and shown as a toast.
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			activity.toast(activity.getString(R.string.voice_play_failure));
		}
	}
}
