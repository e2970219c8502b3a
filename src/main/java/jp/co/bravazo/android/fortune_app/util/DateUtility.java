/*
 * Static date helpers built on Calendar and SimpleDateFormat, which use the device's default time
 * zone and locale. They cover day differences between millisecond timestamps, timestamp
 * formatting, a run of consecutive yyyyMMdd strings, and age in full years from a yyyyMMdd birth
 * date.
 */
package jp.co.bravazo.android.fortune_app.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日付に関しての色々な機能を提供.
 */
public class DateUtility {

	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private DateUtility() {}

	/**
	 * 日数計算.
	 *
	 * @param start 開始時間 ミリ秒
	 * @param end 終了時間 ミリ秒
	 * @return 日数 days
	 */
	public static int diffDays(final long start, final long end) {
		// Divides by 86,400,000 ms per day and truncates toward zero. A gap of 129,600,000 ms (36
		// hours) gives 1, and the result is negative when end is before start.
		return (int)((end - start) / (1000 * 60 * 60 * 24));
	}

	/**
	 * long型のミリ秒を指定形式の文字列に変換.
	 *
	 * @param date
	 * @param format
	 * @return
	 */
	public static String convertDateToString(long date, String format) {
		// A new formatter is built on each call; the long is boxed, and DateFormat reads a Number
		// as milliseconds since the epoch.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	/**
	 * long型のミリ秒を文字列に変換.
	 *
	 * 形式は yyyyMMdd_HHmmss_SSS.
	 *
	 * @param date
	 * @return
	 */
	public static String convertDateToString(long date) {
		return convertDateToString(date, "yyyyMMdd_HHmmss_SSS");
	}

	/**
	 * fromの日からlength日分の日付文字列(yyyyMMdd)を返す.
	 *
	 * @param from
	 * @param length
	 * @return
	 */
	public static List<String> getDateStrings(final long from, final int length) {
		// A length of 0 returns an empty list; a negative length makes the ArrayList constructor
		// throw.
		final List<String> res = new ArrayList<String>(length);

		final Calendar toDate = Calendar.getInstance();
		toDate.setTimeInMillis(from);
		// 時分秒を0:00:00にセット
		toDate.set(Calendar.HOUR_OF_DAY, 0);
		toDate.set(Calendar.MINUTE, 0);
		toDate.set(Calendar.SECOND, 0);
		toDate.set(Calendar.MILLISECOND, 0);

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		for (int i = 0; i < length; i++) {
			res.add(sdf.format(toDate.getTime()));
			toDate.add(Calendar.DATE, 1);
		}

		return res;
	}

	/**
	 * 満年齢を算出.
	 *
	 * @param birthDay
	 * @return
	 */
	public static int calcAge(String birthDay) {

		int result = 0;

		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Calendar birthDate = Calendar.getInstance();
			birthDate.setTime(sdf.parse(birthDay));

			// 現在
			Calendar today = Calendar.getInstance();
			// The first value is the difference in years; one is subtracted below if this year's
			// birthday has not come yet.
			result = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
			// 年を除いて比較し、誕生日前なら1引く
			birthDate.clear(Calendar.YEAR);
			today.clear(Calendar.YEAR);
			if (birthDate.after(today)) {
				result -= 1;
			}
		} catch (Exception e) {
			// A null or unparseable birth date yields 0 rather than an exception.
			result = 0;
		}
		return result;
	}

}
