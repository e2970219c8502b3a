/*
 * Shows a fortune result as a server web page. newInstance stores the menu code, the result JSON
 * string and a fallback page code in the arguments. After the activity is created, the fragment
 * looks up the menu, builds a page URL from the page code, the result's unique id and the user's
 * id and token, and loads it into a WebView with JavaScript enabled. Page loads reported by
 * CustomWebViewClient arrive in onLoadingUrl, which dispatches on the function name to
 * CustomWebViewClientLogic with STACK_TAG_RESULT. The WebView is kept in a field so onDestroy can
 * stop and destroy it.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.model.fragment.CustomWebViewClientLogic;
import jp.co.bravazo.android.fortune_app.util.CustomWebViewClient;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;

import org.json.JSONObject;

/**
 * 占い結果フラグメント
 */
public class ResultFragment extends BaseFragment implements CustomWebViewClient.OnLoadingUrlListener {

    private static final String TAG = ResultFragment.class.getSimpleName();

    /** GA用のページコード */
    private static final String GA_PAGE_CODE = "鑑定結果";

    /** 結果のwebページ表示。フラグメント開放時に開放するため変数に保持 */
    private WebView resultWebView;

    /** ダイアログID：結果表示エラーダイアログ */
    private static final int DIALOG_ID_SHOW_RESULT_ERROR = 100;

    /** メニューコードキー */
    private static final String KEY_RESULT_MENU_CODE_KEY = "result_menu_code_key";

    /** 結果データキー */
    private static final String KEY_RESULT_DATA_KEY = "result_data_key";

    /** ページキー */
    private static final String KEY_RESULT_PAGE_KEY = "result_page_key";

    /***
     * 引数を設定してインスタンス生成。ページコードはデフォルト生成
     *
     * @param menuCode
     * @param resultData
     * @return
     */
    public static ResultFragment newInstance(String menuCode, String resultData) {
        // Uses "result" as the fallback page code, the same default getPageCode applies when the
        // argument is missing.
        return newInstance(menuCode, resultData, "result");
    }

    /***
     * 引数を設定してインスタンス生成
     *
     * @param menuCode
     * @param resultData
     * @param resultPage
     * @return
     */
    public static ResultFragment newInstance(String menuCode, String resultData, String resultPage) {

        ResultFragment resultFragment = new ResultFragment();

        Bundle args = new Bundle();
        args.putString(KEY_RESULT_MENU_CODE_KEY, menuCode);
        args.putString(KEY_RESULT_DATA_KEY, resultData);
        args.putString(KEY_RESULT_PAGE_KEY, resultPage);
        // Values are kept in the fragment arguments rather than in fields, so they are still there
        // when the fragment is recreated from saved state.
        resultFragment.setArguments(args);

        return resultFragment;
    }

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //処理開始ログ
        String TAG2 = TAG.concat("#onCreateView");
        Log.d(TAG2, "start onCreateView");

        // Inflated with a null parent, so no layout parameters from the container are applied to
        // the root view.
        View myFragmentView = inflater.inflate(R.layout.fragment_result, null);

        Log.d(TAG2, "end onCreateView");

