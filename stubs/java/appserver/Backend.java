/*
 * Stand-in for the app's backend (server_host and menu-assets.example): what each path does with
 * its request. Users, profiles, fortunes, receipts, histories, books, push tokens and the pages.
 */
package appserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.bravazo.android.fortune_app.util.Places;

/**
 * Answers every request with HTTP 200; errors are told by "status":"NG" with a message in "e_msg".
 */
final class Backend {

    /** One answer: content type and body (the status code is always 200). */
    static final class Reply {
        final String contentType;
        final byte[] body;

        Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply("application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Fields of a profile, in the order they are stored. */
    private static final String[] PROFILE_FIELDS = {
            "name", "birthday", "birth_time", "birth_place", "sex", "blood_type", "trouble",
            "sei_kanji", "mei_kanji", "sei_kana", "mei_kana"};

    /** Parameters of register_receipt that are not deep-link extras. */
    private static final Set<String> RECEIPT_PARAMS = Set.of("user_id", "user_token", "receipt", "result_id", "is_deep_link");

    private static final Pattern MENU_PATH = Pattern.compile("^/([^/]+)/([^/]+)/menu/(menu_version_android|menus_android)\\.json$");
    private static final Pattern IMAGE_PATH = Pattern.compile("^/images/([A-Za-z0-9_.\\-]+)\\.png$");

    final ServerData data;
    private final FortuneComposer composer;
    private final SecureRandom random = new SecureRandom();

    Backend(ServerData data) {
        this.data = data;
        this.composer = new FortuneComposer(data.phrases());
    }

    /**
     * Handles one request.
     *
     * @param method HTTP method
     * @param path the path without query
     * @param params the decoded parameters of query and body, the first value of each name
     * @param pairs every decoded name/value pair, in order
     */
    Reply handle(String method, String path, Map<String, String> params, List<String[]> pairs) {
        Matcher menu = MENU_PATH.matcher(path);
        if (menu.matches()) {
            return "menu_version_android".equals(menu.group(3)) ? menuVersion() : menus();
        }
        Matcher image = IMAGE_PATH.matcher(path);
        if (image.matches()) {
            return new Reply("image/png", Pages.png(image.group(1)));
        }
        boolean post = "POST".equalsIgnoreCase(method);
        // Requests that read or change the shared state run one at a time.
        synchronized (State.global()) {
            switch (path) {
                case "/user/register.html": return register(params);
                case "/user/update_self_profile.html": return updateProfile(params, true);
                case "/user/update_partner_profile.html": return updateProfile(params, false);
                case "/user/delete_partner_profile.html": return deletePartner(params);
                case "/user/update_device_token.html": return updateDeviceToken(params);
                case "/user/update_click_flag.html": return post ? updateClickFlag(params) : ng("POST required");
                case "/user/track_event.html": return trackEvent(params);
                case "/user/book_status.html": return bookStatus(params);
                case "/user/update_book_menu_read_status.html": return updateBookRead(params);
                case "/fortune/divine.html": return divine(params, "");
                case "/fortune/daily_divine.html": return divine(params, "daily");
                case "/fortune/monthly_divine.html": return divine(params, "monthly");
                case "/fortune/register_receipt.html": return post ? registerReceipt(params, pairs) : ng("POST required");
                case "/fortune/get_histories.html": return histories(params);
                case "/fortune/restore_fortune_result.html": return post ? restore(params) : ng("POST required");
                case "/app/options.html": return options();
                case "/app/version_info.json": return versionInfo();
                case "/push/register.html": return post ? pushRegister(params) : ng("POST required");
                case "/app/page.html": return page(params);
                case "/app/kiyaku.html": return Reply.html(Pages.kiyaku(data, params.get("appv")));
                case "/app/faq.html": return Reply.html(Pages.faq(data));
                case "/app/introduction.html": return Reply.html(Pages.introduction(data));
                default: return ng("unknown path " + path);
            }
        }
    }

    // ---------------------------------------------------------------- replies

    private static Reply ok() {
        return Reply.json(Json.obj("status", "OK"));
    }

    private static Reply ok(Object contents) {
        return Reply.json(Json.obj("status", "OK", "contents", contents));
    }

    static Reply ng(String message) {
        return Reply.json(Json.obj("status", "NG", "e_msg", List.of(message)));
    }

    // ---------------------------------------------------------------- menus and app info

    private Reply menuVersion() {
        return Reply.json(Json.obj("version", (long) AppServer.menuVersion(data)));
    }

    private Reply menus() {
        List<Object> menus = new ArrayList<>(data.menus());
        return Reply.json(Json.obj("info", Json.obj("version", (long) AppServer.menuVersion(data)), "menus", menus));
    }

    private Reply options() {
        return Reply.json(Json.obj("status", "OK", "e_msg", List.of(),
                "contents", List.of(Json.obj("review_request_text", data.text("review_request_text")))));
    }

    private Reply versionInfo() {
        Map<String, Object> r = Json.obj(
                "id", "1",
                "app_name", data.text("app_name"),
                "app_package", data.text("app_package"),
                "device_type", "android",
                "latest_version", AppServer.latestVersion(),
                "m_prefix", "",
                "delivering_flag", "1",
                "delete_flag", "0",
                "created_at", "",
                "updated_at", "",
                "iphone_url_scheme", "",
                "iphone_store_id", "",
                "ga_id", "",
                "discount_apps", "",
                "menulist_updated_at", "");
        return Reply.json(Json.obj("ResultData", r));
    }

    // ---------------------------------------------------------------- users

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private Reply register(Map<String, String> params) {
        String id = hex(12);
        String token = hex(16);
        Map<String, Object> doc = Json.obj(
                "_id", Json.obj("$id", id),
                "token", token,
                "profile", Json.obj("self", Json.obj(), "partners", Json.obj()));
        State.map("users").put(id, doc);
        return ok(Json.copy(doc));
    }

    /** The user document for user_id and user_token, or null. Call while holding the state lock. */
    private static Map<String, Object> auth(Map<String, String> params) {
        String id = params.get("user_id");
        String token = params.get("user_token");
        if (id == null || token == null) {
            return null;
        }
        Map<String, Object> doc = Json.map(State.map("users").get(id));
        if (doc == null || !token.equals(doc.get("token"))) {
            return null;
        }
        return doc;
    }

    private static String userId(Map<String, Object> doc) {
        return Json.str(Json.map(doc.get("_id")).get("$id"));
    }

    private static Map<String, Object> profiles(Map<String, Object> doc) {
        return Json.map(doc.get("profile"));
    }

    private static Map<String, Object> partners(Map<String, Object> doc) {
        Map<String, Object> profile = profiles(doc);
        Map<String, Object> partners = Json.map(profile.get("partners"));
        if (partners == null) {
            partners = Json.obj();
            profile.put("partners", partners);
        }
        return partners;
    }

    /** The profile with this key ("self" or a partner key), or null. */
    private static Map<String, Object> profileByKey(Map<String, Object> doc, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        if ("self".equals(key)) {
            return Json.map(profiles(doc).get("self"));
        }
        return Json.map(partners(doc).get(key));
    }

    /** Checks the profile parameters; null when fine, else the message. */
    private static String checkProfile(Map<String, String> p) {
        String name = p.get("name");
        if (name == null || name.trim().isEmpty()) {
            return "name is required";
        }
        String birthday = p.get("birthday");
        if (birthday == null) {
            return "birthday is required";
        }
        try {
            LocalDate d = LocalDate.parse(birthday, DateTimeFormatter.BASIC_ISO_DATE);
            if (d.isAfter(LocalDate.now(ServerData.ZONE)) || d.getYear() < 1900) {
                return "birthday out of range";
            }
        } catch (DateTimeParseException e) {
            return "birthday must be yyyyMMdd";
        }
        String sex = p.get("sex");
        if (sex != null && !sex.equals("male") && !sex.equals("female")) {
            return "sex must be male or female";
        }
        String time = p.get("birth_time");
        if (time != null && !time.equals("9999")) {
            if (!time.matches("\\d{4}") || Integer.parseInt(time.substring(0, 2)) > 23
                    || Integer.parseInt(time.substring(2)) > 59) {
                return "birth_time must be HHmm or 9999";
            }
        }
        String place = p.get("birth_place");
        if (place != null && !place.equals("99") && !Places.getNumberArrayList().contains(place)) {
            return "birth_place must be a prefecture number of the app's Places or 99";
        }
        if (!inRange(p.get("blood_type"), 0, 5)) {
            return "blood_type must be 0..5";
        }
        if (!inRange(p.get("trouble"), 0, 6)) {
            return "trouble must be 0..6";
        }
        return null;
    }

    private static boolean inRange(String value, int min, int max) {
        if (value == null) {
            return true;
        }
        try {
            int n = Integer.parseInt(value);
            return min <= n && n <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Writes the sent profile fields into the profile (numbers as numbers). */
    private static void putProfileFields(Map<String, Object> profile, Map<String, String> p, boolean self) {
        for (String field : PROFILE_FIELDS) {
            String value = p.get(field);
            if (value == null || ("trouble".equals(field) && !self)) {
                continue;
            }
            if ("blood_type".equals(field) || "trouble".equals(field)) {
                profile.put(field, (long) Integer.parseInt(value));
            } else {
                profile.put(field, value);
            }
        }
    }

    private Reply updateProfile(Map<String, String> params, boolean self) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        String error = checkProfile(params);
        if (error != null) {
            return ng(error);
        }
        boolean isNew = "yes".equals(params.get("is_new"));
        String key = params.get("key");
        if (self) {
            if (key != null && !"self".equals(key)) {
                return ng("key of the self profile must be self");
            }
            Map<String, Object> old = Json.map(profiles(doc).get("self"));
            Map<String, Object> profile = Json.obj("key", "self");
            if (!isNew && old != null) {
                old.remove("key");
                profile.putAll(old);
            }
            putProfileFields(profile, params, true);
            profiles(doc).put("self", profile);
        } else {
            Map<String, Object> partners = partners(doc);
            Map<String, Object> profile;
            if (isNew || key == null || key.isEmpty()) {
                do {
                    key = "p" + hex(6);
                } while (partners.containsKey(key));
                profile = Json.obj("key", key);
            } else {
                profile = Json.map(partners.get(key));
                if (profile == null) {
                    return ng("no partner with key " + key);
                }
                profile.put("key", key);
            }
            putProfileFields(profile, params, false);
            partners.put(key, profile);
        }
        return ok(Json.copy(doc));
    }

    private Reply deletePartner(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        String key = params.get("key");
        if (key == null || partners(doc).remove(key) == null) {
            return ng("no partner with key " + key);
        }
        return ok(Json.copy(doc));
    }

    /** A record of the named parameters that were sent, in this order. */
    private static Map<String, String> record(Map<String, String> params, String... names) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String name : names) {
            if (params.containsKey(name)) {
                r.put(name, params.get(name));
            }
        }
        return r;
    }

