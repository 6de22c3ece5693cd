/*
 * Stand-in for the outside HTTP library com.galhttprequest, which no registry serves: a small
 * working replacement with only the members that StatService calls. A request with form fields
 * is a POST of them (form-urlencoded), one without is a GET. The reply body is handed to the
 * callback on the main thread; a request that fails is logged and calls nothing back.
 */
package com.galhttprequest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GalHttpRequest {

	public interface GalHttpLoadTextCallBack {
		void textLoaded(String text);
	}

	private final String url;
	private final StringBuilder form = new StringBuilder();

	private GalHttpRequest(String url) {
		this.url = url;
	}

	public static GalHttpRequest requestWithURL(Context context, String url) {
		return new GalHttpRequest(url);
	}

	public void setPostValueForKey(String key, String value) {
		try {
			form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
					.append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void startAsynRequestBoolean(final GalHttpLoadTextCallBack callBack) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final String text = request();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							callBack.textLoaded(text);
						}
					});
				} catch (Exception e) {
					Log.w("GalHttpRequest", "request to " + url + " failed: " + e);
				}
			}
		}).start();
	}

	private String request() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (form.length() > 0) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			String text = new String(in.readAllBytes(), "UTF-8");
			in.close();
			return text;
		} finally {
			connection.disconnect();
		}
	}
}
