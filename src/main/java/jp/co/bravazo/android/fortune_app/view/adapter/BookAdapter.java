/*
 * Supplies fortune-book entries to a list view, one row per BookMenuStatus. For each row, getView
 * finds the Menu by its menu code in the MenuJsonBean and picks an icon from the published and
 * read flags. It shows the menu title for published entries, or the title prefixed with the
 * publish date for unpublished ones. Name and age markers in the title are filled from the user's
 * self profile when one exists.
 */
package jp.co.bravazo.android.fortune_app.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.book.BookMenuStatus;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.util.StringUtility;

/**
 * 占い帳一覧表示用アダプタ<br>
 * 
 */
public class BookAdapter extends BaseAdapter {
    /**
     * The list is stored by reference, and count and items are read from it directly, so later
     * changes to it show only after the adapter is notified.
     */
    private List<BookMenuStatus> bookMenuStatusList;
    private MenuJsonBean menuList;
    private UserJsonBean user;
    private LayoutInflater inflater;

    public BookAdapter(Context context, MenuJsonBean menu, UserJsonBean user,
            List<BookMenuStatus> bookMenuStatusList) {
        this.bookMenuStatusList = bookMenuStatusList;
        this.menuList = menu;
        this.user = user;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bookMenuStatusList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookMenuStatusList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookViewHolder holder;

        // Rows are inflated without a parent, so layout parameters on the root of layout_book_item
        // are not resolved against the list.
        if (convertView == null ||
                !(convertView.getTag() instanceof MenuListAdapter.ViewHolder)) {
            //新しくViewHolderを作成
            convertView = inflater.inflate(R.layout.layout_book_item, null);
            holder = new BookViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            //以前のViewHolderを再利用
            holder = (BookViewHolder) convertView.getTag();
        }

        BookMenuStatus bookMenuStatus = bookMenuStatusList.get(position);
        // menu is dereferenced below without a check, so every status's menu code must be present
        // in the menu list.
        Menu menu = menuList.getMenuFromCode(bookMenuStatus.getMenuCode());

        //公開済みかどうかで表示を分ける(公開済みなら既読・未読で場合分けもする).
        if (bookMenuStatus.isPublished()) {
            if (bookMenuStatus.isRead()) {
                //既読
                holder.ivIcon.setImageResource(R.drawable.book_icon_on);
            } else {
                //未読
                holder.ivIcon.setImageResource(R.drawable.all_icon_new);
            }
        } else {
            //未公開
            holder.ivIcon.setImageResource(R.drawable.book_icon_off);
        }

        //公開済みなら占いのタイトル、そうでなければ占い公開日表記にする.
        String title;
        if (bookMenuStatus.isPublished()) { //公開済み
            title = menu.getTitle();
        } else { //未公開
            // An unpublished entry reads 【, the publish date string, 公開】 and then the title with
            // no space in between; a date string that is null or empty depends on
            // StringUtility.append.
            title = StringUtility.append(
                    "【", bookMenuStatus.getPublishDateStr(), "公開】", menu.getTitle());
        }

        //セルフプロフィールがあればニックネームと年齢を置換する.
        if (user.hasSelfProfile()) {
            // replaceAll takes a regex, so the dollar signs are escaped to match the literal
            // "$%INAME%$" marker, and the nickname is quoted as replacement text. Without a self
            // profile the markers stay in the title.
            title = title
                    .replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile()
                            .getNickname()));
            // The age is inserted as plain decimal digits, so it needs no quoting as replacement
            // text.
            title = title
                    .replaceAll("\\$%IAGE%\\$", Integer.toString(user
                            .getSelfProfile().getAge()));
        }

        holder.tvTitle.setText(title);

        return convertView;
    }

    /**
     * 占い帳アダプタ用ViewHolderクラス
     */
    static class BookViewHolder {
        /**
         * The views are looked up once per inflated row and kept in the holder, so rebinding a
         * reused row skips the findViewById calls.
         */
        public BookViewHolder(View convertView) {
            ivIcon = (ImageView) convertView.findViewById(R.id.book_icon);
            tvTitle = (TextView) convertView.findViewById(R.id.book_title);
        }

        /** アイコン */
        ImageView ivIcon;
        /** タイトル */
        TextView tvTitle;
    }
}
