/*
 * Static helpers for in-app purchase payloads: a payload string is derived from a menu, and a
 * purchase passes verification only when its developer payload equals the payload rebuilt from the
 * same menu.
 */
package jp.co.bravazo.android.fortune_app.billing;

import android.content.Context;
import android.util.Log;

import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.StringUtility;

public class BilingUtility {

	/**
	 * Private constructor: the class holds only static methods.
	 */
	private BilingUtility() {}

	private static final String TAG = BilingUtility.class.getSimpleName();

	/**
	 * デベロッパーペイロードを作成する。
	 *
	 * @param context
	 * @param menu
	 * @return
	 */
	public static String createDeveloperPayLoad(Context context, Menu menu) {

		String tag = TAG + "#" + "createDeveloperPayLoad";

		String eventId = menu.requestServiceId(context.getResources());
		// A fixed prefix, then the menu code, an underscore and the service id; for code "A01" and
		// id "77" the payload ends in ":A01_77".
		String payload = StringUtility.append("Bravazo_App_id:", menu.getCode(), "_", eventId);

		DebugLogger.i(tag, "payload = ", payload);

		return payload;
	}

	/**
	 * デベロッパーペイロードを検証する。
	 *
	 * @param context
	 * @param purchase
	 * @param menu
	 * @return
	 */
	public static boolean verifyDeveloperPayload(Context context, Purchase purchase, Menu menu) {

		String tag = TAG + "#" + "verifyDeveloperPayload";
		DebugLogger.d(tag, "start");

		boolean result;

		// The payload is rebuilt rather than stored, so verification depends on getCode and
		// requestServiceId returning the same values as when the purchase was launched.
		String payload = createDeveloperPayLoad(context, menu);
		String developerPayload = purchase.getDeveloperPayload();

		DebugLogger.i(tag, "payload = " + payload);
		// The comparison is exact and case-sensitive, and equals is called on the rebuilt string,
		// so a null developer payload from the purchase yields false.
		DebugLogger.i(tag, "developerPayload = " + developerPayload);

		// パラメータが一致した場合は、正しい購入と判断する。
		if (payload.equals(developerPayload)) {
			Log.i(tag, "verifyDeveloperPayload:OK");
			result = true;
		} else {
			Log.w(tag, "verifyDeveloperPayload:NG");
			result = false;
		}

		DebugLogger.d(tag, "end");
		return result;
	}

	/**
	 * Thin pass-through; any IabException from the helper propagates to the caller.
	 */
	public static void consume(IabHelper iabHelper, Purchase purchase) throws IabException {
		iabHelper.consume(purchase);
	}

}
