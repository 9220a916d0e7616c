package com.draratro.filemgr.player;

import com.draratro.filemgr.util.DateTool;

import java.util.Date;
import java.util.TimeZone;

public class PlayerUtils {
	/**
	 * Formats milliseconds as zero-padded HH:MM:SS and drops the sub-second part. Hours are not
	 * capped: 3723500 gives "01:02:03", 360000000 gives "100:00:00". Negative input gives
	 * "00:00:00".
	 */
	public static String _secondMilliTimeToString(int milliTime) {

		// computing time
		int sec = milliTime/1000;
		int hour = 0;
		int minute = 0;
		if (sec >= 3600) {
			hour = sec/3600;
			sec = sec%3600;
		}
		if (sec >= 60) {
			minute = sec/60;
			sec = sec%60;
		}
		if (sec < 1) {
			sec = 0;
		}

		// hour part of time string, formatting "00:", "0*:", "**:"
		String retString = null;
		if (hour == 0) {
			retString = "00:";
		} else if (hour < 10) {
			retString = "0" + hour + ":";
		} else {
			retString = "" + hour + ":";
		}

		// minute part of time string, formatting "00:", "0*:", "**:"
		if (minute < 10) {
			retString += "0" + minute + ":";
		} else {
			retString += "" + minute + ":";
		}

		// second part of time string, formatting "00", "0*", "**"
		if (sec < 10) {
			retString += "0" + sec;
		} else {
			retString += "" + sec;
		}
		return retString;
	}

	/**
	 * 時分秒ミリ秒の時間を表すミリ秒を 時分秒の文字列にフォーマット
	 *
	 * @param msec 時分秒ミリ秒のミリ秒数
	 * @return HH:mm:ss
	 */
	public static String toHourMinuteSecondString(int msec) {
		return toTimeString("HH:mm:ss", msec);
	}

	/**
	 * 時分秒ミリ秒の時間を表すミリ秒を 分秒の文字列にフォーマット
	 *
	 * @param msec 時分秒ミリ秒のミリ秒数
	 * @return mm:ss
	 */
	public static String toMinuteSecondString(int msec) {
		return toTimeString("mm:ss", msec);
	}

	/**
	 * msec is used as an offset from the epoch in GMT, so the local zone adds no shift. Only the
	 * hour of day is shown, so 90000000 ms (25 h) appears as "01:00:00".
	 */
	public static String toTimeString(String format, int msec) {
		return DateTool.format(format, new Date(msec), TimeZone.getTimeZone("GMT"));
	}

}
