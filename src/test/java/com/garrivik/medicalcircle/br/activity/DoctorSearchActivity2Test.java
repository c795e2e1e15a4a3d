/*
 * Tests DoctorSearchActivity2 under Robolectric: its paged doctor list, the title and department
 * pickers shown as popup windows, and its handling of a slow server. The DoctorSearchHelper
 * functions names and rows read the visible entries. shows waits until the names match and the
 * footer no longer reads loading, so a result is never checked while a request is pending. pick
 * taps a picker entry by its text in the latest popup.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.medicalcircle.br.activity.DoctorSearchHelper.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class DoctorSearchActivity2Test {

	/**
	 * A fresh server for each test. Four doctors are expected on it already, and addDoctors adds
	 * more.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private DoctorSearchActivity2 activity;
	private ListView list;

	private void open(final int rows) throws Exception {
		activity = Robolectric.buildActivity(DoctorSearchActivity2.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listView);
		// Waits until the first page is shown, with as many names as the test expects.
		waitFor(() -> names(list).size() == rows);
	}

	private String footer() {
		return ((TextView) activity.findViewById(R.id.listview_foot_more)).getText().toString();
	}

	/**
	 * Pickers open as PopupWindows, so the latest one is taken from the application's shadow.
	 */
	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens a picker and taps its entry named item in the list of the given id. */
	private void pick(int button, int listId, String item) throws Exception {
		// A button of 0 skips the click, for a sub-list already open in the same popup.
		if (button != 0) {
			activity.findViewById(button).performClick();
		}
		PopupWindow popup = latestPopup();
		ListView pop = (ListView) popup.getContentView().findViewById(listId);
		// The position is found from the entry's text. An item that is not listed gives -1.
		pop.performItemClick(null, rows(pop, R.id.tv_name).indexOf(item), 0);
	}

	private void shows(final String... doctors) throws Exception {
		// Both checks are needed: the names can still match the earlier list while a new request
		// is loading.
		waitFor(() -> names(list).equals(Arrays.asList(doctors)) && !footer().equals(activity.getString(R.string.loading)));
	}

	@Test
	public void opensUnfilteredAndLoadsTheNextPageAtTheFooter() throws Exception {
		// Eight more doctors make twelve, more than one page of ten.
		addDoctors(server.server(), "1", 8);
		open(10);
		assertEquals(Arrays.asList("李明华", "王芳", "陈建国", "刘静", "医生1"), names(list).subList(0, 5));
		// A full page leaves the footer on loading, since more rows may follow.
		assertEquals(activity.getString(R.string.loading), footer());

		scrollToEnd(list);
		// After a second page of two rows, the footer is cleared.
		waitFor(() -> footer().isEmpty());
		assertEquals(12, names(list).size());
		// Index 11 is the last doctor added.
		assertEquals("医生8", names(list).get(11));
	}

	@Test
	public void searchesByTitleDepartmentAndProfession() throws Exception {
		open(4);
		// 主任医师 matches two of the four doctors.
		pick(R.id.rev_lay_zc, R.id.pop_listView_zc, "主任医师");
		shows("李明华", "刘静");

		pick(R.id.rev_lay_ks, R.id.pop_listView, "内科");
		ListView next = (ListView) latestPopup().getContentView()
				.findViewById(R.id.pop_listView_next);
		// Choosing 内科 opens a second list of its sub-departments, headed by 所有.
		assertEquals(Arrays.asList("所有", "心血管内科", "呼吸内科", "消化内科", "神经内科", "内分泌科", "肾内科"),
				rows(next, R.id.tv_name));
		// Button 0 is used because the sub-list is already showing in the popup.
		pick(0, R.id.pop_listView_next, "心血管内科");
		shows("李明华");
		pick(R.id.rev_lay_zc, R.id.pop_listView_zc, "副主任医师");
		// This title and department together match nobody, and the footer reports no_search_ys.
		shows();
		assertEquals(activity.getString(R.string.no_search_ys), footer());
	}

	@Test
	public void departmentBranches() throws Exception {
		open(4);
		// one profession: the department alone
		pick(R.id.rev_lay_ks, R.id.pop_listView, "眼科");
		// 眼科 matches none of the four doctors.
		shows();
		// none ("全科"): every doctor
		pick(R.id.rev_lay_ks, R.id.pop_listView, "全科");
		shows("李明华", "王芳", "陈建国", "刘静");
		// a sub-list's "所有" drops every filter, the title too
		pick(R.id.rev_lay_zc, R.id.pop_listView_zc, "主治医师");
		shows("陈建国");
		pick(R.id.rev_lay_ks, R.id.pop_listView, "外科");
		pick(0, R.id.pop_listView_next, "所有");
		shows("李明华", "王芳", "陈建国", "刘静");
	}

	@Test
	public void aReplyAfterTheTimeoutAddsNothingToTheNextSearch() throws Exception {
		addDoctors(server.server(), "1", 8);
		synchronized (server.server()) { // the server answers nothing while its lock is held
			activity = Robolectric.buildActivity(DoctorSearchActivity2.class).setup().get();
			list = (ListView) activity.findViewById(R.id.listView);
			// With replies held back, 30 seconds on the looper time out the first page.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(activity.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
			assertEquals(activity.getString(R.string.rerefresh), footer());
			// the first request still waits for its reply when "所有" starts the next
			pick(R.id.rev_lay_zc, R.id.pop_listView_zc, "所有");
			// Sleeps in real time so the second request also reaches the server and waits on the
			// lock.
			Thread.sleep(1500);
		}
		// Once the lock is released both replies come, but only ten rows may show.
		waitFor(() -> names(list).size() == 10);
		// Gives a late reply time to arrive, and idle then runs anything it posted. The count must
		// still be 10.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, names(list).size());
		// Ten of twelve doctors shown leaves the footer on loading.
		assertEquals(activity.getString(R.string.loading), footer());
	}

	@Test
	public void tappingADoctorOpensItsDetailsAndSearchGetsTheRows() throws Exception {
		open(4);
		// Position 3 is the fourth doctor, whose id is expected to be 20003.
		list.performItemClick(null, 3, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20003", ((Contact) detail.getSerializableExtra("contact")).getId());

		activity.findViewById(R.id.search_button).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(DoctorSearchActivity3.class.getName(), search.getComponent().getClassName());
		// The search screen receives the four loaded doctors as its list extra.
		assertEquals(4, ((List<?>) search.getSerializableExtra("list")).size());
	}
}
