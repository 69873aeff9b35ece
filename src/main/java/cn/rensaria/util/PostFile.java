/*
 * Uploads bytes as a raw application/octet-stream POST body and returns the answer decoded as
 * UTF-8. uploadImg first reads the whole file into memory with HttpUtil.readAll, then hands the
 * bytes to uploadFile.
 */
package cn.rensaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 照片上传: posts the image as the request body and returns the server's answer ("" on failure).
 */
public class PostFile {

	public static String uploadImg(File file, String url) {
		try {
			return uploadFile(HttpUtil.readAll(new FileInputStream(file)), url);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String uploadFile(byte[] data, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			// A 30 s read timeout, against 10 s in HttpUtil, gives the server longer to answer
			// after the body is sent.
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			String result = new String(HttpUtil.readAll(conn.getInputStream()), "UTF-8");
			conn.disconnect();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
