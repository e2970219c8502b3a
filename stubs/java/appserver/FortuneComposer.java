/*
 * Stand-in for the app's backend (server_host and menu-assets.example): composes the items of a
 * fortune result from a menu's fortune_items and the people's profile data.
 */
package appserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Each item's text is computed from the profiles: the birth number (digit sum of the birthday,
 * reduced to 1..9), the zodiac sign, sex, blood type, trouble and name, mixed with the menu code and
 * item id (so that menus differ) and, for daily and monthly fortunes, the date.
 */
final class FortuneComposer {

    /** First day of the sign that starts in each month (January: Aquarius from the 20th, ...). */
    private static final int[] SIGN_START_DAY = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private final Map<String, Object> phrases;

    FortuneComposer(Map<String, Object> phrases) {
        this.phrases = phrases;
    }

    /**
     * The "result" object of a fortune: item1..itemN in the menu's item order.
     *
     * @param menu the menu
     * @param i the first person's profile
     * @param y the partner's profile, or null
     * @param mode "" (standard), "daily" or "monthly"
     * @param date the day the fortune is for (today, or the day of a restored fortune)
     */
    Map<String, Object> compose(Map<String, Object> menu, Map<String, Object> i, Map<String, Object> y,
                                String mode, LocalDate date) {
        List<Map<String, Object>> items = new ArrayList<>();
        List<Object> list = Json.list(menu.get("fortune_items"));
        if (list != null) {
            for (Object o : list) {
                Map<String, Object> m = Json.map(o);
                if (m != null) {
                    items.add(m);
                }
            }
        }
        if (items.isEmpty()) {
            items.add(Json.obj("id", 1L, "order", 1L, "title", "鑑定結果", "kind", "nature"));
        }
        items.sort(Comparator.comparingInt(m -> Json.integer(m.get("order"), 0)));

        String menuCode = Json.str(menu.get("_id"));
        String modeKey = "daily".equals(mode) ? date.toString()
                : "monthly".equals(mode) ? date.toString().substring(0, 7) : "";
        Map<String, Object> result = Json.obj();
        int n = 1;
        for (Map<String, Object> item : items) {
            int seed = Math.floorMod((menuCode + "#" + Json.str(item.get("id")) + "#" + modeKey).hashCode(), 9);
            String title = Json.str(item.get("title"));
            Map<String, Object> out = Json.obj("title", title == null ? "" : title);
            out.put("text", text(Json.str(item.get("kind")), out, i, y, seed, date));
            out.put("index", (long) Json.integer(item.get("order"), n));
            result.put("item" + n, out);
            n++;
        }
        return result;
    }

    private String text(String kind, Map<String, Object> out, Map<String, Object> i, Map<String, Object> y,
                        int seed, LocalDate date) {
        int ni = birthNumber(i);
        int key = reduce(ni + seed + 1);
        if (y == null && ("compat".equals(kind) || "partner".equals(kind))) {
            kind = "nature";
        }
        if (kind == null) {
            kind = "nature";
        }
        switch (kind) {
            case "love":
                return number(ni, "love") + "<br>" + blood(i) + "<br>恋のキーナンバーは" + key + "です。";
            case "destiny": {
                int digits = digitSum(Json.str(i.get("birthday")));
                if (y != null) {
                    digits += digitSum(Json.str(y.get("birthday")));
                }
                String yyyy = String.valueOf(date.getYear() + 1 + (ni + seed) % 2);
                String mm = String.valueOf(1 + (digits + seed) % 12);
                String dd = String.valueOf(1 + (digits * 3 + ni) % 28);
                out.put("YYYY", yyyy);
                out.put("MM", mm);
                out.put("DD", dd);
                String who = (y == null) ? name(i) + "さん" : name(i) + "さんと" + name(y) + "さん";
                return who + "に転機が訪れるのは" + yyyy + "年" + mm + "月" + dd + "日頃です。<br>" + number(key, "future");
            }
            case "advice":
                return phrase("troubles", String.valueOf(trouble(i))) + "<br>" + name(i) + "さんのラッキーナンバーは" + key + "です。";
            case "compat": {
                int ny = birthNumber(y);
                int score = 40 + Math.floorMod(ni * 11 + ny * 7 + seed + nameLength(i) + nameLength(y), 61);
                return name(i) + "さん(誕生数" + ni + ")と" + name(y) + "さん(誕生数" + ny + ")の相性は" + score + "点。<br>"
                        + listPhrase("compat", ni + ny + seed);
            }
            case "partner": {
                int ny = birthNumber(y);
                return name(y) + "さんの誕生数は" + ny + "、" + sign(y) + "生まれの" + sexWord(y) + "です。<br>" + number(ny, "love");
            }
            case "daily": {
                int dn = reduce(digitSum(date.toString()) + ni + seed);
                int stars = 1 + (dn + seed) % 5;
                return date.getYear() + "年" + date.getMonthValue() + "月" + date.getDayOfMonth() + "日の" + name(i)
                        + "さんの運勢は" + "★".repeat(stars) + "☆".repeat(5 - stars) + "。<br>" + listPhrase("daily", dn - 1);
            }
            case "lucky": {
                int dn = reduce(digitSum(date.toString()) + ni + seed);
                return date.getMonthValue() + "月" + date.getDayOfMonth() + "日の" + name(i) + "さんのラッキーカラーは"
                        + listPhrase("colors", dn + seed) + "、ラッキーアイテムは" + listPhrase("items", dn * 3 + seed) + "です。";
            }
            case "monthly": {
                int mn = reduce(digitSum(date.toString().substring(0, 7)) + ni + seed);
                return date.getYear() + "年" + date.getMonthValue() + "月の" + name(i) + "さん：<br>" + listPhrase("monthly", mn - 1);
            }
            default:
                return name(i) + "さんの誕生数は" + ni + "、" + sign(i) + "生まれの" + sexWord(i) + "です。<br>"
                        + number(ni, "nature") + "<br>この鑑定のキーナンバーは" + key + "です。";
        }
    }

