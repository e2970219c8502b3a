// Stand-in for the Adfurikun ad SDK's AdfurikunBannerVideoListener (jp.tjkapp.adfurikunsdk.moviereward).
// Only the methods the app implements (activity/MainActivity).
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Told about a banner's playback. The stand-in banner plays nothing, so it calls none of these.
 */
public interface AdfurikunBannerVideoListener {
    void onBannerViewPlayStart(String appId);

    void onBannerViewPlayFinish(String appId, boolean finishedToWatchMovie);

    void onBannerViewPlayFail(String appId, AdfurikunMovieError movieError);

    void onBannerViewClicked(String appId);
}
