/*
 * Calls every public ClientController method whose name starts with go, reflectively and with one
 * argument built per parameter type, and checks that each explicit intent it starts resolves to an
 * activity declared in the manifest. More than 80 such screens must open. It then checks that one
 * chat call carries its id, session, department and question as extras.
 */
package com.garrivik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.br.activity.ConsultationChatActivity;
import com.garrivik.medicalcircle.br.activity.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class ClientControllerTest {

	@Test
	public void everyScreenOpenedIsDeclaredAndGetsItsExtras() throws Exception {
		// get() without setup() skips the lifecycle; the activity only serves as context and as
		// the source of started intents.
		Activity activity = Robolectric.buildActivity(StartActivity.class).get();
		ClientController controller = ClientController.getController(activity);
		int opened = 0;
		for (Method m : ClientController.class.getMethods()) {
			if (!m.getName().startsWith("go")) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				args[i] = argument(types[i], activity);
			}
			m.invoke(controller, args);
			// Taking the next started intent also removes it, so each method is judged by what it
			// started itself.
			Intent started = shadowOf(activity).getNextStartedActivity();
			// Implicit intents, and methods that start nothing, are not counted.
			if (started != null && started.getComponent() != null) {
				assertNotNull(m.getName() + " opens an undeclared screen",
						activity.getPackageManager().resolveActivity(started, 0));
				opened++;
			}
		}
		assertTrue(opened > 80);

		Session session = new Session();
		session.setSid("12");
		controller.goConsultationChatActivity(activity, "5", session, "1", "内科", "9", "头痛");
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConsultationChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("5", chat.getStringExtra("id"));
		assertEquals("12", ((Session) chat.getSerializableExtra("session")).getSid());
		assertEquals("内科", chat.getStringExtra("dept"));
		assertEquals("头痛", chat.getStringExtra("ask"));
	}

	private static Object argument(Class<?> type, Activity activity) throws Exception {
		if (type == Activity.class) {
			return activity;
		} else if (type == String.class) {
			return "1";
		} else if (type == int.class) {
			return 1;
		} else if (type == boolean.class) {
			return true;
		} else if (type == Uri.class) {
			return Uri.parse("content://media/external/images/media/1");
		} else if (type.isInterface() || type == ArrayList.class) {
			return new ArrayList<Object>();
		}
		// Any other type needs an accessible no-argument constructor, or this throws.
		return type.newInstance();
	}
}
