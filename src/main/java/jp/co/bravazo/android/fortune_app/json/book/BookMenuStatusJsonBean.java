/*
 * Loads the book reading states from the local file "book.json" into a list of BookMenuStatus and
 * offers sorted views of that list. The constructor parses the file once, and the getters and sort
 * methods then work on that same list object. Both date-sorting methods reorder the stored list
 * itself, and the notice method also removes entries from it, so their effects carry over to later
 * calls. The order-based sort instead takes its list and the menu definitions as arguments.
 */
package jp.co.bravazo.android.fortune_app.json.book;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.util.Utility;

import org.json.JSONObject;

public class BookMenuStatusJsonBean {

    private static final String TAG = BookMenuStatusJsonBean.class.getSimpleName();

    // member variable
    private List<BookMenuStatus> bookMenuStatusList;


    public BookMenuStatusJsonBean(Context context) {
        String TAG_LOG = TAG + "#constructor";

        // When the file yields null or an empty string, nothing is parsed and the list stays null.
        // In that case getBookStatus and the sort methods would be working on null.
        String jsonStr = Utility.loadLocalData(context, "book.json");
        if ((jsonStr != null) && !jsonStr.equals("")) {
            try {
                // The list is created before parsing, so an entry that fails part-way keeps every
                // entry added before it and drops the rest.
                bookMenuStatusList = new ArrayList<BookMenuStatus>();
                JSONObject json = new JSONObject(jsonStr);

                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    // MenuCode
                    String menuCode = iterator.next();
                    JSONObject bookJson = json.getJSONObject(menuCode);
                    BookMenuStatus item = new BookMenuStatus();
                    item.setMenuCode(menuCode);
                    item.setIsPublished(bookJson.getBoolean("published"));
                    item.setIsRead(bookJson.getBoolean("read"));
                    item.setPublishDate(bookJson.getJSONObject("publish_date").getInt("sec"));
                    bookMenuStatusList.add(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG_LOG, "error", e);
            }
        }
    }

    public List<BookMenuStatus> getBookMenuStatusList() {
        return bookMenuStatusList;
    }

    public void setBookMenuStatusList(List<BookMenuStatus> bookMenuStatusList) {
        this.bookMenuStatusList = bookMenuStatusList;
    }

    /**
     * Returns the first entry whose menu code equals the argument, or null if none matches.
     */
    public BookMenuStatus getBookStatus(String menuCode) {

        BookMenuStatus book = null;
        for (int k = 0; k < bookMenuStatusList.size(); k++) {
            if(bookMenuStatusList.get(k).getMenuCode().equals(menuCode)) {
                book = bookMenuStatusList.get(k);
                break;
            }
        }
        return book;
    }

    /**
     * 出版日順にソートしたリストを返す
     */
    public List<BookMenuStatus> getSortedBookList() {
        List<BookMenuStatus> list = new ArrayList<BookMenuStatus>();

        // This is the bean's own list rather than a copy, so the sort below reorders it for every
        // later caller as well.
        List<BookMenuStatus> oldlist = getBookMenuStatusList();

        // 出版日順にソート
        Collections.sort(oldlist, new BookComparator());

        return oldlist;
    }


    /**
     * 未公開のものだけを出版日順にソートして返す
     */
    public List<BookMenuStatus> getSortedNoticeBookList() {
        List<BookMenuStatus> list = new ArrayList<BookMenuStatus>();

        List<BookMenuStatus> oldlist = getBookMenuStatusList();

        // 公開済みのものを除外
        for(int i=0; i<oldlist.size(); i++) {
            if(oldlist.get(i).isPublished()) {
                oldlist.remove(i);
                i--;
            }
        }

        // 出版日順にソート
        Collections.sort(oldlist, new BookComparator());

        return oldlist;
    }

    /**
     * メニューの order の降順に並べたリストを返す
     *
     * @param bookmenus
     * @param menuJsonBean
     * @return
     */
    public List<BookMenuStatus> getSortedOrderBookList(List<BookMenuStatus> bookmenus, MenuJsonBean menuJsonBean) {

        // Takes its input from the arguments rather than from the stored list. It looks up each
        // book's menu by code and keys the map by that menu's order, with largest first.
        List<BookMenuStatus> list = new ArrayList<BookMenuStatus>();
        TreeMap<Integer, BookMenuStatus> tmap = new TreeMap<Integer, BookMenuStatus>(
                new Comparator<Integer>() { // 降順ソート
                    @Override
                    public int compare(Integer e1, Integer e2) {
                        return e1.compareTo(e2) * -1;
                    }
                });

        // TreeMapはkeyの値でソートしてくれる
        for (int i=0; i<bookmenus.size(); i++) {
            // Books whose menus share an order value collide on one key, and the later one
            // replaces the earlier. For example, orders 2, 5 and 2 give a list of the order-5 book
            // followed by only the second order-2 book.
            tmap.put(menuJsonBean.getMenuFromCode(bookmenus.get(i).getMenuCode()).getOrder(), bookmenus.get(i));
        }
        for (Integer order : tmap.keySet()) {
            list.add(tmap.get(order));
        }

        return list;
    }


}
