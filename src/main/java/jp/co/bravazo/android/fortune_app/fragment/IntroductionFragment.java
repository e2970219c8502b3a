/*
 * Shows the fortune-telling introduction screen: a transparent WebView loads the URL from the
 * string resources, and a label shows "ver " followed by the app's versionName from the package
 * manager. The screen view is reported to Firebase when the view is created, and the views are
 * filled in once the activity exists.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;

/**
 * 占い紹介画面のフラグメント。
 */
public class IntroductionFragment extends BaseFragment {
    /** 現在の画面を示すコード */
    private static final String GA_PAGE_CODE = "占術紹介";

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDisplayId() {
        return Define.DISPLAY_AUGUR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View afterOnCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_introduction, null);

        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);

        return view;
    }

    /**
     * Fragmentの生成が終了した際に呼び出されます。
     * @see androidx.fragment.app.Fragment#onActivityCreated(Bundle)
     */
    @Override
    protected void afterOnActivityCreated(final Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        // WEBVIEWのモード設定
        WebView webView = (WebView) this.getActivity().findViewById(R.id.introduction_augur_webview);
        //背景を透明化
        webView.setBackgroundColor(Color.TRANSPARENT);
        //スクロールバーをコンテンツ上に重ねて表示
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //URL設定
        webView.loadUrl(this.getString(R.string.introduction_fortune_uri));

        //アプリバージョン設定
        TextView versionView = (TextView) this.getActivity().findViewById(R.id.app_version);
        PackageInfo packageInfo = null;
        try {
            // Asking for the app's own package name returns this app's PackageInfo, whose
            // versionName becomes the label text after "ver ".
            packageInfo = this.getActivity()
                    .getPackageManager()
                    .getPackageInfo(this.getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = "ver ".concat(packageInfo.versionName);
        versionView.setText(version);
    }
}
