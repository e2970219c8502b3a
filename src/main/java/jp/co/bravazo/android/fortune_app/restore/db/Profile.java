/*
 * Holds one row of the legacy Profile table in boxed fields, so a column that was never set stays
 * null rather than 0. It also builds the table's CREATE statement. Fields are protected so
 * subclasses can reach them directly. Getters and setters pass values through unchanged, with no
 * range or format checks.
 */
package jp.co.bravazo.android.fortune_app.restore.db;

/**
 * Row form of one profile of the legacy Profile table, read by ProfileDao. HistoryProfile extends
 * it with history_id. FortuneDbOpenHelper calls getCreateTable by reflection.
 */
public class Profile {
	/**
	 * Bracket-quoted in the CREATE statement.
	 */
	public static final String TBL_NAME = "Profile";

	/**
	 * Boxed so an unsaved row has no id; inserting null into the rowid alias makes SQLite choose
	 * one.
	 */
	protected Long id = null;
	protected Integer flgSelf = null;		// 0:自分, それ以外:相手
	protected String lastNameKanji = null;
	protected String firstNameKanji = null;
	protected String lastNameKana = null;
	protected String firstNameKana = null;
	protected String nickname = null;
	protected String birthDate = null;		// yyyyMMdd
	protected String birthPlace = null;
	protected String birthTime = null;
	protected Integer sex = null;			// 0:男性, 1:女性
	protected String ext = null;			// 拡張項目
	/**
	 * Kept as the TEXT stored in the table, without parsing.
	 */
	protected String insertDate = null;
	protected String updateDate = null;
	protected Integer blood = null;			// 血液型 (列名 blood_type)

	/**
	 * The columns are those of HistoryProfile less history_id; id is the rowid alias.
	 */
	public static String getCreateTable(){
		// Only flg_self is NOT NULL, so an insert must set flgSelf; every other column accepts
		// null. Identifiers are bracket-quoted for SQLite, and the statement has no trailing
		// semicolon.
		return new StringBuffer()
			.append("CREATE TABLE [" + TBL_NAME + "] (")
			.append("[id] INTEGER,")
			.append("[flg_self] INTEGER NOT NULL,")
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

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getFlgSelf() {
		return flgSelf;
	}

	public void setFlgSelf(Integer flgSelf) {
		this.flgSelf = flgSelf;
	}

	public String getLastNameKanji() {
		return lastNameKanji;
	}

	public void setLastNameKanji(String lastNameKanji) {
		this.lastNameKanji = lastNameKanji;
	}

	public String getFirstNameKanji() {
		return firstNameKanji;
	}

	public void setFirstNameKanji(String firstNameKanji) {
		this.firstNameKanji = firstNameKanji;
	}

	public String getLastNameKana() {
		return lastNameKana;
	}

	public void setLastNameKana(String lastNameKana) {
		this.lastNameKana = lastNameKana;
	}

	public String getFirstNameKana() {
		return firstNameKana;
	}

	public void setFirstNameKana(String firstNameKana) {
		this.firstNameKana = firstNameKana;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getBirthTime() {
		return birthTime;
	}

	public void setBirthTime(String birthTime) {
		this.birthTime = birthTime;
	}

	/**
	 * null when the row was not read from the table; rows read by the DAOs always carry a value.
	 */
	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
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

	public Integer getBlood() {
		return blood;
	}

	public void setBlood(Integer blood) {
		this.blood = blood;
	}
}
