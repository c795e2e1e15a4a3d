/*
 * Centralizes navigation for the app. A single lazily created instance builds explicit Intents for
 * the app's screens, packs arguments as extras under fixed string keys, and starts each screen
 * from the Activity the caller passes in, either plainly or for a result tagged with a REQUEST_
 * constant. Callers then match the requestCode in their own onActivityResult against those
 * constants, so launchers that share a code return results that the code alone cannot tell apart.
 * A few methods fire system intents instead, to pick files, video or images or to take a photo.
 * The instance also owns one ClientContext and starts or stops ReceiveService through the Context
 * captured when it was first created.
 */
package com.garrivik.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.Consultation;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.bean.MedicalReport;
import com.garrivik.bean.MenuItem;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Performance;
import com.garrivik.bean.Session;
import com.garrivik.bean.Transfer;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.medicalcircle.br.activity.AboutActivity;
import com.garrivik.medicalcircle.br.activity.AddAndInviteFriendsActivity;
import com.garrivik.medicalcircle.br.activity.AddBloodGlucoseActivity;
import com.garrivik.medicalcircle.br.activity.AddBloodOxygenActivity;
import com.garrivik.medicalcircle.br.activity.AddBloodPressureActivity;
import com.garrivik.medicalcircle.br.activity.AddBodyTemperatureActivity;
import com.garrivik.medicalcircle.br.activity.AddBodyWeightActivity;
import com.garrivik.medicalcircle.br.activity.AddConsultationActivity;
import com.garrivik.medicalcircle.br.activity.AddFriendsActivity;
import com.garrivik.medicalcircle.br.activity.AddFriendsPostscriptActivity;
import com.garrivik.medicalcircle.br.activity.AddHeartRateActivity;
import com.garrivik.medicalcircle.br.activity.AddMedicalRecordActivity;
import com.garrivik.medicalcircle.br.activity.AddMenuActivity;
import com.garrivik.medicalcircle.br.activity.AddPerformanceActivity;
import com.garrivik.medicalcircle.br.activity.AgreementActivity;
import com.garrivik.medicalcircle.br.activity.BloodGlucoseActivity;
import com.garrivik.medicalcircle.br.activity.BloodOxygenActivity;
import com.garrivik.medicalcircle.br.activity.BloodPressureActivity;
import com.garrivik.medicalcircle.br.activity.BodyTemperatureActivity;
import com.garrivik.medicalcircle.br.activity.BodyWeightActivity;
import com.garrivik.medicalcircle.br.activity.BrDetailActivity;
import com.garrivik.medicalcircle.br.activity.BrandZoneActivity;
import com.garrivik.medicalcircle.br.activity.ChatActivity;
import com.garrivik.medicalcircle.br.activity.ChatDetailActivity;
import com.garrivik.medicalcircle.br.activity.ConsultationActivity;
import com.garrivik.medicalcircle.br.activity.ConsultationChatActivity;
import com.garrivik.medicalcircle.br.activity.ConsultationSearchActivity;
import com.garrivik.medicalcircle.br.activity.ContactActivity;
import com.garrivik.medicalcircle.br.activity.ContactInvActivity;
import com.garrivik.medicalcircle.br.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.br.activity.DirectInvitationActivity;
import com.garrivik.medicalcircle.br.activity.DoctorSearchActivity;
import com.garrivik.medicalcircle.br.activity.DoctorSearchActivity2;
import com.garrivik.medicalcircle.br.activity.DoctorSearchActivity3;
import com.garrivik.medicalcircle.br.activity.DoctorSearchActivity4;
import com.garrivik.medicalcircle.br.activity.DoctorSearchActivity5;
import com.garrivik.medicalcircle.br.activity.DoctorSearchActivity6;
import com.garrivik.medicalcircle.br.activity.DoctorSearchResultActivity;
import com.garrivik.medicalcircle.br.activity.DrugsDetail;
import com.garrivik.medicalcircle.br.activity.EvaluationActivity;
import com.garrivik.medicalcircle.br.activity.EvaluationPayActivity;
import com.garrivik.medicalcircle.br.activity.EvaluationPayMentActivity;
import com.garrivik.medicalcircle.br.activity.ExpandableListview;
import com.garrivik.medicalcircle.br.activity.FamilyHistoryActivity;
import com.garrivik.medicalcircle.br.activity.FeedbackActivity;
import com.garrivik.medicalcircle.br.activity.FileDetailActivity;
import com.garrivik.medicalcircle.br.activity.FindFriendsActivity;
import com.garrivik.medicalcircle.br.activity.FindPwdActivity;
import com.garrivik.medicalcircle.br.activity.FriendRequsetActivity;
import com.garrivik.medicalcircle.br.activity.HabitsActivity;
import com.garrivik.medicalcircle.br.activity.HealthConsultationActivity;
import com.garrivik.medicalcircle.br.activity.HealthStoreActivity;
import com.garrivik.medicalcircle.br.activity.HealthStoreActivity2;
import com.garrivik.medicalcircle.br.activity.HeartRateActivity;
import com.garrivik.medicalcircle.br.activity.ImageMulPreviewActivity;
import com.garrivik.medicalcircle.br.activity.ImageMulPreviewActivity2;
import com.garrivik.medicalcircle.br.activity.ImageMulSelectActivity;
import com.garrivik.medicalcircle.br.activity.ImagePreviewActivity;
import com.garrivik.medicalcircle.br.activity.ListMenuActivity;
import com.garrivik.medicalcircle.br.activity.MainActivity;
import com.garrivik.medicalcircle.br.activity.MedicalExaminationReportActivity2;
import com.garrivik.medicalcircle.br.activity.MedicalExaminationReportNextActivity;
import com.garrivik.medicalcircle.br.activity.MedicalRecordDetailActivity;
import com.garrivik.medicalcircle.br.activity.MedicineDictionaryActivity;
import com.garrivik.medicalcircle.br.activity.MessageReminderActivity;
import com.garrivik.medicalcircle.br.activity.MobileBindActivity;
import com.garrivik.medicalcircle.br.activity.MobileVerifyActivity;
import com.garrivik.medicalcircle.br.activity.ModifyGroupInfoActivity;
import com.garrivik.medicalcircle.br.activity.ModifyMobileActivity;
import com.garrivik.medicalcircle.br.activity.ModifyPasswordActivity;
import com.garrivik.medicalcircle.br.activity.MoreActivity;
import com.garrivik.medicalcircle.br.activity.MyGroupActivity;
import com.garrivik.medicalcircle.br.activity.MyMedicalRecordsActivity;
import com.garrivik.medicalcircle.br.activity.MyMedicalRecordsActivity2;
import com.garrivik.medicalcircle.br.activity.MyPerformanceActivity;
import com.garrivik.medicalcircle.br.activity.NewsDetailsActivity;
import com.garrivik.medicalcircle.br.activity.NewsPageActivity;
import com.garrivik.medicalcircle.br.activity.OrderDetailActivity;
import com.garrivik.medicalcircle.br.activity.OrderListActivity;
import com.garrivik.medicalcircle.br.activity.PaymentActivity;
import com.garrivik.medicalcircle.br.activity.PerformanceDetailActivity;
import com.garrivik.medicalcircle.br.activity.QRCaptureActivity;
import com.garrivik.medicalcircle.br.activity.QRCodeCardActivity;
import com.garrivik.medicalcircle.br.activity.RegisterActivity;
import com.garrivik.medicalcircle.br.activity.RegisterActivity2;
import com.garrivik.medicalcircle.br.activity.SelectAreaActivity;
import com.garrivik.medicalcircle.br.activity.SelfCheckActivity;
import com.garrivik.medicalcircle.br.activity.SelfCheckCalenderActivity;
import com.garrivik.medicalcircle.br.activity.ShareCircleActivity;
import com.garrivik.medicalcircle.br.activity.SimUserInfoActivity;
import com.garrivik.medicalcircle.br.activity.SimilarConsultationActivity;
import com.garrivik.medicalcircle.br.activity.SystemMessageActivity;
import com.garrivik.medicalcircle.br.activity.TextContentActivity;
import com.garrivik.medicalcircle.br.activity.TimedReminderActivity;
import com.garrivik.medicalcircle.br.activity.TimedReminderDetailActivity;
import com.garrivik.medicalcircle.br.activity.TransferActivity;
import com.garrivik.medicalcircle.br.activity.TransferHistoryActivity;
import com.garrivik.medicalcircle.br.activity.TransferHistoryDetailsActivity;
import com.garrivik.medicalcircle.br.activity.UseDrugsDetails;
import com.garrivik.medicalcircle.br.activity.UserCommentActivity;
import com.garrivik.medicalcircle.br.activity.UserDetailActivity;
import com.garrivik.medicalcircle.br.activity.UserInfoActivity;
import com.garrivik.medicalcircle.br.activity.WatchCommentsActivity;
import com.garrivik.medicalcircle.br.activity.YsDetailActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every navigation method is an instance method, so callers reach them through getController. The
 * extra key strings written here are the contract the receiving screens must read, and key names
 * are not uniform: for example, "id" and "targetId" both carry a target id, depending on the
 * launcher.
 */
