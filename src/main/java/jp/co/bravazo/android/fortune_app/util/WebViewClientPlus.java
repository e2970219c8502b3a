/*
 * Drives page loading in a WebView, with the dialog field as the state its callbacks share. A
 * loading dialog is shown when the first page starts and is dismissed when loading finishes or the
 * main frame fails, with a toast on failure. Both shouldOverrideUrlLoading overloads route
 * navigation the same way. Mailto links go to a mail app, and URLs containing both "native" and
 * "send_inquiry" open a mail composer filled from the query and Utility.infoMailBody. URLs without
 * "native" are loaded into the same WebView.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

import jp.maio.sdk.android.R;

public class WebViewClientPlus extends WebViewClient {

    private static final String TAG = WebViewClientPlus.class.getSimpleName();

    /**
     * Query parameters of the latest inquiry URL, replaced on each one.
     */
    private HashMap<String, String> map;

    private Dialog dialog = null;

    /**
     * Clearing the field after dismissing lets the next first-page load create a fresh dialog.
     */
    private void disimissDialog() {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public WebViewClientPlus() {
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // The loading dialog appears only while the WebView has no back history, i.e. on its first
        // page. A redirect starts that page again and keeps the dialog already showing.
        if (!view.canGoBack() && dialog == null) {
            dialog = new Dialog(view.getContext());
            dialog.setTitle("ページを読み込んでいます。");
            dialog.show();
        }
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        if (dialog != null) {
            disimissDialog();
        }
    }

    /**
     * Older error callback with a code and description; it closes any open dialog and always shows
     * the failure toast.
     */
    @Override
    public void onReceivedError(final WebView view, int errorCode, final String description, final String failingUrl) {
        if (dialog != null) {
            disimissDialog();
        }
        Toast.makeText(view.getContext(), "ページの読み込みに失敗しました。", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
        // A failed image or other sub-resource leaves the page itself loaded.
        if (!request.isForMainFrame()) {
            return;
        }
        if (dialog != null) {
            disimissDialog();
        }
        Toast.makeText(view.getContext(), "ページの読み込みに失敗しました。", Toast.LENGTH_LONG).show();
    }

    /**
     * URLの読み込み時に呼ばれる
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
        // Every path returns true, so the WebView never navigates by itself: ordinary pages are
        // loaded here through loadUrl, and a URL containing "native" but not "send_inquiry" is
        // consumed with no action.
        if (url == null) {
            return true;
        }

        String tag_method = TAG.concat("#shouldOverrideUrlLoading");
        DebugLogger.d(tag_method, "start shouldOverrideUrlLoading");
        DebugLogger.d(tag_method, "url = ".concat(url));

        if (url.startsWith ("mailto:")) {
            // メールアプリを開く
            Uri uri = Uri.parse (url);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webView.getContext().startActivity(i);

            return true;
        }
        else if (url.contains("native")) {

            if (url.contains("send_inquiry")) {
                // Without '?', indexOf gives -1 and the whole URL is parsed as the query; e.g.
                // ...native/send_inquiry?addr=A&app_name=B gives addr→A and app_name→B.
                int index = url.indexOf("?");
                map = Utility.getQueryCustomMap(url.substring (index + 1));
                // With no addr nothing is opened, but the URL is still consumed.
                if (map.get("addr") != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);

                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The message/rfc822 type restricts the chooser to apps that handle email.
                    intent.setType("message/rfc822");

                    // 宛先のメールアドレスをarrayにして設定する
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{map.get("addr")});

                    // 件名の設定
                    String app_name = Utility.decodeUrl(map.get("app_name"), "UTF-8");
                    // When app_name is absent, decodeUrl returns null and the subject uses the
                    // app_name string resource instead.
                    String mailSubString;
                    if (app_name == null) {
                        mailSubString = "【" + webView.getContext().getResources().getString(R.string.app_name) + "】 お問い合わせ";
                    }
                    else {
                        mailSubString = "【" + app_name + "】 お問い合わせ";
                    }

                    intent.putExtra(Intent.EXTRA_SUBJECT, mailSubString);


                    // The body starts with the user agent, version and user ID lines from
                    // infoMailBody, followed by the fixed template.
                    intent.putExtra(Intent.EXTRA_TEXT, Utility.infoMailBody(webView.getContext()));

                    webView.getContext().startActivity(intent);
                }
                return true;
            }
        }
        else {
            webView.loadUrl(url);
        }

        return true;
    }

    /**
     * Same routing as the String overload, with the URL taken from the request; here the
     * send_inquiry mail intent is started without FLAG_ACTIVITY_NEW_TASK.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, WebResourceRequest request) {

        String tag_method = TAG.concat("#shouldOverrideUrlLoading");
        Log.d(tag_method, "start shouldOverrideUrlLoading");

        String url = request.getUrl().toString();

        if (url == null) {
            return true;
        }

        Log.d(tag_method, "url = ".concat(url));

        if (url.startsWith ("mailto:")) {
            // メールアプリを開く
            Uri uri = Uri.parse (url);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webView.getContext().startActivity(i);

            return true;
        }
        else if (url.contains("native")) {

            if (url.contains("send_inquiry")) {
                int index = url.indexOf("?");
                map = Utility.getQueryCustomMap(url.substring (index + 1));
                if (map.get("addr") != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);

                    intent.setType("message/rfc822");

                    // 宛先のメールアドレスをarrayにして設定する
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{map.get("addr")});

                    // 件名の設定
                    String app_name = Utility.decodeUrl(map.get("app_name"), "UTF-8");
                    String mailSubString;
                    if (app_name == null) {
                        mailSubString = "【" + webView.getContext().getResources().getString(R.string.app_name) + "】 お問い合わせ";
                    }
                    else {
                        mailSubString = "【" + app_name + "】 お問い合わせ";
                    }

                    intent.putExtra(Intent.EXTRA_SUBJECT, mailSubString);


                    intent.putExtra(Intent.EXTRA_TEXT, Utility.infoMailBody(webView.getContext()));

                    webView.getContext().startActivity(intent);
                }
                return true;
            }
        }
        else {
            webView.loadUrl(url);
        }

        return true;
    }
}