    private Reply updateDeviceToken(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        String token = params.get("device_token");
        if (token == null || token.isEmpty()) {
            return ng("device_token is required");
        }
        State.list("deviceTokens").add(record(params, "user_id", "device_token", "env",
                "aws_push_app_arn_select", "api_version"));
        return ok();
    }

    private Reply updateClickFlag(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        String tag = params.get("link_tag");
        if (tag == null || tag.isEmpty()) {
            return ng("link_tag is required");
        }
        State.list("clicks").add(record(params, "user_id", "link_tag"));
        return ok();
    }

    private Reply trackEvent(Map<String, String> params) {
        String id = params.get("user_id");
        if (id == null || !State.map("users").containsKey(id)) {
            return ng("unknown user_id");
        }
        String category = params.get("category");
        if (category == null || category.isEmpty()) {
            return ng("category is required");
        }
        State.list("events").add(record(params, "user_id", "category", "action", "label", "value"));
        return ok();
    }

    /** Clicked link tags of a user. Call while holding the state lock. */
    private static Set<String> clickedTags(String userId) {
        Set<String> tags = new LinkedHashSet<>();
        for (Object o : State.list("clicks")) {
            @SuppressWarnings("unchecked")
            Map<String, String> r = (Map<String, String>) o;
            if (userId.equals(r.get("user_id"))) {
                tags.add(r.get("link_tag"));
            }
        }
        return tags;
    }

