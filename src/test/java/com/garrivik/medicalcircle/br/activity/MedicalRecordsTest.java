/*
 * Covers the patient's record screens against the test server: MyMedicalRecordsActivity's paged
 * list, MyMedicalRecordsActivity2's tabs, MedicalRecordDetailActivity's comments and reply dialog,
 * and MedicalExaminationReportActivity2's sections. addCase writes records straight into the
 * server's "cases" table, and comments and reports go into "caseComments" and "medicalReports" the
 * same way. The screens are then built and read through the adapters that their lists'
 * HeaderViewListAdapter wraps. To make a request wait, several tests hold the server's monitor
 * with synchronized and then advance the main looper thirty seconds to trigger the timeout toast.
 * login() sets user 10001 before each test; user() switches the logged-in id.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.bean.MedicalReport;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.service.ClientController;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My records (paged, images and files), the record tabs (list by type, add, refresh), a record's
 * comments and replies, and an examination report.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordsTest {

	/**
	 * A fresh rule per test keeps the tables empty apart from what each test adds.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	@Before
	public void login() {
		user("10001");
	}

	/**
	 * commit() writes synchronously, so screens built next read the new id.
	 */
	private static void user(String id) {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("userid", id).commit();
	}

	/**
	 * Every record belongs to user 10001 and is written by 20001; type picks the tab that lists
	 * it, as the tab test shows with types 0, 3 and 2 on tabs 0 to 2.
	 */
	private void addCase(int type, String content, JSONArray files) throws Exception {
		JSONObject row = new JSONObject().put("user_id", "10001").put("writer_id", "20001")
				.put("d_time", "2015-03-02 10:00:00").put("content", content).put("type", type);
		if (files != null) {
			// Attachments go under casefile.files, each with a type, url, name and size.
			row.put("casefile", new JSONObject().put("files", files));
		}
		server.server().add("cases", row);
	}

	/**
	 * The cast lets tests call getView and getItem on the data rows without the header and footer.
	 */
	private static BaseAdapter rows(ListView list) {
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void myRecordsArePagedAndTheirImagesAndFilesOpen() throws Exception {
		// Ten plain records plus the one with files make a page of ten and a second page of one.
		for (int i = 1; i <= 10; i++) {
			addCase(0, "病历" + i, null);
		}
		// One attachment has type 0 and one type 1; the row counts only the type 0 entry as an
		// image.
		addCase(1, "血常规复查", new JSONArray()
				.put(new JSONObject().put("type", 0).put("url", "img/patient.png").put("file_name", "a.png").put("size", 10))
				.put(new JSONObject().put("type", 1).put("url", "upload/r.pdf").put("file_name", "报告.pdf").put("size", 2048)));
		Activity activity = Robolectric.buildActivity(MyMedicalRecordsActivity.class,
				new Intent().putExtra("id", "10001")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		// The first page holds ten rows.
		waitFor(() -> rows(list).getCount() == 10);
		// Opened with the logged-in user's own id, the screen shows the add button and the
		// timeline.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.add_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_line).getVisibility());

		// scrolling to the footer loads page 2
		DoctorSearchHelper.scrollToEnd(list);
		waitFor(() -> rows(list).getCount() == 11);

		View row = rows(list).getView(0, null, list);
		assertEquals("血常规复查", ((TextView) row.findViewById(R.id.textView01)).getText().toString());
		// The label counts one picture out of the two attachments.
		assertEquals("共1张图片", ((TextView) row.findViewById(R.id.textView02)).getText().toString());
		ShadowActivity sa = shadowOf(activity);
		row.findViewById(R.id.imageView01).performClick();
		Intent it = sa.getNextStartedActivity();
		assertEquals(ImageMulPreviewActivity2.class.getName(), it.getComponent().getClassName());
		// The preview receives the image urls as a serializable list, this record's image first.
		assertEquals("img/patient.png", ((ArrayList<?>) it.getSerializableExtra("image_urls")).get(0));
		((LinearLayout) row.findViewById(R.id.file_layout)).getChildAt(0).performClick();
		// The non-image attachment opens the file detail screen with an Attachment.
		it = sa.getNextStartedActivity();
		assertEquals(FileDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("报告.pdf", ((Attachment) it.getSerializableExtra("data")).getName());
		// Position 1 maps to data row 0 because one header view comes first.
		list.performItemClick(row, 1, 1);
		it = sa.getNextStartedActivity();
		assertEquals(MedicalRecordDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("血常规复查", ((MedicalRecord) it.getSerializableExtra("data")).getContent());

		activity.findViewById(R.id.add_button).performClick();
		ShadowActivity.IntentForResult add = sa.getNextStartedActivityForResult();
		// The add screen is started for a result with request code 8.
		assertEquals(8, add.requestCode);
		// The record is added before the result arrives, so the refresh finds it.
		addCase(0, "新病历", null);
		sa.receiveResult(add.intent, Activity.RESULT_OK, null);
		// RESULT_OK reloads from page 1: ten rows again, newest on top.
		waitFor(() -> rows(list).getCount() == 10 && "新病历".equals(((MedicalRecord) rows(list).getItem(0)).getContent()));
	}

	@Test
	public void aPageAnsweredAfterTheTimeoutDoesNotSpoilTheRefreshedList() throws Exception {
		for (int i = 1; i <= 11; i++) {
			addCase(0, "病历" + i, null);
		}
		Activity activity = Robolectric.buildActivity(MyMedicalRecordsActivity.class,
				new Intent().putExtra("id", "10001")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		waitFor(() -> rows(list).getCount() == 10);
		synchronized (server.server()) {
			// page 2 gets no answer within half a minute
			DoctorSearchHelper.scrollToEnd(list);
			// Thirty seconds of looper time times out the pending page-two request.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals("连接超时，请稍后再试", ShadowToast.getTextOfLatestToast());
			// a record added then refreshes the list from page 1
			activity.findViewById(R.id.add_button).performClick();
			// The add result starts a refresh while the page-two request is still blocked.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		}
		final TextView more = (TextView) activity.findViewById(R.id.listview_foot_more);
		// Ten rows, with the footer back at its loading text, show the late page-two answer did
		// not extend the refreshed list.
		waitFor(() -> rows(list).getCount() == 10 && "正在加载…".equals(more.getText().toString()));
	}

	/**
	 * Tab index i holds the fragment tagged "tab" plus i+1, so tab 0 is "tab1"; idling lets the
	 * switched fragment create its view.
	 */
	private static ListView tab(FragmentActivity activity, int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("tab" + (index + 1));
		return (ListView) f.getView().findViewById(R.id.listView);
	}

	@Test
	public void eachTabListsItsRecordsAddsItsTypeAndRefreshes() throws Exception {
		addCase(0, "自述头晕", null);
		addCase(3, "胸部CT", null);
		addCase(2, "体检报告", null);
		// MyMedicalRecordsActivity2 is built with no intent extras; the user comes from "config".
		FragmentActivity activity = Robolectric.buildActivity(MyMedicalRecordsActivity2.class).setup().get();
		ShadowActivity sa = shadowOf(activity);
		String[] contents = { "自述头晕", "胸部CT", "体检报告" };
		int[] types = { 0, 3, 2 };
		ListView list = null;
		Intent it = null;
		for (int i = 0; i < 3; i++) {
			// The last pass leaves list pointing at the third tab, which the refresh check below
			// uses.
			final ListView l = list = tab(activity, i);
			final String content = contents[i];
			waitFor(() -> rows(l).getCount() == 1 && content.equals(((MedicalRecord) rows(l).getItem(0)).getContent()));
			activity.findViewById(R.id.add_button).performClick();
			it = sa.getNextStartedActivityForResult().intent;
			assertEquals(AddMedicalRecordActivity.class.getName(), it.getComponent().getClassName());
			// Each tab hands the add screen its own record type.
			assertEquals(types[i], it.getIntExtra("type", -1));
		}
		// the add screen stores a record of the type it was handed; RESULT_OK refreshes the visible tab
		addCase(it.getIntExtra("type", -1), "复查体检", null);
		// The result intent's contents are not checked; RESULT_OK alone reloads the visible third
		// tab, which then lists two records.
		sa.receiveResult(new Intent(activity, AddMedicalRecordActivity.class), Activity.RESULT_OK, null);
		final ListView l = list;
		waitFor(() -> rows(l).getCount() == 2);

		// the self-check tab adds nothing
		tab(activity, 3);
		// Clearing the queue makes the null check below see only what this click starts.
		sa.clearNextStartedActivities();
		activity.findViewById(R.id.add_button).performClick();
		assertNull(sa.getNextStartedActivity());
	}

	@Test
	public void tabsAndListShowTheFailures() throws Exception {
		// An unknown user makes the first tab's load and the third tab's load both fail.
		user("99999");
		FragmentActivity activity = Robolectric.buildActivity(MyMedicalRecordsActivity2.class).setup().get();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Resetting toasts makes the next wait need a new toast from the third tab.
		ShadowToast.reset();
		tab(activity, 2);
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));

		// With no active network the list screen refuses to load without asking the server.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity records = Robolectric.buildActivity(MyMedicalRecordsActivity.class,
				new Intent().putExtra("id", "10001")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The no-connection toast shows, and the footer switches to its refresh prompt.
		assertEquals(records.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(records.getString(R.string.rerefresh),
				((TextView) records.findViewById(R.id.listview_foot_more)).getText().toString());
	}

	@Test
	public void timedOutPageIsToldAndItsLateReplyDropped() throws Exception {
		addCase(2, "体检报告", null);
		ListView list;
		synchronized (server.server()) { // the server answers nothing until the block ends
			FragmentActivity activity = Robolectric.buildActivity(MyMedicalRecordsActivity2.class).setup().get();
			// The third tab's load waits at the blocked server.
			list = tab(activity, 2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(activity.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
			activity.findViewById(R.id.add_button).performClick();
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			Thread.sleep(1500); // the refresh's request waits at the server too
		}
		Thread.sleep(1000); // both replies are in before the screen handles either
		waitFor(() -> rows(list).getCount() > 0);
		// Exactly one row shows the refreshed list was not doubled by the timed-out page's reply.
		assertEquals(1, rows(list).getCount());
	}

	/** Opens the examination tab's record, which has two comments, as the app does. */
	private ListView openRecordWithTwoComments() throws Exception {
		// Type 2 places the record on the third tab, the one the helper opens.
		addCase(2, "体检报告", null);
		String caseId = server.server().table("cases").get(0).getString("id");
		// The first comment holds a bracketed face token; the second is from another writer and
		// dated later.
		server.server().add("caseComments", new JSONObject().put("case_id", caseId).put("writer_id", "20001")
				.put("d_time", "2015-03-02 11:00:00").put("content", "按时服药[表情1]"));
		server.server().add("caseComments", new JSONObject().put("case_id", caseId).put("writer_id", "20002")
				.put("d_time", "2015-03-03 09:00:00").put("content", "注意休息"));
		FragmentActivity tabs = Robolectric.buildActivity(MyMedicalRecordsActivity2.class).setup().get();
		final ListView records = tab(tabs, 2);
		waitFor(() -> rows(records).getCount() == 1);
		// Clicking the record starts the detail screen for a result; its intent is reused to build
		// it.
		records.performItemClick(rows(records).getView(0, null, records), 1, 1);
		Intent it = shadowOf(tabs).getNextStartedActivityForResult().intent;
		final ListView list = (ListView) Robolectric.buildActivity(MedicalRecordDetailActivity.class, it).setup().get()
				.findViewById(R.id.listView);
		// Both comments are loaded before the list is returned.
		waitFor(() -> rows(list).getCount() == 2);
		return list;
	}

	/**
	 * Joins the writer's name and the comment text with "|" so one string checks both.
	 */
	private static String comment(ListView list, int index) {
		View row = rows(list).getView(index, null, list);
		return ((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.comment)).getText();
	}

	/**
	 * Clicks the reply area of row 0, the newest comment; the dialog's input is prefilled with a
	 * reply prefix naming that writer.
	 */
	private static Dialog reply(ListView list, String text) {
		rows(list).getView(0, null, list).findViewById(R.id.pl_info).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText input = (EditText) d.findViewById(R.id.dialog_input);
		assertEquals("回复王芳：", input.getText().toString());
		input.setText(text);
		// The positive button submits; the caller checks whether the dialog closed.
		d.findViewById(R.id.dialog_positive).performClick();
		return d;
	}

	@Test
	public void recordShowsItselfAndBothComments() throws Exception {
		ListView list = openRecordWithTwoComments();
		// Position 0 of the full adapter is the header, which shows the record itself.
		View head = list.getAdapter().getView(0, null, list);
		assertEquals("体检报告", ((TextView) head.findViewById(R.id.textView01)).getText().toString());
		// textView03 shows a two-digit part of the record's d_time.
		assertEquals("02", ((TextView) head.findViewById(R.id.textView03)).getText().toString());
		// Comments are listed newest first.
		assertEquals("王芳|注意休息", comment(list, 0));
		assertEquals("李明华|按时服药[表情1]", comment(list, 1));
		View row = rows(list).getView(1, null, list);
		assertEquals("2015-03-02 11:00:00", ((TextView) row.findViewById(R.id.time)).getText().toString());
		CharSequence body = ((TextView) row.findViewById(R.id.comment)).getText();
		// The face token is drawn as one ImageSpan while the text keeps the token.
		assertEquals(1, ((Spanned) body).getSpans(0, body.length(), ImageSpan.class).length);
		// The avatar opens the writer's profile with a Contact carrying the writer's id.
		row.findViewById(R.id.img).performClick();
		Intent it = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("20001", ((Contact) it.getSerializableExtra("contact")).getId());
	}

	@Test
	public void replyIsStoredAndShows() throws Exception {
		final ListView list = openRecordWithTwoComments();
		Dialog d = reply(list, "回复王芳：好的，谢谢医生");
		// A stored reply closes the dialog.
		assertFalse(d.isShowing());
		waitFor(() -> rows(list).getCount() == 3);
		// The new comment heads the list under user 10001's name.
		assertEquals("张晓明|回复王芳：好的，谢谢医生", comment(list, 0));
		// The stored comment comes third, written by user 10001 on the record's case id.
		JSONObject stored = server.server().table("caseComments").get(2);
		assertEquals("10001", stored.getString("writer_id"));
		assertEquals(server.server().table("cases").get(0).getString("id"), stored.getString("case_id"));
	}

	@Test
	public void emptyReplyIsRefused() throws Exception {
		ListView list = openRecordWithTwoComments();
		Dialog d = reply(list, "");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// An empty reply leaves the dialog open and stores nothing.
		assertTrue(d.isShowing());
		assertEquals(2, server.server().table("caseComments").size());
	}

	@Test
	public void reportShowsEachSectionOpensClosesAndCopiesARow() throws Exception {
		Activity home = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The controller starts the report screen; the intent it started is reused to build it, so
		// the screen gets the same extras.
		ClientController.getController(home).goMedicalExaminationReportActivity2(home, new MedicalReport(), "TJ201503020001", true);
		final Activity report = Robolectric.buildActivity(MedicalExaminationReportActivity2.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		final ViewGroup layout = (ViewGroup) report.findViewById(R.id.layout);
		// Sections are added after the server answers: two for this report.
		waitFor(() -> layout.getChildCount() == 2);
		assertEquals(View.GONE, report.findViewById(R.id.loadView).getVisibility());
		assertEquals("一般检查", ((TextView) layout.getChildAt(0).findViewById(R.id.textView01)).getText().toString());
		View section = layout.getChildAt(1);
		assertEquals("生化检查", ((TextView) section.findViewById(R.id.textView01)).getText().toString());
		ViewGroup body = (ViewGroup) section.findViewById(R.id.linearLayout01);
		// A section starts collapsed; clicking its header toggles the body.
		assertEquals(View.GONE, body.getVisibility());
		section.findViewById(R.id.layout01).performClick();
		assertEquals(View.VISIBLE, body.getVisibility());
		// The body holds three children, and the last one shows the section's summary.
		assertEquals(3, body.getChildCount());
		View row = body.getChildAt(0);
		// The value 6.5, against a reference range of 3.9-6.1, is shown with an upward arrow.
		assertEquals("6.5↑", ((TextView) row.findViewById(R.id.textView02)).getText().toString());
		assertEquals("参考值：3.9-6.1", ((TextView) row.findViewById(R.id.textView03)).getText().toString());
		assertEquals("空腹血糖偏高，建议复查", ((TextView) body.getChildAt(2).findViewById(R.id.textView01)).getText().toString());
		section.findViewById(R.id.layout01).performClick();
		assertEquals(View.GONE, body.getVisibility());

		// Clicking a result row opens a list dialog, and its first item copies the row.
		row.performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		items.performItemClick(items.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager cm = (ClipboardManager) report.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy is the item's name, two spaces and the value, without the arrow.
		assertEquals("空腹血糖  6.5", cm.getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// No report has id "TJ0", so the screen toasts the server's refusal and the footer shows
		// the failure.
		final Activity missing = Robolectric.buildActivity(MedicalExaminationReportActivity2.class,
				new Intent().putExtra("id", "TJ0")).setup().get();
		waitFor(() -> "报告不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加载失败", ((TextView) missing.findViewById(R.id.listview_foot_more)).getText().toString());
	}

	@Test
	public void reportItemOfAnotherTypeShowsAsText() throws Exception {
		// One section with a single item of type 4, a type the other report's rows do not use.
		server.server().add("medicalReports", new JSONObject().put("user_id", "10001").put("ck_ichid", "TJ2").put("sections",
				new JSONArray().put(new JSONObject().put("name", "骨科检查").put("summary", "").put("list", new JSONArray()
						.put(new JSONObject().put("type", 4).put("name", "骨密度").put("result", "正常"))))));
		Activity report = Robolectric.buildActivity(MedicalExaminationReportActivity2.class,
				new Intent().putExtra("id", "TJ2")).setup().get();
		final ViewGroup layout = (ViewGroup) report.findViewById(R.id.layout);
		waitFor(() -> layout.getChildCount() == 1);
		View row = ((ViewGroup) layout.getChildAt(0).findViewById(R.id.linearLayout01)).getChildAt(0);
		// Such an item shows its name in textView01 as a plain text row.
		assertEquals("骨密度", ((TextView) row.findViewById(R.id.textView01)).getText().toString());
	}
}
