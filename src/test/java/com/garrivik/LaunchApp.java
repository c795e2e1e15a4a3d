package com.garrivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

/**
 * Starts the app: the server replacement, then the manifest's launcher activity under Robolectric;
 * prints what the screen shows, logs in with the seeded account and prints the main screen.
 * Run with `mvn test -Dtest=LaunchApp` (surefire's default includes leave it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Rule
	public ServerRule server = new ServerRule();

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		System.out.println("=== launched " + cls.getName() + " (launcher activities in manifest: " + found.size() + ")");
		Activity screen = show(Robolectric.buildActivity(cls, main).setup().get());

		System.out.println("=== log in with the seeded account 13800000001 / 123456");
		((EditText) screen.findViewById(R.id.account)).setText("13800000001");
		((EditText) screen.findViewById(R.id.password)).setText("123456");
		screen.findViewById(R.id.login_button).performClick();
		for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		show(screen);
	}

	/** Follows the screens that a finishing screen opens, then prints the one that stays. */
	@SuppressWarnings("unchecked")
	private static Activity show(Activity act) throws Exception {
		Intent next;
		while (act.isFinishing() && (next = shadowOf(act).getNextStartedActivity()) != null) {
			System.out.println("    " + act.getClass().getSimpleName() + " finished and opened " + next.getComponent().getShortClassName());
			act = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("--- screen " + act.getClass().getName());
		dump(act.getWindow().getDecorView(), "  ");
		System.out.println("--- end of screen");
		return act;
	}

	private static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		List<View> tabs = new ArrayList<View>();
		if (v instanceof TabHost) {
			// Robolectric's TabHost keeps the tabs in its shadow and their indicators as its own children
			List<TabHost.TabSpec> specs = ReflectionHelpers.getField(Shadow.extract(v), "tabSpecs");
			for (TabHost.TabSpec spec : specs) {
				View tab = shadowOf(spec).getIndicatorAsView();
				TextView count = (TextView) tab.findViewById(R.id.tab_count);
				System.out.println(indent + "Tab " + spec.getTag() + (spec.getTag().equals(((TabHost) v).getCurrentTabTag()) ? " (selected): " : ": ")
						+ ((TextView) tab.findViewById(R.id.tab_label)).getText() + (count.getVisibility() == View.VISIBLE ? " [" + count.getText() + "]" : ""));
				tabs.add(tab);
			}
		}
		if (v instanceof TextView && (((TextView) v).length() > 0 || ((TextView) v).getHint() != null)) {
			TextView tv = (TextView) v;
			String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
			System.out.println(indent + v.getClass().getSimpleName() + id + ": " + (tv.length() > 0 ? tv.getText() : "(hint) " + tv.getHint()));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (!tabs.contains(((ViewGroup) v).getChildAt(i))) {
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
