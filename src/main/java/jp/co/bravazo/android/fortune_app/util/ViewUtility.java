/*
 * Rejects repeated taps across the whole app with one static timestamp, passing a tap only when at
 * least one second has passed since the last one passed.
 */
package jp.co.bravazo.android.fortune_app.util;

public class ViewUtility {

    /**
     * Starts at zero, so the first call after process start always passes.
     */
    private static long mOldClickTime;
    private static final long CLICK_DELAY = 1000;

    private static final String TAG = ViewUtility.class.getSimpleName();

    /**
     * 指定時間タップさせない処理。
     * 多重タップ防止
     */
    public static boolean isClickEvent() {

        final long now = System.currentTimeMillis();

        // 前回のクリックから、1秒未満のものは無視
        // 誤タップを吸収するため
        if (now - mOldClickTime < CLICK_DELAY) {
            return false;
        }
        // 前回のクリック時間を記録
        mOldClickTime = now;
        return true;
    }
}
