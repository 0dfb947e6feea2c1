package de.bratano.tcplugins.usbstick.exfat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * exFAT's 32-bit timestamps: seconds/2 in bits 0-4, minutes 5-10, hours 11-15, day 16-20, month
 * 21-24 and year-1980 25-31. They hold local time; the current UTC offset is used both ways, the
 * one written into the entries' UTC-offset bytes.
 */
public class ExFATUtil {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static Date dateFromTimestamp(int timestamp) {
		Calendar cal = Calendar.getInstance(UTC);
		cal.clear();
		cal.set(1980 + ((timestamp >>> 25) & 0x7F), ((timestamp >> 21) & 0x0F) - 1, (timestamp >> 16) & 0x1F,
			(timestamp >> 11) & 0x1F, (timestamp >> 5) & 0x3F, (timestamp & 0x1F) * 2);
		return new Date(cal.getTimeInMillis() - currentOffsetMillis());
	}

	/**
	 * Odd seconds and milliseconds are dropped; dates before 1980 give 1980-01-01 00:00:00.
	 */
	public static int timestampFromDate(Date date) {
		Calendar cal = Calendar.getInstance(UTC);
		cal.setTimeInMillis(date.getTime() + currentOffsetMillis());
		if (cal.get(Calendar.YEAR) < 1980) {
			return (1 << 21) | (1 << 16);
		}
		return ((cal.get(Calendar.YEAR) - 1980) << 25) | ((cal.get(Calendar.MONTH) + 1) << 21)
			| (cal.get(Calendar.DAY_OF_MONTH) << 16) | (cal.get(Calendar.HOUR_OF_DAY) << 11)
			| (cal.get(Calendar.MINUTE) << 5) | (cal.get(Calendar.SECOND) / 2);
	}

	/**
	 * The UTC-offset byte: bit 7 marks it valid, the low 7 bits are the signed offset in 15-minute
	 * steps (UTC+2 gives 0x88, UTC-5 gives 0xEC).
	 */
	public static int getCurrentTZOffset() {
		return 0x80 | ((int) (currentOffsetMillis() / (15 * 60 * 1000)) & 0x7F);
	}

	// the current offset, in whole 15-minute steps as the offset byte stores it
	private static long currentOffsetMillis() {
		long steps = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (15 * 60 * 1000);
		return steps * 15 * 60 * 1000;
	}
}