    /** Digit sum of the birthday reduced to 1..9; without a birthday, of the name's characters. */
    static int birthNumber(Map<String, Object> p) {
        String birthday = Json.str(p.get("birthday"));
        int sum = digitSum(birthday);
        if (sum == 0) {
            sum = nameLength(p) + name(p).chars().sum();
        }
        return reduce(sum);
    }

    private static int reduce(int sum) {
        int r = Math.floorMod(sum, 9);
        return r == 0 ? 9 : r;
    }

    private static int digitSum(String s) {
        int sum = 0;
        if (s != null) {
            for (char c : s.toCharArray()) {
                if (c >= '0' && c <= '9') {
                    sum += c - '0';
                }
            }
        }
        return sum;
    }

    static String name(Map<String, Object> p) {
        String name = Json.str(p.get("name"));
        return (name == null || name.isEmpty()) ? "あなた" : name;
    }

    private static int nameLength(Map<String, Object> p) {
        String name = name(p);
        return name.codePointCount(0, name.length());
    }

    private String sign(Map<String, Object> p) {
        String b = Json.str(p.get("birthday"));
        List<Object> signs = Json.list(phrases.get("signs"));
        if (b == null || b.length() != 8 || signs == null || signs.size() != 12) {
            return "星の巡り";
        }
        try {
            int month = Integer.parseInt(b.substring(4, 6));
            int day = Integer.parseInt(b.substring(6, 8));
            if (month < 1 || month > 12) {
                return "星の巡り";
            }
            int index = day >= SIGN_START_DAY[month - 1] ? month % 12 : (month - 1) % 12;
            return Json.str(signs.get(index));
        } catch (NumberFormatException e) {
            return "星の巡り";
        }
    }

    private String sexWord(Map<String, Object> p) {
        Map<String, Object> sex = Json.map(phrases.get("sex"));
        String word = sex == null ? null : Json.str(sex.get(Json.str(p.get("sex"))));
        return word == null ? "人" : word;
    }

    private String blood(Map<String, Object> p) {
        return phrase("blood", String.valueOf(Json.integer(p.get("blood_type"), 5)));
    }

    private static int trouble(Map<String, Object> p) {
        int t = Json.integer(p.get("trouble"), 0);
        return (t < 0 || t > 6) ? 0 : t;
    }

    private String number(int n, String field) {
        Map<String, Object> numbers = Json.map(phrases.get("numbers"));
        Map<String, Object> entry = numbers == null ? null : Json.map(numbers.get(String.valueOf(n)));
        String s = entry == null ? null : Json.str(entry.get(field));
        return s == null ? "" : s;
    }

    private String phrase(String table, String key) {
        Map<String, Object> m = Json.map(phrases.get(table));
        String s = m == null ? null : Json.str(m.get(key));
        if (s == null && m != null) {
            s = Json.str(m.get("0"));
        }
        return s == null ? "" : s;
    }

    private String listPhrase(String table, int index) {
        List<Object> list = Json.list(phrases.get(table));
        if (list == null || list.isEmpty()) {
            return "";
        }
        return Json.str(list.get(Math.floorMod(index, list.size())));
    }
}
