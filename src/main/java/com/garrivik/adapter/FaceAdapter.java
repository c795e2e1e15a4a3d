/*
 * Builds one page of a face grid from a slice of the face map's drawable ids plus a trailing
 * delete key. Each cell is a 36dp square ImageView.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientContext;
import com.garrivik.service.ClientController;
import com.garrivik.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页表情：ClientContext.FACE_NUM 个表情，最后一格是删除键。
 */
public class FaceAdapter extends BaseAdapter {
	private Context context;
	private List<Integer> faces = new ArrayList<Integer>();

	/**
	 * Page p takes the values at indexes p*FACE_NUM up to (p+1)*FACE_NUM-1 in the map's iteration
	 * order, so with a FACE_NUM of N, page 2 holds entries 2N to 3N-1. subList throws if that end
	 * passes the number of faces, and face_del is always appended last.
	 */
	public FaceAdapter(Context context, int page) {
		this.context = context;
		List<Integer> all = new ArrayList<Integer>(ClientController
				.getController(context).getClientContext().getFaceMap().values());
		faces.addAll(all.subList(page * ClientContext.FACE_NUM, (page + 1)
				* ClientContext.FACE_NUM));
		faces.add(R.drawable.face_del);
	}

	@Override
	public int getCount() {
		return faces.size();
	}

	@Override
	public Object getItem(int position) {
		return faces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;
		// Cells are plain ImageViews, so a recycled cell only needs its image reset.
		if (iv == null) {
			iv = new ImageView(context);
			int size = CommonUtils.dp2px(context, 36);
			iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		iv.setImageResource(faces.get(position));
		return iv;
	}
}
