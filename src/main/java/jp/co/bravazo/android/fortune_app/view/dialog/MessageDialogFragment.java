/*
 * Shows a modal AlertDialog whose title, message, button labels, caller id and state-loss flag are
 * packed into the fragment arguments by the newInstance factories and read back in onCreateDialog.
 * Button clicks are not bound to a stored listener. A listener that is a Fragment is registered as
 * the target fragment, and each click looks the listener up again through getListener, falling
 * back to the host activity. The state-loss flag chosen at creation decides both how show commits
 * the fragment and how dismiss tears it down.
 */
package jp.co.bravazo.android.fortune_app.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.bravazo.android.fortune_app.util.DebugLogger;

public class MessageDialogFragment extends DialogFragment {
    private static final String TAG = MessageDialogFragment.class.getSimpleName();

    /**
     * Argument keys: each value written in newInstance is read back under the same constant, so
     * renaming one side alone loses that value.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE_BUTTON_TEXT = "KEY_POSITIVE_BUTTON_TEXT";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "KEY_NEGATIVE_BUTTON_TEXT";
    private static final String KEY_IS_ALLOW_STATE_LOSS = "KEY_IS_ALLOW_STATE_LOSS";
    private static final String KEY_ID = "id";
    /**
     * Request code handed to setTargetFragment; nothing in this class reads it back.
     */
    private static final int FRAGMENT_REQUEST_CODE = 1000;

    /**
     * OKボタン固定で使用する場合の文字列
     */
    private static final String DEFAULT_POSITIVE_BUTTON_TEXT = "OK";

    /**
     * メッセージダイアログ表示リスナー
     */
    public interface MessageDialogFragmentListener {
        /**
         * which is the DialogInterface constant of the pressed button, and id is the value given
         * to newInstance (0 if arguments are absent), so one listener can tell several dialogs
         * apart.
         */
        void onDialogButtonClick(DialogFragment dialog, DialogInterface dialogInterface, int which, int id);
    }

    /**
     * 生成メソッド
     *
     * @param title            タイトル
     * @param message          メッセージ
     * @param positiveBtnText  正ボタン文字列
     * @param negativeBtnText  負ボタン文字列
     * @param isAllowStateLoss
     * @param id               呼び出し元識別ID(リスナー内でフラグメントの判定用)
     * @param listener         リスナー
     * @return
     */
    public static MessageDialogFragment newInstance(String title, String message, String positiveBtnText, String negativeBtnText,
                                                    boolean isAllowStateLoss, int id, MessageDialogFragmentListener listener) {
        MessageDialogFragment instance = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_BUTTON_TEXT, positiveBtnText);
        args.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeBtnText);
        args.putInt(KEY_ID, id);
        args.putBoolean(KEY_IS_ALLOW_STATE_LOSS, isAllowStateLoss);
        // Only a Fragment listener is remembered, as the target fragment, and any other listener
        // object is not stored; at click time getListener then uses the host activity, so an
        // Activity listener is reached only if it is the host.
        if (listener != null && listener instanceof Fragment) {
            instance.setTargetFragment((Fragment) listener, FRAGMENT_REQUEST_CODE);
        }
        instance.setArguments(args);

        return instance;
    }

    /**
     * 生成メソッド
     * 正ボタンの文字が「OK」固定
     *
     * @param title
     * @param message
     * @param isAllowStateLoss
     * @param id
     * @param listener
     * @return
     */
    public static MessageDialogFragment newInstance(String title, String message,
                                                    boolean isAllowStateLoss, int id, MessageDialogFragmentListener listener) {
        // Passes null as the negative text, so onCreateDialog adds no negative button and the
        // dialog shows a single OK button.
        return MessageDialogFragment.newInstance(title, message, DEFAULT_POSITIVE_BUTTON_TEXT, null, isAllowStateLoss, id, listener);
    }

    /**
     * フラグメントのライフサイクル
     * ダイアログ生成メソッド
     * ここでbundleの値を使用してAlertDialogを生成する
     *
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments is assumed non-null here; instances made by newInstance always carry
        // arguments.
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        // The default also applies when the stored text is null, so newInstance(t, m, null, null,
        // ...) still yields an "OK" button.
        String positiveButtonText = getArguments().getString(KEY_POSITIVE_BUTTON_TEXT, DEFAULT_POSITIVE_BUTTON_TEXT);
        String negativeButtonText = getArguments().getString(KEY_NEGATIVE_BUTTON_TEXT);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        if (title != null) {
            builder.setTitle(title);
        }

        // 正ボタンにリスナーのコールバックをセットする
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is looked up at click time rather than at creation, so a recreated
                // dialog reaches the current target fragment or activity.
                MessageDialogFragmentListener listener = getListener();
                if (listener != null) {
                    listener.onDialogButtonClick(MessageDialogFragment.this, dialog, which, getDialogId());
                }
                // Closing goes through the overridden dismiss so the state-loss choice from the
                // arguments is honoured.
                MessageDialogFragment.this.dismiss();
            }
        });

        // ArgumentsにnegativeButtonTextを指定したときのみ、負ボタンをセットする
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MessageDialogFragmentListener listener = getListener();
                    if (listener != null) {
                        listener.onDialogButtonClick(MessageDialogFragment.this, dialog, which, getDialogId());
                    }
                    MessageDialogFragment.this.dismiss();
                }
            });
        }
        return builder.create();
    }

    /**
     * TargetFragment、なければActivityをMessageDialogFragmentListenerにキャストして取得するメソッド
     *
     * @return
     */
    private MessageDialogFragmentListener getListener() {
        final String methodTag = TAG.concat("#getListener");
        MessageDialogFragmentListener listener = null;
        // If the target fragment or activity does not implement the interface, the cast throws
        // ClassCastException. That exception is caught so the click still closes the dialog; the
        // listener stays null and a warning is logged.
        try {
            if (getTargetFragment() != null) {
                listener = (MessageDialogFragmentListener) getTargetFragment();
            } else {
                listener = (MessageDialogFragmentListener) getActivity();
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

        try {
            // Without the flag, super.show commits normally, and that throws IllegalStateException
            // once the host state has been saved. The exception is caught below and only logged,
            // so the dialog is simply not shown.
            if (!isAllowStateLoss()) {
                super.show(fm, tag);

            } else {
                // With the flag, the same add is committed with commitAllowingStateLoss, so
                // showing after onSaveInstanceState succeeds, but the transaction can be lost if
                // the host is later restored.
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(methodTag, "show 失敗");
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
            // There are three paths: a visible dialog is closed according to the state-loss flag,
            // while a hidden dialog or no dialog at all falls back to DialogFragment.dismiss.
            if (getDialog() != null) {
                if (getDialog().isShowing()) {
                    // show時にcommitAllowingStateLossを使用したらこちらをつかう
                    if (isAllowStateLoss()) {
                        DebugLogger.d(methodTag, "execute dismissAllowingStateLoss");
                        super.dismissAllowingStateLoss();
                    } else {
                        DebugLogger.d(methodTag, "execute getDialog().dismiss");
                        // DialogFragment registers itself as the dialog's dismiss listener, so
                        // closing the window here also removes the fragment.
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
        // Missing arguments and a missing key both read as false, which means normal commits.
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getBoolean(KEY_IS_ALLOW_STATE_LOSS);
        } else {
            return false;
        }
    }

    /**
     * ダイアログ識別ID取得
     *
     * @return
     */
    private int getDialogId() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, the same value as the no-arguments
            // branch.
            return bundle.getInt(KEY_ID);
        } else {
            return 0;
        }
    }
}
