/*
 * Shows the user's reading history as a list whose rows open the stored result. Loading is
 * chained. afterOnActivityCreated shows a progress dialog and starts a ResendReceiptThread. Its
 * callback deletes the receipts the server accepted from local storage and starts a
 * GetHistoryThread. That thread's callback closes the dialog and either fills the list and caches
 * the raw response in "history.json", or shows a non-cancelable notice whose positive button pops
 * the back stack. Receipts that failed to send are only logged.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.model.thread.GetHistoryThread;
import jp.co.bravazo.android.fortune_app.model.thread.ResendReceiptThread;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.view.adapter.HistoryAdapter;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 鑑定履歴画面のフラグメント。
 *
 */
public class HistoryFragment extends BaseFragment implements ResendReceiptThread.OnResendReceiptFinishListener, GetHistoryThread.OnGetHistoryFinishListener, AdapterView.OnItemClickListener {
    //============================================================
    //    定数
    //============================================================

    /** タグ名 */
    private static final String TAG = HistoryFragment.class.getSimpleName();

    /** ダイアログタグ：ロード進捗 */
    private static final String DIALOG_TAG_LOAD_PROGRESS = "DIALOG_TAG_LOAD_PROGRESS";

    /** ダイアログID：鑑定履歴が一件もない */
    private static final int DIALOG_ID_HISTORY_EMPTY = 100;

    /** 現在の画面を示すコード */
    private static final String GA_PAGE_CODE = "鑑定履歴";

