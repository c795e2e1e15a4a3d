package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.medicalcircle.br.activity.DoctorSearchHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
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
	private PopupWindow tap(int position) throws Exception {
		until(() -> true);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static ListView professions(PopupWindow popup) {
		return (ListView) popup.getContentView().findViewById(R.id.pop_listView);
	}

	@Test
	public void picksADepartmentAndSeesItsProfessions() throws Exception {
		open();
		until(() -> names(list).size() == 14);
		assertEquals(Arrays.asList("内科", "外科", "妇产科"), names(list).subList(0, 3));

		PopupWindow first = tap(2);
		assertTrue(first.isShowing());
		assertEquals(Arrays.asList("普外科", "骨科", "神经外科", "心胸外科", "泌尿外科"), names(professions(first)));

		PopupWindow second = tap(3);
		assertFalse(first.isShowing());
		assertEquals(Arrays.asList("妇科", "产科"), names(professions(second)));
	}

	@Test
	public void offlineTheListSaysSo() throws Exception {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		until(() -> true);
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(names(list).isEmpty());
	}
}
