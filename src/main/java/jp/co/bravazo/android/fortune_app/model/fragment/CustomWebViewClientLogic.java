/*
 * Turns URLs caught by a WebView into navigation on MainActivity. Each funcX method pulls
 * parameters out of the URL's query string and calls a start...Fragment method on the activity or
 * an action on TopFragment. getUrlQueryMap hands the text after the first "?" to StringUtility for
 * parsing. The activity is held weakly and fetched again through getMainActivity on every call.
 * funcSendClick is the only asynchronous path: it passes a click tag to UserUtility.updateClick on
 * a background thread, then goes back to the calling thread through a Handler to open settings
 * when asked.
 */
package jp.co.bravazo.android.fortune_app.model.fragment;

import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.fragment.TopFragment;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.UserUtility;

import org.json.JSONObject;

/**
 * WebViewの実装ロジッククラス
 */
public class CustomWebViewClientLogic {

    private static final String TAG = CustomWebViewClientLogic.class.getSimpleName();

    /**
     * A weak reference, so this object does not keep the activity alive; get() yields null once
     * the activity has been collected, and funcSendClick checks for that before navigating.
     */
    private WeakReference<MainActivity> activity;

    public CustomWebViewClientLogic(MainActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Any exception during parsing is printed and the method returns null instead of a map.
     */
    private static HashMap<String, String> getUrlQueryMap(String url) {
        HashMap<String, String> queryMap = null;

        try {
            // Example: "x?book_name=abc" leaves "book_name=abc". With no "?", indexOf gives -1 and
            // substring(0) keeps the whole URL as the query text.
            url = url.substring(url.indexOf("?") + 1);
            queryMap = StringUtility.convertStringToQueryParameterMap(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return queryMap;
    }


    /**
     * 占いメニューを表示
     * @param url URL文字列
     */
    public void funcOpenMenuList(String url) {
        // The whole URL is passed on unparsed; the menu list fragment receives it as is.
        getMainActivity().startMenuListFragment(url);
    }


    /**
     * メニューを表示
     * @param url URL文字列
     * @param function 表示タイプ
     * @param stackTag スタックに積むフラグメントTag
     */
    public void funcOpenMenu(String url, String function, String stackTag) {
        String methodTag = TAG + "#funcOpenMenu";

        HashMap<String, String> queryMap = CustomWebViewClientLogic.getUrlQueryMap(url);
        // Only the menu_code parameter is read; the detail fragment gets an empty string as its
        // second argument.
        if (queryMap.get("menu_code") != null) {

            getMainActivity().startFortuneDetailFragment(queryMap.get("menu_code"), "", stackTag);

        } else {
            Log.w(methodTag, "メニューコードが見つかりませんでした");
        }
    }


    /**
     * 本メニューのスケジュールを表示
     * @param url URL文字列
     * @param function 表示タイプ
     * @param stackTag スタックに積むフラグメントTag
     */
    public void funcOpenBookMenuSchedule(String url, String function, String stackTag) {
        // The URL is not parsed here: the book fragment always opens in "notice" mode with an
        // empty book name.
        getMainActivity().startBookFragment("notice", "", stackTag);
    }


    /**
     * 本を表示
     * @param url URL文字列
     * @param function 表示タイプ
     * @param stackTag スタックに積むフラグメントTag
     */
    public void funcOpenBook(String url, String function, String stackTag) {
        String methodTag = TAG + "#funcOpenBook";

        HashMap<String, String> queryMap = CustomWebViewClientLogic.getUrlQueryMap(url);
        String bookName = queryMap.get("book_name");

        if (bookName != null) {
            // Unlike the schedule path, this uses "normal" mode and passes the book name taken
            // from the query.
            getMainActivity().startBookFragment("normal", bookName, stackTag);
        } else {
            Log.w(methodTag, "ブックネームが見つかりませんでした");
        }
    }


    private MainActivity getMainActivity() {
        return activity.get();
    }


    /**
     * デイリーの占いを実行
     * @param url URL文字列
     * @param function 表示タイプ
     * @param currentFragment 現在のフラグメント
     */
    public void funcOpenDailyResult(String url, String function, Fragment currentFragment) {
        String methodTag = TAG + "#funcOpenDailyResult";

        HashMap<String, String> queryMap = CustomWebViewClientLogic.getUrlQueryMap(url);
        String menuCode = queryMap.get("menu_code");

        if (menuCode != null) {
            // The menu's options come from a MenuJsonBean built on the fragment's context.
            // page_code starts as "result" and keeps that value when the options are null;
            // "result" is also the fallback given to JsonUtility.getString.
            MenuJsonBean menuJsonBean = new MenuJsonBean(currentFragment.getContext());
            JSONObject option = menuJsonBean.getMenuFromCode(menuCode).getOptions();

            String pageCode = "result";
            if (option != null) {
                pageCode = JsonUtility.getString(option, "page_code", "result");
            }

            // Only a TopFragment can run the fortune. "daily" is passed as the third argument
            // here, whereas funcOpenResultFromTop passes null.
            if (currentFragment instanceof TopFragment) {
                ((TopFragment)currentFragment).doFortune(menuCode, pageCode, "daily");
            } else {
                Log.e(TAG + "#funcOpenDailyResult", "不明なフラグメント : " + currentFragment);
            }

        } else {
            Log.w(methodTag, "メニューコードが見つかりませんでした");
        }
    }


    /**
     * トップから占い結果を表示
     * @param url URL文字列
     * @param function 表示タイプ
     * @param currentFragment 現在のフラグメント
     */
    public void funcOpenResultFromTop(String url, String function, Fragment currentFragment) {
        String methodTag = TAG + "#funcOpenResultFromTop";

        HashMap<String, String> queryMap = CustomWebViewClientLogic.getUrlQueryMap(url);
        String menuCode = queryMap.get("menu_code");

        if (menuCode != null) {
            MenuJsonBean menuJsonBean = new MenuJsonBean(currentFragment.getContext());
            JSONObject option = menuJsonBean.getMenuFromCode(menuCode).getOptions();

            String pageCode = "result";
            if (option != null) {
                pageCode = JsonUtility.getString(option, "page_code", "result");
            }

            if (currentFragment instanceof TopFragment) {
                // With no or an empty result_id the fortune is run fresh; with one, a stored
                // result is opened in the result fragment instead.
                String resultId = queryMap.get("result_id");
                if (StringUtility.isNullOrEmpty(resultId)) {
                    ((TopFragment)currentFragment).doFortune(menuCode, pageCode, null);
                } else {
                    // resultIdからの遷移
                    JSONObject idInfo = new JSONObject();
                    // Builds a nested id object; for example, result_id=abc becomes
                    // {"_id":{"$id":"abc"}} and is passed on as that string.
                    JSONObject stringInfo = new JSONObject();
                    JsonUtility.putValue(stringInfo, "$id", resultId);
                    JsonUtility.putJsonObjValue(idInfo, "_id", stringInfo);
                    // The result is stacked under "STACK_TAG_TOP_FRAGMENT" whatever the current
                    // fragment's own tag is.
                    getMainActivity().startResultFragment(menuCode, idInfo.toString(), pageCode, "STACK_TAG_TOP_FRAGMENT");
                }
            } else {
                Log.e(TAG + "#funcOpenDailyResult", "不明なフラグメント : " + currentFragment);
            }

        } else {
            Log.w(methodTag, "メニューコードが見つかりませんでした");
        }
    }


    /**
     * クリックを送信し、必要なら設定画面を開く
     * @param url URL文字列
     * @param function 表示タイプ
     * @param currentFragment 現在のフラグメント
     */
    public void funcSendClick(final String url, final String function, Fragment currentFragment) {
        String methodTag = TAG + "#funcSendClick";

        HashMap<String, String> queryMap = CustomWebViewClientLogic.getUrlQueryMap(url);
        String clickTag = queryMap.get("click_tag");

        if (clickTag != null) {
            // A final copy, so the anonymous Runnable below can capture it.
            final String fixClickTag = clickTag;
            // Created on the calling thread, so it binds to that thread's Looper and the settings
            // navigation posted later runs there. new Handler() throws if the calling thread has
            // no Looper.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                public void run() {

                    try {
                        // Runs on the new thread, so a slow update does not block the thread that
                        // received the URL.
                        UserUtility.updateClick(fixClickTag);

                    } catch (BravazoServerException e) {
                        Log.e(TAG + "#funcSendClick", "error : ", e);
                        e.printStackTrace();

                    } finally {
                        // This runs in finally, so settings still open after a failed update. Only
                        // BravazoServerException is caught; any other exception still propagates
                        // after this post has been queued.
                        handler.post(new Runnable() {
                            public void run() {
                                // Only the "open_settings" function opens the settings screen;
                                // every other function just sends the click. Nothing opens once
                                // the activity has been collected.
                                if ("open_settings".equals(function) && getMainActivity() != null) {
                                    getMainActivity().startSettingFragment("STACK_TAG_TOP_FRAGMENT");
                                }
                            }
                        });
                    }
                }
            }).start();
        } else {
            Log.w(methodTag, "click_tagが見つかりませんでした");
        }
    }


}
