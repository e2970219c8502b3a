/*
 * Base class that every screen Fragment here extends, adding debug logging around lifecycle
 * callbacks and two template hooks. onCreateView and onActivityCreated first notify the hosting
 * activity if it implements the matching listener interface, then call afterOnCreateView and
 * afterOnActivityCreated, which subclasses implement. onAttach rejects any host that is not
 * MainActivity, and the protected helpers rely on that by casting getActivity() and delegating
 * user, menu and back-stack access to it. Default no-op handlers for divination results and dialog
 * button clicks let subclasses override only the events they use.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.model.thread.GetDivineThread;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;

/**
 * 全ての Fragemnt の基底クラス。
 *
 * <ul>
 *   <li>共通処理のロギングを行う。</li>
 *   <li>MainActivity から呼び出すことを前提にしている。</li>
 * </ul>
 *
 */
public abstract class BaseFragment extends Fragment
    implements GetDivineThread.OnGetDivineFinishListener {

  private static final String TAG = BaseFragment.class.getSimpleName();


  /**
   * 画面のIDを返す。
   *
   * @category Getter
   * @return 画面のID
   */
  public abstract int getDisplayId();


  /**
   * {@inheritDoc}
   */
  @Override
  public void onAttach(Context context) {
    // The host check runs after super.onAttach, and the exception stops the fragment from being
    // attached to any other activity type.
    super.onAttach(context);

    // MainActivity 以外で使用されないようにチェック
    if (!(context instanceof MainActivity)) {
      throw new RuntimeException("MainActivity 以外でこのフラグメントは使用できません");
    }
  }


  /**
   * {@inheritDoc} and hook {@code afterOnCreateView()}.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final String LOG_HEADER = getClass().getName() + "#onCreateView";

    DebugLogger.d(LOG_HEADER, "start onCreateView");

    // The activity hook runs before the subclass builds its view, so the activity sees every
    // screen's creation in the same order.
    if (getActivity() instanceof OnBeforeOnCreateViewListener) {
      ((OnBeforeOnCreateViewListener)getActivity()).onBeforeOnCreateView(this);
    }

    DebugLogger.d(LOG_HEADER, "end onCreateView");

    // The end log is written before afterOnCreateView runs, so it marks the base-class work only,
    // not the subclass's view construction.
    return afterOnCreateView(inflater, container, savedInstanceState);
  }


  /**
   * サブクラスの処理を実装させたいのでフックを作る。
   *
   * @param  inflater
   * @param  container
   * @param  savedInstanceState
   * @return Fragment を構成する View
   * @see    Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
   */
  abstract protected View afterOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);


  /**
   * {@inheritDoc} and hook {@code afterOnActivityCreated()}
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final String LOG_HEADER = getClass().getName() + "#onActivityCreated";
    DebugLogger.d(LOG_HEADER, "start onActivityCreated");

    // Order matters here: the activity is notified first, then the subclass hook runs, and both
    // run after super.onActivityCreated has finished.
    if (getActivity() instanceof OnBeforeOnActivityCreatedListener) {
      ((OnBeforeOnActivityCreatedListener)getActivity()).onBeforeOnActivityCreated(this);
    }

    // サブクラスでの処理を呼び出す
    afterOnActivityCreated(savedInstanceState);

    DebugLogger.d(LOG_HEADER, "end onActivityCreated");
  }


  /**
   * サブクラスから処理を実装したいのでフックを作る。
   *
   * @param  savedInstanceState
   * @see    Fragment#onActivityCreated(Bundle)
   */
  protected void afterOnActivityCreated(Bundle savedInstanceState) {}


  protected MainActivity getMainActivity() {
    // The cast holds because onAttach throws for any other host; getActivity() is null while the
    // fragment is not attached, so this helper and those below it fail if called then.
    return (MainActivity)getActivity();
  }

  protected void updateUser() {
    getMainActivity().updateUser();
  }

  protected UserJsonBean getUser() {
    return getMainActivity().getUserBean();
  }

  protected MenuJsonBean getMenu() {
    return getMainActivity().getMenu();
  }

  protected void popBackStack() {
    getMainActivity().popBackStack();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStart() {
    super.onStart();
    final String LOG_HEADER = getClass().getName() + "#onStart";

    DebugLogger.d(LOG_HEADER, "start onStart");
    // いまのところなにもしない

    DebugLogger.d(LOG_HEADER, "end onStart");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void onResume() {
    super.onResume();
    final String LOG_HEADER = getClass().getName() + "#onResume";

    DebugLogger.d(LOG_HEADER, "start onResume");
    // いまのところなにもしない

    DebugLogger.d(LOG_HEADER, "end onResume");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void onPause() {
    super.onPause();
    final String LOG_HEADER = getClass().getName() + "#onPause";

    DebugLogger.d(LOG_HEADER, "start onPause");
    // いまのところなにもしない

    DebugLogger.d(LOG_HEADER, "end onPause");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    final String LOG_HEADER = getClass().getName() + "#onDestroyView";

    DebugLogger.d(LOG_HEADER, "start onDestroyView");
    // いまのところなにもしない

    DebugLogger.d(LOG_HEADER, "end onDestroyView");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    final String LOG_HEADER = getClass().getName() + "#onDestroy";

    DebugLogger.d(LOG_HEADER, "start onDestroy");
    // いまのところなにもしない

    DebugLogger.d(LOG_HEADER, "end onDestroy");
  }

  /**
   * Default no-op; subclasses that start a GetDivineThread override this to receive its result
   * string.
   */
  @Override
  public void onGetDivine(String result) {}

  /**
   * Default returns false for every dialog and button; BookFragment overrides it to act on its
   * download dialog.
   */
  public boolean onDialogButtonClick(DialogFragment targetFragment, DialogInterface dialog, int buttonId, int dialogId) {
    return false;
  }

}
