/*
 * Stand-in for the AndGame billing SDK's GameInterface, which no registry serves: it keeps the
 * music setting and logs the more-games call. Only the members that FyPay and its tests call.
 */
package cn.cmgame.billing.api;

import android.content.Context;
import android.util.Log;

public class GameInterface {
	public interface IPayCallback {
		public void onResult(int resultCode, String billingIndex, Object obj);
	}

	private static boolean musicEnabled = true;

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	// Set by a test only
	public static void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}

	public static void viewMoreGames(Context context) {
		Log.i("GameInterface", "viewMoreGames");
	}
}
