package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.Random;

/**
 * Reads and edits the 32-byte entries of one directory: the fixed root area when startCluster is
 * below 2, otherwise a cluster chain.
 */
public class FATDirEntryManager {
  
  private DiskDriver.FATPartitionFS partitionFS;
  private long                      startCluster;
  private byte[]                    buffer;
  private int                       bufPos;
  private int                       entryNum;
  private long                      nextCluster;
  
  private Random rand = new Random();
  
  // A single NUL character, appended as the terminator of long names.
  private final static String nullString = "\00";
  
  // startCluster==0 means: Root directory (must be FAT12 or FAT16)
  // startCluster  >0 : cluster chain (can be FAT12/16/32)
  public FATDirEntryManager(DiskDriver.FATPartitionFS partitionFS, long startCluster) {
    this.partitionFS = partitionFS;
    this.startCluster = startCluster;
    this.buffer = null;
  }
  
  /**
   * Entries come back in order, free ones included, and null marks the end. getEntryNum() then
   * gives the 0-based number of the entry returned.
   */
  public DiskDriver.DirectoryEntry getNextDirectoryEntry() {
    if (buffer == null) {
      init();
    }
    
    if (bufPos >= buffer.length) {
      if (!readNextBuffer()) {
        return null;
      }
    }
    
    entryNum++;
    DiskDriver.DirectoryEntry dirEntry = new DiskDriver.DirectoryEntry(buffer, bufPos);
    bufPos += 32;
    return dirEntry;
  }
  
  public int getEntryNum() {
    return entryNum;
  }
  
  public void removeDirEntry(int entryNum, int numOfEntries) throws IOException {
    if (startCluster < 2) {
      removeRootSectorsDirEntry(entryNum, numOfEntries);
      return;
    }
    
    // load the affected clusters into one buffer
    int clusterSize = partitionFS.getClusterSize();
    long[] chain = partitionFS.getClusterChain(startCluster);
    
    int entriesPerCluster = clusterSize/32;
    int firstClusterNum = entryNum/entriesPerCluster;
    int lastClusterNum = (entryNum+numOfEntries-1)/entriesPerCluster;
    
    // All clusters from the first to the last that the entries touch are loaded. Example:
    // 512-byte clusters hold 16 entries, so entryNum 14 with 4 entries covers clusters 0 and 1.
    // The clusters are read last first, each into the start and then moved to its place, so
    // reading the next one into the start does not overwrite it.
    byte[] buf = new byte[(lastClusterNum +1 - firstClusterNum) * clusterSize];
    for (int i = lastClusterNum; i >= firstClusterNum; i--) {
      partitionFS.readCluster(chain[i], buf);
      System.arraycopy(buf, 0, buf, (i - firstClusterNum) * clusterSize, clusterSize); // move the cluster to its place in the buffer
    }
    
    // remove the dir(s) from the buffer
    removeDirInBuffer(buf, (entryNum - entriesPerCluster*firstClusterNum), numOfEntries);
    
    // write the buffer back
    partitionFS.writeCluster(chain[firstClusterNum], buf);
    for (int i = firstClusterNum + 1; i <= lastClusterNum; i++) {
      System.arraycopy(buf, (i - firstClusterNum) * clusterSize, buf, 0, clusterSize); // move cluster to the beginning for writing
      partitionFS.writeCluster(chain[i], buf);
    }
    
  }
  
  private void removeRootSectorsDirEntry(int entryNum, int numOfEntries) throws IOException {
    // Root Sectors
    byte[] bootDir = partitionFS.getRootDirBlocks();
    removeDirInBuffer(bootDir, entryNum, numOfEntries);
    partitionFS.writeRootDirBlocks(bootDir);
  }

  public void createDirEntry(FATDirectory.DirEntry newDir) throws IOException {
    if (startCluster < 2) {
      createRootSectorsDirEntry(newDir);
      return;
    }
    
    int clusterSize = partitionFS.getClusterSize();
    // Each long-name entry holds 13 characters. Example: a 20-character name needs (20+12)/13 = 2
    // long entries plus 1 short entry, giving 3.
    int numOfEntries = (newDir.name.length()+12)/13 + 1; // long name entries + 1 Dir Entry
    int entryNum = findNextFreeEntries(numOfEntries);
    
    // load the affected clusters into one buffer
    long[] chain = partitionFS.getClusterChain(startCluster);
    
    int entriesPerCluster = clusterSize/32;
    int firstClusterNum = entryNum/entriesPerCluster;
    int lastClusterNum = (entryNum+numOfEntries-1)/entriesPerCluster;
    
    // When the free run reaches past the chain, empty clusters are appended one by one, the
    // chain reloaded each time, until it holds the run.
    while (lastClusterNum >= chain.length) {
      long lastCluster = chain[chain.length-1];
      partitionFS.appendEmptyCluster(lastCluster);
      chain = partitionFS.getClusterChain(startCluster);
    }
    
    byte[] buf = new byte[(lastClusterNum +1 - firstClusterNum) * clusterSize];
    for (int i = lastClusterNum; i >= firstClusterNum; i--) {
      partitionFS.readCluster(chain[i], buf);
      System.arraycopy(buf, 0, buf, (i - firstClusterNum) * clusterSize, clusterSize); // move the cluster to its place in the buffer
    }
    
    // write name into the buffer
    writeDirInBuffer(buf, (entryNum - entriesPerCluster*firstClusterNum), newDir);
    
    // write the buffer back
    partitionFS.writeCluster(chain[firstClusterNum], buf);
    for (int i = firstClusterNum + 1; i <= lastClusterNum; i++) {
      System.arraycopy(buf, (i - firstClusterNum) * clusterSize, buf, 0, clusterSize); // move cluster to the beginning for writing
      partitionFS.writeCluster(chain[i], buf);
    }
    
  }

