/*
 * Shows the stored user's partner profiles in a list. A tap opens the update screen for that
 * profile, and a long press stores the profile in deleteTargetProfile and asks for confirmation.
 * Confirming shows a spinner dialog and starts a DeleteProfileThread. Its finish callback either
 * writes the returned user JSON to user.json, reloads the user, rebuilds the list and clears the
 * target, or shows an error toast; in both cases it dismisses the spinner by its tag.
 * deleteTargetProfile is the only state carried between the long press, the dialog click and the
 * thread result.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.model.thread.DeleteProfileThread;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.view.adapter.ProfileCustomAdapter;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

import org.json.JSONObject;

/**
 * 相手プロフィール・リスト画面のフラグメント
 */
public class ProfileListFragment extends BaseFragment
        implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener,
        DeleteProfileThread.OnDeleteProfileFinishListner {

    private static final String TAG = ProfileListFragment.class.getSimpleName();

    /** GA用のページコード */
    private static final String GA_PAGE_CODE = "相手一覧";

    /** プログレスバーを操作するためのフラグメントタグ */
    private static final String DIALOG_TAG_DELETE_PROGRESS = "DIALOG_TAG_DELETE_PROGRESS";

    /** ダイアログID：削除確認ダイアログ */
    private static final int DIALOG_ID_DELETE_MESSAGE = 100;

    /** ダイアログID：削除中プログレスバー */
    private static final int DIALOG_ID_DELETE_PROGRESS = 101;

    /** プログレスの最大数 */
    private static final int PROGRESS_MAX = 100;

    /** 削除対象のプロファイルを保持 */
    private ProfileJsonBean deleteTargetProfile;

    @Override
    protected View afterOnCreateView(LayoutInflater inflater,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {

        // フラグメント表示時にソフトキーボードを常に隠す
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View myFragmentView = inflater.inflate(R.layout.fragment_partner_list, null);

        //GA計測開始
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);

        return myFragmentView;
    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);

        //Fragment初期化処理
        this.initFragment();
    }

    /**
     * フラグメント初期化処理
     */
    private void initFragment() {

        // リスト作成
        ListView partnerListView = (ListView) this.getActivity().findViewById(R.id.listview_partner);

        //構造体からデータ取得
        UserJsonBean userJsonBean = super.getUser();

        //アダプタ作成
        ProfileCustomAdapter adapter = new ProfileCustomAdapter(this.getContext(),
                userJsonBean.getPartnerProfile());

        //リストビュー設定
        partnerListView.setAdapter(adapter);
        // initFragment runs at creation and again after each successful delete, so the adapter and
        // both listeners are replaced each time with the current partner profiles.
        partnerListView.setScrollingCacheEnabled(false);
        partnerListView.setOnItemClickListener(this);
        partnerListView.setOnItemLongClickListener(this);
    }

    /**
     * リスト長押しの処理
     *
     * @see AdapterView.OnItemLongClickListener#onItemLongClick(AdapterView, View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // タップした位置にあるデータを取得
        ProfileJsonBean profileJsonBean = (ProfileJsonBean) (((ProfileCustomAdapter) parent.getAdapter()).getItem(position));
        // 削除対象のプロファイルを保持
        deleteTargetProfile = profileJsonBean;
        // ダイアログ表示
        showDeleteDialog();

        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    /**
     * リスト選択の処理
     *
     * @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // タップした位置にあるデータを取得
        ProfileJsonBean profileJsonBean = (ProfileJsonBean) (((ProfileCustomAdapter) parent.getAdapter()).getItem(position));

        // 相手情報更新画面へ遷移
        this
                .getMainActivity()
                .startUpdateProfileInputYFragment("STACK_TAG_PARTNER_PROFILE_LIST",
                        false, profileJsonBean.getProfileKey());
    }

    /**
     * 削除確認ダイアログの表示
     */
    private void showDeleteDialog() {

        // Presses on this dialog come back to onDialogButtonClick with DIALOG_ID_DELETE_MESSAGE as
        // the id.
        DialogFragment dialogFragment = MessageDialogFragment.newInstance("確認",
                "選択された相手情報を削除します。\nよろしいですか？",
                "OK",
                "キャンセル",
                false, DIALOG_ID_DELETE_MESSAGE, this.getMainActivity());

        // Shown without a tag; only the progress dialog is looked up by tag later.
        dialogFragment.show(this.getFragmentManager(), null);
    }

    /**
     * ダイアログボタン押下時の処理
     *
     * @see BaseFragment#onDialogButtonClick(DialogFragment, DialogInterface, int, int)
     */
    @Override
    public boolean onDialogButtonClick(DialogFragment dialog, DialogInterface dialogInterface, int which, int id) {

        // Stays false in every case, including when the delete dialog was handled here.
        boolean isCallSuper = false;

        if (id == DIALOG_ID_DELETE_MESSAGE) {
            onDeleteDialogClick(dialogInterface, which);
        }

        return isCallSuper;
    }

    /**
     * 削除確認ダイアログの処理
     */
    private void onDeleteDialogClick(DialogInterface dialogInterface, int which) {
        // YESを選択した場合
        if (which == DialogInterface.BUTTON_POSITIVE && deleteTargetProfile != null) {

            // プログレスバー表示
            showDeleteProgressDialog();

            // ユーザー情報を取得
            UserJsonBean userJsonBean = super.getUser();
            // 相手情報削除スレッドを起動
            DeleteProfileThread thread =
                    new DeleteProfileThread(this.getContext(),
                            userJsonBean,
                            deleteTargetProfile.getProfileKey(),
                            this);
            // The delete runs on its own thread, and its outcome arrives at onDeleteProfileFinish.
            // The target profile stays set until a successful delete clears it.
            thread.start();
        }
    }

    /**
     * 削除中プログレスバー表示
     */
    private void showDeleteProgressDialog() {

        DialogFragment dialogFragment =
                ProgressDialogFragment.newInstance("削除中", "少々お待ちください。", PROGRESS_MAX, ProgressDialog.STYLE_SPINNER, true);
        // The tag DIALOG_TAG_DELETE_PROGRESS lets dismissDeleteProgressDialog find this dialog
        // again without holding a reference to it.
        dialogFragment.show(this.getFragmentManager(), DIALOG_TAG_DELETE_PROGRESS);
    }

    /**
     * 削除中プログレスバー非表示
     */
    private void dismissDeleteProgressDialog() {

        // Looking the dialog up by tag finds whichever instance the fragment manager currently
        // holds under that tag.
        ProgressDialogFragment dialogFragment = (ProgressDialogFragment) this.getFragmentManager().findFragmentByTag(DIALOG_TAG_DELETE_PROGRESS);

        // Nothing happens when no dialog with that tag exists, for example when it was already
        // dismissed.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * 相手情報削除完了後の表示変更処理
     * 成功の場合はリスト更新
     * 失敗の場合はエラー表示
     *
     * @see DeleteProfileThread.OnDeleteProfileFinishListner#onDeleteProfileFinish(JSONObject, boolean)
     */
    @Override
    public void onDeleteProfileFinish(JSONObject userJsonObject, boolean isSuccess) {

        String TAG2 = TAG.concat("#onDeleteProfileFinish");

        // On success the order matters. The server's user JSON is written to user.json first, then
        // updateUser runs, and only then is the list rebuilt from getUser().
        if (isSuccess) {

            try {

                //ユーザー情報を更新する
                Utility.writeLocalData(userJsonObject.toString(),
                        this.getContext(),
                        "user.json");

                //ユーザー情報を再取得する
                this.updateUser();

                Toast.makeText(this.getContext(), "削除しました。", Toast.LENGTH_LONG).show();

                //最新のユーザ情報のprofileを反映させる
                this.initFragment();

                //削除対象の解除
                deleteTargetProfile = null;

            } catch (BravazoServerException e) {
                // On this path the error toast is shown, the list is not rebuilt and
                // deleteTargetProfile stays set.
                e.printStackTrace();
                Toast.makeText(this.getContext(), "削除時にエラーが発生しました。", Toast.LENGTH_LONG).show();
            }
        } else {
            // On failure the returned JSON is only logged, and deleteTargetProfile stays set.
            DebugLogger.w(TAG2, userJsonObject);
            Toast.makeText(this.getContext(), "削除時にエラーが発生しました。", Toast.LENGTH_LONG).show();
        }

        // プログレスバー非表示
        dismissDeleteProgressDialog();
    }

    /**
     * 相手追加時の処理
     */
    public void onClickPartnerAdd() {
        //相手プロフィール入力画面へ
        getMainActivity().startProfileInputYFragment("STACK_TAG_PARTNER_PROFILE_LIST", false);
    }

    @Override
    public int getDisplayId() {
        return Define.DISPLAY_PARTNER_PROFILE_LIST;
    }
}
