/*
 * Parses a text hex dump into 512-byte sectors held in memory and serves them through readSectors.
 * readDump scans for BEGINDUMP(UNIT[,FILL],ADDR) markers with hex values. A BYTE or SECTOR marker
 * is followed by a column header line and rows of 16 hex bytes, which storeSectorBytes groups into
 * sectors, while an EMPTYSECTOR marker stands for one sector filled with FILL. storeSector rejects
 * a sector that appears again with different contents.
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

public class OldDumpReader {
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
      // Keeps only the text between the parentheses: 'BEGINDUMP(SECTOR,1F)' gives [SECTOR, 1F] and
      // 'BEGINDUMP(EMPTYSECTOR,FF,3)' gives [EMPTYSECTOR, FF, 3].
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
      // FILL defaults to 00 and is parsed for every marker, though only EMPTYSECTOR uses it.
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
        // The low 9 bits must be zero, so 0x400 maps to sector 2 while 0x410 is rejected.
        if ((v & 0x1ffL) != 0) throw new IOException("byte addr is not a sector start: " + line);
        sector = v / 512;
      } else if (unit.equals("SECTOR")) {
        sector = Long.parseLong(strv, 16);
      } else {
        // An unknown unit throws RuntimeException, not IOException, so it passes through handlers
        // that catch only IOException.
        throw new RuntimeException("invalid unit '" + unit + "' (expected 'BYTE'/'SECTOR')) in '" + line + "'");
      }
      
      
      String header = br.readLine();
      if (header == null || !header.contains("      0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F")) {
        throw new IOException("invalid header for " + line + " '" + header + "'");
      }
      
      List<byte[]> sectorBuffer = new ArrayList<>();
      line = br.readLine();
      // Each data row ends in ' -' and 16 space-separated hex bytes. The first line that does not
      // match ends the block and stays in line, so the outer loop checks it for the next marker
      // without reading again.
      while(line != null && line.matches("^.*[0-9a-fA-F]{2} -(( [0-9a-fA-F]{2}){16}).*$")) {
        sectorBuffer.add( parseBytes(line.replaceFirst("^.*[0-9a-fA-F]{2} -(( [0-9a-fA-F]{2}){16}).*$", "$1")) );
        line = br.readLine();
      }
      
      // write sectorBuffer to sectors
      storeSectorBytes(sector, sectorBuffer);
    }
  }//readDump

  private void storeSectorBytes(long sector, List<byte[]> sectorBuffer) throws IOException {
    // Every 32 rows of 16 bytes make one 512-byte sector, and leftover rows are dropped; for
    // example, 70 rows fill sector and sector+1, and the last 6 rows go unused.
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
    // The captured group starts with a space, so trimming first keeps split from yielding an empty
    // first token; each token becomes one byte, with 'ff' giving -1.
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

}//class OldDumpReader
