/*
 * Sends a GET or a POST with no body and reads the whole answer as text in the given charset. Both
 * public methods go through request, and readAll, the stream reader, is also used by PostFile.
 */
package cn.rensaria.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 服务器请求: the answer's body in the given charset, or "" when the request fails.
 */
public class HttpUtil {

	public static String getHttpGet(String url, String charset) {
		return request(url, "GET", charset);
	}

	public static String getHttpPost(String url, String charset) {
		return request(url, "POST", charset);
	}

	private static String request(String url, String method, String charset) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200, such as a redirect or a 404, yields "" just as a thrown
			// exception does, so callers see the same value for both.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return "";
			}
			String body = new String(readAll(conn.getInputStream()), charset);
			conn.disconnect();
			return body;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
