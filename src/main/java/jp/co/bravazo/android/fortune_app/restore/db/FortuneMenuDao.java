/*
 * Reads and writes FortuneMenu rows in SQLite, turning each cursor row into a FortuneMenu through
 * getFortuneMenu. Query methods open the readable database from FortuneDbOpenHelper, walk the
 * cursor and close it. They print any exception instead of rethrowing it, so callers get null or a
 * shorter list rather than an error. save inserts or updates depending on whether the menu already
 * has an id, then reloads the stored row through load. saveWithItems wraps the save of a menu and
 * of its items in one transaction.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.Utility;

/**
 * 占いメニュー管理用DAO
 *
 */
public class FortuneMenuDao extends DaoBase {

	/**
	 * コンストラクタ
	 * @param context
	 */
	public FortuneMenuDao(Context context) {
		// Hands the context to DaoBase; the inherited context and helper fields are what the
		// queries and save use to reach the database.
		super(context);
	}

	/**
	 * 占いメニューのidを用いて値の存在をboolean型で返すメソッド.
	 * 
	 * @param menuId
	 * @return
	 */
	public boolean isExistsByMenuId(String menuId) {
		// Loads the whole row to answer. A query that throws also makes this return false, because
		// loadByMenuId then yields null.
		return loadByMenuId(menuId) != null;
	}
	
