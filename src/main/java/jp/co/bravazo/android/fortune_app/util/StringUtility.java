/*
 * Static helpers that turn values into text. They join arguments while skipping nulls, test for
 * null or empty strings, build multi-line debug dumps of a billing Inventory, an Intent and a
 * FragmentManager, and split a query string into a map. No method keeps state, so they can be
 * called in any order. The two append overloads are also what UserUtility uses to build request
 * URLs and error messages.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

import jp.co.bravazo.android.fortune_app.billing.Inventory;

/**
 * 文字列のユーティリティを提供する。
 */
public class StringUtility {
    private static final String TAG = StringUtility.class.getSimpleName();

    /**
     * Private so the class is used only through its static methods.
     */
    private StringUtility() {

    }

    /**
     * nullか空白かを判定する
     *
     * @param str
     * @return nullか空白の場合はtrue, それ以外はfalse
     */
    public static boolean isNullOrEmpty(String str) {
        // Only null and the zero-length string count as empty; a string of spaces such as " "
        // returns false.
        return (str == null || str.length() == 0);
    }

    /**
     * StringBuilderインスタンスに引数を連結する。
     * この際、nullの引数はスキップする。
     *
     * @param stringBuilder
     * @param array         追加する文字列
     */
    public static void append(StringBuilder stringBuilder, Object... array) {
        // Each non-null element is added through StringBuilder.append(Object), that is, its
        // toString(); null elements are dropped rather than written as "null". The varargs array
        // itself must be non-null, and the caller's builder is modified in place.
        for (Object string : array) {
            if (null != string) {
                stringBuilder.append(string);
            }
        }
    }

    /**
     * 引数を連結した文字列を取得する。単純にStringBuilderを利用するのと同一だが、引数がnullの場合は無視する。
     * @param array 追加する文字列
     * @return 結合した文字列
     */
    public static String append(Object... array) {
        StringBuilder sb = new StringBuilder();

        for (Object string : array) {
            if (null != string) {
                sb.append(string);
            }
        }

        return sb.toString();
    }

    /**
     * インベントリーをStringに変換する
     *
     * @return
     */
    public static String inventoryToString(Inventory inventory) {
        // A null inventory gives a fixed marker string instead of throwing, so the result can go
        // straight into a log.
        if(inventory == null){
            return "inventory is null";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Purchase = ");
        // Relies on each map's own toString(), so both getters must return non-null maps.
        builder.append(inventory.getPurchaseMap().toString());
        builder.append("\nSkuDetails = ");
        builder.append(inventory.getSkuMap().toString());
        return builder.toString();
    }

    /**
     * Intentを全部Log用の文字列に変換する
     *
     * @param intent
     * @return
     */
    public static String intentToString(Intent intent) {
        // As with inventoryToString, null gives a fixed marker string rather than an exception.
        if(intent == null){
            return "intent is null";
        }

        try {

            StringBuilder sb = new StringBuilder();
            sb.append("action: ");
            sb.append(intent.getAction());
            sb.append(" data: ");
            sb.append(intent.getDataString());
            sb.append(" extras: ");
            sb.append("component  = ");
            sb.append(intent.getComponent());
            sb.append("\n");

            // getExtras() is called again for every key, and each extra becomes one "key=value"
            // line using the value's toString().
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    sb.append(key).append("=").append(intent.getExtras().get(key));
                    sb.append(" \n");
                }
            } else {
                sb.append("Extras is null");
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading the Intent is printed and turned into an empty string,
            // so callers never receive null from this method.
            return "";
        }
    }

    /**
     * FragmentManagerの中身をStringに変換する
     *
     * @param fragmentManager
     * @return
     */
    public static String fragmentManagerToString(FragmentManager fragmentManager) {

        // fragmentManager must be non-null, because getBackStackEntryCount is called on it with no
        // null check.
        StringBuilder sb = new StringBuilder();
        sb.append("FragmentManager = ");
        sb.append("\n");
        int backstackEntryCount = fragmentManager.getBackStackEntryCount();
        sb.append("BackStackEntryCount = ").append(backstackEntryCount);
        sb.append("\n");

        sb.append("BackStackEntrys[");
        sb.append("\n");
        // Entries run from index 0 up to count minus 1 in FragmentManager order; with a count of 0
        // only the empty brackets are written.
        for (int i = 0; i < backstackEntryCount; i++) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
            sb.append("index ").append(i);
            sb.append(" = {");
            sb.append("id = ").append(backStackEntry.getId());
            sb.append(", name = ");
            sb.append(backStackEntry.getName());
            sb.append("}");

            sb.append("\n");
        }
        sb.append("]");
        sb.append("\n");

        sb.append("Fragments[");
        sb.append("\n");
        // nonNullCount numbers only the fragments that are printed, so a list [A, null, B] is
        // shown as index 0 = A and index 1 = B.
        int nonNullCount = 0;
        if (fragmentManager.getFragments() != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null) {
                    sb.append("index ").append(nonNullCount);
                    sb.append(" = ").append(fragment.toString());
                    sb.append("\n");
                    nonNullCount++;
                }
            }
        }
        sb.append("]");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * クエリパラメータの文字列を連想配列に変換する。
     *
     * @param queryParameter クエリパラメータ
     * @return 連想配列
     */
    public static HashMap<String, String> convertStringToQueryParameterMap(String queryParameter) {
        // queryParameter must be non-null. "a=1&b=2" gives {a=1, b=2}; a part with nothing after
        // "=", or with no "=", maps to ""; for "a=1=2" only "1" is kept; a repeated key keeps its
        // last value.
        String[] params = queryParameter.split("&");
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        for (String param : params) {
            String[] keyValuePair = param.split("=");
            // An empty part also gets stored. "a=1&&b=2" adds the pair "" -> "", and an empty
            // queryParameter returns {""=""} rather than an empty map.
            paramsMap.put(keyValuePair[0], keyValuePair.length > 1 ? keyValuePair[1] : "");
        }
        return paramsMap;
    }
}
