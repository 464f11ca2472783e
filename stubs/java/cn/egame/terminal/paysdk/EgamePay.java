/*
 * Stand-in for the eGame pay SDK, which no registry serves. No carrier bills here: pay answers
 * unpaid (payFailed) unless a test sets "success" or "cancel". Only the members that FyPay and
 * its tests call.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class EgamePay {
	private static String answer = "failed";

	public static void init(Activity activity) {
		Log.i("EgamePay", "init");
	}

	public static void pay(Activity activity, Map<String, String> params,
			EgamePayListener listener) {
		Log.i("EgamePay", "pay " + params.get("toolsAlias"));
		if ("success".equals(answer)) {
			listener.paySuccess(params);
		} else if ("cancel".equals(answer)) {
			listener.payCancel(params);
		} else {
			listener.payFailed(params, -1);
		}
	}

	// Set by a test only
	public static void answerWith(String value) {
		answer = value;
	}
}
