/*
 * Hosts the app's screens as fragments in one container, with a shared header bar and a banner ad
 * whose visibility follows the screen being shown. Screens open through the start… methods, which
 * all go through startFragment and record the visible tag in shownFragmentTag. popBackStack and
 * popBackStackTopFragment keep that tag in step when going back, and the tag decides which
 * fragment gets the first chance at dialog button clicks. On creation the activity loads the
 * stored user and menu and picks the first screen. It then starts threads that report a version
 * spec and a new menu back through listener callbacks, and creates a billing client that is
 * rebuilt after setup errors.
 */
package jp.co.bravazo.android.fortune_app.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.billing.BillingClient;
import jp.co.bravazo.android.fortune_app.billing.IabResult;
import jp.co.bravazo.android.fortune_app.fragment.BaseFragment;
import jp.co.bravazo.android.fortune_app.fragment.BookFragment;
import jp.co.bravazo.android.fortune_app.fragment.BookSelectPartnerFragment;
import jp.co.bravazo.android.fortune_app.fragment.FortuneDetailFragment;
import jp.co.bravazo.android.fortune_app.fragment.HistoryFragment;
import jp.co.bravazo.android.fortune_app.fragment.IntroductionFragment;
import jp.co.bravazo.android.fortune_app.fragment.LicenseBodyFragment;
import jp.co.bravazo.android.fortune_app.fragment.LicenseListFragment;
import jp.co.bravazo.android.fortune_app.fragment.MenuListFragment;
import jp.co.bravazo.android.fortune_app.fragment.NavigationChildFragment;
import jp.co.bravazo.android.fortune_app.fragment.OnBeforeOnActivityCreatedListener;
import jp.co.bravazo.android.fortune_app.fragment.ProfileInputFragment;
import jp.co.bravazo.android.fortune_app.fragment.ProfileListFragment;
import jp.co.bravazo.android.fortune_app.fragment.ResultFragment;
import jp.co.bravazo.android.fortune_app.fragment.SettingFragment;
import jp.co.bravazo.android.fortune_app.fragment.TopFragment;
import jp.co.bravazo.android.fortune_app.fragment.WebFragment;
import jp.co.bravazo.android.fortune_app.json.SpecJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.model.thread.CheckAppVersionThread;
import jp.co.bravazo.android.fortune_app.model.thread.UpdateMenuThread;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.IntegerUtility;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.UserUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBanner;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;

import org.json.JSONObject;

/**
 * Serves as the callback target for fragments announcing themselves before onActivityCreated, for
 * message dialog buttons, for the version-check and menu-update threads and for billing setup
 * errors; each arrives through one of the overridden methods below.
 */
