/*
 * Lets the user start a paid reading for the menu whose code arrives in the arguments, choosing a
 * partner profile when the menu involves two people. Once the activity exists, the menu and user
 * are resolved. A two-person menu with no stored partner sends the user to the profile input
 * screen instead of building the page. Otherwise a partner spinner and a fortune button are set
 * up. A click shows a non-cancelable progress dialog and starts a GetDivineThread with this
 * fragment as its listener, and onGetDivine then opens the result screen or shows an error dialog,
 * closing the progress dialog either way.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.model.thread.GetDivineThread;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.OnTouchToRolloverListener;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.ViewUtility;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

import org.json.JSONObject;

/**
 * 有料占い選択相手画面のフラグメント。
 */
public class BookSelectPartnerFragment extends BaseFragment implements View.OnClickListener, GetDivineThread.OnGetDivineFinishListener {
    //============================================================
    //    定数
    //============================================================

    /** タグ名 */
    private static final String TAG = BookSelectPartnerFragment.class.getSimpleName();

    /** 引き渡しキー：占いメニューコード */
    private static final String KEY_RESULT_MENU_CODE_KEY = "result_menu_code_key";

    /** ダイアログタグ：占いチャレンジ数更新進捗 */
    private static final String DIALOG_TAG_GET_RATE_PROGRESS = "DIALOG_TAG_GET_RATE_PROGRESS";

    /** ダイアログID：占い情報更新失敗 */
    private static final int DIALOG_ID_ERROR_GET_DIVINE = 102;

    /** ダイアログタグ：提携情報取得進捗ダイアログ */
    private static final String DIALOG_TAG_GET_DIVINE_PROGRESS = "DIALOG_TAG_GET_DIVINE_PROGRESS";

    /** ダイアログ文言：占い情報更新失敗タイトル */
    private static final String DIALOG_TITILE_DIVINE_ERROR = "鑑定失敗";

    /** ダイアログ文言：占い結果取得失敗 */
    private static final String DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION = "鑑定に失敗しました。\n電波の良いところで再度お試しください。";

    /** 分母 */
    private static final int PROGRESS_MAX = 100;

    //============================================================
    //    フィールド
    //============================================================

    /** ユーザー情報 */
    private UserJsonBean user;

    /**　占いメニュー */
    private Menu fortuneMenu;

    //============================================================
    //    コンストラクタ
    //============================================================

