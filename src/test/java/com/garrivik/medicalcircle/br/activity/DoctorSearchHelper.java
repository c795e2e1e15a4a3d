/*
 * Static helpers shared by the search and evaluation tests. rows() and names() read one view id's
 * text from every data row by having the adapter draw each row. scrollToEnd() drives the next-page
 * load by hand. addDoctors() seeds doctors into the server before a screen opens.
 */
package com.garrivik.medicalcircle.br.activity;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.MedServer;

/** What the doctor search tests share: reading list rows, scrolling to the end, adding doctors. */
final class DoctorSearchHelper {

	/** The texts of the view id in each row the list's adapter draws (header and footer left out). */
	static List<String> rows(ListView list, int id) {
		Adapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			// Unwrapping drops the header and footer, so index 0 is the first data row and the
			// count covers data rows only.
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convert view makes the adapter inflate a fresh row each time, so rows off
			// screen are read too; a row without the id throws a NullPointerException.
			TextView tv = (TextView) adapter.getView(i, null, list).findViewById(id);
			texts.add(tv.getText().toString());
		}
		return texts;
	}

	static List<String> names(ListView list) {
		return rows(list, R.id.tv_name);
	}

	/** Scrolls the list to its end and tells the screen's scroll listener that it stopped there. */
	static void scrollToEnd(ListView list) throws Exception {
		// Selecting the last item and then idling lays the list out at its end.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// setSelection reports no scroll state, so the listener in the private mOnScrollListener
		// field is fetched by reflection and called with SCROLL_STATE_IDLE; a list with no
		// listener fails with a NullPointerException.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Adds count doctors of the hospital to the server, named 医生1.. */
	static void addDoctors(MedServer server, String hi_id, int count) throws Exception {
		for (int i = 1; i <= count; i++) {
			// The id joins "3", the hospital id and the index as strings, so hospital 1 with
			// doctor 11 gives 3111; all doctors are type 0 with the same department.
			server.add("users", new JSONObject().put("id", "3" + hi_id + i).put("type", 0).put("name", "医生" + i)
					.put("hi_id", hi_id).put("dept", "内科").put("profession", "肾内科").put("position", "住院医师"));
		}
	}
}
