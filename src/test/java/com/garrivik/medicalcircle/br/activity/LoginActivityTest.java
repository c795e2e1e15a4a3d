/*
 * Drives the launcher and login screens under Robolectric against the in-process server that
 * ServerRule supplies. Each test then checks three things: which activity and service were
 * started, what landed in the "config" shared preferences, and what the server recorded for the
 * user. setUp clears ClientController's static "controller" field before every test and opens the
 * same preferences file the app writes. The login helper builds the screen, fills both fields and
 * clicks, and leaves each test to await the asynchronous outcome with waitFor.
 */
package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.garrivik.fragment.SelfCheckFragment;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.service.ClientController;
import com.garrivik.service.ReceiveService;

/** The start: the launcher's choice, and the login screen against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * JUnit makes a new test-class instance per test, so every test gets its own rule and server
	 * state.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private SharedPreferences config;

	@Before
	public void setUp() throws Exception {
		// Nulling the static field by reflection keeps a controller built in an earlier test from
		// carrying into this one.
		ReflectionHelpers.setStaticField(ClientController.class, "controller", null);
		config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
	}

	/**
	 * getNextStartedActivity pops the shadow's queue, so a second call returns the following
	 * start; a null intent here throws NullPointerException instead of failing an assertion.
	 */
	private static String started(android.app.Activity act) {
		return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
	}

	private LoginActivity login(String account, String password) {
		// setup() runs create, start and resume, so the views exist before the fields are filled.
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) act.findViewById(R.id.account)).setText(account);
		((EditText) act.findViewById(R.id.password)).setText(password);
		// The click only starts the login; callers wait with waitFor because the server's answer
		// arrives later.
		act.findViewById(R.id.login_button).performClick();
		return act;
	}

	@Test
	public void startWithoutSavedUserOpensLogin() {
		// With no "userid" saved, the launcher must go to the login screen and finish itself.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), started(start));
		assertTrue(start.isFinishing());
		// No saved user also means the receive service is never started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void startWithSavedUserOpensMain() {
		// commit() writes synchronously, so the launcher sees the id as soon as it is created.
		config.edit().putString("userid", "10001").commit();
		assertEquals(MainActivity.class.getName(), started(Robolectric.buildActivity(StartActivity.class).setup().get()));
		assertEquals(ReceiveService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void seededAccountLogsInToTheMainScreenWithThreeTabs() throws Exception {
		LoginActivity act = login("13800000001", "123456");
		// Finishing happens only after the server accepts the login, so this waits out the round
		// trip.
		waitFor(act::isFinishing);
		Intent main = shadowOf(act).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("10001", config.getString("userid", ""));
		assertEquals("张晓明", config.getString("nickname", ""));
		assertEquals("img/patient.png", config.getString("headimg", ""));
		assertEquals("13800000001", config.getString("account", ""));
		assertEquals("172", config.getString("height", ""));
		// The successful login also flips the user's "online" flag in the server's table.
		assertTrue(server.server().user("10001").getBoolean("online"));
		assertEquals(ReceiveService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// Building MainActivity from the very intent login started passes along whatever extras it
		// carries.
		MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// Robolectric's TabHost keeps the tabs in its shadow, out of the view tree
		TabHost host = (TabHost) home.findViewById(android.R.id.tabhost);
		String[] labels = {"自我检测", "消息", "更多"};
		for (int i = 0; i < 3; i++) {
			// Tabs are tagged "tab0" to "tab2"; each spec's indicator view holds the label checked
			// against the array.
			View tab = shadowOf(shadowOf(host).getSpecByTag("tab" + i)).getIndicatorAsView();
			assertEquals(labels[i], ((TextView) tab.findViewById(R.id.tab_label)).getText().toString());
		}
		// No "tab3" spec proves there are exactly three tabs.
		assertNull(shadowOf(host).getSpecByTag("tab3"));
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("tab0") instanceof SelfCheckFragment);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity act = login("13800000001", "654321");
		// The error toast is posted after the server replies, so the test polls for it.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		// A refused login stores nothing, not even a user id.
		assertFalse(config.contains("userid"));
	}

	@Test
	public void emptyFieldsAreRefusedWithoutARequest() {
		// A password of a single space is refused like an empty one, so the check ignores
		// surrounding whitespace.
		login("13800000001", " ");
		assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
		// No dialog and the user still offline show the request never reached the server.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(server.server().user("10001").optBoolean("online"));
	}
}
