/*
 * Opens three detail screens under Robolectric. HealthNewsDetailsActivity and UseDrugsDetails load
 * by id from the ServerRule server, while TransferHistoryDetailsActivity only shows a Transfer
 * passed in its intent. Loads are awaited with waitFor on the text shown. A failure shows as a
 * toast for the article and as footer text for the prescription. Building a screen while holding
 * the server's monitor keeps its reply from coming, and idling the main looper 30 seconds then
 * brings the timeout message.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Drugs;
import com.garrivik.bean.Transfer;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A news article, a prescription and a transfer record, each shown in full. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

	/**
	 * A fresh server for each test. Ids 1 are expected to exist already, 7 is added by one test,
	 * and 99 is never present.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Title and time come from the intent, so only the body and the image depend on the server.
	 */
	private static Activity news(int id) {
		return Robolectric.buildActivity(HealthNewsDetailsActivity.class, new Intent().putExtra("id", id)
				.putExtra("title", "春季流感预防小贴士").putExtra("time", "2015-03-02 09:00:00")).setup().get();
	}

	@Test
	public void newsArticleShowsBodyTitleTimeAndImage() throws Exception {
		final Activity activity = news(1);
		waitFor(() -> text(activity, R.id.content).startsWith("春季气温变化大"));
		assertEquals("春季流感预防小贴士", text(activity, R.id.title));
		assertEquals("2015-03-02 09:00:00", text(activity, R.id.time));
		final ImageView image = (ImageView) activity.findViewById(R.id.image);
		// The image arrives apart from the text, so it is polled on its own. A RoundedDrawable
		// shows it went through the rounded displayer.
		waitFor(() -> image.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
	}

	@Test
	public void missingNewsArticleShowsTheFailure() throws Exception {
		// An id missing from the server leaves the body empty and shows the failure toast.
		Activity activity = news(99);
		waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(activity, R.id.content));
	}

	@Test
	public void newsArticleUnansweredForHalfAMinuteSaysSo() throws Exception {
		// The activity is built inside the lock, so its request can get no answer before the
		// looper has idled 30 seconds.
		synchronized (server.server()) {
			news(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		}
		assertEquals("连接超时，请稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void prescriptionListsItsDrugsAndDosages() throws Exception {
		final Activity activity = Robolectric.buildActivity(UseDrugsDetails.class, new Intent().putExtra("id", "1")).setup().get();
		waitFor(() -> "感冒处方".equals(text(activity, R.id.details_name)));
		// The list is wrapped in a HeaderViewListAdapter, so the drugs are read from the wrapped
		// adapter: two of them.
		ListAdapter rows = ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
		assertEquals(2, rows.getCount());
		// getView with no convertView or parent builds row 1, the second drug, without depending
		// on what is laid out.
		View row = rows.getView(1, null, null);
		assertEquals("维C银翘片", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("每日3次，每次2片", ((TextView) row.findViewById(R.id.dosage)).getText().toString());
		assertEquals("复方氨酚烷胺片", ((Drugs) rows.getItem(0)).getName());
		// The loading view is hidden once the drugs are in.
		assertEquals(View.GONE, activity.findViewById(R.id.loadView).getVisibility());
		// The cancel button finishes the screen.
		activity.findViewById(R.id.btn_drugs_canle).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyPrescriptionSaysNoData() throws Exception {
		// An empty precom_name array gives a prescription with no drugs.
		server.server().add("prescriptions", new JSONObject().put("id", 7).put("name", "空处方").put("precom_name", new JSONArray()));
		final Activity activity = Robolectric.buildActivity(UseDrugsDetails.class, new Intent().putExtra("id", "7")).setup().get();
		waitFor(() -> "没有数据".equals(text(activity, R.id.listview_foot_more)));
		// In every case the footer spinner hides once the footer shows a final message.
		assertEquals(View.GONE, activity.findViewById(R.id.listview_foot_progress).getVisibility());
	}

	@Test
	public void prescriptionThatFailsToLoadSaysSoInPlaceOfTheSpinner() throws Exception {
		// Id 99 is not on the server, so the footer takes the failure text.
		final Activity missing = Robolectric.buildActivity(UseDrugsDetails.class, new Intent().putExtra("id", "99")).setup().get();
		waitFor(() -> "无法连接服务器".equals(text(missing, R.id.listview_foot_more)));
		assertEquals(View.GONE, missing.findViewById(R.id.listview_foot_progress).getVisibility());
		synchronized (server.server()) {
			Activity silent = Robolectric.buildActivity(UseDrugsDetails.class, new Intent().putExtra("id", "1")).setup().get();
			// half a minute without an answer, the spinner's frames not drawn meanwhile
			ShadowChoreographer.setPaused(true);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			// Read inside the lock: the timeout text must appear with no reply from the server.
			assertEquals("连接超时，请稍后再试", text(silent, R.id.listview_foot_more));
			assertEquals(View.GONE, silent.findViewById(R.id.listview_foot_progress).getVisibility());
		}
	}

	@Test
	public void transferRecordShowsItsDetailsAndOpensTheUser() {
		Transfer t = new Transfer();
		t.setUser_id("20001");
		t.setName("李明华");
		t.setContent("转诊至心血管内科");
		t.setEnd_time("2015-03-05 10:00:00");
		t.setImg("");
		// The Transfer goes in as the t extra. Nothing is fetched, so the fields are checked
		// without waiting.
		Activity activity = Robolectric.buildActivity(TransferHistoryDetailsActivity.class, new Intent().putExtra("t", t)).setup().get();
		assertEquals("李明华", text(activity, R.id.tv_name));
		assertEquals("转诊至心血管内科", text(activity, R.id.tv_content));
		assertEquals("2015-03-05 10:00:00", text(activity, R.id.tv_time));
		assertEquals(View.GONE, activity.findViewById(R.id.loadView).getVisibility());
		// Tapping layout01 opens the user page with a Contact that carries the transfer's user id.
		activity.findViewById(R.id.layout01).performClick();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("20001", ((Contact) it.getSerializableExtra("contact")).getId());

		// Without the t extra the screen puts 加载失败 in the footer and hides the detail layout.
		activity = Robolectric.buildActivity(TransferHistoryDetailsActivity.class).setup().get();
		assertEquals("加载失败", text(activity, R.id.listview_foot_more));
		assertEquals(View.GONE, activity.findViewById(R.id.layout).getVisibility());
	}
}
