/*
 * Shows a ProgressDialog whose title, message, maximum, style, optional negative-button text,
 * progress id and state-loss flag come from the arguments built by newInstance. Callers push
 * progress into the live dialog with updateProgress after showing it. The optional negative button
 * looks up its listener at click time through the target fragment or host activity, reports the
 * progress id and then closes the dialog. The state-loss flag fixed at creation drives both show
 * and dismiss.
 */
package jp.co.bravazo.android.fortune_app.view.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.bravazo.android.fortune_app.util.DebugLogger;

public class ProgressDialogFragment extends DialogFragment {
    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    private static final String KEY_PROGRESS_STYLE = "KEY_PROGRESS_STYLE";
    private static final String KEY_TITLE = "title";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "KEY_NEGATIVE_BUTTON_TEXT";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MAX = "max";
    private static final String KEY_IS_ALLOW_STATE_LOSS = "KEY_IS_ALLOW_STATE_LOSS";
    private static final String KEY_PROGRESS_ID = "KEY_PROGRESS_ID";
    private static final int FRAGMENT_REQUEST_CODE = 1000;

    // ----------------------------------------------------------------------------------
    // callback
    // ----------------------------------------------------------------------------------

    public interface ProgressDialogFragmentListener {
        /**
         * which is the negative-button constant, and progressId is the value passed to
         * newInstance, or 0 when none was given.
         */
        void onProgressButtonClick(ProgressDialogFragment progressDialogFragment, DialogInterface dialogInterface, int which, int progressId);
    }

    /**
     * Plain progress dialog with id 0, no negative text and no listener, so onCreateDialog adds no
     * button and nothing receives clicks.
     */
    public static ProgressDialogFragment newInstance(String title, String message, int max, int progressStyle, boolean isAllowStateLoss) {
        return newInstance(title, message, max, progressStyle, isAllowStateLoss, 0, null, null);
    }

    public static ProgressDialogFragment newInstance(String title, String message, int max, int progressStyle, boolean isAllowStateLoss, int progressId, String negativeButtonText, ProgressDialogFragmentListener listener) {
        ProgressDialogFragment instance = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putInt(KEY_MAX, max);
        args.putInt(KEY_PROGRESS_STYLE, progressStyle);
        args.putBoolean(KEY_IS_ALLOW_STATE_LOSS, isAllowStateLoss);
        args.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putInt(KEY_PROGRESS_ID, progressId);
        // Only a Fragment listener is kept, as the target fragment; a non-Fragment listener is not
        // stored, and getListener later falls back to the host activity.
        if (listener != null && listener instanceof Fragment) {
            instance.setTargetFragment((Fragment) listener, FRAGMENT_REQUEST_CODE);
        }
        instance.setArguments(args);
        return instance;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        // STYLE_HORIZONTAL is used only when the key is absent; newInstance always writes the
        // style, so the caller's value normally wins.
        int progressStyle = getArguments().getInt(KEY_PROGRESS_STYLE, ProgressDialog.STYLE_HORIZONTAL);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // The button is added only when text was supplied, so the five-argument newInstance
        // produces none.
        String negativeButtonText = getNegativeButtonText();
        if (negativeButtonText != null) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ProgressDialogFragmentListener listener = getListener();
                    if (listener != null) {
                        listener.onProgressButtonClick(ProgressDialogFragment.this, dialogInterface, which, getProgressId());
                    }
                    // Dismissal goes through the overridden dismiss so the state-loss flag from
                    // the arguments is honoured.
                    ProgressDialogFragment.this.dismiss();
                }
            });
        }
        // Determinate mode with the max from the arguments shows updateProgress values against
        // that maximum; a missing max reads as 0.
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(progressStyle);
        progressDialog.setMax(getArguments().getInt(KEY_MAX));
        return progressDialog;
    }

    public void updateProgress(int progress) {
        // The cast holds because onCreateDialog always returns a ProgressDialog; when no dialog
        // exists, getDialog is null and the update is skipped.
        ProgressDialog progressDialog = (ProgressDialog) getDialog();
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    private ProgressDialogFragmentListener getListener() {
        final String methodTag = TAG.concat("#getListener");
        ProgressDialogFragmentListener listener = null;
        // A target fragment or activity that lacks the interface makes the cast throw
        // ClassCastException. That exception is caught, the listener stays null, a warning is
        // logged, and the click still closes the dialog.
        try {
            if (getTargetFragment() != null) {
                listener = (ProgressDialogFragmentListener) getTargetFragment();
            } else {
                listener = (ProgressDialogFragmentListener) getActivity();
            }

        } catch (ClassCastException e) {
            e.printStackTrace();

        }
        if (listener == null) {
            DebugLogger.w(methodTag, "MessageDialogFragmentListenerが実装されていません");
        }
        return listener;
    }

    /**
     * ダイアログを表示させるメソッド
     *
     * @param fm
     * @param tag
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        final String methodTag = TAG.concat("#show");
        DebugLogger.i(methodTag, "start");

        // Unlike dismiss, this method has no try/catch: super.show after the host state is saved
        // throws IllegalStateException to the caller unless the state-loss flag was set.
        if (!isAllowStateLoss()) {
            super.show(fm, tag);

        } else {
            // The flagged path commits with commitAllowingStateLoss, so showing after
            // onSaveInstanceState succeeds, but the transaction can be lost if the host is
            // restored.
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }

        DebugLogger.i(methodTag, "end");
    }

    /**
     * ダイアログを破棄させるメソッド
     */
    @Override
    public void dismiss() {
        final String methodTag = TAG.concat("#dismiss");
        DebugLogger.d(methodTag, "start");

        try {
            // A visible dialog is closed according to the state-loss flag, while a hidden dialog
            // or no dialog falls back to DialogFragment.dismiss.
            if (getDialog() != null) {
                if (getDialog().isShowing()) {
                    // show時にcommitAllowingStateLossを使用したらこちらをつかう
                    if (isAllowStateLoss()) {
                        DebugLogger.d(methodTag, "execute dismissAllowingStateLoss");
                        super.dismissAllowingStateLoss();
                    } else {
                        DebugLogger.d(methodTag, "execute getDialog().dismiss");
                        // DialogFragment listens for its dialog's dismissal, so closing the window
                        // here also removes the fragment.
                        getDialog().dismiss();
                    }
                } else {
                    DebugLogger.d(methodTag, "execute super.dismiss");
                    super.dismiss();
                }
            } else {
                DebugLogger.d(methodTag, "execute super.dismiss");
                super.dismiss();

            }

        } catch (Exception e) {
            e.printStackTrace();
            DebugLogger.e(methodTag, "dismiss 失敗");
        }

        DebugLogger.d(methodTag, "end");
    }

    /**
     * showメソッド、dismissメソッドの使用状態
     *
     * @return
     */
    private boolean isAllowStateLoss() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key reads as false, like missing arguments, which selects normal commits.
            return bundle.getBoolean(KEY_IS_ALLOW_STATE_LOSS);
        } else {
            return false;
        }
    }

    private String getNegativeButtonText() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Null means no negative button, whether the caller passed null text or the key is
            // missing.
            return bundle.getString(KEY_NEGATIVE_BUTTON_TEXT, null);
        } else {
            return null;
        }
    }

    /**
     * ダイアログ識別ID取得
     *
     * @return
     */
    private int getProgressId() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Yields 0 when the key or the arguments are missing, the same id the short
            // newInstance uses.
            return bundle.getInt(KEY_PROGRESS_ID, 0);
        } else {
            return 0;
        }
    }
}
