/*
 * Reads and writes rows of the Profile table, where flg_self = 0 marks the user's own profile and
 * any other value marks someone else's. save inserts or updates inside a transaction and re-reads
 * the row through load. The list, count and self methods filter on flg_self and map each row
 * through getProfile. loadSelf and delete pass failures to the caller. The other readers log them
 * and return null, a partial or empty list, zero or false.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.Utility;

public class ProfileDao {
    /**
     * Only used to fetch the shared helper on each call; no database handle is cached.
     */
    private Context context;

    public ProfileDao(Context context) {
        this.context = context;
    }

    /**
     * 保存
     * @param profile 保存対象
     * @return
     */
    public Profile save(Profile profile) {

        // Remains null when the re-read finds no row, as after a failed insert that returned -1.
        Profile result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getWritableDatabase();



            try {
                // トランザクション開始
                db.beginTransaction();

                ContentValues val = new ContentValues();

                // Profile rows have no history_id column; otherwise the values match
                // HistoryProfileDao.save and are read back by name in getProfile.
                val.put("flg_self", profile.getFlgSelf());
                val.put("last_name_kanji", profile.getLastNameKanji());
                val.put("first_name_kanji", profile.getFirstNameKanji());
                val.put("last_name_kana", profile.getLastNameKana());
                val.put("first_name_kana", profile.getFirstNameKana());
                val.put("nickname", profile.getNickname());
                val.put("birth_date", profile.getBirthDate());
                val.put("birth_place", profile.getBirthPlace());
                val.put("birth_time", profile.getBirthTime());
                val.put("sex", profile.getSex());
                val.put("blood_type", profile.getBlood());
                val.put("ext", profile.getExt());

                // A null or empty insert date becomes Utility.getCurrentDate(); a non-empty one is
                // stored as given.
                if((profile.getInsertDate() == null) || (profile.getInsertDate().equals(""))){
                    val.put("insert_date", Utility.getCurrentDate());
                }
                else {
                    val.put("insert_date", profile.getInsertDate());
                }

                // update_date is defaulted the same way; an update replaces it again below.
                if((profile.getUpdateDate() == null) || (profile.getUpdateDate().equals(""))){
                    val.put("update_date", Utility.getCurrentDate());
                }
                else {
                    val.put("update_date", profile.getUpdateDate());
                }

                // A null id means a new row; a non-null id updates that row, and if none exists
                // nothing changes and load later returns null.
                Long id = profile.getId();

                if(id == null) {
                    //新規追加
                    id = db.insert("Profile", null, val);
                }
                else {
                    //更新
                    val.put("update_date", Utility.getCurrentDate());
                    // Because update_date was just overwritten, an update always records the time
                    // of this save.
                    db.update("Profile", val, "id=?", new String[]{String.valueOf(id)});
                }

                // Re-reading before setTransactionSuccessful means a throw at that point leaves
                // the transaction unmarked, and endTransaction rolls the write back.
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
    public Profile load(Long _id) {

        // No matching row, including a null id turned into "null", closes the cursor and gives a
        // null result.
        Profile result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        try {

            try{
                Cursor c;

                c = db.query("Profile", null, "id=?", new String[]{String.valueOf(_id)}, null, null, null);

                if(c.getCount() == 0){
                    c.deactivate();
                    c.close();
                    return null;
                }

                // Only the first matching row is mapped.
                c.moveToFirst();

                result = getProfile(c);

                c.deactivate();
                c.close();
            }
            catch(Exception e){
                // Logged and swallowed, so a mapping failure returns null like a missing id.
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
    public List<Profile> list() {

        List<Profile> result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        result = new ArrayList<Profile>();

        try {

            try{
                Cursor c;

                c = db.query("Profile", null, null, null, null, null, null);

                // An empty table skips the loop, since the cursor starts past the end, and returns
                // an empty list.
                c.moveToFirst();

                while(!c.isAfterLast()){
                    result.add(getProfile(c));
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
     * 運勢プロファイル一覧取得（自分自身以外のプロファイルを取得する）
     * @return
     */
    public List<Profile> listYou() {

        List<Profile> result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        result = new ArrayList<Profile>();

        try {

            try{
                Cursor c;

                // flg_self != 0 excludes the self row; rows with NULL flg_self are excluded too,
                // because NULL comparisons are not true.
                c = db.query("Profile", null, "flg_self!=?", new String[]{String.valueOf(0)}, null, null, null);

                c.moveToFirst();

                while(!c.isAfterLast()){
                    result.add(getProfile(c));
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
     * 自分自身を取得する（1件でなければ例外）
     * @return
     * @throws Exception
     */
    public Profile loadSelf() throws Exception {

        Profile result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        try {

            try{
                Cursor c;

                // The self row is the one with flg_self = 0, and exactly one must exist.
                c = db.query("Profile", null, "flg_self=?", new String[]{String.valueOf(0)}, null, null, null);

                // Zero rows and two or more rows both end in a bare Exception after the cursor is
                // closed, so callers cannot tell the two cases apart; isExistsSelf checks the same
                // condition without throwing.
                if(c.getCount() != 1){
                    c.deactivate();
                    c.close();
                    throw new Exception();
                }

                c.moveToFirst();
                result = getProfile(c);


                c.deactivate();
                c.close();
            }
            catch(Exception e){
                // The catch only rethrows, so both the count failure and any query error reach the
                // caller.
                throw e;
            }

        } finally {
        }


        return result;
    }


    /**
     * 自分自身を取得し、存在しているかどうかをチェックする
     * @return
     */
    public boolean isExistsSelf() {

        // The list only gives the mapped row somewhere to go; it is discarded and only the boolean
        // is returned.
        List<Profile> result = null;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();
        result = new ArrayList<Profile>();

        try {

            try{
                Cursor c;

                // Same query as loadSelf, so this returns true exactly when loadSelf would
                // succeed.
                c = db.query("Profile", null, "flg_self=?", new String[]{String.valueOf(0)}, null, null, null);

                // 1件でなければ以降の処理で例外となり false を返す
                if(c.getCount() != 1){
                    c.deactivate();
                    c.close();
                    // The cursor is closed before being cleared, so the NullPointerException from
                    // the next call does not leave it open.
                    c = null;
                }

                c.moveToFirst();
                result.add(getProfile(c));

                c.deactivate();
                c.close();

            }
            catch(Exception e){
                e.printStackTrace();
                return false;
            }

        } finally {
        }

        // Reached only when exactly one self row was found and mapped.
        return true;
    }




    /**
     * 運勢プロファイル件数取得
     * @return
     */
    public int countYou() {

        int result = 0;

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getReadableDatabase();

        try {

            try{
                Cursor c;

                // Uses the same filter as listYou, so the count matches that list's size when
                // neither fails; a query error leaves the count at 0.
                c = db.query("Profile", null, "flg_self!=?", new String[]{String.valueOf(0)}, null, null, null);

                result = c.getCount();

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
     * 削除
     * @param _id 削除対象ID
     * @throws Exception
     */
    public void delete(Long _id) throws Exception {

        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(context)
                .getWritableDatabase();



        try {
            // トランザクション開始
            db.beginTransaction();

            // A missing id deletes nothing and is not an error; a null id is bound as "null" and
            // matches no row.
            db.delete("Profile", "id=?", new String[]{String.valueOf(_id)});

            // トランザクション成功
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            // Logged, then rethrown. endTransaction in finally then rolls back, since
            // setTransactionSuccessful was not reached.
            throw e;
        } finally {
            // トランザクション完了
            db.endTransaction();
        }


    }


    /**
     * Cursorからプロファイルを取得
     * @param c
     * @return
     */
    private Profile getProfile(Cursor c) {
        // Maps the current cursor row by column name; the caller must have positioned the cursor
        // on a row.
        Profile result = new Profile();

        result.setId(c.getLong(c.getColumnIndex("id")));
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
