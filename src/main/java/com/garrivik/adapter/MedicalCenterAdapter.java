/*
 * Lists ConsultItem rows showing the latest message text, its time formatted by
 * TimeUtils.getChatTime, and an unread badge. getView inflates medical_center_list_item only when
 * no row is recycled and keeps its three TextViews in a ViewHolder tag for reuse.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.ConsultItem;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.TimeUtils;

import java.util.List;

/**
 * 医疗中心会诊Adapter：内容、时间、未读数
 */
public class MedicalCenterAdapter extends BaseAdapter {

    private List<ConsultItem> list;
    private Activity activity;

    public MedicalCenterAdapter(Activity activity, List<ConsultItem> list) {
        this.activity = activity;
        this.list = list;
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
        ConsultItem data = list.get(position);
        ViewHolder holder;
        // Looking the views up once and storing them as the tag spares a findViewById call on
        // every scroll.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.medical_center_list_item, null);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.unread = (TextView) convertView.findViewById(R.id.unread);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.content.setText(data.getRecent());
        holder.tv_time.setText(TimeUtils.getChatTime(data.getTime()));
        // The badge appears only for a positive count, so 3 shows "3", while zero or a negative
        // count hides it with GONE. The else branch matters because a recycled row may still show
        // an earlier badge.
        if (data.getUnread() > 0) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(data.getUnread() + "");
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        return convertView;
    }

    static final class ViewHolder {
        TextView content, tv_time, unread;
    }
}
