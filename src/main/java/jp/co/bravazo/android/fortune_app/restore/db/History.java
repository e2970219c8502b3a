/*
 * Defines the History table, its status and flag codes, and a plain record for one row. It also
 * provides date helpers that turn a stored insert time into an expiry date. getCreateTable builds
 * the DDL from the column constants. getLimitDate calls getAddDate to move insertDate forward 180
 * days and then reformats the result for display. Fields are protected and mostly boxed, so unset
 * values stay null until a setter fills them.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class History {
	public static final String TBL_NAME = "History";
	public static final String COL_ID = "id";
	public static final String COL_MENU_ID = "menu_id";
	public static final String COL_PARAM_HASH = "param_hash";
	public static final String COL_STATUS = "status";
	public static final String COL_INSERT_DATE = "insert_date";
	public static final String COL_UPDATE_DATE = "update_date";
	public static final String COL_HISTORY_TARGET = "history_target";
	public static final String COL_FLG_DEL = "flg_del";
	public static final String COL_DATE_FOR_DAILY_FORTUNE = "date_for_daily_fortune";
	
	public static final int HISTORY_HIDE = 0;
	/**
	 * Values for historyTarget; the field's primitive default of 0 equals HISTORY_HIDE.
	 */
	public static final int HISTORY_SHOW = 1;
	
	/**
	 * These are the reverse of FortuneMenu's deletion flags: here 0 marks a deleted row and 1 a
	 * live one.
	 */
	public static final int FLG_DELETED = 0;
	public static final int FLG_EXISTS = 1;
	
	//購入していない状態(すでに購入した状態とは区別する)
	public static final int STATUS_BEFORE_PURCHASE = 0;
	//課金処理中の状態
	public static final int STATUS_PURCHASE_PROCCESS = 1;
	//購入処理を終了した状態
	public static final int STATUS_PURCHASED = 2;	
	//一部無料のステータス
	public static final int STATUS_PART_FREE = 3;
	//エラーの時にセットするステータス
	public static final int STATUS_ERROR = 9;
	
	//有効期限が何日後まで有効かを表す日数
	public static final int SAVE_LIMIT = 180;
	
	protected Long id = null;
	protected Long menuId = null;			// 親MenuのId
	protected String paramHash = null;
	protected Integer status = null;
	protected String insertDate = null;
	protected String updateDate = null;
	protected int historyTarget = 0;	// 履歴画面の表示対象(0:非表示, 1:表示)
	protected Long flgDel = null;		// フラグ(1:未削除, 0:削除済み)
	protected String dateForDailyFortune = null;		// 毎日占いの日付
	
	public static String getCreateTable(){
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE [")
		  .append(TBL_NAME).append("] (");
		// As in FortuneMenu, an INTEGER id named as the only primary-key column becomes SQLite's
		// rowid and is assigned on insert when no value is given.
		sb.append("[").append(COL_ID).append("] INTEGER,");
		sb.append("[").append(COL_MENU_ID).append("] TEXT NOT NULL,");
		sb.append("[").append(COL_PARAM_HASH).append("] TEXT NOT NULL,");
		sb.append("[").append(COL_STATUS).append("] INTEGER,");
		sb.append("[").append(COL_INSERT_DATE).append("] TEXT,");
		sb.append("[").append(COL_UPDATE_DATE).append("] TEXT,");
		sb.append("[").append(COL_HISTORY_TARGET).append("] INTEGER,");
		sb.append("[").append(COL_FLG_DEL).append("] INTEGER,");
		sb.append("[").append(COL_DATE_FOR_DAILY_FORTUNE).append("] TEXT,");
		sb.append("PRIMARY KEY(")
		  .append(COL_ID)
		  .append(")");
		sb.append(")");
		return sb.toString();
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public Long getMenuId() {
		return menuId;
	}
	
	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}
	
	public String getParamHash() {
		return paramHash;
	}
	
	public void setParamHash(String paramHash) {
		this.paramHash = paramHash;
	}
	
	/**
	 * status is an Integer unboxed on return, so this throws NullPointerException until setStatus
	 * has filled it.
	 */
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getInsertDate() {
		return insertDate;
	}
	
	public void setInsertDate(String insertDate) {
		this.insertDate = insertDate;
	}
	
	public String getUpdateDate() {
		return updateDate;
	}
		
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
		
	public Long getFlgDel() {
		return flgDel;
	}
		
	public void setFlgDel(Long flgDel) {
		this.flgDel = flgDel;
	}
	
	/**
	 * Alias of getDateForDailyFortune. setDailyFortune likewise forwards to
	 * setDateForDailyFortune, so both names read and write one field.
	 */
	public String getDailyFortune() {
		return getDateForDailyFortune();
	}
	
	public String getDateForDailyFortune() {
		return dateForDailyFortune;
	}

	public void setDailyFortune(String dailyFortune) {
		setDateForDailyFortune(dailyFortune);
	}

	public void setDateForDailyFortune(String dateForDailyFortune) {
		this.dateForDailyFortune = dateForDailyFortune;
	}

	public int getHistoryTarget() {
		return historyTarget;
	}

	public void setHistoryTarget(int historyTarget) {
		this.historyTarget = historyTarget;
	}
	
	/**
	 * Returns insertDate plus 180 days as a year-month-day string with 年, 月 and 日, or "不明" if
	 * insertDate is null or does not parse.
	 */
	public String getLimitDate(){
		String resultDate, limitDate = "";
		try {
			// The 180 days here equal SAVE_LIMIT.
			resultDate = getAddDate(this.insertDate, 180);
			StringBuffer sb = new StringBuffer();
			// Cuts year, month and day from fixed positions of the yyyy-MM-dd HH:mm:ss text that
			// getAddDate returns (characters 0–3, 5–6 and 8–9). It then joins them with the 年, 月
			// and 日 markers.
			sb.append(resultDate.substring(0, 4));
			sb.append("年");
			sb.append(resultDate.substring(5, 7));
			sb.append("月");
			sb.append(resultDate.substring(8, 10));
			sb.append("日");
			limitDate = sb.toString();
			Log.d("shaha", this.insertDate);
			Log.d("shaha", limitDate);
		} catch (ParseException | NullPointerException e) {
			limitDate = "不明";
		}
		return limitDate;
	}

	/**
	 * 日時と日数を入力したら足した後の日時を返却するメソッド
	 * @param date YYYY-MM-DD HH:MM:SS形式
	 * @param addDay 追加する日数
	 * @return 何日か追加した後のYYYY-MM-DD HH:MM:SS
	 * @throws ParseException 
	 */
	public static String getAddDate(String date, int addDay) throws ParseException{
		//日時を足した後の文字列を生成
		Calendar calendar = Calendar.getInstance();
		// Parsing and formatting use the same pattern and the default time zone, so the output
		// keeps the input's layout. SimpleDateFormat is lenient by default, so out-of-range fields
		// such as month 13 roll into the next year instead of failing. parse(String) also ignores
		// text after the seconds. A null date makes parse throw NullPointerException rather than
		// ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		calendar.setTime(sdf.parse(date));
		// Adding to DAY_OF_MONTH carries over month and year ends, so the result is a real
		// calendar date even when the span crosses several months.
		calendar.add(Calendar.DAY_OF_MONTH, addDay);
		String ret = sdf.format(calendar.getTime());
		return ret;
	}
}
