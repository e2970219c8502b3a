/*
 * Builds the settings screen as a permanently expanded two-level list from the SETTINGS map, and
 * routes each child tap by its group and child position either to a navigation call on the main
 * activity or to a dialog. Dialog button presses come back through onDialogButtonClick, keyed by
 * the dialog ID passed when the dialog was created. A confirmed purchase restore shows a spinner,
 * runs FortuneUtility.restoreFortuneResult on a background thread, then posts back through
 * mHandler to close the spinner and show the result. The notification dialog reads and writes the
 * "c2dm_enable" flag in the "fortune_pref" preferences.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.MainApplication;
import jp.co.bravazo.android.fortune_app.restore.db.HistoryDao;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.PreferencesManager;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;

/**
 * 設定のランチャーFragment
 */
public class SettingFragment extends BaseFragment {

	/**
	 * ログ用TAG
	 */
	private static final String TAG = SettingFragment.class.getSimpleName();
	// ===============================================================================
	// DialogFragment用のID
	/** 購入履歴を復元しますか ダイアログ */
	private static final int DIALOG_ID_RESTORE_HISTORY_DIALOG = 1004;
	/** 復元処理の結果表示 ダイアログ */
	private static final int DIALOG_ID_RESTORE_HISTORY_RESULT_DIALOG = 1005;
	/** プッシュ通知ON/OFF ダイアログ */
	private static final int DIALOG_ID_PUSH_SETTING_DIALOG = 1003;
	// ===============================================================================
	// 画面トラッキング用の値
	private static final String GA_PAGE_CODE = "設定";

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	/* ExpandableListViewの表示項目 (グループ名 → 子項目) */
	private final LinkedHashMap<String, String[]> SETTINGS = new LinkedHashMap<String, String[]>() {
		{
			// The onChildClick switch and the select methods rely on this order, which
			// LinkedHashMap keeps as insertion order: groups 0 to 3 in the order put, and children
			// numbered from 0 within each array.
			put("プロフィール", new String[] { "あなたの情報", "お相手の情報" });
			put("購入", new String[] { "購入履歴", "購入履歴の復元" });
			put("占術紹介", new String[] { "占術紹介" });
			put("その他", new String[] { "利用規約", "お知らせ通知設定", "FAQ・ヘルプ", "ライセンスについて" });
		}
	};
	/** group表示情報 */
	private List<Map<String, String>> mGroupList = new ArrayList<Map<String, String>>();
	/** child表示情報 */
	private List<List<Map<String, String>>> mChildList = new ArrayList<List<Map<String, String>>>();

	/** プッシュ通知ON/OFF保存用プリファレンス */
	private SharedPreferences        mSharedPreferences = null;
	/** handler メインスレッド処理用 */
	private Handler mHandler = new Handler();

	/**
	 * Spinner shown while a restore runs; it is null whenever none is open, which
	 * closeLoadingDialog guarantees.
	 */
	private ProgressDialog mWaitDialog = null;
	/**
	 * Written on the restore thread and read in the runnable posted to mHandler; restoreErrorMsg
	 * starts empty and is set only in the BravazoServerException branch.
	 */
	private boolean isRestoreResult = false;
	private String  restoreErrorMsg = "";

	@Override
	protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden while this screen is shown.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		View view = inflater.inflate(R.layout.fragment_setting, null);

		FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);
		return view;

	}

	@Override
	protected void afterOnActivityCreated(Bundle savedInstanceState) {
		// The group and child lists must be filled before initFragment hands them to the adapter.
		super.afterOnActivityCreated(savedInstanceState);
		
		/* 設定表示情報初期化 */
		initParentSettingList();

		initFragment();
	}

	/**
	 * Only the restore-confirm and push-setting IDs act here; the result ID and any other button
	 * fall through with no effect, and false is always returned.
	 */
	@Override
	public boolean onDialogButtonClick(DialogFragment dialog, DialogInterface dialogInterface, int which, int dialogId) {
		// Only the positive button ("はい") starts the restore; the confirm dialog has no second
		// button.
		if (DIALOG_ID_RESTORE_HISTORY_DIALOG == dialogId && DialogInterface.BUTTON_POSITIVE == which) {
			doRestoreHistory();
		}

		if (DIALOG_ID_PUSH_SETTING_DIALOG == dialogId) {
			// ON is the positive button and OFF the negative one, matching the labels given in
			// showPushSettingDialog; any other button leaves the stored value unchanged.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				/* ONを選択 */
				getSharedPreferences().edit().putBoolean("c2dm_enable", true).apply();
			} else if (DialogInterface.BUTTON_NEGATIVE == which) {
				/* OFFを選択 */
				getSharedPreferences().edit().putBoolean("c2dm_enable", false).apply();
			}
		}
		return false;
	}

	@Override
	public int getDisplayId() {
		return Define.DISPLAY_SETTING;
	}

	/****************************************************************************************************************
	 * 画面構成初期化処理
	 ****************************************************************************************************************/

	/**
	 * 画面表示の基本構成
	 */
	private void initFragment() {
		/* exListviewの設定 */
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(getContext(), mGroupList,
				R.layout.layout_section_item, new String[] { "parent" }, new int[] { R.id.tv_section_title }, mChildList,
				android.R.layout.simple_expandable_list_item_1, new String[] { "unit" }, new int[] { android.R.id.text1 });

		// The list is looked up through the activity's view hierarchy, so the inflated layout must
		// already be attached when this runs.
		ExpandableListView exlistview = (ExpandableListView) getActivity().findViewById(R.id.elv_setting);
		exlistview.setAdapter(adapter);

		/* 親インジケータを消す */
		exlistview.setGroupIndicator(null);

		// Returning true consumes group taps, so groups cannot be collapsed and stay open after
		// the expandGroup loop below.
		exlistview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// 親クリックリスナ
			@Override
			public boolean onGroupClick(ExpandableListView listView, View view, int groupPosition, long id) {
				return true;
			}
		});
		exlistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// 子クリックリスナ.
			@Override
			public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition,
					long id) {
				// For example, tapping "お知らせ通知設定" is group 3, child 1, which reaches
				// selectOtherContents(1) and then showPushSettingDialog.
				switch (groupPosition) {
				case 0:
					selectProfile(childPosition);
					break;
				case 1:
					selectPurchase(childPosition);
					break;
				case 2:
					selectIntroductionFortune();
					break;
				case 3:
					selectOtherContents(childPosition);
					break;
				default:
					break;
				}

				// Returning false leaves the click unconsumed so the list's default handling still
				// runs.
				return false;
			}
		});

		/* 表示設定 */
		for (int i = 0; i < SETTINGS.size(); i++) {
			exlistview.expandGroup(i);
		}
	}

	/** 親表示情報設定処理 */
	private void initParentSettingList() {
		// Clearing first stops repeated calls from appending the groups a second time.
		if (mGroupList.size() != 0) {
			mGroupList.clear();
		}

		/* group単位でのループ */
		for (String groupName : SETTINGS.keySet()) {
			Map<String, String> groupMap = new HashMap<String, String>();
			// The "parent" and "unit" keys must match the from-key arrays given to the adapter in
			// initFragment.
			groupMap.put("parent", groupName);
			mGroupList.add(groupMap);
			List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
			/* child単位でのループ */
			for (String unit : SETTINGS.get(groupName)) {
				Map<String, String> childMap = new HashMap<String, String>();
				childMap.put("parent", groupName);
				childMap.put("unit", unit);
				childList.add(childMap);
			}
			mChildList.add(childList);
		}
	}

	/**
	 * プロフィールの選択 childPositionの 0:自分 1:相手
	 * 
	 * @param childPosition
	 */
	private void selectProfile(int childPosition) {
		// Each navigation call on the main activity passes the same "STACK_TAG_SETTING" tag
		// string.
		switch (childPosition) {
		case 0:
			/* プロフィール編集(自分)画面 */
			getMainActivity().startUpdateProfileInputIFragment("STACK_TAG_SETTING", false);
			break;
		case 1:
			/* プロフィール選択画面 */
			getMainActivity().startProfileListFragment("STACK_TAG_SETTING");
			break;
		default:
			break;
		}

	}

	/**
	 * 占術紹介
	 */
	private void selectIntroductionFortune() {
		/* 占術紹介画面 */
		getMainActivity().startIntroductionFragment("STACK_TAG_SETTING");
	}

	/**
	 * 購入時の選択 childPostionの 0:購入履歴 1:購入履歴の復元
	 * @param childPosition
	 */
	private void selectPurchase(int childPosition) {
		switch (childPosition) {
		case 0:
			getMainActivity().startHistoryFragment("STACK_TAG_SETTING");
			break;

		case 1:
			showRestoreDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * その他画面の選択
	 *
	 * @param childPosition
	 */
	private void selectOtherContents(int childPosition) {
		switch (childPosition) {
		case 0:
			/* 利用規約画面へ移動 */
			getMainActivity().startKiyakuFragment("STACK_TAG_SETTING");
			break;

		case 1:
			showPushSettingDialog();
			break;

		case 2:
			/* FAQフラグメントへ移動 */
			getMainActivity().startFaqFragment("STACK_TAG_SETTING");
			break;

		case 3:
			getMainActivity().startLicenseListFragment("STACK_TAG_SETTING");
			break;

		default:
			break;
		}
	}

	/**
	 * 購入情報の復元を別スレッドで実行し、結果をダイアログで表示する
	 */
	private void doRestoreHistory() {
		// popup wait message
		createLoadingDialog();
		Thread myth = new Thread(new Runnable() {
			@Override
			public void run() {
				// 購入情報の復元
				try {
					// Runs off the main thread; the result is only read back inside the runnable
					// posted below.
					isRestoreResult = FortuneUtility.restoreFortuneResult(MainApplication.getInstance(), getUser());
				} catch (BravazoServerException e) {
					Log.e(TAG.concat("#initProfileData"), "error : ", e);
					e.printStackTrace();
					isRestoreResult = false;
					restoreErrorMsg = e.getMessage();
				} finally {
					// loadingを閉じて結果を表示
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Once the screen has left its activity, its dialogs are gone with it.
							if (isDetached() || getActivity() == null) {
								return;
							}
							closeLoadingDialog();
							showRestoreResultDialog(isRestoreResult);
						}
					});
				}
			}
		});
		myth.start();
	}

	/** 購入情報の復元確認 ダイアログ表示 */
	private void showRestoreDialog() {
		final String TAG_LOG = TAG.concat("#restoreFortuneResult");

		/* 購入履歴の存在チェック */
		List<?> resultList = new HistoryDao(getContext()).paramHashListPurchased();
		// With no local purchase history the confirm step is skipped and only an informational
		// dialog appears.
		if (resultList.size() == 0) {
			Log.w(TAG_LOG, "[復元する鑑定履歴がありません。]");
			showNoRestoreDialog();
			return;
		}

		// If the "is_history_restore" flag is set, the dialog is given the result ID, so pressing
		// its button starts nothing; otherwise the restore ID lets the positive button call
		// doRestoreHistory.
		boolean isRestoreHistory = PreferencesManager.getSharedPreferences().getBoolean("is_history_restore", false);
		/* 復元ダイアログ表示 */
		MessageDialogFragment dialog;
		if (isRestoreHistory) {
			/* 復元済 */
			dialog = MessageDialogFragment.newInstance(
					"購入情報の復元",
					"鑑定履歴は復元済です。",
					true,
					DIALOG_ID_RESTORE_HISTORY_RESULT_DIALOG,
					getMainActivity());
		} else {
			dialog = MessageDialogFragment.newInstance(
					"購入情報の復元",
					"購入情報を復元します。この動作は電波の良い環境で携帯の電源は切らず、アプリは開いたままにしてください。",
					"はい",
					null,
					true,
					DIALOG_ID_RESTORE_HISTORY_DIALOG,
					getMainActivity());
		}

		// Not cancelable, so it can only be closed with its button and the click always reaches
		// onDialogButtonClick.
		dialog.setCancelable(false);
		dialog.show(getChildFragmentManager(), null);
	}

	/** 鑑定履歴が無い場合のDialog */
	private void showNoRestoreDialog() {
		MessageDialogFragment dialog;
		dialog = MessageDialogFragment.newInstance(
				"購入情報の復元",
				"復元する購入履歴がありません。",
				true,
				DIALOG_ID_RESTORE_HISTORY_RESULT_DIALOG,
				getMainActivity());
		dialog.setCancelable(false);
		dialog.show(getChildFragmentManager(), null);
	}

	/**
	 * 購入情報の復元結果を表示する
	 * @param isRestoreResult
	 */
	private void showRestoreResultDialog(boolean isRestoreResult) {
		String msg;
		if (isRestoreResult) {
			msg = "購入情報の復元に成功しました。\n復元した購入情報は「購入履歴」よりご確認ください。";
		} else {
			msg = "購入情報が復元できませんでした。";
			// On failure the server message is shown in brackets, for example "message[timeout]";
			// if no exception occurred it shows as "message[]".
			msg += "\nmessage[" + restoreErrorMsg +"]";
		}

		MessageDialogFragment dialog;
		dialog = MessageDialogFragment.newInstance(
				"購入情報の復元結果",
				msg,
				true,
				DIALOG_ID_RESTORE_HISTORY_RESULT_DIALOG,
				getMainActivity());
		dialog.setCancelable(false);
		dialog.show(getChildFragmentManager(), null);
	}

	/** プッシュ通知 ダイアログ */
	private void showPushSettingDialog() {
		SharedPreferences prefs = getSharedPreferences();

		/* ON|OFF設定状態を取得して */
		boolean isPushSetting = prefs.getBoolean("c2dm_enable", true);

		MessageDialogFragment dialog;
		dialog = MessageDialogFragment.newInstance(
				"お知らせ通知設定",
				StringUtility.append("お知らせを通知しますか？\n現在の設定\u3000：\u3000", (isPushSetting ? "ON" : "OFF")),
				"ON",
				"OFF",
				true,
				DIALOG_ID_PUSH_SETTING_DIALOG,
				getMainActivity());
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), null);
	}

	/****************************************************************************************************************
	 * その他処理
	 ****************************************************************************************************************/
	/**
	 * 共通設定を含むSharedPreferencesを取得
	 *
	 * @return SharedPreferences
	 */
	private SharedPreferences getSharedPreferences() {
		// Looked up once and cached for later calls.
		if (mSharedPreferences ==null ) {
			mSharedPreferences = MainApplication.getInstance().getSharedPreferences("fortune_pref",Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	/** ウェイトダイアログ表示 */
	private void createLoadingDialog() {
		// Closing first means a second call replaces the spinner instead of leaving an earlier one
		// open.
		closeLoadingDialog();
		/* 復元中を表示しておく */
		mWaitDialog = new ProgressDialog(getMainActivity());
		mWaitDialog.setMessage("復元中");
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();
	}

	/** ウェイトダイアログ閉じる */
	private void closeLoadingDialog() {
		if (mWaitDialog != null) {
			if (mWaitDialog.isShowing()) {
				mWaitDialog.dismiss();
			}
		}
		// Reset even when nothing was shown, so a null field always means no spinner is open.
		mWaitDialog = null;
	}

}
