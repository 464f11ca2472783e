/*
 * Stand-in for the AndGame SDK's CMGameUtil, which no registry serves; its native library is
 * the empty one that the build makes. No carrier bills here: doBilling answers unpaid (result 2)
 * unless a test sets another answer. Only the members that FyPay and its tests call.
 */
package com.cmgameutil.sdk.cmgameutil;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

public class CMGameUtil {
	private static int resultCode = 2;
	private static Object resultArg = "0";

	public static void init(Activity activity, String appID, String channel) {
		Log.i("CMGameUtil", "init " + appID + " " + channel);
	}

	public static void doBilling(Context context, boolean useSms,
			boolean repeated, String billingIndex, String cpParam,
			GameInterface.IPayCallback callback) {
		Log.i("CMGameUtil", "doBilling " + billingIndex);
		callback.onResult(resultCode, billingIndex, resultArg);
	}

	// Set by a test only
	public static void answerWith(int code, Object arg) {
		resultCode = code;
		resultArg = arg;
	}
}
