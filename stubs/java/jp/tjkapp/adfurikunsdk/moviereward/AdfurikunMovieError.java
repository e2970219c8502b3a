// Stand-in for the Adfurikun ad SDK's AdfurikunMovieError (jp.tjkapp.adfurikunsdk.moviereward).
// The app reads none of its members (activity/MainActivity), so it carries nothing.
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * An ad error, passed to the banner listeners.
 */
public class AdfurikunMovieError {
}
