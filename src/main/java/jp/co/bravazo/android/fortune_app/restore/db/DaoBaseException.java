/*
 * Checked exception carrying only a message, for data-access errors in this package.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

public class DaoBaseException extends Exception {

	public DaoBaseException(String message){
		super(message);
	}
}
