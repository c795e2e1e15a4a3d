/*
 * Tests the search screen DoctorSearchActivity3 as it is reached from DoctorSearchActivity2.
 * open() builds the earlier screen and waits for its four rows. It then clicks that screen's
 * search button and starts the third screen with the Intent the click produced, so every test
 * filters the rows the earlier screen loaded. type() sets the edit text and drains the main
 * looper, so the filter has run before the list is read. Typed text filters the loaded rows
 * locally, while the ok button sends the query to the rule's server. The timeout and offline cases
 * read the toast the screen shows.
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
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class DoctorSearchActivity3Test {

	@Rule
	public ServerRule server = new ServerRule();

	private DoctorSearchActivity3 activity;
	private ListView list;
	private EditText edit;

	/** Opens the search as DoctorSearchActivity2's search button does, over the rows it loaded. */
	private void open() throws Exception {
		final DoctorSearchActivity2 search2 = Robolectric.buildActivity(DoctorSearchActivity2.class).setup().get();
		final ListView list2 = (ListView) search2.findViewById(R.id.listView);
		// Clicking before all four rows are in would start the next screen over fewer rows than
		// the filter assertions expect.
		waitFor(() -> names(list2).size() == 4);
		search2.findViewById(R.id.search_button).performClick();
		Intent intent = shadowOf(search2).getNextStartedActivity();
		// setup() runs create, start and resume, so the views looked up below already exist.
		activity = Robolectric.buildActivity(DoctorSearchActivity3.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.search_listView);
		edit = (EditText) activity.findViewById(R.id.search_edit);
	}

	private void type(String text) throws Exception {
		edit.setText(text);
		// Idling the main looper lets work posted by the text change run; without it the list may
		// still show the previous filter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String okText() {
		return ((Button) activity.findViewById(R.id.search_ok_button)).getText().toString();
	}

	@Test
	public void typingFiltersTheLoadedRowsAndSearchAsksTheServer() throws Exception {
		open();
		type("王");
		assertEquals(Arrays.asList("王芳"), names(list));
		assertEquals(1, list.getCount());
		// With text in the edit the ok button reads as search; once the edit is cleared it reads
		// as cancel, as the next test checks.
		assertEquals(activity.getString(R.string.search), okText());

		// the loaded rows hold no profession; the server searches it
		type("骨科");
		// No local row matches, yet the server finds one doctor, which shows that the ok click
		// queries the server rather than reusing the filter.
		assertEquals(0, list.getCount());
		activity.findViewById(R.id.search_ok_button).performClick();
		waitFor(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("陈建国"), names(list));

		// Position 0 is the only server result; its Contact travels as the serializable extra
		// under the key contact.
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20003", ((Contact) detail.getSerializableExtra("contact")).getId());
	}

	@Test
	public void anEmptyQueryIsRefused() throws Exception {
		open();
		type("李");
		assertEquals(1, list.getCount());
		activity.findViewById(R.id.search_cancel_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel clears both the edit and the filtered rows.
		assertEquals("", edit.getText().toString());
		assertEquals(0, list.getCount());
		assertEquals(activity.getString(R.string.cancel), okText());

		// Whitespace alone counts as empty, so the ok button finishes the screen instead of
		// querying.
		type("   ");
		activity.findViewById(R.id.search_ok_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(0, list.getCount());
	}

	@Test
	public void theFilterMatchesHospitalTitleAndMobile() throws Exception {
		open();
		type("仁和医院");
		assertEquals(Arrays.asList("陈建国", "刘静"), names(list));
		type("副主任");
		assertEquals(Arrays.asList("王芳"), names(list));
		type("13900000001");
		assertEquals(Arrays.asList("李明华"), names(list));
		type("张");
		assertEquals(Collections.emptyList(), names(list));
		TextView more = (TextView) activity.findViewById(R.id.listview_foot_more);
		// When nothing matches, the footer view stays shown but with empty text.
		assertTrue(more.isShown());
		assertEquals("", more.getText().toString());
	}

	@Test
	public void theFilterFindsANameAsTyped() throws Exception {
		// The name is changed before open(), so the loaded rows already carry the Latin name, and
		// the filter finds it from a prefix typed in the same case.
		server.server().user("20002").put("name", "Lily Wang");
		open();
		type("Lily");
		assertEquals(Arrays.asList("Lily Wang"), names(list));
	}

	@Test
	public void aSlowServerEndsInTheTimeoutToast() throws Exception {
		open();
		type("骨科");
		synchronized (server.server()) { // the server answers nothing while its lock is held
			activity.findViewById(R.id.search_ok_button).performClick();
			// Thirty seconds on the looper clock let the screen's own timeout fire while the
			// server stays silent; the assertion stays inside the block so the lock is still held.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals(activity.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void offlineTheSearchSaysSo() throws Exception {
		open();
		type("骨科");
		// With no active network the screen reports no connection and stays open, unlike the
		// empty-query case.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.search_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
