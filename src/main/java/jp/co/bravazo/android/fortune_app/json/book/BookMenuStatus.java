/*
 * Holds the reading state of one book menu: its menu code, published and read flags, publish time
 * and display order. The publish time is kept both as raw seconds, used for sorting, and as a
 * Date, used for display.
 */
package jp.co.bravazo.android.fortune_app.json.book;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BookMenuStatus {

    private static final String TAG = BookMenuStatus.class.getSimpleName();

    // member variable
    private String menuCode = "";
    private boolean isPublished = false;
    private boolean isRead = false;
    private Date publishDate;
    private int publishDateInt = 0;
    private int order = 0;

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public void setIsPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    /**
     * Keeps the raw seconds and builds a Date whose local fields read as UTC plus 9 hours.
     * Starting from local midnight on 1970-01-01 and adding the seconds removes the device's zone
     * offset. Example: sec = 54000 (15 hours) gives 1970-01-02 00:00, which formats as "01/02".
     */
    public void setPublishDate(int sec) {
        setPublishDateInt(sec);
        Calendar cal = Calendar.getInstance();
        // 絶対時間で補正, UTC
        cal.set(1970, 1 - 1, 1, 0, 0, 0);
        cal.add(Calendar.SECOND, sec);
        cal.add(Calendar.HOUR_OF_DAY, +9); // JPN +9
        this.publishDate = cal.getTime();
    }

    /**
     * MM/dd
     * @return String
     */
    public String getPublishDateStr() {
        // Requires setPublishDate(int) to have run first, because setPublishDateInt alone stores
        // the seconds without building the Date.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        return sdf.format(getPublishDate());
    }

    public int getPublishDateInt() {
        return publishDateInt;
    }

    public void setPublishDateInt(int publishDateInt) {
        this.publishDateInt = publishDateInt;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
