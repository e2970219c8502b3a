/*
 * Stand-in for the app's backend (server_host and menu-assets.example): the server's fixed data,
 * read from the class path resource appserver/data.json (stubs/resources/appserver/data.json):
 * menus, books, page texts and the phrase tables fortunes are composed from.
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read-only view of data.json.
 */
final class ServerData {

    /** Resource path of the data file. */
    static final String RESOURCE = "appserver/data.json";

    /** Dates in the data and in fortunes are Japan time. */
    static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");

    private final Map<String, Object> root;

    private ServerData(Map<String, Object> root) {
        this.root = root;
    }

    /** Loads data.json from the class path of this class. */
    static ServerData load() {
        try (InputStream in = ServerData.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " is not on the class path (stubs/resources)");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new ServerData(Json.parseObject(out.toString(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
    }

    /** A top-level text value, or "" when absent. */
    String text(String key) {
        String s = Json.str(root.get(key));
        return s == null ? "" : s;
    }

    /** A top-level object, or an empty one. */
    Map<String, Object> object(String key) {
        Map<String, Object> m = Json.map(root.get(key));
        return m == null ? Json.obj() : m;
    }

    /** The menu version of the data file. */
    int menuVersion() {
        return Json.integer(root.get("menu_version"), 0);
    }

    /** All menus, in file order. */
    List<Map<String, Object>> menus() {
        return maps(root, "menus");
    }

    /** The menu with this code ("_id"), or null. */
    Map<String, Object> menu(String code) {
        if (code == null) {
            return null;
        }
        for (Map<String, Object> m : menus()) {
            if (code.equals(Json.str(m.get("_id")))) {
                return m;
            }
        }
        return null;
    }

    /** All books, in file order. */
    List<Map<String, Object>> books() {
        return maps(root, "books");
    }

    /** The book with this book_name, or null. */
    Map<String, Object> book(String bookName) {
        for (Map<String, Object> b : books()) {
            if (bookName != null && bookName.equals(Json.str(b.get("book_name")))) {
                return b;
            }
        }
        return null;
    }

    /** The entries ({menu_code, publish_date}) of a book. */
    static List<Map<String, Object>> bookEntries(Map<String, Object> book) {
        return maps(book, "menus");
    }

    /** The objects in the list under the key, skipping anything else. */
    private static List<Map<String, Object>> maps(Map<String, Object> from, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> list = Json.list(from.get(key));
        if (list != null) {
            for (Object o : list) {
                Map<String, Object> m = Json.map(o);
                if (m != null) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** True when the menu is in some book. */
    boolean isBookMenu(String menuCode) {
        for (Map<String, Object> b : books()) {
            for (Map<String, Object> e : bookEntries(b)) {
                if (menuCode.equals(Json.str(e.get("menu_code")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The phrase tables. */
    Map<String, Object> phrases() {
        return object("phrases");
    }

    /** Price of a menu; a missing price counts as paid (-1), as the app reads it. */
    static int price(Map<String, Object> menu) {
        return Json.integer(menu.get("price"), -1);
    }

    /** Number of people (1 or 2) of a menu. */
    static int people(Map<String, Object> menu) {
        return Json.integer(menu.get("people"), 1);
    }

    /**
     * The store product id the app buys for a menu (Menu.requestServiceId): purchase_code, with
     * "babylonia_" before it when it holds '_' and its first segment names neither ipba nor
     * babylonia.
     */
    static String serviceId(Map<String, Object> menu) {
        String code = Json.str(menu.get("purchase_code"));
        if (code == null) {
            code = "";
        }
        String[] splits = code.split("_");
        if (splits.length > 1 && !splits[0].contains("ipba") && !splits[0].contains("babylonia")) {
            return "babylonia_" + code;
        }
        return code;
    }

    /**
     * Epoch seconds of "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" in Japan time, or null when the text
     * is empty or not such a date.
     */
    static Long epochSeconds(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            if (text.length() == 10) {
                return LocalDate.parse(text).atStartOfDay(ZONE).toEpochSecond();
            }
            return LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .atZone(ZONE).toEpochSecond();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
