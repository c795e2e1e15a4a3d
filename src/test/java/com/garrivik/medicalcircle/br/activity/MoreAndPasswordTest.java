package com.garrivik.medicalcircle.br.activity;

import static com.garrivik.Waits.waitFor;
import static com.garrivik.Waits.waitForValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.download.UpdateActivity;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.server.ServerRule;
import com.garrivik.service.ClientController;
import com.garrivik.service.ReceiveService;
import com.garrivik.utils.MD5Utils;
import com.garrivik.widget.CustomDialog;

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

/** The More screen (rows, update check, logout) and the password change. */
@RunWith(RobolectricTestRunner.class)
public class MoreAndPasswordTest {

	@Rule
	public ServerRule server = new ServerRule();

	private SharedPreferences config;

	@Before
	public void signedIn() {
		ReflectionHelpers.setStaticField(ClientController.class, "controller", null);
		config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
		config.edit().putString("userid", "10001").putString("binded", "10001").putString("account", "13800000001")
				.putString("password", "123456").putString("mobile", "13800000001").putString("username", "zhangxiaoming")
				.commit();
	}

	private static Dialog customDialog() throws Exception {
		return waitForValue(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing()
				? ShadowDialog.getLatestDialog() : null);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsOpenTheirScreens() {
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("个人信息", ((TextView) a.findViewById(R.id.name)).getText().toString());
		int[] rows = { R.id.layout01, R.id.layout02, R.id.layout03, R.id.layout04, R.id.layout06, R.id.layout07, R.id.layout08 };
		Class<?>[] screens = { UserInfoActivity.class, HabitsActivity.class, MessageReminderActivity.class, FeedbackActivity.class,
				AboutActivity.class, AgreementActivity.class, OrderListActivity.class };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			if (rows[i] == R.id.layout02) {
				assertEquals("10001", it.getStringExtra("id"));
			}
		}
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		a.findViewById(R.id.layout05).performClick();
		Dialog d = customDialog();
		assertEquals("版本更新", text(d, R.id.dialog_title));
		assertEquals("修复已知问题，优化咨询体验。", text(d, R.id.dialog_message));
		d.findViewById(R.id.dialog_positive).performClick();
		Intent update = shadowOf(a).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		assertEquals("http://files.medapp.example/apk/medicalcircle_1.1.apk", update.getStringExtra("extra.EXTRA_UPDATE_URL"));
		assertEquals("1.1", update.getStringExtra("extra.EXTRA_UPDATE_VERSION"));
	}

	@Test
	public void sameVersionSaysItIsTheLatest() throws Exception {
		server.server().update().put("versionCode", 1);
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		a.findViewById(R.id.layout05).performClick();
		waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logoutSignsOutAndClearsTheAccount() throws Exception {
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		a.findViewById(R.id.logout_button).performClick();
		Dialog d = customDialog();
		assertEquals("确定退出登录吗？", text(d, R.id.dialog_message));
		d.findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> !config.contains("userid"));
		assertFalse(config.contains("account") || config.contains("password") || config.contains("binded"));
		assertFalse(server.server().user("10001").optBoolean("online", true));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ReceiveService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void logoutRefusedByTheServerKeepsTheAccount() throws Exception {
		config.edit().putString("userid", "19999").putString("binded", "19999").commit();
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		a.findViewById(R.id.logout_button).performClick();
		customDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("19999", config.getString("userid", null));
		assertFalse(a.isFinishing());
	}

	private ModifyPasswordActivity password(String old, String fresh, String again) {
		ModifyPasswordActivity a = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		((EditText) a.findViewById(R.id.editText01)).setText(old);
		((EditText) a.findViewById(R.id.editText02)).setText(fresh);
		((EditText) a.findViewById(R.id.editText03)).setText(again);
		a.findViewById(R.id.next_button).performClick();
		return a;
	}

	private static String error(ModifyPasswordActivity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void emptyShortOrUnmatchedPasswordsAreRefused() {
		assertEquals("密码不能为空", error(password("", "abcdef", "abcdef"), R.id.editText01));
		assertEquals("密码不能为空", error(password("123456", "", ""), R.id.editText02));
		assertEquals("密码至少6位", error(password("123456", "abc", "abc"), R.id.editText02));
		assertEquals("两次输入的密码不一致", error(password("123456", "abcdef", "abcdeg"), R.id.editText03));
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongOldPasswordIsToldSo() throws Exception {
		ModifyPasswordActivity a = password("654321", "abcdef", "abcdef");
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}

	@Test
	public void passwordIsChangedAndTheScreenCloses() throws Exception {
		ModifyPasswordActivity a = password("123456", "abcdef", "abcdef");
		waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		assertEquals(MD5Utils.getMD5Encoding("abcdef".getBytes("UTF-8")), server.server().user("10001").getString("psw"));
	}
}