    // ---------------------------------------------------------------- books

    @SuppressWarnings("unchecked")
    private static Set<String> bookReads(String userId) {
        Map<String, Object> reads = State.map("bookReads");
        return (Set<String>) reads.computeIfAbsent(userId, k -> new LinkedHashSet<String>());
    }

    private static Long publishSec(Map<String, Object> entry) {
        return ServerData.epochSeconds(Json.str(entry.get("publish_date")));
    }

    private Reply bookStatus(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        List<Map<String, Object>> books;
        String bookName = params.get("book_name");
        if (bookName != null) {
            Map<String, Object> book = data.book(bookName);
            if (book == null) {
                return ng("unknown book_name " + bookName);
            }
            books = List.of(book);
        } else {
            books = data.books();
        }
        Set<String> reads = bookReads(userId(doc));
        long now = now();
        Map<String, Object> contents = Json.obj();
        for (Map<String, Object> book : books) {
            for (Map<String, Object> entry : ServerData.bookEntries(book)) {
                String code = Json.str(entry.get("menu_code"));
                Long sec = publishSec(entry);
                if (code == null || sec == null) {
                    continue;
                }
                contents.put(code, Json.obj(
                        "published", sec <= now,
                        "read", reads.contains(code),
                        "publish_date", Json.obj("sec", sec)));
            }
        }
        return ok(contents);
    }

