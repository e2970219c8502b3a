/*
 * Declares an empty abstract class visible only inside this package.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

abstract class TableBase {
}
