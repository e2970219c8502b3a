/*
 * Groups the string identifiers for screens: FragmentTag holds the tags that name each screen's
 * Fragment instance, and BackStackTag holds the names under which screen transitions are recorded
 * on the back stack. Both nested classes hold only public static constants, and the outer class
 * has a private constructor, so values are referenced statically, as BookFragment does with
 * BackStackTag.STACK_TAG_BOOK. Many FragmentTag entries have a BackStackTag counterpart with the
 * same suffix, such as PROFILE_INPUT_UPDATE_I and STACK_TAG_PROFILE_INPUT_UPDATE_I, and the pair
 * is kept in step by hand.
 */
package jp.co.bravazo.android.fortune_app.constants;

/**
 * Fragment に関する FragmentTag, BackStackTag を定義する。
 */
public class FragmentConstants {


  private static final String TAG = FragmentConstants.class.getSimpleName();


  /**
   * コンストラクター。
   *
   * @category Constructor
   */
  private FragmentConstants() {
  }


  /**
   * FragmentTagを定義する。
   */
  public static final class FragmentTag {
    /** 占術リストページの Fragment Tag */
    public static final String TOP = "FRAGMENT_TAG_TOP";
    /** 鑑定結果ページの Fragment Tag */
    public static final String RESULT = "FRAGMENT_TAG_RESULT";
    /** ナビゲーションリストページの Fragment Tag */
    public static final String NAVIGATION_CHILD = "FRAGMENT_TAG_NAVIGATION_CHILD";
    /** プロフィールリストページの Fragment Tag */
    public static final String PROFILE_LIST = "FRAGMENT_TAG_PROFILE_LIST";
    /** 履歴リストページの Fragment Tag */
    public static final String HISTORY = "FRAGMENT_TAG_HISTORY";
    /** 詳細結果ページの Fragment Tag */
    public static final String FORTUNE_DETAIL = "FRAGMENT_TAG_FORTUNE_DETAIL";
    /** プロフィール詳細ページ(updateモーダル)の Fragment Tag */
    public static final String PROFILE_INPUT_UPDATE_I = "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_I";
    /** プロフィール詳細ページ(updateモーダル)の Fragment Tag */
    public static final String PROFILE_INPUT_UPDATE_Y = "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_Y";
    /** プロフィール詳細ページ(createモーダル)の Fragment Tag */
    public static final String PROFILE_INPUT_CREATE_I = "FRAGMENT_TAG_PROFILE_INPUT_CREATE_I";
    /** プロフィール詳細ページ(createモーダル)の Fragment Tag */
    public static final String PROFILE_INPUT_CREATE_Y = "FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y";
    /** メニューリストページ Fragment Tag */
    public static final String MENU_LIST = "FRAGMENT_TAG_MENU_LIST";
    /** 設定ページの Fragment Tag */
    public static final String SETTING = "FRAGMENT_TAG_SETTING";
    /** 鑑定書ページの Fragment Tag */
    public static final String BOOK = "FRAGMENT_TAG_BOOK";
    /** 鑑定書 パートナーページ の Fragment Tag */
    public static final String BOOK_SELECT_PARTNER = "FRAGMENT_TAG_BOOK_SELECT_PARTNER";
    /** ライセンスページ一覧画面の Fragment Tag */
    public static final String LICENSE_LIST = "FRAGMENT_TAG_LICENSE_LIST";
    /** ライセンスページ本文画面の Fragment Tag */
    public static final String LICENSE_BODY = "FRAGMENT_TAG_LICENSE_BODY";
    /** アプリの概要ページ Fragment Tag */
    public static final String INTRODUCTION = "FRAGMENT_TAG_INTRODUCTION";
    /** FAQ ページ Fragment Tag */
    public static final String FAQ = "FRAGMENT_TAG_FAQ";
    /** 利用規約ページ Fragment Tag */
    public static final String KIYAKU = "FRAGMENT_TAG_KIYAKU";

  }

  /**
   * BackStackTagを定義する。
   */
  public static final class BackStackTag
  {
    /**
     * Each back stack name is a plain string compared by value, so two constants given the same
     * value could not be told apart by any lookup on the back stack name.
     */
    public static final String STACK_TAG_TOP_FRAGMENT          = "STACK_TAG_TOP_FRAGMENT";
    public static final String STACK_TAG_NAVIGATION_CHILD      = "STACK_TAG_NAVIGATION_CHILD ";
    public static final String STACK_TAG_RESULT                = "STACK_TAG_RESULT";
    public static final String STACK_TAG_HISTORY               = "STACK_TAG_HISTORY";
    public static final String STACK_TAG_MENU_LIST             = "STACK_TAG_MENU_LIST";
    public static final String STACK_TAG_SETTING               = "STACK_TAG_SETTING";
    public static final String STACK_TAG_MENU_DETAIL           = "STACK_TAG_MENU_DETAIL";
    public static final String STACK_TAG_PARTNER_PROFILE_LIST  = "STACK_TAG_PARTNER_PROFILE_LIST";
    public static final String STACK_TAG_PARTNER_UPDATE_PROFILE= "STACK_TAG_PARTNER_UPDATE_PROFILE";
    public static final String STACK_TAG_PARTNER_ADD_PROFILE   = "STACK_TAG_PARTNER_ADD_PROFILE";
    /**
     * BookFragment passes this constant to startResultFragment and startBookSelectPartnerFragment,
     * so both screens opened from the book list are recorded under it; note that its value is
     * STACK_TAG_BOOK_STATUS, not the constant's own name, and code matching on the raw string must
     * use that value.
     */
    public static final String STACK_TAG_BOOK                  = "STACK_TAG_BOOK_STATUS";
    public static final String STACK_TAG_BOOK_SELECT_PARTNER   = "STACK_TAG_BOOK_SELECT_PARTNER";

    public static final String STACK_TAG_PROFILE_INPUT_UPDATE_I  = "STACK_TAG_PROFILE_INPUT_UPDATE_I";
    public static final String STACK_TAG_PROFILE_INPUT_UPDATE_Y  = "STACK_TAG_PROFILE_INPUT_UPDATE_Y";
    public static final String STACK_TAG_PROFILE_INPUT_CREATE_I  = "STACK_TAG_PROFILE_INPUT_CREATE_I";
    public static final String STACK_TAG_PROFILE_INPUT_CREATE_Y  = "STACK_TAG_PROFILE_INPUT_CREATE_Y";

    /**
     * The license, introduction, FAQ and terms entries use the same suffix as their FragmentTag
     * counterparts, so each screen has one tag and one back stack name.
     */
    public static final String STACK_TAG_LICENSE_LIST          = "STACK_TAG_LICENSE_LIST";
    public static final String STACK_TAG_LICENSE_BODY          = "STACK_TAG_LICENSE_BODY";
    public static final String STACK_TAG_INTRODUCTION          = "STACK_TAG_INTRODUCTION";
    public static final String STACK_TAG_FAQ                   = "STACK_TAG_FAQ";
    public static final String STACK_TAG_KIYAKU                = "STACK_TAG_KIYAKU";

  }

}
