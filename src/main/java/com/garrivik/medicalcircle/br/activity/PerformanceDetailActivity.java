package com.garrivik.medicalcircle.br.activity;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.Comment;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.widget.InputDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder: a screen that the app opens but that this build does not hold yet.
 */
public class PerformanceDetailActivity extends BaseNotifActivity {

	/** 本页列出的评论(CommentAdapter 类别 1 的数据) */
	public List<Comment> comments = new ArrayList<Comment>();

	/**
	 * 回复第 position 条评论: 输入框预填 "回复某某："
	 */
	public void showCommentDialog(int position) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.reply);
		builder.setMessage(getString(R.string.reply) + comments.get(position).getName() + getString(R.string.maohao));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (TextUtils.isEmpty(((InputDialog) dialog).getInput())) {
					toast(getString(R.string.content_is_null));
				} else {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
}
