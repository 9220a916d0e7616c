package com.draratro.filemgr.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日付関係のクラスです。
 *
 */
public class DateTool {

	/**
	 * デフォルトの日付フォーマットです。
	 */
	public static final String DEFAULT_FORMAT = "yyyy-MM-dd.HH:mm:ss";

	/**
	 * 画面での日付フォーマットです。
	 */
	public static final String DATE_FORMAT_SHOW = "yyyy/MM/dd HH:mm:ss";
	/**
	 * ファイル名に使用する日付フォーマットです。
	 */
	public static final String FILE_NAME_FORMAT = "yyyyMMddHHmmss";

	/**
	 * 日付フォーマットです。
	 */
	public static final String FORMAT_DATE = "yyyy/MM/dd";
	/**
	 * 時間フォーマットです。
	 */
	public static final String FORMAT_TIME = "HH:mm:ss";

	/**
	 * 標準日付フォーマットに基づいて日付に変換します。
	 *
	 * @param source 日付文字列
	 * @return 日付/時刻を表す Date オブジェクト
	 * @throws DateFormatException 指定のフォーマットに一致しない場合
	 */
	public static Date parseDate(String source) throws DateFormatException {
		// Uses DEFAULT_FORMAT, so the text must have a dot between the date and time parts, not a
		// space.
		return parse(DEFAULT_FORMAT, source);
	}

	/**
	 * 任意の日付フォーマットに基づいて日付に変換します。
	 *
	 * @param format 日付フォーマット
	 * @param source 日付文字列
	 * @return 日付/時刻を表す Date オブジェクト
	 * @throws DateFormatException 指定のフォーマットに一致しない場合
	 */
	public static Date parseDate(String format, String source) throws DateFormatException {
		return parse(format, source);
	}

	/**
	 * 指定のフォーマットに基づいて日付に変換します。
	 *
	 * @param format 日付フォーマット
	 * @param source 日付文字列
	 * @return 日付/時刻を表す Date オブジェクト
	 * @throws DateFormatException 指定のフォーマットに一致しない場合
	 */
	protected static Date parse(String format, String source) throws DateFormatException {
		try {
			// A new SimpleDateFormat on every call, because one instance must not be shared across
			// threads. It uses the default locale and time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			// Parsing is lenient and reads only as much of the text as it needs, so trailing text
			// and out-of-range fields such as month 13 are accepted.
			return dateFormat.parse(source);
		} catch (ParseException e) {
			// The checked ParseException becomes an unchecked IllegalArgumentException, so callers
			// need not catch it. Only the message text is kept, not the cause.
			throw new DateFormatException(e.toString());
		}

	}

	/**
	 * 標準の日付フォーマットに基づいて文字列に変換します。
	 *
	 * @param date 日付
	 *
	 * @return 文字列表現の日付/時刻
	 */
	public static String format(Date date) {
		return format(DEFAULT_FORMAT, date);
	}

	/**
	 * 指定のフォーマットに基づいて文字列に変換します。
	 *
	 * @param format 日付フォーマット
	 * @param date 日付
	 *
	 * @return 文字列表現の日付/時刻
	 */
	public static String format(String format, Date date) {
		// The result is in the device's default time zone. Use the overload that takes a TimeZone
		// for any other zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(date);
	}

	/**
	 * 指定のフォーマット、タイムゾーンに基づいて文字列に変換します。
	 *
	 * @param format 日付フォーマット
	 * @param date 日付
	 * @param timeZone タイムゾーン
	 *
	 * @return 文字列表現の日付/時刻
	 */
	public static String format(String format, Date date, TimeZone timeZone) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		simpleDateFormat.setTimeZone(timeZone);
		return simpleDateFormat.format(date);
	}

	/**
	 * 現在時刻を取得します。
	 *
	 * @return 現在時刻を表す Date オブジェクト
	 */
	public static Date getCurrentTime() {
		return new Date(System.currentTimeMillis());
	}

	/**
	 * 日付フォーマットが不正な場合に発生する例外です。
	 */
	public static class DateFormatException extends IllegalArgumentException {

		/** シリアル UID */
		private static final long serialVersionUID = -65479724450057309L;

		/**
		 * コンストラクタ
		 */
		public DateFormatException() {
			super();
		}

		/**
		 * 任意のメッセージを含むコンストラクタ
		 *
		 * @param message　エラーメッセージ
		 */
		public DateFormatException(String message) {
			super(message);
		}

	}

}
