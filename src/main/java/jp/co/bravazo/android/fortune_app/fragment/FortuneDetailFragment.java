/*
 * Shows one fortune menu's details and takes the user from profile checks through pricing,
 * divination and purchase to the result screen. On creation it looks the menu up by the code in
 * its arguments and validates the stored profiles, then either sends the user to profile input,
 * leaves, or fills the views. For paid menus it fetches the store price on a background thread.
 * When the fortune button is pressed it requests a divination; an unlocked result goes straight to
 * the result screen, otherwise a caution dialog leads into the billing flow, whose outcome a
 * worker thread reports back through onPurchaseResult.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.billing.BilingUtility;
import jp.co.bravazo.android.fortune_app.billing.IabHelper;
import jp.co.bravazo.android.fortune_app.billing.IabResult;
import jp.co.bravazo.android.fortune_app.billing.Inventory;
import jp.co.bravazo.android.fortune_app.billing.Purchase;
import jp.co.bravazo.android.fortune_app.billing.SkuDetails;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.FortuneItem;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.model.thread.GetDivineThread;
import jp.co.bravazo.android.fortune_app.model.thread.GetInventoryThread;
import jp.co.bravazo.android.fortune_app.model.thread.PurchaseFinishedWorkerThread;
import jp.co.bravazo.android.fortune_app.model.thread.ResendReceiptThread;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.OnTouchToRolloverListener;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.util.ViewUtility;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

import org.json.JSONObject;

/**
 * 占いメニュー詳細画面
 * <p>
 * 占いメニューの詳細情報、実行ボタンの表示をする
 */

