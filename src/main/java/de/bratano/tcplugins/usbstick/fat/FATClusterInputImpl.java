/*
 * Reads a FAT file's data by position in its cluster chain. The constructor resolves the whole
 * chain once. readCluster maps a file-relative cluster index to a disk cluster and reports how
 * many bytes of it belong to the file.
 */
package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;

public class FATClusterInputImpl implements ClusterInput {
  private DiskDriver.FATPartitionFS partitionFS;
  private int clusterSize;
  private long len;
  private long[] clusterChain;
  private byte[] cluster;
  
  public FATClusterInputImpl(DiskDriver.FATPartitionFS partitionFS, long firstCluster, long len) throws IOException {
    this.partitionFS = partitionFS;
    this.clusterSize = partitionFS.getClusterSize();
    // One buffer is reused for every read, so each ReadResult is overwritten by the next
    // readCluster.
    this.cluster = new byte[this.clusterSize];
    this.len = len;
    this.clusterChain = this.partitionFS.getClusterChain(firstCluster);
  }

  @Override
  public long getLength() {
    return len;
  }

  @Override
  public int getClusterSize() {
    return clusterSize;
  }

  @Override
  public void reset() {
    // nothing to do
  }

  @Override
  public ReadResult readCluster(long clustNum) throws IOException {
    // clustNum counts from 0 at the file's first cluster.
    long realClustNum = clusterChain[(int)clustNum];
    
    partitionFS.readCluster(realClustNum, cluster);
    
    // the last cluster of the file is only partially used
    int bytesInCluster = clusterSize;
    // With 4096-byte clusters and len 10000, index 2 gives 10000-8192 = 1808 bytes. Index 3 would
    // give a negative count and throws.
    if (clusterSize*(clustNum+1) > len) {
      bytesInCluster = (int) (len - clustNum*clusterSize);
    }
    if (bytesInCluster < 0) {
      throw new IOException("read over end of file");
    }
    return new ClusterInput.ReadResult(cluster, 0, bytesInCluster);
  }

  @Override
  public void close() throws IOException {
    partitionFS = null;
    cluster = null;
    clusterChain = null;
    clusterSize = 0;
    len = 0;
  }
}
