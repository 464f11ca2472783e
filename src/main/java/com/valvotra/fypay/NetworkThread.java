/*
 * Fetches one URL on its own thread and passes the parsed JSON object body, or a failure, to an
 * optional callback. The callback runs on this worker thread, not on the thread that started it.
 */
package com.valvotra.fypay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetworkThread extends Thread {
	public interface NetworkCallback {
		public void onSuccess(JSONObject json);

		public void onFailed();
	}

	private String url;
	private NetworkCallback cb;

	public NetworkThread(String url, NetworkCallback cb) {
		this.url = url;
		this.cb = cb;
	}

	// GETs the url and hands its JSON answer on, or tells that there is none
	@Override
	public void run() {
		JSONObject json;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Ten seconds each for connect and read, so an unreachable or silent server ends in
			// onFailed instead of a hung thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "utf-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} finally {
				conn.disconnect();
			}
			json = new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if (cb != null)
				cb.onFailed();
			return;
		}
		// onSuccess is called outside the try, so an exception thrown by the callback never also
		// triggers onFailed.
		if (cb != null)
			cb.onSuccess(json);
	}
}
