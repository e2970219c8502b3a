/*
 * Shows the top screen as a WebView that loads the server's page.html with the stored user id and
 * token, and routes link calls from that page through onLoadingUrl to CustomWebViewClientLogic
 * helpers, chosen by function name. On setup, afterOnActivityCreated first uses up any pending
 * deep link saved in preferences, which either runs a free one-person fortune through doFortune or
 * opens the detail screen. It then loads the page, fetches the review text on a worker thread, and
 * may show the app introduction and purchase restore dialogs. doFortune saves the menu and page
 * code in fields and starts GetDivineThread, whose answer comes back to onGetDivine, which reads
 * those fields. Purchase restore runs on a background thread and reports through mHandler into a
 * result dialog; the show-once flags for both dialogs are kept in shared preferences.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.MainApplication;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.model.fragment.CustomWebViewClientLogic;
import jp.co.bravazo.android.fortune_app.model.option.Option;
import jp.co.bravazo.android.fortune_app.model.thread.GetDivineThread;
import jp.co.bravazo.android.fortune_app.restore.db.HistoryDao;
import jp.co.bravazo.android.fortune_app.util.CustomWebViewClient;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.OptionUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.PreferencesManager;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

import org.json.JSONObject;

/**
 * TOP画面
 */
public class TopFragment extends BaseFragment implements CustomWebViewClient.OnLoadingUrlListener {

    // ★1:ログ出力タグ
    private static final String TAG = TopFragment.class.getSimpleName();
    // ★2:GoogleAnalytics画面・イベント計測用名
    private static final String GA_PAGE_CODE = "トップ";
    // ★4:ダイアログID(定数)
    private static final int DIALOG_ID_APP_LINK = 100;
    /**
     * Request code for the fortune error dialog; onDialogButtonClick matches no branch for it, so
     * its button only closes the dialog and returns false.
     */
    private static final int DIALOG_ID_ERROR_GET_DIVINE = 102;

    // ★5:ダイアログタグ（定数）
    private static final String DIALOG_TAG_GET_DIVINE_PROGRESS = "DIALOG_TAG_GET_DIVINE_PROGRESS";
    /**
     * The one message shown for every failure in onGetDivine; the specific exception texts raised
     * there are only logged.
     */
    private static final String DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION = "鑑定に失敗しました。\n電波の良いところで再度お試しください。";
    private static final String DIALOG_TITILE_DIVINE_ERROR = "鑑定失敗";
    // ★6:プログレスダイアログ関連定数
    private static final int PROGRESS_MAX = 100;

    /**
     * Found in afterOnActivityCreated and cleared by destroyWebView; pageReload checks it for
     * null, so reloading after onDestroy does nothing.
     */
    private WebView topWebView = null;
    /**
     * fortuneMenu and pageCode are written by doFortune and read later by onGetDivine when the
     * thread reports back, so a second doFortune before the first result arrives overwrites what
     * the first result will use.
     */
    private Menu fortuneMenu = null;
    private String pageCode = null;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment; doRestoreHistory posts its result handling through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Viewの作成後の初期化処理を実行します。
     * @param inflater ビューインフレーター
     * @param container 親ビュー
     * @param savedInstanceState Bundle
     * @return ビュー
     */
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each method builds its log tag as class name plus method, for example
        // "TopFragment#onCreateView".
        String logTag = TAG.concat("#onCreateView");
        Log.d(logTag, "start onCreateView");

