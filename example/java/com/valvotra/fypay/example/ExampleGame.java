package com.valvotra.fypay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.valvotra.fypay.FyPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host and the player around GameActivity: a phone with a SIM, a
 * game that starts, pays, asks for its settings and is left.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<GameActivity> controller = Robolectric
				.buildActivity(GameActivity.class);
		shadowOf(controller.get().getSystemService(TelephonyManager.class))
				.setSubscriberId("460001234567890");
		GameActivity game = controller.setup().get();

		game.buy(600, 0);
		game.buy(605, 1, "player1");
		System.out.println("music enabled: " + FyPay.isMusicEnable());
		FyPay.enterMoreGames(game);

		game.leave();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("exit dialog: " + shadowOf(dialog).getTitle()
				+ " / " + shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		controller.pause();
		// the pay report goes on its own thread
		Thread.sleep(2000);
	}
}
