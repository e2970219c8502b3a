// Stand-in for the Adfurikun ad SDK's AdfurikunBanner (jp.tjkapp.adfurikunsdk.moviereward), an ad
// service no machine here reaches. Its view is a plain box of the given size showing the word AD;
// load() always succeeds. Only the members the app calls (activity/MainActivity).
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A banner ad slot: load, then play; the activity forwards its pause, resume and destroy.
 */
public class AdfurikunBanner {
    private final String appId;
    private final TextView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdfurikunBannerLoadListener loadListener;
    private AdfurikunBannerVideoListener videoListener;
    private boolean prepared;
    private boolean playing;
    private boolean paused;
    private boolean destroyed;

    /**
     * @param activity the activity that shows the banner
     * @param appId    the ad slot id
     * @param width    the view's width in pixels
     * @param height   the view's height in pixels
     */
    public AdfurikunBanner(Activity activity, String appId, int width, int height) {
        this.appId = appId;
        view = new TextView(activity);
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public void setAdfurikunBannerLoadListener(AdfurikunBannerLoadListener listener) {
        loadListener = listener;
    }

    public void setAdfurikunBannerVideoListener(AdfurikunBannerVideoListener listener) {
        videoListener = listener;
    }

    /** The banner's view, the same one each time. */
    public View getBannerView() {
        return view;
    }

    /** Loads an ad; the load listener hears onBannerLoadFinish on the main thread. */
    public void load() {
        if (destroyed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                prepared = true;
                if (loadListener != null) {
                    loadListener.onBannerLoadFinish(new AdfurikunBannerAdInfo(), null);
                }
            }
        });
    }

    /** True once an ad has loaded, until the banner is destroyed. */
    public boolean isPrepared() {
        return prepared && !destroyed;
    }

    /** Shows the loaded ad; does nothing before a load has finished. */
    public void play() {
        if (isPrepared()) {
            playing = true;
        }
    }

    /** Shows the loaded ad again, as play does. */
    public void resume() {
        play();
    }

    /** The activity paused. */
    public void onPause() {
        paused = true;
    }

    /** The activity resumed. */
    public void onResume() {
        paused = false;
    }

    /** Releases the banner: no more loads or listener calls. */
    public void onDestroy() {
        destroyed = true;
        prepared = false;
        playing = false;
        loadListener = null;
        videoListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