public class ClientController {
	/** RequestCode */
	public final static int REQUEST_IMAGE = 0x0001;
	/**
	 * Written as 0x002 but equal to 2; goCamera uses it. The named codes run from 1 to 0x19 (25)
	 * without repeats. Two launchers below pass a literal 0, and goSelectAreaActivity passes its
	 * caller's type, so a type inside this range arrives looking like one of these codes.
	 */
	public final static int REQUEST_CAMERA = 0x002;
	/**
	 * Used by goFileSelect. When no app can answer the chooser, that method swallows the
	 * ActivityNotFoundException, so no result with this code ever arrives.
	 */
	public final static int REQUEST_FILE = 0x0003;
	/**
	 * Used by goVideoSelect, which has no try block, so a missing handler surfaces as an exception
	 * in the caller rather than as a silent no-op.
	 */
	public final static int REQUEST_VIDEO = 0x0004;
	public final static int REQUEST_CAMERA_AND_IMAGE = 0x0005;
	/**
	 * Shared by the three goContactSelectActivity overloads, which all open ContactSelectActivity.
	 * The share variant opens the same screen under REQUEST_SELECT_CONTACT_SHARE, so only the code
	 * separates a share selection from an ordinary one.
	 */
	public final static int REQUEST_SELECT_CONTACT = 0x0006;
	public final static int REQUEST_FILE_DETAIL = 0x0007;
	/**
	 * Shared by the performance, medical-record, vital-sign and family-history add screens, so a
	 * result carrying this code does not by itself say which screen produced it.
	 */
	public final static int REQUEST_ADD_RECORD = 0x0008;
	public final static int REQUEST_SELECT_DATA = 0x0009;
	public final static int REQUEST_ADD_FRIEND = 0x000A;
	public final static int REQUEST_IMAGE_MULSELECT = 0x000B;
	public final static int REQUEST_MODIFY_GROUP_INFO = 0x000C;
	/**
	 * Returned by goChatDetailActivity, which passes the Session under "session".
	 */
	public final static int REQUEST_CHAT_DETAIL = 0x000D;
	/**
	 * Shared by goUserInfoActivity and goSimUserInfoActivity.
	 */
	public final static int REQUEST_USER_INFO = 0x000E;
	/**
	 * Shared by goAddMenuActivity and goListMenuActivity, which also play the same enter and exit
	 * animations.
	 */
	public final static int REQUEST_MENU = 0x000F;
	public final static int REQUEST_SELECT_CONTACT_SHARE = 0x0010;
	public final static int REQUEST_DETAIL = 0x0011;
	public final static int REQUEST_VERIFY_MOBILE = 0x0012;
	public final static int REQUEST_MODIFY_MOBILE = 0x0013;
	public final static int REQUEST_ORDER_DETAIL = 0x0014;
	public final static int REQUEST_USEDRUGS = 0x0015;
	public final static int REQUEST_CROP = 0x0016;
	/**
	 * Used by goUserDetailActivityForReview and by both image multi-preview launchers, so a
	 * handler for this code receives results from three different screens.
	 */
	public final static int REQUEST_DO_REVIEW = 0x0017;
	public final static int REQUEST_ADD_CONSUL = 0x0018;
	/**
	 * Used only by goMobileBindActivity.
	 */
	public final static int REQUEST_BIND = 0x0019;

