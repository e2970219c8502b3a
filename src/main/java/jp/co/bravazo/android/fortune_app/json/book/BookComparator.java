/*
 * Orders book entries by ascending publish seconds and breaks ties by descending order value.
 */
package jp.co.bravazo.android.fortune_app.json.book;

import java.util.Comparator;

public class BookComparator implements Comparator<BookMenuStatus> {
    @Override
    public int compare(BookMenuStatus b1, BookMenuStatus b2) {
        // Example: publish seconds of 100 and 200 give -100, so the earlier book sorts first.
        int diff = b1.getPublishDateInt() - b2.getPublishDateInt();
        if (diff != 0) {
            return diff;
        }
        // compare order (sortKey)
        int diffOrder = b2.getOrder() - b1.getOrder();
        if (diffOrder != 0) {
            return diffOrder;
        }
        return 0;
    }

}
