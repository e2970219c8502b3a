// Stand-in for the Adfurikun ad SDK's AdfurikunBannerAdInfo (jp.tjkapp.adfurikunsdk.moviereward).
// The app reads none of its members (activity/MainActivity), so it carries nothing.
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Information on a loaded banner, passed to {@link AdfurikunBannerLoadListener#onBannerLoadFinish}.
 */
public class AdfurikunBannerAdInfo {
}
