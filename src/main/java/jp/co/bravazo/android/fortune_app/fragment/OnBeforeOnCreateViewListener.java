/*
 * Callback that receives a fragment before its onCreateView runs.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import androidx.fragment.app.Fragment;

/**
 * フラグメントのonCreateView前に呼ばれるリスナー
 */
public interface OnBeforeOnCreateViewListener {

    void onBeforeOnCreateView(Fragment fragment);
}
