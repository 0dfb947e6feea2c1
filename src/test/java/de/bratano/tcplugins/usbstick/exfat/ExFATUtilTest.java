package de.bratano.tcplugins.usbstick.exfat;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/**
 * The stamp layout and the UTC-offset byte, which a round trip through the plugin alone cannot
 * show wrong.
 */
public class ExFATUtilTest {

	private final TimeZone saved = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void stampsLocalTimeWithTheCurrentOffset() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		// 2021-03-04 03:06:09 UTC is 05:06:09 local; the odd second is dropped
		int stamp = (41 << 25) | (3 << 21) | (4 << 16) | (5 << 11) | (6 << 5) | 4;
		assertEquals(stamp, ExFATUtil.timestampFromDate(new Date(1614827169000L)));
		assertEquals(0x88, ExFATUtil.getCurrentTZOffset());
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		assertEquals(0xEC, ExFATUtil.getCurrentTZOffset());
	}
}
