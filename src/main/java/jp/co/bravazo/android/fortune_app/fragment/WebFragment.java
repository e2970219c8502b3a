/*
 * Shows either the terms-of-service page or the FAQ/inquiry page in a WebView. The choice is a
 * mode string that one of two factory methods stores in the arguments, together with a URL read
 * from string resources. The mode picks the layout and the tracked screen name during view
 * creation, and later selects the display ID. Once the activity exists, the app's version name is
 * appended to the URL as an "appv" parameter and the page is loaded. The WebView is stopped and
 * destroyed when the fragment is destroyed.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.WebViewClientPlus;

/**
 * Mode別に異なるページを表示する webFragment 1.お問い合わせ inquiry 2.利用規約 tos
 *
 */
public class WebFragment extends BaseFragment {

    /**
     * ログ用TAG
     */
    private static final String TAG = WebFragment.class.getSimpleName();

    /* ----------------------------------
     * fragmentの起動モード
     * Bundle bundleと同期させる
     * ----------------------------------
     */
    /** 利用規約 */
    private static final String WEB_PAGE_MODE_TOS = "web_page_mode_tos";
    /** お問い合わせ */
    private static final String WEB_PAGE_MODE_FAQ = "web_page_mode_faq";

    /**
     * Argument keys shared by the factory methods and the lifecycle methods that read them back.
     */
    private static final String ARGS_WEB_PAGE_MODE = "args_web_page_mode";
    private static final String ARGS_WEB_PAGE_URL = "args_web_page_url";
    /* ----------------------------------
     * ここまで同期
     * ----------------------------------
     */

    private WebView wv = null;

    // インスタンス生成------------------------------------------------------------------------------
    /**
     * @param context
     *            {@link Context}
     *
     * @return {@link WebFragment}
     */
    public static WebFragment newKiyakuInstance(Context context) {
        // Stores the terms-of-service mode and the URL from R.string.kiyaku_url, so the page is
        // fixed when the fragment is created.
        WebFragment fragment = new WebFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ARGS_WEB_PAGE_MODE, WEB_PAGE_MODE_TOS);
        bundle.putString(ARGS_WEB_PAGE_URL,
                context.getResources().getString(R.string.kiyaku_url));
        fragment.setArguments(bundle);
        return fragment;
    }

    // インスタンス生成------------------------------------------------------------------------------
    /**
     * @param context
     *            {@link Context}
     *
     * @return {@link WebFragment}
     */
    public static WebFragment newFaqInstance(Context context) {
        // Same as newKiyakuInstance, but with the FAQ mode and the R.string.inquiry_url address.
        WebFragment fragment = new WebFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ARGS_WEB_PAGE_MODE, WEB_PAGE_MODE_FAQ);
        bundle.putString(ARGS_WEB_PAGE_URL,
                context.getResources().getString(R.string.inquiry_url));
        fragment.setArguments(bundle);
        return fragment;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Override onXXXXXX()
    // //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected View afterOnCreateView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {
        final String TAG_LOG = TAG.concat("#onCreateView");
        View view = null;

        // A missing mode defaults to "", which fails both checks, logs a warning and returns a
        // null view.
        String mode = getArguments().getString(ARGS_WEB_PAGE_MODE, "");

        if (mode.equals(WEB_PAGE_MODE_FAQ)) {
            view = inflater.inflate(R.layout.fragment_inquiry, null);
            FirebaseManager.getInstance(getActivity()).trackScreenView("FAQ・お問い合わせ");
        } else if (mode.equals(WEB_PAGE_MODE_TOS)) {
            view = inflater.inflate(R.layout.fragment_tos, null);
            FirebaseManager.getInstance(getActivity()).trackScreenView("利用規約");
        } else {
            Log.w(TAG_LOG, "不明なページモード");
            DebugLogger.w(TAG_LOG, "ページモード = ", mode);
        }

        return view;
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        /* バージョン名の取得 */
        PackageInfo pkgInfo;
        try {
            pkgInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pkgInfo = null;
        }
        // The parameter begins with "&", so it is joined onto a query string already in the stored
        // URL; a version name of "X" adds "&appv=X".
        String versionAppend = "&appv=".concat(pkgInfo.versionName);

        /* WebViewのセットアップ */
        wv = (WebView) getActivity().findViewById(R.id.webview);
        // An empty anonymous subclass, so WebViewClientPlus's own behaviour handles navigation
        // inside this view.
        wv.setWebViewClient(new WebViewClientPlus() {
        });

        wv.setClickable(true);
        // JavaScript is enabled for the loaded page.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);

        String contents = getArguments().getString(ARGS_WEB_PAGE_URL);
        // The URL comes from the arguments set by the factory method, not from the mode.
        wv.loadUrl(contents.concat(versionAppend));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView after the base class has run its own teardown.
        destroyWebView();
    }

    @Override
    public int getDisplayId() {
        // Reads the same argument as afterOnCreateView; an unknown or missing mode gives 0.
        String mode = getArguments().getString(ARGS_WEB_PAGE_MODE, "");
        if (mode.equals(WEB_PAGE_MODE_FAQ)) {
            return Define.DISPLAY_INQUIRY;

        } else if (mode.equals(WEB_PAGE_MODE_TOS)) {
            return Define.DISPLAY_TOS;
        }

        return 0;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // private method
    // //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * WebViewを解放する
     */
    private void destroyWebView() {
        /* webView解放 */
        if (wv != null) {
            // Loading is stopped and both clients are detached before destroy; setting the field
            // to null makes a repeat call do nothing.
            wv.stopLoading();
            wv.setWebChromeClient(null);
            wv.setWebViewClient(null);
            wv.destroy();
            wv = null;
        }
    }

}
