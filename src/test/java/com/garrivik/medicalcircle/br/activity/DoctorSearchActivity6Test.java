/*
 * Tests DoctorSearchActivity6, which shows one hospital in a FragmentTabHost with its doctors in
 * tab 0 and its news in tab 1. list() and footer() search inside realtabcontent, so they read
 * whichever tab is shown, and switching tabs changes the views they return. As on the single-list
 * screen, an empty footer text marks a finished load and the rerefresh text a failed one. The
 * doctors tab pages ten at a time and reloads from the first page on refresh.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.medicalcircle.br.activity.DoctorSearchHelper.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.widget.PullToRefreshListview;

@RunWith(RobolectricTestRunner.class)
public class DoctorSearchActivity6Test {

	@Rule
	public ServerRule server = new ServerRule();

	private DoctorSearchActivity6 activity;

	private void open(String hi_id) {
		Intent intent = new Intent().putExtra("hi_id", hi_id).putExtra("hos_name", "市第一人民医院");
		activity = Robolectric.buildActivity(DoctorSearchActivity6.class, intent).setup().get();
	}

	/** The list of the tab shown. */
	private ListView list() {
		return (ListView) activity.findViewById(R.id.realtabcontent).findViewById(R.id.listView);
	}

	private String footer() {
		return ((TextView) activity.findViewById(R.id.realtabcontent).findViewById(R.id.listview_foot_more)).getText().toString();
	}

	@Test
	public void showsTheHospitalsDoctorsAndItsNewsInTwoTabs() throws Exception {
		open("1");
		assertEquals("市第一人民医院", ((TextView) activity.findViewById(R.id.title_textView)).getText().toString());
		// Hospital 1 already holds two doctors on the server before any are added.
		waitFor(() -> names(list()).size() == 2 && footer().isEmpty());
		assertEquals(Arrays.asList("李明华", "王芳"), names(list()));

		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// News rows have no tv_name, so rows() reads tv_title and tv_time instead of using
		// names().
		waitFor(() -> rows(list(), R.id.tv_title).size() == 2 && footer().isEmpty());
		assertEquals(Arrays.asList("我院举办社区义诊活动", "心血管内科开设高血压专病门诊"), rows(list(), R.id.tv_title));
		assertEquals("2015-03-20 09:00:00", rows(list(), R.id.tv_time).get(0));
	}

	@Test
	public void theDoctorsTabPagesRefreshesAndOpensADoctor() throws Exception {
		// Eleven added doctors plus the two already there give 13 rows: ten on the first page and
		// three after scrolling.
		addDoctors(server.server(), "1", 11);
		open("1");
		waitFor(() -> names(list()).size() == 10);
		scrollToEnd(list());
		waitFor(() -> names(list()).size() == 13 && footer().isEmpty());
		assertEquals("医生11", names(list()).get(12));

		((PullToRefreshListview) list()).clickRefresh();
		waitFor(() -> names(list()).size() == 10);

		// Position 1 opens 20001, the first data row, because the header takes position 0.
		list().performItemClick(null, 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20001", ((Contact) detail.getSerializableExtra("contact")).getId());
	}

	@Test
	public void aHospitalWithoutNewsShowsTheEmptyView() throws Exception {
		// Hospital 3 has no news, so tab 1 ends with an empty footer and the empty view showing
		// the ds_no_dynamics text.
		server.server().add("hospitals", new JSONObject().put("id", "3").put("name", "新华医院"));
		open("3");
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitFor(() -> footer().isEmpty()
				&& activity.findViewById(R.id.realtabcontent).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.ds_no_dynamics),
				((TextView) activity.findViewById(R.id.realtabcontent).findViewById(R.id.empty)).getText().toString());
	}

	@Test
	public void anUnknownHospitalShowsTheServersMessage() throws Exception {
		open("9");
		// The first tab's load for the unknown hospital fails, leaving the retry footer and the
		// server's message as the toast.
		waitFor(() -> footer().equals(activity.getString(R.string.rerefresh)));
		assertEquals("医院不存在", ShadowToast.getTextOfLatestToast());
	}
}
