// Stand-in for the Adfurikun ad SDK's AdfurikunBannerLoadListener (jp.tjkapp.adfurikunsdk.moviereward).
// Only the methods the app implements (activity/MainActivity).
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Told when {@link AdfurikunBanner#load()} ends, on the main thread.
 */
public interface AdfurikunBannerLoadListener {
    void onBannerLoadFinish(AdfurikunBannerAdInfo bannerAdInfo, String errorMessage);

    void onBannerLoadError(AdfurikunMovieError movieError, String errorMessage);
}
