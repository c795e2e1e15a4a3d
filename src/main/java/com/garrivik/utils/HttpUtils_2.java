/*
 * Sends HTTP requests over HttpURLConnection and returns the response body decoded as a string.
 * Every public method opens a connection through open(), which sets both timeouts, writes any
 * body, then reads through readBody(), which yields null for any status but 200. A failed connect
 * or host lookup also yields null, while other I/O errors such as timeouts propagate. Each method
 * disconnects in finally, so connections are never kept between calls.
 */
package com.garrivik.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HttpURLConnection 上的 GET、表单 POST 和文件上传。连不上服务器或响应不是 200 时返回 null。
 */
public class HttpUtils_2 {

	/**
	 * Ten seconds apply separately to connecting and to each read, so a whole request can take
	 * longer.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/** GET,返回响应内容 */
	public static String getData(String url, String charset) throws Exception {
		// open() only configures the connection. The request goes out when readBody asks for the
		// response code, so connect failures arise inside this try.
		HttpURLConnection conn = open(url);
		try {
			return readBody(conn, charset);
		} catch (ConnectException | UnknownHostException e) {
			return null;
		} finally {
			conn.disconnect();
		}
	}

	/** 表单 POST(application/x-www-form-urlencoded),返回响应内容 */
	public static String postData(String url, List<NameValuePair> params, String charset) throws Exception {
		// The body is encoded before any connection is opened. Example: pairs (a,"x y") and
		// (b,"1") give a=x+y&b=1.
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p.getName(), charset)).append('=').append(URLEncoder.encode(p.getValue(), charset));
		}
		byte[] body = sb.toString().getBytes(charset);
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			// Fixed-length mode streams without buffering but needs the exact byte count;
			// body.length counts encoded bytes, not characters.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return readBody(conn, charset);
		} catch (ConnectException | UnknownHostException e) {
			return null;
		} finally {
			conn.disconnect();
		}
	}

	/** multipart/form-data 上传文件(字段名 file),返回响应内容 */
	public static String doUploadFile(String url, String path) throws Exception {
		File file = new File(path);
		// The boundary is random, so it is unlikely to appear inside the file bytes.
		String boundary = "----" + StringUtils.randomString(16);
		byte[] head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The declared length must equal exactly the head, file and tail bytes written below.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			out.write(tail);
			out.close();
			// The upload reply is always decoded as UTF-8, unlike the other methods, which take a
			// charset.
			return readBody(conn, "UTF-8");
		} catch (ConnectException | UnknownHostException e) {
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/** 非 200 时返回 null */
	private static String readBody(HttpURLConnection conn, String charset) throws IOException {
		// getResponseCode sends the request if it hasn't gone yet.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			// All bytes are collected before decoding, so a multi-byte character split across
			// reads stays whole.
			return new String(bos.toByteArray(), charset);
		} finally {
			in.close();
		}
	}
}
