/*
 * Shows the profile entry form and sends it to the server, either creating or updating the user's
 * own profile or a partner's. A static factory stores the mode and target in the arguments,
 * afterOnCreateView reads them, loads any existing profile, reveals only the fields the config
 * enables and fills them from that profile. Pickers and dialogs keep their choices in fields, and
 * the OK button runs validateInput, then saveProfile, then starts UpdateProfileThread. That thread
 * calls back onUpdateProfileFinish, which closes the progress dialog, stores the server response
 * and navigates away or shows an error.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.model.config.FortuneConfigManager;
import jp.co.bravazo.android.fortune_app.model.config.FortuneConfigValueObject;
import jp.co.bravazo.android.fortune_app.model.fragment.ProfileInputLogic;
import jp.co.bravazo.android.fortune_app.model.thread.UpdateProfileThread;
import jp.co.bravazo.android.fortune_app.restore.db.Profile;
import jp.co.bravazo.android.fortune_app.restore.db.ProfileDao;
import jp.co.bravazo.android.fortune_app.util.Blood;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.Define;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.Places;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.UserUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.util.ViewUtility;
import jp.co.bravazo.android.fortune_app.util.YahooMobileinsightManager;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

import org.json.JSONObject;

/**
 * プロフィール入力・更新
 */
