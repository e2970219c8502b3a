/*
 * Builds the menu list screen. After the activity is created it reads the menu data held by the
 * base class. If there are no menus it shows an error dialog whose button pops back. Otherwise it
 * flattens the menus into one list of strings, where each of three category markers is followed by
 * that category's menu codes, and hands the list to the adapter. Tapping a row that is not a
 * category marker opens the fortune detail screen for that code under the back stack tag
 * STACK_TAG_MENU_LIST.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.view.adapter.MenuListAdapter;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;

public class MenuListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = MenuListFragment.class.getSimpleName();

    /** ダイアログID：メニューが空だった */
    private static final int DIALOG_ID_EMPTY_MENU = 2000;

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout parameters from the container are applied to
        // the root view.
        return inflater.inflate(R.layout.fragment_menu_list, null);
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        //Fragment初期化処理
        initFragment();
    }

    private void initFragment() {

        //メニュー情報を取得
        MenuJsonBean menuJsonBean = super.getMenu();

        // The empty check uses getMenus(), while the list below is built from the three
        // per-category getters.
        if (menuJsonBean.getMenus().size() == 0) {

            //メニューが空だったら、エラーダイアログ
            this.showMenuEmptyDialog();
        } else {

            //リストのアダプタ作成
            List<String> menuList = this.createMenuListStr(menuJsonBean);
            // Besides the flattened strings, the adapter also receives the menu and user data from
            // the base class.
            MenuListAdapter adapter = new MenuListAdapter(getContext(), menuList, this.getMenu(), this.getUser());

            //ListView作成
            ListView menuListView = (ListView) getActivity().findViewById(R.id.listview_menu_list);
            menuListView.setAdapter(adapter);
            menuListView.setOnItemClickListener(this);
        }
    }

    /**
     * Example: with two renai menus r1 and r2, no aisyo menus and one jinsei menu j1, the result
     * is [category_renai, r1, r2, category_aisyo, category_jinsei, j1]. Markers are added even for
     * empty categories, and onItemClick relies on their category_ prefix to skip them.
     */
    private List<String> createMenuListStr(MenuJsonBean menuJsonBean) {

        List<String> menuList = new ArrayList<String>();

        /**
         * 恋愛下のメニュー
         */
        menuList.add("category_renai");
        List<Menu> renaiMenuList = menuJsonBean.getMenuListRenai();
        for (int i = 0, size = renaiMenuList.size(); i < size; i++) {
            menuList.add(renaiMenuList.get(i).getCode());
        }

        /**
         * 相性下のメニュー
         */
        menuList.add("category_aisyo");
        List<Menu> aisyoMenuList = menuJsonBean.getMenuListAisyo();
        for (int i = 0, size = aisyoMenuList.size(); i < size; i++) {
            menuList.add(aisyoMenuList.get(i).getCode());
        }

        /**
         * 人生下のメニュー
         */
        menuList.add("category_jinsei");
        List<Menu> jinseiMenuList = menuJsonBean.getMenuListJinsei();
        for (int i = 0, size = jinseiMenuList.size(); i < size; i++) {
            menuList.add(jinseiMenuList.get(i).getCode());
        }

        return menuList;
    }

    private void showMenuEmptyDialog() {

        //ダイアログ作成
        DialogFragment dialogFragment = MessageDialogFragment.newInstance("エラー",
                "公開されているメニューが見つかりませんでした。", true, DIALOG_ID_EMPTY_MENU, this.getMainActivity());

        //ダイアログ開始
        dialogFragment.show(this.getFragmentManager(), null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String TAG2 = TAG.concat("#onItemClick");

        Log.d(TAG2, "start onItemClick");

        //メニューコードを取得
        String code = (String) ((MenuListAdapter) parent.getAdapter()).getItem(position);
        // Any string containing category_ anywhere is treated as a header and ignored, so a menu
        // code containing that text would also not open anything.
        if (!code.contains("category_")) {

            //占い詳細画面へ
            this.getMainActivity().startFortuneDetailFragment(code, "", "STACK_TAG_MENU_LIST");
        }

        Log.d(TAG2, "end onItemClick");
    }

    @Override
    public boolean onDialogButtonClick(DialogFragment dialog, DialogInterface dialogInterface, int which, int id) {

        boolean isCallSuper = false;

        // Only the empty-menu dialog is handled: it pops back and returns true, and any other id
        // returns false.
        if (id == DIALOG_ID_EMPTY_MENU) {

            //前の画面へ戻る
            super.popBackStack();

            //処理済みを返す
            isCallSuper = true;
        }
        return isCallSuper;
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_MENU_LIST;
    }
}
