/*
 * Checks that each HistoryDao single-row lookup returns null (or false, for the exists check) on
 * an empty database and closes the cursor it opens. A cursor factory is set on the shared writable
 * database by reflection and records every cursor made. After the six lookups the test counts
 * those cursors and checks that each one is closed.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.bravazo.android.fortune_app.AppHost;

/** HistoryDao's single-row lookups, which no job reaches yet. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {

    @Test
    public void lookupsWithNoRowReturnNullAndCloseTheirCursors() {
        AppHost.freshLegacyDb();
        Context app = RuntimeEnvironment.getApplication();
        // Every cursor the database makes is kept, to see that each one gets closed.
        List<Cursor> cursors = new ArrayList<>();
        // The factory goes on the database object that FortuneDbOpenHelper.getInstance returns, so
        // the count of six holds only if the DAO queries that same object.
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(app).getWritableDatabase();
        // mCursorFactory is a private field of SQLiteDatabase. The factory builds the same
        // SQLiteCursor a query would otherwise get, and only adds it to the list.
        ReflectionHelpers.setField(db, "mCursorFactory", (SQLiteDatabase.CursorFactory) (d, driver, table, query) -> {
            Cursor c = new SQLiteCursor(driver, table, query);
            cursors.add(c);
            return c;
        });
        HistoryDao dao = new HistoryDao(app);

        // The same hash and id are used throughout; the database is fresh, so no row matches.
        assertNull(dao.loadPurchased(1L, "hashA"));
        assertFalse(dao.existsPurchased(1L, "hashA"));
        assertNull(dao.loadDailyFortune(1L, "hashA", "20240101"));
        assertNull(dao.getDailyFortuneHistory(1L, "20240101"));
        assertNull(dao.getProfileChangeDaily(1L, "hashA"));
        assertNull(dao.getToDayFortuneHistory(1L, "hashA", "20240101"));
        // Six lookups, one cursor each; a lookup that opened more than one would change this
        // count.
        assertEquals(6, cursors.size());
        for (Cursor c : cursors) {
            // A cursor left open by any lookup fails here.
            assertTrue(c.isClosed());
        }
    }
}
