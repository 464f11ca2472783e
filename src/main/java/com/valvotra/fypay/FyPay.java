/*
 * Hides several carrier billing SDKs behind one static API. onInit reads manifest meta-data and
 * the SIM's IMSI to choose a CHANNEL_TYPE, loads that channel's fee-code table from an encoded
 * asset, and starts the SDKs. pay wraps the caller's callback in FyPayResultHandler, and
 * payDirectly then posts a channel-specific task to the UI thread; that task's listener maps SDK
 * results to FYPAY_RET_* codes. All state is static (channelType, feeIndex, uID, verCode), so
 * onInit must run before pay, and every Context passed in is cast to Activity.
 */
package com.valvotra.fypay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.cmgameutil.sdk.cmgameutil.CMGameUtil;
import com.umeng.message.PushAgent;
import com.unicom.dcLoader.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FyPay {
	/**
	 * Codes given as errCode to onPayFailed; FYPAY_RET_SUCCESS is used only internally, as the
	 * result value in reports and as the success marker in UnipayListener.
	 */
	public static final int FYPAY_RET_SUCCESS = 0;
	public static final int FYPAY_RET_FAILED = -1;
	public static final int FYPAY_RET_NO_NETWORK = -2;
	public static final int FYPAY_RET_NO_SIM = -3;
	public static final int FYPAY_RET_CONFIG_ERROR = -4;
	public static final int FYPAY_RET_USER_ABORT = -5;
	public static final int FYPAY_RET_SYSTEM_BUSY = -6;
	public static final int FYPAY_RET_INVALID_PARAMENT = -7;
	public static final int FYPAY_RET_SYSTEM_FORBIDDEN = -8;
	public static final int FYPAY_RET_INVALID_USER = -9;
	public static final int FYPAY_RET_INIT_NOT_FINISH = -10;
	public static final int FYPAY_RET_DESC_FILE_ERROR = -11;
	public static final int FYPAY_RET_TIMEOUT = -12;

	/**
	 * After wrapping by FyPayResultHandler, the caller receives at most one of these calls per pay
	 * request; feeIndex is the index the caller passed to pay.
	 */
	public interface FyPayCallback {
		public void onPayFailed(int feeIndex, int errCode, String errDesc);

		public void onPaySuccessd(int feeIndex, String transInfo);
	}

	/**
	 * Read from manifest meta-data FYWX_CHANNEL_ID and used as the push message channel.
	 */
	private static String channel;
	/**
	 * Read from FYWX_BJ_CHANNEL_ID and handed to CMGameUtil.init by FyInitTask.
	 */
	private static String fyChannel;
	private static String verCode;
	/**
	 * Caches the Unipay Utils init state; it is polled on each Unicom payment until it reports
	 * true and is then never cleared.
	 */
	private static boolean sdkInitFlag = false;
	/**
	 * Last report URL built by payResultReport; reportCallback resends this exact string on
	 * failure.
	 */
	private static String reportUrl = null;
	/**
	 * Remaining report attempts, shared by all reports and restored to 5 after a success or after
	 * giving up.
	 */
	private static int reportTimes = 5;
	private static String pkgName;
	private static PackageManager pkgManager;

	/**
	 * Fee codes of the selected channel, indexed by the feeIndex argument of pay; null when the
	 * description file fails to parse.
	 */
	private static JSONArray feeIndex;

	/**
	 * Set by the first pay call with a non-empty userID and never replaced; reports are skipped
	 * while it is empty.
	 */
	private static String uID = null;

	/**
	 * Active billing channel, first taken from the manifest and then possibly replaced by the IMSI
	 * check in initChannelType.
	 */
	private static CHANNEL_TYPE channelType;

	private static final String urlBase = "http://pay.example:8091";
	private static final String reportUrlBase = urlBase
			+ "/gameoss/user_recharge.jsp";

	/**
	 * Same as onInit(context, true).
	 */
	public static void onInit(Context context) {
		onInit(context, true);
	}

	public static void onInit(Context context, boolean directConnectFlag) {
		// Loaded before any CMGameUtil call made later by FyInitTask or FybjPayTask.
		System.loadLibrary("cmgameutil");
		pkgName = context.getPackageName();
		pkgManager = context.getPackageManager();
		String payType = null;
		try {
			ApplicationInfo appInfo = pkgManager.getApplicationInfo(pkgName,
					PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// Only NameNotFoundException is caught, so these keys are expected in the manifest
			// meta-data.
			channel = bundle.getString("FYWX_CHANNEL_ID").trim();
			fyChannel = bundle.getString("FYWX_BJ_CHANNEL_ID").trim();
			payType = bundle.getString("FYWX_PAY_TYPE").trim();

			PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, 0);
			// Sent as the version parameter in every payment report.
			verCode = String.valueOf(pkgInfo.versionCode);

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// The manifest pay type becomes the default, so initChannelType's fallbacks resolve to it;
		// an unknown or null type leaves the default at AndGame.
		channelType = CHANNEL_TYPE.getTypeByName(payType);

		CHANNEL_TYPE.setDefault(channelType);

		EgamePay.init((Activity) context);
		
		PushAgent mPushAgent = PushAgent.getInstance(context);
		mPushAgent.setMessageChannel(channel);
		mPushAgent.enable();
		mPushAgent.onAppStart();
		// Must run after setDefault, because its fallbacks read CHANNEL_TYPE.getDefault().
		initChannelType(context);
	}

	// Reads the Base64-encoded fee description from assets/FyPay.desc
	@SuppressLint("NewApi")
	public static String getJsonString(Context context) {
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		// Lines are concatenated without separators, so line breaks in the asset are dropped
		// before Base64 decoding; on any exception the method returns null instead of partial
		// text.
		String jsonString = "";

		try {
			is = context.getResources().getAssets().open("FyPay.desc");
			isr = new InputStreamReader(is);
			reader = new BufferedReader(isr);
			String line = "";

			while ((line = reader.readLine()) != null) {
				jsonString += line;
			}

			jsonString = new String(
					Base64.decode(jsonString.getBytes("utf-8"), Base64.DEFAULT));

		} catch (Exception e) {
			e.printStackTrace();
			jsonString = null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (isr != null) {
					isr.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return jsonString;
	}

	private static void initChannelType(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Choose the carrier billing SDK by the SIM's IMSI prefix
		String imsi = telManager.getSubscriberId();
		// No IMSI (no SIM or no permission result) falls back to the manifest channel. Example: an
		// IMSI starting "46001" selects Unicom whatever the manifest says.
		if (null == imsi || imsi.length() == 0) {
			channelType = CHANNEL_TYPE.getDefault();
		} else if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) {
			channelType = CHANNEL_TYPE.AndGame;
		} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
			channelType = CHANNEL_TYPE.Unicom;
		} else if (imsi.startsWith("46003") || imsi.startsWith("46005")
				|| imsi.startsWith("46011")) {
			channelType = CHANNEL_TYPE.eGame;
		} else {
			channelType = CHANNEL_TYPE.getDefault();
		}

		if (CHANNEL_TYPE.INVALID == channelType) {
			channelType = CHANNEL_TYPE.getDefault();
		}

		// Expects an object with a "partners" array whose entries have a "name" plus either
		// "feeIndex" (a code array) or, for the FywxPay entry, "AppID". Names compare
		// case-insensitively with getName(), so channel eGame matches "egame"; if several entries
		// match, the last one wins.
		try {
			String jsonString = FyPay.getJsonString(context);

			JSONObject jObject = new JSONObject(jsonString);
			JSONArray jArray = jObject.getJSONArray("partners");
			for (int i = 0; i < jArray.length(); i++) {
				jObject = jArray.getJSONObject(i);
				String payChannel = jObject.getString("name");

				if (payChannel.equalsIgnoreCase(channelType.getName())) {
					feeIndex = jObject.getJSONArray("feeIndex");
				} else if (payChannel.equalsIgnoreCase(CHANNEL_TYPE.FyPay
						.getName())) {
					// The FywxPay entry starts CMGameUtil whatever channel was selected, because
					// the default branch of payDirectly bills through CMGameUtil.
					String appID = jObject.getString("AppID");
					((Activity) context).runOnUiThread(new FyInitTask(
							context, appID));
				}
			}
		} catch (JSONException e) {
			// With feeIndex null, Unicom and eGame payments fail fast with
			// FYPAY_RET_DESC_FILE_ERROR.
			feeIndex = null;
			e.printStackTrace();
		}
	}

	public static void setTipFlag(boolean flag) {
	}

	/**
	 * Sends a payment to the SDK for channelType. Each branch runs its SDK call on the UI thread
	 * and reports through cb, which pay always passes as a FyPayResultHandler.
	 */
	private static void payDirectly(Context context, int feeValue,
			int feeIndex, FyPayCallback cb) {
		switch (channelType) {
		case Unicom:
			if (!sdkInitFlag)
				sdkInitFlag = Utils.getInstances().isInit();

			if (!sdkInitFlag) {
				if (cb != null)
					cb.onPayFailed(feeIndex, FYPAY_RET_INIT_NOT_FINISH,
							"Init not finish");
				break;
			}

			// Bounds check on the fee table. Example: with 3 codes, feeIndex 3 fails at once with
			// FYPAY_RET_DESC_FILE_ERROR.
			if (null == FyPay.feeIndex || FyPay.feeIndex.length() <= feeIndex) {
				if (null != cb) {
					cb.onPayFailed(feeIndex, FYPAY_RET_DESC_FILE_ERROR,
							"Init not finish");
				}
				return;
			}

			try {
				((Activity) context).runOnUiThread(new UnipayTask(context,
						FyPay.feeIndex.getString(feeIndex), new UnipayListener(
								feeIndex, cb)));
			} catch (JSONException e) {
				e.printStackTrace();
				if (null != cb) {
					cb.onPayFailed(feeIndex, FYPAY_RET_DESC_FILE_ERROR,
							"Init not finish");
				}
			}
			break;
		case eGame:
			if (null == FyPay.feeIndex || FyPay.feeIndex.length() <= feeIndex) {
				if (null != cb) {
					cb.onPayFailed(feeIndex, FYPAY_RET_DESC_FILE_ERROR,
							"Init not finish");
				}
				return;
			}

			((Activity) context).runOnUiThread(new EGamePayTask(context,
					feeIndex, cb));
			break;
		// Covers AndGame and every other channel type. There is no bounds check here; an
		// out-of-range index makes getString throw JSONException, which becomes
		// FYPAY_RET_DESC_FILE_ERROR.
		default:
			try {
				((Activity) context).runOnUiThread(new FybjPayTask(context,
						FyPay.feeIndex.getString(feeIndex),
						new AndGamePayListener(context, feeValue, feeIndex, cb)));
			} catch (JSONException e) {
				e.printStackTrace();
				if (null != cb) {
					cb.onPayFailed(feeIndex, FYPAY_RET_DESC_FILE_ERROR,
							"Fee desc file error");
				}
			}
			break;
		}
	}

	public static void pay(Context context, int feeValue, int feeIndex,
			String userID, FyPayCallback cb) {
		// Only the first non-empty userID is kept, so later calls with a different ID still report
		// under the first one.
		if (null == uID || uID.length() == 0)
			uID = userID;
		payDirectly(context, feeValue, feeIndex, new FyPayResultHandler(
				feeValue, cb));
	}

	/**
	 * Leaves uID unchanged, so reports are sent only if an earlier pay call supplied a user ID.
	 */
	public static void pay(Context context, int feeValue, int feeIndex,
			FyPayCallback cb) {
		payDirectly(context, feeValue, feeIndex, new FyPayResultHandler(
				feeValue, cb));
	}

	/**
	 * Passes only the first outcome to the caller and to payResultReport. Later outcomes, such as
	 * one from a delayed retry that reuses this handler, are dropped by the flag.
	 */
	private static class FyPayResultHandler implements FyPayCallback {
		private FyPayCallback cb;
		private int feeValue;

		private boolean flag = false;

		public FyPayResultHandler(int value, FyPayCallback callback) {
			cb = callback;
			feeValue = value;
			flag = false;
		}

		@Override
		public void onPayFailed(int feeIndex, int errCode, String errDesc) {
			if (false == flag) {
				cb.onPayFailed(feeIndex, errCode, errDesc);
				payResultReport(feeIndex, feeValue, errCode, errDesc);
				flag = true;
			}
		}

		@Override
		public void onPaySuccessd(int feeIndex, String transInfo) {
			if (false == flag) {
				cb.onPaySuccessd(feeIndex, transInfo);
				payResultReport(feeIndex, feeValue, FYPAY_RET_SUCCESS,
						transInfo);
				flag = true;
			}
		}
	}

	/**
	 * Builds a GET URL to the recharge endpoint and sends it on a NetworkThread, with
	 * reportCallback handling retries.
	 */
	private static void payResultReport(int feeIndex, int value, int ret,
			String msg) {
		if (null == uID || uID.length() == 0)
			return;

		StringBuilder sb = new StringBuilder(reportUrlBase);
		sb.append("?");

		sb.append("userId=" + uID);
		sb.append("&");

		sb.append("checkpointId=0");
		sb.append("&");

		// value is in hundredths and %2E is an encoded '.'. Example: 150 gives "1%2E50", 5 gives
		// "0%2E05" and 600 gives "6".
		if (value % 100 == 0)
			sb.append("rechargeAmount=" + value / 100);
		else
			sb.append("rechargeAmount=" + value / 100 + "%2E"
					+ String.format("%02d", value % 100));
		sb.append("&");

		sb.append("count=0");
		sb.append("&");

		sb.append("countType=0");
		sb.append("&");

		sb.append("rechargeType=");
		// Numeric code of the channel, for example 15 for eGame.
		sb.append(channelType.getValue());
		sb.append("&");

		sb.append("isReward=0");
		sb.append("&");

		sb.append("invitee=");
		sb.append("&");

		try {
			// If encoding throws, the msg parameter is left out but the following '&' is still
			// added.
			sb.append("msg=" + URLEncoder.encode(msg, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.append("&");

		sb.append("result=" + ret);
		sb.append("&");

		sb.append("chargeindex=" + feeIndex);

		sb.append("&version=" + verCode);

		// Kept in a static field so that reportCallback can resend it.
		reportUrl = sb.toString();
		(new NetworkThread(reportUrl, reportCallback)).start();
	}

	/**
	 * Each constant pairs the code sent as rechargeType with the name matched against partner
	 * entries in the fee description.
	 */
	private enum CHANNEL_TYPE {
		ALIPAY(1, "AliPay"), OPERATOR(2, "OPERATOR"), FyPay(3, "FywxPay"), Unipay(
				5, "Unipay"), Card(6, "Card"), Other(7, "Other"), AppStore(8,
				"AppStore"), MM(9, "MM"), AndGame(10, "AndGame"), SnowFish(11,
				"SnowFish"), HePay(12, "HePay"), iPay(13, "iPay"), Unicom(14,
				"Unicom"), eGame(15, "eGame"), ePay(16, "EasyPay"), uPay(17,
				"uPay"), zPay(18, "zPay"), ZrPay(19, "ZrPay"), GoFee(20,
				"GoFee"), UC(21, "UC"), QIHOO(22, "360"), Xiaomi(23, "xiaomi"), 
				AnZhi(24, "anzhi"), oppo(25, "oppo"),

		INVALID(-1, "INVALID");

		private String name = null;
		private int code = -1;

		/**
		 * Shared default, starting as AndGame; onInit replaces it with the manifest pay type.
		 */
		private static CHANNEL_TYPE dfltValue = AndGame;

		private CHANNEL_TYPE(int ivalue, String svalue) {
			code = ivalue;
			name = svalue;
		}

		/**
		 * Case-insensitive aliases: for example "SMS" and "FywxPay" both give FyPay, and "EasyPay"
		 * gives ePay. Null or unknown names give the current default, so this never returns
		 * INVALID, Xiaomi, AnZhi or oppo.
		 */
		public static CHANNEL_TYPE getTypeByName(String channel) {
			if (null == channel) {
				return dfltValue;
			} else if (channel.equalsIgnoreCase("ALIPAY")) {
				return ALIPAY;
			} else if (channel.equalsIgnoreCase("OPERATOR")) {
				return OPERATOR;
			} else if (channel.equalsIgnoreCase("SMS")
					|| channel.equalsIgnoreCase("FyPay")
					|| channel.equalsIgnoreCase("FywxPay")) {
				return FyPay;
			} else if (channel.equalsIgnoreCase("Unipay")) {
				return Unipay;
			} else if (channel.equalsIgnoreCase("Card")) {
				return Card;
			} else if (channel.equalsIgnoreCase("Other")) {
				return Other;
			} else if (channel.equalsIgnoreCase("AppStore")) {
				return AppStore;
			} else if (channel.equalsIgnoreCase("MM")) {
				return MM;
			} else if (channel.equalsIgnoreCase("AndGame")) {
				return AndGame;
			} else if (channel.equalsIgnoreCase("SnowFish")) {
				return SnowFish;
			} else if (channel.equalsIgnoreCase("HePay")) {
				return HePay;
			} else if (channel.equalsIgnoreCase("iPay")) {
				return iPay;
			} else if (channel.equalsIgnoreCase("unicom")) {
				return Unicom;
			} else if (channel.equalsIgnoreCase("eGame")) {
				return eGame;
			} else if (channel.equalsIgnoreCase("ePay")
					|| channel.equalsIgnoreCase("EasyPay")) {
				return ePay;
			} else if (channel.equalsIgnoreCase("uPay")) {
				return uPay;
			} else if (channel.equalsIgnoreCase("zPay")) {
				return zPay;
			} else if (channel.equalsIgnoreCase("ZrPay")) {
				return ZrPay;
			} else if (channel.equalsIgnoreCase("GoFee")) {
				return GoFee;
			} else if (channel.equalsIgnoreCase("UC")) {
				return UC;
			} else if (channel.equalsIgnoreCase("360")) {
				return QIHOO;
			}

			return dfltValue;
		}

		public int getValue() {
			return code;
		}

		public String getName() {
			return name;
		}

		/**
		 * INVALID is refused, so getDefault never returns it.
		 */
		public static void setDefault(CHANNEL_TYPE ct) {
			if (INVALID != ct)
				dfltValue = ct;
		}

		public static CHANNEL_TYPE getDefault() {
			return dfltValue;
		}
	}

	private static class FyInitTask implements Runnable {
		private Context context;
		private String appID;

		public FyInitTask(Context context, String appID) {
			this.context = context;
			this.appID = appID;
		}

		@Override
		public void run() {
			// Reads the static fyChannel, so it relies on onInit having filled it in first.
			CMGameUtil.init((Activity) context, appID, fyChannel);
		}
	}

	private static class FybjPayTask implements Runnable {
		private Context context;
		private String feeCode;
		private AndGamePayListener payListener;

		public FybjPayTask(Context context, String feeCode,
				AndGamePayListener cb) {
			this.context = context;
			this.feeCode = feeCode;
			payListener = cb;
		}

		@Override
		public void run() {
			// Bills the given fee code through CMGameUtil; the result comes back to
			// AndGamePayListener.onResult.
			CMGameUtil.doBilling(context, true, true, feeCode, null,
					payListener);
		}
	}

	private static class UnipayListener implements
			Utils.UnipayPayResultListener {
		private FyPayCallback cb;
		private int index = 0;

		public UnipayListener(int index, FyPayCallback callback) {
			this.index = index;
			cb = callback;
		}

		@Override
		public void PayResult(String paycode, int flag, int extra_flag,
				String error) {
			if (null != cb) {
				int rsp = FYPAY_RET_FAILED;
				// 1: success, 2: failed, 3: cancelled
				switch (flag) {
				case 1:
					rsp = FYPAY_RET_SUCCESS;
					break;
				case 2:
					rsp = FYPAY_RET_FAILED;
					break;
				case 3:
					rsp = FYPAY_RET_USER_ABORT;
					break;
				default:
					rsp = FYPAY_RET_FAILED;
					break;
				}

				if (FYPAY_RET_SUCCESS == rsp) {
					cb.onPaySuccessd(index, "success");
				} else {
					// Packs the raw SDK values into errDesc so that they appear in the report's
					// msg parameter.
					cb.onPayFailed(index, rsp, "payCode:" + paycode
							+ " retCode:" + flag + " payType:" + extra_flag
							+ " errorMsg:" + error);
				}
			}
		}
	}

	private static class UnipayTask implements Runnable {
		private Context context;
		private String feeCode;
		private UnipayListener payListener;

		public UnipayTask(Context context, String feeCode, UnipayListener cb) {
			this.context = context;
			this.feeCode = feeCode;
			payListener = cb;
		}

		@Override
		public void run() {
			Utils.getInstances().pay(context, feeCode, payListener);
		}
	}

	private static class AndGamePayListener implements
			GameInterface.IPayCallback {
		private int index = 0, amount;
		private FyPayCallback cb;
		private Context context;

		public AndGamePayListener(Context ctx, int value, int index,
				FyPayCallback callback) {
			this.amount = value;
			this.context = ctx;
			this.index = index;
			cb = callback;
		}

		public void onResult(int resultCode, String paycode, Object arg2) {
			switch (resultCode) {
			// Each such result schedules another full payDirectly call after 35000 ms on a Handler
			// for the calling thread's Looper. It reuses cb, so the retry's outcome goes through
			// the same FyPayResultHandler.
			case Integer.MIN_VALUE:
				// retry the payment after a delay
				new Handler().postDelayed(new DelaypayTask(context, amount, index, cb), 35000);
				break;
			case 1:
				// A result code of 1 with arg2 equal to "10" is reported as FYPAY_RET_TIMEOUT
				// instead of success.
				if ("10".equals(arg2.toString())) {
					cb.onPayFailed(index, FYPAY_RET_TIMEOUT, "Timeout");
				} else {
					cb.onPaySuccessd(index, "Success");
				}
				break;
			case 3:
				cb.onPayFailed(index, FYPAY_RET_USER_ABORT, "User Abort");
				break;
			default:
				cb.onPayFailed(index, FYPAY_RET_FAILED, "Failed");
				break;
			}
		}
	}

	/**
	 * Maps the three EgamePay outcomes to callback calls; params and errorInt are not passed on.
	 */
	private static class EGamePayListener implements EgamePayListener {
		private int index = 0;
		private FyPayCallback cb;

		public EGamePayListener(int index, FyPayCallback callback) {
			this.index = index;
			cb = callback;
		}

		public void paySuccess(Map<String, String> params) {
			if (null != cb) {
				cb.onPaySuccessd(index, "Success");
			}
		}

		public void payFailed(Map<String, String> params, int errorInt) {
			if (null != cb) {
				cb.onPayFailed(index, FYPAY_RET_FAILED, "failed");
			}
		}

		public void payCancel(Map<String, String> params) {
			if (null != cb) {
				cb.onPayFailed(index, FYPAY_RET_USER_ABORT, "user cancel");
			}
		}
	}

	private static class EGamePayTask implements Runnable {
		private Context context;
		private int index = 0;
		private FyPayCallback cb;

		public EGamePayTask(Context context, int index,
				FyPayCallback listener) {
			this.context = context;
			this.index = index;
			this.cb = listener;
		}

		@Override
		public void run() {
			try {
				HashMap<String, String> payParams = new HashMap<String, String>();
				// toolsAlias is the fee code at the caller's index; only the priority differs
				// between the two branches.
				if (CHANNEL_TYPE.ALIPAY == channelType) {
					payParams.put("toolsAlias", feeIndex.getString(index));
					payParams.put("priority", "other");
					payParams.put("useSmsPay", "true");
				} else {
					payParams.put("toolsAlias", feeIndex.getString(index));
					payParams.put("priority", "sms");
					payParams.put("useSmsPay", "true");
				}
				EgamePay.pay((Activity) context, payParams,
						new EGamePayListener(index, cb));
			} catch (JSONException e) {
				// On JSONException no callback is made, so the caller gets no outcome for this
				// request.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runnable used for AndGamePayListener's delayed retry; it calls payDirectly again with the
	 * original arguments.
	 */
	private static class DelaypayTask implements Runnable {
		private Context context;
		private FyPayCallback callback;
		private int feeValue, feeIndex;

		public DelaypayTask(Context context, int feeValue, int feeIndex,
				FyPayCallback cb) {
			this.context = context;
			this.feeValue = feeValue;
			this.feeIndex = feeIndex;
			callback = cb;
		}

		@Override
		public void run() {
			payDirectly(context, feeValue, feeIndex, callback);
		}
	}

	/**
	 * Retries the last report until the server answers with code 0. Counting down from 5, that
	 * allows one send plus up to four resends before the counter resets.
	 */
	private static NetworkThread.NetworkCallback reportCallback = new NetworkThread.NetworkCallback() {

		@Override
		public void onSuccess(JSONObject json) {
			try {
				int code = json.getInt("code");

				// A reply without "code" throws JSONException and is treated as a failure.
				if (code == 0)
					reportTimes = 5;
				else
					onFailed();
			} catch (JSONException e) {
				e.printStackTrace();
				onFailed();
			}
		}

		@Override
		public void onFailed() {
			reportTimes--;

			if (reportTimes > 0) {
				(new NetworkThread(reportUrl, reportCallback)).start();
			} else {
				reportTimes = 5;
			}
		}
	};

	/**
	 * Forwards only to the Unipay Utils lifecycle.
	 */
	public static void onResume(Context context) {
		Utils.getInstances().onResume(context);
	}

	public static void onPause(Context context) {
		Utils.getInstances().onPause(context);
	}

	/**
	 * missionEnter, missionExit, consumeProps, buyProps and gamePause have empty bodies.
	 */
	public static void missionEnter(int mission) {
	}

	public static void missionExit(long finishedScore, int isFinish) {
	}

	public static void consumeProps(int propId, int propNum) {
	}

	public static void buyProps(int propsId, int propscount, int propsCost) {
	}

	public static void gamePause(Context context) {
	}

	public static boolean isMusicEnable() {
		return GameInterface.isMusicEnabled();
	}

	public interface FyExitCallback {
		public void onExit();

		public void onCancel();
	}

	public static void enterMoreGames(Context context) {
		GameInterface.viewMoreGames(context);
	}

	public static String getUserID(Context context) {
		return "";
	}

	/**
	 * Shows a confirm dialog on the UI thread; titles and labels are looked up by resource name in
	 * the app package.
	 */
	public static void onExit(final Context context, final FyExitCallback cb) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Resources resources = context.getResources();
				String packageName = context.getPackageName();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(resources.getIdentifier("exit_confirm",
						"string", packageName));
				builder.setTitle(resources.getIdentifier("exit_confirm_title",
						"string", packageName));
				builder.setPositiveButton(
						resources.getIdentifier("exit", "string", packageName),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// cb.onExit runs before finish and System.exit(0), so it must
								// finish its work before returning.
								cb.onExit();
								((Activity) context).finish();
								System.exit(0);
							}
						});
				builder.setNegativeButton(resources.getIdentifier("exit_cancel",
						"string", packageName), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cb.onCancel();
					}
				});
				builder.create().show();
			}
		});
	}
}
