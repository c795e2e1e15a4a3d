/*
 * Tracks the app's activities in static state to tell when it is in the background, and posts or
 * cancels status-bar notifications to match. Activities report starts through
 * cancelBackgroudNotificationIf, which counts them as running and clears the shared notification.
 * Stops go through showBackgroudNotificationIf or showDownLoadingNotificationIf, which decrement
 * the count and post an ongoing notification once it reaches zero. Background, downloading and
 * download-finished notifications share the R.string.app_name id, so each replaces the last, while
 * message notifications use R.string.exit. init sets the state up, lazily from the cancel methods,
 * and fini clears it when the last tracked activity leaves.
 */
package com.garrivik.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;

import java.util.Date;
import java.util.Stack;

public class BackgroundNotification {
	
	private static String TAG = "BackgroundNotification";
	/**
	 * Request code for every PendingIntent here; with the same code and equal intents, the system
	 * hands back one shared PendingIntent.
	 */
	private static final int BACKGROUD_APPEND_ID = 0;
	private static final int DOWNLOAD_APPEND_ID = 1;	
	private static final int MSG_APPEND_ID = 2;	
    private static Notification backgroudNotif = null;
    private static Notification downloadNotif = null;
    private static Notification msgNotif = null;
    private static Context mContext;
    /**
     * Starts minus stops reported for tracked activities; at zero or below the stop handlers post
     * a notification, and the finish notification is allowed.
     */
    private static int mRunningActivityCount;
    /**
     * True while a notification is posted under the R.string.app_name id, so that starts and fini
     * know to cancel it.
     */
    private static boolean mNotificationExist;
    /**
     * mInited and mChatInited are both set by init and cleared by fini; different methods check
     * one or the other.
     */
    private static boolean mInited;
    private static boolean mOffline;
    private static boolean mChatInited;
    
    /**
     * Tracked activities, without duplicates; it is null after fini, so each method that reads it
     * first checks an init flag or calls init.
     */
    private static Stack<Activity> activityStack = null;
    
    /**
     * The current and previous started activity; a finished top activity falls back to the
     * previous one.
     */
    private static Activity mTopRunningActivity;
    private static Activity mBottomRunningActivity;
    private static Activity mTopStopedActivity;
    
    public static void init(Context context) {
    	Log.d(TAG, "-->[init]:" + context);
    	
    	mContext = context;
    	mRunningActivityCount = 0;
    	mNotificationExist = false;
    	backgroudNotif = null;
    	downloadNotif = null;
    	mInited = true;
    	mChatInited = true;
    	mOffline = false;
    	activityStack = new Stack<Activity>();
        
        NotificationManager nm = (NotificationManager)mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancels anything still posted under the shared app_name id, since mNotificationExist was
        // just reset.
        nm.cancel(R.string.app_name);
	}
    
    private static void fini() {
    	Log.d(TAG, "-->[fini]");
    	
    	mRunningActivityCount = 0;
    	// Cancels only what this class recorded as posted; the message notification under
    	// R.string.exit is left alone.
    	if (mNotificationExist) {
    		NotificationManager nm = (NotificationManager)mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
    	    nm.cancel(R.string.app_name);
    	    mNotificationExist = false;
    	}
    	backgroudNotif = null;
    	downloadNotif = null;
    	mChatInited = false;
    	mInited = false;
    	// From here on, methods guarded by mInited or mChatInited return early until init runs
    	// again.
    	mContext = null;
    	activityStack =  null;
    }
	
