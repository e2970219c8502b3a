/*
 * Shared constants: numeric screen IDs, the navigation drawer entries, the keywords
 * CustomWebViewClient looks for in intercepted URLs, a date pattern, drawer tag IDs and a list of
 * concern labels. The URL keywords are matched with contains, so where one keyword is a substring
 * of another, the code must test the longer keyword first.
 */
package jp.co.bravazo.android.fortune_app.util;

import jp.co.bravazo.android.babylonia.R;

public class Define {

	// フラグメント、画面遷移に利用するID
	public static final int DISPLAY_SPLASH = 1; // スプラッシュ画像表示
	/**
	 * The DISPLAY values run from 1 to 21 with no gaps and are all positive, so they never clash
	 * with the negative TAG_DRAWER values that a drawer item can carry instead.
	 */
	public static final int DISPLAY_NAVIGATION = 2; // ナビゲーション表示
	public static final int DISPLAY_TOP = 3; // トップ画面表示
	public static final int DISPLAY_INPUT_PROFILE = 4; // プロフィール入力画面表示
	public static final int DISPLAY_HISTORY = 5; // 過去ログ画面表示
	public static final int DISPLAY_AUGUR = 6; // 易者画面表示
	public static final int DISPLAY_TOS = 7; // ToS画面表示
	public static final int DISPLAY_SELF_PROFILE = 8; // 自分のプロフィール表示画面表示
	public static final int DISPLAY_PARTNER_ADD_PROFILE= 9; // プロフィール追加画面表示
	public static final int DISPLAY_PARTNER_UPDATE_PROFILE = 10;
	public static final int DISPLAY_PARTNER_PROFILE_LIST = 11; // 相手のプロフィール一覧画面表示
	public static final int DISPLAY_MENU_LIST = 12; // メニューリスト表示
	public static final int DISPLAY_MENU_DETAIL = 13; // メニュー詳細画面表示
	public static final int DISPLAY_RESULT = 14; // 判定中画面表示
	public static final int DISPLAY_BOOK_STATUS = 15; // BOOK一覧メニュー表示
	public static final int DISPLAY_BOOK_NOTICE = 16; // BOOKお知らせ
	public static final int DISPLAY_INQUIRY = 17; // お問い合わせ画面表示
	public static final int DISPLAY_RESTORE_HISTORY = 18; // 課金状態同期画面表示ID
	public static final int DISPLAY_SETTING = 19; // 設定画面表示ID
	public static final int DISPLAY_LICENSE_LIST = 20; // ライセンス一覧画面表示ID
	public static final int DISPLAY_LICENSE_BODY = 21; // ライセンス本文画面表示。

	// ドロワーリストに表示するアイテムを定義しています。
	public static final CustomDrawerItem[] mCustomDrawerItem = {
			new CustomDrawerItem(R.mipmap.ic_menu_home, "ホーム", "", DISPLAY_TOP),
			// カテゴリーを作成.
			// tagは必ず -1とする空の値にしておく
			new CustomDrawerItem(0, "", "プロフィール", Define.TAG_DRAWER_CATEGORY),
			new CustomDrawerItem(0, "あなたの情報", "", DISPLAY_SELF_PROFILE),
			new CustomDrawerItem(0, "お相手の情報", "", DISPLAY_PARTNER_PROFILE_LIST),
			new CustomDrawerItem(0, "", "購入",  Define.TAG_DRAWER_CATEGORY),
			new CustomDrawerItem(0, "購入履歴", "", DISPLAY_HISTORY),
			new CustomDrawerItem(0, "購入履歴の復元", "", DISPLAY_RESTORE_HISTORY),
			new CustomDrawerItem(0, "", "監修者",  Define.TAG_DRAWER_CATEGORY),
			new CustomDrawerItem(0, "監修者紹介", "", DISPLAY_AUGUR),
			new CustomDrawerItem(0, "", "その他",  Define.TAG_DRAWER_CATEGORY),
			new CustomDrawerItem(0, "利用規約", "", DISPLAY_TOS),
			new CustomDrawerItem(0, "お知らせ通知設定", "", Define.TAG_DRAWER_PUSH),
			new CustomDrawerItem(0, "FAQ・ヘルプ", "", Define.TAG_DRAWER_INQUIRY),
	};

	/**
	 * URI Scheme リクエストパラメータ.
	 * nativeとwebの識別用
	 */
	public static final String MODE_NATIVE = "native";

	/**
	 * URI Scheme リクエストパラメータ.
	 */
	public static final String FUNC_OPEN_MENU_LIST = "open_menu_list"; // メニューリスト表示
	/**
	 * This keyword is a substring of FUNC_OPEN_MENU_LIST, so the menu-list test must come first.
	 */
	public static final String FUNC_OPEN_MENU = "open_menu"; // 易占メニュー選択画面表示
	public static final String FUNC_OPEN_BOOK_MENU_SCHEDULE = "open_book_menu_schedule"; // 書籍購入スケジュール表示
	/**
	 * This keyword is a substring of FUNC_OPEN_BOOK_MENU_SCHEDULE, so the schedule test must come
	 * first.
	 */
	public static final String FUNC_OPEN_BOOK = "open_book"; // 書籍購入
	public static final String FUNC_OPEN_SELF_PROFILE = "open_self_profile"; // 自分のプロフィール表示画面
	public static final String FUNC_OPEN_SETTINGS = "open_settings"; // 「手紙の着信」通知設定画面表示
	/**
	 * Handled by startOpenSafari, which decodes the url query parameter and opens it with an
	 * ACTION_VIEW intent in whatever app the device chooses.
	 */
	public static final String FUNC_OPEN_SAFARI = "open_safari";
	public static final String FUNC_OPEN_RESULT = "open_result";
	/**
	 * This prefix is matched anywhere in a native URL, so it is tested last, after every more
	 * specific keyword.
	 */
	public static final String FUNC_OPEN_LINK_CLICK = "click_"; // リンククリック時
	public static final String FUNC_OPEN_DAILY_RESULT = "open_daily_result"; // 本日の運勢
	public static final String FUNC_SEND_INQUIRY = "send_inquiry"; // お問い合わせ

	public static final String CUSTOM_DATE_FORMAT = "yyyy/MM/dd";

	/**
	 * ドロワーリスト用のTagの識別ID.
	 */
	public static final int TAG_DRAWER_CATEGORY = -1;
	/**
	 * TAG_DRAWER_CATEGORY marks the header rows in mCustomDrawerItem; those rows pass an empty
	 * second string and put their label in the third. The PUSH and INQUIRY tags stand in for
	 * drawer rows that have no DISPLAY screen ID.
	 */
	public static final int TAG_DRAWER_PUSH = -2; // プッシュ通知設定
	public static final int TAG_DRAWER_INQUIRY = -3; // お問い合わせ

	/**
	 * トラブル情報用.
	 */
	public static final CharSequence[] TROUBLE_LIST = {
		"人生について",
		"出逢いがほしい",
		"結婚したい",
		"片思い中",
		"恋愛中",
		"禁断の恋"
	};

}
