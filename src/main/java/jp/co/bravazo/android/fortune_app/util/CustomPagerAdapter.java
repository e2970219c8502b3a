/*
 * Supplies the pages of a view pager. Each page is a new NavigationParentFragment whose arguments
 * carry its page number under the key "page_num".
 */
package jp.co.bravazo.android.fortune_app.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import jp.co.bravazo.android.fortune_app.fragment.NavigationParentFragment;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    public CustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        Fragment fragment = null;

        // Every case builds the same fragment type and only the stored number differs. Positions 0
        // to 2 store their own position, and any other position stores 3.
        switch (position) {
            case 0:

                fragment = new NavigationParentFragment();
                createBuldleArgs(bundle, 0);
                break;

            case 1:

                fragment = new NavigationParentFragment();
                createBuldleArgs(bundle, 1);
                break;

            case 2:

                fragment = new NavigationParentFragment();
                createBuldleArgs(bundle, 2);
                break;

            default:

                fragment = new NavigationParentFragment();
                createBuldleArgs(bundle, 3);
                break;

        }

        // The arguments are attached before the fragment is returned, so they are in place before
        // the pager adds it.
        fragment.setArguments(bundle);

        return fragment;

    }


    // ページ番号を引数に設定する
    public void createBuldleArgs(Bundle bundle, int num) {

        bundle.putInt("page_num", num);

    }

    @Override
    public int getCount() {
        // With a count of 3, the pager asks only for positions 0 to 2, so normal paging never
        // reaches the default branch.
        return 3;
    }
}