    public static void showMsgNotification(final Context context, String from) {
    	
    	// Uses mContext rather than the context argument; the mChatInited guard ensures init has
    	// set it.
    	if (!mChatInited)
    		return;
    	Intent i = new Intent();
		ComponentName cn = new ComponentName(Globals.PKG, Globals.CLS);
		i.setComponent(cn);
		i.setAction(Intent.ACTION_MAIN);  
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
		// Tapping launches the component named by Globals.PKG and Globals.CLS as a launcher MAIN
		// intent in a new task.
		PendingIntent notifi = PendingIntent.getActivity(mContext, BACKGROUD_APPEND_ID,i,0);

    	long when = System.currentTimeMillis();
    	msgNotif = new Notification(R.drawable.ic_launcher,
    			mContext.getString(R.string.new_message), when);
    	msgNotif.flags |= Notification.FLAG_AUTO_CANCEL;
    	msgNotif.contentIntent = notifi;
    	msgNotif.contentView= new RemoteViews(mContext.getPackageName(), R.layout.notification_online);
    	
    	Date date = new Date(when);
    	String tile = null;
		// Shows the clock time for today and the date otherwise; the other notifications make the
		// same choice.
		if (DateUtils.isToday(when)) {
			tile = DateFormat.getTimeFormat(mContext).format(date);
		} else {
			tile = DateFormat.getDateFormat(mContext).format(date);
		}
    	msgNotif.contentView.setTextViewText(R.id.time, tile);
    	msgNotif.contentView.setTextViewText(R.id.text2, from);

    	NotificationManager nm = (NotificationManager)mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posted under R.string.exit, apart from the shared app_name slot, and mNotificationExist
        // is not set.
        nm.notify(R.string.exit, msgNotif);
    }
    
	public static void cancelMsgNotificationIf(Activity activity) {

		if (!mInited) {
			init(activity.getApplicationContext());
		}
		
		// Cancels only when msgNotif is set and mNotificationExist is also true.
		if (msgNotif != null && mNotificationExist){
			NotificationManager nm = (NotificationManager)mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
			nm.cancel(R.string.exit);
			msgNotif = null;
		}
	}

    public static void showDownLoadFinishNotification(Activity activity, int status) {
    	
        Log.d(TAG, "-->[show DownLoad Finish Notification result]: " + status);
    	
    	// Posts only while no tracked activity is running, that is, while the app is in the
    	// background.
    	if (!mInited || mRunningActivityCount > 0)
    		return;
    	
    	String tip = null;
    	// 0 means complete, -1 failed and -2 out of storage; any other status leaves tip null.
    	switch (status) {
    	case 0:
    		tip = mContext.getString(R.string.notification_download_complete);
    		break;
    	case -1:
    		tip = mContext.getString(R.string.notification_download_fail);
    		break;
    	case -2:
    		tip = mContext.getString(R.string.insufficient_storage_space);
    	}
    	
    	Intent i = new Intent();
    	ComponentName cn = new ComponentName(Globals.PKG, Globals.CLS);
    	i.setComponent(cn);
    	i.setAction(Intent.ACTION_MAIN);  
    	i.addCategory(Intent.CATEGORY_LAUNCHER);
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    	i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
    	PendingIntent notifi = PendingIntent.getActivity(mContext, BACKGROUD_APPEND_ID, i,0);

    	long when = System.currentTimeMillis();
    	downloadNotif = new Notification(R.drawable.ic_launcher,
    			tip, when);
    	// Auto-cancel removes it when tapped; DEFAULT_ALL uses the system default sound, vibration
    	// and lights.
    	downloadNotif.flags = Notification.FLAG_AUTO_CANCEL;
		downloadNotif.defaults = Notification.DEFAULT_ALL;
    	downloadNotif.contentIntent = notifi;
    	downloadNotif.contentView= new RemoteViews(mContext.getPackageName(), R.layout.notification_online);
    	
    	Date date = new Date(when);
    	String title = null;
		if (DateUtils.isToday(when)) {
			title = DateFormat.getTimeFormat(mContext).format(date);
		} else {
			title = DateFormat.getDateFormat(mContext).format(date);
		}
    	downloadNotif.contentView.setTextViewText(R.id.time, title);
    	downloadNotif.contentView.setTextViewText(R.id.text2, tip);

    	NotificationManager nm = (NotificationManager)mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Reuses the app_name id, replacing any downloading or background notification, and
        // records it in mNotificationExist so the next start cancels it.
        nm.notify(R.string.app_name, downloadNotif);
        
        mNotificationExist = true;
    }
    
