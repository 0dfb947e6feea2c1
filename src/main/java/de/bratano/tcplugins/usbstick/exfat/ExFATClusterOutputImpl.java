/*
 * Writes a new exFAT file one cluster at a time. Each write takes the next free cluster, marks it
 * as chain end and links it from the previous one. close stores the size, creates the directory
 * entry in the parent and commits the FAT changes. Running out of space rolls the FAT back and
 * sets a flag, so every later write or close throws again.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;

public class ExFATClusterOutputImpl implements ClusterOutput {

	private DiskDriver.ExFATPartitionFS exFATPartitionFS;
	private int clusterSize;
	private long filesize;
	private long lastCluster;
	private ExFATDirectory.DirEntry dirEntry;
	private ExFATDirectory parentDir;
	private boolean outOfMemory;

	public ExFATClusterOutputImpl(DiskDriver.ExFATPartitionFS exFATPartitionFS, ExFATDirectory.DirEntry dirEntry, ExFATDirectory parentDir) throws IOException {
		this.exFATPartitionFS = exFATPartitionFS;
		this.dirEntry = dirEntry;
		this.parentDir = parentDir;
		this.clusterSize = exFATPartitionFS.getClusterSize();
		this.filesize = 0;
		this.lastCluster = 0;
		this.outOfMemory = false;
		// The size is zeroed and clashing entries are checked before any cluster is allocated.
		this.dirEntry.filesize = 0;
		parentDir.checkForConflictingDirEntries(dirEntry);
	}

	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	@Override
	public void writeCluster(byte[] clusterBuffer) throws IOException {
		long currentCluster;
		if (outOfMemory) diskRunOutOfMemory();

		// A lastCluster of 0 means nothing has been written yet. A result below 2 means no free
		// cluster, since exFAT data clusters start at 2.
		if (lastCluster == 0) {
			// first cluster of file
			currentCluster = exFATPartitionFS.findNextFreeCluster();
			if (currentCluster < 2) diskRunOutOfMemory();
			exFATPartitionFS.allocateCluster(currentCluster);
			// mark new cluster as end of chain
			exFATPartitionFS.writeFATEntry(currentCluster, -1L);
			dirEntry.clusterNum = currentCluster;
			dirEntry.hasFATChain = false;
		} else {
			currentCluster = exFATPartitionFS.findNextFreeCluster();
			if (currentCluster < 2) diskRunOutOfMemory();
			exFATPartitionFS.allocateCluster(currentCluster);
			// mark new cluster as end of chain and link it from the previous one
			exFATPartitionFS.writeFATEntry(currentCluster, -1L);
			exFATPartitionFS.writeFATEntry(lastCluster, currentCluster);

			// Clusters 5, 6, 7 keep hasFATChain false. A sequence like 5, 6, 9 sets it true, and
			// nothing sets it back.
			if (currentCluster != lastCluster + 1) {
				dirEntry.hasFATChain = true;
			}
		}

		exFATPartitionFS.writeCluster(currentCluster, clusterBuffer);
		lastCluster = currentCluster;
		filesize += clusterSize;
	}

	@Override
	public void writeLastCluster(byte[] clusterBuffer, int lastClusterBytesToWrite) throws IOException {
		long currentCluster;
		if (outOfMemory) diskRunOutOfMemory();

		if (lastCluster == 0) {
			// first cluster of file
			currentCluster = exFATPartitionFS.findNextFreeCluster();
			if (currentCluster < 2) diskRunOutOfMemory();
			exFATPartitionFS .allocateCluster(currentCluster);
			// mark new cluster as end of chain
			exFATPartitionFS .writeFATEntry(currentCluster, -1L);
			dirEntry.clusterNum = currentCluster;
			dirEntry.hasFATChain = false;
		} else {
			currentCluster = exFATPartitionFS .findNextFreeCluster();
			if (currentCluster < 2) diskRunOutOfMemory();
			exFATPartitionFS .allocateCluster(currentCluster);
			// mark new cluster as end of chain and link it from the previous one
			exFATPartitionFS .writeFATEntry(currentCluster, -1L);
			exFATPartitionFS .writeFATEntry(lastCluster, currentCluster);

			if (currentCluster != lastCluster + 1) {
				dirEntry.hasFATChain = true;
			}
		}

		exFATPartitionFS .writeCluster(currentCluster, clusterBuffer);
		lastCluster = currentCluster;
		// The whole buffer is written but only the valid bytes are counted. For example, two full
		// 4096-byte clusters plus 100 bytes give a size of 8292.
		filesize += lastClusterBytesToWrite;
	}

	private void diskRunOutOfMemory() throws IOException {
		outOfMemory = true;
		exFATPartitionFS.rollbackFATChanges();
		throw new IOException("out of disk space");
	}

	@Override
	public void close() throws IOException {
		try {
			if (outOfMemory) diskRunOutOfMemory();
			try {
				dirEntry.filesize = filesize;
				parentDir.createDirEntry(dirEntry);
				exFATPartitionFS .commitFATChanges();
			} catch (IOException e) {
				exFATPartitionFS .rollbackFATChanges();
				DbgLog.e("", e.getMessage(), e);
				diskRunOutOfMemory();
			}
		} finally {
			// The fields are cleared whether close succeeds or throws.
			exFATPartitionFS = null;
			clusterSize = 0;
			filesize = 0;
			lastCluster = 0;
			dirEntry = null;
		}
	}
}