        return myFragmentView;
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        //GA計測開始
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);

        //メニューコード
        String menuCode = this.getArguments().getString(KEY_RESULT_MENU_CODE_KEY, "");

        //メニュー構造体を取得
        MenuJsonBean menuJsonBean = this.getMenu();

        //メニュー構造体よりメニューを取得する(Page Codeを設定するため)
        Menu selectedMenu = menuJsonBean.getMenuFromCode(menuCode);
        // An unknown or empty menu code stops setup here. No WebView is configured, so
        // resultWebView stays null and destroyWebView later skips it.
        if (null == selectedMenu) {
            //メニューがnullだった場合やめる
            MessageDialogFragment.newInstance("表示失敗", "結果の表示に失敗しました。",
                    true, DIALOG_ID_SHOW_RESULT_ERROR, this.getMainActivity()).show(this.getFragmentManager(), null);
            return;
        }

        //結果データを取得
        String resultDataStr = this.getArguments().getString(KEY_RESULT_DATA_KEY);
        JSONObject resultJsonObject = JsonUtility.createJSONObject(resultDataStr);
        FortuneResult fortuneResultBean = new FortuneResult(resultJsonObject);

        //ユーザー情報を取得
        UserJsonBean userJsonBean = this.getUser();

        // Taken from the menu's options when they hold a non-null result_page, otherwise from the
        // page argument.
        String pageCode = this.getPageCode(selectedMenu);
        String fortuneResultId = fortuneResultBean.getUniqueId();
        String userId = userJsonBean.getId();
        String userToken = userJsonBean.getToken();

        // The pieces are joined in order. For example, page code result, result id 12, user id 3
        // and token t give a URL ending in
        // /app/page.html?page_code=result&result_id=12&user_id=3&user_token=t.
        String url = StringUtility.append("https://",
                this.getResources().getString(R.string.server_host),
                "/app/page.html?",
                "page_code=",
                pageCode,
                "&result_id=",
                fortuneResultId,
                "&user_id=",
                userId,
                "&user_token=",
                userToken);

        // Looked up through the activity, so the layout must already be attached, which holds by
        // the time afterOnActivityCreated runs.
        this.resultWebView = (WebView) this.getActivity().findViewById(R.id.result_webview);
        this.resultWebView.getSettings().setJavaScriptEnabled(true);
        this.resultWebView.getSettings().setAppCacheEnabled(true);

        //webviewクライアント
        CustomWebViewClient customWebViewClient =
                new CustomWebViewClient(this.getActivity(), this);

        // The client reports each loading URL back to this fragment through onLoadingUrl.
        this.resultWebView.setWebViewClient(customWebViewClient);

        //サーバーの上記ページを表示
        this.resultWebView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // destroyWebView runs after the superclass teardown and releases the field, so the view is
        // not kept after the fragment goes away.
        super.onDestroy();

        //WebViewの処理停止
        this.destroyWebView();
    }

    private String getPageCode(Menu menu) {

        String pageCode;

        //メニューより取得
        JSONObject optionsJsonObject = menu.getOptions();

        //resultPageがnullの場合引数の値を取得する
        if (null == optionsJsonObject || optionsJsonObject.isNull("result_page")) {
            // With no options, or a null result_page in them, the page argument is used, and it
            // defaults to result if that key is absent.
            pageCode = this.getArguments().getString(KEY_RESULT_PAGE_KEY, "result");
        } else {
            //result_pageを取得
            pageCode = JsonUtility.getString(optionsJsonObject, "result_page", "");
        }

        return pageCode;
    }

    /**
     * Webページが読み込むときに走る処理
     * 現在function名を判定している
     *
     * @param view
     * @param url
     * @param function
     */
    @Override
    public void onLoadingUrl(WebView view, String url, String function) {

        //TAG作成
        String TAG2 = TAG.concat("#onLoadingUrl");
        // String.concat throws on null, so url and function must both be non-null when the client
        // calls in. A new logic object bound to the main activity is created for each call.
        DebugLogger.d(TAG2, "url = ".concat(url));
        DebugLogger.d(TAG2, "function = ".concat(function));

        //Webviewに対する処理をもったロジック
        CustomWebViewClientLogic customWebViewClientLogic =
                new CustomWebViewClientLogic(this.getMainActivity());

        //各ページ表示時の処理
        if (function.equals("open_menu_list")) {

            //メニュー一覧表示
            customWebViewClientLogic.funcOpenMenuList("STACK_TAG_RESULT");
        } else if (function.equals("open_menu")) {

            //占いメニュー表示
            customWebViewClientLogic.funcOpenMenu(url, function, "STACK_TAG_RESULT");
        } else if (function.equals("open_book_menu_schedule")) {

            //スケジュールページ表示
            customWebViewClientLogic.funcOpenBookMenuSchedule(url, function, "STACK_TAG_RESULT");
        } else if (function.equals("open_book")) {

            //bookページ表示
            customWebViewClientLogic.funcOpenBook(url, function, "STACK_TAG_RESULT");
        } else if (function.equals("open_self_profile")) {

            //自分のプロフィール(処理なし)
        } else if (function.equals("open_settings")) {

            //各種設定(処理なし)
        } else {
            // Unrecognised functions are only logged; open_self_profile and open_settings are
            // matched above but do nothing.
            Log.w(TAG2, "不明なfunction function = ".concat(function));
            Log.w(TAG2, "url = ".concat(url));
        }
    }

    @Override
    public boolean onDialogButtonClick(DialogFragment dialog, DialogInterface dialogInterface, int which, int id) {

        boolean isCallSuper = false;

        // Pops back for the error dialog, but the method returns false for every id.
        if (DIALOG_ID_SHOW_RESULT_ERROR == id) {

            //前の画面へ戻る
            super.popBackStack();
        }

        return isCallSuper;
    }

    /**
     * WebViewの処理の停止。onDestroyで実行
     */
    private void destroyWebView() {

        //webviewの処理停止
        if (null != this.resultWebView) {
            // Loading is stopped and both clients are detached before destroy, so no further
            // callbacks reach this fragment. Nulling the field makes a second call do nothing.
            this.resultWebView.stopLoading();
            this.resultWebView.setWebChromeClient(null);
            this.resultWebView.setWebViewClient(null);
            this.resultWebView.destroy();
            this.resultWebView = null;
        }
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_RESULT;
    }
}