    public static void cancelBackgroudNotificationIf(Activity activity) {
    	
    	if (!mInited) {
			init(activity.getApplicationContext());
		}
    	Log.d(TAG, "-->[activity start]:" + activity.toString());
    			
    	// Keeps the previous top so that a finished top activity can hand back to it in
    	// showBackgroudNotificationIf.
    	mBottomRunningActivity = mTopRunningActivity;
    	mTopRunningActivity = activity;
    	
    	if (!activityStack.contains(activity)) {
    		Log.d(TAG, "-->[add Activity From activityStack]:" + activity);
    		activityStack.add(activity);
    	}
    	Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
    	// Counted on every start, even for an activity already in the stack; each stop handler
    	// subtracts one.
    	mRunningActivityCount++;
    	Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);

		
		// Once anything is running, the shared notification is cancelled and both references are
		// dropped, which turns later UpdateBackgroudNotification and UpdateDownLoadingNotification
		// calls into no-ops.
		if (mNotificationExist) {
			NotificationManager nm = (NotificationManager)mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
			nm.cancel(R.string.app_name);
			mNotificationExist = false;
			backgroudNotif = null;
			downloadNotif = null;
		}
    }
    
    public static void UpdateBackgroudNotification(String txt) {

    	Log.d(TAG, "-->[Update backgroud notification]: " + txt);
    	// No-op until a background notification is posted and again once a start cancels it; it only
    	// changes the text and time.
    	if (backgroudNotif == null)
    		return;

    	long when = System.currentTimeMillis();
    	Date date = new Date(when);
    	String tile = null;
		if (DateUtils.isToday(when)) {
			tile = DateFormat.getTimeFormat(mContext).format(date);
		} else {
			tile = DateFormat.getDateFormat(mContext).format(date);
		}
		// Changes the existing RemoteViews in place and re-posts under the same id, so the shown
		// notification is updated rather than duplicated.
		backgroudNotif.contentView.setTextViewText(R.id.time, tile);
		backgroudNotif.contentView.setTextViewText(R.id.text2, txt);
		backgroudNotif.tickerText = txt;

    	NotificationManager nm = (NotificationManager)mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(R.string.app_name, backgroudNotif);
    }
    
    public static void removeActivityFromRemainList(Activity activity) {
    	if (!mChatInited)
    		return;
    	if (activityStack.contains(activity)) {
			Log.d(TAG, "-->[remove Activity From activityStack]:" + activity);
    		// Unlike the stop handlers, this leaves mRunningActivityCount unchanged.
    		activityStack.remove(activity);
    	}
    	// Removing the last tracked activity tears down all state through fini.
    	if (activityStack.size() == 0) {
    		fini();
    	}
	}
    
    public static boolean isAppRunningBackground()
	{
    	// True only after init, with at least one tracked activity and a running count of exactly
    	// zero.
    	return mChatInited && !activityStack.isEmpty() && mRunningActivityCount == 0;
    }
	
    public static Activity getTopStopedActivity() {
    	return mTopStopedActivity;
    }

    public static Activity getRunningActivity() {
    	return mTopRunningActivity;
    }

    public static void showBackgroudNotificationIf(Activity activity, boolean finished) {

    	if (!mChatInited)
    		return;
    	
    	Log.d(TAG, "-->[activity stop]:" + activity.toString());
    		
    	// Stops of untracked activities change nothing.
    	if (activityStack.contains(activity)) {
    		mRunningActivityCount--;
    		
    		// A finished activity leaves the stack; if it was the top, the previous top takes its
    		// place.
    		if (finished) {
    			Log.d(TAG, "-->[remove Activity From activityStack]:" + activity);
    			activityStack.remove(activity);
  
    			if (mTopRunningActivity != null && mTopRunningActivity.equals(activity))
        			mTopRunningActivity = mBottomRunningActivity;
        		
    			// Returns after fini, since mContext is now null and nothing should be posted.
    			if (activityStack.size() == 0) {
    				fini();
    				return;
    			}
    		} else {
    			// A stopped but unfinished activity stays tracked and is remembered for
    			// getTopStopedActivity.
    			mTopStopedActivity = activity;
    			if (mTopRunningActivity != null && mTopRunningActivity.equals(activity))
    				mTopRunningActivity = null;
    			if (mBottomRunningActivity != null && mBottomRunningActivity.equals(activity))
    				mBottomRunningActivity = null;
    		}
    		Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
    		Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);
    		// Example: start A, then start B, and the count is 2; stop A and it drops to 1, with
    		// nothing posted; stop B and it reaches 0, so the notification is posted.
    		if (mRunningActivityCount <= 0) {
    			Intent i = new Intent();
    			ComponentName cn = new ComponentName(Globals.PKG, Globals.CLS);
    			i.setComponent(cn);
    			i.setAction(Intent.ACTION_MAIN);  
    			i.addCategory(Intent.CATEGORY_LAUNCHER);
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
    			PendingIntent notifi = PendingIntent.getActivity(mContext, BACKGROUD_APPEND_ID, i,0);

    			long when = System.currentTimeMillis();
    			backgroudNotif = new Notification(R.drawable.ic_launcher,
    					mContext.getString(R.string.notification_running), when);
    			// FLAG_NO_CLEAR keeps a clear-all from removing it; a later start or fini cancels
    			// it.
    			backgroudNotif.flags |= Notification.FLAG_NO_CLEAR;
    			backgroudNotif.contentIntent = notifi;
    			backgroudNotif.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_online);

    			Date date = new Date(when);
    			String tile = null;
    			if (DateUtils.isToday(when)) {
    				tile = DateFormat.getTimeFormat(mContext).format(date);
    			} else {
    				tile = DateFormat.getDateFormat(mContext).format(date);
    			}
    			// Only the time is set here; text2 is filled by UpdateBackgroudNotification.
    			backgroudNotif.contentView.setTextViewText(R.id.time, tile);

    			NotificationManager nm = (NotificationManager)mContext.getSystemService(
    					Context.NOTIFICATION_SERVICE);
    			nm.notify(R.string.app_name, backgroudNotif);

    			mNotificationExist = true;
    		}
    	}
    	
    }
    
    public static void showDownLoadingNotificationIf(Activity activity, boolean finished) {

    	// Does the same bookkeeping as showBackgroudNotificationIf, but checks mInited and leaves
    	// the top, bottom and stopped activities untouched.
    	if (!mInited)
    		return;
    	
    	Log.d(TAG, "-->[activity stop]:" + activity);
    		
    	if (activityStack.contains(activity)) {
    		mRunningActivityCount--;
    		
    		if (finished) {
    			Log.d(TAG, "-->[remove Activity From activityStack]:" + activity);
    			activityStack.remove(activity);
    			
    			// A finished stop never posts the downloading notification, even when the count
    			// reaches zero.
    			if (activityStack.size() == 0) {
    				fini();
    			}
    		} else {
    			Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
    			Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);
    			if (mRunningActivityCount <= 0) {
    				Intent i = new Intent();
    				ComponentName cn = new ComponentName(Globals.PKG, Globals.CLS);
    				i.setComponent(cn);
    				i.setAction(Intent.ACTION_MAIN);  
    				i.addCategory(Intent.CATEGORY_LAUNCHER);
    				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    				i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
    				PendingIntent notifi = PendingIntent.getActivity(mContext, BACKGROUD_APPEND_ID, i,0);

    				long when = System.currentTimeMillis();
    				downloadNotif = new Notification(R.drawable.ic_launcher,
    						mContext.getString(R.string.notification_downloading), when);
    				downloadNotif.flags |= Notification.FLAG_NO_CLEAR;
    				downloadNotif.contentIntent = notifi;
    				downloadNotif.contentView= new RemoteViews(mContext.getPackageName(), R.layout.notification_downloading);

    				String msg = mContext.getString(R.string.notification_downloading) + " 0%";
    				downloadNotif.contentView.setTextViewText(R.id.text1, msg);
    				// The bar runs from 0 to 100 to match the percent text;
    				// UpdateDownLoadingNotification moves both.
    				downloadNotif.contentView.setProgressBar(R.id.downloadbar, 100, 0, false);

    				NotificationManager nm = (NotificationManager)mContext.getSystemService(
    						Context.NOTIFICATION_SERVICE);
    				nm.notify(R.string.app_name, downloadNotif);

    				mNotificationExist = true;
    			}
    		}
    	}
    	
    }
    
    public static void UpdateDownLoadingNotification(int progress) {

    	Log.d(TAG, "-->[Update DownLoading progress]: " + progress + "%");
    	// No-op until a downloading or finish notification has set downloadNotif, and again after
    	// a start or fini clears it.
    	if (downloadNotif == null)
    		return;
    	
    	// progress is read as a percent of the fixed maximum of 100; for 40, the text becomes the
    	// downloading string plus " 40%".
    	downloadNotif.contentView.setProgressBar(R.id.downloadbar, 100, progress, false);
    	String msg = mContext.getString(R.string.notification_downloading) + " " + progress + "%";
		downloadNotif.contentView.setTextViewText(R.id.text1, msg);
		
    	NotificationManager nm = (NotificationManager)mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(R.string.app_name, downloadNotif);
    }
    
}