    //============================================================
    //    オーバーライドメソッド
    //============================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDisplayId() {
        return Define.DISPLAY_HISTORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View afterOnCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, null);

        // The screen view is reported to Firebase each time the view is created, under
        // GA_PAGE_CODE.
        FirebaseManager.getInstance(this.getContext()).trackScreenView(GA_PAGE_CODE);
        return view;
    }

    /**
     * Fragmentの生成が終了した際に呼び出されます。
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    protected void afterOnActivityCreated(final Bundle savedInstanceState) {
        super.afterOnActivityCreated(savedInstanceState);
        // The dialog is dismissed only in onGetHistoryFinish, after both threads have reported
        // back.
        this.showLoadProgressDialog();
        UserJsonBean user = super.getUser();
        // Receipts go first. The history request starts only from onResendReceiptFinish, so the
        // two requests never run at the same time.
        ResendReceiptThread resendReceiptThread = new ResendReceiptThread(this.getContext(), user, this);
        resendReceiptThread.start();
    }

    /**
     * 　ダイアログ　表示
     */
    private void showLoadProgressDialog() {
        // setCancelable is not called, so the dialog keeps DialogFragment's default and back can
        // close it while loading continues.
        ProgressDialogFragment.newInstance(
                "読み込み中",
                "少々お待ちください",
                100,
                ProgressDialog.STYLE_SPINNER,
                true)
                .show(this.getFragmentManager(), DIALOG_TAG_LOAD_PROGRESS);
    }

    /**
     * 　ダイアログ　非表示
     */
    private void dismissLoadProgressDialog() {
        // Looks the dialog up by DIALOG_TAG_LOAD_PROGRESS; if it is already gone, nothing happens.
        ProgressDialogFragment fragment = (ProgressDialogFragment) this.getFragmentManager().findFragmentByTag(DIALOG_TAG_LOAD_PROGRESS);
        if(fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * 　領収書再送信完了
     * @param sendReceipt    送信完了領収書リスト
     * @param failureReceipt 送信失敗領収書リスト
     */
    @Override
    public void onResendReceiptFinish(List<PurchaseReceiptBean> sendReceipt, List<PurchaseReceiptBean> failureReceipt) {
        String methodName = TAG + "#onResendReceiptFinish";
        DebugLogger.d(methodName, "start onResendReceiptFinish");
        DebugLogger.d(methodName, "end onResendReceiptFinish");
        // iterate through our receipt list and consume them


        for (PurchaseReceiptBean payload : sendReceipt) {
            // Each receipt the server accepted is deleted from local storage. Receipts that failed
            // are left untouched and only logged below.
            FortuneUtility.deletePurchaseReceipt(this.getContext(), payload);
        }
        //サーバーの領収書更新が終わったら履歴更新
        UserJsonBean user = super.getUser();
        // Its result arrives in onGetHistoryFinish, which this fragment implements.
        GetHistoryThread getHistoryThread = new GetHistoryThread(this.getContext(), user, this);
        getHistoryThread.start();
        //ローカルの領収書処理
        DebugLogger.w(methodName, "送信に失敗したレシートを出力");
        DebugLogger.w(methodName, failureReceipt);
    }

    /**
     * 　鑑定結果取得完了
     */
    @Override
    public void onGetHistoryFinish(List<FortuneResult> historyList, String responseValue) {
        String methodName = TAG + "#onGetHistoryFinish";
        this.dismissLoadProgressDialog();

        // historyList is used without a null check, so the thread must always pass a list,
        // possibly an empty one.
        DebugLogger.i(methodName, "履歴件数 = ", historyList.size());

        // One or more entries fills the list; zero entries shows the notice instead and nothing is
        // cached.
        if(1 <= historyList.size()) {
            this.initFragment(historyList);
            if (!StringUtility.isNullOrEmpty(responseValue)) {
                try {
                    // The raw response text is written, not the parsed list, and only when it is
                    // non-empty. A write failure is printed and the list still shows.
                    // loadLocalHistory reads the same file name back.
                    Utility.writeLocalData(responseValue, this.getContext(), "history.json");
                } catch (BravazoServerException e) {
                    e.printStackTrace();
                }
            }
        }else{
            /** 履歴一件もない場合 */
            MessageDialogFragment fragment = MessageDialogFragment.newInstance(
                    "確認",
                    "表示できる鑑定履歴がありません。",
                    true,
                    DIALOG_ID_HISTORY_EMPTY,
                    this.getMainActivity());
            // Non-cancelable and shown without a tag, so the only way out is the button, which
            // onDialogButtonClick matches by DIALOG_ID_HISTORY_EMPTY.
            fragment.setCancelable(false);
            fragment.show(this.getFragmentManager(), null);
        }
    }

    /**
     * ローカルファイルに保存した履歴取得処理（現状、未使用メソッド）
     * @return   List<FortuneResult>
     */
    private List<FortuneResult> loadLocalHistory(){

        // Reads the file that onGetHistoryFinish writes and parses it as a JSON array of result
        // objects.
        String jsonStrings = Utility.loadLocalData(this.getContext(), "history.json");

        List<FortuneResult> fortuneResultList = new ArrayList<>();

        try {
            // If the text does not parse as an array, the JSONException is printed and the empty
            // list is returned. Elements for which getJSONObject gives null are skipped.
            JSONArray resultJsons = new JSONArray(jsonStrings);

            for (int i = 0, n = resultJsons.length(); i < n; ++i) {
                JSONObject resultJson = JsonUtility.getJSONObject(resultJsons, i);

                if (resultJson != null){
                    fortuneResultList.add(new FortuneResult(resultJson));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fortuneResultList;
    }

    /**
     * Fragmentの初期化処理を行います。
     */
    private void initFragment(List<FortuneResult> historyList) {

        ListView listView = (ListView) this.getActivity().findViewById(R.id.hisory_list);
        UserJsonBean user = super.getUser();
        MenuJsonBean menuList = super.getMenu();

        // The adapter receives the history, the menu list and the user, and this fragment handles
        // row taps.
        listView.setAdapter(new HistoryAdapter(this.getActivity(), historyList, menuList, user));
        listView.setOnItemClickListener(this);
    }

    /**
     * 履歴のリストタップ時の処理
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //リストアダプターの取得
        HistoryAdapter historyAdapter = (HistoryAdapter) parent.getAdapter();
        // The tapped row's FortuneResult comes from the adapter at the same position. Its menu id
        // and JSON text open the result screen under "STACK_TAG_HISTORY".
        FortuneResult fortuneResult = (FortuneResult) historyAdapter.getItem(position);
        super.getMainActivity().startResultFragment(fortuneResult.getMenuId(), fortuneResult.getResultForJsonText(), "STACK_TAG_HISTORY");
    }

    @Override
    public boolean onDialogButtonClick(
            final DialogFragment dialogFragment,
            final DialogInterface dialog,
            final int which,
            final int dialogId) {
        // Only the positive button of the empty-history notice pops back; other ids and buttons
        // fall through, and false is returned in every case.
        if (dialogId == DIALOG_ID_HISTORY_EMPTY) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    this.popBackStack();
                    break;
                default:
                    break;
            }
        }
        return false;
    }
}
