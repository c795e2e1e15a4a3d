package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Intent;

import com.garrivik.base.BaseNotifActivity;

/**
 * Placeholder: a screen that the app opens but that this build does not hold yet.
 */
public class NewsPageActivity extends BaseNotifActivity {

	public static void jump(Activity activity, String title, String url) {
		Intent it = new Intent(activity, NewsPageActivity.class);
		it.putExtra("title", title);
		it.putExtra("url", url);
		activity.startActivity(it);
	}
}
