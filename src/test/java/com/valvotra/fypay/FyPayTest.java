/*
 * Drives FyPay's static API under Robolectric and checks which SDK a SIM selects, how each SDK
 * answer becomes one callback code, the retry after a busy answer, the pay report sent to a local
 * HTTP server, and the lifecycle, music, more-games and exit calls. Results are read from the SDK
 * classes' log messages and from the records the callback writes. Each SDK class answers with what
 * its answerWith last set, and that setting is static, so a test sets it before paying.
 */
package com.valvotra.fypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;

import com.cmgameutil.sdk.cmgameutil.CMGameUtil;
import com.sun.net.httpserver.HttpServer;
import com.unicom.dcLoader.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class FyPayTest {
	private Activity activity;
	/**
	 * Filled by cb with "feeIndex code" strings; pay(int) clears it so each check sees only its
	 * own call.
	 */
	private final List<String> results = new ArrayList<>();
	private final FyPay.FyPayCallback cb = new FyPay.FyPayCallback() {
		public void onPayFailed(int feeIndex, int errCode, String errDesc) {
			results.add(feeIndex + " " + errCode);
		}

		public void onPaySuccessd(int feeIndex, String transInfo) {
			results.add(feeIndex + " " + FyPay.FYPAY_RET_SUCCESS);
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// FyPay keeps these for the life of the process, and every test of a run shares it
		for (String name : new String[] { "uID", "sdkInitFlag" }) {
			Field field = FyPay.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("uID") ? null : false);
		}
	}

	private void start(String imsi) {
		shadowOf(activity.getSystemService(TelephonyManager.class))
				.setSubscriberId(imsi);
		FyPay.onInit(activity);
	}

	private List<String> pay(int feeIndex) {
		results.clear();
		// The callbacks fire before pay returns, so the list is complete when returned; the busy
		// case is the one exception.
		FyPay.pay(activity, 100, feeIndex, cb);
		return results;
	}

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Newest message for the tag, or null if none, so a check reads the last call made.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	@Test
	public void initStartsTheSdksAndPicksTheCarrierBySim() {
		start("460001234567890");
		assertEquals("init 300008888888 bj_demo", lastLog("CMGameUtil"));
		assertEquals("onAppStart", lastLog("PushAgent"));
		assertEquals("enable fywx_demo",
				ShadowLog.getLogsForTag("PushAgent").get(0).msg);

		// Each row is a subscriber id, the log tag of the SDK expected to bill, and that SDK's
		// message. Prefixes 46000, 46002 and 46007 go to CMGameUtil, 46001 and 46006 to Utils, and
		// 46003, 46005 and 46011 to EgamePay.
		String[][] cases = { { "460021", "CMGameUtil", "doBilling 001" },
				{ "460071", "CMGameUtil", "doBilling 001" },
				{ "460011", "Utils", "pay 9001" },
				{ "460061", "Utils", "pay 9001" },
				{ "460031", "EgamePay", "pay TOOL1" },
				{ "460051", "EgamePay", "pay TOOL1" },
				{ "460111", "EgamePay", "pay TOOL1" },
				// no SIM, or another carrier's: the manifest's FYWX_PAY_TYPE
				{ null, "EgamePay", "pay TOOL1" },
				{ "310260", "EgamePay", "pay TOOL1" } };
		for (String[] c : cases) {
			// Clearing first keeps an earlier row's message from satisfying this row.
			ShadowLog.clear();
			start(c[0]);
			pay(0);
			assertEquals(c[0], c[2], lastLog(c[1]));
		}
	}

	@Test
	public void feeDescriptionIsTheDecodedAsset() throws Exception {
		// partners[3] holds the same AppID that init passes to CMGameUtil.
		JSONObject json = new JSONObject(FyPay.getJsonString(activity));
		assertEquals("300008888888", json.getJSONArray("partners")
				.getJSONObject(3).getString("AppID"));
	}

	@Test
	public void andGameAnswersMapToOneCallbackEach() {
		start("460001");
		// Rows are CMGameUtil's result code, its argument and the expected record: code 1 with "0"
		// is success, code 1 with "10" gives -12, code 3 gives -5 and code 2 gives -1.
		Object[][] cases = { { 1, "0", "0 0" }, { 1, "10", "0 -12" },
				{ 3, "0", "0 -5" }, { 2, "0", "0 -1" } };
		for (Object[] c : cases) {
			CMGameUtil.answerWith((Integer) c[0], c[1]);
			assertEquals(List.of(c[2]), pay(0));
		}
	}

	@Test
	public void unicomAnswersMapToOneCallbackEach() {
		start("460011");
		// Utils flag 1 gives success 0, 2 gives -1 and 3 gives -5.
		int[][] cases = { { 1, 0 }, { 2, -1 }, { 3, -5 } };
		for (int[] c : cases) {
			Utils.getInstances().answerWith(true, c[0]);
			assertEquals(List.of("0 " + c[1]), pay(0));
		}
	}

	@Test
	public void eGameAnswersMapToOneCallbackEach() {
		start("460031");
		String[][] cases = { { "success", "0 0" }, { "cancel", "0 -5" },
				{ "failed", "0 -1" } };
		for (String[] c : cases) {
			EgamePay.answerWith(c[0]);
			assertEquals(List.of(c[1]), pay(0));
		}
	}

	@Test
	public void unicomWaitsForItsInit() {
		start("460011");
		Utils.getInstances().answerWith(false, 1);
		// While Utils is not ready, pay answers -10 at once; the next pay returns only its own
		// success, so the first was not retried.
		assertEquals(List.of("0 -10"), pay(0));
		Utils.getInstances().answerWith(true, 1);
		assertEquals(List.of("0 0"), pay(0));
	}

	@Test
	public void feeIndexPastTheListIsADescError() {
		// Utils is made ready so that a not-ready setting left by another test cannot answer the
		// 460011 row first.
		Utils.getInstances().answerWith(true, 1);
		for (String imsi : new String[] { "460001", "460011", "460031" }) {
			start(imsi);
			// Fee index 3 is past every carrier's list and gives -11 with that index.
			assertEquals(imsi, List.of("3 -11"), pay(3));
		}
	}

	@Test
	public void busyAndGamePaysAgainAfter35Seconds() {
		start("460001");
		// After this answer no callback comes yet; switching to code 1 makes the retry succeed.
		CMGameUtil.answerWith(Integer.MIN_VALUE, "0");
		assertEquals(List.of(), pay(1));
		CMGameUtil.answerWith(1, "0");
		// The retry is due at 35 seconds of looper time: nothing at 34, the result one second
		// later.
		ShadowLooper.idleMainLooper(34, TimeUnit.SECONDS);
		assertEquals(List.of(), results);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("1 0"), results);
	}

	@Test
	public void payOfAGameWithAUserIdIsReported() throws Exception {
		BlockingQueue<String> reports = new LinkedBlockingQueue<>();
		HttpServer server = PayServer.start("{\"code\":0}", reports::add);
		try {
			start("460001");
			CMGameUtil.answerWith(1, "0");
			pay(0);
			// A pay without a userId is not reported, so nothing arrives within a second.
			assertNull(reports.poll(1, TimeUnit.SECONDS));

			FyPay.pay(activity, 600, 2, "player1", cb);
			// 600 fen is reported as rechargeAmount=6, chargeindex is the fee index 2, and
			// result=0 means success.
			assertEquals("userId=player1&checkpointId=0&rechargeAmount=6"
					+ "&count=0&countType=0&rechargeType=10&isReward=0"
					+ "&invitee=&msg=Success&result=0&chargeindex=2&version=3",
					reports.poll(10, TimeUnit.SECONDS));
			// {"code":0} is taken: no resend
			assertNull(reports.poll(1, TimeUnit.SECONDS));

			FyPay.pay(activity, 605, 2, "player1", cb);
			// 605 fen becomes 6.05, with the dot percent-encoded as %2E.
			assertTrue(reports.poll(10, TimeUnit.SECONDS).contains(
					"&rechargeAmount=6%2E05&"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void reportIsSentFiveTimesAtMostWhileRefused() throws Exception {
		BlockingQueue<String> reports = new LinkedBlockingQueue<>();
		// Every report gets code 1, so each one is resent.
		HttpServer server = PayServer.start("{\"code\":1}", reports::add);
		try {
			start("460001");
			// Code 2 makes the pay fail, so every report carries result=-1.
			CMGameUtil.answerWith(2, "0");
			FyPay.pay(activity, 100, 0, "player1", cb);
			for (int i = 0; i < 5; i++)
				assertTrue(reports.poll(10, TimeUnit.SECONDS)
						.contains("result=-1"));
			// Nothing arrives after the fifth send, which shows the cap of five.
			assertNull(reports.poll(2, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void lifecycleGoesToUnicom() {
		// No onInit here: after setUp's reset, onResume and onPause still reach Utils.
		FyPay.onResume(activity);
		assertEquals("onResume", lastLog("Utils"));
		FyPay.onPause(activity);
		assertEquals("onPause", lastLog("Utils"));
	}

	@Test
	public void musicSettingIsAndGames() {
		// The answer follows GameInterface on each call, so flipping the setting flips
		// isMusicEnable.
		GameInterface.setMusicEnabled(false);
		assertFalse(FyPay.isMusicEnable());
		GameInterface.setMusicEnabled(true);
		assertTrue(FyPay.isMusicEnable());
	}

	@Test
	public void moreGamesGoToAndGame() {
		FyPay.enterMoreGames(activity);
		assertEquals("viewMoreGames", lastLog("GameInterface"));
	}

	@Test
	public void exitDialogCancelled() {
		List<String> calls = new ArrayList<>();
		FyPay.onExit(activity, new FyPay.FyExitCallback() {
			public void onExit() {
				calls.add("exit");
			}

			public void onCancel() {
				calls.add("cancel");
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		assertEquals("Do you really want to leave the game?",
				shadowOf(dialog).getMessage().toString());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.getText().toString());
		// The button's handling is posted to the main looper, so it must be idled before onCancel
		// has run and the dialog is dismissed.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("cancel"), calls);
		assertFalse(dialog.isShowing());
	}
}
