/*
 * Describes the Result table, whose rows hold a title, body and extension text tied to a history
 * record by history_id. It provides the column-name constants, the flag and kind codes, the CREATE
 * TABLE statement and a bean whose fields mirror the columns. ResultDao builds its queries and
 * cursor lookups from these constants and fills the bean through its setters.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

/**
 * getCreateTable spells the column names out literally instead of using the COL_ constants, so
 * renaming a constant changes ResultDao's SQL but not the schema.
 */
public class Result {
    public static final String TBL_NAME = "Result";

    public static final String COL_ID   = "id";
    public static final String COL_HISTORY_ID   = "history_id";
    public static final String COL_KIND   = "kind";
    public static final String COL_TITLE = "title";
    public static final String COL_BODY = "body";
    public static final String COL_EXT = "ext";
    public static final String COL_INSERT_DATE   = "insert_date";
    public static final String COL_UPDATE_DATE   = "update_date";
    public static final String COL_FLG_DEL   = "flg_del";
    public static final String COL_DISPLAY_PRIORITY   = "display_priority";


    /**
     * Inverted sense: 0 marks a deleted row and 1 a live one, so a flg_del of 0 must not be read
     * as "not deleted".
     */
    public static final int FLG_DELETED = 0;
    public static final int FLG_EXISTS = 1;

    /**
     * Values for the kind column, matching the two codes listed on the kind field.
     */
    public static final int KIND_NORMAL = 0;
    public static final int KIND_KYUSEI = 1;

    /**
     * ID
     */
    protected Long id = null;
    /**
     * 履歴ID (History.id)
     */
    protected Long historyId = null;
    /**
     * 種類 (状態)
     * 00:通常  01:命数鑑定
     */
    protected Integer kind = null;
    /**
     * タイトル
     */
    protected String title = null;
    /**
     * 本文
     */
    protected String body = null;
    /**
     * 拡張項目(JSON)
     */
    protected String ext = null;
    /**
     * 作成日時
     */
    protected String insertDate = null;
    /**
     * 更新日時
     */
    protected String updateDate = null;
    /**
     * 削除フラグ(0=削除済、1=未削除)
     */
    protected Integer flgDel = null;
    /**
     * 表示優先度
     */
    protected Long displayPriority = null;

    /**
     * Because id is declared INTEGER and is the only primary key column, SQLite makes it an alias
     * for the rowid, so an insert that omits id gets a new one, and db.insert in ResultDao returns
     * it. history_id is the only NOT NULL column; an insert without it fails.
     */
    public static String getCreateTable(){
        StringBuffer query = new StringBuffer();
        query.append("CREATE TABLE [" + TBL_NAME + "] (");
        query.append("[id] INTEGER,");
        query.append("[history_id] INTEGER NOT NULL,");
        query.append("[kind] INTEGER,");
        query.append("[title] TEXT,");
        query.append("[body] TEXT,");
        query.append("[ext] TEXT,");
        query.append("[insert_date] TEXT,");
        query.append("[update_date] TEXT,");
        query.append("[flg_del] INTEGER,");
        query.append("[display_priority] INTEGER,");
        query.append("PRIMARY KEY(id)");
        query.append(")");

        return query.toString();
    }
    /**
     * ID取得
     * @return
     */
    public Long getId() {
        return id;
    }

    /**
     * ID設定
     * @param id
     */
    public void setId(Long id) {
        this.id = id;
    }
    /**
     * 履歴ID取得
     * @return
     */
    public Long getHistoryId() {
        return historyId;
    }

    /**
     * 履歴ID設定
     * @param history_id
     */
    public void setHistoryId(Long history_id) {
        this.historyId = history_id;
    }
    /**
     * 種類取得
     * @return
     */
    public int getKind() {
        // Unboxes the Integer field, so calling this before setKind or a load throws
        // NullPointerException; ResultDao.save calls it, so kind must be set before saving.
        return kind;
    }

    /**
     * 種類設定
     * @param kind
     */
    public void setKind(int kind) {
        this.kind = kind;
    }
    /**
     * タイトル取得
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * タイトル設定
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * 本文取得
     * @return
     */
    public String getBody() {
        return body;
    }

    /**
     * 本文設定
     * @param body
     */
    public void setBody(String body) {
        this.body = body;
    }
    /**
     * 拡張項目(JSON)取得
     * @return
     */
    public String getExt() {
        return ext;
    }

    /**
     * 拡張項目(JSON)設定
     * @param ext
     */
    public void setExt(String ext) {
        this.ext = ext;
    }
    /**
     * 作成日時取得
     * @return
     */
    public String getInsertDate() {
        return insertDate;
    }

    /**
     * 作成日時設定
     * @param insert_date
     */
    public void setInsertDate(String insert_date) {
        this.insertDate = insert_date;
    }
    /**
     * 更新日時取得
     * @return
     */
    public String getUpdateDate() {
        return updateDate;
    }

    /**
     * 更新日時設定
     * @param update_date
     */
    public void setUpdateDate(String update_date) {
        this.updateDate = update_date;
    }
    /**
     * 削除フラグ(0=削除済、1=未削除)取得
     * @return
     */
    public int getFlgDel() {
        // Unboxes flgDel; it throws NullPointerException if the flag was never set.
        return flgDel;
    }

    /**
     * 削除フラグ(0=削除済、1=未削除)設定
     * @param flg_del
     */
    public void setFlgDel(int flg_del) {
        this.flgDel = flg_del;
    }
    /**
     * 表示優先度
     * @return
     */
    public long getDisplayPriority() {
        // Unboxes displayPriority, with the same NullPointerException if it is unset.
        return displayPriority;
    }

    /**
     * 表示優先度設定
     * @param displayPriority
     */
    public void setDisplayPriority(long displayPriority) {
        this.displayPriority = displayPriority;
    }
}
