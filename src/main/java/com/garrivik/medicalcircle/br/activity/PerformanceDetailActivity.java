package com.garrivik.medicalcircle.br.activity;

import com.garrivik.base.BaseNotifActivity;

/**
 * Placeholder: a screen that the app opens but that this build does not hold yet.
 */
public class PerformanceDetailActivity extends BaseNotifActivity {

	/**
	 * CommentAdapter (type 1) calls this for a tapped comment. No service of this build serves a
	 * performance's comments, so this screen lists none and offers no reply.
	 */
	public void showCommentDialog(int position) {
	}
}
