/*
 * Sends app events to the MobileInsight SDK through static calls. init must run first, with the
 * Application and with the app id and secret taken from string resources. Later calls record one
 * purchase per menu bought, and the user's ID, gender and birth year.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.app.Application;
import android.content.Context;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.yahoo.android.mobileinsight.MICurrency;
import jp.co.yahoo.android.mobileinsight.MIUserData;
import jp.co.yahoo.android.mobileinsight.MobileInsight;
import jp.co.yahoo.android.mobileinsight.defaultevent.MIEventItems;
import jp.co.yahoo.android.mobileinsight.defaultevent.MIPurchaseEvent;

public class YahooMobileinsightManager {

    private static final String TAG = YahooMobileinsightManager.class.getSimpleName();

    public static void init(Application application) {
        Context context = application.getApplicationContext();
        // Only the app id is logged; the secret goes straight to the SDK.
        DebugLogger.d(TAG.concat("#init"), "context.getString(R.string.ymi_app_id)[" + context.getString(R.string.ymi_app_id) + "]");
        MobileInsight.init(application, context.getString(R.string.ymi_app_id), context.getString(R.string.ymi_app_secret));
    }

    /**
     * Each call reports one unit of the menu's code at the menu's price in yen, always marked as
     * an existing customer.
     */
    public static void purchaseTracking(final Menu purchaseMenu) {
        DebugLogger.d(TAG.concat("#purchaseTracking"), "log start");

        // アイテムのオブジェクトを生成する
        MIEventItems item = new MIEventItems(
                purchaseMenu.getCode(),  // アイテムのコード
                purchaseMenu.getPrice(),     // 単価 (¥)
                1 // 数量
        );

        // イベントのオブジェクトを生成する
        // 通貨種別と購入したアイテムを指定する
        MIPurchaseEvent event = new MIPurchaseEvent(MICurrency.JPY, item);

        // ユーザが新規か既存かを指定する (既存の場合は false)
        event.setNewCustomer(false);

        // 以下のパラメータを設定する
        event.setIn(null);
        event.setOut(null);
        event.setId(null);

        // MIイベントを送信する
        MobileInsight.addEvent(event);
        DebugLogger.d(TAG.concat("#purchaseTracking"), "log end");
    }

    public static void userDataTracking(final UserJsonBean userBean) {
        DebugLogger.d(TAG.concat("#userDataTracking"), "log start");

        ProfileJsonBean selfProfileJsonBean = userBean.getSelfProfile();

        MIUserData userData = MobileInsight.getUserData();
        userData.setId(userBean.getId());
        // Sex values other than 0 and 1 leave the SDK's gender as it was.
        if (selfProfileJsonBean.getSex() == 0) {
            userData.setGender(0);
        }
        else if (selfProfileJsonBean.getSex() == 1) {
            userData.setGender(1);
        }
        String birthday = selfProfileJsonBean.getBirthDate();
        // Only an eight-character birth date is used, and its first four characters become the
        // year, e.g. 12345678 gives 1234; non-digits there throw NumberFormatException.
        if (!StringUtility.isNullOrEmpty(birthday) && birthday.length() == 8) {
            userData.setBirth(Integer.parseInt(birthday.substring(0, 4)));
        }
        MobileInsight.setUserData(userData);
        DebugLogger.d(TAG.concat("#userDataTracking"), "log end");
    }
}
