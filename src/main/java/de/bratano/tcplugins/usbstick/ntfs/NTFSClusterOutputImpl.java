/*
 * Writes a new file's clusters into an NTFS partition and records the file in a directory. Each
 * written cluster is taken from the free clusters after the previous one and linked to it through
 * writeNTFSEntry. filesize counts full clusters plus the final partial length. close stores the
 * size, creates the directory entry and commits, and once a failure has been flagged, each later
 * write or close rolls back and throws again.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;

public class NTFSClusterOutputImpl implements ClusterOutput {

	private DiskDriver.NTFSPartitionFS partitionFS;
	private NTFSDirectory.DirEntry dirEntry;
	private long lastCluster; 
	private long filesize;
	private int clusterSize;
	private NTFSDirectory ntfsDir;
	private boolean outOfMemory;
	
	
	public NTFSClusterOutputImpl(DiskDriver.NTFSPartitionFS partitionFS, NTFSDirectory.DirEntry dirEntry, NTFSDirectory ntfsDir) throws IOException {
		this.partitionFS = partitionFS;
		this.dirEntry = dirEntry;
		this.ntfsDir = ntfsDir;
		this.clusterSize = partitionFS.getClusterSize();
		lastCluster = 0;
		filesize = 0;
		outOfMemory = false;
		
		// The entry's size starts at 0 before anything is written.
		this.dirEntry.filesize = 0;

		// always rolls back and fails here
		diskRunOutOfMemory();
	}

	
	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	
	@Override
	public void writeCluster(byte[] cluster) throws IOException {
		if (outOfMemory) {
			diskRunOutOfMemory();
		}
	
		long clusterNum;
		
		// A lastCluster of 0 means no cluster has been written yet.
		if (lastCluster == 0) {
			// File is empty, first cluster to find
			clusterNum = partitionFS.findNextFreeCluster();
			// Cluster numbers below 2 are taken to mean that no free cluster was found.
			if (clusterNum < 2) {
				diskRunOutOfMemory();
			}
			// The new cluster is recorded with -1 before the previous cluster is pointed at it.
			partitionFS.writeNTFSEntry(clusterNum, -1);
		} else {
			clusterNum = partitionFS.findNextFreeCluster(lastCluster);
			if (clusterNum < 2) {
				diskRunOutOfMemory();
			}
			partitionFS.writeNTFSEntry(clusterNum, -1);
			partitionFS.writeNTFSEntry(lastCluster, clusterNum);
		}
		partitionFS.writeCluster(clusterNum, cluster);
		lastCluster = clusterNum;
		// Example: two full 4096-byte clusters and a last cluster holding 100 bytes give 8292.
		filesize += clusterSize;
	}

	
	@Override
	public void writeLastCluster(byte[] cluster, int len) throws IOException {
		if (outOfMemory) {
			diskRunOutOfMemory();
		}
		
		long clusterNum;
		
		if (lastCluster == 0) {
			// File is empty, first cluster to find
			clusterNum = partitionFS.findNextFreeCluster();
			if (clusterNum < 2) {
				diskRunOutOfMemory();
			}
			partitionFS.writeNTFSEntry(clusterNum, -1);
		} else {
			clusterNum = partitionFS.findNextFreeCluster(lastCluster);
			if (clusterNum < 2) {
				diskRunOutOfMemory();
			}		
			partitionFS.writeNTFSEntry(clusterNum, -1);
			partitionFS.writeNTFSEntry(lastCluster, clusterNum);
		}
		// The whole array is written, but only len bytes are added to filesize.
		partitionFS.writeCluster(clusterNum, cluster);
		lastCluster = clusterNum;
		filesize += len;
	}

	
	private void diskRunOutOfMemory() throws IOException {
		// The flag is set before the rollback, so later calls fail even if the rollback itself
		// throws.
		outOfMemory = true;
		this.partitionFS.rollbackNTFSChanges();
		throw new IOException("out of disk space");
	}

	
	@Override
	public void close() throws IOException {
		try {
			if (outOfMemory) {
				diskRunOutOfMemory();
			}
			
			try {
				dirEntry.filesize = filesize;
			    this.ntfsDir.createDirEntry(dirEntry);
			    partitionFS.commitNTFSChanges();
			} catch (IOException e) {
				// A failure to create the entry or to commit is rolled back and reported as out of
				// disk space.
				diskRunOutOfMemory();
			}
		} finally {
			// These fields are cleared whether close succeeded or threw.
			partitionFS = null;
			clusterSize = 0;
		    filesize = 0;
		    lastCluster = 0;
			dirEntry = null;
		}
	}

}
