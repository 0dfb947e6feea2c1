/*
 * Writes a file to a FAT partition one cluster at a time. Each write allocates a free cluster,
 * marks it as the chain end and links the previous cluster to it. close() stores the size and
 * first cluster in a directory entry, then commits the FAT changes. When space runs out, pending
 * FAT changes are rolled back and every later call throws.
 */
package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;

public class FATClusterOutputImpl implements ClusterOutput {
  
  private DiskDriver.FATPartitionFS partitionFS;
  private FATDirectory.DirEntry     dirEntry;
  private FATDirectory              fatDir;
  private int                       clusterSize;
  private long                      filesize;
  private long                      lastCluster;
  private boolean                   outOfMemory;
  
  public FATClusterOutputImpl(DiskDriver.FATPartitionFS partitionFS, FATDirectory.DirEntry dirEntry, FATDirectory fatDir) throws IOException {
    this.partitionFS = partitionFS;
    this.dirEntry = dirEntry;
    this.fatDir = fatDir;
    this.clusterSize = partitionFS.getClusterSize();
    this.filesize = 0;
    this.lastCluster = 0;
    this.outOfMemory = false;
    // Cleared so that a file closed with no clusters written gets size 0 and first cluster 0.
    this.dirEntry.filesize = 0;
    this.dirEntry.firstCluster = 0;
  }

  @Override
  public int getClusterSize() {
    return clusterSize;
  }

  @Override
  public void writeCluster(byte[] cluster) throws IOException {
    // The out-of-space state is sticky: each later call rolls back again and throws.
    if (outOfMemory) {
      diskRunOutOfMemory();
    }
    
    long nextCluster;
    // lastCluster 0 means nothing has been written yet, so this cluster becomes the file's first.
    if (lastCluster == 0) {
      nextCluster = partitionFS.findNextFreeCluster();
      // A result below 2 is not a data cluster and is treated as a full disk.
      if (nextCluster < 2) {
        diskRunOutOfMemory();
      }
      // The new cluster is marked as chain end before the previous one is linked to it.
      partitionFS.writeFATEntry(nextCluster, -1);
      dirEntry.firstCluster = nextCluster;
    } else {
      // Searches onward from the last cluster written.
      nextCluster = partitionFS.findNextFreeCluster(lastCluster);
      if (nextCluster < 2) {
        diskRunOutOfMemory();
      }
      partitionFS.writeFATEntry(nextCluster, -1);
      partitionFS.writeFATEntry(lastCluster, nextCluster);
    }
    partitionFS.writeCluster(nextCluster, cluster);
    lastCluster = nextCluster;
    // Full clusters count their whole size. writeLastCluster counts only size, so two full
    // 4096-byte clusters plus 100 bytes gives 8292.
    filesize += clusterSize;
  }

  @Override
  public void writeLastCluster(byte[] cluster, int size) throws IOException {
    if (outOfMemory) {
      diskRunOutOfMemory();
    }
    long nextCluster;
    if (lastCluster == 0) {
      nextCluster = partitionFS.findNextFreeCluster();
      if (nextCluster < 2) {
        diskRunOutOfMemory();
      }
      partitionFS.writeFATEntry(nextCluster, -1);
      dirEntry.firstCluster = nextCluster;
    } else {
      nextCluster = partitionFS.findNextFreeCluster(lastCluster);
      if (nextCluster < 2) {
        diskRunOutOfMemory();
      }
      partitionFS.writeFATEntry(nextCluster, -1);
      partitionFS.writeFATEntry(lastCluster, nextCluster);
    }
    partitionFS.writeCluster(nextCluster, cluster);
    lastCluster = nextCluster;
    filesize += size;
  }
  
  /**
   * Always throws after discarding uncommitted FAT changes.
   */
  private void diskRunOutOfMemory() throws IOException {
    outOfMemory = true;
    partitionFS.rollbackFATChanges();
    throw new IOException("out of disk space");
  }

  @Override
  public void close() throws IOException {
    // The directory entry is written before the commit. If it fails, the FAT changes are rolled
    // back and an IOException is thrown. The finally block clears the state either way.
    try {
      if (outOfMemory) {
        diskRunOutOfMemory(); 
      }
      
      try {
        dirEntry.filesize = filesize;
        fatDir.createDirEntry(dirEntry);
        partitionFS.commitFATChanges();
      } catch (IOException e) {
        diskRunOutOfMemory();
      }
    } finally {
      partitionFS = null;
      clusterSize = 0;
      filesize = 0;
      lastCluster = 0;
      dirEntry = null;
    }
  }

}