    private Reply updateBookRead(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        Map<String, Object> book = data.book(params.get("book_name"));
        if (book == null) {
            return ng("unknown book_name " + params.get("book_name"));
        }
        String code = params.get("menu_code");
        for (Map<String, Object> entry : ServerData.bookEntries(book)) {
            if (code != null && code.equals(Json.str(entry.get("menu_code")))) {
                Long sec = publishSec(entry);
                if (sec == null || sec > now()) {
                    return ng("menu " + code + " is not published yet");
                }
                bookReads(userId(doc)).add(code);
                return ok();
            }
        }
        return ng("menu " + code + " is not in book " + params.get("book_name"));
    }

    // ---------------------------------------------------------------- fortunes

    /** The result as the app gets it: without its items while it is not permitted. */
    private static Map<String, Object> view(Map<String, Object> result) {
        @SuppressWarnings("unchecked")
        Map<String, Object> copy = (Map<String, Object>) Json.copy(result);
        if (!Boolean.TRUE.equals(copy.get("has_permission"))) {
            copy.put("result", Json.obj());
        }
        return copy;
    }

    /** A profile as it is kept in a result (a copy). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> snapshot(Map<String, Object> profile) {
        return (Map<String, Object>) Json.copy(profile);
    }

    private Reply divine(Map<String, String> params, String mode) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        Map<String, Object> menu = data.menu(params.get("menu_id"));
        if (menu == null) {
            return ng("unknown menu_id " + params.get("menu_id"));
        }
        long now = now();
        Long release = ServerData.epochSeconds(Json.str(menu.get("release_date")));
        Long close = ServerData.epochSeconds(Json.str(menu.get("close_date")));
        if ((release != null && release > now) || (close != null && close <= now)) {
            return ng("menu " + params.get("menu_id") + " is not open");
        }
        Map<String, Object> i = profileByKey(doc, params.get("i_profile_key"));
        if (i == null || Json.str(i.get("birthday")) == null) {
            return ng("no registered profile for i_profile_key " + params.get("i_profile_key"));
        }
        Map<String, Object> y = null;
        if (ServerData.people(menu) == 2) {
            y = profileByKey(doc, params.get("y_profile_key"));
            if (y == null || Json.str(y.get("birthday")) == null) {
                return ng("a two-person menu needs a registered y_profile_key");
            }
        }
        String id = hex(12);
        Map<String, Object> result = Json.obj(
                "_id", Json.obj("$id", id),
                "menu_id", Json.str(menu.get("_id")),
                "i_profile", snapshot(i));
        if (y != null) {
            result.put("y_profile", snapshot(y));
        }
        result.put("has_permission", ServerData.price(menu) == 0);
        result.put("insert_date", Json.obj("sec", now));
        result.put("update_date", Json.obj("sec", now));
        result.put("result", composer.compose(menu, i, y, mode, LocalDate.now(ServerData.ZONE)));
        State.map("results").put(id, result);
        State.map("resultOwners").put(id, userId(doc));
        return ok(view(result));
    }

    private Reply registerReceipt(Map<String, String> params, List<String[]> pairs) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        String resultId = params.get("result_id");
        Map<String, Object> result = resultId == null ? null : Json.map(State.map("results").get(resultId));
        if (result == null || !userId(doc).equals(State.map("resultOwners").get(resultId))) {
            return ng("unknown result_id " + resultId);
        }
        Map<String, Object> receipt;
        Map<String, Object> purchase;
        try {
            receipt = Json.parseObject(params.get("receipt"));
            purchase = Json.parseObject(Json.str(receipt.get("receipt")));
        } catch (IllegalArgumentException e) {
            return ng("receipt must be {\"signature\",\"receipt\":<purchase JSON>}");
        }
        Map<String, Object> menu = data.menu(Json.str(result.get("menu_id")));
        String productId = Json.str(purchase.get("productId"));
        String token = Json.str(purchase.get("purchaseToken"));
        if (menu == null || ServerData.price(menu) == 0 || productId == null
                || !(productId.equals(ServerData.serviceId(menu)) || productId.equals(Json.str(menu.get("purchase_code"))))) {
            return ng("the receipt is not for the menu of result " + resultId);
        }
        if (token == null || token.isEmpty()) {
            return ng("the receipt has no purchaseToken");
        }
        if (purchase.containsKey("purchaseState") && Json.integer(purchase.get("purchaseState"), -1) != 0) {
            return ng("the purchase is not completed");
        }
        for (Object o : State.list("receipts")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> r = (Map<String, Object>) o;
            if (token.equals(r.get("purchase_token"))) {
                if (resultId.equals(r.get("result_id"))) {
                    return ok();
                }
                return ng("the receipt is already used for another result");
            }
        }
        Map<String, String> extras = new LinkedHashMap<>();
        for (String[] pair : pairs) {
            if (!RECEIPT_PARAMS.contains(pair[0])) {
                extras.putIfAbsent(pair[0], pair[1]);
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_id", userId(doc));
        r.put("result_id", resultId);
        r.put("menu_id", Json.str(result.get("menu_id")));
        r.put("product_id", productId);
        r.put("purchase_token", token);
        r.put("signature", Json.str(receipt.get("signature")));
        r.put("receipt", params.get("receipt"));
        r.put("is_deep_link", params.get("is_deep_link"));
        r.put("extras", extras);
        State.list("receipts").add(r);
        result.put("has_permission", true);
        result.put("update_date", Json.obj("sec", now()));
        return ok();
    }

    /** The user's results, newest first. Call while holding the state lock. */
    private static List<Map<String, Object>> resultsOf(String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> owners = State.map("resultOwners");
        for (Map.Entry<String, Object> e : State.map("results").entrySet()) {
            if (userId.equals(owners.get(e.getKey()))) {
                out.add(Json.map(e.getValue()));
            }
        }
        Collections.reverse(out);
        out.sort((a, b) -> Long.compare(insertSec(b), insertSec(a)));
        return out;
    }

