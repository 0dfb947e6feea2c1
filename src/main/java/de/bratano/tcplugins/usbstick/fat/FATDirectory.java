package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One directory of a FAT partition. startCluster 0 is the fixed FAT12/16 root. Its entries are
 * read through FATDirEntryManager on first use and read again after each change.
 */
public class FATDirectory {

  private static final String TAG = "TCUSBPLUGIN.FATDirectory";

  /**
   * A listed entry. entryNum is its first 32-byte entry in the directory and numOfEntries how
   * many it takes, long-name entries included; both are -1 while unknown.
   */
  public static class DirEntry {
    public int     entryNum;
    public int     numOfEntries;
    public String  name;
    public String  shortName;
    public boolean isDir;
    public long    filesize;
    public long    firstCluster;
    public Date    timestamp;

    public DirEntry(int entryNum, int numOfEntries, String name, String shortName, boolean isDir, long filesize, long firstCluster, Date timestamp) {
      this.entryNum = entryNum;
      this.numOfEntries = numOfEntries;
      this.name = name;
      this.shortName = shortName;
      this.isDir = isDir;
      this.filesize = filesize;
      this.firstCluster = firstCluster;
      this.timestamp = timestamp;
    }
  }

  private DiskDriver.FATPartitionFS partitionFS;
  private String                    path;
  private long                      startCluster;
  private List<DirEntry>            dirEntries;

  public FATDirectory(DiskDriver.FATPartitionFS partitionFS, String path, long startCluster) {
    this.partitionFS = partitionFS;
    this.path = path;
    this.startCluster = startCluster;
  }

  public String getPath() {
    return path;
  }

  public long getStartCluster() {
    return startCluster;
  }

  public List<DirEntry> getDirEntries() {
    if (dirEntries == null) {
      dirEntries = readDirEntries();
    }
    return dirEntries;
  }

  /** The entry of that name, compared without case as FAT does, or null. */
  public DirEntry getDirEntry(String name) {
    for (DirEntry dirEntry : getDirEntries()) {
      if (dirEntry.name.equalsIgnoreCase(name)) {
        return dirEntry;
      }
    }
    return null;
  }

  /** Writes the entry and then sets its place in the directory. */
  public void createDirEntry(DirEntry dirEntry) throws IOException {
    new FATDirEntryManager(partitionFS, startCluster).createDirEntry(dirEntry);
    dirEntries = readDirEntries();
    for (int i = dirEntries.size() - 1; i >= 0; i--) {
      DirEntry written = dirEntries.get(i);
      if (written.name.equals(dirEntry.name) && written.firstCluster == dirEntry.firstCluster) {
        dirEntry.entryNum = written.entryNum;
        dirEntry.numOfEntries = written.numOfEntries;
        dirEntries.set(i, dirEntry);
        return;
      }
    }
  }

  public void removeDirEntry(DirEntry dirEntry) throws IOException {
    new FATDirEntryManager(partitionFS, startCluster).removeDirEntry(dirEntry.entryNum, dirEntry.numOfEntries);
    getDirEntries().remove(dirEntry);
  }

  /**
   * Walks the 32-byte entries up to the end marker. Long-name parts stand before their short
   * entry, the last part first; they name it when their checksum matches its 8.3 name.
   */
  private List<DirEntry> readDirEntries() {
    List<DirEntry> entries = new ArrayList<DirEntry>();
    FATDirEntryManager manager = new FATDirEntryManager(partitionFS, startCluster);
    StringBuilder longName = null;
    int longNameStart = -1;
    int checksum = -1;
    DiskDriver.DirectoryEntry entry;
    while ((entry = manager.getNextDirectoryEntry()) != null && !entry.isEndMarker()) {
      int entryNum = manager.getEntryNum();
      if (entry.isFree()) {
        longName = null;
      } else if (entry.isLongName()) {
        DiskDriver.LongDirectoryEntry longEntry = entry.getLongDirectoryEntry();
        if (longEntry.isFirstLongName()) {
          longName = new StringBuilder();
          longNameStart = entryNum;
          checksum = longEntry.getLDIR_Chksum();
        }
        if (longName != null) {
          longName.insert(0, longEntry.getLDIR_Name1() + longEntry.getLDIR_Name2() + longEntry.getLDIR_Name3());
        }
      } else {
        String shortName = entry.getDIR_Name();
        boolean hasLongName = longName != null && checksum == calcChecksum(entry);
        String name = hasLongName ? cutAtEnd(longName.toString()) : shortName;
        int firstEntryNum = hasLongName ? longNameStart : entryNum;
        longName = null;
        if (entry.isVolumeID()) {
          if ("/".equals(path)) {
            partitionFS.setVolumeName(shortName);
          }
        } else if (!shortName.equals(".") && !shortName.equals("..")) {
          entries.add(new DirEntry(firstEntryNum, entryNum - firstEntryNum + 1, name, shortName, entry.isDirectory(),
              entry.getDIR_FileSize(), entry.getFstClus(), entry.getWrtDateTime()));
        }
      }
    }
    DbgLog.d(TAG, "read ", path, ": ", entries.size(), " entries");
    return entries;
  }

  /** A long name ends at a NUL or at the 0xFFFF padding behind it. */
  private String cutAtEnd(String name) {
    for (int i = 0; i < name.length(); i++) {
      if (name.charAt(i) == 0 || name.charAt(i) == 0xFFFF) {
        return name.substring(0, i);
      }
    }
    return name;
  }

  /** The long-name checksum over the 11 bytes of the 8.3 name: rotate right and add each byte. */
  private int calcChecksum(DiskDriver.DirectoryEntry entry) {
    byte[] buf = entry.getBuf();
    int sum = 0;
    for (int i = 0; i < 11; i++) {
      sum = ((((sum & 1) == 1) ? 0x80 : 0) + (sum >> 1) + (buf[entry.getOffset() + i] & 0xFF)) & 0xFF;
    }
    return sum;
  }
}
