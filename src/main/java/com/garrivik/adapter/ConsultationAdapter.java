package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Consultation;
import com.garrivik.db.ConsultDB;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 在线咨询Adapter
 *
 */
public class ConsultationAdapter extends BaseAdapter {

    private List<Consultation> list;
    private Activity activity;
    private String userId;
    private ConsultDB consultDB;

    public ConsultationAdapter(Activity activity, List<Consultation> list, String userId) {
        this.activity = activity;
        this.list = list;
        this.userId = userId;
        consultDB = new ConsultDB(activity);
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
        Consultation data = list.get(position);
        System.out.println("datatime---->" + data.getTime());
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.consultation_list_item, null);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.tv_ks = (TextView) convertView.findViewById(R.id.tv_ks);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_show);
            holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.unread = (TextView) convertView.findViewById(R.id.unread);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The unread count is queried from ConsultDB on every bind, keyed by userId, 0 and the
        // consultation id as a string.
        int total = consultDB.getUnreadCount(userId, 0, data.getId() + "");
        System.out.println("Unreadtotal----------------->" + total);
        // Both branches set the icon and the badge visibility, so a recycled row never shows a
        // stale count.
        if (total > 0) {
            holder.iv_img.setImageResource(R.drawable.read_msg);
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(total + "");
        } else {
            holder.iv_img.setImageResource(R.drawable.unread_msg);
            holder.unread.setVisibility(View.GONE);
        }

        // States map to labels: 1 to_reply, 2 replied, 3 closed, 4 evaluation, 5 evaluated. The
        // image shows only for states 2 and 4 with unread messages. Any other state leaves
        // tv_state unchanged, so a recycled row keeps its previous label.
        if (data.getState() == 2 || data.getState() == 4) {
            if (total > 0) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.INVISIBLE);
            }
            if (data.getState() == 2) {
                holder.tv_state.setText(activity.getResources().getString(R.string.replied));
            }
            if (data.getState() == 4) {
                holder.tv_state.setText(activity.getResources().getString(R.string.evaluation));
            }
        } else {
            holder.image.setVisibility(View.INVISIBLE);
            if (data.getState() == 1) {
                holder.tv_state.setText(activity.getResources().getString(R.string.to_reply));
            }
            if (data.getState() == 3) {
                holder.tv_state.setText(activity.getResources().getString(R.string.closed));
            }
        }
        // State 5 reaches the else branch above, which has already hidden the image. This check
        // only sets the label.
        if (data.getState() == 5) {
            holder.tv_state.setText(activity.getResources().getString(R.string.evaluated));
        }
        holder.content.setText(getChartString(data.getContent()));
        holder.tv_ks.setText(data.getDepartment());
        // Time must match "yyyy-MM-dd HH:mm:ss". If parsing fails, the time field is cleared
        // instead of left showing a recycled value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt = null;
        try {
            dt = sdf.parse(data.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dt != null) {
            String res = TimeUtils.getChatTime(dt.getTime());
            holder.tv_time.setText(res);
        } else {
            holder.tv_time.setText("");
        }
        return convertView;
    }

    static final class ViewHolder {
        TextView content, tv_ks, tv_time, tv_state, unread;
        ImageView image, iv_img;
    }

    /**
     * Content longer than 30 characters is cut to its first 30 plus five dots, so a 45-character
     * text shows as 35 characters.
     */
    private String getChartString(String content) {
        if (content.length() > 30) {
            String strSub = content.substring(0, 30);
            strSub = strSub + ".....";
            return strSub;
        } else {
            return content;
        }
    }
}