  private void createRootSectorsDirEntry(FATDirectory.DirEntry newDir) throws IOException {
    // Root Sectors
    int entryNum = findNextFreeEntries((newDir.name.length()+12)/13 + 1); // long name entries + 1 Dir Entry
    byte[] bootDir = partitionFS.getRootDirBlocks();
    writeDirInBuffer(bootDir, entryNum, newDir);
    partitionFS.writeRootDirBlocks(bootDir);
  }
  
  // searches for a series of free entries. They can span cluster boundaries
  private int findNextFreeEntries(int numOfEntries) throws IOException {
    // This restarts the shared scan state (buffer, position, entryNum). At the end of a chain, a
    // free run at the tail is returned so the new entries continue into an appended cluster. In
    // the root area, reaching the end means full.
    int starEntryNum = 0;
    int freeEntries = 0;
    
    init();
    while (true) {
      DiskDriver.DirectoryEntry dirEntry = getNextDirectoryEntry();
      if (dirEntry == null) {
        // reached end
        if (startCluster < 2) {
          throw new IOException("root dir is full");
        }
        // otherwise we can prepare to be added at the end
        if (freeEntries > 0) {
          return starEntryNum; 
        } else {
          return getEntryNum() + 1;
        }
      }
      if (dirEntry.isFree()) {
        if (freeEntries == 0) {
          starEntryNum = getEntryNum();
        }
        freeEntries++;
        if (freeEntries == numOfEntries) {
          return starEntryNum;
        }
      } else {
        freeEntries = 0;
      }
    }
    
  }
  
  private void init() {
    nextCluster = startCluster;
    // Starts at -1 so the first entry returned is number 0.
    entryNum = -1;
    readNextBuffer();
  }
  
  private boolean readNextBuffer() {
    if (startCluster < 2) {
      // root dir handling (still normal FAT)
      //   comes here if we get to the end of buffer, so we return false
      if (nextCluster == -2) {
        return false;
      }
      buffer = partitionFS.getRootDirBlocks();
      nextCluster = -2;
      bufPos = 0;
    } else {
      // if we get to the end of the directory we return false
      if (nextCluster < 2) {
        return false;
      }
      // reallocate buffer if we have variable cluster sizes (not currently supported)
      if (buffer == null || buffer.length != partitionFS.getClusterSize()) {
        buffer = new byte[partitionFS.getClusterSize()];
      }
      partitionFS.readCluster(nextCluster, buffer);
      // The next cluster comes from the FAT. Once it is below 2, the next call ends the directory.
      nextCluster = partitionFS.readFATEntry(nextCluster);
      bufPos = 0;
    }

    return true;
  }

  private void removeDirInBuffer(byte[] buf, int entryNum, int numOfEntries) throws IOException {
    for (int i = 0; i < numOfEntries; i++) {
      // Every entry being removed must be in use. A free one aborts before anything is written
      // back.
      DiskDriver.DirectoryEntry newDirEntry = new DiskDriver.DirectoryEntry(buf, (entryNum+i)*32);
      if (newDirEntry.isFree()) {
        throw new IOException("REMOVE DIRENTRY mismatch???");
      }
      newDirEntry.setFree();
    }
  }

