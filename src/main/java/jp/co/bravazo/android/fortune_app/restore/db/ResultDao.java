/*
 * Saves and reads Result rows using the table and column constants from Result. save writes every
 * column except id inside a transaction. It chooses insert or update by whether the object has an
 * id, then re-reads the stored row through load. listByHistoryId returns the results of one
 * history ordered by display_priority, and getResult maps each cursor row back into an object.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.Utility;

public class ResultDao {
    private Context context;

    public ResultDao(Context context) {
        this.context = context;
    }

    /**
     * 保存
     * @param result 保存対象
     * @return
     */
    public Result save(Result result) {

        Result res = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getWritableDatabase();



            try {
                // トランザクション開始
                db.beginTransaction();

                ContentValues val = new ContentValues();

                // getKind, getFlgDel and getDisplayPriority unbox their fields, so all three must
                // be set or save throws NullPointerException before anything is written. A null
                // history id hits the NOT NULL column, so insert returns -1 and save returns null.
                val.put("history_id", result.getHistoryId());
                val.put("kind", result.getKind());
                val.put("title", result.getTitle());
                val.put("body", result.getBody());
                val.put("ext", result.getExt());

                // A null or empty insert date becomes Utility.getCurrentDate(); otherwise the
                // given value is kept.
                if((result.getInsertDate() == null) || (result.getInsertDate().equals(""))){
                    val.put("insert_date", Utility.getCurrentDate());
                }
                else {
                    val.put("insert_date", result.getInsertDate());
                }

                // Defaulted the same way; an update overwrites it again below.
                if((result.getUpdateDate() == null) || (result.getUpdateDate().equals(""))){
                    val.put("update_date", Utility.getCurrentDate());
                }
                else {
                    val.put("update_date", result.getUpdateDate());
                }

                val.put("flg_del", result.getFlgDel());
                val.put("display_priority", result.getDisplayPriority());

                // A null id inserts and SQLite assigns the rowid; a non-null id updates that row,
                // or nothing if none exists, and load then returns null.
                Long id = result.getId();

                if(id == null) {
                    //新規追加
                    id = db.insert(Result.TBL_NAME, null, val);
                }
                else {
                    //更新
                    val.put("update_date", Utility.getCurrentDate());
                    // update_date was just set to the current time, so every update records when
                    // it was saved.
                    db.update(Result.TBL_NAME, val, Result.COL_ID + "=?", new String[]{String.valueOf(id)});
                }

                // Re-read before setTransactionSuccessful, so a throw at that point leaves the
                // transaction unmarked and endTransaction rolls the write back.
                res = load(id);
                // トランザクション成功
                db.setTransactionSuccessful();

            } finally {
                // トランザクション完了
                db.endTransaction();
            }



        return res;
    }


    /**
     * IDで1件取得
     * @param _id
     * @return
     */
    public Result load(Long _id) {

        // No row for the id, or a null id passed as "null", closes the cursor and yields null.
        Result result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        try {

            try{
                Cursor c;

                c = db.query(Result.TBL_NAME, null, Result.COL_ID + "=?", new String[]{String.valueOf(_id)}, null, null, null);

                if(c.getCount() == 0){
                    c.deactivate();
                    c.close();
                    return null;
                }

                c.moveToFirst();

                result = getResult(c);

                c.deactivate();
                c.close();
            }
            catch(Exception e){
                // Logged and swallowed, so a failure while mapping returns null like a missing
                // row.
                e.printStackTrace();
            }

        } finally {
        }


        return result;
    }



    /**
     * 履歴IDで全件リスト取得（優先度でソート）
     * @return
     */
    public List<Result> listByHistoryId(long history_id) {

        List<Result> result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        result = new ArrayList<Result>();

        try {

            try{
                Cursor c;

                // Sorted ascending by display_priority, e.g. priorities 3, 1, 2 come back as 1, 2,
                // 3. SQLite puts NULL priorities first and leaves ties unordered. flg_del is not
                // filtered, so rows flagged deleted are included.
                c = db.query(Result.TBL_NAME, null, Result.COL_HISTORY_ID + "=?", new String[]{String.valueOf(history_id)}, null, null, Result.COL_DISPLAY_PRIORITY + " asc");

                // Unlike the profile list methods, no match returns null rather than an empty
                // list, so callers must check for null.
                if(c.getCount() == 0){
                    c.deactivate();
                    c.close();
                    return null;
                }

                c.moveToFirst();

                while(!c.isAfterLast()){
                    result.add(getResult(c));
                    c.moveToNext();
                }

                c.deactivate();
                c.close();
            }
            catch(Exception e){
                // After an error the list holds only rows mapped before it.
                e.printStackTrace();
            }

        } finally {
        }


        return result;
    }





    /**
     * Cursorから運勢履歴を取得
     * @param c
     * @return
     */
    private Result getResult(Cursor c) {
        // Looks up columns through the same COL_ constants the queries use; the caller must have
        // positioned the cursor on a row.
        Result result = new Result();

        result.setId(c.getLong(c.getColumnIndex(Result.COL_ID)));
        result.setHistoryId(c.getLong(c.getColumnIndex(Result.COL_HISTORY_ID)));
        result.setKind(c.getInt(c.getColumnIndex(Result.COL_KIND)));
        result.setTitle(c.getString(c.getColumnIndex(Result.COL_TITLE)));
        result.setBody(c.getString(c.getColumnIndex(Result.COL_BODY)));
        result.setExt(c.getString(c.getColumnIndex(Result.COL_EXT)));
        result.setInsertDate(c.getString(c.getColumnIndex(Result.COL_INSERT_DATE)));
        result.setUpdateDate(c.getString(c.getColumnIndex(Result.COL_UPDATE_DATE)));
        result.setFlgDel(c.getInt(c.getColumnIndex(Result.COL_FLG_DEL)));
        result.setDisplayPriority(c.getLong(c.getColumnIndex(Result.COL_DISPLAY_PRIORITY)));

        return result;
    }


}
