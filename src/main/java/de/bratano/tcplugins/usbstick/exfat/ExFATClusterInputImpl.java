/*
 * Reads a file from an exFAT partition by cluster index, mapping each index through a cluster
 * chain resolved once at construction. A miss fetches a run of physically consecutive clusters
 * into one buffer with a single disk read. Later indexes that fall inside that run are served from
 * the buffer without I/O. The run may grow by one cluster per refill until reset is called.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;

public class ExFATClusterInputImpl implements ClusterInput {

	private DiskDriver.ExFATPartitionFS exFATPartitionFS;
	private int[] clusterChain;
	private long len;
	private int clusterSize;

	private byte[] buffer;
	private long bufferStartCluster;
	private long bufferEndCluster;
	private int maxClustersPerBlock;
	private int bufferSize;
	private int readsSinceReset;
	private int minReadBufferSize;

	public ExFATClusterInputImpl(DiskDriver.ExFATPartitionFS exFATPartitionFS, long startCluster, boolean noFatChain, long len, int minReadBufferSize) throws IOException {
		this.minReadBufferSize = minReadBufferSize;
		this.exFATPartitionFS = exFATPartitionFS;
		this.clusterSize = exFATPartitionFS.getClusterSize();
		// The buffer holds whole clusters, at least one. For example, 65536 bytes with 4096-byte
		// clusters gives 16.
		this.maxClustersPerBlock = this.minReadBufferSize / this.clusterSize;
		if (this.maxClustersPerBlock == 0) this.maxClustersPerBlock = 1;
		this.bufferSize = this.maxClustersPerBlock * this.clusterSize;
		this.buffer = new byte[bufferSize];
		this.bufferStartCluster = -1;
		this.bufferEndCluster = -1;
		this.len = len;
		this.readsSinceReset = 0;
		this.clusterChain = exFATPartitionFS.getClusterChain(startCluster, noFatChain, len);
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
	public ReadResult readCluster(long clusterIdx) throws IOException {
		int currentCluster = clusterChain[(int)clusterIdx];
		long cIdx = uint(currentCluster);
		// A hit returns the cluster's offset in the buffered run. For example, cluster 102 in a
		// run starting at 100, with 4096-byte clusters, begins at 8192.
		if (cIdx >= bufferStartCluster && cIdx <= bufferEndCluster) {
			/* data already in buffer */
			int readBytes = clusterSize;
			// The last cluster may be partial: len 10000 with 4096-byte clusters gives index 2
			// exactly 10000 - 8192 = 1808 bytes.
			if ((clusterIdx + 1) * clusterSize > len) {
				readBytes = (int)(len - (clusterIdx * clusterSize));
			}
			return new ReadResult(buffer, (int)(cIdx - bufferStartCluster) * clusterSize, readBytes);
		} else {
			/* need to read more data */
			bufferStartCluster = cIdx;
			bufferEndCluster = cIdx;
			/* check for neighbours; read-ahead grows with each read since the last reset */
			for (long t = 1; t < maxClustersPerBlock; t++) {
				// The first miss after reset reads one cluster and the next up to two. The limit
				// only rises when the loop gets this far before a gap or the chain's end.
				if (t > readsSinceReset) {
					readsSinceReset++;
					break;
				}
				long nidx = clusterIdx + t;
				if (nidx >= clusterChain.length) break;
				long nextCluster = uint(clusterChain[(int)nidx]);
				if (nextCluster == bufferEndCluster + 1) {
					bufferEndCluster = nextCluster;
				} else {
					break;
				}
			}
			exFATPartitionFS.readClusters(bufferStartCluster, buffer, (int)(bufferEndCluster - bufferStartCluster + 1));
			int readBytes = clusterSize;
			if ((clusterIdx + 1) * clusterSize > len) {
				readBytes = (int)(len - (clusterIdx * clusterSize));
			}
			if (readBytes < 0) {
				throw new IOException("read over end of file");
			}
			return new ReadResult(buffer, 0, readBytes);
		}
	}

	private long uint(int i) {
		// Cluster numbers are stored as signed ints, and the mask gives their unsigned 32-bit
		// value.
		return i & 0xffffFFFFl;
	}

	@Override
	public void close() throws IOException {
		exFATPartitionFS = null;
		buffer = null;
		clusterChain = null;
		clusterSize = 0;
		len = 0;
	}

	@Override
	public void reset() {
		readsSinceReset = 0;
	}
}
