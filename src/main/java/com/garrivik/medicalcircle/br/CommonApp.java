/*
 * Holds the single Application instance for static access and sets up ImageLoader with its default
 * configuration at startup. It also keeps the activities registered through addActivity, so
 * finishAllActivity can close them together.
 */
package com.garrivik.medicalcircle.br;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CommonApp extends Application {

	private static CommonApp instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static CommonApp getInstance() {
		// Null until onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void finishAllActivity() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
