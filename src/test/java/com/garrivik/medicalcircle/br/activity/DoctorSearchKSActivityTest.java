/*
 * Tests DoctorSearchKSActivity, a department list whose rows open a PopupWindow listing that
 * department's professions. tap() idles the looper so the list has laid out, then clicks the
 * on-screen child for the position. It returns the latest popup window recorded by the Robolectric
 * application shadow. The other cases check the timeout and offline toasts from the department
 * load.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.medicalcircle.br.activity.DoctorSearchHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class DoctorSearchKSActivityTest {

	@Rule
	public ServerRule server = new ServerRule();

	private DoctorSearchKSActivity activity;
	private ListView list;

	private void open() {
		activity = Robolectric.buildActivity(DoctorSearchKSActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.ks_listView);
	}

	/** Taps the department at the list position and returns the popup of its professions. */
	private PopupWindow tap(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition; for example, position 9 with row 8 first visible is child 1.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static ListView professions(PopupWindow popup) {
		return (ListView) popup.getContentView().findViewById(R.id.pop_listView);
	}

	@Test
	@Config(qualifiers = "h320dp") // a short screen: fewer rows than the list scrolls past
	public void picksADepartmentAndSeesItsProfessions() throws Exception {
		open();
		// All 14 departments count once loaded, because names() reads through the adapter and so
		// includes rows off the short screen.
		waitFor(() -> names(list).size() == 14);
		assertEquals(Arrays.asList("内科", "外科", "妇产科"), names(list).subList(0, 3));

		// scrolled down first, so the rows tapped are not the list's first children
		list.setSelection(8);
		PopupWindow first = tap(9);
		assertTrue(first.isShowing());
		assertEquals(Arrays.asList("中医内科", "针灸推拿科"), names(professions(first)));

		// Tapping a second department closes the first popup before the new one shows.
		PopupWindow second = tap(10);
		assertFalse(first.isShowing());
		assertEquals(Arrays.asList("肿瘤内科", "放疗科"), names(professions(second)));
	}

	@Test
	public void aSlowServerEndsInTheTimeoutToast() throws Exception {
		synchronized (server.server()) { // the server answers nothing while its lock is held
			open();
			// Thirty seconds on the looper clock pass the screen's timeout while the lock keeps
			// the server silent.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(activity.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void offlineTheListSaysSo() throws Exception {
		// The network is cleared before open(), so the very first load finds no connection and the
		// list stays empty.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(names(list).isEmpty());
	}
}
