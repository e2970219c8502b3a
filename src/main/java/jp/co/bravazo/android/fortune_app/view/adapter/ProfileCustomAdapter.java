/*
 * Supplies a list of ProfileJsonBean profiles to a list view, one row per profile showing only its
 * nickname. Rows are inflated from profile_row and reused through a ViewHolder kept in each view's
 * tag.
 */
package jp.co.bravazo.android.fortune_app.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;

/**
 * プロフィール一覧表示用アダプタ.<br>
 *
 */
public class ProfileCustomAdapter extends BaseAdapter {

    /** ログ */
    private static final String TAG = ProfileCustomAdapter.class.getSimpleName();
    /** プロフィールリスト */
    private List<ProfileJsonBean> profileList;
    /** インフレータ */
    private LayoutInflater inflater;

    /**
     * コンストラクタ.
     *
     * @param context         コンテキスト
     * @param profileList プロフィールリスト
     */
    public ProfileCustomAdapter(Context context, List<ProfileJsonBean> profileList) {
        this.profileList = profileList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Count and items are read directly from the list passed to the constructor, which is held
        // by reference and not copied.
        return profileList.size();
    }

    @Override
    public Object getItem(int position) {
        return profileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // A view is reused only when its tag is this adapter's ViewHolder; any other view is
        // replaced by a freshly inflated row.
        if(view == null || !(view.getTag() instanceof ViewHolder)) {
            // 新しくViewHolderを作成
            view = inflater.inflate(R.layout.profile_row, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // 以前のViewHolderを再利用
            holder = (ViewHolder) view.getTag();
        }

        final ProfileJsonBean profile = profileList.get(position);

        holder.tvName.setText(profile.getNickname());

        return view;
    }

    /**
     * プロフィール一覧用ViewHolderクラス.<br>
     */
    static class ViewHolder {

        /** プロフィール名 */
        TextView tvName;

        public ViewHolder(View view) {
            // The name view is found by its tag "name" rather than by id, so profile_row must set
            // that tag on the TextView, or tvName is null when getView sets the text.
            tvName = (TextView) view.findViewWithTag("name");
        }
    }
}
