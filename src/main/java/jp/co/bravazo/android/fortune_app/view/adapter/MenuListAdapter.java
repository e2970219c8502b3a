/*
 * Supplies a mixed list of strings to a list view. An entry containing "category_" becomes a
 * section label image, and any other entry is a menu code shown as a menu title row. Both kinds
 * share one row layout and ViewHolder, and getView switches between them by toggling the
 * visibility of the label image and the title text. Background and label drawable ids are resolved
 * by name once in the constructor and chosen by the keywords renai, aisyo and jinsei found in the
 * menu category or the label string.
 */
package jp.co.bravazo.android.fortune_app.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.json.menu.MenuJsonBean;

/**
 * 占いメニュー一覧表示用アダプタ
 */
public class MenuListAdapter extends BaseAdapter{
	
    private static final String TAG = MenuListAdapter.class.getSimpleName();
    /**
     * This list alone sets the row order and count; menuList is used only to turn menu codes into
     * Menu objects.
     */
    private List<String> menuListStr;
    private MenuJsonBean menuList;
    private UserJsonBean user;
    private LayoutInflater inflater;
    
    private int resource_menu_bg_deai;
    private int resource_menu_bg_aisyo;
    private int resource_menu_bg_sogo;
    private int resource_menu_bg_free;
    
    /**
     * Label images exist for three categories only; there is none for the free category.
     */
    private int resource_category_txt_deai;
    private int resource_category_txt_aisyo;
    private int resource_category_txt_sogo;
    

    public MenuListAdapter(Context context, List<String> menuListStr, MenuJsonBean menuList, UserJsonBean user) {
    	
        this.menuListStr = menuListStr;
        this.menuList = menuList;
        this.user = user;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        String packageName = context.getPackageName();
        
        this.resource_menu_bg_deai   = context.getResources().getIdentifier("menu_bg_deai",   "drawable", packageName);
        this.resource_menu_bg_aisyo  = context.getResources().getIdentifier("menu_bg_aisyo",  "drawable", packageName);
        this.resource_menu_bg_sogo   = context.getResources().getIdentifier("menu_bg_sogo",   "drawable", packageName);
        this.resource_menu_bg_free   = context.getResources().getIdentifier("menu_bg_free",   "drawable", packageName);

        this.resource_category_txt_deai   = context.getResources().getIdentifier("category_txt_deai",   "drawable", packageName);
        this.resource_category_txt_aisyo  = context.getResources().getIdentifier("category_txt_aisyo",  "drawable", packageName);
        this.resource_category_txt_sogo   = context.getResources().getIdentifier("category_txt_sogo",   "drawable", packageName);

    }

    @Override
    public int getCount() {
        return menuListStr.size();
    }

    @Override
    public Object getItem(int position) {
        return menuListStr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    
    
    /**
     * 「category_」を含む行はカテゴリーラベル、それ以外はメニュー行として表示する.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
    	ViewHolder holder = null;
    	
        // A view is reused only when its tag is this adapter's ViewHolder; any other view is
        // replaced by a freshly inflated row.
        if(convertView == null || !(convertView.getTag() instanceof ViewHolder)){
    		convertView = inflater.inflate(R.layout.menu_list_row, null);
        	holder = new ViewHolder(convertView);
        	convertView.setTag(holder);
    		
    	}else {
        	holder = (ViewHolder) convertView.getTag();
    	}	
        
    	// Rows are reused across both kinds, so each branch below sets the visibility of both the
    	// title and the label image.
    	holder.titleTextView.setVisibility(View.GONE);

		// An entry containing category_ anywhere, not only as a prefix, is treated as a label.
		if(!(menuListStr.get(position).contains("category_"))) {
    	
	    	// menu is dereferenced below, so every non-label entry must be a code known to
	    	// menuList.
	    	Menu menu = menuList.getMenuFromCode(menuListStr.get(position));
    		holder.titleTextView.setVisibility(View.VISIBLE);
    		holder.menuLabel.setVisibility(View.GONE);
    		
    		if (menu.getCategory() != null)  {
	    		
	    		// 背景設定
	    		int resourceId = 0;
	    		// Keyword order settles overlaps: renai is tested first, then aisyo, then jinsei,
	    		// and any other category gets the free background.
	    		if(menu.getCategory().contains("renai")) {
	    			resourceId = this.resource_menu_bg_deai;
		        }else if(menu.getCategory().contains("aisyo")) {
		        	resourceId = this.resource_menu_bg_aisyo;
		        }else if(menu.getCategory().contains("jinsei")) {
		        	resourceId = this.resource_menu_bg_sogo;
		        }else{
	        		resourceId = this.resource_menu_bg_free;
		        }
	    		
	        	holder.mainLayout.setBackgroundResource(resourceId);
    		}
	        
	        // メニュー名をセット
        	if (user.hasSelfProfile()) {
                // Name and age markers are filled from the self profile, in the same way as in the
                // other list adapters.
                String title = menu.getTitle().replaceAll("\\$%INAME%\\$", Matcher.quoteReplacement(user.getSelfProfile().getNickname()));
                title = title.replaceAll("\\$%IAGE%\\$", Integer.toString(user.getSelfProfile().getAge()));
                holder.titleTextView.setText(title);
            }
	        
		}else {

			holder.menuLabel.setVisibility(View.VISIBLE);
			holder.titleTextView.setVisibility(View.GONE);
			

			int resourceId = 0;
			
		    // A label matching none of the keywords leaves resourceId at 0, and
		    // setImageResource(0) then shows no image.
		    if(menuListStr.get(position).contains("renai")) {
	        	resourceId = this.resource_category_txt_deai;
	        }else if(menuListStr.get(position).contains("aisyo")) {
	        	resourceId = this.resource_category_txt_aisyo;
	        }else if(menuListStr.get(position).contains("jinsei")) {
	        	resourceId = this.resource_category_txt_sogo;
	        }
		    
			holder.menuLabel.setImageResource(resourceId);
			// Passing 0 removes the row background, so a label row shows no menu background left
			// over from a reused row.
			holder.mainLayout.setBackgroundResource(0);
		}
        
        return convertView;
    }
    
    /**
     * メニューリスト用ViewHolderクラス
     */
    static class ViewHolder {
    	
    	/** 画像格納 */
    	ImageView menuLabel;
        /** 親のレイアウト */
        RelativeLayout mainLayout;
        /** タイトル */
        TextView titleTextView;
        
        /**
         * All three views come from the same menu_list_row layout, whichever kind of row is shown.
         */
        public ViewHolder(View convertView) {
            
        	mainLayout = (RelativeLayout) convertView.findViewById(R.id.menu_list_row_layout);
        	menuLabel = (ImageView) convertView.findViewById(R.id.menu_list_label);
        	titleTextView = (TextView) convertView.findViewById(R.id.menu_list_row_title);
        	
        }
    }
}
