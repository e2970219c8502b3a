/*
 * Describes the HistoryProfile table, a Profile tied to a history id, and builds its CREATE TABLE
 * statement. HistoryDao uses the table and column names to delete the profiles of a history.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

public class HistoryProfile extends Profile {
	
	public static final String TBL_NAME = "HistoryProfile";
	/**
	 * Links a profile row to a History id; HistoryDao deletes profiles by this column.
	 */
	public static final String COL_HISTORY_ID = "history_id";
	
	protected Long historyId = null;

    /**
     * Identifiers are bracket-quoted. Declaring id INTEGER with PRIMARY KEY(id) makes it SQLite's
     * rowid, so an insert without an id gets one assigned.
     */
    public static String getCreateTable(){
        return new StringBuffer()
               .append("CREATE TABLE [" + TBL_NAME + "] (")
               .append("[id] INTEGER,")
               .append("[flg_self] INTEGER NOT NULL,")
               .append("[" + COL_HISTORY_ID + "] INTEGER NOT NULL,")
               .append("[last_name_kanji] TEXT,")
               .append("[first_name_kanji] TEXT,")
               .append("[last_name_kana] TEXT,")
               .append("[first_name_kana] TEXT,")
               .append("[nickname] TEXT,")
               .append("[birth_date] TEXT,")
               .append("[birth_place] TEXT,")
               .append("[birth_time] TEXT,")
               .append("[sex] INTEGER,")
               .append("[ext] TEXT,")
               .append("[insert_date] TEXT,")
               .append("[update_date] TEXT,")
               .append("[blood_type] INTEGER,")
               .append("PRIMARY KEY(id) ")
               .append(") ")
               .toString();
    }

    public Long getHistoryId() {
        return historyId;
    }

    public void setHistoryId(Long historyId) {
        this.historyId = historyId;
    }

}
