package jp.co.bravazo.android.fortune_app.fragment;

import androidx.fragment.app.Fragment;

/**
 * フラグメントのonActivityCreated前に呼ばれるリスナー
 */
public interface OnBeforeOnActivityCreatedListener {

    /**
     * Receives the fragment whose onActivityCreated is running, before its afterOnActivityCreated.
     */
    void onBeforeOnActivityCreated(Fragment fragment);
}
