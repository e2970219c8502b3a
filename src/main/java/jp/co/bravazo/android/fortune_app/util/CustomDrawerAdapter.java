/*
 * Renders an array of drawer items as rows that show either a section heading or an icon-and-title
 * entry. Both kinds reuse one inflated layout. Each row contains both sub-layouts, and getView
 * shows one and hides the other depending on which title the item carries.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.bravazo.android.babylonia.R;

/**
 * カスタムのドロワーアダプタ。
 */
public class CustomDrawerAdapter extends ArrayAdapter<CustomDrawerItem> {

    public CustomDrawerAdapter(Context context, CustomDrawerItem[] items) {

        // The resource id 0 is never used for inflation, because getView inflates its own layout.
        super(context, 0, items);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled views skip inflation, so each branch below sets both visibilities again.
        if (null == convertView) {

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(R.layout.layout_custom_drawer, null);

        }

        // セクション題名のレイアウト
        RelativeLayout sectionLabel = (RelativeLayout)convertView.findViewById(R.id.section_label);

        // セクション内項目のレイアウト
        RelativeLayout sectionItem = (RelativeLayout)convertView.findViewById(R.id.section_item);

        // パラメータを取得
        CustomDrawerItem drawerItem = super.getItem(position);

        // セクション題名があればセクションとして表示
        if (!StringUtility.isNullOrEmpty(drawerItem.mSectionTitle)) {

            // A section title takes priority, so an item that has both titles is shown only as a
            // heading.
            sectionLabel.setVisibility(View.VISIBLE);
            sectionItem.setVisibility(View.GONE);

            TextView sectionTitle = convertView.findViewById(R.id.section_title);
            sectionTitle.setText(drawerItem.mSectionTitle);

        } else if (!StringUtility.isNullOrEmpty(drawerItem.mTitle)) {

            // 項目として表示
            sectionLabel.setVisibility(View.GONE);
            sectionItem.setVisibility(View.VISIBLE);

            // アイコン変更
            ImageView itemIcon = convertView.findViewById(R.id.item_icon);
            itemIcon.setImageResource(drawerItem.mIconRes);

            TextView itemTitle = convertView.findViewById(R.id.item_title);
            itemTitle.setText(drawerItem.mTitle);

        }

        // When both titles are null or empty, neither branch runs, and a recycled view keeps
        // whatever it last showed.
        return convertView;

    }

}
