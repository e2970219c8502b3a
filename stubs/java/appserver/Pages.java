/*
 * Stand-in for the app's backend (server_host and menu-assets.example): the HTML pages the app's
 * WebViews load (Top, result, terms, FAQ, introduction) and the images pushes name.
 */
package appserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Links to the app's native functions follow its parsing rules: native://function?key=value&amp;...
 * with every value non-empty and free of '=', '&amp;' and '?' (the app splits the query on them and
 * does not decode, except url of open_safari and app_name of send_inquiry). The '&amp;' between
 * pairs is written raw in href, as the app receives it.
 */
final class Pages {

    private static final String STYLE = "<style>body{font-family:sans-serif;margin:0;padding:12px;color:#333}"
            + "h1{font-size:20px}h2{font-size:16px;border-bottom:1px solid #c9a;margin-top:18px}"
            + "a{color:#a04070}ul{padding-left:18px}li{margin:6px 0}.new{color:#fff;background:#e05;"
            + "font-size:11px;padding:1px 4px;margin-left:4px}.item{margin:12px 0}.date{color:#888}</style>";

    private Pages() {
    }

    // ---------------------------------------------------------------- helpers

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String head(String title) {
        return "<!DOCTYPE html>\n<html lang=\"ja\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
                + "</title>" + STYLE + "</head>\n<body>\n";
    }

    private static String link(String id, String href, String label) {
        return "<a id=\"link-" + id + "\" href=\"" + href + "\">" + esc(label) + "</a>";
    }

