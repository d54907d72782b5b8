/*
 * Fetches a URL with GET and returns its body decoded as UTF-8, or "-1" when the status is not 200
 * or any exception occurs, logging the URL in both failure cases.
 */
package cn.quavilix.apps;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * 以get方式访问外网
 */
public class NetWorker {

	/**
	 * @return 返回的内容（utf-8），失败或返回码不是200时为"-1"
	 */
	public static String getServerDatabyGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Only the connect wait is bounded here, at 10000 ms; getResponseCode is what sends
			// the request.
			conn.setConnectTimeout(1000 * 10);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(BaseServlet.EX, "url=" + url + ",code=" + conn.getResponseCode());
				return "-1";
			}
			InputStream in = conn.getInputStream();
			try {
				return IOUtils.toString(in, BaseServlet.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(BaseServlet.EX, "url=" + url + ",e=" + e);
			return "-1";
		}
	}
}
