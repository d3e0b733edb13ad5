/*
 * Stand-in for the Tencent location SDK's HTTP client: posts bytes to a URL and returns the reply.
 */
package com.tencent.tencent.map.lbssdk;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class j {

	public static g a(boolean get, String url, String userAgent, Object headers, byte[] body,
			boolean keepAlive, boolean compressed) throws k {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(get ? "GET" : "POST");
			connection.setRequestProperty("User-Agent", userAgent);
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			InputStream in = connection.getInputStream();
			g reply = new g();
			reply.a = in.readAllBytes();
			in.close();
			String type = connection.getContentType();
			if (type != null && type.contains("charset=")) {
				reply.charset = type.substring(type.indexOf("charset=") + 8).trim();
			}
			return reply;
		} catch (Exception e) {
			throw new k();
		}
	}
}
