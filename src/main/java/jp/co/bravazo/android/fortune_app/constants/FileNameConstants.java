/*
 * Holds the fixed file names for locally stored JSON data; BookFragment passes
 * BOOK_SAVED_FILE_NAME to Utility.writeLocalData when it saves the book returned by a read-flag
 * update.
 */
package jp.co.bravazo.android.fortune_app.constants;

/**
 * ファイル名に使用する文字列を定義する。
 */
public class FileNameConstants {

  private static final String TAG = FileNameConstants.class.getSimpleName();

  /** 鑑定書情報を格納するファイル名 */
  public static final String BOOK_SAVED_FILE_NAME = "book.json";

  /** 履歴 json を格納するファイル名 */
  public static final String HISTORY_SAVED_FILE_NAME = "history.json";

  /** メニュー情報を格納する json ファイル名 */
  public static final String FILE_NAME_MENUS_JSON = "menus.json";

  /** プロフィール情報を格納するファイル名 */
  public static final String PROFILE_SAVED_FILE_NAME = "user.json";


  /**
   * コンストラクター。
   *
   * @category Constructor
   */
  private FileNameConstants() {
  }

}