	/**
	 * MenuIdから占いメニューを取得
	 * @param menuId
	 * @return
	 */
	public FortuneMenu loadByMenuId(String menuId){
		// Returns the single row with that menu_id, or null when none matches or the query fails.
		// menu_id is UNIQUE in the schema, so the ordering never has more than one row to sort.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		FortuneMenu ret = null;
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					FortuneMenu.COL_MENU_ID + "=?",
					new String[]{menuId},
					null, 
					null, 
					FortuneMenu.COL_DISPLAY_PRIORITY + " asc"
					);
			//取得データが存在しない場合はカーソルを閉じてnullを返す
			if(cursor.getCount() == 0){
				cursor.deactivate();
				cursor.close();
				return null;
			}
			// moveToFirst positions the cursor on the one expected row before getFortuneMenu reads
			// it.
			cursor.moveToFirst();
			ret = getFortuneMenu(cursor);
			
			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * idから占いメニューを取得
	 * @param id
	 * @return
	 */
	public FortuneMenu load(Long id){
		// String.valueOf on a null id gives the text "null", which matches no row, so load(null)
		// returns null. load(-1) also returns null; -1 is what insert returns on failure, and this
		// is how save reports a failed insert.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		FortuneMenu ret = null;
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					FortuneMenu.COL_ID + "=?", 
					new String[]{String.valueOf(id)}, 
					null, 
					null, 
					FortuneMenu.COL_DISPLAY_PRIORITY + " asc"
					);
			//取得データが存在しない場合はカーソルを閉じてnullを返す
			if(cursor.getCount() == 0){
				cursor.deactivate();
		        cursor.close();
				return null;
			}
			cursor.moveToFirst();
			ret = getFortuneMenu(cursor);

			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 占いメニュー一覧を取得<br>
	 * 優先順位の高い順にリストをソート
	 * @return
	 */
	public List<FortuneMenu> list(){
		// Returns every row, deleted ones included, in ascending display_priority order. An empty
		// table gives an empty list, because moveToFirst fails and isAfterLast is then true. If
		// reading throws partway, the rows collected so far are returned.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		List<FortuneMenu> ret = new ArrayList<FortuneMenu>();
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					null, 
					null, 
					null, 
					null, 
					FortuneMenu.COL_DISPLAY_PRIORITY
					);
			cursor.moveToFirst();
			while(! cursor.isAfterLast()) {
				ret.add(getFortuneMenu(cursor));
				cursor.moveToNext();
			}
			
			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 無料の占いメニュー一覧を取得
	 * 優先順位の低い順にリストをソート
	 * @return
	 */
	public List<FortuneMenu> listFree(){
		// Selects rows whose price equals 0, in descending display_priority order, whatever their
		// flg_del value. The "0" argument is bound as text, but SQLite applies the price column's
		// INTEGER affinity to it, so the comparison is numeric.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		List<FortuneMenu> ret = new ArrayList<FortuneMenu>();
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					FortuneMenu.COL_PRICE + "=?", 
					new String[]{"0"}, null, 
					null, 
					FortuneMenu.COL_DISPLAY_PRIORITY + " desc"
					);
			cursor.moveToFirst();
			while(! cursor.isAfterLast()) {
				ret.add(getFortuneMenu(cursor));
				cursor.moveToNext();
			}
			
			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 有料の占いメニュー一覧を取得
	 * @return
	 */
	public List<FortuneMenu> listPay(){
		// The text argument is compared numerically here too, for the same reason as in listFree,
		// so any positive price qualifies; deleted rows are not filtered out.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		List<FortuneMenu> ret = new ArrayList<FortuneMenu>();
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					FortuneMenu.COL_PRICE + ">?", 
					new String[]{"0"}, null, 
					null, 
					FortuneMenu.COL_DISPLAY_PRIORITY + " desc"
					);
			cursor.moveToFirst();
			while(! cursor.isAfterLast()) {
				ret.add(getFortuneMenu(cursor));
				cursor.moveToNext();
			}
			
			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 指定の種別に当てはまる占いメニュー一覧を取得
	 * @return
	 */
	public List<FortuneMenu> listByKind(int kind){
		// Filters on kind; for example, KIND_FORTUNE_DAY binds "2". With no ORDER BY, SQLite
		// returns the rows in no guaranteed order.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		List<FortuneMenu> ret = new ArrayList<FortuneMenu>();
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					FortuneMenu.COL_KIND + "=?", 
					new String[]{String.valueOf(kind)},
					null, 
					null, 
					null
					);
			cursor.moveToFirst();
			while(! cursor.isAfterLast()) {
				ret.add(getFortuneMenu(cursor));
				cursor.moveToNext();
			}
			
			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}	
	
	/**
	 * Cursorから占いメニューを取得する
	 * @param cursor
	 * @return FortuneMenuクラスのパラメータ
	 */
	private FortuneMenu getFortuneMenu(Cursor cursor){
		// Looks every column up by name, so the column order in the table does not matter. A
		// column missing from the cursor makes getColumnIndex return -1, and the read fails. The
		// numeric getters return primitives, so price, kind, flgRequestYou, displayPriority and
		// flgDel are never null on the result, which writeToParcel relies on.
		FortuneMenu fortuneMenu = new FortuneMenu();
		fortuneMenu.setId(cursor.getLong(cursor.getColumnIndex(FortuneMenu.COL_ID)));
		fortuneMenu.setMenuId(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_MENU_ID)));
		fortuneMenu.setInAppServiceId(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_IN_APP_SERVICE_ID)));
		fortuneMenu.setPrice(cursor.getInt(cursor.getColumnIndex(FortuneMenu.COL_PRICE)));
		fortuneMenu.setKind(cursor.getInt(cursor.getColumnIndex(FortuneMenu.COL_KIND)));
		fortuneMenu.setCategory(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_CATEGORY)));
		fortuneMenu.setFlgRequestYou(cursor.getInt(cursor.getColumnIndex(FortuneMenu.COL_FLG_REQUEST_YOU)));
		fortuneMenu.setiRequestColumns(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_I_REQUEST_COLUMNS)));
		fortuneMenu.setYouRequestColumns(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_YOU_REQUEST_COLUMNS)));
		fortuneMenu.setTitle(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_TITLE)));
		fortuneMenu.setTitleImage(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_TITLE_IMAGE)));
		fortuneMenu.setIntroduction(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_INTRODUCTION)));
		fortuneMenu.setItem(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_ITEM)));
		fortuneMenu.setVersion(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_VERSION)));
		fortuneMenu.setInsertDate(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_INSERT_DATE)));
		fortuneMenu.setUpdateDate(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_UPDATE_DATE)));
		fortuneMenu.setStartMenuDate(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_START_MENU_DATE)));
		fortuneMenu.setEndMenuDate(cursor.getString(cursor.getColumnIndex(FortuneMenu.COL_END_MENU_DATE)));
		fortuneMenu.setDisplayPriority(cursor.getLong(cursor.getColumnIndex(FortuneMenu.COL_DISPLAY_PRIORITY)));
		fortuneMenu.setFlgDel(cursor.getInt(cursor.getColumnIndex(FortuneMenu.COL_FLG_DEL)));
		return fortuneMenu;
	}
	
	/**
	 * 占いメニューを保存する
	 * @param fortuneMenu 占いメニュー
	 * @return 保存した占いメニュー
	 */
	public FortuneMenu save(FortuneMenu fortuneMenu){
		// Copies every field except id into ContentValues. On insert, SQLite assigns the id; on
		// update, id is used only in the WHERE clause. The method returns the row as re-read from
		// the database, not the object passed in, which it only reads through getters.
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(FortuneMenu.COL_MENU_ID, fortuneMenu.getMenuId());
		values.put(FortuneMenu.COL_IN_APP_SERVICE_ID, fortuneMenu.getInAppServiceId());
		values.put(FortuneMenu.COL_PRICE, fortuneMenu.getPrice());
		values.put(FortuneMenu.COL_KIND, fortuneMenu.getKind());
		values.put(FortuneMenu.COL_CATEGORY, fortuneMenu.getCategory());
		values.put(FortuneMenu.COL_FLG_REQUEST_YOU, fortuneMenu.getFlgRequestYou());
		values.put(FortuneMenu.COL_I_REQUEST_COLUMNS, fortuneMenu.getiRequestColumns());
		values.put(FortuneMenu.COL_YOU_REQUEST_COLUMNS, fortuneMenu.getYouRequestColumns());
		values.put(FortuneMenu.COL_TITLE, fortuneMenu.getTitle());
		values.put(FortuneMenu.COL_TITLE_IMAGE, fortuneMenu.getTitleImage());
		values.put(FortuneMenu.COL_INTRODUCTION, fortuneMenu.getIntroduction());
		values.put(FortuneMenu.COL_ITEM, fortuneMenu.getItem());
		values.put(FortuneMenu.COL_VERSION, fortuneMenu.getVersion());
		
		//メニューのinsertDateがない場合は、現在の時刻を追加しておく
		if(fortuneMenu.getInsertDate() == null || fortuneMenu.getInsertDate().equals("")){
			values.put(FortuneMenu.COL_INSERT_DATE, Utility.getCurrentDate());
		}else{
			values.put(FortuneMenu.COL_INSERT_DATE, fortuneMenu.getInsertDate());
		}
		
		//メニューのupdateDateがない場合は、現在の時刻を追加しておく
		if(fortuneMenu.getUpdateDate() == null || fortuneMenu.getUpdateDate().equals("")){
			values.put(FortuneMenu.COL_UPDATE_DATE, Utility.getCurrentDate());
		}else{
			values.put(FortuneMenu.COL_UPDATE_DATE, fortuneMenu.getUpdateDate());
		}
		
		values.put(FortuneMenu.COL_START_MENU_DATE, fortuneMenu.getStartMenuDate());
		values.put(FortuneMenu.COL_END_MENU_DATE, fortuneMenu.getEndMenuDate());
		values.put(FortuneMenu.COL_DISPLAY_PRIORITY, fortuneMenu.getDisplayPriority());
		values.put(FortuneMenu.COL_FLG_DEL, fortuneMenu.getFlgDel());
		
		Long id = fortuneMenu.getId();
		
		if(id == null){
			// insert returns the new rowid, or -1 when a constraint fails, such as a duplicate
			// menu_id or a null kind, price or flgDel. load(-1) then makes save return null.
			id = db.insert(FortuneMenu.TBL_NAME, null, values);
		}
		else{
			// Replaces whatever update_date was chosen above, so every update stamps the current
			// date, even when the menu carried its own value.
			values.put(FortuneMenu.COL_UPDATE_DATE, Utility.getCurrentDate());
			db.update(FortuneMenu.TBL_NAME, values, FortuneMenu.COL_ID + "=?", new String[]{String.valueOf(id)});
		}
		// After an update of an id that has no row, load also returns null.
		return load(id);
	}
	
	/**
	 * 占いメニューと占いアイテムを一緒に保存する<br>
	 * @param menu 保存するメニュー
	 * @param items 保存するアイテム達
	 */
	public void saveWithItems(FortuneMenu menu, List<FortuneItem> items){
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		FortuneItemDao dao = new FortuneItemDao(context);
		//トランザクション開始。メニュー内アイテムをすべてSQLiteに保存
		try{
			// If save or any item save throws, or the menu is not saved (save reads back no row),
			// setTransactionSuccessful is skipped and endTransaction rolls the transaction back. A
			// failed item insert that only returns -1 does not throw and so does not cause a rollback.
			db.beginTransaction();
			
			if(save(menu) == null){
				return;
			}
			// Items are saved one by one in list order. An empty list saves only the menu, and a
			// null list throws before the transaction is marked successful.
			for(FortuneItem item:items){
				dao.save(item);
			}
			//トランザクションの成功を宣言する
			db.setTransactionSuccessful();
		}finally{
			//トランザクションを終了する。
			db.endTransaction();
		}
	}
	
	/**
	 * 占いメニューの一覧を公開日付が新しい順でソートする
	 * @return
	 */
	public List<FortuneMenu> listOrderByReleaseDate(){
		// Keeps only rows whose flg_del equals NOT_DELETE_MENU, with the latest start_menu_date
		// first. start_menu_date is TEXT, so the order comes from string comparison and is
		// chronological only when all dates share one zero-padded format.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		List<FortuneMenu> ret = new ArrayList<FortuneMenu>();
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					FortuneMenu.COL_FLG_DEL + "=?",
					new String[]{Integer.toString(FortuneMenu.NOT_DELETE_MENU)},
					null,
					null,
					FortuneMenu.COL_START_MENU_DATE + " desc"
					);
			cursor.moveToFirst();
			while(! cursor.isAfterLast()) {
				ret.add(getFortuneMenu(cursor));
				cursor.moveToNext();
			}
			
			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 指定日のメニュー一覧を取得
	 * 優先順位の高い順にリストをソート
	 * @return
	 */
	public List<FortuneMenu> listByReleaseDate(String startMenuDate){
		// Matches start_menu_date exactly, among rows not flagged deleted, ordered by ascending
		// display_priority. A null startMenuDate cannot be bound as a selection argument; the
		// resulting exception is caught and an empty list is returned.
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		
		List<FortuneMenu> ret = new ArrayList<FortuneMenu>();
		try{
			Cursor cursor = db.query(FortuneMenu.TBL_NAME,
					null,
					FortuneMenu.COL_FLG_DEL + "=? "
					+ " AND " + FortuneMenu.COL_START_MENU_DATE + "=? ",
					new String[]{
							Integer.toString(FortuneMenu.NOT_DELETE_MENU),
							startMenuDate
					},
					null, 
					null, 
					FortuneMenu.COL_DISPLAY_PRIORITY
					);
			cursor.moveToFirst();
			while(! cursor.isAfterLast()) {
				ret.add(getFortuneMenu(cursor));
				cursor.moveToNext();
			}
			
			cursor.deactivate();
	        cursor.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