  private void writeDirInBuffer(byte[] buf, int entryNum, FATDirectory.DirEntry newDir) throws IOException {
    String name = newDir.name + nullString; // String must be NullTerminated
    int numOfLongEntries = (newDir.name.length()+12)/13;
    String shortName = shorten(newDir.name);
    int checksum = calcChecksum(shortName);
    for (int i = 0; i < numOfLongEntries; i++) {
      DiskDriver.LongDirectoryEntry newDirEntry = new DiskDriver.LongDirectoryEntry(buf, (entryNum+i)*32);
      if (!newDirEntry.isFree()) {
        throw new IOException("CREATE DIRENTRY mismatch???");
      }
      // Long entries are stored last part first. Slot 0 gets count|64 and holds the final 13
      // characters. Example: with 2 long entries, slot 0 has ord 66 with characters 13-25, and
      // slot 1 has ord 1 with characters 0-12.
      int ord = i == 0 ? 64 : 0; // flag for the last long name entry
      ord |= (numOfLongEntries-i);
      String part1 = cut(name, 13*(numOfLongEntries-i-1), 13);
      // Each 13-character part is split 5/6/2 across Name1, Name2 and Name3. A shorter final part
      // leaves the later pieces shorter or empty.
      String part2 = cut(part1, 5, 6);
      String part3 = cut(part1, 11, 2);
      part1 = cut(part1, 0, 5);
      newDirEntry.setLDIR_Ord(ord);
      // Attribute 15 marks a long-name entry.
      newDirEntry.setLDIR_Attr(15);
      newDirEntry.setLDIR_Type(0);
      newDirEntry.setLDIR_FstClusLO(0);
      newDirEntry.setLDIR_Name1(part1);
      newDirEntry.setLDIR_Name2(part2);
      newDirEntry.setLDIR_Name3(part3);
      newDirEntry.setLDIR_Chksum(checksum);
    }
    
    // Directory Entry
    DiskDriver.DirectoryEntry newDirEntry = new DiskDriver.DirectoryEntry(buf, (entryNum+numOfLongEntries)*32);
    if (!newDirEntry.isFree()) {
      throw new IOException("DIRENTRY mismatch???");
    }
    newDirEntry.setDIR_Name(shortName);
    newDirEntry.setDIR_NTRes(0x20); // FAT_NO_83NAME: the short name is only a dummy
    // Attribute 16 marks a directory.
    newDirEntry.setDIR_Attr(newDir.isDir ? 16 : 0);
    newDirEntry.setDIR_FileSize(newDir.filesize);
    newDirEntry.setFstClus(newDir.firstCluster);
    newDirEntry.setWrtDateTime(newDir.timestamp);
    
    // reset all of the other dates
    newDirEntry.setDIR_CrtTimeTenth(0);
    // Creation and last-access dates are copied from the write time just set.
    newDirEntry.setDIR_CrtDate(newDirEntry.getDIR_WrtDate());
    newDirEntry.setDIR_CrtTime(newDirEntry.getDIR_WrtTime());
    newDirEntry.setDIR_LastAccDate(newDirEntry.getDIR_WrtDate());
    
  }

  private String shorten(String name) {
    StringBuffer buf = new StringBuffer();
    buf.append(' ').append('\0');
    for (int i = 2; i < 8; i++) {
      buf.append((char)random(0,31) /* random control character */);
    }
    buf.append('/').append('\0').append('\0');
    return buf.toString();
  }

  private int random(int min, int max) {
    // The result lies in [min, max], both ends included.
    return min + rand.nextInt(max+1-min);
  }

  private String shortenOld(String name) {
    String ext = "";
    String name2 = name.replaceAll(" ", "");   // TODO secondbest filename regex conforming to MS-Standard
    int pos = name2.lastIndexOf('.');
    String fname;
    if (pos == -1) {
      fname = name2.toUpperCase();
    } else {
      fname = name2.substring(0,pos).toUpperCase();
      ext = name2.substring(pos+1).toUpperCase();
    }
    if (fname.length() > 8) {
      fname = fname.substring(0, 6) + "~1";
    }
    if (ext.length() > 3) {
      ext = ext.substring(0, 3);
    }
    
    // 8 chars fname, 3 chars extension, if fname is not 8 chars, padding (TODO: Is this really needed or is it better "AAA.C" instead of "AAA     C  "
    fname += "        ";
    fname = cut(fname, 0, 8);
    ext += "   ";
    ext = cut(ext, 0, 3);
    return fname + ext;
  }
  
  private String modify(String shortname) {
    String number = cut(shortname, 7, 1);
    if (number != null) {
      try {
        int nr = Integer.parseInt(number);
        if (nr < 9) {
          //  "ABC123"  + "~" + "1" + ".H  "
          shortname = cut(shortname, 0, 7) + Integer.toString(nr+1) + cut(shortname, 8, 3);
          return shortname;
        }
      } catch (NumberFormatException e) {
        // file is name~A.txt  -> we use the timestamp in hex instead
      }
    }
    String hexBase = "xxxxxx"+Long.toHexString(System.currentTimeMillis());
    return cut(hexBase, hexBase.length()-6, 6)  + "~" + "1" + cut(shortname, 8, 3);
  }

  /**
   * Returns "" when start is past the end. Otherwise it returns up to length characters, cut short
   * at the string's end.
   */
  private String cut(String str, int start, int length) {
    if (str.length() < start) {
      return "";
    }
    if (str.length() <= start+length) {
      return str.substring(start);
    }
    return str.substring(start, start+length);
  }

  private int calcChecksum(String name) {
    name += "           ";
    int sum = 0;
    // getBytes() uses the platform default charset. The name is padded with spaces so that 11
    // bytes always exist.
    byte b[] = name.getBytes();
    for (int i = 0; i < 11; i++) {
        // NOTE: The operation is an unsigned char rotate right
        sum = (((sum & 1) == 1) ? 0x80 : 0) + (sum >> 1) + b[i];
        sum &= 0xFF;
    }
    return sum;
  }
}
