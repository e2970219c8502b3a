package jp.co.bravazo.android.fortune_app.util;

/**
 * サーバー通信処理用のException。
 */

public class BravazoServerException  extends Exception {
    /**
     * コンストラクタ.
     * @param msg エラーメッセージ
     */
    public BravazoServerException(final String msg) {
        super(msg);
    }

    /**
     * コンストラクタ.
     * @param msg エラーメッセージ
     * @param e throwable
     */
    public BravazoServerException(final String msg, final Throwable e) {
        // Keeps the cause, so the stack trace shows the underlying failure, such as a
        // JSONException.
        super(msg, e);
    }

}