public class FortuneDetailFragment extends BaseFragment implements
										View.OnClickListener,
										GetInventoryThread.OnGetInventoryListener,
										GetDivineThread.OnGetDivineFinishListener,
										IabHelper.OnIabPurchaseFinishedListener,
										PurchaseFinishedWorkerThread.OnPurchaseResultListener {

	/**
	 * Prefix for the per-method log tags built as TAG + "#methodName".
	 */
	private static final String TAG = FortuneDetailFragment.class
			.getSimpleName();

	/**
	 * Error dialog ids are passed to MessageDialogFragment and come back through
	 * onDialogButtonClick, where only the rate error (101) has an action; 102, 103 and 104 fall
	 * through with no effect.
	 */
	private static final int DIALOG_ID_ERROR_GET_RATE = 101;
	private static final int DIALOG_ID_ERROR_GET_DIVINE = 102;
	private static final int DIALOG_ID_ERROR_DO_FORTUNE_CLICK = 103;
	private static final int DIALOG_ID_ERROR_PURCHASE = 104;

	/**
	 * Ids for the review request dialog and the pre-purchase caution dialog, both handled in
	 * onDialogButtonClick.
	 */
	private static final int DIALOG_ID_REVIEWD = 100;
	private static final int DIALOG_ID_PURCHASE = 400;

	/**
	 * Request code handed to launchPurchaseFlow along with this fragment as the finish listener.
	 */
	private static final int REQUEST_CODE_PURCHASE = 1000;

	/**
	 * Argument keys written by newInstance and read back in afterOnActivityCreated and the
	 * deep-link getters.
	 */
	private static final String KEY_MENU_CODE_KEY = "menu_code_key";
	private static final String KEY_RECOMMEND_CODE_KEY = "recommend_code_key";
	private static final String KEY_IS_DISPLAY_VIA_DEEP_LINK_KEY = "is_display_via_deep_link";
	private static final String KEY_DEEP_LINK_ADDITIONAL_PARAMS_KEY = "deep_link_additional_params_key";

	/**
	 * Two separate tags let each callback dismiss only its own progress dialog: the rate tag is
	 * closed by onGetInventoryFinish, the divine tag by onGetDivine or onPurchaseResult.
	 */
	private static final String DIALOG_TAG_GET_RATE_PROGRESS =
	"DIALOG_TAG_GET_RATE_PROGRESS";
	private static final String DIALOG_TAG_GET_DIVINE_PROGRESS =
	"DIALOG_TAG_GET_DIVINE_PROGRESS";

	/**
	 * Used as the displayed price for free menus; setPrice parses it to 0 and shows the free text.
	 */
	private static final String FREE_PRICE = "0";

	/**
	 * Screen name prefix for analytics; joined with the menu title, e.g. a title "Love" gives
	 * "購入画面/Love".
	 */
	private static final String GA_PAGE_CODE = "購入画面";

    /**
     * Maximum handed to the spinner-style progress dialogs.
     */
    private static final int PROGRESS_MAX = 100;

    /**
     * Set in afterOnActivityCreated and read later by the click handler and every async callback,
     * so those must not run before it.
     */
    private UserJsonBean user;
    private Menu fortuneMenu;
    
    /**
     * Results of validateProfile, switched on in afterOnActivityCreated.
     */
    private static final int VALIDADE_ERROR_NOT_RESISTERED_SELF_PROFILE =1;
    private static final int VALIDADE_ERROR_NOT_RESISTERED_PARTNER_PROFILE =2;
    private static final int VALIDATE_SUCCESS =3;
    private static final int VALIDATE_ERROR_PROFILE_INPUT_CANCEL =4;
    
    /**
     * Holds either FREE_PRICE or the store's formatted price string once pricing finishes.
     */
    private String priceString;

    /**
     * Set only in onGetDivine; moveToResult and onIabPurchaseFinished read it, so a purchase can
     * only follow a divination response.
     */
    private FortuneResult fortuneResult;
    
	/**
	 * False during the first validation and set true after it, so any later run of
	 * afterOnActivityCreated on this instance turns a still-missing profile into an input cancel.
	 */
	private boolean isAfterValidate = false;

	public static FortuneDetailFragment newInstance(String menuCode,
                                                    String recommendCode, boolean isDisplayViaDeepLink, String deepLinkAdditionalParams) {
		// Stores menu code, recommend code and deep-link values in the argument bundle so they
		// survive fragment recreation.
		FortuneDetailFragment fragment = new FortuneDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putString(KEY_MENU_CODE_KEY, menuCode);
		bundle.putString(KEY_RECOMMEND_CODE_KEY, recommendCode);
        bundle.putBoolean(KEY_IS_DISPLAY_VIA_DEEP_LINK_KEY, isDisplayViaDeepLink);
        bundle.putString(KEY_DEEP_LINK_ADDITIONAL_PARAMS_KEY, deepLinkAdditionalParams);

		fragment.setArguments(bundle);
		return fragment;
	}


	@Override
	protected View afterOnCreateView(LayoutInflater inflater,
									 ViewGroup container,
									 Bundle savedInstanceState) {
		final String METHOD = TAG.concat("#onCreateView");

		DebugLogger.d(METHOD, "start onCreateView");

		View view = inflater.inflate(R.layout.fragment_fortune_detail, null);

		DebugLogger.d(METHOD, "end onCreateView");
		
        return view;
	}
    
    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
    	super.afterOnActivityCreated(savedInstanceState);
		final String METHOD = TAG.concat("#afterOnActivityCreated");

	    // The user and menu list come from the base fragment; the menu must resolve from the code
	    // or later calls on fortuneMenu fail.
	    user = super.getUser();
	    
	    MenuJsonBean menuJsonBean = super.getMenu();

	    String menuCode = getArguments().getString(KEY_MENU_CODE_KEY);
	    getArguments().getString(KEY_RECOMMEND_CODE_KEY);
	    
	    // メニューコードからメニュー情報を取得
	    fortuneMenu = menuJsonBean.getMenuFromCode(menuCode);

        //プロフィールが未登録かどうかを確認する
        int validateCode = validateProfile(user, fortuneMenu);
        DebugLogger.i(METHOD, "validateCode = ", validateCode);
        // Only VALIDATE_SUCCESS fills the views; the profile-input cases navigate away with the
        // stack tag and leave this screen unpopulated.
        switch(validateCode) {
        case VALIDATE_ERROR_PROFILE_INPUT_CANCEL:
            // Reached only on a repeat validation that still fails, so the user is returned to the
            // previous screen instead of being sent to input again.
            super.popBackStack();
            break;
        case VALIDADE_ERROR_NOT_RESISTERED_SELF_PROFILE:
            super.getMainActivity().startUpdateProfileInputIFragment("STACK_TAG_MENU_DETAIL", true);
            break;
        case VALIDADE_ERROR_NOT_RESISTERED_PARTNER_PROFILE:
            super.getMainActivity().startProfileInputYFragment("STACK_TAG_MENU_DETAIL", true);
            break;
        case VALIDATE_SUCCESS:
            initFragment(user, fortuneMenu);
            break;
        }
        
		// Set after the switch so the first validateProfile call in this instance still sees
		// false.
		isAfterValidate = true;
    }
    
    private void initFragment(UserJsonBean user, Menu menu) {
    	
		// Spinners are populated here, before the button listener is attached, so onDoFortuneClick
		// can read the selections.
		initMenuTitle(user, menu);
		initMenuCaption(menu);
		initMenuItems(menu);
		initMenuSpinnerSelf(user);
		initMenuSpinnerPartner(user, menu);
		initFortuneButton();

		FirebaseManager firebaseManager
		= FirebaseManager.getInstance(getContext());
		String gaPageCode = StringUtility.append(GA_PAGE_CODE, "/", menu.getTitle());
		firebaseManager.trackScreenView(gaPageCode);

		// レビューダイアログの表示
		SharedPreferences pref = getActivity().getSharedPreferences("fortune_pref",
															Context.MODE_PRIVATE);
		// When the check over the preferences and menu options passes, the review request dialog
		// is shown on top of this screen.
		if (Utility.isReviewed(pref, menu.getOptions())) {
			showReviewedDialog();
		}

		// Started with a null listener, so no callback comes back to this fragment.
		new ResendReceiptThread(getContext(), user, null).start();

		// A menu price of 0 skips the store lookup; for paid menus the price text is filled in
		// later by onGetInventoryFinish.
		if (fortuneMenu.getPrice() != 0) {
			startGetRate();
		} else {
			priceString = FREE_PRICE;
			setPrice(FREE_PRICE);
		}
    }
    

	@Override
	public boolean onDialogButtonClick(DialogFragment dialogFragment,
                                       DialogInterface dialog, int which, int dialogId) {

    	// Any button of a dialog with a handled id runs its action; for DIALOG_ID_PURCHASE the
    	// purchase flow starts whichever button was pressed.
    	switch(dialogId) {
    	case DIALOG_ID_REVIEWD:
    		// ボタンによって処理を分岐
    		onReviewedDialog(dialog, which);
    		break;
    	case DIALOG_ID_ERROR_GET_RATE:
    		super.popBackStack();
    		break;
    	case DIALOG_ID_PURCHASE:
    		startLaunchPurchaseFlow();
    		break;
    	}
    	return false;
    }
    
	@Override
	public void onClick(View view) {
		// When this check fails the click is dropped without any action.
		if (!ViewUtility.isClickEvent()) {
			return;
		}
		
		switch (view.getId()) {
		// 占うボタン押下
		case R.id.fortune_menu_do_fortune_img:
			onDoFortuneClick(view);
			break;
		}
	}


	/**
	 * 占うボタン押下時の処理 <br>
	 * 選択されたプロフィールで占い結果を取得する
	 */
	private void onDoFortuneClick(View view) {
		final String METHOD = TAG.concat("#onDoFortuneClick");

		try {
			// The analytics event is sent before the selections are checked, so it is logged even
			// when the click ends in an error dialog.
			FirebaseManager manager = FirebaseManager.getInstance(getContext());
			String category = "Buy";
			String action = "BuyFortune";
			String label = StringUtility.append(fortuneMenu.getCode(),
												"（",
												fortuneMenu.getTitle(),
												"）");
			manager.trackEvent(category, action, label, fortuneMenu.getPrice());

			// プロフィールスピナーから「わたし」の情報を取得
			ProfileJsonBean selfProfileBean = getSelectedSelfProfile();
			// Missing selections are raised as exceptions so that the catch below shows their
			// message as the error dialog body.
			if (selfProfileBean == null) {
				Log.w(METHOD, "あなたが選択されていません" );
				throw new Exception("あなたを選択してください。");
			}

			ProfileJsonBean partnerProfileBean = null;
			// Only exactly two-person menus demand a partner selection; a menu with people 1
			// passes null to the thread.
			if (fortuneMenu.getPeople() == 2) {
				partnerProfileBean = getSelectedPartnerProfile();
				if (partnerProfileBean == null) {
					Log.w(METHOD, "パートナーが選択されていません。");
					throw new Exception(
										"二人用の占いメニューです。\n相手を選択してください。");
				}
			}

			// Shown before the thread starts; it stays up until onGetDivine or, for locked
			// results, onPurchaseResult dismisses it.
			showDivineProgressDialog();

			// 占い結果取得
			GetDivineThread thread = new GetDivineThread(getContext(),
														 user,
														 fortuneMenu,
														 selfProfileBean,
														 partnerProfileBean,
														 this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog("エラー",
							e.getMessage(),
							DIALOG_ID_ERROR_DO_FORTUNE_CLICK);
		}
	}

	/**
	 * アイテム情報を取得します
	 *
	 */
	private void startGetRate() {
		// サービスIDを作成する
		String serviceId = fortuneMenu.requestServiceId(getResources());

		showProgressDialog();

		GetInventoryThread thread = null;

		// The thread queries the activity's billing client and reports back through
		// onGetInventoryFinish on this fragment.
		thread =
		new GetInventoryThread(super.getMainActivity().getBillingClient(),
							   serviceId,
							   this);
		thread.start();
	}

	/**
	 * アイテム情報(価格情報)の取得完了時の処理
	 */
	@Override
	public void onGetInventoryFinish(Inventory inventory) {
		try {
			// A null inventory and a missing SKU both take the same catch path, which closes the
			// progress dialog and shows the rate error.
			if (inventory == null) {
				throw new Exception("Inventory が取得できませんでした。");
			}
			// サービスIDを作成する
			String serviceId = fortuneMenu.requestServiceId(getResources());
			SkuDetails skuDetails = inventory.getSkuDetails(serviceId);
			if (skuDetails == null) {
				throw new Exception("アイテムが見つかりませんでした ID = " + serviceId);
			}

			// The store string is shown as is; setPrice strips non-digits only to test for zero,
			// so "¥480" tests as 480 and displays "鑑定料金 : ¥480".
			priceString = skuDetails.getPrice();
			setPrice(priceString);
			dismissProgressDialog(DIALOG_TAG_GET_RATE_PROGRESS);

		} catch (Exception e) {
			e.printStackTrace();
			dismissProgressDialog(DIALOG_TAG_GET_RATE_PROGRESS);
			// Id 101 makes the dialog's button pop this screen off the back stack.
			showErrorDialog("取得失敗",
							"鑑定情報の取得に失敗しました。\n電波の良いところで再度お試しください。",
							DIALOG_ID_ERROR_GET_RATE);
		}
	}

	@Override
	public void onGetDivine(String jsonString) {

		try {
			// Empty responses, unparsable JSON and exceptions from FortuneResult all end in the
			// same divine error dialog.
			if (StringUtility.isNullOrEmpty(jsonString)) {
				throw new Exception("鑑定結果の取得に失敗");
			}

			JSONObject jsonObject = JsonUtility.createJSONObject(jsonString);
			if (jsonObject == null) {
				throw new Exception("鑑定結果の解析に失敗");
			}

			fortuneResult = new FortuneResult(jsonObject);

			// 開放済みの場合はすぐに遷移する
			if (fortuneResult.isHasPermission()) {
				dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
				moveToResult();
			} else { // 未開放の場合は購入前の注意ダイアログを表示
				// The divine progress dialog is left open here; the caution dialog appears over it
				// and it is closed in onPurchaseResult after billing finishes.
				showPurchaseDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
			dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);
			showErrorDialog("鑑定失敗",
							"鑑定に失敗しました。\n電波の良いところで再度お試しください。",
							DIALOG_ID_ERROR_GET_DIVINE);
		}

	}

	/**
	 * 鑑定結果のページに遷移
	 */
	private void moveToResult() {
		// The result JSON text is passed along with the same stack tag used by the profile-input
		// navigation.
		getMainActivity().startResultFragment(
									fortuneMenu.getCode(),
									fortuneResult.getResultForJsonText(),
									"STACK_TAG_MENU_DETAIL");
	}

	/**
	 * 購入フロー完了時の処理
	 */
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		final String METHOD = TAG.concat("#onIabPurchaseFinished");

		DebugLogger.d(METHOD, "start onIabPurchaseFinished");

		DebugLogger.d(METHOD, "result = ", result);
		DebugLogger.d(METHOD, "info = ", info);

        // Deep-link values are read from the arguments at purchase time and forwarded so the
        // worker can use them.
        boolean isDisplayViaDeepLink = isDisplayViaDeepLink();
        String deepLinkAdditionalParams = getDeepLinkAdditionalParams();

		// 購入後の処理
		new PurchaseFinishedWorkerThread(getMainActivity(),
										 info,
										 fortuneResult,
										 user,
										 fortuneMenu,
                                         isDisplayViaDeepLink,
                                         deepLinkAdditionalParams,
										 result,
										 this).start();

		DebugLogger.d(METHOD, "end onIabPurchaseFinished");
	}

	/**
	 * 鑑定結果(購入)処理がおわったら呼び出される。
	 *
	 * @param isSuccess
	 *            購入成功したかどうか
	 * @param billingResponseCode
	 *            課金処理のレスポンスコード
	 */
	@Override
	public void onPurchaseResult(boolean isSuccess, int billingResponseCode) {
		final String METHOD = TAG.concat("#onPurchaseResult");

		DebugLogger.d(METHOD, "start onPurchaseResult");

		DebugLogger.d(METHOD, "billingResponseCode = ", billingResponseCode);

		// Closes the dialog left open by onGetDivine for locked results, on both success and
		// failure.
		dismissProgressDialog(DIALOG_TAG_GET_DIVINE_PROGRESS);

		if (isSuccess == true) {
			moveToResult();
		} else {
			// 購入処理キャンセル時
			if (billingResponseCode == -1005) {
				showErrorDialog("キャンセル",
								"鑑定がキャンセルされました。",
								DIALOG_ID_ERROR_PURCHASE);
			} else {
				showErrorDialog("鑑定失敗",
								"鑑定に失敗しました。\n電波の良いところで再度お試しください。",
								DIALOG_ID_ERROR_PURCHASE);
			}
		}

		DebugLogger.d(METHOD, "end onPurchaseResult");
	}

	/**
	 * プロフィールの登録状況を検証する<br>
	 * 1.本人プロフィールが登録されているか <br>
	 * 2.二人用の場合、相手プロフィールが登録されているか
	 */
	private int validateProfile(UserJsonBean user, Menu menu) {
		final String METHOD = TAG.concat("#validateProfile");

		// Starts as the partner error so the middle branch needs no assignment; e.g. a user with a
		// self profile, a menu with people 2 and an empty partner list returns 2.
		int validateCode = VALIDADE_ERROR_NOT_RESISTERED_PARTNER_PROFILE;

		boolean hasSelfProfile = user.hasSelfProfile();
		if (!hasSelfProfile) {
		    // 本人プロフィールが登録されていない場合
			Log.w(METHOD, "本人プロフィールが登録されていません");
			validateCode = VALIDADE_ERROR_NOT_RESISTERED_SELF_PROFILE;
		} else if (menu.getPeople() == 2 && !hasPartnerProfile(user)) {
		    // 二人用メニューで相手のプロフィールが登録されていない場合
			Log.w(METHOD, "二人用メニューですが、相手情報が登録されていません");
		} else {
		    // 必要なプロフィールが登録されている場合
			validateCode = VALIDATE_SUCCESS;
		}
		
		// プロフィール入力から戻ってきても未登録の場合は入力キャンセルとする
		if(validateCode != VALIDATE_SUCCESS && isAfterValidate){
			validateCode = VALIDATE_ERROR_PROFILE_INPUT_CANCEL;
		}
		
		return validateCode;
	}

    /**
     * 進捗ダイアログを表示
     */
    private void showProgressDialog() {
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("鑑定情報取得中",
                "少々お待ちください。",
                PROGRESS_MAX,
                ProgressDialog.STYLE_SPINNER,
                true);
        // Not cancelable, so the user cannot dismiss it while the inventory thread runs; it closes
        // only via dismissProgressDialog.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_GET_RATE_PROGRESS);
    }

    /**
     * 鑑定中の進捗ダイアログを表示
     */
    private void showDivineProgressDialog() {
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance("鑑定中",
                "しばらくお待ちください。",
                PROGRESS_MAX,
                ProgressDialog.STYLE_SPINNER,
                true);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), DIALOG_TAG_GET_DIVINE_PROGRESS);
    }

    /**
     * 進捗ダイアログを非表示
     */
    private void dismissProgressDialog(String dialogTag) {
        // The lookup returns null when no dialog with that tag is attached, in which case nothing
        // is dismissed.
        DialogFragment dialog = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag(dialogTag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 商品詳細を表示
     */
    private void initMenuItems(Menu menu) {
        View topLayout = getActivity().findViewById(R.id.menu_items);
        TextView itemsText = (TextView) topLayout
                .findViewById(R.id.fortune_detail_items_text);

        // 占い商品情報を取得
        List<FortuneItem> menuItems = menu.getMenuItem();

        StringBuilder sb = new StringBuilder();
        String item;
        // Each item title gets its nickname placeholder replaced and is prefixed with a diamond
        // and followed by a blank line, e.g. "A for $%INAME%$" with nickname Ken becomes "◆A for
        // Ken" plus two newlines.
        int size = menuItems.size();

        for (int i = 0; i < size; ++i) {
            item = menuItems.get(i).getTitle();
            // Replace keys with nickname
            item = item.replaceAll("\\$%INAME%\\$",
                    Matcher.quoteReplacement(user.getSelfProfile().getNickname()));

            sb.append("◆");
            sb.append(item);
            sb.append("\n\n");
        }

        itemsText.setText(sb);
    }

    /**
     * メニューの値段を表示
     */
    private void setPrice(String price) {

        View view = getActivity().findViewById(R.id.menu_do_fortune);
        ProgressBar priceProgress = (ProgressBar) view
                .findViewById(R.id.fortune_price_progressbar);
        // The spinner is made visible and then hidden again in both branches below, ending with
        // only the price text shown.
        priceProgress.setVisibility(View.VISIBLE);
        TextView priceText = (TextView) view
                .findViewById(R.id.do_fortune_price_text);

        String purchaseText;

        // Non-digit characters are removed before parsing, so "0" and "¥0" both count as free
        // while "¥1,200" parses to 1200 and shows the original string.
        if (Integer.parseInt(removeMoneyCode(price)) == 0) {
            priceText.setVisibility(View.VISIBLE);
            priceProgress.setVisibility(View.GONE);
            purchaseText = "鑑定料金 : 無料";
            priceText.setText(purchaseText);
        } else {
            priceText.setVisibility(View.VISIBLE);
            priceProgress.setVisibility(View.GONE);
            purchaseText = StringUtility.append("鑑定料金 : ", price);

            priceText.setText(purchaseText);
        }
    }

    /**
     * タイトル情報の設定
     */
    private void initMenuTitle(UserJsonBean user, Menu menu) {
        View titleBg = getActivity().findViewById(R.id.menu_title);
        TextView titleText = (TextView) titleBg
                .findViewById(R.id.menu_list_row_title);
        // Categories are matched by substring in this order, so the first matching keyword picks
        // the background; a null category leaves it unchanged.
        if (menu.getCategory() != null) {
            if (menu.getCategory().contains("renai")) {
                titleBg.setBackgroundResource(getActivity().getResources()
                        .getIdentifier("menu_bg_deai", "drawable",
                                getActivity().getPackageName()));
            } else if (menu.getCategory().contains("aisyo")) {
                titleBg.setBackgroundResource(getActivity().getResources()
                        .getIdentifier("menu_bg_aisyo", "drawable",
                                getActivity().getPackageName()));
            } else if (menu.getCategory().contains("jinsei")) {
                titleBg.setBackgroundResource(getActivity().getResources()
                        .getIdentifier("menu_bg_sogo", "drawable",
                                getActivity().getPackageName()));
            } else {
                titleBg.setBackgroundResource(getActivity().getResources()
                        .getIdentifier("menu_bg_free", "drawable",
                                getActivity().getPackageName()));
            }
        }

        String title = menu.getTitle();
        // 本人プロフィールのニックネームを表示
        title = title.replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile()
                .getNickname()));
        // 本人プロフィールの年齢を表示
        title = title.replaceAll("\\$%IAGE%\\$",
                Integer.toString(user.getSelfProfile().getAge()));
        titleText.setText(title);
    }

    /**
     * メニュー概要の設定
     */
    private void initMenuCaption(Menu menu) {
        TextView caption = (TextView) getActivity().findViewById(R.id.menu_catch);
        caption.setText(menu.getIntroduction());

        // The caption text is set first and then hidden when the introduction is null or empty.
        if (menu.getIntroduction() == null || menu.getIntroduction().equals("")) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 相手プロフィール情報を表示<br>
     * 一人用メニューの場合は非表示にする
     */
    private void initMenuSpinnerPartner(UserJsonBean user, Menu menu) {
        View topView = getActivity().findViewById(R.id.menu_spinner_partner);

        // Any menu other than one-person shows the partner spinner, while validation and the click
        // handler require a partner only when people is exactly 2.
        if (menu.getPeople() != 1) {
            // 相手プロフィールをarrayAdapterに登録
            Spinner spinner = (Spinner) topView
                    .findViewById(R.id.buy_fortune_spinner_partner);
            // ArrayAdapter renders each profile with its toString; the partner spinner lists only
            // partner profiles.
            ArrayAdapter<ProfileJsonBean> arrayAdapter
                    = new ArrayAdapter<ProfileJsonBean>(getActivity(),
                                                        R.layout.spinner_item,
                                                        user.getPartnerProfile());
            arrayAdapter.setDropDownViewResource(android.R.layout
                    .simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
        } else {
            topView.setVisibility(View.GONE);
        }
    }

    /**
     * 自分プロフィール情報を表示
     */
    private void initMenuSpinnerSelf(UserJsonBean user) {
        View topView = getActivity().findViewById(R.id.menu_spinner_self);

        // 全プロフィールをarrayAdapterに登録
        ArrayAdapter<ProfileJsonBean> arrayAdapter
                = new ArrayAdapter<ProfileJsonBean>(getActivity(),
                                                    R.layout.spinner_item,
                                                    user.getAllProfile());
        arrayAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) topView
                .findViewById(R.id.buy_fortune_spinner_self);
        spinner.setAdapter(arrayAdapter);
    }

    /**
     * 占うボタンの初期化
     */
    private void initFortuneButton() {
        View bottomLayout = getActivity().findViewById(R.id.menu_do_fortune);
        ImageView doFortuneImg = (ImageView) bottomLayout
                .findViewById(R.id.fortune_menu_do_fortune_img);
        // The rollover listener handles touch feedback while the click goes through onClick.
        doFortuneImg.setOnTouchListener(new OnTouchToRolloverListener());
        doFortuneImg.setOnClickListener(this);

    }

    /**
     * Removes every character other than ASCII digits, e.g. "¥1,200" becomes "1200"; a string with
     * no digits becomes empty.
     */
    private static String removeMoneyCode(String price) {
        // 価格文字列から数字以外を削除する
        Pattern pattern = Pattern.compile("[^0-9]");
        String str = pattern.matcher(price).replaceAll("");

        return str.trim();
    }

    private boolean isDubug() {
        // Looks up the string resource "is_debug_mode" by name and compares it to "true".
        return getResources()
                .getString(getResources().getIdentifier("is_debug_mode", "string",
                        getActivity().getPackageName()))
                .equals("true");
    }

    /**
     * パートナーが登録されているかを返す
     */
    private static boolean hasPartnerProfile(UserJsonBean user) {
        // Null and empty partner lists both count as not registered.
        if (user.getPartnerProfile() == null || user.getPartnerProfile().size() < 1) {
            return false;
        }
        return true;
    }

    /**
     * 選択されている本人プロフィールを取得
     */
    private ProfileJsonBean getSelectedSelfProfile() {
        View topLayout = getActivity().findViewById(R.id.menu_spinner_self);
        Spinner spinner = (Spinner) topLayout
                .findViewById(R.id.buy_fortune_spinner_self);
        // getSelectedItem returns null when the adapter is empty, which makes this method return
        // null and the click handler raise its error.
        Object obj = spinner.getSelectedItem();

        if (obj instanceof ProfileJsonBean) {
            return (ProfileJsonBean) obj;
        } else {
            return null;
        }
    }

    /**
     * 選択されている相手プロフィールを取得
     */
    private ProfileJsonBean getSelectedPartnerProfile() {
        View topLayout = getActivity().findViewById(R.id.menu_spinner_partner);
        Spinner spinner = (Spinner) topLayout
                .findViewById(R.id.buy_fortune_spinner_partner);
        Object obj = spinner.getSelectedItem();

        if (obj instanceof ProfileJsonBean) {
            return (ProfileJsonBean) obj;
        } else {
            return null;
        }
    }

	// エラーダイアログの表示
	private void showErrorDialog(String title, String message, int id) {
		MessageDialogFragment errorDialogFragment
		= MessageDialogFragment.newInstance(title,
											message,
	                                        true,
	                                        id,
	                                        getMainActivity());
		// Not cancelable, so the only way out is a dialog button, which routes through
		// onDialogButtonClick with the given id.
		errorDialogFragment.setCancelable(false);
		errorDialogFragment.show(getFragmentManager(), "DIALOG_TAG_ERROR");
	}

	// 占い購入前注意ダイアログの表示
	private void showPurchaseDialog() {
		MessageDialogFragment errorDialogFragment =
		MessageDialogFragment.newInstance(
						"ご注意",
						getActivity().getResources().getString(R.string.carrier_purchase_caution),
						true,
						DIALOG_ID_PURCHASE,
						getMainActivity());
		errorDialogFragment.setCancelable(false);
		errorDialogFragment.show(getFragmentManager(), null);
	}

	private void startLaunchPurchaseFlow() {

		// サービスIDを作成する
		String serviceId = fortuneMenu.requestServiceId(getResources());

		// 支払い完了後のイベント取得用
		String developerPayLoad =
		BilingUtility.createDeveloperPayLoad(getContext(), fortuneMenu);

		try {
			// Passing this fragment as listener routes the billing outcome to
			// onIabPurchaseFinished; the exception for an operation already in progress is only
			// printed.
			getMainActivity().getBillingClient()
							 .launchPurchaseFlow(serviceId,
									 			 REQUEST_CODE_PURCHASE,
									 			 this,
									 			 developerPayLoad);
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	private String createDeveloperPayLoad(String menuCode, String serviceId) {
		// Builds e.g. "Example_App_id:M1_S1" for menu code M1 and service id S1.
		return StringUtility.append("Example_App_id:", menuCode, "_", serviceId);
	}

	/**
	 * レビュー依頼ダイアログの表示
	 */
	private void showReviewedDialog() {
		final String METHOD = TAG.concat("#showReviewedDialog");

		String message = null;
		SharedPreferences pref = getActivity()
								.getSharedPreferences("fortune_pref",
													 Context.MODE_PRIVATE);
		// Uses the stored request text, falling back to the built-in message when it is missing or
		// empty.
		message = pref.getString("review_request_text", "");

		// 文言が保存されていない場合は既定の文言を使う
		if (StringUtility.isNullOrEmpty(message)) {
			Log.w(METHOD, "レビュー文言が保存されていませんでした。");
			message = "より良いアプリにするためにぜひレビューにご協力ください！";
		}

		MessageDialogFragment reviewFragment
		= MessageDialogFragment.newInstance("アプリ評価のお願い",
											message,
                                            "はい",
                                            "後で",
                                            false,
                                            DIALOG_ID_REVIEWD,
                                            getMainActivity());
		reviewFragment.show(getFragmentManager(), null);
	}

	/**
	 * レビューダイアログでボタンを押した際の処理
	 */
	private void onReviewedDialog(DialogInterface dialog, int which) {
		// Only the positive button opens the store listing through a market URI and records
		// is_reviewed synchronously with commit; "後で" stores nothing.
		if (which == DialogInterface.BUTTON_POSITIVE) {

			String appPackageName = getActivity().getPackageName();
			Uri uri = Uri.parse("market://details?id=" + appPackageName);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));

			// レビュー済みとして保存
			SharedPreferences pref = getActivity()
									.getSharedPreferences("fortune_pref",
														 Context.MODE_PRIVATE);
			pref.edit().putBoolean("is_reviewed", true).commit();
		}
	}

    @Override
    public int getDisplayId() {
        // Identifies this screen to the base fragment and activity.
        return Define.DISPLAY_MENU_DETAIL;
    }

    private boolean isDisplayViaDeepLink() {
        Bundle arguments = getArguments();
        // Missing arguments default to not coming from a deep link.
        if (arguments == null) {
            return false;
        } else {
            return arguments.getBoolean(KEY_IS_DISPLAY_VIA_DEEP_LINK_KEY,
                    false);
        }
    }

    private String getDeepLinkAdditionalParams() {
        Bundle arguments = getArguments();
        // Missing arguments or a missing key both give null.
        if (arguments == null) {
            return null;
        } else {
            return arguments.getString(KEY_DEEP_LINK_ADDITIONAL_PARAMS_KEY, null);
        }
    }

}
