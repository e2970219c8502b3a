/*
 * Plain holder for one drawer row: an icon resource, an item title, a section title and an int
 * tag, kept in public fields that the drawer adapter reads directly. A non-empty section title
 * makes the adapter show the row as a heading.
 */
package jp.co.bravazo.android.fortune_app.util;

/**
 * カスタムのドロワーアイテム。
 */

public class CustomDrawerItem {

    public int mIconRes;

    public String mTitle;

    public String mSectionTitle;

    public int mTag;

    public CustomDrawerItem(int icon, String title,
                            String sectionTitle, int tag) {

        mIconRes = icon;
        mTitle = title;
        mSectionTitle = sectionTitle;
        mTag = tag;

    }

    @Override
    public String toString() {
        return "CustomDrawerItem{" +
                "mIconRes=" + mIconRes +
                ", mTitle='" + mTitle + '\'' +
                ", mSectionTitle='" + mSectionTitle + '\'' +
                ", mTag=" + mTag +
                '}';
    }
}
