/*
 * Models one row of the fortune-menu SQLite table and lets it be passed between Android components
 * as a Parcelable. The column-name constants are shared by getCreateTable, which builds the
 * table's DDL, and by FortuneMenuDao, which maps rows to and from these fields. Parceling writes
 * and reads the fields in one fixed sequence, so the private Parcel constructor and writeToParcel
 * must change together. The predicates isDaily and isRequestYou and the static requestServiceId
 * helper interpret stored values for callers.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import jp.co.bravazo.android.babylonia.R;

public class FortuneMenu implements Parcelable {
	/**
	 * Column names are used in the CREATE TABLE text and in every DAO query and ContentValues key,
	 * so renaming one changes the schema and all mappings at once.
	 */
	public static final String TBL_NAME = "FortuneMenu";
	public static final String COL_ID = "id";
	public static final String COL_MENU_ID = "menu_id";
	public static final String COL_IN_APP_SERVICE_ID = "in_app_service_id";
	public static final String COL_PRICE = "price";
	public static final String COL_KIND = "kind";
	public static final String COL_CATEGORY = "category";
	public static final String COL_FLG_REQUEST_YOU = "flg_request_you";
	public static final String COL_I_REQUEST_COLUMNS = "i_request_columns";
	public static final String COL_YOU_REQUEST_COLUMNS = "you_request_columns";
	public static final String COL_TITLE = "title";
	public static final String COL_TITLE_IMAGE = "title_image";
	public static final String COL_INTRODUCTION = "introduction";
	public static final String COL_ITEM = "item";
	public static final String COL_VERSION = "version";
	public static final String COL_INSERT_DATE = "insert_date";
	public static final String COL_UPDATE_DATE = "update_date";
	public static final String COL_START_MENU_DATE = "start_menu_date";
	public static final String COL_END_MENU_DATE = "end_menu_date";
	public static final String COL_DISPLAY_PRIORITY = "display_priority";
	public static final String COL_FLG_DEL = "flg_del";
	
    /**
     * Values stored in the kind column; isDaily compares against KIND_FORTUNE_DAY, and listByKind
     * filters on whichever value it is given.
     */
    public static final int KIND_FORTUNE_MONTH = 1;
    public static final int KIND_FORTUNE_DAY = 2;
    public static final int KIND_FORTUNE_YEAR = 4;
	
	/**
	 * Values for flg_del; the DAO's date-based listings keep only rows equal to NOT_DELETE_MENU.
	 */
	public static final int DELETE_MENU = 1;
	public static final int NOT_DELETE_MENU = 0;
	
	/**
	 * A menu with this price counts as free: listFree selects rows whose price equals 0 and
	 * listPay selects rows whose price is above 0.
	 */
	public static final int PRICE_FREE = 0;
	
	/**
	 * Fields are boxed and start as null, so a fresh instance can be told apart from a stored one.
	 * FortuneMenuDao.save inserts when id is null and updates otherwise.
	 */
	private Long id				= null;
	private String menuId		= null;
	private String inAppServiceId		= null;
	private Integer price				= null;
	private Integer kind			= null;
	private String category		= null;
	private Integer flgRequestYou		= null;
	private String iRequestColumns		= null;
	private String youRequestColumns	= null;
	private String title		= null;
	private String titleImage	= null;
	private String introduction		= null;
	private String item		= null;
	private String version		= null;
	private String insertDate	= null;
	private String updateDate	= null;
	private String startMenuDate	= null;
	private String endMenuDate	= null;
	private Long displayPriority	= null;
	private Integer flgDel	= null;
	
	/**
	 * Values for flg_request_you that isRequestYou tests against.
	 */
	public static final int REQUEST_YOU = 1;
	public static final int NOT_REQUEST_YOU = 0;
	
	/**
	 * Leaves every field null; callers fill it through setters before passing it to save.
	 */
	public FortuneMenu(){
	}
	/**
	 * Reads values in exactly the order writeToParcel writes them. Reordering either side shifts
	 * every later value into the wrong field.
	 */
	private FortuneMenu(Parcel in){
		id					= in.readLong();
		menuId				= in.readString();
		inAppServiceId		= in.readString();
		price				= in.readInt();
		kind				= in.readInt();
		category			= in.readString();
		flgRequestYou		= in.readInt();
		iRequestColumns		= in.readString();
		youRequestColumns	= in.readString();
		title				= in.readString();
		titleImage			= in.readString();
		introduction		= in.readString();
		item				= in.readString();
		version				= in.readString();
		insertDate			= in.readString();
		updateDate			= in.readString();
		startMenuDate		= in.readString();
		endMenuDate			= in.readString();
		displayPriority		= in.readLong();
	}
	
	@Override
	public int describeContents(){
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// writeLong and writeInt take primitives, so each boxed numeric field (id, price, kind,
		// flgRequestYou, displayPriority) is unboxed here. Each must be non-null or a
		// NullPointerException is thrown; menus built by FortuneMenuDao.getFortuneMenu always have
		// them set.
		dest.writeLong(id);
		dest.writeString(menuId);
		dest.writeString(inAppServiceId);
		dest.writeInt(price);
		dest.writeInt(kind);
		dest.writeString(category);
		dest.writeInt(flgRequestYou);
		dest.writeString(iRequestColumns);
		dest.writeString(youRequestColumns);
		dest.writeString(title);
		dest.writeString(titleImage);
		dest.writeString(introduction);
		dest.writeString(item);
		dest.writeString(version);
		dest.writeString(insertDate);
		dest.writeString(updateDate);
		dest.writeString(startMenuDate);
		dest.writeString(endMenuDate);
		dest.writeLong(displayPriority);
	}
	
	/**
	 * Android finds this factory through the field name CREATOR when unparceling. createFromParcel
	 * delegates to the private Parcel constructor.
	 */
	public final static Parcelable.Creator<FortuneMenu> CREATOR 
	= new Parcelable.Creator<FortuneMenu>(){
		@Override
		public FortuneMenu createFromParcel(Parcel in){
			return new FortuneMenu(in);
		}
		@Override
		public FortuneMenu[] newArray(int size) {
			return new FortuneMenu[size];
		}
	};
	
	/**
	 * Builds the CREATE TABLE statement, with identifiers wrapped in square brackets, which SQLite
	 * accepts as quoting. Because id is declared INTEGER and is the single-column primary key,
	 * SQLite uses it as the rowid and assigns it on insert. That is why save leaves id out of its
	 * values and reloads the row by the id that insert returns.
	 */
	public static String getCreateTable(){
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE [")
		  .append(TBL_NAME).append("] (");
		sb.append("[").append(COL_ID).append("] INTEGER , ");
		// UNIQUE on menu_id makes inserting a second menu with the same menu_id fail, and save
		// then returns null. It also limits loadByMenuId to at most one row.
		sb.append("[").append(COL_MENU_ID).append("] TEXT NOT NULL UNIQUE, ");
		sb.append("[").append(COL_IN_APP_SERVICE_ID).append("] TEXT,");
		// The default applies only when price is left out of an insert. save always supplies
		// price, so a null price there hits the NOT NULL rule instead.
		sb.append("[").append(COL_PRICE).append("] INTEGER NOT NULL DEFAULT '0',");
		sb.append("[").append(COL_KIND).append("] INTEGER NOT NULL,");
		sb.append("[").append(COL_CATEGORY).append("] TEXT,");
		sb.append("[").append(COL_FLG_REQUEST_YOU).append("] INTEGER,");
		sb.append("[").append(COL_I_REQUEST_COLUMNS).append("] TEXT,");
		sb.append("[").append(COL_YOU_REQUEST_COLUMNS).append("] TEXT,");
		sb.append("[").append(COL_TITLE).append("] TEXT,");
		sb.append("[").append(COL_TITLE_IMAGE).append("] TEXT,");
		sb.append("[").append(COL_INTRODUCTION).append("] TEXT,");
		sb.append("[").append(COL_ITEM).append("] TEXT,");
		sb.append("[").append(COL_VERSION).append("] TEXT,");
		sb.append("[").append(COL_INSERT_DATE).append("] TEXT,");
		sb.append("[").append(COL_UPDATE_DATE).append("] TEXT,");
		sb.append("[").append(COL_START_MENU_DATE).append("] TEXT,");
		sb.append("[").append(COL_END_MENU_DATE).append("] TEXT,");
		sb.append("[").append(COL_DISPLAY_PRIORITY).append("] INTEGER , ");
		// save always puts flg_del, so a menu whose flgDel is null cannot be inserted.
		sb.append("[").append(COL_FLG_DEL).append("] INTEGER NOT NULL,");
		sb.append("PRIMARY KEY(")
		  .append(COL_ID)
		  .append(") ");
		sb.append(") ");
		return sb.toString();
	}
	
	/**
	 * idの取得.
	 * @return
	 */
	public Long getId() {
		return id;
	}
	
	/**
	 * idのセット.
	 * @param id
	 */
	public void setId(Long id) {
		this.id = id;
	}
	
	/**
	 * MenuIdの取得.
	 * @return
	 */
	public String getMenuId() {
		return menuId;
	}
	
	/**
	 * MenuIdのセット.
	 * @param menuId
	 */
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
	
	/**
	 * InAppServiceIdの取得.
	 * @return
	 */
	public String getInAppServiceId() {
		return inAppServiceId;
	}
	
	/**
	 * InAppServiceIdのセット.
	 * @param inAppServiceId
	 */
	public void setInAppServiceId(String inAppServiceId) {
		this.inAppServiceId = inAppServiceId;
	}
	
	/**
	 * Priceの取得.
	 * @return
	 */
	public Integer getPrice() {
		return price;
	}
	
	/**
	 * Priceのセット.
	 * @param price
	 */
	public void setPrice(Integer price) {
		this.price = price;
	}
	
	/**
	 * Kindの取得.
	 * @return
	 */
	public Integer getKind() {
		return kind;
	}
	
	/**
	 * Kindのセット.
	 * @param kind
	 */
	public void setKind(Integer kind) {
		this.kind = kind;
	}
	
	/**
	 * FlgRequestYouの取得.
	 * @return
	 */
	public Integer getFlgRequestYou() {
		return flgRequestYou;
	}

	/**
	 * FlgRequestYouのセット.
	 * @param flgRequestYou
	 */
	public void setFlgRequestYou(Integer flgRequestYou) {
		this.flgRequestYou = flgRequestYou;
	}

	/**
	 * IRequestColumnsの取得.
	 * @return
	 */
	public String getiRequestColumns() {
		return iRequestColumns;
	}
	
	/**
	 * IRequestColumnsのセット.
	 * @param iRequestColumns
	 */
	public void setiRequestColumns(String iRequestColumns) {
		this.iRequestColumns = iRequestColumns;
	}
	
	/**
	 * YouRequestColumnsの取得.
	 * @return
	 */
	public String getYouRequestColumns() {
		return youRequestColumns;
	}
	
	/**
	 * YouRequestColumnsのセット.
	 * @param youRequestColumns
	 */
	public void setYouRequestColumns(String youRequestColumns) {
		this.youRequestColumns = youRequestColumns;
	}
	
	/**
	 * Titleの取得.
	 * @return
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Titleのセット.
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * TitleImageの取得.
	 * @return
	 */
	public String getTitleImage() {
		return titleImage;
	}
	
	/**
	 * TitleImageのセット.
	 * @param titleImage
	 */
	public void setTitleImage(String titleImage) {
		this.titleImage = titleImage;
	}
	
	/**
	 * Introductionの取得.
	 * @return
	 */
	public String getIntroduction() {
		return introduction;
	}
	
	/**
	 * Introductionのセット.
	 * @param introduction
	 */
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	
	/**
	 * InsertDateの取得.
	 * @return
	 */
	public String getInsertDate() {
		return insertDate;
	}
	
	/**
	 * InsertDateのセット.
	 * @param insertDate
	 */
	public void setInsertDate(String insertDate) {
		this.insertDate = insertDate;
	}
	
	/**
	 * UpdateDateの取得.
	 * @return
	 */
	public String getUpdateDate() {
		return updateDate;
	}
	
	/**
	 * UpdateDateのセット.
	 * @param updateDate
	 */
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * StartMenuDateの取得.
	 * @return
	 */
	public String getStartMenuDate() {
		return startMenuDate;
	}
	
	/**
	 * StartMenuDateのセット.
	 * @param startMenuDate
	 */
	public void setStartMenuDate(String startMenuDate) {
		this.startMenuDate = startMenuDate;
	}

	/**
	 * EndMenuDateの取得.
	 * @return
	 */
	public String getEndMenuDate() {
		return endMenuDate;
	}
	
	/**
	 * EndMenuDateのセット.
	 * @param endMenuDate
	 */
	public void setEndMenuDate(String endMenuDate) {
		this.endMenuDate = endMenuDate;
	}

	/**
	 * Itemの取得.
	 * @return
	 */
	public String getItem() {
		return item;
	}
	
	/**
	 * Itemのセット.
	 * @param item
	 */
	public void setItem(String item) {
		this.item = item;
	}
	
	/**
	 * Versionの取得.
	 * @return
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Versionのセット.
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * DisplayPriorityの取得.
	 * @return
	 */
	public Long getDisplayPriority() {
		return displayPriority;
	}
	
	/**
	 * DisplayPriorityのセット.
	 * @param displayPriority
	 */
	public void setDisplayPriority(Long displayPriority) {
		this.displayPriority = displayPriority;
	}
    
	
	/**
	 * Categoryの取得.
	 * @return
	 */
	public String getCategory() {
		return category;
	}
	
	/**
	 * Categoryのセット.
	 * @param category
	 */
	public void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * フラグ：削除済み
	 * @return
	 */
	public Integer getFlgDel() {
		return flgDel;
	}
	
	/**
	 * フラグのセット
	 * @param flgDel
	 */
	public void setFlgDel(Integer flgDel) {
		this.flgDel = flgDel;
	}	
	
	/**
	 * 占いメニューの同値チェック(IDで照合)
	 * @param menu2
	 * @return
	 */
	public boolean equals(FortuneMenu menu2){
		// Compares only id and returns false when either id is null, so a menu that was never
		// saved matches nothing, not even itself. A null menu2 throws NullPointerException.
		if(this.id == null)
			return false;
		if(menu2.id == null)
			return false;
		
		if(this.id.equals(menu2.id))
			return true;
		else
			return false;
	}
	
	/**
	 * メニューが毎日占いかそうでないかを返すメソッド.
	 * @return
	 */
	public boolean isDaily(){
		// kind is unboxed for the comparison, so calling this on a menu whose kind was never set
		// throws NullPointerException.
		if(this.kind == KIND_FORTUNE_DAY){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * flgRequestYouがREQUEST_YOUかを判定するメソッド.
	 * @return
	 */
	public boolean isRequestYou(){
		// flgRequestYou is unboxed the same way, so it must be set before this is called.
		if(this.flgRequestYou == REQUEST_YOU){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Splits the id on underscores and decides whether to add a prefix. With two or more parts and
	 * a first part of exactly eight letters or digits, the id is returned as is. With two or more
	 * parts and any other first part, the request_purchase_id string resource and an underscore
	 * are put in front. An id with no underscore is returned as is. For example, "ab12cd34_x"
	 * stays unchanged, "menu_x" becomes the resource text followed by "_menu_x", and "plain" stays
	 * "plain". A null serviceId throws NullPointerException.
	 */
	public static String requestServiceId (String serviceId, Activity activity) {
		String[] spUrl = serviceId.split("_");
		
		// String.split drops trailing empty strings, so an id such as "abc_" yields one part and
		// takes the unchanged branch.
		if(spUrl.length > 1){
			// matches requires the whole first part to fit the pattern, so nine characters or any
			// symbol sends the id to the prefixing branch.
			if (spUrl[0].matches("[a-zA-Z0-9]{8}")) {
				Log.e("", "requestServiceId : " + serviceId);
		 		return serviceId;
			}else{
				// The log message is built from the same expression that the next statement
				// returns.
				Log.e("", 
						"requestServiceId : " + 
						(activity.getResources().
								getString(R.string.request_purchase_id) +
								"_" +
								serviceId)
				);
				return  (activity.getResources().
						getString(R.string.request_purchase_id) +
						"_" +
						serviceId);
			}
		}else{
			Log.e("", "requestServiceId : " + serviceId);
			return serviceId;
		}
		
}

}
