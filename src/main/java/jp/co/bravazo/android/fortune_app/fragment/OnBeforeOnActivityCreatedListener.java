package jp.co.bravazo.android.fortune_app.fragment;

import androidx.fragment.app.Fragment;

/**
 * フラグメントのonActivityCreated前に呼ばれるリスナー
 */
public interface OnBeforeOnActivityCreatedListener {

    /**
     * Implementations must override a method named exactly like the interface, with a capital O.
     */
    void OnBeforeOnActivityCreatedListener(Fragment fragment);
}
