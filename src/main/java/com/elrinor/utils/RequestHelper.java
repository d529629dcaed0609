/*
 * Fetches a URL with a GET and returns the body as UTF-8 text, or null on an error status or any
 * I/O failure.
 */
package com.elrinor.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of a JSON document.
 */
public class RequestHelper {
	private static final String TAG = "RequestHelper";
	private static final int TIMEOUT = 15000;

	/**
	 * Returns the response body as UTF-8 text, or null on an error status or I/O failure.
	 */
	public static String getJsonString(Context context, String url, String userAgent) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", userAgent);
			// getResponseCode sends the request; any status outside 200 to 299, e.g. 404, yields
			// null.
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(TAG, "HTTP " + status + " for " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// Reads in 8 KB chunks until read returns -1 at the end of the stream.
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
				// The bytes are decoded as UTF-8 whatever charset the response declares.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Request failed for " + url, e);
			return null;
		} finally {
			// Runs on every path, including the early null returns.
			if (conn != null)
				conn.disconnect();
		}
	}
}
