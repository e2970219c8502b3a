/*
 * Create, read, update and delete access to the FortuneItem table. Each method fetches its own
 * database from the helper instead of using DaoBase's db, so none needs open() first. save picks
 * insert or update by looking the id up with load, then reads the row back. The list methods
 * filter by menu_id and map rows through getFortuneItem. Query exceptions are printed, so callers
 * get null or a possibly incomplete list instead of an exception.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FortuneItemDao extends DaoBase{
	
	static final String SQL_BEGIN_TR = "BEGIN TRANSACTION;";
	static final String SQL_COMMIT = "COMMIT;";
	
	public FortuneItemDao(Context context) {
		super(context);
	}

	public FortuneItem save(FortuneItem fortuneItem) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FortuneItem.COL_ID, fortuneItem.getId());
		cv.put(FortuneItem.COL_MENU_ID, fortuneItem.getMenuId());
		cv.put(FortuneItem.COL_TITLE, fortuneItem.getTitle());
		cv.put(FortuneItem.COL_DISPLAY_PRIORITY, fortuneItem.getDisplayPriority());

		// A null id inserts and takes the rowid returned. A known id with no stored row inserts
		// with that id. An existing row is updated in place under the same id.
		Long id = fortuneItem.getId();
		if(id == null) {
			 // insert returns -1 on failure; load(-1) then finds no row, and save returns null.
			 id = db.insert(FortuneItem.TBL_NAME, null, cv);
		} else {
			FortuneItem item = load(id);
			if(item == null){
				id = db.insert(FortuneItem.TBL_NAME, null, cv);
			} else {
				db.update(FortuneItem.TBL_NAME, cv, FortuneItem.COL_ID + "=?", new String[]{String.valueOf(id)});
			}
		}
		// Reads the row back so the caller gets the values as stored, including the id assigned on
		// insert.
		return load(id);
	}
	
	public FortuneItem load(Long id){
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		FortuneItem fortuneItem = null;
		try {
			Cursor c = db.query(FortuneItem.TBL_NAME, null, FortuneItem.COL_ID+"=?", new String[] { String.valueOf(id) }, null, null, null);
			// An empty result returns null, which save relies on to choose between insert and
			// update.
			if(c.getCount() == 0){
				c.deactivate();
				c.close();
				return null;
			}

			c.moveToFirst();
			fortuneItem = getFortuneItem(c);
			c.deactivate();
			c.close();
		} catch(Exception e){
			e.printStackTrace();
		}
		return fortuneItem;
	}
	
	/**
	 * Binds menuId as text, so 12 is matched as "12". This overload has no ORDER BY, so rows come
	 * back in whatever order SQLite returns.
	 */
	public List<FortuneItem> listByMenuId(long menuId){
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		List<FortuneItem> retList = new ArrayList<FortuneItem>();
		
		try {
			Cursor c = db.query(FortuneItem.TBL_NAME, null, FortuneItem.COL_MENU_ID+"=?", new String[] { String.valueOf(menuId) }, null, null, null);
			c.moveToFirst();
			while(!c.isAfterLast()){
				retList.add(getFortuneItem(c));
				c.moveToNext();
			}
			c.deactivate();
			c.close();
		} catch(Exception e){
			e.printStackTrace();
		}
		return retList;
	}

	public List<FortuneItem> listByMenuId(String menuId){
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getReadableDatabase();
		List<FortuneItem> retList = new ArrayList<FortuneItem>();
		
		try {
			// Sorted by display_priority ascending, so the list comes back in display order.
			Cursor c = db.query(FortuneItem.TBL_NAME, null, FortuneItem.COL_MENU_ID+"=?", new String[] { String.valueOf(menuId) }, null, null, FortuneItem.COL_DISPLAY_PRIORITY+" asc");
			c.moveToFirst();
			while(!c.isAfterLast()){
				retList.add(getFortuneItem(c));
				c.moveToNext();
			}
			c.deactivate();
			c.close();
		} catch(Exception e){
			e.printStackTrace();
		}
		return retList;
	}
	
	private FortuneItem getFortuneItem(Cursor c){
		FortuneItem i = new FortuneItem();
		// getLong returns 0 for a NULL column, so a row without a priority comes back with 0
		// rather than null.
		i.setId(c.getLong(c.getColumnIndex(FortuneItem.COL_ID)));
		i.setMenuId(c.getString(c.getColumnIndex(FortuneItem.COL_MENU_ID)));
		i.setTitle(c.getString(c.getColumnIndex(FortuneItem.COL_TITLE)));
		i.setDisplayPriority(c.getLong(c.getColumnIndex(FortuneItem.COL_DISPLAY_PRIORITY)));
		return i;
	}
	
	public void deleteFortuneItem(Long id){
		SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getWritableDatabase();
		try {
			// A delete of an id with no row removes nothing. endTransaction in the finally block
			// rolls back unless setTransactionSuccessful was reached.
			db.beginTransaction();
			db.delete(FortuneItem.TBL_NAME, FortuneItem.COL_ID + "=?", new String[]{String.valueOf(id)});
			db.setTransactionSuccessful();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

}
