/*
 * Supplies a file's clusters from an NTFS partition. The constructor looks up the file's cluster
 * chain by MFT record number; if there is none, the resident data bytes are kept in memory and
 * served as slices. For a chain, readCluster maps the file's cluster number to a disk cluster and
 * serves it from the read-ahead buffer when it is already loaded. Otherwise it reads a run of
 * physically consecutive clusters starting there, and the run may grow by one cluster per read
 * after reset, up to the buffer's size.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;

public class NTFSClusterInputImpl implements ClusterInput {

	private DiskDriver.NTFSPartitionFS partitionFS;
	private int clusterSize;
	private int maxClustersPerBlock;
	private int minReadBufferSize;
	private int bufferSize;
	private byte[] buffer;
	private long bufferStartCluster;
	private long bufferEndCluster;
	private long len;
	private int readsSinceReset;
	private long[] clusterChain;
	private byte[] data;

	
	public NTFSClusterInputImpl(DiskDriver.NTFSPartitionFS partitionFS, 
				long fileRef,
				long len,
				int minReadBufferSize) throws IOException {
		
		this.minReadBufferSize = minReadBufferSize;
		this.partitionFS = partitionFS;
		this.clusterSize = partitionFS.getClusterSize();
		// Example: 65536 / 4096 gives 16 clusters; a 2048-byte minimum with 4096-byte clusters
		// gives 0, which is raised to 1.
		maxClustersPerBlock = this.minReadBufferSize / clusterSize;
		if (maxClustersPerBlock == 0) {
			maxClustersPerBlock = 1;
		}
		this.bufferSize = clusterSize * maxClustersPerBlock;
		buffer = new byte[bufferSize];
		bufferStartCluster = -1;
		bufferEndCluster = -1;
		this.len = len;
		readsSinceReset = 0;
		clusterChain = this.partitionFS.getClusterChain(fileRef2MFTRecordNum(fileRef));
		if (clusterChain == null) {
			data = this.partitionFS.getResidentDataBytes(fileRef2MFTRecordNum(fileRef));
			if (data == null) {
				throw new RuntimeException("No DATA Stream found for mft record #" + fileRef2MFTRecordNum(fileRef));
			}
			// For resident data, the length comes from the bytes themselves and replaces the len
			// argument.
			this.len = data.length;
		}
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
	public ReadResult readCluster(long nClus) throws IOException {		
		if (clusterChain == null) {
			// Example: 5000 resident bytes with 4096-byte clusters give 904 bytes from offset 4096
			// for cluster 1; cluster 2 comes out negative and throws.
			int available = Math.min(clusterSize, (int) (this.len - ((int) nClus * clusterSize)));
			if (available <= 0) {
				throw new IOException("read over end of file");
			}
			return new ReadResult(data, (int) nClus * clusterSize, available);
		} else {
			long cluster = clusterChain[(int)nClus];
			
			// The hit test compares disk cluster numbers, and the offset is the distance from
			// bufferStartCluster.
			if (cluster >= bufferStartCluster && cluster <= bufferEndCluster) {
				// cluster is already in the buffer
				int available = clusterSize;
				// Example: len 10000 with 4096-byte clusters gives cluster 2 only 10000 - 8192 =
				// 1808 bytes.
				if ((nClus + 1) * clusterSize > this.len) {
					available = (int) (this.len - (nClus * clusterSize));
				}
				return new ReadResult(buffer, (int) (cluster - bufferStartCluster) * clusterSize, available);
			}
			
			bufferStartCluster = cluster;
			bufferEndCluster = cluster;
			
			long nextCluster;
			for (long i = 1; i < maxClustersPerBlock; i++) {
				// This is a ramp: after reset, the first miss reads 1 cluster, the next up to 2,
				// then up to 3. readsSinceReset grows only when this limit stops the loop, not
				// when a gap or the chain's end stops it first.
				if (i > readsSinceReset) {
					readsSinceReset++;
					break;
				}
				if (nClus + i < clusterChain.length) {
					nextCluster = clusterChain[(int) (nClus + i)];
					if (nextCluster == bufferEndCluster + 1) {
						bufferEndCluster = nextCluster;
					} else {
						break;
					}
				} else {
					break;
				}
			}
			
			// The run lands at the start of the buffer, which is why the result below uses offset
			// 0.
			partitionFS.readClusters(bufferStartCluster, buffer, (int) (bufferEndCluster - bufferStartCluster + 1));
			
			int available = clusterSize;
			if ((nClus + 1) * clusterSize > this.len) {
				available = (int) (this.len - (nClus * clusterSize));
			}
			
			if (available < 0) {
				throw new IOException("read over end of file");
			}
			
			return new ReadResult(buffer, 0, available);	
		}
	}

	
	@Override
	public void close() throws IOException {
		partitionFS = null;
		buffer = null;
		clusterChain = null;
		data = null;
		
		clusterSize = 0;
		len = 0;
	}
	
	@Override
	public void reset() {
		// Restarts the read-ahead ramp, so the next miss reads a single cluster.
		readsSinceReset = 0;
	}
	
	private long fileRef2MFTRecordNum(long fileRef) {
		// The record number is the low 48 bits of the file reference.
		return fileRef & 0x0000FFFFFFFFFFFFL;
	}

}
