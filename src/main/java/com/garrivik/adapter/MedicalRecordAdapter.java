/*
 * Draws each MedicalRecord as a timeline entry with a dot, the date, the content, an optional
 * thumbnail with an image count, and one inflated item_file2 view per attachment. A click on the
 * thumbnail calls controller.goImageMulPreviewActivity2 and a click on an attachment calls
 * controller.goFileDetailActivity, both through the ClientController fetched in the constructor.
 * Views are found again by id on each call rather than cached, and the attachment container is
 * emptied and refilled every time a row is bound.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 病历时间线: 日期、内容、首张图片的缩略图和图片数、附件列表。点图片看大图, 点附件看文件详情,
 * 点其余部分由列表的 OnItemClickListener 打开病历详情。
 */
public class MedicalRecordAdapter extends BaseAdapter {

	private Activity activity;
	private List<MedicalRecord> list;
	private ClientController controller;
	/**
	 * ic_default covers loading, an empty URI and failure, images are cached in memory and on
	 * disc, and no rounding is applied.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_default)
			.showImageForEmptyUri(R.drawable.ic_default)
			.showImageOnFail(R.drawable.ic_default).cacheInMemory()
			.cacheOnDisc().build();

	public MedicalRecordAdapter(Activity activity, List<MedicalRecord> list) {
		this.activity = activity;
		this.list = list;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MedicalRecord data = list.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_medical_record, null);
		}
		ImageView imageView01 = (ImageView) convertView.findViewById(R.id.imageView01);
		TextView textView02 = (TextView) convertView.findViewById(R.id.textView02);
		// The imageView02 dot below is circle_selected only for position 0 and plain circle for
		// every other row.
		LinearLayout fileLayout = (LinearLayout) convertView.findViewById(R.id.file_layout);
		((ImageView) convertView.findViewById(R.id.imageView02))
				.setImageResource(position == 0 ? R.drawable.circle_selected : R.drawable.circle);
		// A record from today shows the today label and clears the month text, since a recycled
		// row could still hold a month. Any other day shows the value of TimeUtils.getDay and the
		// value of getMonth followed by the month suffix.
		if (TimeUtils.isToday(data.getTime())) {
			((TextView) convertView.findViewById(R.id.textView03)).setText(R.string.today);
			((TextView) convertView.findViewById(R.id.textView04)).setText("");
		} else {
			((TextView) convertView.findViewById(R.id.textView03)).setText(TimeUtils.getDay(data.getTime()));
			((TextView) convertView.findViewById(R.id.textView04))
					.setText(TimeUtils.getMonth(data.getTime()) + activity.getString(R.string.month));
		}
		((TextView) convertView.findViewById(R.id.textView01)).setText(data.getContent());
		// With no images, both the thumbnail and the count are hidden. Otherwise the count is
		// formatted into R.string.image_total and the small URL of the first image, from
		// AppUtils.getSmallImageUrl, is loaded.
		if (data.getImgs().size() == 0) {
			imageView01.setVisibility(View.GONE);
			textView02.setVisibility(View.GONE);
		} else {
			imageView01.setVisibility(View.VISIBLE);
			textView02.setVisibility(View.VISIBLE);
			textView02.setText(String.format(activity.getString(R.string.image_total), data.getImgs().size()));
			ImageLoader.getInstance().displayImage(AppUtils.getSmallImageUrl(data.getImgs().get(0)), imageView01, options);
			// The preview gets the whole image list, starting at index 0, even though only the
			// first image is shown as the thumbnail.
			imageView01.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.goImageMulPreviewActivity2(activity, data.getImgs(), 0);
				}
			});
		}
		// The container is cleared first because a recycled row still holds the previous record's
		// attachment views, which would otherwise pile up.
		fileLayout.removeAllViews();
		for (final Attachment attachment : data.getAttachments()) {
			// PerformanceAdapter.getImg picks the icon from the file name, and each view's
			// listener captures its own attachment.
			View view = LayoutInflater.from(activity).inflate(R.layout.item_file2, null);
			((ImageView) view.findViewById(R.id.img)).setImageResource(PerformanceAdapter.getImg(attachment.getName()));
			((TextView) view.findViewById(R.id.name)).setText(attachment.getName());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.goFileDetailActivity(activity, attachment);
				}
			});
			fileLayout.addView(view);
		}
		return convertView;
	}
}
