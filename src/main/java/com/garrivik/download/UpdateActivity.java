/*
 * Runs the apk download on a worker thread and reports to the main thread through handler.
 * MSG_PROGRESS carries a whole percent in arg1. MSG_FINISH carries a status in arg1 and the target
 * File in obj. On finish the handler starts the installer after a success or shows a toast after a
 * failure, then closes the screen. The downloading flag is cleared only by the finish message, and
 * onStop uses it to choose which BackgroundNotification appears; onStart cancels that notification
 * when the screen returns.
 */
package com.garrivik.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's apk from Globals.EXTRA_UPDATE_URL into the download folder and
 * hands it to the installer. While the screen is stopped BackgroundNotification shows the
 * download progress, and at the end whether it succeeded. A forced update cannot be left with back.
 */
public class UpdateActivity extends Activity {

	private static final int MSG_PROGRESS = 0;
	private static final int MSG_FINISH = 1;

	private ProgressBar progressBar;
	private TextView text;
	private boolean force;
	/**
	 * Starts true because onCreate begins the download at once.
	 */
	private boolean downloading = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		progressBar = (ProgressBar) findViewById(R.id.downloadbar);
		text = (TextView) findViewById(R.id.text1);
		force = getIntent().getBooleanExtra(Globals.EXTRA_IS_FORCE_UPDATE, false);
		((TextView) findViewById(R.id.title)).setText(getString(R.string.version_update) + " "
				+ getIntent().getStringExtra(Globals.EXTRA_UPDATE_VERSION));
		text.setText(getString(R.string.notification_downloading) + " 0%");
		final String url = getIntent().getStringExtra(Globals.EXTRA_UPDATE_URL);
		new Thread() {
			public void run() {
				download(url);
			}
		}.start();
	}

	private void download(String url) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		// The file takes the url's last path segment as its name, so a url ending in
		// /files/new.apk writes new.apk.
		File apk = new File(dir, url.substring(url.lastIndexOf('/') + 1));
		// 0 downloaded, -1 failed, -2 not enough space: the statuses of showDownLoadFinishNotification
		int status = -1;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The status stays -1 for a non-200 response as well as for any IOException.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength gives -1 when the length is unknown; that passes the space
				// check and turns progress off, because the loop needs total > 0.
				long total = conn.getContentLength();
				if (total > dir.getUsableSpace()) {
					status = -2;
				} else {
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					long done = 0;
					int percent = 0;
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						done += n;
						// Long arithmetic keeps done * 100 from overflowing, and a message goes
						// out only when the whole percent changes. With total 2,000,000, 8,192
						// bytes give 0 and send nothing, while 20,000 bytes give 1 and send one
						// message.
						if (total > 0 && done * 100 / total != percent) {
							percent = (int) (done * 100 / total);
							handler.obtainMessage(MSG_PROGRESS, percent, 0).sendToTarget();
						}
					}
					out.close();
					in.close();
					status = 0;
				}
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		handler.obtainMessage(MSG_FINISH, status, 0, apk).sendToTarget();
	}

	/**
	 * The handler is built with no Looper argument while the activity is constructed on the main
	 * thread, so handleMessage runs there and may touch views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PROGRESS) {
				progressBar.setProgress(msg.arg1);
				text.setText(getString(R.string.notification_downloading) + " " + msg.arg1 + "%");
				BackgroundNotification.UpdateDownLoadingNotification(msg.arg1);
				return;
			}
			// Cleared before finish(), so the onStop that closing triggers shows the finished
			// notification instead of the progress one.
			downloading = false;
			BackgroundNotification.showDownLoadFinishNotification(UpdateActivity.this, msg.arg1);
			if (msg.arg1 == 0) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
				// The installer starts in a task of its own, apart from this screen, which
				// finishes right after.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			} else {
				Toast.makeText(UpdateActivity.this, msg.arg1 == -2 ? R.string.insufficient_storage_space
						: R.string.notification_download_fail, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		// A forced update ignores back, so the screen closes only when the download ends.
		if (!force) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		BackgroundNotification.cancelBackgroudNotificationIf(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (downloading) {
			BackgroundNotification.showDownLoadingNotificationIf(this, isFinishing());
		} else {
			BackgroundNotification.showBackgroudNotificationIf(this, isFinishing());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BackgroundNotification.removeActivityFromRemainList(this);
	}
}
