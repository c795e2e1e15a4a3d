/*
 * Robolectric tests of UpdateActivity, built with the apk URL and version extras that the update
 * check passes on. Holding the server's lock keeps the download from ending. That lets the first
 * test move the screen to the background and see the in-progress notification, then wait for the
 * finish, the done notification and the installer intent. The second test asks for an apk the
 * server lacks and expects a failure toast and no install.
 */
package com.garrivik.download;

import static com.garrivik.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;

/** Downloading the new version's apk from the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Rule
	public ServerRule server = new ServerRule();

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BackgroundNotification.init(app);
	}

	private ActivityController<UpdateActivity> open(String apk) {
		return Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)
				.putExtra("extra.EXTRA_UPDATE_URL", "http://files.medapp.example/" + apk)
				.putExtra("extra.EXTRA_UPDATE_VERSION", "1.1")).setup();
	}

	private CharSequence notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The notification id is R.string.app_name; the tests tell progress from completion by its
		// ticker text.
		return shadowOf(nm).getNotification(R.string.app_name).tickerText;
	}

	@Test
	public void downloadLeftInTheBackgroundNotifiesThenHandsTheApkToTheInstaller() throws Exception {
		final ActivityController<UpdateActivity> update;
		// The server answers nothing while its lock is held, so the download waits until the screen has stopped.
		synchronized (server.server()) {
			update = open("apk/medicalcircle_1.1.apk");
			update.pause().stop();
			// Asserted inside the lock, so the download cannot have finished yet.
			assertEquals("正在下载", notification());
		}
		waitFor(() -> update.get().isFinishing());
		assertEquals("下载完成", notification());
		Intent install = shadowOf(update.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's data is a file path; its bytes must equal what the server holds for the
		// same apk.
		assertArrayEquals(server.server().files().get("apk/medicalcircle_1.1.apk"),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aMissingApkIsReportedAndNothingIsInstalled() throws Exception {
		final ActivityController<UpdateActivity> update = open("apk/missing.apk");
		waitFor(() -> update.get().isFinishing());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		// Null means the failed download started no activity at all.
		assertNull(shadowOf(update.get()).getNextStartedActivity());
	}
}
