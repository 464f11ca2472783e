/*
 * Stand-in for the push SDK's PushAgent: the served one has no setMessageChannel(String) nor
 * enable(). It logs what it is asked. Only the members that FyPay calls.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static PushAgent instance;

	private String channel;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null)
			instance = new PushAgent();
		return instance;
	}

	public void setMessageChannel(String channel) {
		this.channel = channel;
	}

	public void enable() {
		Log.i("PushAgent", "enable " + channel);
	}

	public void onAppStart() {
		Log.i("PushAgent", "onAppStart");
	}
}
