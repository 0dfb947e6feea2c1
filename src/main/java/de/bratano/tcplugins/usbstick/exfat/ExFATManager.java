/*
 * Reads the exFAT root directory and keeps the volume's allocation bitmap, volume label, up-case
 * table and FAT for other code to use. init() reads the root directory's first cluster into the
 * shared buffer and walks its generic entries until an end marker. It builds the bitmap and
 * up-case table from the entries it finds, and creates the FAT after the walk. The FAT, bitmap and
 * up-case methods all depend on init() having run first. The cluster methods shift by 2 because
 * bitmap bit 0 stands for cluster 2.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;

public class ExFATManager {

  private DiskDriver.ExFATPartitionFS partitionFS;
  private String                      volumeLabel;
  private byte[]                      clusterBuffer; // used for readCluster() stuff temporarily only, nobody else should use this buffer
  
  private ExFATAllocationBitmap allocationBitmap;
  private ExFATFileAllocationTable fat;

  private ExFATUpCaseTable upCaseTable;
  
  public ExFATManager(DiskDriver.ExFATPartitionFS partitionFS) {
    this.partitionFS = partitionFS;
    this.fat = null;
    this.volumeLabel = null;
    // Sized to exactly one cluster, so each readCluster call fills the whole buffer.
    this.clusterBuffer = new byte[partitionFS.getClusterSize()];
  }

  public void init() {
    partitionFS.readCluster(partitionFS.getRootDirectoryCluster(), clusterBuffer);
    ExFATDirectory.GenericDirectoryEntry dirEntry = new ExFATDirectory.GenericDirectoryEntry(clusterBuffer, 0);
    while (dirEntry != null) {
      DbgLog.d("", dirEntry.toString());
      if (dirEntry.isEndMarker()) {
        break;
      }
      if (dirEntry.entryAllocationBitmap()) {
        long start = dirEntry.getFirstCluster();
        long size = dirEntry.getDataLength();
        DbgLog.d("", "ALLOCATIONBITMAP: "+DiskDriver.Struct.hex8(start)+" (size="+DiskDriver.Struct.hex16(size));
        allocationBitmap = new ExFATAllocationBitmap(partitionFS, start, size);
        // Free clusters are counted once here, so getVolumeFreeBytes is valid as soon as the
        // bitmap entry has been seen.
        allocationBitmap.calcExactFreeClusters();
        DbgLog.d("", "volumeFreeBytes: "+getVolumeFreeBytes());
      }
      
      if (dirEntry.entryVolumeLabel()) {
        volumeLabel = dirEntry.getVL_VolumeLabel();
        DbgLog.d("", "VOLUMELABEL: '"+volumeLabel+"'");
        // The label is passed on to the partition, not just stored.
        partitionFS.setVolumeName(volumeLabel);
      }
      
      if (dirEntry.entryUpcaseTable()) {
        long start = dirEntry.getFirstCluster();
        long size = dirEntry.getDataLength();
        DbgLog.d("", "UPCASETABLE: "+DiskDriver.Struct.hex8(start)+" (size="+size);
        upCaseTable = new ExFATUpCaseTable();
        // The table is read as one contiguous run starting at start. Its cluster count is rounded
        // up: 5836 bytes with 4096-byte clusters gives (5836+4095)/4096 = 2 clusters. The stream
        // is also given the exact byte size.
        upCaseTable.init(new ExFATFileAllocationTable.SimpleStream(new ExFATFileAllocationTable
                                         .SimpleClusterStream(partitionFS,
                                                              new ExFATFileAllocationTable
                                                                                .ContinousClusterChain(start,
                                                                                                       (size + partitionFS.getClusterSize()-1) / partitionFS.getClusterSize())
                                                                                   )
                                                   , size));
      }
      
      dirEntry = dirEntry.next();
    }  
    // The FAT is created after the scan whatever entries were found.
    fat = new ExFATFileAllocationTable(partitionFS);
  }
  
  public long readFATEntry(long clusterNumber) {
    return fat.readFATEntry(clusterNumber);
  }
  
  public void writeFATEntry(long clusterNumber, long nextCluster) throws IOException {
    fat.writeFATEntry(clusterNumber, nextCluster);
  }
    
  /**
   * The bitmap is committed before the FAT, and rollbackFATChanges keeps the same order.
   */
  public void commitFATChanges() {
    allocationBitmap.commitChanges();
    fat.commitChanges();
  }
  
  public void rollbackFATChanges() {
    allocationBitmap.rollbackChanges();
    fat.rollbackChanges();
  }
  
  public long getVolumeFreeBytes() {
    if (allocationBitmap == null) {
      return 0;
    }
    // Returns 0 when no bitmap entry was found. Otherwise, for example, 1000 free clusters of
    // 32768 bytes give 32768000.
    return allocationBitmap.getExactFreeClusters()*partitionFS.getClusterSize();
  }
  
  // usual cluster numbers begin with 2, but NOT for this BITMAP
  public long findNextFreeCluster() {
    // Bit n maps to cluster n+2. A negative result (no free bit) is returned unchanged, without
    // the shift.
    long freeBit = allocationBitmap.getNextFreeBit();
    if (freeBit >= 0) {
      return freeBit + 2;
    }
    return freeBit; 
  }
  
  public boolean isClusterFree(long clusterNumber) {
    // Subtracting 2 maps cluster 2 to bit 0, and allocateCluster and freeCluster use the same
    // offset.
    return allocationBitmap.isFree(clusterNumber-2);
  }
  
  public void allocateCluster(long clusterNumber) {
    allocationBitmap.setUsed(clusterNumber-2);
  }

  public void freeCluster(long clusterNumber) {
    allocationBitmap.setFree(clusterNumber-2);
  }
  
  public String toUpCaseName(String name) {
    return upCaseTable.exfatUpCase(name);
  }
  
}
