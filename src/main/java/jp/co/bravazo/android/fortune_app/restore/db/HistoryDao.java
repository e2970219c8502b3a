/*
 * Stores and queries History rows through FortuneDbOpenHelper, and removes the Result and
 * HistoryProfile rows tied to each history id when histories are deleted. Each read method runs
 * one query, turns rows into History objects with getHistory, and prints and swallows any
 * exception, so callers get null or an empty list instead of an error. The bulk deletes first list
 * the target histories and then delete them and their child rows in one transaction. The listing
 * must come first, because the child rows are found by History ids that are gone once the History
 * rows are deleted.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.Utility;

public class HistoryDao {
    /**
     * Raw transaction statements. The bulk deletes and deleteDailyFortune use the database's own
     * beginTransaction and endTransaction instead, so a failed delete is rolled back.
     */
    final static String SQL_BEGIN_TR =  "BEGIN TRANSACTION;";
    final static String SQL_COMMIT =  "COMMIT;";

    /**
     * Only used to reach the shared FortuneDbOpenHelper instance on each call; no database handle
     * is kept between calls.
     */
    private Context context;

    public HistoryDao(Context context){
        super();
        this.context = context;
    }

    /**
     * Inserts when the History has no id and otherwise updates the row with that id, inside one
     * transaction. Nothing is caught here: an exception skips setTransactionSuccessful, so
     * endTransaction rolls the work back and the exception reaches the caller.
     */
    public History save(History history){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getWritableDatabase();
        History f = null;
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("menu_id", history.getMenuId());
            cv.put("param_hash", history.getParamHash());
            cv.put("status", history.getStatus());

            // Fall back to the current date when no date is given
            if (history.getInsertDate() == null || history.getInsertDate().equals("")) {
                // A null or empty date is replaced by Utility.getCurrentDate(), so rows saved here
                // get an insert_date, which listByLimitDate and the insert_date ordering rely on.
                cv.put("insert_date", Utility.getCurrentDate());
            } else {
                cv.put("insert_date", history.getInsertDate());
            }
            if (history.getUpdateDate() == null || history.getUpdateDate().equals("")) {
                cv.put("update_date", Utility.getCurrentDate());
            } else {
                cv.put("update_date", history.getUpdateDate());
            }

            cv.put("history_target", history.getHistoryTarget());
            cv.put("flg_del", history.getFlgDel());
            cv.put("date_for_daily_fortune", history.getDailyFortune());

            Long id = history.getId();

            // A null id means a new row. SQLiteDatabase.insert returns the new rowid, or -1 when
            // the insert fails, and load(-1) finds no row, so a failed insert makes save return
            // null.
            if (id == null) {
                id = db.insert("History", null, cv);
            } else {
                // An update always resets update_date to now. insert_date is still written from
                // the History, so updating with an empty insert date moves insert_date to now as
                // well.
                cv.put("update_date", Utility.getCurrentDate());
                db.update("History", cv, "id=?", new String[] { String.valueOf(id) });
            }

            // The row is read back by id, so the caller gets the stored columns (for example the
            // generated id after an insert) rather than its own object.
            f = load(id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return f;
    }

    /**
     * Returns the row with this id, or null when none matches or the query throws. A null id is
     * bound as the text "null" by String.valueOf, which matches no row.
     */
    public History load(Long id){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        History f = null;
        try {
            Cursor c = db.query("History", null, "id=?",
                    new String[] { String.valueOf(id) }, null, null, null);

            if(c.getCount() <= 0){
                c.deactivate();
                c.close();
                return null;
            }
            c.moveToFirst();

            f = getHistory(c);
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return f;
    }

    /**
     * Returns the first matching row with status 2, or null when there is no match.
     * existsPurchased depends on that null.
     */
    public History loadPurchased(Long menuId, String paramHash){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        History f = null;
        try {
            Cursor c = db.query("History", null, "menu_id=? AND param_hash=? AND status =? ",
                    new String[] { String.valueOf(menuId), String.valueOf(paramHash), String.valueOf(2) }, null, null, null);

            if(c.getCount() <= 0){
                c.deactivate();
                c.close();
                return null;
            }
            c.moveToFirst();

            f = getHistory(c);
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return f;
    }


    /**
     * Like loadPurchased, but date_for_daily_fortune must also equal the given text exactly.
     * Returns the first match, or null when there is none or the query throws.
     */
    public History loadDailyFortune(Long menuId, String paramHash, String dateForDailyFortune){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        History f = null;
        try {
            Cursor c = db.query("History", null, "menu_id=? AND param_hash=? AND status =? AND date_for_daily_fortune=? " ,
                    new String[] { String.valueOf(menuId), String.valueOf(paramHash), String.valueOf(2), String.valueOf(dateForDailyFortune) }, null, null, null);

            if(c.getCount() <= 0){
                c.deactivate();
                c.close();
                return null;
            }
            c.moveToFirst();

            f = getHistory(c);
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return f;
    }

    public boolean existsPurchased(Long menuId, String paramHash){
        return loadPurchased(menuId, paramHash) != null;
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order SQLite returns. The result is an
     * empty list when nothing matches or the query fails.
     */
    public List<History> listByMenuId(long menuId){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        List<History> retList = new ArrayList<History>();

        try {
            Cursor c = db.query("History", null, "menu_id=?",
                    new String[] { String.valueOf(menuId) }, null, null, null);

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                retList.add(getHistory(c));
                c.moveToNext();
            }
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retList;
    }

    /**
     * Uses the same status!=2 condition as the History delete in deleteNotPurchased, so the listed
     * rows are the ones that delete removes.
     */
    public List<History> listNotPurchased(){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        List<History> retList = new ArrayList<History>();

        try {
            Cursor c = db.query("History", null, "status!=?",
                    new String[] { String.valueOf(2) }, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                retList.add(getHistory(c));
                c.moveToNext();
            }
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retList;
    }

    /**
     * Returns every history for one param_hash, oldest insert_date first. deleteByParamHash uses
     * these ids to find the child rows to remove.
     */
    public List<History> listByParamHash(String paramHash){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        List<History> retList = new ArrayList<History>();

        try {
            Cursor c = db.query(
                    "History",
                    null,
                    "param_hash=?",
                    new String[] { paramHash },
                    null,
                    null,
                    "insert_date asc"
            );

            c.moveToFirst();
            while (!c.isAfterLast()) {
                retList.add(getHistory(c));
                c.moveToNext();
            }
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retList;
    }

    public List<History> listByParamHashPurchased(String paramHash){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        List<History> retList = new ArrayList<History>();

        try {
            Cursor c = db.query(
                    "History",
                    null,
                    "param_hash=? AND status=? ",
                    new String[] { paramHash, String.valueOf(2) },
                    null,
                    null,
                    "insert_date asc"
            );

            c.moveToFirst();
            while (!c.isAfterLast()) {
                retList.add(getHistory(c));
                c.moveToNext();
            }
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retList;
    }

    /**
     * insert_date is compared as stored text, so the result follows time order only when limitDate
     * and the stored dates share one fixed-width format.
     */
    public List<History> listByLimitDate(String limitDate){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        List<History> retList = new ArrayList<History>();

        try {
            Cursor c = db.query(
                    "History",
                    null,
                    "insert_date<?",
                    new String[] { limitDate },
                    null,
                    null,
                    null
            );

            c.moveToFirst();
            while (!c.isAfterLast()) {
                retList.add(getHistory(c));
                c.moveToNext();
            }
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retList;
    }


    /**
     * Returns each param_hash that has a row with status 2 and history_target 1, ordered by
     * insert_date descending.
     */
    public List<String> paramHashListPurchased(){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        List<String> retList = new ArrayList<String>();

        try {
            // The leading true makes this SELECT DISTINCT over the single param_hash column, so a
            // hash shared by several matching rows appears once.
            Cursor c = db.query(
                    true,
                    "History",
                    new String[] { "param_hash" },
                    "status=? AND history_target=?",
                    new String[] { String.valueOf(2), String.valueOf(1) },
                    null,
                    null,
                    "insert_date desc",
                    null
            );

            c.moveToFirst();
            while (!c.isAfterLast()) {
                retList.add(c.getString(c.getColumnIndex("param_hash")));

                c.moveToNext();
            }
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retList;
    }

    /**
     * Deletes the Result rows of all given histories in one statement, with one placeholder per
     * history. For three histories the clause becomes "history_id IN(?,?,?)" with the three ids
     * bound. It runs on the caller's db, so it joins the caller's transaction, and exceptions go
     * to the caller.
     */
    public void deleteResultByHistories(ArrayList<History> list, SQLiteDatabase db)
            throws Exception{

        int count = 0;
        StringBuffer where = new StringBuffer();
        StringBuffer replace = new StringBuffer();
        String[] history_ids = new String[list.size()];

        where.append("history_id IN(");

        int index = 0;
        Iterator<History> iterator = list.iterator();
        while(iterator.hasNext()){
            history_ids[index] = String.valueOf(iterator.next().getId());

            if(iterator.hasNext()){
                replace.append("?,");
            } else {
                replace.append("?)");
            }

            count++;
            index++;
        }

        where.append(replace);

        // For an empty list the clause is still "history_id IN(" with no placeholders, so the
        // delete is skipped instead of sending an incomplete statement.
        if(count != 0){
            db.delete("Result", where.toString(), history_ids);
        }
    }

    /**
     * Issues one delete per history id on the caller's db, so these deletes share the caller's
     * transaction.
     */
    public void deleteHistoryProfileByHistories(ArrayList<History> list, SQLiteDatabase db){
        for(History h: list){
            db.delete(HistoryProfile.TBL_NAME, HistoryProfile.COL_HISTORY_ID + "=?",
                    new String[] { String.valueOf(h.getId()) });
        }
    }

    /**
     * 購入していないデータを全て削除
     */
    public void deleteNotPurchased(){
        //対象一覧
        List<History> list = listNotPurchased();

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getWritableDatabase();

        try{
            db.beginTransaction();
            db.delete("History", "status!=?",
                    new String[] { String.valueOf(2) });

            // Child rows are deleted by the ids listed before the transaction began. The cast
            // holds because listNotPurchased builds an ArrayList, as do the list methods used by
            // the other bulk deletes.
            deleteResultByHistories((ArrayList<History>)list, db);

            deleteHistoryProfileByHistories((ArrayList<History>)list, db);

            db.setTransactionSuccessful();

        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * param_hashで削除
     */
    public void deleteByParamHash(String paramHash){
        //対象一覧
        List<History> list = listByParamHash(paramHash);

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getWritableDatabase();
        try{
            db.beginTransaction();

            db.delete("History", "param_hash=?",
                    new String[] { paramHash });

            deleteResultByHistories((ArrayList<History>)list, db);

            deleteHistoryProfileByHistories((ArrayList<History>)list, db);

            db.setTransactionSuccessful();
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every history with this menu id and its Result and HistoryProfile rows, in the same
     * list-then-delete order as deleteNotPurchased.
     */
    public void deleteByMenuId(long menuId){
        //対象一覧
        List<History> list = listByMenuId(menuId);

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getWritableDatabase();

        try{
            db.beginTransaction();
            db.delete("History", "menu_id=?",
                    new String[] { String.valueOf(menuId) });

            deleteResultByHistories((ArrayList<History>)list, db);

            deleteHistoryProfileByHistories((ArrayList<History>)list, db);

            db.setTransactionSuccessful();
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 指定した日時より前のデータを削除
     */
    public void deleteAfterLimit(String limitDate){
        //対象一覧
        List<History> list = listByLimitDate(limitDate);

        // Removes histories whose insert_date sorts before limitDate as text, using the same
        // condition as listByLimitDate, together with their child rows.
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getWritableDatabase();

        try{
            db.beginTransaction();

            db.delete("History", "insert_date<?",
                    new String[] { limitDate });

            deleteResultByHistories((ArrayList<History>)list, db);

            deleteHistoryProfileByHistories((ArrayList<History>)list, db);

            db.setTransactionSuccessful();

        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * HistoryIdでデータを削除
     */
    public void delete(History h){

        // Unlike deleteDailyFortune there is no catch here, so a failed delete is rolled back and
        // its exception reaches the caller.
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getWritableDatabase();

        try {
            db.beginTransaction();
            //History削除
            db.delete("History", "id=?",
                new String[] { String.valueOf(h.getId()) });

            //Result削除
            db.delete("Result", "history_id=?",
                new String[] { String.valueOf(h.getId()) });

            //HistoryProfile削除
            db.delete(HistoryProfile.TBL_NAME, HistoryProfile.COL_HISTORY_ID + "=?",
                new String[] { String.valueOf(h.getId()) });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * HistoryIdでデータを削除 日替わり用
     */
    public void deleteDailyFortune(History h){
        // Runs the same three deletes as delete, but exceptions are printed and swallowed, so the
        // caller cannot tell a rolled-back delete from one that succeeded.
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            //削除
            db.delete("History", "id=?",
                new String[] { String.valueOf(h.getId()) });
            db.delete("Result", "history_id=?",
                new String[] { String.valueOf(h.getId())} );
            db.delete(HistoryProfile.TBL_NAME, HistoryProfile.COL_HISTORY_ID + "=?",
                new String[] { String.valueOf(h.getId()) });
            db.setTransactionSuccessful();
        }catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies the nine History columns from the current cursor row. The cursor must already be on a
     * row, and columns are looked up by name, so the query must select all of them; the null
     * column lists above do.
     */
    private History getHistory(Cursor c) {
        History f = new History();

        f.setId(c.getLong(c.getColumnIndex("id")));
        f.setMenuId(c.getLong(c.getColumnIndex("menu_id")));
        f.setParamHash(c.getString(c.getColumnIndex("param_hash")));
        f.setStatus(c.getInt(c.getColumnIndex("status")));
        f.setInsertDate(c.getString(c.getColumnIndex("insert_date")));
        f.setUpdateDate(c.getString(c.getColumnIndex("update_date")));
        f.setHistoryTarget(c.getInt(c.getColumnIndex("history_target")));
        f.setFlgDel(c.getLong(c.getColumnIndex("flg_del")));
        f.setDailyFortune(c.getString(c.getColumnIndex("date_for_daily_fortune")));

        return f;
    }


    /**
     * 日替わり用
     * 指定日より前のデータを取得する
     * @param menuId メニューID
     * @param dateForDailyFortune 基準日
     */
    public History getDailyFortuneHistory(Long menuId, String dateForDailyFortune){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        History f = null;
        try {
            // Returns the first row for the menu whose date_for_daily_fortune sorts before the
            // given date as text. With no ORDER BY, this query does not fix which row comes first
            // when several match.
            Cursor c = db.query("History", null, "menu_id=? AND date_for_daily_fortune<?" ,
                    new String[] { String.valueOf(menuId), String.valueOf(dateForDailyFortune)  }, null, null, null);

            if(c.getCount() <= 0){
                c.deactivate();
                c.close();
                return null;
            }
            c.moveToFirst();

            f = getHistory(c);
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return f;
    }

    /**
     * 日替わり用
     * paramHashが異なるデータを取得する
     * @param menuId メニューID
     * @param paramHash param_hash値
     */
    public History getProfileChangeDaily(Long menuId, String paramHash) {
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        History f = null;
        try {
            // A null paramHash is bound as the text "null". Rows whose param_hash is NULL never
            // satisfy "<>", so they are never returned.
            Cursor c = db.query("History", null, "menu_id=? AND param_hash<>?" ,
                    new String[] { String.valueOf(menuId), String.valueOf(paramHash)  }, null, null, null);
            if(c.getCount() <= 0){
                c.deactivate();
                c.close();
                return null;
            }
            c.moveToFirst();
            f = getHistory(c);
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return f;
    }

    /**
     * 日替わり用
     * 指定日のデータを取得する
     */
    public History getToDayFortuneHistory(Long menuId, String paramHash, String dateForDailyFortune){
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        History f = null;
        try {
            // Unlike loadDailyFortune this does not filter on status, so it returns that day's row
            // whatever its status.
            Cursor c = db.query("History", null,
                    "menu_id=? AND param_hash=? AND date_for_daily_fortune=?" ,
                    new String[] { String.valueOf(menuId), String.valueOf(paramHash), String.valueOf(dateForDailyFortune) }, null, null, null);
            if(c.getCount() <= 0){
                c.deactivate();
                c.close();
                return null;
            }
            c.moveToFirst();
            f = getHistory(c);
            c.deactivate();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return f;
    }

    /**
     * 日替わり用
     * replacedとreplacementを入れ替える。
     *
     * @param replaced history
     * @param replacement history
     * @return 成功:true 失敗:false
     */
    public boolean replace(History replaced, History replacement) {
        // Sets replaced to status 0 and replacement to status 2 in one transaction, so either both
        // changes apply or neither does.
        Long replacedId = replaced.getId();
        Long replacementId = replacement.getId();

        boolean success = false;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getWritableDatabase();

        ContentValues replacedHis = new ContentValues();
        ContentValues replacementHis = new ContentValues();

        //replacedは未購入状態にする。
        replacedHis.put("status", 0);
        //replacementを購入済み状態にする。
        replacementHis.put("status", 2);

        try {
            db.beginTransaction();

            db.update("History", replacedHis, "id=?",
                    new String[] { String.valueOf(replacedId) });
            db.update("History", replacementHis, "id=?",
                    new String[] { String.valueOf(replacementId) });

            db.setTransactionSuccessful();

            // Set only after both updates ran without throwing. An id that matches no row changes
            // nothing but still counts as success, while any exception is swallowed and the method
            // returns false.
            success = true;
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }

        return success;
    }
}