        // With a null root, the layout's root parameters are not resolved against container; the
        // returned view becomes this fragment's view.
        View view = inflater.inflate(R.layout.fragment_top, null);
        // ★4:GA画面イベント計測
        FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);

        Log.d(logTag, "end onCreateView");
        return view;
    }

    /**
     * Activity作成後の初期化処理を実行します。
     * @param savedInstanceState Bundle
     */
    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        // ★1:ログ出力タグ
        String logTag = TAG.concat("#afterOnActivityCreated");
        Log.d(logTag, "start afterOnActivityCreated");

        // Base setup runs before the deep link handling below reads super.getMenu() and before the
        // WebView is configured.
        super.afterOnActivityCreated(savedInstanceState);

        // Deep Linkが設定されているか？
        String uriStr = PreferencesManager.getString("deep_link_url", "");
        // Deep Link解除
        PreferencesManager.putString("deep_link_url", "");

        // できたてホヤホヤのDeep Link
        if (!StringUtility.isNullOrEmpty(uriStr)) {
            // The saved link was already cleared above, so it is handled at most once, even when
            // parsing or navigation below fails.
            Uri uri = Uri.parse(uriStr);

            if (uri != null) {
                // Only operation=open_menu with a non-empty menu_id acts; any other operation, or
                // a missing menu_id, is ignored without a message.
                String operation = uri.getQueryParameter("operation");
                String menuId = uri.getQueryParameter("menu_id");

                if (!StringUtility.isNullOrEmpty(menuId) && "open_menu".equals(operation)) {

                    // Looks up the menu by the menu_id value; an unknown code gives null and the
                    // link is dropped.
                    Menu menu = super.getMenu().getMenuFromCode(menuId);

                    if (menu != null && !StringUtility.isNullOrEmpty(menu.getCode())) {

                        // The default "result" is used unless the menu options carry a page_code.
                        // This local variable hides the field of the same name and only reaches
                        // that field through doFortune.
                        String pageCode = "result";
                        JSONObject jsonObject = menu.getOptions();
                        if (jsonObject != null) {
                            pageCode = JsonUtility.getString(jsonObject, "page_code", "result");
                        }

                        // Logs the whole saved link before its query parameters are collected.
                        Log.d(logTag, "uriStr[" + uriStr + "]");

                        // URIの中のJSONObjectを生成する
                        JSONObject paramInfo = new JSONObject();

                        // Every query parameter, including operation and menu_id, is copied into
                        // paramInfo as a string. For a repeated key, getQueryParameter returns
                        // only the first value, so later values are lost.
                        Iterator<String> iterator = uri.getQueryParameterNames().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = uri.getQueryParameter(key);
                            JsonUtility.putValue(paramInfo, key, value);
                        }

                        // Case trace: price 0 with people 1 runs the fortune at once for the
                        // user's own profile; price 0 with more people, or any non-zero price,
                        // opens the detail screen with paramInfo as JSON text. The immediate path
                        // passes null instead of the collected parameters.
                        if (menu.getPrice() == 0) {
                            // 無料占いの場合は
                            if (menu.getPeople() == 1) {
                                // 自分のみは占う
                                doFortune(menuId, pageCode, null);
                            } else {
                                super.getMainActivity().startFortuneDetailFragment(menuId, "", true, paramInfo.toString(), "STACK_TAG_TOP_FRAGMENT");
                            }
                        } else {
                            // 有料の場合は詳細起動
                            super.getMainActivity().startFortuneDetailFragment(menuId, "", true, paramInfo.toString(), "STACK_TAG_TOP_FRAGMENT");
                        }
                    }
                }
            }
        }

        // Searched through the activity instead of the fragment's view, so it only works once the
        // inflated layout is attached to the activity's view tree.
        topWebView = (WebView) getActivity().findViewById(R.id.top_webview);
        // Page scripts need JavaScript; their navigation requests reach onLoadingUrl through the
        // CustomWebViewClient set up below.
        topWebView.getSettings().setJavaScriptEnabled(true);
        topWebView.getSettings().setAppCacheEnabled(true);
        // The same preference file that holds the app link, review text and install-related flags;
        // here it only provides user_id and user_token.
        SharedPreferences sp = getActivity().getSharedPreferences (
                "fortune_pref",
                Context.MODE_PRIVATE
        );
        // The URL is built once here; pageReload reloads this same URL and does not read the
        // preferences again.
        String currentUrl = createTopUrl(sp);
        // Passing this as the listener is what makes intercepted page links call onLoadingUrl.
        CustomWebViewClient customWebViewClient = new CustomWebViewClient(getActivity(), this);
        topWebView.setWebViewClient(customWebViewClient);
        topWebView.loadUrl(currentUrl);

        // レビュー文言の確認
        getReviewMessage();

        // アプリリンク確認
        checkAppLinkDialog();

        // 購入復元確認
        checkRestoreHistory();

        // ★1:ログ出力タグ
        Log.d(logTag, "end afterOnActivityCreated");
    }

    /**
     * fragment破棄時に呼び出されます。
     * <ul>
     * <li>super.onDestroy()を実行します。</li>
     * <li>webviewを破棄してnullにします。</li>
     * </ul>
     */
    @Override
    public void onDestroy() {
        // The WebView is released after the base class teardown; destroyWebView also clears the
        // field, so later pageReload calls find null.
        super.onDestroy();
        destroyWebView();
    }

    /**
     * ダイアログのボタンをクリックしたときに呼び出されます。
     * <ul>
     * <li>アプリ紹介ダイアログの場合はボタンに応じた処理を行います。</li>
     * <li>購入復元確認ダイアログで肯定ボタンが押された場合は復元を実行します。</li>
     * </ul>
     * @param dialog ダイアログ
     * @param di ダイアログインターフェース
     * @param which クリックしたボタンのタグ
     * @param requestCode リクエストコード
     * @return true:親クラスの処理をコールします。
     */
    @Override
    public boolean onDialogButtonClick(final DialogFragment dialog
            , final DialogInterface di, final int which, final int requestCode) {
        // The app introduction dialog passes every button to onAppLinkDialogClick, which filters
        // for the positive one itself; restore confirmation acts only on the positive button.
        // Every request code returns false.
        if (requestCode == DIALOG_ID_APP_LINK) {
            onAppLinkDialogClick(di, which);
        } else if (requestCode == DIALOG_ID_RESTORE_HISTORY_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
            doRestoreHistory();
        }
        // 親クラスの処理をコールしない
        return false;
    }

    /**
     * TOP画面読み込み中の処理です。
     * <ul>
     *     <li>TOP画面からの遷移の処理を行います。</li>
     * </ul>
     */
    @Override
    public void onLoadingUrl(WebView view, String url, String function) {

        // ★1:ログ出力タグ
        String logTag = TAG.concat("#onLoadingUrl");
        // url and function must be non-null: the concat calls here and the equals tests below
        // throw on null.
        DebugLogger.d(logTag, "url = ".concat(url));
        DebugLogger.d(logTag, "function = ".concat(function));

        // A new logic object is made for each call; every branch passes the top fragment's stack
        // tag, so opened screens are tagged as coming from the top screen.
        CustomWebViewClientLogic logic = new CustomWebViewClientLogic(getMainActivity());

        // JS側関数呼び出し振り分け処理
        if (function.equals("open_menu_list")) {
            logic.funcOpenMenuList("STACK_TAG_TOP_FRAGMENT");
        } else if (function.equals("open_menu")) {
            logic.funcOpenMenu(url, function, "STACK_TAG_TOP_FRAGMENT");
        } else if (function.equals("open_book_menu_schedule")) {
            logic.funcOpenBookMenuSchedule(url, function, "STACK_TAG_TOP_FRAGMENT");
        } else if (function.equals("open_book")) {
            logic.funcOpenBook(url, function, "STACK_TAG_TOP_FRAGMENT");
        } else if (function.equals("open_self_profile")) {
            // 処理なし
        } else if (function.equals("open_settings")) {
            // open_settings is handled like a click-tracking link, not as navigation.
            logic.funcSendClick(url, function, this);
        } else if (function.equals("open_result")) {
            // メニューからの占い結果画面表示指示(/app/page.htmlでの占い結果を表示)
            logic.funcOpenResultFromTop(url, function, this);
        } else if (function.equals("open_daily_result")) {
            // Exact names are tested before the substring check below, so "open_result" is never
            // treated as a click, while a name such as "banner_click_1" matches because it
            // contains "click_" anywhere, not only at the start.
            logic.funcOpenDailyResult(url, function, this);
        } else if (function.contains("click_")) {
            // 「click_」を含むリンクからのアクセス計測用
            logic.funcSendClick(url, function, this);
        } else {
            // 未定義のインテントの場合、警告出しておく
            // ★1:ログ出力タグ
            Log.w(logTag, "不明なfunction function = ".concat(function));
            // Unknown function names are only logged at warning level, together with the URL, and
            // otherwise ignored.
            Log.w(logTag, "url = ".concat(url));
        }
    }

    @Override
    public void onResume() {
        // The base resume runs first; then the page reloads only when Utility.isAnotherDay reports
        // a date change, so a resume on the same day keeps the page's state.
        super.onResume();
        // 再開時に日付が変わっていたらページをリロード
        if(Utility.isAnotherDay(getContext())) {
            pageReload();
        }
    }

    /**
     * Public so other code can refresh the top page; it does nothing while the WebView is null.
     */
    public void pageReload() {
        String logTag = TAG.concat("#pageReload");
        DebugLogger.i(logTag, "top page 再読み込み : ", this.topWebView);

        if (this.topWebView != null) {
            this.topWebView.reload();
        }
    }

    /*
     * アプリリンク対応
     */
    private void checkAppLinkDialog() {
        // The flag is cleared only after showAppLinkDialog returns normally, so each stored true
        // flag gives at most one dialog; if showing throws, the flag stays set and the check runs
        // again next time. commit writes synchronously.
        if (isAppLinkDialog()) {
            try {
                showAppLinkDialog();
                // 表示フラグを落として保存する
                getActivity()
                        .getSharedPreferences("fortune_pref", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("is_app_link", false)
                        .commit();
            } catch (final Exception e) {
                // Failures are reported both as an event and as a screen view whose name contains
                // the stack trace; the local GA_PAGE_CODE hides the class constant of the same
                // name.
                e.printStackTrace();
                // ★2:GA Exception計測
                FirebaseManager.getInstance(getContext())
                        .trackEvent(
                                "Exception", "createAppLinkDialog"
                                , Utility.getTrace(e), 0);
                // ★5:GA画面イベント計測
                final String GA_PAGE_CODE = "/Exception?msg="
                        + Utility.getTrace(e);
                FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);
            }
        }
    }

    private String createTopUrl(SharedPreferences sp) {
        return StringUtility.append(
                "https://",
                getString(R.string.server_host),
                "/app/page.html?",
                "&user_id=",sp.getString("user_id",""),
                "&user_token=",sp.getString("user_token",""));
    }

    /**
     * Loading is stopped and both clients are removed before destroy, so no callbacks reach this
     * fragment afterwards; the field is then nulled so the destroyed instance is not used again.
     */
    private void destroyWebView() {
        if (topWebView != null) {
            topWebView.stopLoading();
            topWebView.setWebChromeClient(null);
            topWebView.setWebViewClient(null);
            topWebView.destroy();
            topWebView = null;
        }
    }
    /**
     * レビュー文言の確認
     */
    private void getReviewMessage() {
        // Saves the first option entry's review request text to preferences; it returns at once,
        // and the save happens later on the main thread.
        final String logTag = TAG.concat("#getReviewMessage");
        // Bound to the main looper on purpose, unlike mHandler, so the posted write runs on the
        // main thread whichever thread calls this.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // The application context stays valid after the fragment leaves its activity.
        final Context context = getContext().getApplicationContext();
        // オプション取得を別スレッドで行う
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    // Runs on the worker thread; a null option or an empty contents list ends the
                    // thread with a warning and leaves the stored review text unchanged.
                    Option option = OptionUtility.getOption(context);
                    if (option == null || option.getContents().isEmpty()) {

                        Log.w(logTag, "オプション情報を取得できませんでした");
                        return;
                    }

                    Log.d(logTag, "Option = ".concat(option.toString()));

                    // Only the first entry of contents is used; later entries are ignored.
                    final String message = option.getContents().get(0).getReview_request_text();

                    // The write is posted back to the main looper and uses the captured context,
                    // so it still works if the fragment has left its activity by then.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                    // レビュー文言を保存する
                    // preference利用開始
                            SharedPreferences.Editor editor = context
                                    .getSharedPreferences("fortune_pref", Context.MODE_PRIVATE)
                                    .edit();
                    editor.putString("review_request_text", message);
                    editor.commit();
                }
                    });

                } catch (Exception e) {
                    // Any failure while fetching is only printed; nothing is stored and the user
                    // sees nothing.
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Returns true only when the promoted package is not installed, is_app_link is true, and the
     * current time lies strictly between the stored start and end times.
     */
    private boolean isAppLinkDialog() {
        final String sd = "2001/01/01 00:00"; // 初期状態
        final String ed = "2030/01/01 00:00"; // 初期状態

        // ★1:ログ出力タグ
        String logTag = TAG.concat("#isAppLinkDialog");

        // preference利用開始
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

        // インストールしているアプリか判別する
        String installedPackage = prefs.getString("app_link_package", "");

        PackageManager pm = getActivity().getPackageManager();

        try {
            // A found package means it is installed, so no dialog is needed; a missing one throws
            // NameNotFoundException and the checks continue.
            pm.getApplicationInfo(installedPackage, 0);
            Log.i(logTag, "インストール済：" + installedPackage);
            // インストール済
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(logTag, "インストールされていない：" + installedPackage);
        }

        // インストールしていない場合に以下の処理をする

        // 表示フラグ
        Boolean is_app_link = prefs.getBoolean("is_app_link", false);
        // A missing is_app_link key reads as false, so the dialog needs an explicit true flag.
        if (!is_app_link) {
            Log.i(logTag, "紹介ダイアログ出力対象外");
            // 出力対象外の場合は終了
            return false;
        }

        // 出力期間が設定されている
        try {
            String start_date = prefs.getString("app_link_start_date", sd);
            String end_date = prefs.getString("app_link_end_date", ed);

            // Stored empty strings fall back to the same defaults as missing keys.
            if (start_date.length() <= 0) {
                start_date = sd;
            }
            if (end_date.length() <= 0) {
                end_date = ed;
            }

            // 現在日付を取得
            String now_string = Utility.getCurrentDate();

            // Uses the default locale and time zone. now_string is only logged; the comparison
            // uses the current Calendar time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            // ログ
            Log.d(logTag, "sd: " + start_date);
            Log.d(logTag, "ed: " + end_date);
            Log.d(logTag, "now: " + now_string);

            // A value not in "yyyy/MM/dd HH:mm" form makes parse throw, and the catch below
            // returns false.
            Date dsd = sdf.parse(start_date);
            Date ded = sdf.parse(end_date);
            Date now;
            Calendar cal = Calendar.getInstance();
            now = cal.getTime();

            // 比較対策とするデータがとれたなら比較
            Log.d(logTag, "dsd: " + dsd.getTime());
            Log.d(logTag, "ded: " + ded.getTime());
            Log.d(logTag, "dnow: " + now.getTime());
            // Both comparisons are strict: a current time exactly equal to the start or end
            // returns false.
            return (dsd.getTime() < now.getTime() && now.getTime() < ded.getTime());

        } catch (Exception pe) {
            // Any exception, not only a parse error, hides the dialog.
            Log.e(logTag, "parse exception");
            pe.printStackTrace();
            return false;
        }
    }

    private void onAppLinkDialogClick(final DialogInterface dialog, final int which) {
        // Only the positive button acts: it tracks the tap and opens the market details URI for
        // the stored package; the close button does nothing more.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // preference利用開始
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
            // 紹介するアプリのパッケージ名を取得する
            String pkgName = prefs.getString("app_link_package", "");
            FirebaseManager.getInstance(getContext()).trackEvent("他アプリ紹介","tap", "TOP画面", 0);
            startActivity(new Intent(Intent.ACTION_VIEW
                    , Uri.parse("market://details?id=" + pkgName)));
        }
    }

    private void showAppLinkDialog() {
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        // An empty default message means a missing app_link_msg shows a dialog with no text; the
        // title is null.
        String dialogMsg = prefs.getString("app_link_msg", "");

        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                null
                , dialogMsg
                , "アプリを見る"
                , "閉じる"
                , false
                , DIALOG_ID_APP_LINK
                , getMainActivity()
        );
        // Uses the fragment's own manager with no tag, unlike the restore dialogs, which use the
        // child manager.
        dialog.show(getFragmentManager(),null);

    }

    /**
     * 渡されたURLからクエリ情報をMapで返します。
     * @param urlInfo 情報付きのURL
     * @return クエリ情報のMap（変換に失敗した場合はnull）
     */
    private static HashMap<String, String> getUrlQueryMap(final String urlInfo) {
        // URLをMapに変換
        try {
            return StringUtility.convertStringToQueryParameterMap(
                    urlInfo.substring(urlInfo.indexOf("?") + 1));
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 占術詳細ページ表示
     * @param urlInfo メニュー等情報付きURL
     * @param functionName ログ出力のためのパラメータ
     */
    private void funcOpenMenu(final String urlInfo, final String functionName) {
        // ★1:ログ出力タグ
        final String TAG = TopFragment.TAG.concat("#funcOpenMenu");
        // URLをMapに変換
        HashMap<String, String> urlQuery = getUrlQueryMap(urlInfo);
        // キーにメニューコードが含まれるか
        if (urlQuery.get("menu_code") != null) {
            // メニューコードの存在チェック + 占い詳細ページ表示
            getMainActivity().startFortuneDetailFragment(urlQuery.get("menu_code"), "", "STACK_TAG_TOP_FRAGMENT");
        } else {
            // ★1:ログ出力タグ
            Log.w(TAG, "メニューコードが見つかりませんでした");
        }
    }

    /**
     * 鑑定日程案内ブック表示
     * @param urlInfo メニュー等情報付きURL
     * @param functionName ログ出力のためのパラメータ
     */
    private void funcOpenBookMenuSchedule(final String urlInfo, final String functionName) {
        getMainActivity().startBookFragment("notice", "", "STACK_TAG_TOP_FRAGMENT");
    }

    /**
     * ブック表示
     * @param urlInfo メニュー等情報付きURL
     * @param functionName ログ出力のためのパラメータ
     */
    private void funcOpenBook(final String urlInfo, final String functionName) {
        // ★1:ログ出力タグ
        final String TAG = TopFragment.TAG.concat("#funcOpenBook");
        // URLをMapに変換
        HashMap<String, String> urlQuery = getUrlQueryMap(urlInfo);
        // キーにブックネームが含まれるか
        String bookName = urlQuery.get("book_name");
        if (bookName != null) {
            // ブックネームの存在チェック + ブックネームから判明した種類のブックを表示
            getMainActivity().startBookFragment("normal", bookName, "STACK_TAG_TOP_FRAGMENT");
        } else {
            // ★1:ログ出力タグ
            Log.w(TAG, "ブックネームが見つかりませんでした");
        }
    }

    /*
     * 占いを実行します。
     */
    public void doFortune(String menuCode, String pageCode, String paramInfo) {
        // The progress dialog is shown before the lookup; if menuCode is unknown, fortuneMenu is
        // null, and the later getCode call in onGetDivine throws inside its try, which ends in the
        // error dialog.
        showDivineProgressDialog();

        UserJsonBean user = super.getUser();
        fortuneMenu = super.getMenu().getMenuFromCode(menuCode);
        this.pageCode = pageCode;

        // Uses the user's own profile; this fragment is passed as the listener that receives the
        // result in onGetDivine.
        ProfileJsonBean profile = user.getSelfProfile();
        Log.d(TAG.concat("#doFortune"), "pageCode[" + pageCode + "]");
        GetDivineThread gds = new GetDivineThread(getContext(), user, fortuneMenu, profile, null, paramInfo, this);
        gds.start();

    }

    /*----------------Progressダイアログ関連処理---------------------*/
    /**
     * 占いの実行中ダイアログを表示します。
     */
    private void showDivineProgressDialog() {
        // Spinner style with a title and a wait message; the tag set at show lets
        // dismissProgressDialog find it later.
        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("鑑定中", "しばらくお待ちください。", PROGRESS_MAX, ProgressDialog.STYLE_SPINNER, true);
        // Not cancellable, so the user cannot close it while GetDivineThread is running; only
        // onGetDivine removes it.
        progressDialog.setCancelable(false);
        progressDialog.show(getFragmentManager(), DIALOG_TAG_GET_DIVINE_PROGRESS);
    }

    /**
     * プログレスダイアログを閉じます。
     * @param dialogTag ダイアログタグ（定数で指定します）
     */
    private void dismissProgressDialog(String dialogTag) {
        // Returns without doing anything when the fragment has no manager, for example after it
        // has been detached.
        final FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        ProgressDialogFragment progressDialog;
        // findFragmentByTag gives null when no dialog with this tag is showing, so calling this
        // twice does no harm.
        progressDialog = (ProgressDialogFragment) fm.findFragmentByTag(dialogTag);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * メッセージダイアログを表示します。
     * @param title タイトル
     * @param message メッセージ
     * @param dialogRequest ダイアログリクエスト（定数より選択）
     */
    private void showErrorDialog(String title, String message, int dialogRequest) {
        // The error dialog cannot be cancelled, so only its button closes it; that click reaches
        // onDialogButtonClick with dialogRequest.
        MessageDialogFragment messageDialog = MessageDialogFragment.newInstance(title, message
                , true, dialogRequest, getMainActivity());
        messageDialog.setCancelable(false);
        messageDialog.show(getFragmentManager(), "DIALOG_TAG_ERROR");
    }

    /**
     * 占い(鑑定)が終了した際に呼び出されるリスナを処理します。<br><br>
     * 以下の処理を行います。<br>
     * <ul>
     *     <li>プログレスダイアログを閉じます。</li>
     *     <li>占い結果を表示します。</li>
     *     <li>失敗した場合はエラーダイアログを表示します。</li>
     * </ul>
     * @param divineResult 占い結果
     */
    @Override
    public void onGetDivine(final String divineResult) {
        // A result that arrives after the fragment is detached or has no activity is dropped
        // without touching any dialog.
        if (!isDetached() && getActivity() != null) {
            try {
                // Trace: an empty string throws here, the catch logs it, closes the progress
                // dialog and shows the fixed error dialog; every failure below ends the same way.
                if (StringUtility.isNullOrEmpty(divineResult)) {
                    throw new Exception("鑑定結果の取得に失敗しました。\n電波の良いところで再度お試しください。");
                }
                JSONObject result = JsonUtility.createJSONObject(divineResult);
                if (result == null) {
                    throw new Exception("鑑定結果の解析に失敗しました。\n電波の良いところで再度お試しください。");
                }

                // Parsed from the JSON object; the permission flag and menu id read below come
                // from this object.
                FortuneResult resultInfo = new FortuneResult(result);

                // A result is shown if it grants permission, or if its menu id equals "ipba1002";
                // any other goes to the catch block.
                if (resultInfo.isHasPermission()) {
                    // The progress dialog is closed before switching screens so it does not stay
                    // over the result screen.
                    dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);

                    // Uses the menu code and page code saved by doFortune and passes the result
                    // JSON text to the result screen.
                    getMainActivity().startResultFragment(fortuneMenu.getCode(), resultInfo.getResultForJsonText(), this.pageCode, "STACK_TAG_TOP_FRAGMENT");
                } else if ("ipba1002".equals(resultInfo.getMenuId())){
                    dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
                    // 画面遷移
                    getMainActivity().startResultFragment(fortuneMenu.getCode(), resultInfo.getResultForJsonText(), this.pageCode, "STACK_TAG_TOP_FRAGMENT");
                } else {
                    throw new Exception("鑑定結果の閲覧権限がありません。");
                }
            } catch (Exception e) {
                // ★1:ログ出力タグ
                Log.e(TAG.concat("#onGetDivine"), "error : ", e);
                dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
                showErrorDialog(DIALOG_TITILE_DIVINE_ERROR, DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION, DIALOG_ID_ERROR_GET_DIVINE);
            }
        }
    }
/*----------------------ここまでProgressダイアログ関連処理---------------------*/

    /*-----------------------購入復元処理-------------------------*/
    /**
     * 購入復元確認ダイアログのリクエストです。
     */
    private static final int DIALOG_ID_RESTORE_HISTORY_DIALOG = 1004;
    /**
     * 購入復元結果表示ダイアログのリクエストです。
     */
    private static final int DIALOG_ID_RESTORE_HISTORY_RESULT_DIALOG = 1005;

    /**
     * Written by the restore thread and read in the runnable posted to mHandler. restoreErrorMsg
     * is set only on a server exception and never reset, so a false result without an exception
     * shows "message[]" with the empty start value.
     */
    private boolean isRestoreResult = false;
    private String restoreErrorMsg = "";

    /**
     * TOP画面表示時に購入復元処理のチェックを行います。<br><br>
     * 以下の処理を行います。<br>
     * <ul>
     * <li>復元ダイアログ表示対象外の場合は何もしません。</li>
     * <li>ユーザ種別が更新の場合のみ判定します。</li>
     * <li>購入履歴DBにレコードが存在しない場合、未復元であれば復元済みフラグを立てて
     * 購入履歴がない旨のメッセージダイアログを表示します。</li>
     * <li>レコードが存在する場合、未復元であれば確認ダイアログを表示します。</li>
     * </ul>
     */
    private void checkRestoreHistory() {
        // Checks in order: the top-screen flag must still be true (the default), user_type must be
        // present and equal "update", and is_history_restore must be false.
        SharedPreferences SP = PreferencesManager.getSharedPreferences();
        boolean isShowDialog = SP.getBoolean("is_show_top_restore_dialog", true);
        if(!isShowDialog) {
            return;
        }
        if (SP.contains("user_type")) {

            String type = SP.getString("user_type", "new");
            if ("update".equals(type)) {
                // 購入していない（DBのデータがない）状態で、かつ購入復元を表示させるべきと判断された場合のみダイアログ表示判断実施
                HistoryDao dao = new HistoryDao(getContext());
                // The query result is cast to an ArrayList, and only its size is used.
                ArrayList paramHashListPurchased = (ArrayList) dao.paramHashListPurchased();

                // With no purchase rows, is_history_restore is set before the dialog is shown, so
                // this "nothing to restore" message appears at most once.
                if (paramHashListPurchased.size() == 0){
                    if (!SP.getBoolean("is_history_restore", false)) {
                        // preferenceに復元行ったfalgを保存
                        SP.edit().putBoolean("is_history_restore", true).apply();
                        // すでに購入者であるが、履歴DBにデータがないのでメッセージを表示する
                        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                                "購入情報の復元",
                                "復元する購入履歴がありません。",
                                true,
                                DIALOG_ID_RESTORE_HISTORY_RESULT_DIALOG,
                                getMainActivity()
                        );
                        // Not cancellable; it uses the child manager with no tag and the result
                        // request code, which onDialogButtonClick does not act on.
                        dialog.setCancelable(false);
                        dialog.show(getChildFragmentManager(),null);
                        return;
                    }
                } else {
                    // With purchase rows, the confirmation dialog is shown again on every visit
                    // until a restore result sets is_show_top_restore_dialog to false.
                    if(!SP.getBoolean("is_history_restore", false)){
                        showRestoreDialog();
                    }
                }
            }
        }
    }

    /**
     * 購入情報の復元処理を行います。<br>
     * 以下の処理を行います。<br>
     * <ul>
     * <li>別スレッドで復元を実行します。</li>
     * <li>エラーが発生した場合、エラーメッセージを保持します。</li>
     * <li>処理後、復元の結果ダイアログを表示します。</li>
     * </ul>
     */
    private void doRestoreHistory() {
        // The loading dialog is shown on the calling thread before the worker starts.
        createLoadingDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Runs the restore with the application instance and the current user; the
                    // boolean result is stored for the posted runnable.
                    boolean result = FortuneUtility.restoreFortuneResult(MainApplication.getInstance(), getUser());
                    isRestoreResult = result;

                } catch (final BravazoServerException pse) {
                    // ★1:ログ出力タグ
                    Log.e(TAG.concat("#initProfileData"), "error : ", pse);
                    pse.printStackTrace();
                    isRestoreResult = false;
                    restoreErrorMsg = pse.getMessage();
                    // Returning from the catch still runs finally, so the result dialog is posted
                    // after a server exception too; any other exception leaves run but finally
                    // still posts.
                    return;
                } finally {
                    // Dialog work is posted to mHandler rather than run on the worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the screen has left its activity, its dialogs are gone with it.
                            if (isDetached() || getActivity() == null) {
                                return;
                            }
                            // The loading dialog is closed before the result dialog appears.
                            closeLoadingDialog();

                            showRestoreResultDialog(isRestoreResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 購入情報復元の確認ダイアログを表示します。
     */
    private void showRestoreDialog() {
        // Only one button label is given, null is passed for the second, and the dialog cannot be
        // cancelled, so pressing it leads to doRestoreHistory through onDialogButtonClick.
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                "購入情報の復元",
                "購入情報を復元します。この動作は電波の良い環境で携帯の電源は切らず、アプリは開いたままにしてください。",
                "はい",
                null,
                true,
                DIALOG_ID_RESTORE_HISTORY_DIALOG,
                getMainActivity()
        );
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), null);
    }

    /**
     * 購入情報復元の結果表示ダイアログを表示します。
     * @param success 復元の成否
     */
    private void showRestoreResultDialog(boolean success) {

        // 以後TOP画面で復元ダイアログを表示しないようにpreferenceに保存しておく
        PreferencesManager.getSharedPreferences().edit().putBoolean("is_show_top_restore_dialog", false).apply();

        // The flag above is set whether or not the restore worked, so the top screen never offers
        // restore again; a failure message ends with restoreErrorMsg.
        MessageDialogFragment dialog;
        dialog = MessageDialogFragment.newInstance(
                "購入情報の復元結果",
                success ?
                        "購入情報の復元に成功しました。\n復元した購入情報は「設定」→「購入履歴」よりご確認ください。"
                        : "購入情報が復元できませんでした。\n「設定」→「購入履歴の復元」より再度お試しください。\nmessage["+ restoreErrorMsg +"]",
                true,
                DIALOG_ID_RESTORE_HISTORY_RESULT_DIALOG,
                getMainActivity()
        );
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), null);
    }

    /*-------------------Loadingダイアログ（独自）------------------*/
    /**
     * Loadingに利用するダイアログです。<br>
     * 通信時間の長いものの間に挟み、通信中にユーザが操作不可になる動きです。
     */
    private ProgressDialog mWaitDialog;

    /**
     * Loadingダイアログを表示します。<br>
     * 以下の処理を行います。<br>
     *  <ul>
     *      <li>既存のダイアログがあれば閉じます。</li>
     *      <li>アクティビティから実際にダイアログを生成して表示します。</li>
     *  </ul>
     */
    private void createLoadingDialog() {
        // すでにダイアログが作られていたら閉じる
        closeLoadingDialog();

        // A plain dialog outside the fragment managers, tracked only by mWaitDialog;
        // closeLoadingDialog runs first so two loading dialogs never overlap.
        mWaitDialog = new ProgressDialog(getMainActivity());
        mWaitDialog.setMessage("復元中");
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mWaitDialog.show();
    }

    /**
     * ダイアログを閉じます。
     */
    private void closeLoadingDialog() {
        // Dismisses only a dialog that is still showing, and clears the field in every case, so
        // calling it twice does no harm.
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
        }
        mWaitDialog = null;
    }

    /**
     * トップの画面IDを返します。
     * @return 画面ID
     */
    @Override
    public int getDisplayId() {
        // The constant other code uses to identify the top screen.
        return Define.DISPLAY_TOP;
    }
}