    /**
     * 　占い結果表示のフラグメントを生成
     * @param resultCode 占いコード
     * @return 　生成された新しいフラグメント
     */
    public static BookSelectPartnerFragment newInstance(final String resultCode) {
        // The menu code travels in the argument bundle under KEY_RESULT_MENU_CODE_KEY, so
        // afterOnActivityCreated can read it back even after the fragment is recreated.
        BookSelectPartnerFragment fragment = new BookSelectPartnerFragment();

        Bundle args = new Bundle();
        args.putString(KEY_RESULT_MENU_CODE_KEY, resultCode);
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
        return Define.DISPLAY_BOOK_STATUS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View afterOnCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_select_partner, null);
    }

    /**
     * Fragmentの生成が終了した際に呼び出されます。
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    protected void afterOnActivityCreated(final Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);
        // A missing key reads as an empty string, and whatever getMenuFromCode returns is stored
        // directly; validatePartner and initMenuSpinnerPartner call getPeople on it, so it must be
        // non-null by then.
        String menuCode = this.getArguments().getString(KEY_RESULT_MENU_CODE_KEY, "");
        this.fortuneMenu = this.getMenu().getMenuFromCode(menuCode);
        this.user = super.getUser();

        // validatePartner is true only for a two-person menu when the user has no partner profile.
        // In that case the page is never built and the profile input screen opens under back-stack
        // tag "STACK_TAG_BOOK_SELECT_PARTNER". For example, people == 2 with an empty partner list
        // goes to input, while people == 2 with one partner, or people == 1, builds the page.
        if (validatePartner(this.user, this.fortuneMenu)) {
            super.getMainActivity().startProfileInputYFragment("STACK_TAG_BOOK_SELECT_PARTNER", true);
        } else {
            this.createPage(this.user, this.fortuneMenu);
        }
    }

    @Override
    public void onClick(final View v) {
        // ViewUtility.isClickEvent gates every click, so a click it rejects does nothing. Only the
        // do-fortune image is routed onward.
        if( !ViewUtility.isClickEvent()){
            return;
        }
        if (v.getId() == R.id.iv_select_partner_do_fortune) {
            this.onDoFortuneClick();
        }
    }

    /**
     * 鑑定結果取得完了時の処理
     * @param divineResult 占い結果
     */
    @Override
    public void onGetDivine(String divineResult) {

        // The thread answers after an unknown delay, so a detached fragment or one without an
        // activity drops the result rather than touching dialogs or navigation.
        if (this.isDetached() || this.getActivity() == null) {
            return;
        }

        // An empty response, unparseable JSON and a result without permission are all turned into
        // exceptions, so they share one path. That path closes the progress dialog and shows the
        // connection error dialog with DIALOG_ID_ERROR_GET_DIVINE.
        try {
            if (StringUtility.isNullOrEmpty(divineResult)) {
                throw new Exception("鑑定結果の取得に失敗");
            }

            JSONObject responseJSON = JsonUtility.createJSONObject(divineResult);

            if (responseJSON == null) {
                throw new Exception("鑑定結果の解析に失敗");
            }
            FortuneResult fortuneResult = new FortuneResult(responseJSON);

            // Only a result with permission navigates. The progress dialog is closed first, then
            // the result screen opens under back-stack tag "STACK_TAG_BOOK_STATUS". A result
            // without permission takes the error path.
            if (fortuneResult.isHasPermission()) {
                dismissProgressDialog(DIALOG_TAG_GET_RATE_PROGRESS);
                // The result screen is keyed by this fragment's menu code and receives the result
                // as the JSON text from getResultForJsonText.
                this.getMainActivity().startResultFragment(this.fortuneMenu.getCode(), fortuneResult.getResultForJsonText(), "STACK_TAG_BOOK_STATUS");
            } else {
                throw new Exception("鑑定結果の閲覧権限なし");
            }

        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog(DIALOG_TAG_GET_RATE_PROGRESS);
            this.showErrorDialog(DIALOG_TITILE_DIVINE_ERROR, DIALOG_MESSAGE_FAILURE_DIVINE_BAD_CONNECTION, DIALOG_ID_ERROR_GET_DIVINE);
        }
    }

    //============================================================
    //    プライベートメソッド
    //============================================================
    /**
     * 　占い実行
     */
    private void doFortune(final ProfileJsonBean selfProfile, final ProfileJsonBean partnerProfile) {
        // The thread gets the user from BaseFragment again, not the cached field, along with the
        // self and partner profiles. Its answer arrives in onGetDivine because this fragment is
        // passed as the listener.
        new GetDivineThread(this.getContext(), this.getUser(), this.fortuneMenu, selfProfile, partnerProfile, this).start();
    }

    private void showProgressDialog() {
        // The dialog is shown under DIALOG_TAG_GET_RATE_PROGRESS, the same tag onGetDivine
        // dismisses by, so the two must stay in step.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(
                "鑑定情報取得中",
                "少々お待ちください。",
                PROGRESS_MAX,
                ProgressDialog.STYLE_SPINNER,
                true);
        // Back cannot close the dialog while the request runs; in this class only onGetDivine
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show(this.getFragmentManager(), DIALOG_TAG_GET_RATE_PROGRESS);
    }
    private void dismissProgressDialog(final String tag) {
        // getFragmentManager is null once the fragment is no longer attached, and the dismiss is
        // then skipped. A missing dialog under the tag is also tolerated. The found fragment is
        // cast to ProgressDialogFragment, so the tag must only ever be used for that type.
        FragmentManager fm = this.getFragmentManager();
        if(fm == null) {
            return;
        }
        ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag(tag);
        if(fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * エラーダイアログ表示
     * @param title
     * @param message
     * @param dialogId
     */
    private void showErrorDialog(final String title, final String message, final int dialogId) {
        // The title, message and id are handed to MessageDialogFragment together with the main
        // activity.
        MessageDialogFragment errorDialog = MessageDialogFragment.newInstance(
                title,
                message,
                true,
                dialogId,
                this.getMainActivity());
        // Non-cancelable, so the user must press the dialog's button; every error dialog here uses
        // the fixed tag "DIALOG_TAG_ERROR".
        errorDialog.setCancelable(false);
        errorDialog.show(this.getFragmentManager(), "DIALOG_TAG_ERROR");
    }

    /**
     * 　遷移先の確認
     * @return 　わかれ先
     */
    private boolean validatePartner(final UserJsonBean user, final Menu fortuneMenu) {
        // True means the page cannot be built: the menu needs two people and there is no partner
        // to choose.
        return fortuneMenu.getPeople() == 2 && !hasPartnerProfile(user);
    }

    /**
     * 　提携者情報があるかを確認
     * @return 　true:あり　false:なし
     */
    private static boolean hasPartnerProfile(final UserJsonBean user) {
        // A null list and an empty list both count as no partner; one or more entries counts as
        // having one.
        return (user.getPartnerProfile() != null) && user.getPartnerProfile().size() >= 1;
    }

    /**
     * 　初期状態を作成
     */
    private void createPage(final UserJsonBean user, final Menu fortuneMenu) {
        // Both helpers look up views through the activity, so the fragment's view must already be
        // attached, which holds by afterOnActivityCreated.
        this.initMenuSpinnerPartner(user, fortuneMenu);
        this.initFortuneButton();
    }

    /**
     * 　提携者セレクトボックス
     */
    private void initMenuSpinnerPartner(final UserJsonBean user, final Menu fortuneMenu) {
        Spinner spinnerPartner;
        View layoutPartner;

        layoutPartner = this.getActivity().findViewById(R.id.book_select_spinner_partner);

        // Any menu other than a one-person menu gets the spinner, filled from the user's partner
        // list in its stored order. A one-person menu hides the whole partner layout with GONE so
        // it takes no space.
        if(fortuneMenu.getPeople() != 1) {
            // 提携者のセレクトボックス
            spinnerPartner = (Spinner) layoutPartner.findViewById(R.id.buy_fortune_spinner_partner);
            ArrayAdapter<ProfileJsonBean> adapterPartner
                    = new ArrayAdapter<ProfileJsonBean>(this.getActivity(), R.layout.spinner_item, user.getPartnerProfile());
            // ArrayAdapter renders each ProfileJsonBean by its toString text, both in the closed
            // spinner and in the dropdown.
            adapterPartner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPartner.setAdapter(adapterPartner);
        } else {
            layoutPartner.setVisibility(View.GONE);
        }
    }

    /**
     * 　占いするボタン(初回表示時のみ)
     */
    private void initFortuneButton() {
        ImageView buyImageView = (ImageView) this.getActivity().findViewById(R.id.iv_select_partner_do_fortune);
        // The touch listener gives the rollover effect, and the click goes to this fragment's
        // onClick, which routes it by view id.
        buyImageView.setOnTouchListener(new OnTouchToRolloverListener());
        buyImageView.setOnClickListener(this);
    }

    private ProfileJsonBean getSelectedPartnerProfile() {
        Spinner spinnerPartner;
        View layoutPartner;
        layoutPartner = this.getActivity().findViewById(R.id.book_select_spinner_partner);
        spinnerPartner = (Spinner) layoutPartner.findViewById(R.id.buy_fortune_spinner_partner);
        // With no adapter or no items, getSelectedItem is null, and the instanceof check passes
        // that on as a null partner. This is what happens for a one-person menu, whose spinner is
        // never filled.
        Object itemSelectedPartner = spinnerPartner.getSelectedItem();

        ProfileJsonBean selectedPartnerProfile = null;
        if (itemSelectedPartner instanceof ProfileJsonBean) {
            selectedPartnerProfile = (ProfileJsonBean) itemSelectedPartner;
        }
        return selectedPartnerProfile;
    }

    /**
     * 　占いボタン押下
     */
    private void onDoFortuneClick() {

        // The progress dialog goes up before the request starts and stays until onGetDivine
        // dismisses it, on success or failure.
        this.showProgressDialog();
        DebugLogger.d(TAG + "#onDoFortuneClick", this.getSelectedPartnerProfile());
        ProfileJsonBean partnerProfile = this.getSelectedPartnerProfile();
        // The self profile comes from the user cached in afterOnActivityCreated, and the partner
        // profile may be null.
        this.doFortune(this.user.getSelfProfile(), partnerProfile);
    }
}