    private static long insertSec(Map<String, Object> result) {
        Map<String, Object> d = Json.map(result.get("insert_date"));
        return d == null ? 0L : Json.integer(d.get("sec"), 0);
    }

    private Reply histories(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        int skip = Math.max(0, Json.integer(params.get("skip"), 0));
        List<Object> contents = new ArrayList<>();
        int n = 0;
        for (Map<String, Object> r : resultsOf(userId(doc))) {
            if (Boolean.TRUE.equals(r.get("has_permission")) && n++ >= skip && contents.size() < 100) {
                contents.add(view(r));
            }
        }
        return ok(contents);
    }

    private Reply restore(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        if (doc == null) {
            return ng("invalid user_id or user_token");
        }
        List<Object> rows;
        try {
            rows = Json.list(Json.parseObject(params.get("fortune_result_json")).get("restore_fortune_results"));
        } catch (IllegalArgumentException e) {
            return ng("fortune_result_json is not JSON");
        }
        if (rows == null) {
            return ng("fortune_result_json has no restore_fortune_results");
        }
        String userId = userId(doc);
        @SuppressWarnings("unchecked")
        Set<String> done = (Set<String>) State.map("restoredRows").computeIfAbsent(userId, k -> new LinkedHashSet<String>());
        int restored = 0;
        int skipped = 0;
        for (Object o : rows) {
            Map<String, Object> row = Json.map(o);
            Map<String, Object> i = row == null ? null : Json.map(row.get("i_profile"));
            String menuId = row == null ? null : Json.str(row.get("menu_id"));
            if (i == null || menuId == null || menuId.isEmpty()) {
                skipped++;
                continue;
            }
            String signature = Json.write(row);
            if (done.contains(signature)) {
                continue;
            }
            Map<String, Object> y = Json.map(row.get("y_profile"));
            Map<String, Object> transit = Json.map(row.get("transit"));
            LocalDateTime when = transitTime(transit);
            long sec = when == null ? now() : when.atZone(ServerData.ZONE).toEpochSecond();
            LocalDate date = when == null ? LocalDate.now(ServerData.ZONE) : when.toLocalDate();
            Map<String, Object> menu = data.menu(menuId);
            if (menu == null) {
                menu = Json.obj("_id", menuId);
            }
            String id = hex(12);
            Map<String, Object> result = Json.obj(
                    "_id", Json.obj("$id", id),
                    "menu_id", menuId,
                    "i_profile", snapshot(i));
            if (y != null) {
                result.put("y_profile", snapshot(y));
            }
            result.put("has_permission", true);
            result.put("insert_date", Json.obj("sec", sec));
            result.put("update_date", Json.obj("sec", now()));
            result.put("result", composer.compose(menu, i, y, "", date));
            if (transit != null) {
                result.put("transit", Json.copy(transit));
            }
            State.map("results").put(id, result);
            State.map("resultOwners").put(id, userId);
            done.add(signature);
            restored++;
        }
        return ok(Json.obj("restored", (long) restored, "skipped", (long) skipped));
    }

