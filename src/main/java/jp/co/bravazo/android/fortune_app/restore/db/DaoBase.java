/*
 * Base for data-access classes. It keeps the Context and the singleton FortuneDbOpenHelper, and
 * wraps a writable SQLiteDatabase with transaction calls. open must run before beginTransaction,
 * setTransactionSuccessful, endTransaction or close, because those use db, which stays null until
 * then.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DaoBase {

	public static final String TAG = "android";
	protected FortuneDbOpenHelper helper = null;
	protected Context context;
	protected SQLiteDatabase db;

	public DaoBase(Context context) {
		this.context = context;
		helper = FortuneDbOpenHelper.getInstance(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void beginTransaction() {
		Log.d(TAG, "DB:"+db.toString());
		db.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		db.setTransactionSuccessful();
	}
	public void endTransaction() {
		db.endTransaction();
	}

	/**
	 * getInstance returns the same singleton the constructor stored, so this closes the helper
	 * shared by every DaoBase subclass, not only this one.
	 */
	public void close() {
		FortuneDbOpenHelper helper = FortuneDbOpenHelper.getInstance(context);
		db.close();
		helper.close();
	}

}
