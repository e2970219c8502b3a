/*
 * Shows a list of book menu entries in one of two modes chosen by arguments, and turns a tap on a
 * published entry into a two-step background flow. newInstance stores mode and book name;
 * afterOnActivityCreated loads the sorted list for that mode from BookMenuStatusJsonBean and binds
 * a BookAdapter, or shows an error dialog. A tap shows a loading dialog and starts
 * UpdateBookReadFlgThread; its callback saves the returned book JSON to book.json, then for a
 * one-person menu starts GetDivineThread or for a two-person menu opens partner selection.
 * onGetDivine parses the result and opens the result screen only when permission is granted, while
 * fortuneMenu and pageCode carry the tapped menu between these callbacks.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.constants.FileNameConstants;
import jp.co.bravazo.android.fortune_app.constants.FragmentConstants.BackStackTag;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.book.BookMenuStatus;
import jp.co.bravazo.android.fortune_app.json.book.BookMenuStatusJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.model.thread.GetDivineThread;
import jp.co.bravazo.android.fortune_app.model.thread.UpdateBookReadFlgThread;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.view.adapter.BookAdapter;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

import org.json.JSONObject;

public class BookFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        UpdateBookReadFlgThread.OnUpdateBookReadFlagFinishListener {

    private static final String TAG = BookFragment.class.getSimpleName();

    /**
     * Mode values compared against the KEY_BOOK_MODE argument in afterOnActivityCreated and
     * getDisplayId; any other value loads no list, so the error dialog shows, and yields display
     * id 0.
     */
    public static final String BOOK_MODE_NORMAL = "normal";
    public static final String BOOK_MODE_NOTICE = "notice";

    /**
     * Screen name sent to trackScreenView each time the view is created.
     */
    private static final String GA_PAGE_CODE = "あなただけの鑑定書";

    /** 鑑定書名を渡す Key */
    private static final String KEY_BOOK_NAME = "book_name";
    /** 表示モード (normal / notice) を渡す Key */
    private static final String KEY_BOOK_MODE = "book_mode";

    /**
     * Set in onItemClick and read by both completion callbacks, so it stays null until a published
     * entry is first tapped.
     */
    private Menu fortuneMenu = null;
    /**
     * Defaults to "result" on each tap and is replaced by the menu option page_code when options
     * exist; it is passed on to startResultFragment.
     */
    private String pageCode = null;

    /** アプリダウンロードダイアログ用のダイアログID */
    private static final int DIALOG_ID_DOUNLOAD = 100;
    /** まだ始まってない ダイアログ用のダイアログID */
    private static final int DIALOG_ID_COMING_SOON = 101;
    /** 読み込み失敗 ダイアログ用のダイアログID */
    private static final int DIALOG_ID_ERROR = 102;
    /**
     * Argument key read from the download dialog in onDialogButtonClick; its value is appended to
     * the market URI.
     */
    private static final String BUNDLE_KEY_DL_APP = "BUNDKE_KEY_DL_APP";

    /** ローディング図の ダイアログタグ名 */
    private static final String DIALOG_TAG_LOADING_PROGRESS = "DIALOG_TAG_LOADING_PROGRESS";
    /** 鑑定結果取得中 プログレスダイアログタグ名 */
    private static final String DIALOG_TAG_GET_DIVINE_PROGRESS = "DIALOG_TAG_GET_DIVINE_PROGRESS";



    /**
     * Mode and name go into the arguments bundle rather than fields, so they are available again
     * when the framework recreates the fragment.
     */
    public static BookFragment newInstance(String bookMode, String bookName) {
        BookFragment fragment = new BookFragment();
        Bundle args = new Bundle();

        args.putString(BookFragment.KEY_BOOK_MODE, bookMode);
        args.putString(BookFragment.KEY_BOOK_NAME, bookName);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book, null);

        // google analytics page view
        FirebaseManager firebaseManager = FirebaseManager.getInstance(this.getContext());
        firebaseManager.trackScreenView(GA_PAGE_CODE);

        return view;
    }


    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);
        // Notice mode loads getSortedNoticeBookList and normal mode getSortedBookList; bookList
        // stays null for any other mode, which leads to the error dialog below.
        String book_mode = getArguments().getString(KEY_BOOK_MODE);
        MenuJsonBean menus = super.getMenu();
        UserJsonBean user = super.getUser();

        BookMenuStatusJsonBean bookDao = new BookMenuStatusJsonBean(this.getContext());
        List<BookMenuStatus> bookList = null;

        if (book_mode.equals(BOOK_MODE_NOTICE)) {
            bookList = bookDao.getSortedNoticeBookList();
        } else if (book_mode.equals(BOOK_MODE_NORMAL)) {
            bookList = bookDao.getSortedBookList();
        }

        if (bookList != null) {
            // The adapter receives menus and user along with the list, and this fragment becomes
            // the tap handler for every row.
            ListView listView = (ListView)getActivity().findViewById(R.id.book_list);
            listView.setAdapter(new BookAdapter(this.getContext(), menus, user, bookList));
            listView.setOnItemClickListener(this);

        } else {
            showErrorDialog();
        }
    }

    @Override
    public int getDisplayId() {
        // The "" default keeps a missing argument from failing here; for example "notice" gives
        // DISPLAY_BOOK_NOTICE, "normal" gives DISPLAY_BOOK_STATUS, and "" gives 0.
        String book_mode = getArguments().getString(KEY_BOOK_MODE, "");
        if (book_mode.equals(BOOK_MODE_NOTICE)) {
            return Define.DISPLAY_BOOK_NOTICE;
        } else if (book_mode.equals(BOOK_MODE_NORMAL)) {
            return Define.DISPLAY_BOOK_STATUS;
        } else {
            return 0;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int index, long id) {
        final String LOG_TAG = TAG + "#onItemClick";
        Log.d(LOG_TAG, "start onItemClick");

        // The adapter item at the tapped index is cast to BookMenuStatus; its menu code is the key
        // for everything that follows.
        BookMenuStatus mainMenu = (BookMenuStatus)((BookAdapter)listView.getAdapter()).getItem(index);
        String menuCode = mainMenu.getMenuCode();

        // 公開済みのメニューのみ鑑定する
        if (mainMenu.isPublished()) {
            // The full Menu is looked up by code so the callbacks can read its people count and
            // options; for example options {"page_code":"x"} make pageCode "x", while a menu
            // without options keeps "result".
            this.fortuneMenu = super.getMenu().getMenuFromCode(menuCode);
            this.pageCode = "result";
            JSONObject options = this.fortuneMenu.getOptions();
            if (options != null) {
                this.pageCode = JsonUtility.getString(options, "page_code", "result");
            }
            // 既読フラグの更新
            String book_name = getArguments().getString(KEY_BOOK_NAME);
            UserJsonBean user = super.getUser();
            // The loading dialog is shown before the thread starts and is closed in
            // onUpdateBookReadFlagFinish.
            showLoadingProgressDialog();
            // The thread reports back to this fragment through onUpdateBookReadFlagFinish.
            new UpdateBookReadFlgThread(this.getContext(), book_name, menuCode, user ,this).start();
        } else {
            // Coming Soon 表示
            showComingSoonDialog(mainMenu);
        }

        Log.d(LOG_TAG, "end onItemClick");
    }

    @Override
    public void onUpdateBookReadFlagFinish(JSONObject book, String status) {
        // As in onGetDivine, a completion that arrives after the fragment has left its activity
        // is dropped.
        if (isDetached() || getActivity() == null) {
            return;
        }

        // The dialog is closed before the null check, so it closes whether or not a book came
        // back.
        dismissLoadingProgressDialog();

        // A null book ends the flow here: the read flag result is not saved and no divination
        // starts.
        if (book != null) {
            // 鑑定書情報の保存
            try {
                // A write failure is only printed, and the flow still goes on to divination.
                Utility.writeLocalData(book.toString(), this.getContext(), FileNameConstants.BOOK_SAVED_FILE_NAME);
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }

            // getDivine
            if (this.fortuneMenu.getPeople() == 1) {
                // The non-cancelable progress dialog shown here is closed by onGetDivine on every
                // path that gets past the detach guard.
                showDivineProgressDialog();
                new GetDivineThread(
                        this.getContext(),
                        super.getUser(),
                        this.fortuneMenu,
                        super.getUser().getSelfProfile(),
                        null,
                        this
                ).start();
            } else if (this.fortuneMenu.getPeople() == 2) {
                // partner や friend の選択画面へ
                getMainActivity().startBookSelectPartnerFragment(this.fortuneMenu.getCode(),
                        BackStackTag.STACK_TAG_BOOK);
            }
        }
    }

    @Override
    public void onGetDivine(String result) {
        // A result that arrives after the fragment has left its activity is dropped before any
        // dialog or navigation work.
        if (isDetached() || getActivity() == null) {
            return;
        }

        final String LOG_TAG = TAG + "#onGetDivine";
        try {
            // Empty and unparsable results, and results without permission, are turned into
            // exceptions, so the single catch below dismisses the progress dialog.
            if (StringUtility.isNullOrEmpty(result)) {
                throw new Exception("鑑定結果の取得に失敗");
            }

            JSONObject wkJson = JsonUtility.createJSONObject(result);
            if (wkJson == null) {
                throw new Exception("鑑定結果の解析に失敗");
            }

            FortuneResult fortuneResult = new FortuneResult(wkJson);
            // Only a result with permission leads to the result screen, carrying the tapped menu
            // code, the result JSON text and pageCode.
            if (fortuneResult.isHasPermission() == true) {
                // 結果画面へ遷移
                dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
                // Only results with permission navigate. One without it goes to the catch, which
                // closes the progress dialog.
                getMainActivity().startResultFragment(this.fortuneMenu.getCode(),
                        fortuneResult.getResultForJsonText(),
                        this.pageCode,
                        BackStackTag.STACK_TAG_BOOK);
            } else {
                throw new Exception("鑑定結果の閲覧権限なし");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error : ", e);
            e.printStackTrace();
            dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
        }
    }


    @Override
    public boolean onDialogButtonClick(DialogFragment targetFragment, DialogInterface dialog, int buttonId, int dialogId) {
        switch (dialogId) {
            case DIALOG_ID_DOUNLOAD:
                String next_url = targetFragment.getArguments().getString(BUNDLE_KEY_DL_APP, "");
                if (!StringUtility.isNullOrEmpty(next_url)) {
                    final Uri uri = Uri.parse("market://details?id=" + next_url);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                break;
        }

        // Returns false for every dialog id, including after opening the store page.
        return false;
    }

    /**
     * ローディング中の画像表示を行う
     */
    private void showLoadingProgressDialog() {
        // TODO 文字リソースから取得
        String title = "読み込み中";
        String message = "少々お待ちください。";
        // isAllowStateLoss is passed as true for each dialog this fragment shows.
        boolean isAllowStateLoss = true;

        // The dialog id passed is DIALOG_ID_DOUNLOAD, the same id the divination progress dialog
        // uses.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(title, message, DIALOG_ID_DOUNLOAD, ProgressDialog.STYLE_SPINNER, isAllowStateLoss);
        // Shown under DIALOG_TAG_LOADING_PROGRESS so dismissLoadingProgressDialog can find it by
        // tag.
        dialog.show(getFragmentManager(), DIALOG_TAG_LOADING_PROGRESS);
    }

    /**
     * ローディング中の画像表示を終了する
     */
    private void dismissLoadingProgressDialog() {
        ProgressDialogFragment dialog = (ProgressDialogFragment)
                getFragmentManager().findFragmentByTag(DIALOG_TAG_LOADING_PROGRESS);
        // If the dialog is already gone, the lookup returns null and nothing happens.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showComingSoonDialog(BookMenuStatus book) {
        String title = "Coming Soon!";
        // The message embeds the entry's publish date string between the fixed Japanese text.
        String message = StringUtility.append("このメニューは", book.getPublishDateStr(), "に閲覧可能になります。楽しみに待っていてください。");
        boolean isAllowStateLoss = true;
        // Shown with a null tag, since no code looks this dialog up again.
        MessageDialogFragment.newInstance(title, message, isAllowStateLoss, DIALOG_ID_COMING_SOON, null).show(getFragmentManager(), null);
    }

    private void showErrorDialog() {
        String title = "エラー";
        String message = "画面の表示に失敗しました";
        boolean isAllowStateLoss = true;
        MessageDialogFragment.newInstance(title, message, isAllowStateLoss, DIALOG_ID_ERROR, null).show(getFragmentManager(), null);
    }

    private void showDivineProgressDialog() {
        String title = "鑑定中";
        String message = "しばらくお待ちください。";
        boolean isAllowStateLoss = true;

        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(title, message, DIALOG_ID_DOUNLOAD, ProgressDialog.STYLE_SPINNER, isAllowStateLoss);
        // Not cancelable, so the user cannot close it with back and only dismissProgressDialog
        // removes it.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), DIALOG_TAG_GET_DIVINE_PROGRESS);
    }

    // プログレスダイアログの削除
    private void dismissProgressDialog(String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null once the fragment is no longer associated with a
        // manager, and then there is no dialog to close.
        if (fragmentManager == null) {
            return;
        }

        ProgressDialogFragment dialog = (ProgressDialogFragment)fragmentManager.findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
