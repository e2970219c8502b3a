/*
 * Renders one page of the navigation tutorial, chosen by the page_num argument. Pages 0 and 1 show
 * an introduction image with the profile button hidden. Page 2 also shows the button, which sends
 * the user to self profile input when createUserBean returns null and to the top screen otherwise.
 * A screen view is recorded each time the view is created.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.OnTouchToRolloverListener;
import jp.co.bravazo.android.fortune_app.util.UserUtility;

public class NavigationParentFragment extends BaseFragment {

    private static final String TAG = NavigationParentFragment.class.getSimpleName();

    /** GA用のページコード */
    private static final String GA_PAGE_CODE = "ナビゲーションページ(親)";

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //ga計測開始
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);

        int pageNum = 0;
        // If there are no arguments, getArguments() returns null and this line throws; the catch
        // then falls back to page 0, as a missing page_num key does.
        try {
            pageNum = this.getArguments().getInt("page_num", 0);
        } catch (Exception e) {
            e.printStackTrace();
            pageNum = 0;
        }

        View myFragmentView = inflater.inflate(R.layout.fragment_navigation_parent, null);

        //メインコンテンツのベース
        RelativeLayout mainContensBase = (RelativeLayout) myFragmentView.findViewById(R.id.paget_main_contents);

        //プロフィール入力ボタン
        ImageView toProfileBtn = (ImageView) myFragmentView.findViewById(R.id.toProfile_btn);
        // The rollover touch listener is attached on every page, although the button is visible
        // only on page 2.
        OnTouchToRolloverListener listener = new OnTouchToRolloverListener();
        toProfileBtn.setOnTouchListener(listener);

        //ページごとに異なるイメージが読み込まれる
        ImageView introductionImageView = (ImageView) myFragmentView.findViewById(R.id.iv_introduction_body);

        switch (pageNum) {

            case 0: {
                //最初の説明
                introductionImageView.setImageResource(R.drawable.pager01);
                mainContensBase.setBackgroundResource(R.drawable.pager01_bg);
                // Each page sets a one-based page number as the tag of the content base, so page 0
                // gets "1".
                mainContensBase.setTag("1");

                //プロフィールボタンを見えなくする
                toProfileBtn.setVisibility(View.GONE);
                break;
            }
            case 1: {
                //2ページめの説明
                introductionImageView.setImageResource(R.drawable.pager02);
                mainContensBase.setBackgroundResource(R.drawable.pager01_bg);
                mainContensBase.setTag("2");

                //プロフィールボタンを見えなくする
                toProfileBtn.setVisibility(View.GONE);
                break;
            }
            case 2: {
                //3ページめの説明
                introductionImageView.setImageResource(R.drawable.pager03);
                mainContensBase.setBackgroundResource(R.drawable.pager01_bg);
                mainContensBase.setTag("3");

                //プロフィールボタンを見えるようにする
                toProfileBtn.setVisibility(View.VISIBLE);
                // A click listener is set only on the last page, so the button has none on the
                // other pages.
                toProfileBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onProfileClick(v);
                    }
                });

                break;
            }
            default: {
                // Any other page number sets pager01 as the background and leaves the introduction
                // image and button as the layout defines them.
                mainContensBase.setBackgroundResource(R.drawable.pager01);
                break;
            }
        }

        return myFragmentView;
    }

    private void onProfileClick(View v) {

        //LOG::START
        String TAG2 = TAG.concat("#onProfileClick");
        DebugLogger.d(TAG2, "プロフィール入力へ");

        // A null user bean leads to self profile input; any non-null bean leads to the top screen.
        UserJsonBean userJsonBean = UserUtility.createUserBean(this.getContext());

        if (null == userJsonBean) {
            //自身のプロフィール入力画面へ
            this.getMainActivity().startProfileInputIFragment(null);
        } else {
            //トップ画面へ
            this.getMainActivity().startTopFragment(null);
        }
    }

    @Override
    public int getDisplayId() {
        // Returns the same display id as the child navigation fragment.
        return Define.DISPLAY_NAVIGATION;
    }
}
