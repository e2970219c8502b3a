/*
 * Hosts a three-page swipe tutorial. It records a screen view, then builds a ViewPager whose pages
 * come from CustomPagerAdapter on this fragment's child fragment manager. It keeps three indicator
 * images in step with the selected page. The selected page's indicator shows pctriconnormal, and
 * every other indicator shows pctriconnormal_active.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.CustomPagerAdapter;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;

public class NavigationChildFragment extends BaseFragment {

    private static final String TAG = NavigationChildFragment.class.getSimpleName();

    /** GA用のページコード */
    private static final String GA_PAGE_CODE = "ナビゲーションページ(子)";

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myFragmentView = inflater.inflate(R.layout.fragment_navigation_child, null);

        //GA計測開始
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);

        //ページネーションのイメージ
        final ImageView action01 = (ImageView) myFragmentView.findViewById(R.id.active_page01);
        // Declared final so the anonymous page listener below can update them.
        final ImageView action02 = (ImageView) myFragmentView.findViewById(R.id.active_page02);
        final ImageView action03 = (ImageView) myFragmentView.findViewById(R.id.active_page03);

        //最初はページ1を選択状態にしておく
        action01.setImageResource(R.drawable.pctriconnormal);
        // Set up front so the indicators show page 0 as selected before any page change is
        // reported.
        action02.setImageResource(R.drawable.pctriconnormal_active);
        action03.setImageResource(R.drawable.pctriconnormal_active);

        // The pages belong to this fragment's child manager, so they leave and come back with it.
        CustomPagerAdapter mPagerAdapter = new CustomPagerAdapter(this.getChildFragmentManager());
        ViewPager mViewPager = (ViewPager) myFragmentView.findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);

        // setOnPageChangeListener replaces any listener set before, so this is the only page
        // listener on the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                Log.e("", "ページが切り替わった");

                // All three are reset first and then only the selected one is switched; for
                // example, position 2 leaves 01 and 02 on the active drawable and sets 03 to
                // normal.
                action01.setImageResource(R.drawable.pctriconnormal_active);
                action02.setImageResource(R.drawable.pctriconnormal_active);
                action03.setImageResource(R.drawable.pctriconnormal_active);

                switch (position) {
                    case 0: {
                        action01.setImageResource(R.drawable.pctriconnormal);
                        break;
                    }
                    case 1: {
                        action02.setImageResource(R.drawable.pctriconnormal);
                        break;
                    }
                    case 2: {
                        action03.setImageResource(R.drawable.pctriconnormal);
                        break;
                    }
                    // Any position other than 0, 1 or 2 falls back to marking the first indicator.
                    default:
                        action01.setImageResource(R.drawable.pctriconnormal);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                String TAG2 = TAG.concat("#onPageScrollStateChanged");

                // Only the idle state is logged; dragging and settling states fall through with
                // nothing done.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE: {
                        Log.d(TAG2, "スクロールが落ち着いた");
                        break;
                    }
                }
            }
        });
        return myFragmentView;
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_NAVIGATION;
    }
}