	/**
	 * Captured from the first getController call. In this class it is used only to start and stop
	 * ReceiveService; every navigation method uses the Activity passed to it instead.
	 */
	private final Context context;
	/**
	 * Holds the single instance; it is read and written only inside the synchronized
	 * getController.
	 */
	private static ClientController controller = null;
	/**
	 * Assigned only in createContext, which only the constructor calls, so every getClientContext
	 * call returns the same object for the life of the singleton.
	 */
	private ClientContext clientContext;

	private Activity chatActivity;

	/**
	 * Private, so the only way to obtain an instance is getController. The constructor builds the
	 * ClientContext eagerly, before the instance is handed out.
	 */
	private ClientController(Context context) {
		this.context = context;
		this.createContext();
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot create two instances. The
	 * context argument matters only on that first call; later calls return the existing instance
	 * and ignore it. For example, if Activity A calls first and Activity B calls later, the
	 * service start and stop still go through A's context.
	 */
	public static synchronized ClientController getController(Context context) {
		if (controller == null) {
			controller = new ClientController(context);
		}
		return controller;
	}

	private void createContext() {
		this.clientContext = new ClientContext();
	}

	public ClientContext getClientContext() {
		return this.clientContext;
	}

	/**
	 * Uses an explicit Intent naming ReceiveService. Calling this while the service is already
	 * running delivers another start command to the same service instance rather than creating a
	 * second one.
	 */
	public void startReceiveService() {
		Intent service = new Intent(this.context, ReceiveService.class);
		context.startService(service);
	}

	/**
	 * stopService stops the service no matter how many times it was started.
	 */
	public void stopReceiveService() {
		Intent service = new Intent(this.context, ReceiveService.class);
		context.stopService(service);
	}

	public void loadConfig() {
	}

	public void saveConfig() {
	}

	/**
	 * Passes the record owner's id as a String under "id".
	 */
	public void goMyMedicalRecordsActivity(Activity activity, String id) {
		Intent it = new Intent(activity, MyMedicalRecordsActivity.class);
		it.putExtra("id", id);
		activity.startActivity(it);
	}

	public void goMedicineDictionaryActivity(Activity activity) {
		Intent it = new Intent(activity, MedicineDictionaryActivity.class);
		activity.startActivity(it);
	}

	public void goDoctorSearchActivity(Activity activity) {
		Intent it = new Intent(activity, DoctorSearchActivity.class);
		activity.startActivity(it);
	}

	/**
	 * The parameter is named targetId, but it is stored under "id", so SelfCheckActivity must read
	 * "id".
	 */
	public void goSelfCheckActivity(Activity activity, String targetId) {
		Intent it = new Intent(activity, SelfCheckActivity.class);
		it.putExtra("id", targetId);
		activity.startActivity(it);
	}

	public void goShareCircleActivity(Activity activity) {
		Intent it = new Intent(activity, ShareCircleActivity.class);
		activity.startActivity(it);
	}

	public void goHealthConsultationActivity(Activity activity) {
		Intent it = new Intent(activity, HealthConsultationActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Puts the Session into a Bundle and merges the Bundle into the Intent. The receiver reads
	 * "session" exactly as it would if the Session had been set with putExtra directly, as
	 * goChatDetailActivity does.
	 */
	public void goChatActivity(Activity activity, Session session) {
		Intent it = new Intent(activity, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("session", session);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * Opens the ExpandableListview screen with no extras.
	 */
	public void goFindDrugsActivity(Activity activity ) {
		Intent it = new Intent(activity, ExpandableListview.class);
		activity.startActivity(it);
	}

	public void goBrandZoneActivity(Activity activity ) {
		Intent it = new Intent(activity, BrandZoneActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Stores id as an int via putInt. Unlike most "id" extras in this class, which are Strings, it
	 * must be read back with getInt, or it reads as absent or default.
	 */
	public void goDrugsDetailActivity(Activity activity,int id) {
		Intent it = new Intent(activity, DrugsDetail.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id",id);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * Forwards the caller's type as an int under "type". The outcome comes back to the caller
	 * under REQUEST_VERIFY_MOBILE.
	 */
	public void goMobileVerifyActivity(Activity activity , int type) {
		Intent it = new Intent(activity, MobileVerifyActivity.class);
		it.putExtra("type" , type);
		activity.startActivityForResult(it , REQUEST_VERIFY_MOBILE);
	}

	/**
	 * Carries the mobile number and its verifyCode as Strings. goRegisterActivity and
	 * goModifyMobileActivity pass the same pair under the same two keys.
	 */
	public void goFindPwdActivity(Activity activity , String mobile , String verifyCode) {
		Intent it = new Intent(activity, FindPwdActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("verifyCode", verifyCode);
		bundle.putString("mobile", mobile);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * This overload opens RegisterActivity with mobile and verifyCode. The one-argument overload
	 * below opens RegisterActivity2 instead.
	 */
	public void goRegisterActivity(Activity activity , String mobile , String verifyCode) {
		Intent it = new Intent(activity, RegisterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("verifyCode", verifyCode);
		bundle.putString("mobile", mobile);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * Merges an empty Bundle, so RegisterActivity2 receives no extras and sees no mobile or
	 * verifyCode.
	 */
	public void goRegisterActivity(Activity activity) {
		Intent it = new Intent(activity, RegisterActivity2.class);
		Bundle bundle = new Bundle();
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * Uses the key "targetId", whereas the vital-sign add launchers store their target under "id".
	 */
	public void goAddPerformanceActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity, AddPerformanceActivity.class);
		it.putExtra("targetId", targetId);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	/**
	 * putExtra with a Performance compiles only if Performance is Serializable or Parcelable. The
	 * receiver gets its own copy under "data", not the caller's object.
	 */
	public void goPerformanceDetailActivity(Activity activity , Performance data) {
		Intent it = new Intent(activity, PerformanceDetailActivity.class);
		it.putExtra("data", data);
		activity.startActivity(it);
	}

	/**
	 * Same screen and request code as the overload without a path. The caller's result handler
	 * cannot tell from the code whether a path was supplied; only the launched screen sees "path".
	 */
	public void goAddPerformanceActivity(Activity activity , String targetId , String path) {
		Intent it = new Intent(activity, AddPerformanceActivity.class);
		it.putExtra("targetId", targetId);
		it.putExtra("path" , path);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	public void goMyPerformanceActivity(Activity activity , String id) {
		Intent it = new Intent(activity, MyPerformanceActivity.class);
		it.putExtra("id", id);
		activity.startActivity(it);
	}

	/**
	 * The three overloads all open AddMedicalRecordActivity for REQUEST_ADD_RECORD. They differ
	 * only in the extra added next to "targetId": nothing here, a "path" String, or an int "type".
	 */
	public void goAddMedicalRecordActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity, AddMedicalRecordActivity.class);
		it.putExtra("targetId", targetId);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	/**
	 * Adds "path" as a String; a null path is stored as a null extra rather than omitted.
	 */
	public void goAddMedicalRecordActivity(Activity activity , String targetId , String path) {
		Intent it = new Intent(activity, AddMedicalRecordActivity.class);
		it.putExtra("targetId", targetId);
		it.putExtra("path" , path);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	/**
	 * Adds the caller's type as an int under "type".
	 */
	public void goAddMedicalRecordActivity(Activity activity , String targetId , int type) {
		Intent it = new Intent(activity, AddMedicalRecordActivity.class);
		it.putExtra("targetId", targetId);
		it.putExtra("type" , type);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	/**
	 * Opens the record detail for a result under REQUEST_DETAIL, passing the MedicalRecord under
	 * "data".
	 */
	public void goMedicalRecordDetailActivity(Activity activity , MedicalRecord data) {
		Intent it = new Intent(activity , MedicalRecordDetailActivity.class);
		it.putExtra("data" , data);
		activity.startActivityForResult(it , REQUEST_DETAIL);
	}

	/**
	 * 跳转到地区选择页
	 */
	public void goSelectAreaActivity(Activity activity, int type, String data) {
		// The caller's type doubles as the request code, and it is also sent as the "type" extra
		// next to "data". For example, type 3 arrives in onActivityResult with requestCode 3,
		// which equals REQUEST_FILE.
		Intent it = new Intent(activity, SelectAreaActivity.class);
		it.putExtra("type", type);
		it.putExtra("data", data);
		activity.startActivityForResult(it, type);
	}

	public void goAddFriendsActivity(Activity activity) {
		Intent it = new Intent(activity, AddFriendsActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Passes the Contact under "contact". goYsDetailActivity and goUserDetailActivity use the same
	 * key for different screens.
	 */
	public void goBrDetailActivity(Activity activity , Contact contact) {
		Intent it = new Intent(activity, BrDetailActivity.class);
		it.putExtra("contact", contact);
		activity.startActivity(it);
	}

	public void goYsDetailActivity(Activity activity , Contact contact) {
		Intent it = new Intent(activity, YsDetailActivity.class);
		it.putExtra("contact", contact);
		activity.startActivity(it);
	}

	/**
	 * Sends four search filters as Strings. A null filter is stored as a null extra, so the result
	 * screen must handle missing values itself.
	 */
	public void goDoctorSearchResultActivity(Activity activity , String city , String profession , String department , String position) {
		Intent it = new Intent(activity, DoctorSearchResultActivity.class);
		it.putExtra("city", city);
		it.putExtra("profession", profession);
		it.putExtra("department", department);
		it.putExtra("position", position);
		activity.startActivity(it);
	}

	/**
	 * Opens chat details for a result under REQUEST_CHAT_DETAIL.
	 */
	public void goChatDetailActivity(Activity activity, Session session) {
		Intent it = new Intent(activity, ChatDetailActivity.class);
		it.putExtra("session", session);
		activity.startActivityForResult(it, REQUEST_CHAT_DETAIL);
	}

	/**
	 * Passes the id of the contact being added under "id".
	 */
	public void goAddFriendsPostscriptActivity(Activity activity, String id) {
		Intent it = new Intent(activity, AddFriendsPostscriptActivity.class);
		it.putExtra("id", id);
		activity.startActivity(it);
	}

	/**
	 * Passes the Session under "session", like the chat launchers, but starts
	 * SystemMessageActivity without asking for a result.
	 */
	public void goSystemMessageActivity(Activity activity, Session session) {
		Intent it = new Intent(activity, SystemMessageActivity.class);
		it.putExtra("session", session);
		activity.startActivity(it);
	}

	/**
	 * The ArrayList is stored through the Serializable overload of putExtra, so every Contact in
	 * it must be serializable when the Intent is delivered.
	 */
	public void goContactSelectActivity(Activity activity, ArrayList<Contact> selects , String title) {
		Intent it = new Intent(activity, ContactSelectActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("title", title);
		activity.startActivityForResult(it, REQUEST_SELECT_CONTACT);
	}

	/**
	 * Same as the previous overload, plus an int "type" for the selection screen.
	 */
	public void goContactSelectActivity(Activity activity, ArrayList<Contact> selects , String title , int type) {
		Intent it = new Intent(activity, ContactSelectActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("title", title);
		it.putExtra("type", type);
		activity.startActivityForResult(it, REQUEST_SELECT_CONTACT);
	}

	/**
	 * Same screen and extras as goContactSelectActivity, but with REQUEST_SELECT_CONTACT_SHARE, so
	 * the caller can route the chosen contacts to its sharing logic.
	 */
	public void goContactSelectShareActivity(Activity activity, ArrayList<Contact> selects , String title) {
		Intent it = new Intent(activity, ContactSelectActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("title", title);
		activity.startActivityForResult(it, REQUEST_SELECT_CONTACT_SHARE);
	}

	/**
	 * Opens the selector with no extras, so "selects" and "title" are absent on the receiving
	 * side.
	 */
	public void goContactSelectActivity(Activity activity) {
		Intent it = new Intent(activity, ContactSelectActivity.class);
		activity.startActivityForResult(it, REQUEST_SELECT_CONTACT);
	}

	public void goMainActivity(Activity activity) {
		Intent it = new Intent(activity, MainActivity.class);
		//避免重复创建对象的标志
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// setFlags replaces any flags already on the Intent. With FLAG_ACTIVITY_CLEAR_TOP, if
		// MainActivity already exists in the task, the activities above it are finished.
		activity.startActivity(it);
	}

	/**
	 * Passes the friend-request message as "data". The screen's decision returns under
	 * REQUEST_ADD_FRIEND.
	 */
	public void goFriendRequsetActivity(Activity activity, MsgItem data) {
		Intent it = new Intent(activity, FriendRequsetActivity.class);
		it.putExtra("data", data);
		activity.startActivityForResult(it, REQUEST_ADD_FRIEND);
	}

	public void goFileSelect(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			// Wraps the request in a chooser titled from R.string.select_file. The chosen item's
			// URI comes back under REQUEST_FILE.
			activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), REQUEST_FILE);
		} catch (ActivityNotFoundException ex) {
		}

	}

	public void goVideoSelect(Activity activity) {
		Intent get = new Intent(Intent.ACTION_GET_CONTENT);
		get.setType("video/*");
		activity.startActivityForResult(get, REQUEST_VIDEO);
	}

	public void goImageSelect(Activity activity) {
		// ACTION_PICK over the external images collection. The result's data URI points to the
		// chosen image in MediaStore.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, REQUEST_IMAGE);
	}

	/**
	 * The caller supplies the output URI. With EXTRA_OUTPUT set, the camera writes the full-size
	 * photo there, and the returned Intent may carry no data, so the caller should read the image
	 * from the same URI it passed.
	 */
	public void goCamera(Activity activity, Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * Sends name, path and url together; the preview screen decides which source to load, and any
	 * of them may be null.
	 */
	public void goImagePreviewActivity(Activity activity, String name, String path, String url) {
		Intent it = new Intent(activity, ImagePreviewActivity.class);
		it.putExtra("name", name);
		it.putExtra("url", url);
		it.putExtra("path", path);
		activity.startActivity(it);
	}

	/**
	 * Passes the currently selected image paths as a String ArrayList under "selects". The new
	 * selection returns under REQUEST_IMAGE_MULSELECT.
	 */
	@SuppressWarnings("deprecation")
	public void goImageMulSelectActivity(Activity activity, ArrayList<String> selects) {
		Intent it = new Intent(activity, ImageMulSelectActivity.class);
		it.putStringArrayListExtra("selects", selects);
		activity.startActivityForResult(it, REQUEST_IMAGE_MULSELECT);
	}

	public void goMoreActivity(Activity activity) {
		Intent it = new Intent(activity, MoreActivity.class);
		activity.startActivity(it);
	}

	public void goFileDetailActivity(Activity activity, MsgItem data) {
		// Opens the file detail for a message, marked with "type" 0. The Attachment overload uses
		// type 1, and that integer is how the receiver knows which class "data" holds.
		Intent it = new Intent(activity, FileDetailActivity.class);
		it.putExtra("type", 0);
		it.putExtra("data", data);
		activity.startActivityForResult(it, REQUEST_FILE_DETAIL);
	}

	public void goFileDetailActivity(Activity activity, Attachment data) {
		// Marks the payload with type 1 so FileDetailActivity reads "data" as an Attachment rather
		// than a MsgItem.
		Intent it = new Intent(activity, FileDetailActivity.class);
		it.putExtra("type", 1);
		it.putExtra("data", data);
		activity.startActivityForResult(it, REQUEST_FILE_DETAIL);
	}

	/**
	 * Passes the group Session so the edit screen can load and update it; the result returns under
	 * REQUEST_MODIFY_GROUP_INFO.
	 */
	public void goModifyGroupInfoActivityActivity(Activity activity, Session session) {
		Intent it = new Intent(activity, ModifyGroupInfoActivity.class);
		it.putExtra("session", session);
		activity.startActivityForResult(it, REQUEST_MODIFY_GROUP_INFO);
	}

	/**
	 * Opens the user's own info screen with no extras for a result under REQUEST_USER_INFO.
	 */
	public void goUserInfoActivity(Activity activity) {
		Intent it = new Intent(activity, UserInfoActivity.class);
		activity.startActivityForResult(it, REQUEST_USER_INFO);
	}

	public void goAddMenuActivity(Activity activity) {
		Intent it = new Intent(activity, AddMenuActivity.class);
		activity.startActivityForResult(it, REQUEST_MENU);
		// overridePendingTransition takes effect only when called right after startActivity, so it
		// must stay after the launch line.
		activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in, R.anim.anim_loading_menu_activity_out);
	}

	/**
	 * Plain view of a contact. goUserDetailActivityForReview opens the same screen with "isReview"
	 * set and asks for a result.
	 */
	public void goUserDetailActivity(Activity activity , Contact contact) {
		Intent it = new Intent(activity, UserDetailActivity.class);
		it.putExtra("contact", contact);
		activity.startActivity(it);
	}

	public void goFeedbackActivity(Activity activity) {
		Intent it = new Intent(activity, FeedbackActivity.class);
		activity.startActivity(it);
	}

	public void goModifyMobileActivity(Activity activity, String mobile , String verifyCode) {
		Intent it = new Intent(activity, ModifyMobileActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("verifyCode", verifyCode);
		bundle.putString("mobile", mobile);
		it.putExtras(bundle);
		// Same mobile and verifyCode pair as registration, but started for a result under
		// REQUEST_MODIFY_MOBILE so the caller can refresh the displayed number.
		activity.startActivityForResult(it , REQUEST_MODIFY_MOBILE);
	}

	public void goModifyPasswordActivity(Activity activity) {
		Intent it = new Intent(activity, ModifyPasswordActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Passes the order id as a String under "id".
	 */
	public void goOrderDetailActivity(Activity activity, String id) {
		Intent it = new Intent(activity, OrderDetailActivity.class);
		it.putExtra("id", id);
		activity.startActivity(it);
	}

	/**
	 * Passes the id to pay for as a String under "id"; no result is requested.
	 */
	public void goPaymentActivity(Activity activity, String id) {
		Intent it = new Intent(activity, PaymentActivity.class);
		it.putExtra("id", id);
		activity.startActivity(it);
	}

	/**
	 * The owner id goes under "id", like the other health-record viewers.
	 */
	public void goHabitsActivity(Activity activity , String id) {
		Intent it = new Intent(activity, HabitsActivity.class);
		it.putExtra("id", id);
		activity.startActivity(it);
	}

	/**
	 * The MenuItem list travels as a Serializable ArrayList under "list". The choice returns under
	 * REQUEST_MENU, with the same custom animation as goAddMenuActivity.
	 */
	public void goListMenuActivity(Activity activity ,ArrayList<MenuItem> list) {
		Intent it = new Intent(activity, ListMenuActivity.class);
		it.putExtra("list" , list);
		activity.startActivityForResult(it , REQUEST_MENU);
		activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in, R.anim.anim_loading_menu_activity_out);
	}

	public void goBodyTemperatureActivity(Activity activity , String id) {
		Intent it = new Intent(activity, BodyTemperatureActivity.class);
		it.putExtra("id", id);
		activity.startActivity(it);
	}

	/**
	 * The target id is stored under "id", not "targetId". The same holds for every vital-sign add
	 * launcher below.
	 */
	public void goAddBodyTemperatureActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity, AddBodyTemperatureActivity.class);
		it.putExtra("id", targetId);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	/**
	 * Opens the add-blood-pressure screen for REQUEST_ADD_RECORD, so the list screen can refresh
	 * when it finishes.
	 */
	public void goAddBloodPressureActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity, AddBloodPressureActivity.class);
		it.putExtra("id", targetId);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	public void goAddHeartRateActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity, AddHeartRateActivity.class);
		it.putExtra("id", targetId);
		activity.startActivityForResult(it, REQUEST_ADD_RECORD);
	}

	/**
	 * Passes the owner id under "id" to the calendar view of self checks.
	 */
	public void goSelfCheckCalenderActivity(Activity activity , String id) {
		Intent it = new Intent(activity, SelfCheckCalenderActivity.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}

	/**
	 * Passes the drug-usage id as a String under "id".
	 */
	public void goUseDrugsDetailActivity(Activity activity ,String id ) {
		Intent it = new Intent(activity , UseDrugsDetails.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}

	public void goMessageReminderActivity(Activity activity ) {
		Intent it = new Intent(activity , MessageReminderActivity.class);
		activity.startActivity(it);
	}

	public void goAboutActivity(Activity activity ) {
		Intent it = new Intent(activity, AboutActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Opens the history screen for a plain view; its add counterpart, goAddBloodGlucoseActivity,
	 * asks for a result.
	 */
	public void goBloodGlucoseActivity(Activity activity , String id) {
		Intent it = new Intent(activity, BloodGlucoseActivity.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}

	public void goAddBloodOxygenActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity , AddBloodOxygenActivity.class);
		it.putExtra("id" , targetId);
		activity.startActivityForResult(it , REQUEST_ADD_RECORD);
	}

	public void goBloodOxygenActivity(Activity activity , String id) {
		Intent it = new Intent(activity, BloodOxygenActivity.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}

	public void goAddBloodGlucoseActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity , AddBloodGlucoseActivity.class);
		it.putExtra("id" , targetId);
		activity.startActivityForResult(it , REQUEST_ADD_RECORD);
	}

	public void goBloodPressureActivity(Activity activity , String id) {
		Intent it = new Intent(activity , BloodPressureActivity.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}

	public void goHeartRateActivity(Activity activity , String id) {
		Intent it = new Intent(activity , HeartRateActivity.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}

	public void goMyGroupActivity(Activity activity) {
		Intent it = new Intent(activity , MyGroupActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Passes the mode as an int under "type".
	 */
	public void goAddAndInviteFriendsActivity(Activity activity , int type) {
		Intent it = new Intent(activity , AddAndInviteFriendsActivity.class);
		it.putExtra("type" , type);
		activity.startActivity(it);
	}

	/**
	 * Passes the screen title under "title". goContactInvActivity uses the same key.
	 */
	public void goDirectInvitationActivity(Activity activity , String title) {
		Intent it = new Intent(activity , DirectInvitationActivity.class);
		it.putExtra("title" , title);
		activity.startActivity(it);
	}

	public void goContactInvActivity(Activity activity , String title) {
		Intent it = new Intent(activity , ContactInvActivity.class);
		it.putExtra("title" , title);
		activity.startActivity(it);
	}

	/**
	 * Plays the same custom animation as the menu screens; as with those, the override has to
	 * follow startActivity immediately.
	 */
	public void goDoctorSearchActivity2(Activity activity) {
		Intent it = new Intent(activity, DoctorSearchActivity2.class);
		activity.startActivity(it);
		activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in, R.anim.anim_loading_menu_activity_out);
	}

	public void goDoctorSearchActivity3(Activity activity ,List<Contact> list) {
		Intent it = new Intent(activity , DoctorSearchActivity3.class);
		// The cast to Serializable succeeds only when the list's runtime class is serializable, as
		// ArrayList is. Other List implementations throw ClassCastException here.
		it.putExtra("list" , (Serializable)list);
		activity.startActivity(it);
	}

	/**
	 * Passes the text to display under "data".
	 */
	public void goTextContentActivity(Activity activity ,String data) {
		Intent it = new Intent(activity , TextContentActivity.class);
		it.putExtra("data" , data);
		activity.startActivity(it);
	}

	public void goUserDetailActivityForReview(Activity activity , Contact contact) {
		Intent it = new Intent(activity, UserDetailActivity.class);
		it.putExtra("contact", contact);
		// Sends "isReview" true so UserDetailActivity can switch to review mode. The outcome
		// returns under REQUEST_DO_REVIEW.
		it.putExtra("isReview", true);
		activity.startActivityForResult(it , REQUEST_DO_REVIEW);
	}
	
	/**
	 * Older preview; it uses the keys "imgs" and "pos". goImageMulPreviewActivity2 uses
	 * "image_urls" and "image_index", so the two screens are not interchangeable.
	 */
	@Deprecated
	public void goImageMulPreviewActivity(Activity activity , ArrayList<String> imgs , int pos) {
		Intent it = new Intent(activity , ImageMulPreviewActivity.class);
		it.putExtra("imgs" , imgs);
		it.putExtra("pos" , pos);
		activity.startActivityForResult(it , REQUEST_DO_REVIEW);
	}
	
	public void goImageMulPreviewActivity2(Activity activity , ArrayList<String> imgs , int pos) {
		Intent it = new Intent(activity , ImageMulPreviewActivity2.class);
		// pos is the index of the image to show first; for example, pos 2 with three URLs opens on
		// the last one.
		it.putExtra("image_urls" , imgs);
		it.putExtra("image_index" , pos);
		activity.startActivityForResult(it , REQUEST_DO_REVIEW);
	}

	public void goConsultationSearchActivity(Activity activity ,List<Consultation> list) {
		Intent it = new Intent(activity , ConsultationSearchActivity.class);
		// Same Serializable cast rule as goDoctorSearchActivity3 applies to this Consultation
		// list.
		it.putExtra("list" , (Serializable)list);
		activity.startActivity(it);
	}

	/**
	 * Passes the boolean flag under "base". goAddConsultationActivity uses the same key and asks
	 * for a result under REQUEST_ADD_CONSUL.
	 */
	public void goConsultationActivity(Activity activity ,boolean base) {
		Intent it = new Intent(activity , ConsultationActivity.class);
		it.putExtra("base" , base);
		activity.startActivity(it);
	}

	public void goAddConsultationActivity(Activity activity ,boolean base) {
		Intent it = new Intent(activity , AddConsultationActivity.class);
		it.putExtra("base" , base);
		activity.startActivityForResult(it , REQUEST_ADD_CONSUL);
	}

	/**
	 * Packs the Session plus five String fields into one Bundle. All six travel together as
	 * extras, and the receiver reads each under the key used here.
	 */
	public void goConsultationChatActivity(Activity activity , String id ,Session session, String state, String dept, String userId , String ask) {
		Intent it = new Intent(activity , ConsultationChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("session" , session);
		bundle.putString("id" , id);
		bundle.putString("state" , state);
		bundle.putString("dept" , dept);
		bundle.putString("userId" , userId);
		bundle.putString("ask" , ask);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	public void goEvaluationActivity(Activity activity ,String msg) {
		Intent it = new Intent(activity , EvaluationActivity.class);
		it.putExtra("msg" , msg);
		activity.startActivity(it);
	}

	/**
	 * Starts for a result with request code 0 rather than a named constant, so the caller's
	 * handler must match 0. goEvaluationPayMentActivity does the same.
	 */
	public void goEvaluationPayActivity(Activity activity ,String fc_id , String msg) {
		Intent it = new Intent(activity , EvaluationPayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fc_id" , fc_id);
		bundle.putString("msg" , msg);
		it.putExtras(bundle);
		activity.startActivityForResult(it , 0);
	}

	/**
	 * Passes the department and question text used to look up similar consultations.
	 */
	public void goSimilarConsultationActivity(Activity activity ,String dept , String ask) {
		Intent it = new Intent(activity , SimilarConsultationActivity.class);
		it.putExtra("dept" , dept);
		it.putExtra("ask" , ask);
		activity.startActivity(it);
	}

	/**
	 * Shares REQUEST_USER_INFO with goUserInfoActivity, so a caller that opens both must tell the
	 * results apart by other means.
	 */
	public void goSimUserInfoActivity(Activity activity , String userId) {
		Intent it = new Intent(activity , SimUserInfoActivity.class);
		it.putExtra("userId" , userId);
		activity.startActivityForResult(it , REQUEST_USER_INFO);
	}

	public void goEvaluationPayMentActivity(Activity activity , String id) {
		Intent it = new Intent(activity , EvaluationPayMentActivity.class);
		it.putExtra("id" , id);
		activity.startActivityForResult(it , 0);
	}
	
	public void goBodyWeightActivity(Activity activity , String id) {
		Intent it = new Intent(activity , BodyWeightActivity.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}
	
	/**
	 * Stores targetId under "id" and requests REQUEST_ADD_RECORD, like the other vital-sign add
	 * screens.
	 */
	public void goAddBodyWeightActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity , AddBodyWeightActivity.class);
		it.putExtra("id" , targetId);
		activity.startActivityForResult(it , REQUEST_ADD_RECORD);
	}

	/**
	 * Although it is named as a view, it is started for REQUEST_ADD_RECORD, so the caller receives
	 * a result when it closes.
	 */
	public void goFamilyHistoryActivity(Activity activity ,String targetId) {
		Intent it = new Intent(activity , FamilyHistoryActivity.class);
		it.putExtra("id" , targetId);
		activity.startActivityForResult(it , REQUEST_ADD_RECORD);
	}

	public void goHealthStoreActivity(Activity activity) {
		Intent it = new Intent(activity , HealthStoreActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Opens the second store screen with no extras.
	 */
	public void goHealthStoreActivity2(Activity activity) {
		Intent it = new Intent(activity , HealthStoreActivity2.class);
		activity.startActivity(it);
	}

	/**
	 * The target id is stored under "id", not "targetId".
	 */
	public void goUserCommentActivity(Activity activity , String targetId) {
		Intent it = new Intent(activity , UserCommentActivity.class);
		it.putExtra("id" , targetId);
		activity.startActivity(it);
	}

	public void goOrderListActivity(Activity activity) {
		Intent it = new Intent(activity , OrderListActivity.class);
		activity.startActivity(it);
	}

	public void goAgreementActivity(Activity activity) {
		Intent it = new Intent(activity , AgreementActivity.class);
		activity.startActivity(it);
	}

	public void goNewsDetailsActivity(Activity activity, String id, String title, String url){
		try {
			// TextUtils.isEmpty treats both null and "" as empty. With no URL, the app's own
			// details screen loads the item by id; otherwise NewsPageActivity opens the URL.
			if (TextUtils.isEmpty(url)) {
				Intent it = new Intent(activity, NewsDetailsActivity.class);
				it.putExtra("id", id);
				activity.startActivity(it);
			} else {
				// The web path passes title and url and does not use id.
				NewsPageActivity.jump(activity, title, url);
			}
		} catch (Exception e) {
			// Any exception from either launch is only printed, so the caller gets no signal that
			// navigation failed.
			e.printStackTrace();
		}
	}

	/**
	 * Passes the item id as a String under "fc_id", the same key goEvaluationPayActivity uses.
	 */
	public void goWatchCommentsActivity(Activity activity , String fc_id) {
		Intent it = new Intent(activity , WatchCommentsActivity.class);
		Bundle b = new Bundle();
		b.putString("fc_id" , fc_id);
		it.putExtras(b);
		activity.startActivity(it);
	}

	public void goMobileBindActivity(Activity activity) {
		Intent it = new Intent(activity , MobileBindActivity.class);
		// The binding result returns under REQUEST_BIND.
		activity.startActivityForResult(it , REQUEST_BIND);
	}

	/**
	 * Passes the search mode as an int under "type".
	 */
	public void goFindFriendsActivity(Activity activity , int type) {
		Intent it = new Intent(activity , FindFriendsActivity.class);
		it.putExtra("type" , type);
		activity.startActivity(it);
	}

	public void goQRCodeCardActivity(Activity activity) {
		Intent it = new Intent(activity , QRCodeCardActivity.class);
		activity.startActivity(it);
	}

	public void goQRCaptureActivity(Activity activity) {
		Intent it = new Intent(activity , QRCaptureActivity.class);
		activity.startActivity(it);
	}

	public void goTimedReminderDetailActivity(Activity activity , String id) {
		Intent it = new Intent(activity , TimedReminderDetailActivity.class);
		it.putExtra("id" , id);
		activity.startActivity(it);
	}

	public void goContactActivity(Activity activity) {
		Intent it = new Intent(activity , ContactActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Passes the chat Session to the reminder list via a Bundle under "session".
	 */
	public void goTimedReminderActivity(Activity activity , Session session) {
		Intent it = new Intent(activity , TimedReminderActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("session" , session);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * Stores id with putInt, so the receiver must read it as an int, unlike the String "id" extras
	 * of most launchers here.
	 */
	public void goMedicalExaminationReportNextActivity(Activity activity , int id) {
		Intent it = new Intent(activity , MedicalExaminationReportNextActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * Carries the report object, the owner id as a String, and isSelf as a boolean, so the screen
	 * can tell the user's own report from someone else's.
	 */
	public void goMedicalExaminationReportActivity2(Activity activity , MedicalReport report , String id  , boolean isSelf) {
		Intent it = new Intent(activity , MedicalExaminationReportActivity2.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("report", report);
		bundle.putString("id" , id);
		bundle.putBoolean("isSelf" , isSelf);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	/**
	 * Uses the same custom animation pair as the other overlay-style screens.
	 */
	public void goDoctorSearchActivity4(Activity activity) {
		Intent it = new Intent(activity, DoctorSearchActivity4.class);
		activity.startActivity(it);
		activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in, R.anim.anim_loading_menu_activity_out);
	}

	/**
	 * Passes hi_id and hos_name as Strings. goDoctorSearchActivity6 sends the identical pair to a
	 * different screen.
	 */
	public void goDoctorSearchActivity5(Activity activity ,String hi_id , String hos_name) {
		Intent it = new Intent(activity, DoctorSearchActivity5.class);
		Bundle bundle = new Bundle();
		bundle.putString("hi_id", hi_id);
		bundle.putString("hos_name", hos_name);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	public void goDoctorSearchActivity6(Activity activity ,String hi_id , String hos_name) {
		Intent it = new Intent(activity, DoctorSearchActivity6.class);
		Bundle bundle = new Bundle();
		bundle.putString("hi_id", hi_id);
		bundle.putString("hos_name", hos_name);
		it.putExtras(bundle);
		activity.startActivity(it);
	}

	public void goMyMedicalRecordsActivity2(Activity activity) {
		Intent it = new Intent(activity ,MyMedicalRecordsActivity2.class);
		activity.startActivity(it);
	}

	public void goTransferActivity(Activity activity) {
		Intent it = new Intent(activity ,TransferActivity.class);
		activity.startActivity(it);
	}

	public void goTransferHistoryActivity(Activity activity) {
		Intent it = new Intent(activity ,TransferHistoryActivity.class);
		activity.startActivity(it);
	}

	/**
	 * Passes the Transfer under the short key "t", which TransferHistoryDetailsActivity must read.
	 */
	public void goTransferHistoryDetailsActivity(Activity activity , Transfer t) {
		Intent it = new Intent(activity ,TransferHistoryDetailsActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("t" , t);
		it.putExtras(b);
		activity.startActivity(it);
	}
}
