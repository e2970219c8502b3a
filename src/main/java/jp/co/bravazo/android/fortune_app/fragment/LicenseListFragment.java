/*
 * Builds the license list from every file in the assets folder "license". Each file's first line
 * becomes a list row, and the remaining lines, each followed by a newline, become that row's body.
 * Names and bodies go into two parallel lists in file order. A tap hands the body at the same
 * position to startLicenseBodyFragment under back-stack tag "STACK_TAG_LICENSE_LIST". Any error
 * while reading is logged, and the view is returned as built so far.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.Define;

/**
 * ライセンス一覧画面のフラグメントクラス
 */
public class LicenseListFragment extends BaseFragment {
    //============================================================
    //    定数
    //============================================================

    /** Tag */
    private static final String TAG = LicenseListFragment.class.getSimpleName();

    //============================================================
    //    コンストラクタ
    //============================================================

    /**
     * fragment生成メソッド
     * @return LicenseListFragment 新しく生成されたフラグメント
     */
    public static LicenseListFragment newInstance() {
        LicenseListFragment fragment = new LicenseListFragment();

        // An empty argument bundle is attached, since the list needs no input.
        Bundle args = new Bundle();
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
        return Define.DISPLAY_LICENSE_LIST;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_license_list, null);

        Activity mParentActivity = this.getActivity();
        List<String> licenseList = new ArrayList<>();
        List<String> licenseBodyList = new ArrayList<>();
        AssetManager assets = this.getContext().getResources().getAssets();
        try {
            String files[] = this.getContext().getResources().getAssets().list("license");
            // With no license assets, the view comes back with an empty list that has no adapter.
            if (files == null || files.length == 0) {
                return view;
            }

            for (String file : files) {
                InputStream is = assets.open("license/" + file);

                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                boolean firstLine = true;
                // For a file with lines "Name", "a" and "b", the row reads "Name" and the body is
                // "a\nb\n".
                String licenseBody = "";
                while ((line = reader.readLine()) != null) {
                    if (firstLine) {
                        //1行目は、ライセンス名称
                        licenseList.add(line);

                        firstLine = false;
                    } else {
                        //2行目以降は、ライセンス本文
                        licenseBody += line + "\n";
                    }

                }
                reader.close();
                licenseBodyList.add(licenseBody);
            }
            // The adapter is set only after every file has been read, so an exception in the loop
            // leaves the list without rows.
            ListView licenseListView = (ListView)view.findViewById(R.id.license_list_view);
            //ライセンス一覧
            licenseListView.setAdapter(
                    new ArrayAdapter(this.getContext(), android.R.layout.simple_list_item_1, licenseList.toArray(new String[0])));
            //ライセンス一覧のリスト行をタップした場合のリスナ
            licenseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * ライセンス本文の一覧を保持
                 */
                private List<String> mLicensesBody = new ArrayList<>();

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // mParentActivity is captured when the view is created; if it was null then,
                    // every tap does nothing.
                    if (mParentActivity == null) {
                        return;
                    }

                    LicenseListFragment.this.getMainActivity().startLicenseBodyFragment("STACK_TAG_LICENSE_LIST", this.mLicensesBody.get(position));
                }

                private AdapterView.OnItemClickListener setBodyList(final List<String> body){
                    // Copies the bodies into the listener and returns it, so the anonymous class
                    // can be passed straight to setOnItemClickListener with its data already in
                    // place.
                    this.mLicensesBody = new ArrayList<>(body);
                    return this;
                }
            }.setBodyList(licenseBodyList));

        } catch (Exception e) {
            // Exceptions from listing, opening or reading any file end up here and are only
            // logged.
            Log.e(TAG + "#onStart", "error : ", e);
        }
        return view;
    }
}
