package com.garrivik.service.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.server.ServerRule;
import com.garrivik.utils.HttpUtils_2;

/** The app's own service calls against the server replacement, as their callers parse them. */
public class HttpServicesTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** The reply's result, after checking it is a success. */
	private static JSONObject ok(String reply) throws Exception {
		JSONObject jo = new JSONObject(reply);
		assertEquals(reply, 2, jo.getInt("code"));
		return jo.getJSONObject("result");
	}

	private static void fails(String reply, String desc) throws Exception {
		JSONObject jo = new JSONObject(reply);
		assertFalse(reply, jo.getInt("code") == 2);
		assertEquals(desc, jo.getString("desc"));
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		JSONObject res = ok(HttpUserService.login("13800000001", "123456"));
		assertEquals(1, res.getInt("logincode"));
		assertEquals("10001", res.getJSONObject("result").getString("id"));
		assertEquals("张晓明", res.getJSONObject("result").getString("name"));

		fails(HttpUserService.login("13800000001", "654321"), "密码错误");
	}

	@Test
	public void freeConsultationIsAddedListedAndReplied() throws Exception {
		assertEquals(1, ok(HttpPatientService.addFreeConsult("10001", "头痛三天，伴有低烧", "内科")).getInt("addFreeConsult"));
		JSONObject list = ok(HttpPatientService.getFreeConsult("10001", 10, 1));
		assertEquals(1, list.getInt("total"));
		JSONObject row = list.getJSONArray("getFreeConsult").getJSONObject(0);
		assertEquals("头痛三天，伴有低烧", row.getString("content"));
		assertEquals("内科", row.getString("dept"));
		assertEquals(1, row.getInt("state"));
		String id = row.getString("id");

		// the doctor answers, then the patient
		assertEquals(1, ok(HttpPatientService.replyFreeConsult("20001", id, "多喝水，注意休息", null, "1", "")).getInt("replyFreeConsult"));
		ok(HttpPatientService.replyFreeConsult("10001", id, "谢谢医生", null, "1", ""));

		JSONObject chat = ok(HttpPatientService.getFreeConsultById("10001", id, "10", "1"));
		assertEquals(2, chat.getInt("total"));
		JSONObject thread = chat.getJSONObject("getFreeConsultById");
		assertEquals("头痛三天，伴有低烧", thread.getString("ask_content"));
		JSONObject doctor = thread.getJSONArray("reply").getJSONObject(1);
		assertEquals("20001", doctor.getString("reply_userid"));
		assertEquals("李明华", doctor.getString("reply_userName"));
		assertEquals("多喝水，注意休息", doctor.getString("reply_content"));
		assertEquals("谢谢医生", thread.getJSONArray("reply").getJSONObject(0).getString("reply_content"));
		// a doctor's answer marks the consultation answered
		assertEquals(2, ok(HttpPatientService.getFreeConsult("10001", 10, 1)).getJSONArray("getFreeConsult").getJSONObject(0).getInt("state"));
	}

	@Test
	public void uploadedFileIsServedByteForByte() throws Exception {
		byte[] data = new byte[20000];
		new Random(7).nextBytes(data);
		data[data.length - 2] = '\r';
		data[data.length - 1] = '\n';
		File file = File.createTempFile("scan", ".png");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();

		String url = new JSONObject(HttpUtils_2.doUploadFile(Globals.UPLOAD_URL, file.getPath())).getString("url");
		assertFalse(url.isEmpty());
		InputStream in = new URL(Globals.FILE_URL + url).openStream();
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			back.write(buf, 0, n);
		}
		in.close();
		assertArrayEquals(data, back.toByteArray());
	}

	@Test
	public void unknownIdsGetAFailureWithDesc() throws Exception {
		fails(HttpUserService.login("13899999999", "123456"), "账号不存在");
		fails(HttpPatientService.getFreeConsultById("10001", "999999", "10", "1"), "咨询不存在");
		fails(HttpPatientService.replyFreeConsult("10001", "999999", "在吗", null, "1", ""), "咨询不存在");
		fails(HttpPatientService.addFreeConsult("99999", "头痛", "内科"), "用户不存在");
		assertEquals(0, server.server().table("consults").size());
		// a file the server does not hold reads as no body
		assertNull(HttpUtils_2.getData(Globals.FILE_URL + "upload/none.png", "UTF-8"));
	}
}
