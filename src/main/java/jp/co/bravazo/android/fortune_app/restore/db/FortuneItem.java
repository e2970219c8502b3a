/*
 * Plain row object for the FortuneItem table. It holds nullable fields for id, menu id, title and
 * display priority, plus the column and table name constants and the CREATE statement that
 * FortuneDbOpenHelper reaches by reflection.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

public class FortuneItem {

	protected Long id;
	protected String menuId;
	protected String title;
	protected Long displayPriority;
	
	public static final String COL_ID = "id";
	public static final String COL_MENU_ID = "menu_id";
	public static final String COL_TITLE = "title";
	public static final String COL_DISPLAY_PRIORITY = "display_priority";
	public static final String TBL_NAME = "FortuneItem";

	/**
	 * All fields start null. A null id makes FortuneItemDao.save insert a new row.
	 */
	public FortuneItem(){
		this.id = null;
		this.menuId = null;
		this.title = null;
		this.displayPriority = null;
	}
	
	/**
	 * Must stay public, static and without parameters, because FortuneDbOpenHelper looks it up by
	 * name through reflection. The statement declares id as the primary key.
	 */
	public static String getCreateTable(){
		StringBuffer sbSQL = new StringBuffer();
		
		sbSQL.append("CREATE TABLE [FortuneItem] (");
		sbSQL.append("["+COL_ID+"] INTEGER,");
		sbSQL.append("["+COL_MENU_ID+"] TEXT,");
		sbSQL.append("["+COL_TITLE+"] TEXT,");
		sbSQL.append("["+COL_DISPLAY_PRIORITY+"] INTEGER,");
		sbSQL.append("PRIMARY KEY(id)");
		sbSQL.append(") ");
		
		return sbSQL.toString();
	}
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getMenuId() {
		return menuId;
	}
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Long getDisplayPriority() {
		return displayPriority;
	}
	public void setDisplayPriority(Long displayPriority) {
		this.displayPriority = displayPriority;
	}
	
	
}