    /** The time of a legacy fortune from transit hdate/htime/hsec, or null. */
    private static LocalDateTime transitTime(Map<String, Object> transit) {
        if (transit == null) {
            return null;
        }
        String hdate = Json.str(transit.get("hdate"));
        String htime = Json.str(transit.get("htime"));
        String hsec = Json.str(transit.get("hsec"));
        try {
            return LocalDateTime.parse(hdate + (htime == null ? "0000" : htime) + (hsec == null ? "00" : hsec),
                    DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        } catch (DateTimeParseException | NullPointerException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- push

    private Reply pushRegister(Map<String, String> params) {
        Map<String, String> r = record(params, "old_device_id", "device_type", "app_package", "device_id",
                "status", "access_token", "version", "flag");
        State.list("push").add(r);
        String deviceId = params.get("device_id");
        String status = params.get("status");
        if (deviceId == null || deviceId.isEmpty()) {
            return ng("device_id is required");
        }
        if (!"0".equals(status) && !"1".equals(status)) {
            return ng("status must be 0 or 1");
        }
        Map<String, Object> devices = State.map("pushDevices");
        String old = params.get("old_device_id");
        if ("1".equals(status) && old != null && !old.isEmpty()) {
            devices.remove(old);
        }
        devices.put(deviceId, r);
        return ok();
    }

    // ---------------------------------------------------------------- pages

    private Reply page(Map<String, String> params) {
        Map<String, Object> doc = auth(params);
        String pageCode = params.get("page_code");
        if (pageCode == null || pageCode.isEmpty()) {
            Map<String, Object> latest = null;
            Set<String> clicked = Set.of();
            if (doc != null) {
                for (Map<String, Object> r : resultsOf(userId(doc))) {
                    if (Boolean.TRUE.equals(r.get("has_permission"))) {
                        latest = r;
                        break;
                    }
                }
                clicked = clickedTags(userId(doc));
            }
            return Reply.html(Pages.top(data, doc == null ? null : Json.map(profiles(doc).get("self")), latest, clicked));
        }
        String resultId = params.get("result_id");
        if (doc == null) {
            return Reply.html(Pages.message(data, "表示できません", "ユーザー情報を確認できませんでした。"));
        }
        Map<String, Object> result = resultId == null ? null : Json.map(State.map("results").get(resultId));
        if (result == null || !userId(doc).equals(State.map("resultOwners").get(resultId))) {
            return Reply.html(Pages.message(data, "表示できません", "鑑定結果が見つかりませんでした。"));
        }
        return Reply.html(Pages.result(data, pageCode, view(result)));
    }
}
