/*
 * Drives the profile form's checks in the running app and through ProfileInputLogic directly. The
 * first test starts from an empty form and fixes one field at a time; after each step it presses
 * OK, reads the error dialog and closes it, so every message shows which check the form reaches
 * next. It then asserts that the form is still shown and that no profile update reached AppServer.
 * The second test calls the name validators with the app's own resources and turns each result
 * into text with createValidateMessage. The form steps reuse ProfileJobsTest's static helpers.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import static jp.co.bravazo.android.fortune_app.fragment.ProfileJobsTest.click;
import static jp.co.bravazo.android.fortune_app.fragment.ProfileJobsTest.pick;
import static jp.co.bravazo.android.fortune_app.fragment.ProfileJobsTest.pickDate;
import static jp.co.bravazo.android.fortune_app.fragment.ProfileJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.model.fragment.ProfileInputLogic;

/**
 * The profile form's checks: each wrong or missing input shows its own message and nothing goes to
 * the server; the name rules (their rows are off in this build's resources) give messages with
 * their own field's limits.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileInputChecksTest {

    @Test
    public void eachWrongInputShowsItsOwnMessageAndNothingIsSent() {
        MainActivity main = AppHost.start(AppHost.launcherIntent());
        View form = ProfileJobsTest.openOwnForm(main);
        // Baseline count of update requests, so the final check counts only what this test's taps
        // sent.
        int sent = AppServer.requests("/user/update_self_profile.html").size();

        // The form is empty here, so nickname is the first check it fails; each later step fixes
        // only the field that was just reported.
        assertEquals("あなたのニックネームを入力してください。", pressOk(main));
        // Eleven characters, one over the limit of 10 that the message states.
        type(form, R.id.nickname, "あいうえおかきくけこさ");
        assertEquals("10文字以内でニックネームを入力してください。", pressOk(main));
        type(form, R.id.nickname, "たろう!");
        assertEquals("あなたのニックネームに使用できない文字が含まれています。ひらがな・カタカナ・英数字で入力してください。", pressOk(main));
        type(form, R.id.nickname, "ーたろう");
        // A leading "ー" is rejected with the same message as "!".
        assertEquals("あなたのニックネームに使用できない文字が含まれています。ひらがな・カタカナ・英数字で入力してください。", pressOk(main));
        type(form, R.id.nickname, "たろう");
        assertEquals("あなたの生年月日を選択してください。", pressOk(main));

        pickDate(form, 1900, 12, 31);
        // Date bounds are reported as soon as the picker closes, so the message is read with
        // dismissMessage and no OK tap.
        assertEquals("生年月日が小さすぎます。1901年1月1日以降に設定してください。", dismissMessage());
        // Tomorrow is taken from the current clock so the date is always in the future; only the
        // start of the message is compared.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar months count from 0, and pickDate takes months from 1, so one is added here.
        pickDate(form, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        assertTrue(dismissMessage().startsWith("生年月日が大きすぎます。"));
        // Both out-of-range picks left the birthday unset, so OK still reports it as missing.
        assertEquals("あなたの生年月日を選択してください。", pressOk(main));

        pickDate(form, 1990, 1, 5);
        assertEquals("あなたの出生時刻を選択してください。わからない場合は「時刻不明」を押してください。", pressOk(main));
        // "Time unknown" and "unknown/overseas" settle these two checks without opening their
        // pickers.
        click(form.findViewById(R.id.time_unknown));
        assertEquals("あなたの出生地を選択してください。わからない場合は「不明・海外」を押してください。", pressOk(main));
        click(form.findViewById(R.id.place_other));
        assertEquals("あなたの性別を選択してください。", pressOk(main));
        click(form.findViewById(R.id.man));
        assertEquals("あなたの血液型を選択してください。", pressOk(main));
        pick(form, R.id.blood_type, "A型");
        // The trouble field is still empty, so the form never submits.
        assertEquals("今の悩みを選択してください。", pressOk(main));

        assertTrue(AppHost.shown(main) instanceof ProfileInputFragment);
        assertEquals(sent, AppServer.requests("/user/update_self_profile.html").size());
    }

    @Test
    public void nameRulesShowTheirOwnFieldsLimits() {
        // Real application resources, so the messages come from this build's strings.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        ProfileInputLogic logic = new ProfileInputLogic();
        // Thirteen characters: over both kana limits asserted below (12 and 10).
        String tooLong = "あいうえおかきくけこさしす";

        // Seven characters against a limit of 6; passing true gives the own-profile wording and
        // false the partner's, as the 188 and 190 cases show.
        assertEquals("6文字以内で姓（漢字）を入力してください。",
                logic.createValidateMessage(res, logic.validateLastNameKanji(res, "山田山田山田山", true), true));
        assertEquals("お相手の名（漢字）に使用できない文字が含まれています。",
                logic.createValidateMessage(res, logic.validateFirstNameKanji(res, "taro", false), false));
        assertEquals("あなたのせい（ふりがな）を入力してください。",
                logic.createValidateMessage(res, logic.validateLastNameKana(res, "", true), true));
        assertEquals("12文字以内でせい（ふりがな）を入力してください。",
                logic.createValidateMessage(res, logic.validateLastNameKana(res, tooLong, false), false));
        assertEquals("あなたのめい（ふりがな）はひらがなで入力してください。",
                logic.createValidateMessage(res, logic.validateFirstNameKana(res, "タロウ", true), true));
        // The first-name kana rule gives the same limits for both values of self: at most 10
        // characters and at least 2.
        for (boolean self : new boolean[] {true, false}) {
            assertEquals("10文字以内でめい（ふりがな）を入力してください。",
                    logic.createValidateMessage(res, logic.validateFirstNameKana(res, tooLong, self), self));
            assertEquals("2文字以上でめい（ふりがな）を入力してください。",
                    logic.createValidateMessage(res, logic.validateFirstNameKana(res, "あ", self), self));
        }
    }

    /** Taps OK; returns the error dialog's message after closing it. */
    private static String pressOk(MainActivity main) {
        ProfileJobsTest.tapOk(main);
        return dismissMessage();
    }

    private static String dismissMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is an earlier, already closed one if this step raised none; the
        // isShowing check makes such a step fail here instead of returning a stale message.
        assertTrue("no message shown", dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the app finish handling the close before the next step.
        AppHost.idle();
        return message;
    }
}
