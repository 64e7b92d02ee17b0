/*
 * Static helpers for the app's HTTP work: open a connection, read a body as bytes or UTF-8 text,
 * post a form, collect the cookies a response set, open a link in a browser and check for a
 * connected network. When posting, call post before reading the body, since HttpURLConnection
 * allows no output once input was requested.
 */
package Common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpHelper {

	/**
	 * 打开到url的连接，地址无效时返回null
	 */
	public static HttpURLConnection getConn(String url) {
		try {
			return (HttpURLConnection) new URL(url).openConnection();
		} catch (IOException e) {
			Log.d("HttpHelper", e.toString());
			// Given this null, getContent(String) then fails with a NullPointerException when it
			// asks for the stream.
			return null;
		}
	}

	public static String getContent(String url) throws IOException {
		return getContent(getConn(url));
	}

	/**
	 * 读取响应内容（UTF-8）
	 */
	public static String getContent(HttpURLConnection conn) throws IOException {
		InputStream is = conn.getInputStream();
		try {
			return new String(getByte(is), "UTF-8");
		} finally {
			is.close();
		}
	}

	public static byte[] getByte(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads in 1024-byte chunks until read returns -1, and leaves the stream open for the
		// caller to close.
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * 以POST发送表单内容（UTF-8），不放进地址
	 */
	public static void post(HttpURLConnection conn, String form) throws IOException {
		// Must come before getOutputStream. It also turns the default GET into a POST.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		try {
			os.write(form.getBytes("UTF-8"));
		} finally {
			os.close();
		}
	}

	/**
	 * 响应中各Set-Cookie的"name=value; "，没有时返回""
	 */
	public static String getCookieString(HttpURLConnection conn) {
		StringBuilder sb = new StringBuilder();
		// Header names match ignoring case. The status line's null key never equals "Set-Cookie".
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					// Keeps only the part before the first semicolon: "sid=ab; Path=/" adds
					// "sid=ab; ", so two cookies give "a=1; b=2; ".
					sb.append(cookie.split(";")[0].trim()).append("; ");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 用浏览器打开链接
	 */
	public static void LoadUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	public static boolean checkNetworkIsAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
