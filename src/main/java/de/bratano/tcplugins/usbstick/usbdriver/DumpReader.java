/*
 * Loads a binary sector dump into memory and serves it as a block device. The file holds the block
 * size as an 8-byte number, then records of an 8-byte sector number followed by blockSize data
 * bytes. readDump fills sectorMap from these records, readSectors copies sectors out, and
 * writeSectors replaces them in memory only.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

import android.util.Log;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DumpReader {
  private static final String TAG = "TCUSB_DUMPRD";
  
  private Map<Long, byte[]> sectorMap;
  private int               blockSize;
  private LongStruct        bytes2num;
  
  public void readDump(String filename) {
    sectorMap = new HashMap<Long, byte[]>();
    bytes2num = new LongStruct();
    try (InputStream fi = new FileInputStream(filename)) {
      blockSize = (int) readNum(fi);
      // Stops at the first short read of a sector number, which is how the end of the file is
      // detected.
      for (long x = readNum(fi); x != -1; x = readNum(fi)) {
        byte[] y = readBytes(fi);
        sectorMap.put(x, y);
      }
    } catch (Exception e) {
      // Errors are only logged, so sectors loaded before the failure stay usable and the caller
      // sees no exception.
      Log.e(TAG, e.getMessage());
    }
  }//readDump
  
  /** @throws IOException on disk error */
  private long readNum(InputStream fi) throws IOException {
    if (fi.read(bytes2num.getBuf()) != 8) return -1;
    return bytes2num.num();
  }//readNum
  
  /** @throws IOException on disk error */
  private byte[] readBytes(InputStream fi) throws IOException {
    byte y[] = new byte[blockSize];
    readFully(fi, y);
    return y;
  }//readBytes
  
  /** @throws IOException on disk error */
  private void readFully(InputStream fi, byte[] y) throws IOException {
    // One read may return fewer bytes than asked, hence the loop; if the stream ends early, the
    // rest of y stays zero.
    int len = fi.read(y);
    int off = 0;
    while (len > 0) {
      off += len;
      if (off == blockSize) return;
      len = fi.read(y, off, blockSize - off);
    }
  }//readFully
  
  public int getBlockSize() {
    return blockSize;
  }//getBlockSize
  
  public void readSector(long pos, byte[] dump, int offset) {
    byte[] y = sectorMap.get(pos);
    if (y == null) throw new RuntimeException("Sector " + pos + " missing!");
    System.arraycopy(y, 0, dump, offset, blockSize);
  }//readSector
  
  public void readSectors(long startPos, int cb2Read, byte[] dump) {
    for (int i = 0; i < cb2Read; i++) {
      // Example: blockSize 512, startPos 10 and cb2Read 2 put sectors 10 and 11 at offsets 0 and
      // 512, so dump needs cb2Read * blockSize bytes.
      readSector(i+startPos, dump, i * blockSize);
    }
  }//readSectors
  
  public void close() {
    sectorMap = null;
  }//close
  
  public void writeSectors(long startPos, int cb2Write, byte[] dump) {
    for (int i = 0; i < cb2Write; i++) {
      byte[] b = new byte[blockSize];
      System.arraycopy(dump, i * blockSize, b, 0, blockSize);
      writeSector(i+startPos, b);
    }
  }//writeSectors
  
  private void writeSector(long pos, byte[] dump) {
    sectorMap.put(pos, dump);
  }//writeSector
  
  
  
  private static class LongStruct extends DiskDriver.Struct {
    public LongStruct() {
      super(new byte[8]);
    }//LongStruct
    
    public long num() {
      return getLongLong(0);
    }//num
  }//LongStruct
  
}//class DumpReader
