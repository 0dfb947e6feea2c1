package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;

/**
 * The volume's up-case table: entry c holds the upper-case form of the UTF-16 unit c. Units the
 * table does not reach map to themselves.
 */
public class ExFATUpCaseTable {

	private static final String TAG = "TCUSBPLUGIN.exFATUpCaseTable";

	private char[] upCase = new char[0];

	/**
	 * Reads the table from the stream. In a compressed table the word 0xFFFF is followed by a count
	 * of units that map to themselves.
	 */
	public void init(ExFATFileAllocationTable.SimpleStream strm) {
		char[] table = new char[65536];
		int idx = 0;
		while (!strm.eof() && idx < table.length) {
			int word = strm.readNextWord();
			if (word == 0xFFFF && !strm.eof()) {
				int count = strm.readNextWord();
				for (int i = 0; i < count && idx < table.length; i++, idx++) {
					table[idx] = (char) idx;
				}
			} else {
				table[idx++] = (char) word;
			}
		}
		upCase = new char[idx];
		System.arraycopy(table, 0, upCase, 0, idx);
		DbgLog.d(TAG, "up-case table with " + idx + " entries");
	}

	public String exfatUpCase(String name) {
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] < upCase.length) {
				chars[i] = upCase[chars[i]];
			}
		}
		return new String(chars);
	}
}
