/*
 * Stand-in for Unicom's pay SDK entry, which no registry serves. It is ready at once; no carrier
 * bills here: pay answers unpaid (flag 2) unless a test sets another answer or an unfinished init.
 * Only the members that FyPay and its tests call.
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {
	public interface UnipayPayResultListener {
		public void PayResult(String paycode, int flag, int extra_flag,
				String error);
	}

	private static final Utils instance = new Utils();

	private boolean init = true;
	private int flag = 2;

	public static Utils getInstances() {
		return instance;
	}

	public boolean isInit() {
		return init;
	}

	public void pay(Context context, String paycode,
			UnipayPayResultListener listener) {
		Log.i("Utils", "pay " + paycode);
		listener.PayResult(paycode, flag, 0, flag == 1 ? "" : "unpaid");
	}

	public void onResume(Context context) {
		Log.i("Utils", "onResume");
	}

	public void onPause(Context context) {
		Log.i("Utils", "onPause");
	}

	// Set by a test only
	public void answerWith(boolean initDone, int payFlag) {
		init = initDone;
		flag = payFlag;
	}
}
