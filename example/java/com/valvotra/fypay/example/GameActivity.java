/*
 * Ties an Activity's lifecycle to FyPay: onCreate calls FyPay.onInit, onResume and onPause pass
 * through, and buy and leave start a payment or the exit dialog. Both buy methods share one
 * callback that prints each result by fee index.
 */
package com.valvotra.fypay.example;

import android.app.Activity;
import android.os.Bundle;

import com.valvotra.fypay.FyPay;

/** A game's Activity, calling FyPay as a game does. */
public class GameActivity extends Activity {
	private final FyPay.FyPayCallback payResult = new FyPay.FyPayCallback() {
		public void onPayFailed(int feeIndex, int errCode, String errDesc) {
			System.out.println("pay " + feeIndex + ": failed " + errCode
					+ " (" + errDesc + ")");
		}

		public void onPaySuccessd(int feeIndex, String transInfo) {
			System.out.println("pay " + feeIndex + ": success (" + transInfo
					+ ")");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onInit reads the SIM, so the subscriber id must already be set when the Activity is
		// created, as ExampleGame does before setup.
		FyPay.onInit(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FyPay.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FyPay.onPause(this);
	}

	/**
	 * fen is the price in fen, so 605 is reported as rechargeAmount 6.05; the userID overload is
	 * the one whose results are reported to the pay server.
	 */
	public void buy(int fen, int feeIndex) {
		FyPay.pay(this, fen, feeIndex, payResult);
	}

	public void buy(int fen, int feeIndex, String userID) {
		FyPay.pay(this, fen, feeIndex, userID, payResult);
	}

	public void leave() {
		FyPay.onExit(this, new FyPay.FyExitCallback() {
			public void onExit() {
				System.out.println("exit");
			}

			public void onCancel() {
				System.out.println("exit cancelled");
			}
		});
	}
}
