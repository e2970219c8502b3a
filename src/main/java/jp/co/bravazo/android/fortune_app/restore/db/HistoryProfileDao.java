/*
 * Reads and writes rows of the HistoryProfile table, each tied to a history record through
 * history_id. The database comes from FortuneDbOpenHelper.getInstance on every call. save writes
 * one object inside a transaction, then re-reads it through load so the caller gets the stored row
 * back with its id and dates filled in. The read methods walk a cursor from the first row to past
 * the last and turn each row into an object with getHistoryProfile, the one place that maps column
 * names to setters. Read methods log and swallow exceptions; save lets them propagate after the
 * transaction rolls back.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.Utility;

public class HistoryProfileDao {
    /**
     * Used only to reach the shared helper at the start of each call; no database handle is kept
     * between calls.
     */
    private Context context;

    public HistoryProfileDao(Context context) {
        this.context = context;
    }

    /**
     * 保存
     * @param history_profile 保存対象
     * @return
     */
    public HistoryProfile save(HistoryProfile history_profile) {

        // Stays null if the re-read finds no row, for example when insert returned -1 because the
        // row could not be written.
        HistoryProfile result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getWritableDatabase();



            try {
                // トランザクション開始
                db.beginTransaction();

                ContentValues val = new ContentValues();

                // Each column written here is read back by name in getHistoryProfile, so a column
                // added in one place must be added in the other to survive the round trip through
                // load.
                val.put("history_id", history_profile.getHistoryId());
                val.put("flg_self", history_profile.getFlgSelf());
                val.put("last_name_kanji", history_profile.getLastNameKanji());
                val.put("first_name_kanji", history_profile.getFirstNameKanji());
                val.put("last_name_kana", history_profile.getLastNameKana());
                val.put("first_name_kana", history_profile.getFirstNameKana());
                val.put("nickname", history_profile.getNickname());
                val.put("birth_date", history_profile.getBirthDate());
                val.put("birth_place", history_profile.getBirthPlace());
                val.put("birth_time", history_profile.getBirthTime());
                val.put("sex", history_profile.getSex());
                val.put("blood_type", history_profile.getBlood());
                val.put("ext", history_profile.getExt());

                // A null or empty insert date is replaced with Utility.getCurrentDate(); a
                // non-empty value on the object is stored unchanged, on both insert and update.
                if((history_profile.getInsertDate() == null) || (history_profile.getInsertDate().equals(""))){
                    val.put("insert_date", Utility.getCurrentDate());
                }
                else {
                    val.put("insert_date", history_profile.getInsertDate());
                }

                // Same defaulting for update_date, though on the update branch below this value is
                // replaced again.
                if((history_profile.getUpdateDate() == null) || (history_profile.getUpdateDate().equals(""))){
                    val.put("update_date", Utility.getCurrentDate());
                }
                else {
                    val.put("update_date", history_profile.getUpdateDate());
                }

                // A null id selects insert; any non-null id selects update, even when no row has
                // that id, in which case update changes zero rows and load returns null.
                Long id = history_profile.getId();

                if(id == null) {
                    //新規追加
                    id = db.insert("HistoryProfile", null, val);
                }
                else {
                    //更新
                    val.put("update_date", Utility.getCurrentDate());
                    // update_date has just been overwritten with the current time, so an update
                    // always stamps the save time whatever the object carried, while insert_date
                    // is still taken from the object.
                    db.update("HistoryProfile", val, "id=?", new String[]{String.valueOf(id)});
                }

                // id is now the new row id, -1 if insert failed, or the caller's id. The re-read
                // runs before setTransactionSuccessful, so if that step throws, endTransaction in
                // finally rolls the write back.
                result = load(id);
                // トランザクション成功
                db.setTransactionSuccessful();

            } finally {
                // トランザクション完了
                db.endTransaction();
            }



        return result;
    }


    /**
     * 1件取得
     * @param _id
     * @return
     */
    public HistoryProfile load(Long _id) {

        // Returns null when no row has the id, after closing the cursor. A null id becomes the
        // string "null" through String.valueOf and matches nothing.
        HistoryProfile result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        try {

            try{
                Cursor c;

                c = db.query("HistoryProfile", null, "id=?", new String[]{String.valueOf(_id)}, null, null, null);

                if(c.getCount() == 0){
                    c.deactivate();
                    c.close();
                    return null;
                }

                // Only the first matching row is mapped; any further rows with the same id are
                // ignored.
                c.moveToFirst();

                result = getHistoryProfile(c);

                c.deactivate();
                c.close();
            }
            catch(Exception e){
                // Errors are logged and swallowed, so a failure while mapping gives null, the same
                // as a missing row.
                e.printStackTrace();
            }

        } finally {
        }


        return result;
    }






    /**
     * 全件リスト取得（全プロファイル）
     * @return
     */
    public List<HistoryProfile> list() {

        List<HistoryProfile> result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        result = new ArrayList<HistoryProfile>();

        try {

            try{
                Cursor c;

                // No selection and no ordering, so rows come back in whatever order SQLite returns
                // them.
                c = db.query("HistoryProfile", null, null, null, null, null, null);

                // On an empty table moveToFirst returns false and the cursor is already past the
                // end, so the loop is skipped and an empty list is returned.
                c.moveToFirst();

                while(!c.isAfterLast()){
                    result.add(getHistoryProfile(c));
                    c.moveToNext();
                }

                c.deactivate();
                c.close();
            }
            catch(Exception e){
                // After an error the returned list holds only the rows mapped before it.
                e.printStackTrace();
            }

        } finally {
        }


        return result;
    }


    /**
     * 運勢プロファイル一覧取得（自分自身以外のプロファイルを取得する）
     * @return
     */
    public List<HistoryProfile> listYou() {

        List<HistoryProfile> result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        result = new ArrayList<HistoryProfile>();

        try {

            try{
                Cursor c;

                // Keeps rows whose flg_self is not 0, the complement of the self row that
                // ProfileDao.loadSelf selects with flg_self = 0. A row with a NULL flg_self
                // matches neither filter, because comparisons with NULL are not true in SQL.
                c = db.query("HistoryProfile", null, "flg_self!=?", new String[]{String.valueOf(0)}, null, null, null);

                c.moveToFirst();

                while(!c.isAfterLast()){
                    result.add(getHistoryProfile(c));
                    c.moveToNext();
                }

                c.deactivate();
                c.close();
            }
            catch(Exception e){
                e.printStackTrace();
            }

        } finally {
        }


        return result;
    }



    /**
     * 履歴IDを全件リスト取得（全プロファイル）
     * @return
     */
    public List<HistoryProfile> listByHistoryId(long history_id) {

        List<HistoryProfile> result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        result = new ArrayList<HistoryProfile>();

        try {

            try{
                Cursor c;

                // In SQLite == means the same as =. The id is bound as a decimal string, e.g. "12"
                // for 12, and all profiles of that history are returned, or an empty list if there
                // are none.
                c = db.query("HistoryProfile", null, "history_id==?", new String[]{String.valueOf(history_id)}, null, null, null);

                c.moveToFirst();

                while(!c.isAfterLast()){
                    result.add(getHistoryProfile(c));
                    c.moveToNext();
                }

                c.deactivate();
                c.close();
            }
            catch(Exception e){
                e.printStackTrace();
            }

        } finally {
        }


        return result;
    }










    /**
     * Cursorからプロファイルを取得
     * @param c
     * @return
     */
    private HistoryProfile getHistoryProfile(Cursor c) {
        // Columns are found by name, so the query's column order does not matter. The cursor must
        // already be on a row, which callers ensure with moveToFirst or the isAfterLast loop
        // check.
        HistoryProfile result = new HistoryProfile();

        result.setId(c.getLong(c.getColumnIndex("id")));
        result.setHistoryId(c.getLong(c.getColumnIndex("history_id")));
        result.setFlgSelf(c.getInt(c.getColumnIndex("flg_self")));
        result.setLastNameKanji(c.getString(c.getColumnIndex("last_name_kanji")));
        result.setFirstNameKanji(c.getString(c.getColumnIndex("first_name_kanji")));
        result.setLastNameKana(c.getString(c.getColumnIndex("last_name_kana")));
        result.setFirstNameKana(c.getString(c.getColumnIndex("first_name_kana")));
        result.setNickname(c.getString(c.getColumnIndex("nickname")));
        result.setBirthDate(c.getString(c.getColumnIndex("birth_date")));
        result.setBirthPlace(c.getString(c.getColumnIndex("birth_place")));
        result.setBirthTime(c.getString(c.getColumnIndex("birth_time")));
        result.setSex(c.getInt(c.getColumnIndex("sex")));
        result.setBlood(c.getInt(c.getColumnIndex("blood_type")));
        result.setExt(c.getString(c.getColumnIndex("ext")));
        result.setInsertDate(c.getString(c.getColumnIndex("insert_date")));
        result.setUpdateDate(c.getString(c.getColumnIndex("update_date")));

        return result;
    }


}