    /** Age in full years from yyyyMMdd, or -1. */
    static int age(String birthday) {
        if (birthday == null) {
            return -1;
        }
        try {
            LocalDate b = LocalDate.parse(birthday, DateTimeFormatter.BASIC_ISO_DATE);
            return Period.between(b, LocalDate.now(ServerData.ZONE)).getYears();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    /** A menu title with $%INAME%$ and $%IAGE%$ filled from the profile (or neutral words). */
    static String title(Map<String, Object> menu, Map<String, Object> profile) {
        String title = Json.str(menu.get("title"));
        if (title == null) {
            return "";
        }
        String name = profile == null ? "あなた" : FortuneComposer.name(profile);
        int age = profile == null ? -1 : age(Json.str(profile.get("birthday")));
        return title.replace("$%INAME%$", name).replace("$%IAGE%$", age < 0 ? "--" : String.valueOf(age));
    }

    // ---------------------------------------------------------------- Top

    /**
     * The Top page.
     *
     * @param self the user's self profile, or null for an unknown user
     * @param latest the user's newest viewable result, or null
     * @param clicked link tags the user has clicked (their NEW marks are gone)
     */
    static String top(ServerData data, Map<String, Object> self, Map<String, Object> latest, Set<String> clicked) {
        StringBuilder sb = new StringBuilder(head(data.text("app_name")));
        sb.append("<header><h1>").append(esc(data.text("app_name"))).append("</h1>");
        if (self != null && Json.str(self.get("name")) != null) {
            sb.append("<p id=\"greeting\">ようこそ、").append(esc(Json.str(self.get("name")))).append("さん</p>");
        }
        sb.append("</header>\n");

        Map<String, Object> daily = data.menu(data.text("daily_menu"));
        if (daily != null) {
            sb.append("<section id=\"daily\"><h2>今日の運勢</h2>")
                    .append(link("daily", "native://open_daily_result?menu_code=" + Json.str(daily.get("_id")),
                            title(daily, self)))
                    .append("</section>\n");
        }
        Map<String, Object> free = data.menu(data.text("free_menu"));
        if (free != null) {
            sb.append("<section id=\"free\"><h2>無料占い</h2>")
                    .append(link("free", "native://open_result?menu_code=" + Json.str(free.get("_id")), title(free, self)))
                    .append("</section>\n");
        }
        if (latest != null) {
            Map<String, Object> menu = data.menu(Json.str(latest.get("menu_id")));
            String label = menu == null ? Json.str(latest.get("menu_id")) : title(menu, self);
            sb.append("<section id=\"last\"><h2>前回の鑑定結果</h2>")
                    .append(link("last-result", "native://open_result?menu_code=" + Json.str(latest.get("menu_id"))
                            + "&result_id=" + Json.str(Json.map(latest.get("_id")).get("$id")), label))
                    .append("</section>\n");
        }

        sb.append("<section id=\"menus\"><h2>占いメニュー</h2><ul>\n");
        for (Map<String, Object> menu : data.menus()) {
            String code = Json.str(menu.get("_id"));
            if (data.isBookMenu(code)) {
                continue;
            }
            int price = ServerData.price(menu);
            sb.append("<li>").append(link("menu-" + code, "native://open_menu?menu_code=" + code, title(menu, self)))
                    .append(price == 0 ? " (無料)" : " (" + price + "円)").append("</li>\n");
        }
        sb.append("</ul>").append(link("menu-list", "native://open_menu_list", "すべてのメニューを見る")).append("</section>\n");

        Map<String, Object> pickup = data.menu(data.text("pickup_menu"));
        if (pickup != null) {
            String code = Json.str(pickup.get("_id"));
            sb.append("<section id=\"pickup\"><h2>おすすめ</h2>")
                    .append(link("pickup", "native://open_menu?menu_code=" + code + "&_tec=top&_tea=pickup&_tel=" + code
                            + "&_tev=1", title(pickup, self)))
                    .append("</section>\n");
        }

        sb.append("<section id=\"books\"><h2>あなただけの鑑定書</h2><ul>\n");
        for (Map<String, Object> book : data.books()) {
            String name = Json.str(book.get("book_name"));
            String href = "native://open_book?book_name=" + name
                    + ("1".equals(Json.str(book.get("require_review"))) ? "&require_review=1" : "");
            sb.append("<li>").append(link("book-" + name, href, Json.str(book.get("title")))).append("</li>\n");
        }
        sb.append("</ul>").append(link("book-schedule", "native://open_book_menu_schedule", "配信予定を見る"))
                .append("</section>\n");

        Map<String, Object> news = data.object("news");
        String newsTag = Json.str(news.get("click_tag"));
        if (newsTag != null) {
            sb.append("<section id=\"news\"><h2>お知らせ</h2>")
                    .append(link("news", "native://click_new?click_tag=" + newsTag, Json.str(news.get("title"))));
            if (!clicked.contains(newsTag)) {
                sb.append("<span class=\"new\" id=\"news-new\">NEW</span>");
            }
            sb.append("</section>\n");
        }
        sb.append("<section id=\"other\"><h2>その他</h2><ul>\n<li>")
                .append(link("settings", "native://open_settings?click_tag=" + data.text("settings_click_tag"), "設定"))
                .append("</li>\n<li>")
                .append(link("site", "native://open_safari?url=" + enc(data.text("official_site_url")), "公式サイト"))
                .append("</li>\n<li>")
                .append(link("store", "market://details?id=" + data.text("app_package"), "アプリを評価する"))
                .append("</li>\n</ul></section>\n");
        sb.append("</body></html>\n");
        return sb.toString();
    }

    // ---------------------------------------------------------------- result

    /** The page of one result (the items are shown only when it is viewable). */
    static String result(ServerData data, String pageCode, Map<String, Object> result) {
        String menuId = Json.str(result.get("menu_id"));
        Map<String, Object> menu = data.menu(menuId);
        Map<String, Object> i = Json.map(result.get("i_profile"));
        Map<String, Object> y = Json.map(result.get("y_profile"));
        String title = menu == null ? "鑑定結果" : title(menu, i);
        StringBuilder sb = new StringBuilder(head(title));
        sb.append("<div class=\"page-").append(esc(pageCode)).append("\">\n<h1 id=\"title\">").append(esc(title)).append("</h1>\n");
        sb.append("<p id=\"people\">").append(esc(i == null ? "あなた" : FortuneComposer.name(i))).append("さん");
        if (y != null) {
            sb.append("と").append(esc(FortuneComposer.name(y))).append("さん");
        }
        sb.append("の鑑定結果</p>\n");
        Map<String, Object> insert = Json.map(result.get("insert_date"));
        if (insert != null) {
            String date = Instant.ofEpochSecond(Json.integer(insert.get("sec"), 0)).atZone(ServerData.ZONE)
                    .format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm"));
            sb.append("<p class=\"date\">鑑定日 ").append(date).append("</p>\n");
        }
        if (!Boolean.TRUE.equals(result.get("has_permission"))) {
            sb.append("<p id=\"locked\">この鑑定結果はご購入後にご覧いただけます。</p>\n")
                    .append(link("buy", "native://open_menu?menu_code=" + menuId, "メニューを見る")).append("\n");
        } else {
            Map<String, Object> items = Json.map(result.get("result"));
            int n = items == null ? 0 : items.size();
            for (int k = 1; k <= n; k++) {
                Map<String, Object> item = Json.map(items.get("item" + k));
                if (item == null) {
                    continue;
                }
                sb.append("<div class=\"item\" id=\"item").append(k).append("\"><h2>").append(esc(Json.str(item.get("title"))))
                        .append("</h2><p>").append(esc(Json.str(item.get("text"))).replace("&lt;br&gt;", "<br>")).append("</p>");
                if (item.get("YYYY") != null) {
                    sb.append("<p class=\"destiny\">").append(esc(Json.str(item.get("YYYY")))).append("年")
                            .append(esc(Json.str(item.get("MM")))).append("月").append(esc(Json.str(item.get("DD"))))
                            .append("日頃</p>");
                }
                sb.append("</div>\n");
            }
        }
        sb.append("<ul>\n<li>").append(link("menu-list", "native://open_menu_list", "ほかの占いを見る"))
                .append("</li>\n<li>").append(link("book-schedule", "native://open_book_menu_schedule", "鑑定書の配信予定"))
                .append("</li>\n</ul>\n</div></body></html>\n");
        return sb.toString();
    }

    /** A page with one message (errors of page.html). */
    static String message(ServerData data, String title, String text) {
        return head(title) + "<h1>" + esc(title) + "</h1><p id=\"message\">" + esc(text) + "</p>\n"
                + link("menu-list", "native://open_menu_list", "占いメニューへ") + "\n</body></html>\n";
    }

    // ---------------------------------------------------------------- settings pages

    static String kiyaku(ServerData data, String appv) {
        String app = data.text("app_name");
        return head("利用規約") + "<h1>利用規約</h1>\n"
                + "<p>この規約は「" + esc(app) + "」(以下「本アプリ」)の利用条件を定めるものです。</p>\n"
                + "<h2>第1条 (鑑定結果)</h2><p>鑑定結果は、ご登録のプロフィールから算出した娯楽のための情報です。</p>\n"
                + "<h2>第2条 (有料メニュー)</h2><p>有料メニューの鑑定結果は、ストアでのご購入の確認後に閲覧できます。"
                + "購入済みの鑑定結果は「購入履歴」からいつでもご覧いただけます。</p>\n"
                + "<h2>第3条 (プロフィール)</h2><p>ご登録いただいたプロフィールは鑑定のためにのみ利用します。</p>\n"
                + "<p class=\"date\" id=\"appv\">アプリバージョン: " + esc(appv == null ? "-" : appv) + "</p>\n"
                + "</body></html>\n";
    }

    static String faq(ServerData data) {
        String addr = data.text("inquiry_addr");
        String app = data.text("app_name");
        return head("FAQ・ヘルプ") + "<h1>FAQ・ヘルプ</h1>\n"
                + "<h2>Q. 購入した鑑定結果はどこで見られますか?</h2><p>A. 設定の「購入履歴」からご覧いただけます。</p>\n"
                + "<h2>Q. 機種変更前の購入情報を引き継げますか?</h2><p>A. 設定の「購入履歴の復元」をお試しください。</p>\n"
                + "<h2>Q. プロフィールを変更したい</h2><p>A. 設定の「あなたの情報」「お相手の情報」から変更できます。</p>\n"
                + "<h2>お問い合わせ</h2><ul>\n<li>"
                + link("inquiry", "native://send_inquiry?addr=" + addr + "&app_name=" + enc(app), "アプリからお問い合わせ")
                + "</li>\n<li>" + link("mail", "mailto:" + addr, "メールでお問い合わせ (" + addr + ")") + "</li>\n</ul>\n"
                + "</body></html>\n";
    }

    static String introduction(ServerData data) {
        return head("占術紹介") + "<h1>占術紹介</h1>\n"
                + "<h2>数秘術</h2><p>生年月日の数字を足し合わせ、1から9の誕生数に導きます。誕生数はあなたの本質と恋のかたちを表します。</p>\n"
                + "<h2>西洋占星術</h2><p>誕生日の太陽の位置から星座を求め、あなたの持つ気質を読み解きます。</p>\n"
                + "<h2>血液型と日々の巡り</h2><p>血液型、お悩み、今日や今月の日付の数を誕生数と組み合わせ、"
                + "その時々の運勢と助言をお届けします。</p>\n"
                + "</body></html>\n";
    }

    // ---------------------------------------------------------------- images

    /** A 64x64 PNG of one colour, chosen from the image name. */
    static byte[] png(String name) {
        int h = name.hashCode();
        Color color = Color.getHSBColor(Math.floorMod(h, 360) / 360f, 0.45f, 0.95f);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int x = 0; x < 64; x++) {
            for (int yy = 0; yy < 64; yy++) {
                image.setRGB(x, yy, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
