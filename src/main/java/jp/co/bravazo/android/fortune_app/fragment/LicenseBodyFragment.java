/*
 * Displays one license text passed in through the argument bundle: newInstance stores it under
 * KEY_LICENSE_BODY, and afterOnCreateView reads it back into a TextView.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.Define;

/**
 * ライセンス本文表示画面のフラグメントクラス
 */
public class LicenseBodyFragment extends BaseFragment {
    //============================================================
    //    定数
    //============================================================

    /** 引き渡しキー：ライセンス本文 */
    private static final String KEY_LICENSE_BODY = "license_body";


    //============================================================
    //    コンストラクタ
    //============================================================

    /**
     * fragment生成メソッド
     * @return LicenseBodyFragment 新しく生成されたフラグメント
     */
    public static LicenseBodyFragment newInstance(String licenseBody) {
        LicenseBodyFragment fragment = new LicenseBodyFragment();

        Bundle args = new Bundle();
        // Keeping the text in the arguments means it is restored with the fragment, so recreation
        // shows the same body.
        args.putString(KEY_LICENSE_BODY, licenseBody);
        fragment.setArguments(args);
        return fragment;
    }

    //============================================================
    //    オーバーライドメソッド
    //============================================================
    /**
     * {@inheritDoc}
     */
    @Override
    public int getDisplayId() {
        return Define.DISPLAY_LICENSE_BODY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View afterOnCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_license_body, null);
        // Bundle.getString with a default returns "" both when the key is absent and when null was
        // stored, so the TextView never receives null.
        String licenseBody = this.getArguments().getString(KEY_LICENSE_BODY, "");
        TextView licenseBodyText = (TextView) view.findViewById(R.id.license_body_text);
        // ライセンス本文表示
        licenseBodyText.setText(licenseBody);
        return view;
    }
}