public class MainActivity extends AppCompatActivity implements
        OnBeforeOnActivityCreatedListener,
        MessageDialogFragment.MessageDialogFragmentListener,
        CheckAppVersionThread.OnCheckAppVersionFinishListener,
        UpdateMenuThread.OnUpdateMenuListener,
        BillingClient.OnSetupErrorListener
{

    /**
     * Prefix for log tags, which are built as TAG plus "#" plus the method name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Dialog ids passed to MessageDialogFragment and handed back to onDialogButtonClick, whose
     * switch acts on them only when the current fragment did not report the click as handled.
     */
    private static final int DIALOG_ID_CHANGE_DATE = 1000;

    private static final int DIALOG_ID_VERSION_UP = 1001;

    private static final int DIALOG_ID_APP_FINISH = 1002;

    /**
     * Built either by the context-based MenuJsonBean constructor or from the JSON passed to
     * onUpdateMenu; a failed build keeps the previous value, which is null before the first
     * success.
     */
    private MenuJsonBean menu;

    /**
     * Set by updateUser only when UserUtility returns a bean, so it keeps the last good value and
     * stays null until one is built.
     */
    private UserJsonBean user;

    /**
     * Replaced by initBilling, which disposes the previous client first; set to null in onDestroy.
     */
    private BillingClient billingClient;

    /**
     * Last non-null spec delivered by CheckAppVersionThread; forcedUpdate does nothing while it is
     * null.
     */
    private SpecJsonBean specBean;

    /** 表示中のFragment tag */
    private String shownFragmentTag = "";

    /**
     * Counts billing setup retries already scheduled; onSetupError stops scheduling once the count
     * has passed 3.
     */
    private int setupCount = 0;

    /**
     * Created in onCreate at 320x50 dp converted to pixels and cleared in onDestroy; adStart and
     * adPause use it without a null check, so they must only run between those two callbacks.
     */
    private AdfurikunBanner mBanner;

    /**
     * Container in the layout that holds the banner view; its visibility is what adStart and
     * adPause toggle.
     */
    private FrameLayout mAdView;

    /**
     * Slot selectors for setHeaderButton; any other position value makes it return without
     * touching the header.
     */
    private final int HEADER_LEFT = -1;

    private final int HEADER_RIGHT = 1;


    /** デバイス毎にDpからPxへ変換するメソッド.*/
    public static int convertDpToPx(int dp) {
        // Multiplies by the screen density and truncates toward zero: at density 2.625, 50 dp
        // gives 131.25 and returns 131, and 320 dp gives 840.
        final float scale = MainApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the header and ad container are looked up below, or
        // findViewById returns null.
        setContentView(R.layout.layout_activity_main);

        String methodName = TAG + "#onCreate";
        Log.d(methodName, "start onCreate");
        Log.i(TAG + "#check", "adfuri banner id[" + getString(R.string.adfurikun_id_banner) + "]");

        mHeaderView = findViewById(R.id.header);
        mAdView = (FrameLayout) findViewById(R.id.adfurikun);

        // The banner's size is fixed in pixels at creation time, using the device density through
        // convertDpToPx.
        mBanner = new AdfurikunBanner(
                this,
                getString(R.string.adfurikun_id_banner),
                convertDpToPx(320),convertDpToPx(50));
        mBanner.setAdfurikunBannerLoadListener(mLoadListener);
        mBanner.setAdfurikunBannerVideoListener(mVideoListener);
        mAdView.addView(mBanner.getBannerView());


        // User and menu are loaded from local storage before any fragment starts, so fragments
        // created below can read them through getUserBean and getMenu.
        updateUser();
        updateMenu();

        // The ad starts hidden; only fragments listed in onBeforeOnActivityCreated as ad screens
        // make it visible again through adStart.
        adPause();

        // No saved user.json means no profile has been registered yet, so the setup flow is shown
        // instead of the top screen.
        if(StringUtility.isNullOrEmpty(Utility.loadLocalData(getApplicationContext(), "user.json")))
        {
            DebugLogger.d(methodName, "プロフィール未登録のユーザーです");
            SharedPreferences.Editor editor = getSharedPreferences("fortune_pref", Context.MODE_PRIVATE).edit();
            // The first launch date is stored as a yyyy/MM/dd string; commit writes it
            // synchronously before the fragment is started.
            editor.putString("first_launch_date", new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime()));
            editor.commit();
            startNavigationChildFragment();
        }else
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //キーボードを出さない。

            // A null back-stack name keeps the top screen out of the back stack, so pressing back
            // from it finds an empty stack and asks whether to quit.
            startTopFragment(null);
        }
        // Both threads report back through onCheckAppVersionFinish and onUpdateMenu; billing setup
        // is started last.
        new CheckAppVersionThread(this, this).start();
        new UpdateMenuThread(getApplicationContext(), this).start();
        initBilling();

        Log.d(methodName, "end onCreate");
    }


    @Override
    protected void onPause() {
        super.onPause();
        String methodName = TAG + "#onPause";
        Log.d(methodName, "start onPause");
        // The banner is null only after onDestroy, so this guard and the one in onResume cover
        // late lifecycle calls.
        if (mBanner != null) {
            mBanner.onPause();
        }
        Log.d(methodName, "end onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        String methodName = TAG + "#onResume";
        Log.d(methodName, "start onResume");
        if (mBanner != null) {
            mBanner.onResume();
        }
        // The date check runs before the version check, so both dialogs can be queued in the same
        // resume; the version check also runs on every resume while the stored spec still names a
        // newer version.
        if(isChangeDate()) showChangeDateDialog();
        forcedUpdate();
        Log.d(methodName, "end onResume");
    }


    @Override
    protected void onDestroy() {
        // Tears down in this order: billing client, banner, the cached beans, then the shared
        // FirebaseManager instance.
        super.onDestroy();
        if (billingClient != null) {
            billingClient.disponse();
            billingClient = null;
        }
        if (mBanner != null) {
            mBanner.onDestroy();
            mBanner = null;
        }
        specBean = null;
        menu = null;
        user = null;
        FirebaseManager.deleteInstance();
    }


    @Override
    public void onBackPressed() {
        String methodName = TAG + "#onBackPressed";
        DebugLogger.d(methodName, "start onBackPressed");
        // Replaces the default back handling so that shownFragmentTag is updated from the back
        // stack before popping, or the quit dialog is shown when the stack is empty.
        popBackStack();
        DebugLogger.d(methodName, "end onBackPressed");
    }

    @Override
    public void onBeforeOnActivityCreated(Fragment target) {
        // Fragment classes not named in the branches below, such as settings, profile list or
        // license screens, leave header visibility and ad state as the previous screen set them.
        supportInvalidateOptionsMenu(); //オプションメニューの表示処理をセットする

        if (target instanceof NavigationChildFragment) {
            mHeaderView.setVisibility(View.GONE);
            adPause();
        }else if(target instanceof MenuListFragment
            || target instanceof FortuneDetailFragment
            || target instanceof ResultFragment
            || target instanceof BookFragment ) {

            // Menu list, fortune detail, result and book screens are the only ones that show the
            // banner.
            mHeaderView.setVisibility(View.VISIBLE);
            adStart();
        }else if(target instanceof HistoryFragment
            || target instanceof WebFragment
            || target instanceof ProfileInputFragment
            || target instanceof TopFragment
            || target instanceof IntroductionFragment) {

            mHeaderView.setVisibility(View.VISIBLE);
            adPause();
        }
        // Any BaseFragment, listed above or not, still gets its header buttons and title from its
        // display id.
        if (target instanceof BaseFragment) {
            setPageTitle(((BaseFragment) target).getDisplayId());
        }
    }

    @Override
    public void onCheckAppVersionFinish(SpecJsonBean specBean) {
        String methodName = TAG + "#onCheckAppVersionFinish";
        DebugLogger.d(methodName, "start onCheckAppVersionFinish");
        // A null spec, for example after a failed check, keeps the earlier spec, and forcedUpdate
        // still runs with it.
        if(specBean!=null) {
            DebugLogger.i(methodName, specBean.toString());
            this.specBean = specBean;
        }
        forcedUpdate();
        DebugLogger.d(methodName, "end onCheckAppVersionFinish");
    }


    @Override
    public void onDialogButtonClick(DialogFragment fragment, DialogInterface dialog, int which, int dialogId) {

        // まずはFragmentからの応答を待って、処理を行わせる。
        Fragment currentFragment = getCurrentFragment();
        // isUnhandled stays true unless the current fragment reports it handled the click. Fragments
        // therefore see every dialog id, including the three below, before the activity does.
        boolean isUnhandled = true;
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            isUnhandled = !((BaseFragment) currentFragment).onDialogButtonClick(fragment, dialog, which, dialogId);
        }

        // Fragmentで処理済みの場合は後続処理は破棄。
        if (!isUnhandled) {
            return;
        }

        // 後処理を行う。
        switch (dialogId) {
            // For the non-cancelable date-change dialog this is the only way forward unless a
            // fragment handles the id itself: it returns to the top screen.
            case DIALOG_ID_CHANGE_DATE:
                popBackStackTopFragment();
                break;
            case DIALOG_ID_VERSION_UP:
                onVersionUpdateDialogClick(dialog, which);
                break;
            case DIALOG_ID_APP_FINISH:
                onAppFinishDialogClick(dialog, which);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateMenu(JSONObject menuJson, int menuVersion) {
        // On a null menu nothing is written. If writing menus.json throws, neither the version
        // preference nor the in-memory menu changes, so the stored version never runs ahead of the
        // stored file.
        if(menuJson != null) {
            try {
                Utility.writeLocalData(menuJson.toString(), getApplicationContext(), "menus.json");
                SharedPreferences.Editor editor = getSharedPreferences("fortune_pref", Context.MODE_PRIVATE).edit();
                editor.putInt("menu_version", menuVersion);
                editor.commit();
                // The bean is rebuilt from the same JSON that was just written, so memory and file
                // hold the same menu.
                updateMenu(menuJson);
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * トップ画面へ遷移する
     */
    public void popBackStackTopFragment() {
        String processName = TAG + "#popBackStackTopFragment";
        try {
            FragmentManager manager = getSupportFragmentManager();
            // With an empty stack there is nothing to pop and the top screen is taken to be
            // showing already.
            boolean isExist = (manager.getBackStackEntryCount() != 0);
            if (isExist) {
                // The inclusive pop removes the most recent entry named STACK_TAG_TOP_FRAGMENT and
                // every entry above it, which brings back the screen that was showing when that
                // entry was added.
                manager.popBackStack("STACK_TAG_TOP_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The tag is set by hand because no fragment reaches onBeforeOnActivityCreated on
                // a pop, so startFragment never records it.
                shownFragmentTag = "FRAGMENT_TAG_TOP";
            }
            else {
                DebugLogger.w(processName, "バックスタックにフラグメントが存在しません");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(processName, "TopFragmentまで戻れませんでした。", e);
        }
    }

    public void startMenuListFragment(String addToBackStackTag) {
        startFragment(new MenuListFragment(), R.id.main_fragment, "FRAGMENT_TAG_MENU_LIST", addToBackStackTag);
    }

    /**
     * The tag is fixed, so while a detail screen is showing, another call with different menu ids
     * is ignored by startFragment.
     */
    public void startFortuneDetailFragment(String menuId, String displayId, boolean isReload, String itgFrom, String addToBackStackTag) {
        startFragment(FortuneDetailFragment.newInstance(menuId, displayId, isReload, itgFrom), R.id.main_fragment,
                "FRAGMENT_TAG_FORTUNE_DETAIL", addToBackStackTag);
    }

    /**
     * Shortcut that opens the detail screen with isReload false and itgFrom null.
     */
    public void startFortuneDetailFragment(String menuId, String displayId, String addToBackStackTag) {
        startFortuneDetailFragment(menuId, displayId, false, null, addToBackStackTag);
    }

    public void startHistoryFragment(String addToBackStackTag) {
        startFragment(new HistoryFragment(), R.id.main_fragment, "FRAGMENT_TAG_HISTORY", addToBackStackTag);
    }

    public void startIntroductionFragment(String addToBackStackTag) {
        startFragment(new IntroductionFragment(), R.id.main_fragment, "FRAGMENT_TAG_INTRODUCTION", addToBackStackTag);
    }

    /**
     * Each profile input variant has its own tag, so switching from a create variant to an update
     * variant is not blocked by startFragment's same-tag check.
     */
    public void startProfileInputIFragment(String addToBackStackTag) {
        startProfileInputFragment(ProfileInputFragment.newCreateIInstance(), "FRAGMENT_TAG_PROFILE_INPUT_CREATE_I", addToBackStackTag);
    }

    public void startUpdateProfileInputIFragment(String addToBackStackTag, boolean isSelfUpdate) {
        startProfileInputFragment(ProfileInputFragment.newUpdateIInstance(isSelfUpdate), "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_I", addToBackStackTag);
    }

    public void startProfileInputYFragment(String addToBackStackTag, boolean isSelf) {
        startProfileInputFragment(ProfileInputFragment.newCreateYInstance(isSelf), "FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y", addToBackStackTag);
    }

    public void startUpdateProfileInputYFragment(String addToBackStackTag, boolean isSelfUpdate, String partnerId) {
        startProfileInputFragment(ProfileInputFragment.newUpdateYInstance(isSelfUpdate, partnerId), "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_Y", addToBackStackTag);
    }

    public void startProfileListFragment(String addToBackStackTag) {
        startFragment(new ProfileListFragment(), R.id.main_fragment, "FRAGMENT_TAG_PROFILE_LIST", addToBackStackTag);
    }

    public void startTopFragment(String addToBackStackTag) {
        startFragment(new TopFragment(), R.id.main_fragment, "FRAGMENT_TAG_TOP", addToBackStackTag);
    }

    /**
     * Both result overloads share one tag, so opening a result while another result is showing is
     * ignored.
     */
    public void startResultFragment(String partnerId, String menuId, String addToBackStackTag) {
        startFragment(ResultFragment.newInstance(partnerId, menuId), R.id.main_fragment, "FRAGMENT_TAG_RESULT", addToBackStackTag);
    }

    public void startResultFragment(String partnerId, String menuId, String status, String addToBackStackTag) {
        startFragment(ResultFragment.newInstance(partnerId, menuId, status), R.id.main_fragment,
                "FRAGMENT_TAG_RESULT", addToBackStackTag);
    }

    public void startBookFragment(String partnerId, String menuId, String addToBackStackTag) {
        startFragment(BookFragment.newInstance(partnerId, menuId), R.id.main_fragment, "FRAGMENT_TAG_BOOK", addToBackStackTag);
    }

    /**
     * Terms and FAQ both use WebFragment but with different tags, so either can replace the other.
     */
    public void startKiyakuFragment(String addToBackStackTag) {
        startFragment(WebFragment.newKiyakuInstance(getApplicationContext()), R.id.main_fragment, "FRAGMENT_TAG_KIYAKU", addToBackStackTag);
    }

    public void startFaqFragment(String addToBackStackTag) {
        startFragment(WebFragment.newFaqInstance(getApplicationContext()), R.id.main_fragment, "FRAGMENT_TAG_FAQ", addToBackStackTag);
    }

    public void startSettingFragment(String addToBackStackTag) {
        startFragment(SettingFragment.newInstance(), R.id.main_fragment, "FRAGMENT_TAG_SETTING", addToBackStackTag);
    }


    public UserJsonBean getUserBean() {
        return this.user;
    }


    /**
     * The bean is rebuilt from the application context on each call; a null result is logged and
     * the previous user stays in place.
     */
    public void updateUser() {
        String methodName = TAG + "#updateUser";
        Log.d(methodName, "start updateUser");
        UserJsonBean user = UserUtility.createUserBean(getApplicationContext());
        if (user != null) {
            this.user = user;
            Log.i(methodName, "ユーザー情報を更新しました。");
            DebugLogger.i(methodName, "User情報 = ", user);
        } else {
            Log.w(methodName, "ユーザー情報の更新に失敗しました");
        }
        Log.d(methodName, "end updateUser");
    }


    public MenuJsonBean getMenu() {
        return menu;
    }

    /**
     * Any exception while parsing is caught and logged, leaving the previous menu in place.
     */
    private void updateMenu(JSONObject data) {
        String processName = TAG + "#updateMenu";
        Log.d(processName, "start updateMenu");
        try {
            DebugLogger.d(processName, "JSONObjectからmenuを更新します");
            this.menu = new MenuJsonBean(data);
            Log.i(processName, "メニュー情報を更新しました");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(processName, "メニュー情報の更新に失敗しました");
        }
        Log.d(processName, "end updateMenu");
    }

    /**
     * Same as the JSON overload but builds the bean through the context-based constructor, as
     * onCreate does at startup.
     */
    public void updateMenu() {
        String processName = TAG + "#updateMenu";
        Log.d(processName, "start updateMenu");
        try {
            this.menu = new MenuJsonBean(getApplicationContext());
            Log.i(processName, "メニュー情報を更新しました");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(processName, "メニュー情報の更新に失敗しました");
        }
        Log.d(processName, "end updateMenu");
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }


    /**
     * サーバーとアプリ側のバージョン情報を比較し、強制アップデートダイアログを表示するか判別し
     * 強制アップデートダイアログを表示する。
     */
    private void forcedUpdate() {

        String methodName = TAG + "#forcedUpdate";

        // The dialog is shown only when a spec exists, the installed version name can be read and
        // the comparison comes out below zero; a missing package or equal versions leave it
        // hidden.
        boolean forcedUpdate = false;
        if (specBean != null) {

            try {

                String versionForServer = specBean.getLatest_version();

                String packageName = getPackageName();
                String versionForApp = getPackageManager().getPackageInfo(packageName, 0).versionName;

                DebugLogger.d(methodName, "getVersionForServer : " + versionForServer);
                DebugLogger.d(methodName, "getVersionForApp : " + versionForApp);

                // The names are compared part by part as numbers ("1.10.0" is above "1.9.0"), a
                // missing part counting as 0. Only a result below zero, where the installed
                // version is older, forces the update dialog.
                String[] appParts = versionForApp.split("\\.");
                String[] serverParts = versionForServer.split("\\.");
                // Example: app "1.2" against server "1.2.1" gives 1 vs 1 and then 2 vs 2, both 0,
                // then 0 vs 1 gives -1, so the update dialog is forced.
                int i = 0;
                for (int n = 0; i == 0 && n < Math.max(appParts.length, serverParts.length); n++) {
                    i = Integer.compare(n < appParts.length ? IntegerUtility.parseInt(appParts[n]) : 0,
                            n < serverParts.length ? IntegerUtility.parseInt(serverParts[n]) : 0);
                }
                //0なら同じ、0より大きいなら前方が大きい
                if (i != 0) {
                    if (i > 0) {
                        Log.w(methodName, "管理されているバージョンより、インストールされているバージョンのほうが大きいです。");
                    } else if (i < 0) {
                        forcedUpdate = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (forcedUpdate) {
            DebugLogger.d(methodName, "強制アップデートダイアログを表示します");
            showVersionUpdateDialog();
        }
    }

    /** 表示対象のFragmentを返却する。 */
    private Fragment getShownFragment() {
        // Looks up the fragment registered under shownFragmentTag; a null tag returns null without
        // asking the manager.
        Fragment fragment = null;
        if (shownFragmentTag != null) {
            FragmentManager manager = getSupportFragmentManager();
            fragment = manager.findFragmentByTag(shownFragmentTag);
        }
        return fragment;
    }
    /** 日付が変わっているかの判定 */
    private boolean isChangeDate() {
        // Walks the running processes for one named like this package; true only if that process
        // is in the foreground and Utility reports another day.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo proInfo : runningProcesses) {
            if (proInfo.processName.equals(getPackageName())) {
                if (proInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && Utility.isAnotherDay(getApplicationContext())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onAppFinishDialogClick(DialogInterface dialog, int which) {
        // Only the OK button ends the activity; cancel just closes the dialog.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            finish();
        }
    }

    /**
     * アップデートダイアログクリック時処理
     * @param dialog
     * @param which
     */
    private void onVersionUpdateDialogClick(DialogInterface dialog, int which) {
        if(DialogInterface.BUTTON_POSITIVE == which) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        }
    }



    private void setPageTitle(int pageId) {
        String methodName = TAG + "#setPageTitle";
        switch (pageId) {
            // Ids 1 and 2 leave the header as it was. Passing 0 for HEADER_RIGHT empties the right
            // slot.
            case Define.DISPLAY_SPLASH:
            case Define.DISPLAY_NAVIGATION:
                break;
            // The top screen puts a reload button on the left and a settings button on the right;
            // their click actions are wired in setHeaderButton by drawable id.
            case Define.DISPLAY_TOP:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_refresh_white_24);
                setHeaderTitle(getResources().getString(R.string.app_name));
                setHeaderButton(HEADER_RIGHT, R.drawable.ic_action_setting);
                break;
            case Define.DISPLAY_PARTNER_PROFILE_LIST:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("プロフィール一覧");
                setHeaderButton(HEADER_RIGHT, R.drawable.baseline_add_white_24);
                break;
            case Define.DISPLAY_INPUT_PROFILE:
            case Define.DISPLAY_SELF_PROFILE:
            case Define.DISPLAY_PARTNER_ADD_PROFILE:
            case Define.DISPLAY_PARTNER_UPDATE_PROFILE:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("プロフィール");
                // A drawable id of 0 leaves the right slot holding an empty ImageView with no
                // click action.
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_MENU_LIST:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("メニュー一覧");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_MENU_DETAIL:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("メニュー詳細");
                setHeaderButton(HEADER_RIGHT, R.drawable.baseline_home_white_24);
                break;
            case Define.DISPLAY_RESULT:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("鑑定結果");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_BOOK_STATUS:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("あなただけの鑑定書");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_SETTING:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("設定");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_BOOK_NOTICE:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("予告");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_HISTORY:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("購入履歴");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_TOS:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("利用規約");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_INQUIRY:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("FAQ・ヘルプ");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_AUGUR:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("占術紹介");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            case Define.DISPLAY_LICENSE_LIST:
            case Define.DISPLAY_LICENSE_BODY:
                setHeaderButton(HEADER_LEFT, R.drawable.baseline_arrow_back_white_24);
                setHeaderTitle("ライセンス");
                setHeaderButton(HEADER_RIGHT, 0);
                break;
            default:
                // An unknown page id leaves the header as the previous screen set it and only logs
                // a warning.
                Log.w(methodName, "不明な画面ID ID = " + pageId);
        }
    }

    private void showAppFinishDialog() {
        MessageDialogFragment fragment = MessageDialogFragment.newInstance(
                "アプリを終了します",
                "よろしいですか？",
                "OK",
                "キャンセル",
                true, DIALOG_ID_APP_FINISH, this);
        // Not cancelable, so it closes only through a button, and the choice always reaches
        // onDialogButtonClick.
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), null);
    }


    private void showChangeDateDialog() {

        // SharedPreferencesから日付情報を更新。
        SharedPreferences.Editor editor = getSharedPreferences("fortune_pref", Context.MODE_PRIVATE).edit();
        // Today's date is stored under launch_date before the dialog is shown, and the dialog
        // cannot be dismissed without pressing its button.
        editor.putString("launch_date", new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime()));
        editor.commit();

        MessageDialogFragment fragment = MessageDialogFragment.newInstance(
                "日付が変わりました",
                "日付が変わったためトップページへ戻ります",
                false,
                DIALOG_ID_CHANGE_DATE, this);
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), null);
    }

    private void showVersionUpdateDialog() {
        // This dialog is left cancelable, so dismissing it skips the store link, and it can appear
        // again on the next resume.
        MessageDialogFragment fragment = MessageDialogFragment.newInstance(
                getString(R.string.version_up_dialog_title), getString(R.string.version_up_dialog_mes),
                true, DIALOG_ID_VERSION_UP, this);
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Central path for opening a screen: it replaces whatever the container holds, optionally
     * records a back-stack entry under the given name, and updates shownFragmentTag.
     */
    private void startFragment(Fragment fragment, int rsid, String fragmentTag, String addToBackStackTag) {
        String processName = TAG + "#startFragment";

        // A repeat request for the visible tag is dropped even if its arguments differ, which
        // stops double taps from stacking the same screen twice.
        if (fragmentTag.equals(shownFragmentTag)) {
            Log.w(processName, "同一タグのフラグメントを連続で起動しようとしています。");
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(rsid, fragment, fragmentTag);
        // The back-stack name should be one that getBackStackTagToFragmentTag knows, since
        // popBackStack turns it into the tag of the screen it returns to. Example: the settings
        // button passes STACK_TAG_TOP_FRAGMENT, so back from settings sets the tag to
        // FRAGMENT_TAG_TOP.
        if (!StringUtility.isNullOrEmpty(addToBackStackTag)) transaction.addToBackStack(addToBackStackTag);
        // State loss is allowed so screens can still be switched after the activity has saved its
        // state, for example from a callback that arrives late.
        transaction.commitAllowingStateLoss();
        // The tag changes as soon as the commit is queued, so getCurrentFragment may not find the
        // fragment until the transaction has run.
        shownFragmentTag = fragmentTag;
    }

    private void startNavigationChildFragment() {
        startFragment(new NavigationChildFragment(), R.id.main_fragment,
                "FRAGMENT_TAG_NAVIGATION_CHILD", null);
    }

    private void startProfileInputFragment(ProfileInputFragment fragment, String fragmentTag, String addToBackStackTag) {
        startFragment(fragment, R.id.main_fragment, fragmentTag, addToBackStackTag);
    }


    /**
     * Disposing the old client first means at most one client is held at a time, including when
     * the retry in onSetupError calls this again.
     */
    private void initBilling() {
        String publicKey = getResources().getString(R.string.fortune_public_key);
        if (billingClient != null) {
            billingClient.disponse();
            billingClient = null;
        }
        billingClient = new BillingClient(this, publicKey, this);
    }

    @Override
    public void onSetupError(IabResult result) {

        String methodName = TAG + "#onSetupError";
        DebugLogger.d(methodName, "start onSetupError");
        Log.w(methodName, "billing setup error");
        DebugLogger.w(methodName, "error = ", result);

        // setupCount is raised after each schedule, so retries go out at counts 0, 1, 2 and 3,
        // four in all, and the fifth error logs the limit.
        if (setupCount <= 3) {
            // The delay is 5000 ms on a Handler bound to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A retry after onDestroy would make a client that nothing disposes.
                    if (!isDestroyed()) {
                        initBilling();
                    }
                }
            }, 5 * 1000);
            setupCount++;
        } else {
            Log.e(methodName, "再設定回数の上限に達しました");
        }

        DebugLogger.d(methodName, "end onSetupError");
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String methodName = TAG + "#onActivityResult";
        DebugLogger.d(methodName, "requestCode = ", requestCode);
        DebugLogger.d(methodName, "resultCode = ", resultCode);
        DebugLogger.d(methodName, "intent = ", StringUtility.intentToString(data));
        // The billing client gets the result first; only results it does not claim reach the
        // default handling.
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /** 次に処理を行うフラグメントを取得する */
    private static Fragment getNextFragment(FragmentManager manager) {
        // Walks the manager's fragments from last to first, skipping nulls and dialogs. The first
        // match is taken as current and the second is returned. Example: [Top, Setting, a dialog]
        // skips the dialog, takes Setting as current and returns Top. With fewer than two matches
        // it returns null.
        Fragment result = null;
        List<Fragment> fragments = manager.getFragments();
        if (fragments != null) {
            fragments = manager.getFragments();
            int size = fragments.size();
            Fragment current = null;
            for (int i = size; 0 < i; i--) {
                Fragment fragment = fragments.get(i - 1);
                if (fragment == null) continue;
                if (fragment instanceof DialogFragment) continue;
                if (current == null) {
                    current = fragment;
                } else {
                    return fragment;
                }
            }
        }
        return result;
    }

    /** 現在のフラグメントを取得する */
    private Fragment getCurrentFragment() {
        String methodName = TAG + "#getCurrentFragment";
        Fragment result = null;
        FragmentManager fm = getSupportFragmentManager();
        // The lookup is only as good as shownFragmentTag; an empty tag left by an unknown
        // back-stack name yields no fragment and a warning.
        result = fm.findFragmentByTag(shownFragmentTag);
        if (result != null) {
            DebugLogger.i(methodName, "現在表示中のFragment = ", result);
        } else {
            DebugLogger.w(methodName, "Fragmentの取得に失敗しました。 shownFragmentTag = ", shownFragmentTag);
        }
        return result;
    }

    /** BackStackのタグを取得する */
    private static String getFragmentTagToBackStackTag(String fragmentTag) {
        String methodName = TAG + "#getFragmentTagToBackStackTag";
        // Maps a fragment tag to the back-stack name used for it. Names do not always mirror tags,
        // as with FRAGMENT_TAG_PROFILE_LIST to STACK_TAG_PARTNER_PROFILE_LIST, and unlisted tags
        // give "".
        String result = "";
        if (fragmentTag == null) {
            return "";
        }
        if (fragmentTag.equals("FRAGMENT_TAG_TOP")) {
            result = "STACK_TAG_TOP_FRAGMENT";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_NAVIGATION_CHILD")) {
            result = "STACK_TAG_NAVIGATION_CHILD ";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_PROFILE_INPUT_CREATE_I")) {
            result = "STACK_TAG_PROFILE_INPUT_CREATE_I";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y")) {
            result = "STACK_TAG_PROFILE_INPUT_CREATE_Y";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_PROFILE_INPUT_UPDATE_I")) {
            result = "STACK_TAG_PROFILE_INPUT_UPDATE_I";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_PROFILE_INPUT_UPDATE_Y")) {
            result = "STACK_TAG_PROFILE_INPUT_UPDATE_Y";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_PROFILE_LIST")) {
            result = "STACK_TAG_PARTNER_PROFILE_LIST";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_HISTORY")) {
            result = "STACK_TAG_HISTORY";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_INTRODUCTION")) {
            result = "STACK_TAG_INTRODUCTION";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_MENU_LIST")) {
            result = "STACK_TAG_MENU_LIST";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_FORTUNE_DETAIL")) {
            result = "STACK_TAG_MENU_DETAIL";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_RESULT")) {
            result = "STACK_TAG_RESULT";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_KIYAKU")) {
            result = "STACK_TAG_KIYAKU";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_FAQ")) {
            result = "STACK_TAG_FAQ";
        }
        else if (fragmentTag.equals("FRAGMENT_TAG_SETTING")) {
            result = "STACK_TAG_SETTING";
        }
        else {
            DebugLogger.w(methodName, "不明なfragmentTag tag = ", fragmentTag);
        }
        return result;
    }

    /** BackStackのタグをFragmentのタグに変換する */
    private static String getBackStackTagToFragmentTag(String stackTag) {
        String methodName = TAG + "#getBackStackTagToFragmentTag";
        // Reverse map used by popBackStack. It also knows the book status, book partner selection
        // and license list names, which the forward map lacks. Null or unknown names give "".
        String result = "";
        if (stackTag == null) {
            DebugLogger.w(methodName, "stackTag is null");
            return "";
        }
        if (stackTag.equals("STACK_TAG_TOP_FRAGMENT")) {
            result = "FRAGMENT_TAG_TOP";
        }
        else if ("STACK_TAG_NAVIGATION_CHILD ".equals(stackTag)) {
            result = "FRAGMENT_TAG_NAVIGATION_CHILD";
        }
        else if ("STACK_TAG_PROFILE_INPUT_CREATE_I".equals(stackTag)) {
            result = "FRAGMENT_TAG_PROFILE_INPUT_CREATE_I";
        }
        else if ("STACK_TAG_PROFILE_INPUT_CREATE_Y".equals(stackTag)) {
            result = "FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y";
        }
        else if ("STACK_TAG_PROFILE_INPUT_UPDATE_I".equals(stackTag)) {
            result = "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_I";
        }
        else if ("STACK_TAG_PROFILE_INPUT_UPDATE_Y".equals(stackTag)) {
            result = "FRAGMENT_TAG_PROFILE_INPUT_UPDATE_Y";
        }
        else if ("STACK_TAG_PARTNER_PROFILE_LIST".equals(stackTag)) {
            result = "FRAGMENT_TAG_PROFILE_LIST";
        }
        else if ("STACK_TAG_HISTORY".equals(stackTag)) {
            result = "FRAGMENT_TAG_HISTORY";
        }
        else if ("STACK_TAG_INTRODUCTION".equals(stackTag)) {
            result = "FRAGMENT_TAG_INTRODUCTION";
        }
        else if ("STACK_TAG_MENU_LIST".equals(stackTag)) {
            result = "FRAGMENT_TAG_MENU_LIST";
        }
        else if ("STACK_TAG_MENU_DETAIL".equals(stackTag)) {
            result = "FRAGMENT_TAG_FORTUNE_DETAIL";
        }
        else if ("STACK_TAG_RESULT".equals(stackTag)) {
            result = "FRAGMENT_TAG_RESULT";
        }
        else if ("STACK_TAG_BOOK_STATUS".equals(stackTag)) {
            result = "FRAGMENT_TAG_BOOK";
        }
        else if ("STACK_TAG_KIYAKU".equals(stackTag)) {
            result = "FRAGMENT_TAG_KIYAKU";
        }
        else if ("STACK_TAG_FAQ".equals(stackTag)) {
            result = "FRAGMENT_TAG_FAQ";
        }
        else if ("STACK_TAG_SETTING".equals(stackTag)) {
            result = "FRAGMENT_TAG_SETTING";
        }
        else if ("STACK_TAG_BOOK_SELECT_PARTNER".equals(stackTag)) {
            result = "FRAGMENT_TAG_BOOK_SELECT_PARTNER";
        }
        else if ("STACK_TAG_LICENSE_LIST".equals(stackTag)) {
            result = "FRAGMENT_TAG_LICENSE_LIST";
        }
        else {
            DebugLogger.w(methodName, "不明なstackTag tag = ", stackTag);
        }
        return result;
    }

    public String getShownFragmentTag() {
        return shownFragmentTag;
    }

    /** バックスタックからフラグメントを取り出し、フラグメントの状態を更新する */
    public void popBackStack() {
        String methodName = TAG + "#popBackStack";

        DebugLogger.i(methodName, "fragmentManager = ",
                StringUtility.fragmentManagerToString(getSupportFragmentManager()));

        // The count is read before popping, so the entry at count - 1 is the one about to be
        // removed.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            // トップ画面にいるときはアプリ終了の確認ダイアログを表示する。
            showAppFinishDialog();
        } else {
            // An entry's name is the one passed when the screen above it was opened, so it names
            // the screen that the pop reveals, and that screen's tag becomes shownFragmentTag.
            FragmentManager.BackStackEntry nextBackStackEntry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
            String backStackTag = nextBackStackEntry.getName();
            String fragmentTag = getBackStackTagToFragmentTag(backStackTag);
            DebugLogger.i(methodName, "次表示するフラグメントタグ = ", fragmentTag);
            shownFragmentTag = fragmentTag;
            supportInvalidateOptionsMenu();//オプションメニューの表示処理をセットする
        }
        // The pop is queued rather than run immediately, and with an empty stack there is no entry
        // for it to remove.
        getSupportFragmentManager().popBackStack();
    }


    /**
     * Assigned in onCreate; both header setters return early while it is null.
     */
    private View mHeaderView = null;
    private void setHeaderTitle(String title) {
        if(mHeaderView == null) return;
        ((TextView)mHeaderView.findViewById(R.id.view_header_title)).setText(title);
    }
    private void setHeaderButton(int position, int drawableId) {
        if(mHeaderView == null) return;
        // Only the left and right slot views are looked up; if the layout lacks one, the call ends
        // without changes.
        ViewGroup viewGroup = null;
        switch (position) {
            case HEADER_LEFT:
                viewGroup = (ViewGroup) mHeaderView.findViewById(R.id.view_header_left);
                break;
            case HEADER_RIGHT:
                viewGroup = (ViewGroup) mHeaderView.findViewById(R.id.view_header_right);
                break;
            default:
                return;
        }
        if(viewGroup == null) return;
        // Clearing first makes each call replace the slot's content instead of adding to it.
        viewGroup.removeAllViews();
        ImageView imageView;
        imageView = new ImageView(getApplicationContext());

        // Id 0 sets no click action, so the ImageView added below stays empty and does nothing
        // when tapped.
        if(drawableId==0)
        {

        }
        else {
            switch (drawableId) {
                case R.drawable.baseline_arrow_back_white_24: {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBackPressed();
                        }
                    });
                    break;
                }
                case R.drawable.baseline_refresh_white_24: {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reload only reaches TopFragment when it exists under its tag and is
                            // visible at the time of the tap.
                            TopFragment fragment = (TopFragment)getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_TOP");
                            if(fragment!=null && fragment.isVisible()){
                                fragment.pageReload();
                            }
                        }
                    });
                    break;
                }
                case R.drawable.ic_action_setting: {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens settings with STACK_TAG_TOP_FRAGMENT as the back-stack name,
                            // so back from settings restores FRAGMENT_TAG_TOP as the shown tag.
                            startSettingFragment("STACK_TAG_TOP_FRAGMENT");
                        }
                    });
                    break;
                }
                case R.drawable.baseline_add_white_24: {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProfileListFragment fragmentByTag = (ProfileListFragment)getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_PROFILE_LIST");
                            if(fragmentByTag!=null && fragmentByTag.isVisible()) {
                                // The add action is forwarded only while the profile list is the
                                // visible fragment under its tag.
                                fragmentByTag.onClickPartnerAdd();
                            }
                        }
                    });
                    break;
                }
                default:
                    // A drawable without a known action adds nothing, leaving the slot empty after
                    // the clear above.
                    return;
            }
        }
        // setImageResource(0) clears the image, which is how the 0 case above ends up with a blank
        // view.
        imageView.setImageResource(drawableId);
        imageView.setAdjustViewBounds(true);
        viewGroup.addView(imageView);
    }


    /**
     * When loading finishes the banner starts playing, which completes the load path that adStart
     * begins when no ad is prepared yet.
     */
    private AdfurikunBannerLoadListener mLoadListener = new AdfurikunBannerLoadListener() {
        @Override
        public void onBannerLoadFinish(AdfurikunBannerAdInfo banneradInfo, String errormessage) {
            if (mBanner != null) {
                // The null check covers a load that finishes after onDestroy has cleared the
                // banner.
                mBanner.play();
            }
        }

        @Override
        public void onBannerLoadError(AdfurikunMovieError movieError, String errormessage) {
        }
    };


    /**
     * Registered in onCreate; every playback event is received and ignored.
     */
    private AdfurikunBannerVideoListener mVideoListener = new AdfurikunBannerVideoListener() {
        @Override
        public void onBannerViewPlayStart(String appID) {
        }

        @Override
        public void onBannerViewPlayFinish(String appID, boolean finishedToWatchMovie) {
        }

        @Override
        public void onBannerViewPlayFail(String appID, AdfurikunMovieError movieError) {
        }

        @Override
        public void onBannerViewClicked(String appID) {
        }
    };

    /**
     * License list and body have separate tags, so opening a body from the list is not blocked by
     * startFragment.
     */
    public void startLicenseListFragment(String addToBackStackTag)
    {
        startFragment(LicenseListFragment.newInstance() , R.id.main_fragment, "FRAGMENT_TAG_LICENSE_LIST", addToBackStackTag);
    }
    public void startLicenseBodyFragment(String addToBackStackTag, String licenseId)
    {
        startFragment(LicenseBodyFragment.newInstance(licenseId) , R.id.main_fragment, "FRAGMENT_TAG_LICENSE_BODY", addToBackStackTag);
    }


    /**
     * Its tag has a reverse entry in getBackStackTagToFragmentTag under
     * STACK_TAG_BOOK_SELECT_PARTNER but no forward entry.
     */
    public void startBookSelectPartnerFragment(String menuId, String addToBackStackTag) {
        startFragment(BookSelectPartnerFragment.newInstance(menuId), R.id.main_fragment, "FRAGMENT_TAG_BOOK_SELECT_PARTNER", addToBackStackTag);
    }

    /**
     * Shows the container, then plays a prepared ad at once or starts a load, after which
     * mLoadListener starts playback.
     */
    private void adStart() {
        mAdView.setVisibility(View.VISIBLE);
        if (mBanner.isPrepared()) {
            mBanner.play();
        } else {
            mBanner.load();
        }
    }

    /**
     * Hides the container while keeping the banner object, so a later adStart can show it again
     * and play or load.
     */
    private void adPause() {
        mAdView.setVisibility(View.GONE);
        mBanner.resume();
    }

}
