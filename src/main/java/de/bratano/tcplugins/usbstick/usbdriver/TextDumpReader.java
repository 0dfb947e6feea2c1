/*
 * Turns a text hex dump into 512-byte sectors held in memory for readSectors. readDump looks for
 * BEGINDUMP(UNIT[,FILL],ADDR) marker lines with hex arguments. BYTE and SECTOR markers are
 * followed by a column header and rows of 16 hex bytes, which storeSectorBytes packs into sectors,
 * while EMPTYSECTOR adds one sector filled with FILL. Each sector may appear more than once only
 * with identical bytes, and getBlockSize reports the fixed 512-byte size the parser uses.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextDumpReader {
  Map<Long, byte[]> sectorMap = new LinkedHashMap<>();  
  
  public void readDump(String dumpFileName) throws IOException {
    try (FileInputStream fi = new FileInputStream(dumpFileName)) {
      readDump(fi);
    }
  }//readDump
  
  private void readDump(FileInputStream fi) throws IOException {

    BufferedReader br = new BufferedReader(new InputStreamReader(fi));
    String line = br.readLine();
        
    while (line != null) {
      if (!line.matches("^.*BEGINDUMP.*$")) {
        line = br.readLine();
        continue;
      }
      if (!line.matches("^.*BEGINDUMP[(]([A-Z]+(,[0-9a-fA-F]+)?,[0-9a-fA-F]+)[)].*$")) {
        throw new IOException("Syntax error BEGINDUMP: '" + line + "'");
      }
      // Extracts the argument list: 'BEGINDUMP(BYTE,400)' yields [BYTE, 400], and
      // 'BEGINDUMP(EMPTYSECTOR,E5,7)' yields [EMPTYSECTOR, E5, 7].
      String x[] = line.replaceFirst("^.*BEGINDUMP[(]([A-Z]+(,[0-9a-fA-F]+)?,[0-9a-fA-F]+)[)].*$", "$1").split(",");
      String unit, strv;
      String strFill;
      
      if (x.length == 2) {
        unit = x[0];
        strFill = "00";
        strv = x[1];
      } else if (x.length == 3) {
        unit = x[0];
        strFill = x[1];
        strv = x[2];
      } else {
        throw new IOException("Wrong number of arguments: '" + line + "'");
      }
      // Parsed for every marker, with 00 when omitted, but only EMPTYSECTOR reads it.
      byte fill = (byte) Integer.parseInt(strFill, 16);      
      
      if(unit.equals("EMPTYSECTOR")) {
        long sector = Long.parseLong(strv, 16);
        byte[] b = new byte[512];
        Arrays.fill( b, fill );
        storeSector( sector, b );
        line = br.readLine();        
        continue;
      }
      
      long sector;
      if (unit.equals("BYTE")) {
        long v = Long.parseLong(strv, 16);
        // A byte address must fall on a 512-byte boundary: 0x600 becomes sector 3, while 0x601
        // fails here.
        if ((v & 0x1ffL) != 0) throw new IOException("byte addr is not a sector start: " + line);
        sector = v / 512;
      } else if (unit.equals("SECTOR")) {
        sector = Long.parseLong(strv, 16);
      } else {
        // An unknown unit raises RuntimeException rather than IOException, so callers catching
        // only IOException do not stop it.
        throw new RuntimeException("invalid unit '" + unit + "' (expected 'BYTE'/'SECTOR')) in '" + line + "'");
      }
      
      
      String header = br.readLine();
      if (header == null || !header.contains("      0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F")) {
        throw new IOException("invalid header for " + line + " '" + header + "'");
      }
      
      List<byte[]> sectorBuffer = new ArrayList<>();
      line = br.readLine();
      // A data row is recognized by ' -' followed by 16 hex bytes. The first non-matching line
      // ends the block and is kept in line, so the outer loop tests it as a possible next marker.
      while(line != null && line.matches("^.*[0-9a-fA-F]{2} -(( [0-9a-fA-F]{2}){16}).*$")) {
        sectorBuffer.add( parseBytes(line.replaceFirst("^.*[0-9a-fA-F]{2} -(( [0-9a-fA-F]{2}){16}).*$", "$1")) );
        line = br.readLine();
      }
      
      // write sectorBuffer to sectors
      storeSectorBytes(sector, sectorBuffer);
    }
  }//readDump

  private void storeSectorBytes(long sector, List<byte[]> sectorBuffer) throws IOException {
    // Sectors are built from full groups of 32 rows of 16 bytes, and rows beyond the last full
    // group are ignored; for example, 40 rows produce only the one sector at sector.
    for (int i = 0; i < sectorBuffer.size() / 32; i++) {
      byte[] b = new byte[512];
      for (int i2 = 0; i2 < 32; i2++) {
        byte[] b2 = sectorBuffer.get(i*32 + i2);
        System.arraycopy( b2, 0, b, i2 * 16, 16);
      }
      storeSector( i + sector, b );
    }
  }//storeSectorBytes


  private void storeSector(long sector, byte[] b) throws IOException {
    byte[] b2 = sectorMap.get( sector );
    if(b2 == null) {
      sectorMap.put(sector, b);
      System.out.println( "stored sector " + Long.toHexString(sector) );
    } else if(!Arrays.equals( b, b2 )) {
      throw new IOException( "different dumps for the same sector " + Long.toHexString(sector) );
    }
  }//storeSector


  private byte[] parseBytes(String str) {
    // The captured row text begins with a space, so trim runs before split to avoid an empty first
    // token; each hex pair becomes one byte, with 'ff' giving -1.
    str = str.trim();
    String[] xx = str.split( " " );
    byte[] b = new byte[xx.length];
    for(int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt( xx[i], 16 );
    }
    return b;
  }//parseBytes

  public void readSectors(long firstBlock, int numBlock, byte[] data) throws IOException {
    for(int i = 0; i < numBlock; i++) {
      long l = i + firstBlock;
      byte[] b = sectorMap.get( l );
      if(b == null) throw new IOException("Missing sector " + Long.toHexString( l ));
      System.arraycopy( b, 0, data, i * 512, 512 );
    }
  }//readSectors


  public void writeSectors(long firstBlock, int numBlock, byte[] data) throws IOException {
    throw new IOException("write not yet implemented");
  }//writeSectors



  public void close() throws IOException {
    sectorMap.clear();
  }//close
  
  /**
   * Matches the fixed 512-byte sectors used by storeSectorBytes and readSectors; TextDumpSimUsb
   * reports this as its block size.
   */
  public int getBlockSize() {
    return 512;
  }//getBlockSize

}//class TextDumpReader
