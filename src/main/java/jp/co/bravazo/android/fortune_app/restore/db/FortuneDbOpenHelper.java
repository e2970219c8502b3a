/*
 * Process-wide singleton SQLiteOpenHelper for the "bravazo_fortune_db" database at version 1. On
 * first creation, it builds each table named in TABLES by reflectively calling the static
 * getCreateTable() of the class with the same name in this package. It then runs every line of
 * every file under assets/init_sql as SQL to seed data. Exceptions in either step are caught and
 * ignored: a missing class leaves its table absent, and a failing line stops the rest of that
 * file. onUpgrade does nothing.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class FortuneDbOpenHelper extends SQLiteOpenHelper {

	// #Static
	private static final String[] TABLES = {
			"FortuneMenu", "Profile", "HistoryProfile", "History", "Result", "FortuneItem"
	};
	private static final int VERSION = 1;
	private static final String DB_NAME = "bravazo_fortune_db";
	private static final String INIT_SQL_DIR = "init_sql";
	private static final String INIT_SQL_SUFFIX = "sql";
	private static final String SQL_BEGIN_TR = "BEGIN TRANSACTION;";
	private static final String SQL_COMMIT = "COMMIT;";
	private static FortuneDbOpenHelper instance;

	// #Private/Protected
	private Context context = null;
	
	private FortuneDbOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		this.context = context;
	}

	/**
	 * The first Context passed is stored in the instance, and the Contexts of later calls are
	 * ignored.
	 */
	public static FortuneDbOpenHelper getInstance(Context context) {
		if(instance == null) {
			instance = new FortuneDbOpenHelper(context);
		}
		return instance;
	}
	
	/**
	 * ## <備考> db = helper.getWritableDatabase(); が呼ばれるときにテーブルが作られるらしい
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table class supplies its own CREATE statement via getCreateTable()
		String createSQL = "";
		for(String tableName : TABLES) {
			try {
				// For "FortuneItem" this loads
				// jp.co.bravazo.android.fortune_app.restore.db.FortuneItem. Tables are created in
				// the order of the TABLES array.
				Class<?> tableClass = Class.forName(this.getClass().getPackage().getName() + "." + tableName);
				Method method = tableClass.getMethod("getCreateTable");
				// invoke ignores the target object for a static method, so passing the Class
				// object works.
				createSQL = (String)method.invoke(tableClass);
				db.execSQL(createSQL);
			} catch (Exception e) {
				
			}
		}
		// Seeding runs inside onCreate, so it happens once, right after the tables exist, and not
		// on later opens.
		initTables(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	
	/**
	 * assets/init_sql 内のファイルを取得して初期データを投入します。
	 */
	public void initTables(SQLiteDatabase db) {
		AssetManager as = (context.getResources()).getAssets();
		try {
			String files[] = as.list(INIT_SQL_DIR);
			// Files are processed in the order as.list returns them. No sorting is done here.
			for(String file : files) {
				Log.d("android", file);
				initTable(file, db);
				
				String tableName = removeSuffix(file, INIT_SQL_SUFFIX);				
			}
		} catch (IOException e) {	
		}
	}
	
	/**
	 * テーブル作成後にテーブルに初期データを入れるためのメソッド。assetフォルダにあるSQLファイルからSQLを読み出し
	 * 対象のテーブルに投入します。
	 */
	public void initTable(String f, SQLiteDatabase db) {
		AssetManager as = (context.getResources()).getAssets();
		try (InputStream is = as.open(INIT_SQL_DIR + "/" + f);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line;
			// Each line must hold one complete statement, because execSQL runs one statement per
			// call. A statement split over several lines throws, and the catch ends reading of
			// that file.
			while((line = reader.readLine()) != null) {
				Log.d("android", line);
				db.execSQL(line);
			}
		} catch (Exception e) {		
		}
	}

	public static String removeSuffix(String sourceString, String suffix){
	    // Removes only a trailing ".sql": "Profile.sql" gives "Profile", while "a.sql.bak" is
	    // returned unchanged.
	    return sourceString.replaceFirst("\\." + suffix + "$", "");
	}
}
