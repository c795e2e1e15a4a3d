/*
 * Tests DoctorSearchActivity5, which lists one hospital's doctors from the hi_id and hos_name
 * extras and shows the name as its title. The list loads ten rows a page, and scrolling to the end
 * asks for the next page. An empty footer text marks a finished load and the rerefresh text a
 * failed one, so the waits check both rows and footer. The cases are paging, a late reply after a
 * timeout, a hospital with no doctors and an unknown hospital id.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.medicalcircle.br.activity.DoctorSearchHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.widget.PullToRefreshListview;

@RunWith(RobolectricTestRunner.class)
public class DoctorSearchActivity5Test {

	@Rule
	public ServerRule server = new ServerRule();

	private DoctorSearchActivity5 activity;
	private ListView list;

	private void open(String hi_id, String hos_name) {
		Intent intent = new Intent().putExtra("hi_id", hi_id).putExtra("hos_name", hos_name);
		activity = Robolectric.buildActivity(DoctorSearchActivity5.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.listView);
	}

	private String footer() {
		return ((TextView) activity.findViewById(R.id.listview_foot_more)).getText().toString();
	}

	@Test
	public void listsTheHospitalsDoctorsPageByPage() throws Exception {
		// Eleven added doctors plus the two the server already holds for hospital 1 make 13 rows:
		// a first page of 10, then a second page of 3.
		addDoctors(server.server(), "1", 11);
		open("1", "市第一人民医院");
		assertEquals("市第一人民医院", ((TextView) activity.findViewById(R.id.title_textView)).getText().toString());
		// Checking the footer as well ensures the first page has finished loading, not just that
		// rows have started to arrive.
		waitFor(() -> names(list).size() == 10 && footer().isEmpty());
		assertEquals(Arrays.asList("李明华", "王芳", "医生1"), names(list).subList(0, 3));

		scrollToEnd(list);
		waitFor(() -> names(list).size() == 13 && footer().isEmpty());
		assertEquals("医生11", names(list).get(12));

		// Position 2 opens 20002 rather than 311, which is the id addDoctors gives the third row,
		// so list positions here count the header row that names() leaves out.
		list.performItemClick(null, 2, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20002", ((Contact) detail.getSerializableExtra("contact")).getId());
	}

	@Test
	public void aReplyAfterTheTimeoutAddsNothingToTheRefresh() throws Exception {
		addDoctors(server.server(), "1", 11);
		// The held lock stalls the first request past the 30-second timeout, after which the
		// footer offers a retry.
		synchronized (server.server()) { // the server answers nothing while its lock is held
			open("1", "市第一人民医院");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(activity.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
			assertEquals(activity.getString(R.string.rerefresh), footer());
			// the first request still waits for its reply when the refresh starts the next
			((PullToRefreshListview) list).clickRefresh();
			// The lock is kept a moment longer after the refresh starts, so both requests are
			// pending when it is released.
			Thread.sleep(1500);
		}
		waitFor(() -> names(list).size() == 10 && footer().isEmpty());
		// After the page is in, the extra wait and idle give the stalled first reply time to land;
		// exactly ten rows must remain, so the late reply was not appended.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("李明华", "王芳", "医生1"), names(list).subList(0, 3));
		assertEquals(10, names(list).size());
	}

	@Test
	public void aHospitalWithoutDoctorsShowsTheEmptyView() throws Exception {
		// Hospital 3 exists but has no doctors, so the load succeeds with zero rows and the empty
		// view shows.
		server.server().add("hospitals", new JSONObject().put("id", "3").put("name", "新华医院"));
		open("3", "新华医院");
		final View empty = activity.findViewById(R.id.empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, names(list).size());
	}

	@Test
	public void anUnknownHospitalShowsTheServersMessage() throws Exception {
		// Hospital id 9 is not on the server; the toast carries the server's own message and the
		// footer offers a retry.
		open("9", "");
		waitFor(() -> footer().equals(activity.getString(R.string.rerefresh)));
		assertEquals("医院不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(names(list).isEmpty());
	}
}
