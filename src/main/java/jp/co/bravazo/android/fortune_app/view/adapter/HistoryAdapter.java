/*
 * Supplies past fortune results to a list view, one row per FortuneResult. Each row shows the
 * reading date, the user's nickname and the partner's nickname when there is one, and the menu
 * title on a background chosen by category. The category comes from the Menu in MenuJsonBean when
 * that Menu has one; otherwise it comes from a menu record loaded from the local database through
 * FortuneMenuDao. The four background drawable ids are resolved by name once in the constructor
 * and shared by every row.
 */
package jp.co.bravazo.android.fortune_app.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.MainApplication;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;
import jp.co.bravazo.android.fortune_app.restore.db.FortuneMenu;
import jp.co.bravazo.android.fortune_app.restore.db.FortuneMenuDao;
import jp.co.bravazo.android.fortune_app.util.StringUtility;

/**
 * 占い履歴一覧表示用アダプタ
 * 
 */
public class HistoryAdapter extends BaseAdapter {
    
    private static final String TAG = HistoryAdapter.class.getSimpleName();
    private List<FortuneResult> results;
    private MenuJsonBean menus;
    private UserJsonBean user;
    private LayoutInflater inflater;
    
    /**
     * getIdentifier returns 0 for a name it cannot find; setBackgroundResource(0) then removes the
     * row background.
     */
    private int resource_menu_bg_deai;
    private int resource_menu_bg_aisyo;
    private int resource_menu_bg_sogo;
    private int resource_menu_bg_free;

    public HistoryAdapter(Context context, List<FortuneResult> results, MenuJsonBean menus, UserJsonBean user) {
        
        // Names are resolved in the app's own package, once per adapter instead of once per row.
        String packageName = context.getPackageName();
        
        this.resource_menu_bg_deai   = context.getResources().getIdentifier("menu_bg_deai",   "drawable", packageName);
        this.resource_menu_bg_aisyo  = context.getResources().getIdentifier("menu_bg_aisyo",  "drawable", packageName);
        this.resource_menu_bg_sogo   = context.getResources().getIdentifier("menu_bg_sogo",   "drawable", packageName);
        this.resource_menu_bg_free   = context.getResources().getIdentifier("menu_bg_free",   "drawable", packageName);


        this.results = results;
        this.menus = menus;
        this.user = user;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        
        // Rows are inflated without a parent, so layout parameters on the root of
        // layout_history_item are not resolved against the list.
        if(convertView == null || !(convertView.getTag() instanceof MenuListAdapter.ViewHolder)){
            //新しくViewHolderを作成
            convertView = inflater.inflate(R.layout.layout_history_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            //以前のViewHolderを再利用
            holder = (ViewHolder)convertView.getTag();
        }
        
        FortuneResult fortuneResult = results.get(position);
        
        //鑑定日時
        String fortuneDateStr = StringUtility.append("【鑑定日時】", fortuneResult.getFortuneDateStr());
        holder.historyFortuneDateText.setText(fortuneDateStr);

        //鑑定対象
        String personDataStr = StringUtility.append("【あなた】", fortuneResult.getiProfile().getNickname());
        // getiProfile() above is dereferenced without a check, so every result must carry the
        // user's own profile; the partner part is added only when getyProfile() is non-null.
        if(fortuneResult.getyProfile() != null){
            personDataStr = StringUtility.append(personDataStr , " 【あの人】", fortuneResult.getyProfile().getNickname());
        }
        holder.historyPersonDataText.setText(personDataStr);
        
        //占いメニュー
        Menu menu = menus.getMenuFromCode(fortuneResult.getMenuId());
        
        // menu is dereferenced here, so getMenuFromCode must find the result's menu id. Keywords
        // are tested in the order renai, aisyo, jinsei, so a category containing both renai and
        // aisyo gets the deai background, and a category with none of them gets the free
        // background.
        if(menu.getCategory() != null) {
        	// カテゴリー判定
	        int resourceId = 0;
	        if(menu.getCategory().contains("renai")) {
	        	resourceId = this.resource_menu_bg_deai;
	        }else if(menu.getCategory().contains("aisyo")) {
	        	resourceId = this.resource_menu_bg_aisyo;
	        }else if(menu.getCategory().contains("jinsei")) {
	        	resourceId = this.resource_menu_bg_sogo;
	        }else{
	        	resourceId = this.resource_menu_bg_free;
	        }
	        holder.parentView.setBackgroundResource(resourceId);
        	holder.titleTextView.setText(parseTitle(menu.getTitle()));
        		        
        }else{
        	// A new DAO is created and the menu record is read from the database each time a row
        	// whose Menu has no category is bound.
        	FortuneMenuDao dao = new FortuneMenuDao(MainApplication.getInstance());
        	FortuneMenu menuDb = dao.loadByMenuId(fortuneResult.getMenuId());

        	if(menuDb != null) {
        		// The stored record's getiRequestColumns value is matched against the same
        		// keywords, in the same order, as the Menu category above.
        		String category = menuDb.getiRequestColumns();
        		if(!StringUtility.isNullOrEmpty(category)) {
		        	int resourceId = 0;
		        	if(category.contains("renai")) {
			        	resourceId = this.resource_menu_bg_deai;
			        }else if(category.contains("aisyo")) {
			        	resourceId = this.resource_menu_bg_aisyo;
			        }else if(category.contains("jinsei")) {
			        	resourceId = this.resource_menu_bg_sogo;
			        }else{
			        	resourceId = this.resource_menu_bg_free;
			        }
			        holder.parentView.setBackgroundResource(resourceId);
		        	holder.titleTextView.setText(parseTitle(menuDb.getTitle()));      
        		}
        	}
        }      
        
        return convertView;
    }
    
    /**
     * Replaces the markers using getSelfProfile() directly, so this needs a user whose self
     * profile is set.
     */
    private String parseTitle(String title) {
    	
    	String retTitle = "";
    	// The $%INAME%$ and $%IAGE%$ markers take the own profile's name and age.
    	retTitle = title.replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile().getNickname()));
    	retTitle = retTitle.replaceAll("\\$%IAGE%\\$", Integer.toString(user.getSelfProfile().getAge()));
    	return retTitle;
    }

    /**
     * ヒストリーアダプタ用ViewHolderクラス
     */
    static class ViewHolder {
        
        /** 鑑定日時 */
        TextView historyFortuneDateText;
        /** 鑑定対象情報 */
        TextView historyPersonDataText;
        /** 親のView */
        View parentView;
        /** メニュータイトル */
        TextView titleTextView;

        public ViewHolder(View convertView) {
            
            historyFortuneDateText  = (TextView) convertView.findViewById(R.id.history_fortune_date);
            historyPersonDataText   = (TextView) convertView.findViewById(R.id.history_person_data);
            
            // The title TextView is looked up inside history_menu_title, the same view whose
            // background getView changes by category.
            parentView = convertView.findViewById(R.id.history_menu_title);
            titleTextView = (TextView) parentView.findViewById(R.id.menu_list_row_title);            
        }

    }
}