public class ProfileInputFragment extends BaseFragment implements
        View.OnFocusChangeListener,
        UpdateProfileThread.OnUpdateProfileFinishListner {

    /** タグ */
    private static final String TAG = ProfileInputFragment.class.getSimpleName();

    /** {@link ProgressDialogFragment} 識別用のタグ */
    public static final String DIALOG_TAG_UPDATE_PROFILE_PROGRESS = "DIALOG_TAG_UPDATE_PROFILE_PROGRESS";

    /** エラーダイアログ */
    private static final int DIALOG_ID_ALART_MESSAGE = 100;

    /** プロフィールの情報を新規登録する */
    private static final String INPUT_MODE_CREATE = "create";
    /** プロフィールの情報を更新する */
    private static final String INPUT_MODE_UPDATE = "update";
    /** 入力対象 本人 */
    private static final String INPUT_TARGET_I = "I"; // 本人
    /** 入力対象 相手 */
    private static final String INPUT_TARGET_Y = "Y"; // 相手
    private static final String INPUT_TARGET_KEY = "key";

    /** プロフィール編集モードの識別子 */
    private static final String KEY_PROFILE_EDIT_MODE = "profile_edit_mode";
    /** 入力対象の識別子 */
    private static final String KEY_PROFILE_TARGET = "profile_target";
    /** 相手のプロフィールキー識別子 */
    private static final String KEY_PROFILE_KEY = "profile_key";
    /** プロフィールIDの識別子 */
    private static final String KEY_PROFILE_ID = "profile_id";
    /** 遷移元のメニューコード */
    private static final String KEY_MENU_CODE = "menu_code";
    /** 警告表示フラグの識別子 */
    private static final String KEY_IS_SHOW_ALART = "KEY_IS_SHOW_ALART";
    /** ニックネーム */
    private static final String PROFILE_ITEM_NICKNAME = "ニックネーム";
    /** 姓漢字 */
    private static final String PROFILE_ITEM_SEI_KANJI = "姓";
    /** 名漢字 */
    private static final String PROFILE_ITEM_MEI_KANJI = "名";
    /** 姓カナ */
    private static final String PROFILE_ITEM_SEI_KANA = "せい";
    /** 名カナ */
    private static final String PROFILE_ITEM_MEI_KANA = "めい";
    /** 生年月日 */
    private static final String PROFILE_ITEM_BIRTHDAY = "生年月日";
    /** 出生時刻 */
    private static final String PROFILE_ITEM_BIRTHTIME = "出生時刻";
    /** 出生地 */
    private static final String PROFILE_ITEM_BIRTHPLACE = "出生地";
    /** 性別 */
    private static final String PROFILE_ITEM_SEX = "性別";
    /** 血液型 */
    private static final String PROFILE_ITEM_BLOOD = "血液型";
    /** 悩み */
    private static final String PROFILE_ITEM_TROUBLE = "悩み";

    /**
     * Screen name sent to Firebase screen tracking each time the view is created.
     */
    private static final String GA_PAGE_CODE = "プロフィール入力・更新";

    /** プロフィールの情報の登録・更新の制御 */
    private String inputMode = "";
    /** 本人か相手かの制御 */
    private boolean isSelf = false;

    /** プロフィールID */
    private String profileId = "";
    /** プロフィールキー */
    private String profileKey = "";

    /** メニューコード */
    private String menuCode = "";

    /** プロフィールとconfigの設定 */
    private FortuneConfigValueObject configVo;

    /** 編集対象のプロフィール */
    private ProfileJsonBean profile;

    /** 本人の悩みをもつか */
    private boolean hasTrouble = false;
    /** 悩み番号 */
    private int troubleNum = 0;

    /** 各入力項目用コンテナ */
    private LinearLayout nicknameLayout = null;
    private LinearLayout seiKanjiLayout = null;
    private LinearLayout meiKanjiLayout = null;
    private LinearLayout seiKanaLayout = null;
    private LinearLayout meiKanaLayout = null;
    private LinearLayout birthdayLayout = null;
    private LinearLayout birthtimeLayout = null;
    private LinearLayout birthplaceLayout = null;
    private LinearLayout bloodtypeLayout = null;
    private LinearLayout sexLayout = null;
    private LinearLayout troubleLayout = null;

    /** 各入力項目用フィールド */
    private EditText etNickname = null;
    private EditText etSeiKanji = null;
    private EditText etMeiKanji = null;
    private EditText etSeiKana = null;
    private EditText etMeiKana = null;
    private EditText etBirthday = null;
    private EditText etBirthtime = null;
    private EditText etBirthplace = null;
    private EditText etBlood = null;

    /**
     * saveProfile reads the checked button's label ("男性" or "女性"), not its id, to decide the sex
     * value.
     */
    private RadioGroup rgGender = null;
    private EditText etTrouble = null;

    /**
     * Marks the birth time as unknown: it stores "9999" and shows "時刻不明" in place of a picked
     * time.
     */
    private Button btnBirthtime = null;
    private Button btnBirthplace = null;

    /**
     * Birth date as eight digits yyyyMMdd, set by the date picker or the loaded profile, and
     * copied into the profile by saveProfile; null until one of those sets it.
     */
    private String pickerBirthdayString = null;
    /**
     * Birth time as four digits HHmm, or "9999" when the unknown button was pressed; null or empty
     * until set.
     */
    private String pickerBirthtimeString = null;

    private Button btnProfileInputOk = null;

    /**
     * Index into the place name list that is preselected in the place dialog; it can be -1 when a
     * loaded place number has no name in the list.
     */
    private int birthPlaceIndex = 0;
    /**
     * Index into the blood name list that is preselected in the blood dialog; it can be -1 when
     * the loaded number is not in Blood's number list, and the OK button then does nothing.
     */
    private int bloodIndex = 0;

    /** プロフィールの入力内容を管理するファサードクラス */
    private ProfileInputLogic logic = new ProfileInputLogic();

    /**
     * Config source used by validateInput, queried with isSelf for each field, while the rest of
     * the class asks configVo.
     */
    private FortuneConfigManager fcm;

    /** 本人の初期プロフィール入力画面を作成する */
    public static ProfileInputFragment newCreateIInstance() {

        // No alert flag is stored here, so afterOnActivityCreated reads the default false and
        // shows no prompt for the first self registration.
        ProfileInputFragment fragment = new ProfileInputFragment();

        Bundle args = new Bundle();
        args.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_CREATE);
        args.putString(KEY_PROFILE_TARGET, INPUT_TARGET_I);

        fragment.setArguments(args);

        return fragment;
    }

    /** 本人のプロフィールを更新できる画面を作成する */
    public static ProfileInputFragment newUpdateIInstance(boolean isShowAlert) {

        // Update of the user's own profile; the existing data is read from UserUtility in
        // initProfileData.
        ProfileInputFragment fragment = new ProfileInputFragment();

        Bundle args = new Bundle();
        args.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_UPDATE);
        args.putString(KEY_PROFILE_TARGET, INPUT_TARGET_I);
        args.putBoolean(KEY_IS_SHOW_ALART, isShowAlert);

        fragment.setArguments(args);

        return fragment;
    }

    /** 相手のプロフィールを新しく作成できる画面を作成する */
    public static ProfileInputFragment newCreateYInstance(boolean isShowAlert) {

        // New partner profile; nothing is preloaded, so every field starts empty.
        ProfileInputFragment fragment = new ProfileInputFragment();

        Bundle args = new Bundle();
        args.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_CREATE);
        args.putString(KEY_PROFILE_TARGET, INPUT_TARGET_Y);
        args.putBoolean(KEY_IS_SHOW_ALART, isShowAlert);

        fragment.setArguments(args);

        return fragment;

    }

    /** 相手のプロフィールを更新できる画面を作成する */
    public static ProfileInputFragment newUpdateYInstance(boolean isShowAlert, String profileKey) {

        // The profile key is the only extra argument and picks which partner profile
        // initProfileData loads.
        ProfileInputFragment fragment = new ProfileInputFragment();

        Bundle args = new Bundle();
        args.putString(KEY_PROFILE_EDIT_MODE, INPUT_MODE_UPDATE);
        args.putString(KEY_PROFILE_TARGET, INPUT_TARGET_Y);
        args.putString(KEY_PROFILE_KEY, profileKey);
        args.putBoolean(KEY_IS_SHOW_ALART, isShowAlert);

        fragment.setArguments(args);

        return fragment;

    }

    @Override
    protected void afterOnActivityCreated(Bundle savedInstanceState) {
        // The base class step runs first; the prompt below then depends only on the arguments.
        super.afterOnActivityCreated(savedInstanceState);

        // エラーダイアログ表示判定
        boolean isShowAlart = getArguments().getBoolean(KEY_IS_SHOW_ALART, false);
        // Defaults to "" so the equals checks below cannot hit null when the target argument is
        // absent.
        String targetName = getArguments().getString(KEY_PROFILE_TARGET, "");

        if (isShowAlart) {
            // エラーダイアログ
            String title = null;
            String message = null;
            if (targetName.equals(INPUT_TARGET_I)) {
                // 本人の場合
                title = "確認";
                message = "占いの必要な本人の情報を登録してください。";
            } else if (targetName.equals(INPUT_TARGET_Y)) {
                // 相手の場合
                title = "相性占いです";
                message = "占いの必要な相手の情報を登録してください。";
            }

            // Built through createErrorDialog, so the prompt cannot be cancelled and must be
            // closed with its button.
            MessageDialogFragment fragmentDialog = createErrorDialog(title, message);
            fragmentDialog.show(getFragmentManager(), null);

        }
    }

    @Override
    protected View afterOnCreateView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {

        // レイアウトの設定
        View rootView = inflater.inflate(R.layout.fragment_profile_input, null);

        // Firebaseトラッキング
        FirebaseManager.getInstance(getContext()).trackScreenView(GA_PAGE_CODE);

        // Must be set before validateInput runs, because validation reads the enabled fields from
        // this manager.
        fcm = FortuneConfigManager.getInstance(getActivity());

        // Every factory stores both the mode and the target, so these getString calls return
        // values for fragments built through them.
        inputMode = getArguments().getString(KEY_PROFILE_EDIT_MODE);
        if (getArguments().getString(KEY_PROFILE_TARGET).equals(INPUT_TARGET_I)) {
            isSelf = true; // 本人の場合
        } else if (getArguments().getString(KEY_PROFILE_TARGET).equals(INPUT_TARGET_Y)) {
            isSelf = false; // 相手の場合
        }
        // Built after isSelf is known, because the enabled fields differ between the user's own
        // profile and a partner's.
        configVo = new FortuneConfigValueObject(fcm, isSelf);

        profileId = getArguments().getString(KEY_PROFILE_ID);
        menuCode = getArguments().getString(KEY_MENU_CODE);

        // Only the user's own profile has a trouble field; hasTrouble gates its init, validation
        // and saving.
        if (isSelf) hasTrouble = true; // 本人の場合のみ悩みを入力する

        // Order matters: the profile must be loaded before the init methods fill the views, and
        // the views must be found before they are shown and filled.
        initProfileData();
        initLayoutItem(rootView);
        initProfileItem();

        btnProfileInputOk = (Button) rootView.findViewById(R.id.btn_profile_input_ok);
        btnProfileInputOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewUtility.isClickEvent filters repeated taps so one press cannot start the
                // update twice.
                if (!ViewUtility.isClickEvent()) {
                    return;
                }
                // The keyboard is closed first so it does not cover the dialogs that validation or
                // the update may show.
                hideKeyboard();
                onProfileInputOkClick(v);
            }
        });

        return rootView;
    }

    /** 入力したプロフィール情報を格納する */
    private void saveProfile() {

        // profile stays null on first entry when nothing could be loaded, so a new bean is made
        // here; the user's own profile always gets the key "self".
        if (profile == null) {
            // プロフィール新規作成時
            profile = new ProfileJsonBean();

            if (isSelf) {
                // 本人の場合
                profile.setProfileKey("self");
            }
        }

        // ニックネーム
        profile.setNickname(etNickname.getText().toString());

        // 姓漢字
        if (configVo.isUseSeiKanji()) {
            // Each name part is copied only when its field is enabled, so fields that are not used
            // keep whatever the loaded profile held.
            profile.setLastNameKanji(etSeiKanji.getText().toString());
        }

        // 名漢字
        if (configVo.isUseMeiKanji()) {
            profile.setFirstNameKanji(etMeiKanji.getText().toString());
        }

        // 姓カナ
        if (configVo.isUseSeiKana()) {
            profile.setLastNameKana(etSeiKana.getText().toString());
        }

        // 名カナ
        if (configVo.isUseMeiKana()) {
            profile.setFirstNameKana(etMeiKana.getText().toString());
        }

        // 生年月日
        if (configVo.isUseBirthday()) {
            // Copies the picker string, not the displayed text; it stays null if no date was ever
            // picked or loaded.
            profile.setBirthDate(pickerBirthdayString);
        }

        // 出生時刻
        if (configVo.isUseBirthTime()) {
            profile.setBirthTime(pickerBirthtimeString);

        }

        // 出生地
        if (configVo.isUseBirthPlace()) {
            // The place is stored as a number: "不明・海外" maps to "99" and any other name is looked
            // up in Places.
            String birthPlaceName = etBirthplace.getText().toString();
            String birthPlaceNumber = "";
            if (birthPlaceName.equals("不明・海外")) {
                birthPlaceNumber = "99";
            } else {
                birthPlaceNumber = Places.getNumberByName(birthPlaceName);
            }
            profile.setBirthPlace(birthPlaceNumber);
        }

        // 性別
        if (configVo.isUseSex()) {
			/*
			 * RadioGroupから選択しているRadioButtonのテキストで男性・女性の判定 男性をint型で0,女性を1に設定
			 */
            RadioButton male = (RadioButton) sexLayout.findViewById(rgGender.getCheckedRadioButtonId());
            // This runs only after validateInput, which checks the sex group before saving; "男性"
            // gives 0 and "女性" gives 1, and any other label leaves the old value.
            if (male.getText().equals("男性")) {
                profile.setSex(0);
            } else if (male.getText().equals("女性")) {
                profile.setSex(1);
            }
        }

        // 血液型
        if (configVo.isUseBloodType()) {
            // The blood name is turned back into its number string and parsed, so "02" is stored
            // as the int 2; initBloodType adds the "0" back.
            String bloodNumber = Blood.getNumberByName(etBlood.getText().toString());
            profile.setBloodType(Integer.parseInt(bloodNumber));
        }

        // 悩み
        if (hasTrouble) {
            // troubleNum is 1-based, with 0 meaning nothing was chosen (see initTrouble).
            profile.setProfileTrouble(troubleNum);
        }

    }

    /** 入力モードに応じて既存のプロフィールデータを読み込む */
    private void initProfileData() {

        ProfileDao dao;

        // In create mode only the user's own form is prefilled, from the local database; a new
        // partner form starts from a null profile.
        if (inputMode.equals(INPUT_MODE_CREATE)) {
            if (INPUT_TARGET_I.equals(getArguments().getString(KEY_PROFILE_TARGET))) {

                // 1つ前に保存したprofile情報を呼び出し
                dao = new ProfileDao(getContext());
                Profile profileDb = null;
                try {
                    // A failing database read is logged and treated as no saved profile.
                    profileDb = dao.loadSelf();
                } catch (Exception e) {
                    Log.e(TAG.concat("#afterOnCreateView"), "error : ", e);
                    e.printStackTrace();
                }

                // Only nickname, birth date, time, place and sex are copied; the name parts, blood
                // type and trouble start empty.
                if (profileDb != null) {
                    profile = new ProfileJsonBean();
                    profile.setNickname(profileDb.getNickname());
                    profile.setBirthDate(profileDb.getBirthDate());
                    profile.setBirthTime(profileDb.getBirthTime());
                    profile.setBirthPlace(profileDb.getBirthPlace());
                    profile.setSex(profileDb.getSex());
                    profile.setProfileKey("self");
                } else {
                    // Null tells saveProfile to build a new bean and the init methods to leave
                    // fields empty.
                    profile = null;
                }
            }
        } else if (inputMode.equals(INPUT_MODE_UPDATE)) {

            // 事前に入力されている内容でプロフィールを初期化
            try {
                // Update mode reads the user bean built by UserUtility and takes either the own
                // profile or the partner profile for the given key.
                UserJsonBean user = UserUtility.createUserBean(getContext());
                if (isSelf) {
                    profile = user.getSelfProfile();
                } else {
                    // Kept in a field so the key from the arguments is also known outside this
                    // method.
                    profileKey = getArguments().getString(KEY_PROFILE_KEY);
                    profile = user.getPartnerProfile(profileKey);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("", "プロフィール読み込みでエラー", e);
                // On any failure the form falls back to empty fields, and saveProfile will build a
                // new bean.
                profile = null;
            }
        }

    }

    /** ベースのレイアウトを構成する */
    private void initLayoutItem(View rootView) {
        // ---------------------------------------------------------------------
        //   add Layout
        // ---------------------------------------------------------------------
        nicknameLayout = (LinearLayout) rootView.findViewById(R.id.profile_nickname_area);
        seiKanjiLayout = (LinearLayout) rootView.findViewById(R.id.profile_sei_kanji_area);
        meiKanjiLayout = (LinearLayout) rootView.findViewById(R.id.profile_mei_kanji_area);
        seiKanaLayout = (LinearLayout) rootView.findViewById(R.id.profile_sei_kana_area);
        meiKanaLayout = (LinearLayout) rootView.findViewById(R.id.profile_mei_kana_area);
        birthdayLayout = (LinearLayout) rootView.findViewById(R.id.profile_birthday_area);
        birthtimeLayout = (LinearLayout) rootView.findViewById(R.id.profile_birthtime_area);
        birthplaceLayout = (LinearLayout) rootView.findViewById(R.id.profile_birthplace_area);
        bloodtypeLayout = (LinearLayout) rootView.findViewById(R.id.profile_bloodtype_area);
        sexLayout = (LinearLayout) rootView.findViewById(R.id.profile_sex_area);
        troubleLayout = (LinearLayout) rootView.findViewById(R.id.profile_trouble_area);

        // ---------------------------------------------------------------------
        //   setting component
        // ---------------------------------------------------------------------
        etNickname = (EditText) nicknameLayout.findViewById(R.id.nickname);
        etSeiKanji = (EditText) seiKanjiLayout.findViewById(R.id.sei_kanji);
        etMeiKanji = (EditText) meiKanjiLayout.findViewById(R.id.mei_kanji);
        etSeiKana = (EditText) seiKanaLayout.findViewById(R.id.sei_kana);
        etMeiKana = (EditText) meiKanaLayout.findViewById(R.id.mei_kana);
        etBirthday = (EditText) birthdayLayout.findViewById(R.id.birth_date);
        etBirthtime = (EditText) birthtimeLayout.findViewById(R.id.birth_time);
        etBirthplace = (EditText) birthplaceLayout.findViewById(R.id.birth_place);
        etBlood = (EditText) bloodtypeLayout.findViewById(R.id.blood_type);

        rgGender = (RadioGroup) sexLayout.findViewById(R.id.gender);

        etTrouble = (EditText) troubleLayout.findViewById(R.id.trouble);

        btnBirthtime = (Button) birthtimeLayout.findViewById(R.id.time_unknown);
        btnBirthplace = (Button) birthplaceLayout.findViewById(R.id.place_other);

        // Layout非表示
        seiKanjiLayout.setVisibility(View.GONE);
        meiKanjiLayout.setVisibility(View.GONE);
        seiKanaLayout.setVisibility(View.GONE);
        meiKanaLayout.setVisibility(View.GONE);
        birthdayLayout.setVisibility(View.GONE);
        birthtimeLayout.setVisibility(View.GONE);
        birthplaceLayout.setVisibility(View.GONE);
        bloodtypeLayout.setVisibility(View.GONE);
        sexLayout.setVisibility(View.GONE);
        troubleLayout.setVisibility(View.GONE);

    }

    /** プロフィールに入力する情報を決定する */
    private void initProfileItem() {

        // ニックネーム
        initNickName();

        // 姓漢字
        if (configVo.isUseSeiKanji()) {
            initSeiKanji();
        }

        // 名漢字
        if (configVo.isUseMeiKanji()) {
            initMeiKanji();
        }

        // 姓カナ
        if (configVo.isUseSeiKana()) {
            initSeiKana();
        }

        // 名カナ
        if (configVo.isUseMeiKana()) {
            initMeiKana();
        }

        // 生年月日
        if (configVo.isUseBirthday()) {
            initBirthday();
        }

        // 出生時刻
        if (configVo.isUseBirthTime()) {
            initBirthTime();
        }

        // 出生地
        if (configVo.isUseBirthPlace()) {
            initBirthPlace();
        }

        // 血液型
        if (configVo.isUseBloodType()) {
            initBloodType();
        }

        // 性別
        if (configVo.isUseSex()) {
            initSex();
        }

        // 悩み
        if (hasTrouble) {
            initTrouble();
        }
    }

    /** ニックネームを設定 */
    private void initNickName() {
        // The nickname is always shown and is always validated and saved, unlike the other fields.
        nicknameLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) nicknameLayout.findViewById(R.id.tv_nickname);
        tv.setText(createProfileTitle(PROFILE_ITEM_NICKNAME));

        etNickname.setHint(createEditTextHint(PROFILE_ITEM_NICKNAME));
        // This fragment's onFocusChange opens and closes the soft keyboard for each text field
        // that registers here.
        etNickname.setOnFocusChangeListener(this);

        if (profile != null) {
            etNickname.setText(profile.getNickname());
        }
    }

    /** 姓漢字を設定 */
    private void initSeiKanji() {
        seiKanjiLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) seiKanjiLayout.findViewById(R.id.tv_sei_kanji);
        tv.setText(createProfileTitle(PROFILE_ITEM_SEI_KANJI));

        etSeiKanji.setHint(createEditTextHint(PROFILE_ITEM_SEI_KANJI));
        etSeiKanji.setOnFocusChangeListener(this);

        if (profile != null) {
            etSeiKanji.setText(profile.getLastNameKanji());
        }
    }

    /** 名漢字を設定 */
    private void initMeiKanji() {
        meiKanjiLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) meiKanjiLayout.findViewById(R.id.tv_mei_kanji);
        tv.setText(createProfileTitle(PROFILE_ITEM_MEI_KANJI));

        etMeiKanji.setHint(createEditTextHint(PROFILE_ITEM_MEI_KANJI));
        etMeiKanji.setOnFocusChangeListener(this);

        if (profile != null) {
            etMeiKanji.setText(profile.getFirstNameKanji());
        }
    }

    /** 姓カナを設定 */
    private void initSeiKana() {
        seiKanaLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) seiKanaLayout.findViewById(R.id.tv_sei_kana);
        tv.setText(createProfileTitle(PROFILE_ITEM_SEI_KANA));

        etSeiKana.setHint(createEditTextHint(PROFILE_ITEM_SEI_KANA));
        etSeiKana.setOnFocusChangeListener(this);

        if (profile != null) {
            etSeiKana.setText(profile.getLastNameKana());
        }
    }

    /** 名カナを設定 */
    private void initMeiKana() {
        meiKanaLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) meiKanaLayout.findViewById(R.id.tv_mei_kana);
        tv.setText(createProfileTitle(PROFILE_ITEM_MEI_KANA));

        etMeiKana.setHint(createEditTextHint(PROFILE_ITEM_MEI_KANA));
        etMeiKana.setOnFocusChangeListener(this);

        if (profile != null) {
            etMeiKana.setText(profile.getFirstNameKana());
        }
    }

    /** 生年月日を設定 */
    private void initBirthday() {
        birthdayLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) birthdayLayout.findViewById(R.id.tv_birth_day);
        tv.setText(createProfileTitle(PROFILE_ITEM_BIRTHDAY));

        etBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // A loaded yyyyMMdd string such as "19800105" displays as "1980年01月05日", keeping the
        // leading zeros that the picker path drops.
        if (profile != null) {
            pickerBirthdayString = profile.getBirthDate();
            // The return skips only the date display; later steps in this method do not exist, so
            // nothing else is missed.
            if (pickerBirthdayString == null) return;
            etBirthday.setText(pickerBirthdayString.substring(0, 4) + "年"
                    + pickerBirthdayString.substring(4, 6) + "月" + pickerBirthdayString.substring(6, 8)
                    + "日");
        }
    }

    /** 出生時刻を設定 */
    private void initBirthTime() {

        birthtimeLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) birthtimeLayout.findViewById(R.id.tv_birth_time);
        tv.setText(createProfileTitle(PROFILE_ITEM_BIRTHTIME));

        etBirthtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        // The button changes the stored value and the displayed text together, so validation and
        // saving see "9999".
        btnBirthtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerBirthtimeString = "9999";
                etBirthtime.setText("時刻不明");
            }
        });

        if (profile != null) {
            pickerBirthtimeString = profile.getBirthTime();
            // Null or empty leaves the field blank; otherwise the value is either "9999" or HHmm
            // such as "0905", shown as "09:05".
            if (StringUtility.isNullOrEmpty(pickerBirthtimeString)) return;
            if (pickerBirthtimeString.equals("9999")) {
                etBirthtime.setText("時刻不明");
            } else {
                etBirthtime.setText(pickerBirthtimeString.substring(0, 2) + ":"
                        + pickerBirthtimeString.substring(2, 4));
            }
        }
    }

    /** 出生地を設定 */
    private void initBirthPlace() {
        birthplaceLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) birthplaceLayout.findViewById(R.id.tv_birth_place);
        tv.setText(createProfileTitle(PROFILE_ITEM_BIRTHPLACE));

        etBirthplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlacePicker();
            }
        });

        // Setting index 0 makes the place dialog open at the first entry if the displayed text is
        // not found in the list; saveProfile maps this text to "99".
        btnBirthplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etBirthplace.setText("不明・海外");
                birthPlaceIndex = 0;
            }
        });

        if (profile != null) {

            // "99" is the unknown or overseas code that saveProfile writes.
            if (StringUtility.isNullOrEmpty(profile.getBirthPlace())) return;
            if (profile.getBirthPlace().equals("99")) {
                etBirthplace.setText("不明・海外");
            } else {
                String tmp = profile.getBirthPlace(); // 出生地をベースの値にセット
                // The stored number may have lost its leading zero, so "7" becomes "07" before the
                // Places lookup.
                if (tmp.length() == 1) { // 1桁の場合は先頭に0をつける
                    tmp = "0".concat(tmp);
                }
                // indexOf gives -1 when the name is not in the list, which the OK button of the
                // place dialog treats as no selection.
                birthPlaceIndex = Places.getNameArrayList().indexOf(Places.getNameByNumber(tmp));
                etBirthplace.setText(Places.getNameByNumber(tmp));
            }
        }
    }

    /** 血液型を設定 */
    private void initBloodType() {
        bloodtypeLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) bloodtypeLayout.findViewById(R.id.tv_blood);
        tv.setText(createProfileTitle(PROFILE_ITEM_BLOOD));

        etBlood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBloodPicker();
            }
        });

        if (profile != null) {
            // The stored int gets a "0" prefix, so 2 becomes "02", the form used in Blood's number
            // list.
            String tmp = "0".concat(String.valueOf(profile.getBloodType())); // 血液型をベースの値にセット
            bloodIndex = Blood.getNumberArrayList().indexOf(tmp);
            etBlood.setText(Blood.getNameByNumber(tmp));
        }
    }

    /** 性別を設定 */
    private void initSex() {
        sexLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) sexLayout.findViewById(R.id.tv_sex);
        tv.setText(createProfileTitle(PROFILE_ITEM_SEX));

        // 0 checks the man button and 1 the woman button; any other value leaves the group
        // unchecked.
        if (profile != null) {
            int numSex = profile.getSex();

            if (numSex == 0) {
                // 性別が0、つまり男の場合はmanを選択する。
                rgGender.check(rgGender.findViewById(R.id.man).getId());

            } else if (numSex == 1) {
                // 性別が1、つまり女の場合はwomanを選択する。
                rgGender.check(rgGender.findViewById(R.id.woman).getId());
            }
        }

    }

    /** 悩みを設定 */
    private void initTrouble() {
        troubleLayout.setVisibility(View.VISIBLE);

        TextView tv = (TextView) troubleLayout.findViewById(R.id.tv_trouble);
        tv.setText(createProfileTitle(PROFILE_ITEM_TROUBLE));

        etTrouble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list dialog is built on each tap; picking an item sets the text and number
                // right away, with no OK step.
                AlertDialog.Builder listDialog = new AlertDialog.Builder(getContext());
                listDialog.setTitle("悩みを選択してください。");
                listDialog.setItems(
                        Define.TROUBLE_LIST,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                etTrouble.setText(Define.TROUBLE_LIST[which]);
                                // The list index is zero-based, so adding 1 keeps 0 free for no
                                // choice.
                                troubleNum = which + 1;
                            }
                        });

                listDialog.show();
            }
        });

        if (profile != null) {

            // Only values above 0 are shown; 0 means nothing has been chosen yet.
            troubleNum = profile.getProfileTrouble();
            if (troubleNum > 0) {
                etTrouble.setText(Define.TROUBLE_LIST[troubleNum - 1]);
            }
        }

    }

    /**
     * プロフィール入力項目に「必須」を追記するように調整
     *
     * @param title プロフィール入力項目のタイトル
     * @return プロフィールのタイトルに「必須」を追記したSpannableStringBuilder
     */
    private CharSequence createProfileTitle(String title) {

        // For the title "姓" the text is "姓 ※必須": indexOf gives 2 and the spans cover 2 to 5, the
        // last three characters.
        final String APPEND_TITLE = title + " ※必須";
        final String HAZYUSU = "※必須";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(APPEND_TITLE);

        // 「※必須」の文字スタイル
        builder.setSpan(
                new TextAppearanceSpan(getActivity(), R.style.profile_edittext_comment_style),
                APPEND_TITLE.indexOf(HAZYUSU), APPEND_TITLE.indexOf(HAZYUSU) + HAZYUSU.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // 「※必須」の文字サイズ
        builder.setSpan(
                new RelativeSizeSpan(0.7f),
                APPEND_TITLE.indexOf(HAZYUSU), APPEND_TITLE.indexOf(HAZYUSU) + HAZYUSU.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return builder;

    }

    /**
     * 各項目の入力文字数を変更できるように調整
     *
     * @param title 各項目のタイトル
     * @return 入力文字数を確認できるHint
     */
    private String createEditTextHint(String title) {

        // Each step replaces the value only when the title matches its item, so the last match
        // wins; a title that matches none yields "全角0文字以内".
        int maxCharInput = 0;

        // ニックネーム
        maxCharInput = title.equals(PROFILE_ITEM_NICKNAME) ?
                isSelf ? Integer.parseInt(getActivity().getString(R.string.self_max_nickname)) :
                        Integer.parseInt(getActivity().getString(R.string.partner_max_nickname)) :
                maxCharInput
        ;

        // 姓漢字
        maxCharInput = title.equals(PROFILE_ITEM_SEI_KANJI) ?
                isSelf ? Integer.parseInt(getActivity().getString(R.string.self_max_sei_kanji)) :
                        Integer.parseInt(getActivity().getString(R.string.partner_max_sei_kanji)) :
                maxCharInput
        ;

        // 名漢字
        maxCharInput = title.equals(PROFILE_ITEM_MEI_KANJI) ?
                isSelf ? Integer.parseInt(getActivity().getString(R.string.self_max_mei_kanji)) :
                        Integer.parseInt(getActivity().getString(R.string.partner_max_mei_kanji)) :
                maxCharInput
        ;

        // 姓カナ
        maxCharInput = title.equals(PROFILE_ITEM_SEI_KANA) ?
                isSelf ? Integer.parseInt(getActivity().getString(R.string.self_max_sei_kana)) :
                        Integer.parseInt(getActivity().getString(R.string.partner_max_sei_kana)) :
                maxCharInput
        ;

        // 名カナ
        maxCharInput = title.equals(PROFILE_ITEM_MEI_KANA) ?
                isSelf ? Integer.parseInt(getActivity().getString(R.string.self_max_mei_kana)) :
                        Integer.parseInt(getActivity().getString(R.string.partner_max_mei_kana)) :
                maxCharInput
        ;

        // The limit appears only in the hint text; this method does not stop longer input, and
        // validation decides what is too long.
        return "全角" + Integer.toString(maxCharInput) + "文字以内";

    }

    /**
     * 日付選択ダイアログを表示する
     * pickerBirthdayStringフィールドに値を入れる
     * etBirthdayのテキストに値をセットする
     */
    public void showDatePicker() {

        // 現在の日付情報を取得する
        Calendar calendar = Calendar.getInstance();
        int now_year = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, so 1 is added to compare against the 1-based yyyyMMdd
        // value.
        int now_month = calendar.get(Calendar.MONTH) + 1; // 1月が0で始まるための補正
        int now_day = calendar.get(Calendar.DAY_OF_MONTH);

        // 最大日付の設定
        final int nowDate = Integer.parseInt(Integer.toString(now_year)
                + String.format("%02d", now_month) + String.format("%02d", now_day));
        final String now = Integer.toString(now_year) + "年"
                + Integer.toString(now_month) + "月" + Integer.toString(now_day) + "日";

        // 初期日付の設定
        int cal_year = 1975;
        int cal_month = 6;
        int cal_day = 15;

        // プロフィール変更時はそのデータを初期値とする
        if (pickerBirthdayString != null &&
                !pickerBirthdayString.equals("") &&
                !pickerBirthdayString.equals("99999999")) {
            cal_year = Integer.parseInt(pickerBirthdayString.substring(0, 4));
            // DatePickerDialog takes a zero-based month, so the stored "01" becomes 0.
            cal_month = Integer.parseInt(pickerBirthdayString.substring(4, 6)) - 1; // 1月が0で始まるための補正
            cal_day = Integer.parseInt(pickerBirthdayString.substring(6, 8));
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {

                        // 検証用2桁表記の実装
                        int selectedDate = Integer.parseInt(Integer.toString(year)
                                + String.format("%02d", month + 1) + String.format("%02d", dayOfMonth));

                        // A later date than today shows an error with today's date in the message
                        // and keeps the previous value.
                        if (nowDate < selectedDate) {
                            String message = "生年月日が大きすぎます。" + now + "以前に設定してください。";
                            createErrorDialog("エラー", message).show(getFragmentManager(), null);
                        } else if (selectedDate < 19010101) {
                            String message = getActivity()
                                    .getString(R.string.error_birth_date_too_small);
                            createErrorDialog("エラー", message).show(getFragmentManager(), null);
                        } else {
                            // The displayed text has no zero padding (month 1 shows as "1月"),
                            // while the stored string keeps yyyyMMdd.
                            String taishun = Integer.toString(year) + "年"
                                    + Integer.toString(month + 1) + "月"
                                    + Integer.toString(dayOfMonth) + "日";

                            etBirthday.setText(taishun);
                            pickerBirthdayString = Integer.toString(selectedDate);
                        }
                    }
                },
                cal_year, cal_month, cal_day
        );

        dialog.show();
    }

    /**
     * 出生時刻選択ダイアログを表示する
     * pickerBirthtimeStringフィールドに値を入れる
     * etBirthtimeのテキストに値をセットする
     */
    public void showTimePicker() {

        // The picker opens at 00:00 unless a real HHmm time is stored; "9999" is not treated as a
        // time.
        int init_hourOfDay = 0;
        int init_minute = 0;
        if (pickerBirthtimeString != null && !pickerBirthtimeString.equals("") &&
                !pickerBirthtimeString.equals("9999")) {

            init_hourOfDay = Integer.parseInt(pickerBirthtimeString.substring(0, 2));
            init_minute = Integer.parseInt(pickerBirthtimeString.substring(2, 4));

        }

        boolean isView24hours = true;
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePiker, int hourOfDay,
                                          int minuite) {
                        String bufferHourOfDay = Integer.toString(hourOfDay);
                        String bufferminute = Integer.toString(minuite);

                        // Hour 9 and minute 5 become "09" and "05", then "0905".
                        if (bufferHourOfDay.length() == 1) {
                            bufferHourOfDay = "0".concat(bufferHourOfDay);
                        }
                        if (bufferminute.length() == 1) {
                            bufferminute = "0".concat(bufferminute);
                        }
                        // parseInt drops the leading zero, so "0905" becomes 905; the loop below
                        // pads it back to four digits.
                        int fixedTime = Integer.parseInt(bufferHourOfDay.concat(bufferminute));

                        String fixed_time;

                        // 4桁に満たない場合は先頭を0で埋める
                        if (Integer.toString(fixedTime).length() != 4) {
                            String zeroFiller = "";
                            for (int i = 0; i < 4 - Integer.toString(fixedTime)
                                    .length(); i++) {
                                zeroFiller = zeroFiller.concat("0");

                            }
                            fixed_time = zeroFiller.concat(Integer.toString(fixedTime));
                        } else {

                            fixed_time = Integer.toString(fixedTime);
                        }

                        // The display uses the two-digit hour and minute, such as "09:05".
                        String taishuMin = (bufferHourOfDay + ":" + bufferminute);

                        etBirthtime.setText(taishuMin);

                        pickerBirthtimeString = fixed_time;
                    }
                },
                init_hourOfDay, init_minute, isView24hours
        );

        dialog.show();

    }

    /** 出生地選択ダイアログを表示する */
    public void showPlacePicker() {

        // The stored index is synced with the text shown, so the dialog reopens at the current
        // place.
        final String[] placeNameList = Places.getNameList();

        // 既に設定されている場合は探索して取得
        for (int i = 0; i < placeNameList.length; i++) {
            if (etBirthplace.getText().toString().equals(placeNameList[i])) {
                birthPlaceIndex = i;
                break;
            }
        }

        // ダイアログの作成
        new AlertDialog.Builder(getActivity())
                .setTitle("都道府県の選択") // タイトル
                .setSingleChoiceItems(placeNameList, birthPlaceIndex,
                        new DialogInterface.OnClickListener() {
                            // Tapping an item only records the index; the text changes when OK is
                            // pressed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ダイアログの選択肢の保持
                                birthPlaceIndex = which;
                            }
                        }
                )
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // -1 means nothing is selected, so OK leaves the place unchanged.
                                if (birthPlaceIndex == -1) return;
                                etBirthplace.setText(placeNameList[birthPlaceIndex]);
                                dialog.cancel();
                            }
                        }
                ).show();

    }

    /** 血液型選択ダイアログを表示する */
    public void showBloodPicker() {

        // Works like showPlacePicker: the shown text sets the preselected index, and OK writes the
        // chosen name.
        final String[] bloodNameList = Blood.getNameList();

        // 既に設定されている場合は探索して取得
        for (int i = 0; i < bloodNameList.length; i++) {
            if (etBlood.getText().toString().equals(bloodNameList[i])) {
                bloodIndex = i;
                break;
            }
        }

        // ダイアログの作成
        new AlertDialog.Builder(getActivity())
                .setTitle("血液型の選択") // タイトル
                .setSingleChoiceItems(bloodNameList, bloodIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ダイアログの選択肢の保持
                                bloodIndex = which;
                            }
                        }
                )
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // -1 comes from a loaded blood number missing from Blood's list;
                                // OK then changes nothing.
                                if (bloodIndex == -1) return;
                                etBlood.setText(bloodNameList[bloodIndex]);
                                dialog.cancel();
                            }
                        }
                ).show();
    }

    /**
     * ユーザの入力内容が正しくない可能性があるかどうかチェックする。
     * 入力チェックに適していなければ、当てはまるエラー定数を返す。
     *
     * @return 対応する入力エラー用int定数（問題なしの場合は1）
     */
    private int validateInput() {

        // 1 means valid; each check returns its own error code, and the first failure is returned
        // at once.
        int errResult = 1;

        // The nickname is always checked; the other fields are checked only if fcm reports them as
        // used for this target.
        if ((errResult = logic.validateNickname(getResources(), etNickname.getText().toString(), isSelf)) != 1) {
            return errResult;
        }
        if (fcm.isUseSeiKanji(isSelf)) {
            if ((errResult = logic.validateLastNameKanji(getResources(), etSeiKanji.getText().toString(), isSelf)) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseMeiKanji(isSelf)) {
            if ((errResult = logic.validateFirstNameKanji(getResources(), etMeiKanji.getText().toString(), isSelf)) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseSeiKana(isSelf)) {
            if ((errResult = logic.validateLastNameKana(getResources(), etSeiKana.getText().toString(), isSelf)) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseMeiKana(isSelf)) {
            if ((errResult = logic.validateFirstNameKana(getResources(), etMeiKana.getText().toString(), isSelf)) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseBirthday(isSelf)) {
            // Dates and times are checked as their stored strings, so null or "9999" reach the
            // logic as they are.
            if ((errResult = logic.validateBirthday(pickerBirthdayString)) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseBirthTime(isSelf)) {
            if ((errResult = logic.validateBirthtime(pickerBirthtimeString)) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseBirthPlace(isSelf)) {
            if ((errResult = logic.validateBirthPlace(etBirthplace.getText().toString())) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseSex(isSelf)) {
            // The whole radio group is passed so the logic can read which button is checked.
            if ((errResult = logic.validateSex(rgGender)) != 1) {
                return errResult;
            }
        }
        if (fcm.isUseBloodType(isSelf)) {
            if ((errResult = logic.validateBloodType(etBlood.getText().toString())) != 1) {
                return errResult;
            }
        }
        // Only the user's own profile has a trouble field; its displayed text is checked, not
        // troubleNum.
        if (hasTrouble) {
            if ((errResult = logic.validateTrouble(etTrouble.getText().toString())) != 1) {
                return errResult;
            }
        }

        return 1;
    }

    /**
     * エラーダイアログを表示する。
     *
     * @param errCode エラー番号
     */
    private void showValidateErrorDialog(int errCode) {
        // The error code is turned into a message by the same logic object that made it, worded
        // for the user's own profile or a partner's.
        MessageDialogFragment fragmentDialog = createErrorDialog(
                "エラー", logic.createValidateMessage(getResources(), errCode, isSelf)
        );

        fragmentDialog.show(getFragmentManager(), "custom_dialog");
    }

    /**
     * エラーダイアログを作成する
     *
     * @param title   タイトル
     * @param message メッセージ
     * @return エラーダイアログ
     */
    private MessageDialogFragment createErrorDialog(String title, String message) {
        // Every error and prompt in this class goes through here, so all of them cannot be
        // cancelled and use the same dialog id.
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                title, message, false, DIALOG_ID_ALART_MESSAGE, null
        );

        // キャンセル不可
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // コンテキストからinputmethodManagerを取得
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Gaining focus forces the keyboard open for that field, and losing focus hides it.
        if (hasFocus) {
            // ソフトキーボードを表示
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } else {
            // ソフトキーボードを隠す
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    /** プロフィール更新かどうかの判断 */
    private boolean isInputTypeUpdate() {
        return inputMode.equals(INPUT_MODE_UPDATE);
    }

    /** プロフィール入力OKボタン押下時の処理 */
    private void onProfileInputOkClick(View v) {

        // Local tag for this method; it hides the class constant with the same name.
        String TAG = ProfileInputFragment.TAG.concat("#onProfileInputOkClick");

        int errResult = 1;

        // 入力チェック
        if ((errResult = validateInput()) != 1) {
            showValidateErrorDialog(errResult);

            return;
        }

        // Copies the form into profile, building a new bean if none was loaded, before the thread
        // reads it.
        saveProfile();

        Log.e(TAG, StringUtility.append("key : ", profile.getProfileKey()));

        // キーボードを表示させない
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A new UserJsonBean built from the context is passed to the thread along with the edited
        // profile.
        UserJsonBean user = new UserJsonBean(getContext());
        boolean isNew = isNew();
        // The progress dialog is shown before the thread starts, and onUpdateProfileFinish closes
        // it by its tag.
        showUpdateProgressDialog();

        // This fragment is the listener, so the thread reports back through onUpdateProfileFinish.
        UpdateProfileThread th = new UpdateProfileThread(getContext(), user, profile, isNew, isSelf, this);
        th.start();

    }

    /** プロフィール項目更新処理終了時処理 */
    @Override
    public void onUpdateProfileFinish(JSONObject result, boolean isSuccess) {

        String tag = TAG.concat("#onUpdateProfileFinish");

        DebugLogger.d(tag, "start onUpdateProfileFinish");

        // 画面遷移していた場合何もしない
        if (isDetached() || getActivity() == null) {
            // Returns before touching dialogs or navigation, so the progress dialog is not
            // dismissed here.
            return;
        }

        // ダイアログを閉じる
        dismissUpdateProgressDialog();

        // Success writes the response and moves on; failure, or an exception after writing, shows
        // one shared error dialog.
        if (isSuccess) {
            // プロフィールのユーザ情報を更新
            try {
                DebugLogger.d(tag, "contents = ".concat(result.toString()));
                // The response is saved as user.json before any later step. A BravazoServerException
                // from those steps skips navigation and the toast and shows the error dialog, but
                // the file may already be written.
                Utility.writeLocalData(result.toString(), getContext(), "user.json");

                // Runs after the file is written; it is a base-class step and may throw
                // BravazoServerException.
                updateUser();

                // Only the user's own profile is tracked, using the bean rebuilt from the newly
                // saved data.
                if (isSelf) { // 本人の場合はYahooトラッキング
                    YahooMobileinsightManager.userDataTracking(UserUtility.createUserBean(getContext()));

                    if (inputMode.equals(INPUT_MODE_CREATE)) {
                        // TOP画面を表示する
                        getMainActivity().startTopFragment(null);

                    } else { // 更新の場合は前の画面に戻る
                        // Updating the own profile returns to the previous screen, while first
                        // registration goes to the top screen.
                        popBackStack();
                    }
                } else { // 相手の場合は前の画面に戻る

                    // Both branches go back to the previous screen, whatever menuCode holds.
                    if (StringUtility.isNullOrEmpty(menuCode)) {
                        popBackStack();
                    } else {
                        popBackStack();
                    }
                }

                // The toast follows navigation and is worded by mode: registered in create mode,
                // updated otherwise.
                if (inputMode.equals(INPUT_MODE_CREATE)) {
                    Toast.makeText(getActivity(), "プロフィールを登録しました。", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "プロフィールを更新しました。", Toast.LENGTH_LONG).show();
                }

            } catch (BravazoServerException e) {
                e.printStackTrace();
                // The same message and tag are used for a failed server call and for an exception
                // in the success steps.
                createErrorDialog("エラー", "プロフィールが登録できませんでした。")
                        .show(getFragmentManager(), "DIALOG_TAG_ERROR_UPDATE_PROFILE");
            }
        } else {
            // エラーダイアログを表示
            createErrorDialog("エラー", "プロフィールが登録できませんでした。")
                    .show(getFragmentManager(), "DIALOG_TAG_ERROR_UPDATE_PROFILE");
        }
        DebugLogger.d(tag, "end onUpdateProfileFinish");
    }

    @Override
    public int getDisplayId() {
        // Maps mode and target to a screen id; isSelf is set in afterOnCreateView, so before that
        // every call counts as partner.
        String profileEditMode = getArguments().getString(KEY_PROFILE_EDIT_MODE, "");
        if (profileEditMode.equals(INPUT_MODE_CREATE) && isSelf) {
            return Define.DISPLAY_INPUT_PROFILE;
        } else if (profileEditMode.equals(INPUT_MODE_CREATE) && !isSelf) {
            return Define.DISPLAY_PARTNER_ADD_PROFILE;
        } else if (profileEditMode.equals(INPUT_MODE_UPDATE) && isSelf) {
            return Define.DISPLAY_SELF_PROFILE;
        } else if (profileEditMode.equals(INPUT_MODE_UPDATE) && !isSelf) {
            return Define.DISPLAY_PARTNER_UPDATE_PROFILE;
        }
        // An unknown mode yields 0.
        return 0;
    }

    /** 新規プロフィール作成かどうか */
    private boolean isNew() {
        // Decides whether UpdateProfileThread creates a new profile or updates an existing one.
        return inputMode.equals(INPUT_MODE_CREATE);
    }

    /** プロフィール更新用のプログレス表示 */
    private void showUpdateProgressDialog() {
        // ダイアログの生成と表示
        ProgressDialogFragment.newInstance(
                inputMode.equals(INPUT_MODE_CREATE) ? "プロフィール登録中" : "プロフィール更新中",
                "少々お待ちください。",
                DIALOG_ID_ALART_MESSAGE,
                ProgressDialog.STYLE_SPINNER,
                true
        ).show(getFragmentManager(), DIALOG_TAG_UPDATE_PROFILE_PROGRESS);
    }

    /** プロフィール更新用のプログレスダイアログの終了 */
    private void dismissUpdateProgressDialog() {

        // Returns quietly when the fragment has no manager, such as after it has been removed.
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }

        // Looks up the dialog by the tag used in showUpdateProgressDialog; does nothing if it is
        // gone.
        ProgressDialogFragment fragmentDialog = (ProgressDialogFragment) manager
                .findFragmentByTag(DIALOG_TAG_UPDATE_PROFILE_PROGRESS);
        if (fragmentDialog != null) {
            fragmentDialog.dismiss();
        }
    }

    /**
     * Hides the keyboard for the nickname and for each name field that is shown, the same fields
     * that open it in onFocusChange.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etNickname.getWindowToken(), 0);
        if (configVo.isUseSeiKanji()) {
            inputMethodManager.hideSoftInputFromWindow(etSeiKanji.getWindowToken(), 0);
        }
        if (configVo.isUseMeiKanji()) {
            inputMethodManager.hideSoftInputFromWindow(etMeiKanji.getWindowToken(), 0);
        }
        if (configVo.isUseSeiKana()) {
            inputMethodManager.hideSoftInputFromWindow(etSeiKana.getWindowToken(), 0);
        }
        if (configVo.isUseMeiKana()) {
            inputMethodManager.hideSoftInputFromWindow(etMeiKana.getWindowToken(), 0);
        }

    }

}
