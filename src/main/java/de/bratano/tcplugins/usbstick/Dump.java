/*
 * Formats byte ranges as hex for debugging. dump writes sixteen bytes per line, with a row number
 * and a text column, through DbgLog.d, so its output appears only while debug mode is on. The
 * Struct overloads resolve to the byte-array form using the struct's buffer and base offset. The
 * helper methods return hex or text for a range without logging it.
 */
package de.bratano.tcplugins.usbstick;

public class Dump {

  public static void dump(String label, DiskDriver.Struct s) {
    dump(label, s.buf, s.offset, s.size);
  }
  
  public static void dump(String label, DiskDriver.Struct s, int len) {
    dump(label, s.buf, s.offset, len);
  }
  
  /**
   * offset is relative to s.offset, so offset 4 with an s.offset of 512 starts at byte 516 of
   * s.buf.
   */
  public static void dump(String label, DiskDriver.Struct s, int offset, int len) {
    dump(label, s.buf, s.offset + offset, len);
  }
  
  public static void dump(String label, byte [] buf) {
    dump(label, buf, 0, buf.length);
  }
  
  public static void dump(String label, byte [] buf, int offset, int len) {
    DbgLog.d("", label);
    DbgLog.d("", "      0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F");
    StringBuffer hex = new StringBuffer();
    StringBuffer text = new StringBuffer();
    int i = 0;
    int l = 0;
    for (int n = offset + len; offset < n; ++offset) {
      hex.append(hex(buf[offset])).append(" ");
      // Control bytes 0 to 31 print as a dot so each text column stays on one line.
      if (buf[offset] >= 0 && buf[offset] <= 31) {
        text.append(".");
      } else {
        text.append((char) buf[offset]);
      }
      ++i;
      if (i == 16) {
        // The row number is cast to byte, so it shows as two hex digits and starts over at 00
        // after ff.
        DbgLog.d("", hex(((byte) l)) + " - " + hex.toString() + "   " + text.toString());
        ++l;
        hex.setLength(0);
        text.setLength(0);
        i = 0;
      }        
    }
    // Prints the last partial row when len is not a multiple of 16.
    if (i > 0) {
      DbgLog.d("", hex((byte) l) + " - " + hex.toString() + "   " + text.toString());
    }
  }

  public static String dumpToHex(byte [] buf, int offset, int len) {
    StringBuffer hex = new StringBuffer();
    for (int n = offset + len; offset < n; ++offset) {
      hex.append(hex(buf[offset])).append(" ");
    }
    return hex.toString();
  }
  
  public static String dumpToString(byte [] buf, int offset, int len) {
    StringBuffer text = new StringBuffer();
    for (int n = offset + len; offset < n; ++offset) {
      if (buf[offset] >= 0 && buf[offset] <= 31) {
        text.append(".");
      } else {
        text.append((char) buf[offset]);
      }
    }
    return text.toString();
  }
    
  public static String hex(byte i) {
    // For 0 to 15, Integer.toString gives one digit, so a zero is put in front: 10 becomes 0a.
    // Other values, including negative bytes, are first masked to 0..255, so -1 becomes ff.
    if ((i & 0xF0) == 0) {
      return "0" + Integer.toString(i, 16);
    } else {
      return Integer.toString(((int) i) & 0xFF, 16);
    }
  }
  
  public static String hexWord(int word) {
    String hex = Integer.toString(word & 0xffff, 16);
    // Pads to four digits. For 0x1A the hex is 1a with length 2; substring(1) of 000 yields 00,
    // giving 001a.
    if (hex.length() < 4) {
      hex =  "000".substring(hex.length() - 1) + hex;
    }
    return hex;
  }
  
}
