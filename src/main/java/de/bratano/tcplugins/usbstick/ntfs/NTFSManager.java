package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.DiskDriver.RawDiskError;

/**
 * Wraps one NTFS partition: directories and data streams are read through its master file table.
 * NTFS is read only, so the allocation calls refuse with RawDiskError.
 */
public class NTFSManager {

	private static final String TAG = "TCUSBPLUGIN.NTFSManager";

	private NTFSMasterFileTable mft;

	public NTFSManager(DiskDriver.NTFSPartitionFS partitionFS, long mftLcn, int bytesPerMFTRecord) {
		DbgLog.d(TAG, "MFT at cluster ", mftLcn, ", bytes per record ", bytesPerMFTRecord);
		mft = new NTFSMasterFileTable(partitionFS, mftLcn, bytesPerMFTRecord);
	}

	public NTFSMasterFileTable.DirectoryInfo readDir(long mftRecordNo) {
		return mft.readDir(mftRecordNo);
	}

	/** The LCN of every cluster of the record's data, or null when the data is resident. */
	public long[] getClusterChain(long mftRecordNo) {
		return mft.getClusterChain(mftRecordNo);
	}

	public NTFSMasterFileTable.DataRun getDataRun(long mftRecordNo) {
		return mft.getDataRun(mftRecordNo);
	}

	public byte[] getResidentDataBytes(long mftRecordNo) {
		return mft.getResidentDataBytes(mftRecordNo);
	}

	public long readFATEntry(long cluster) {
		throw readOnly();
	}

	public long findNextFreeCluster(long nextToCluster) {
		throw readOnly();
	}

	public long findNextFreeCluster() {
		throw readOnly();
	}

	public void writeFATEntry(long cluster, long nextCluster) {
		throw readOnly();
	}

	public void commitFATChanges() {
		throw readOnly();
	}

	/** Nothing is ever changed, so there is nothing to roll back. */
	public void rollbackFATChanges() {
	}

	private RawDiskError readOnly() {
		return new RawDiskError("write to NTFS drive is not supported.");
	}
}
