/*
 * Lists the entries of an NTFS directory index by walking its B-tree. fillDirectory starts from
 * the entries of the root header. For each entry it first descends into the index record named by
 * the entry's subnode VCN, then adds the entry, so dirInfo receives entries in index order. Index
 * records are read from the stream into a single buffer, which is allocated on the first read and
 * overwritten by every later one.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.util.ArrayList;
import java.util.List;

/** Parses and Traverses NTFS B-Trees */
public class NTFSBTreeParser {
	private NTFSMasterFileTable.IndexRoot indexRoot;
	private NTFSMasterFileTable.RandomAccessNtfsStream stream;
	private int bytesPerIndexRecord;
	int bytesPerCluster;
	private byte[] indexRecordBuffer;

	private static class EntryInfo {
		public NTFSMasterFileTable.DirectoryEntry dirEntry;
		public long subnodeVCN;
		public EntryInfo(NTFSMasterFileTable.DirectoryEntry dirEntry, long subnodeVCN) {
			this.dirEntry = dirEntry;
			this.subnodeVCN = subnodeVCN;
		}
	}

	public NTFSBTreeParser(NTFSMasterFileTable.IndexRoot indexRoot, NTFSMasterFileTable.RandomAccessNtfsStream stream, int bytesPerCluster) {
		this.indexRoot = indexRoot;
		this.stream = stream;
		this.bytesPerCluster = bytesPerCluster;
		
		// A positive value counts clusters; otherwise the size is 2 to the power of its negation.
		// Example: 1 cluster of 4096 bytes gives 4096, and -10 gives 1024.
		if (indexRoot.getClustersPerIndexRecord() > 0) {
			this.bytesPerIndexRecord = indexRoot.getClustersPerIndexRecord() * bytesPerCluster;
		} else {
			this.bytesPerIndexRecord = 1 << (-indexRoot.getClustersPerIndexRecord());
		}
		this.indexRecordBuffer = null;
	}
	
	
	
	public void fillDirectory(NTFSMasterFileTable.DirectoryInfo dirInfo) {
		// READING FROM $INDEX_ROOT
		NTFSMasterFileTable.RootIndexHeader ridxHeader = this.getRootIndexRecord();
		extDbgLog("FILLDIR ridxHeader=" + ridxHeader);
		fillDirectory(dirInfo, ridxHeader.getIndexEntry());		
	}
	
	
	private void extDbgLog(String msg) {
		NTFSMasterFileTable.extDbgLog(msg);
	}
	
	
	private void extDbgLog(String caption, DiskDriver.Struct struct) {
		NTFSMasterFileTable.extDbgLog(caption, struct);
	}
	

	private void fillDirectory(NTFSMasterFileTable.DirectoryInfo mDirInfo, long vcn) {
		// -1 is the marker parseIndexEntry sets for an entry without a subnode.
		if (vcn == -1) {
			return;
		}
		// Only the low 48 bits are used as the VCN, and the top 16 are dropped.
		long subnodeVCN = vcn & 0x0000FFFFFFFFFFFFL;
		extDbgLog("FILLDIR SUBNODEVCN " + Long.toHexString(subnodeVCN) + " (" + Long.toHexString(vcn) +")");
		NTFSMasterFileTable.IndexHeader indxHeader = readIndexRecord(subnodeVCN);
		fillDirectory(mDirInfo, indxHeader.getIndexEntry());
		
	}
	
	private void fillDirectory(NTFSMasterFileTable.DirectoryInfo dirInfo, NTFSMasterFileTable.IndexEntry idxEntry) {		
		// The node's whole chain of entries is parsed before any recursion, because the recursive
		// readIndexRecord refills the shared buffer this node was read from.
		List<EntryInfo> subnodeVCNs = new ArrayList<EntryInfo>();
		while(idxEntry != null) {
			extDbgLog("FILLDIR idxEntry=" + idxEntry);
			subnodeVCNs.add(parseIndexEntry(dirInfo, idxEntry));				
			idxEntry = idxEntry.nextIndexEntry();
		}
		
		for (EntryInfo ei : subnodeVCNs) {
			// Visiting the subnode before adding the entry gives in-order traversal. An entry for
			// which parseIndexEntry yields null still has its subnode visited.
			fillDirectory(dirInfo, ei.subnodeVCN);
			if (ei.dirEntry != null) {
				dirInfo.addEntry(ei.dirEntry);
			}
		}
	}
	
	// returns the directory entry and the subnodeVCN
	private EntryInfo parseIndexEntry(NTFSMasterFileTable.DirectoryInfo mDirInfo, NTFSMasterFileTable.IndexEntry idxEntry) {
		NTFSMasterFileTable.DirectoryEntry de = mDirInfo.parseIndexEntry(idxEntry);
		long subnodeVcn = idxEntry.hasSubnodeVCN() ? idxEntry.getSubnodeVCN() : -1;
		return new EntryInfo(de, subnodeVcn);
	}
	

	public NTFSMasterFileTable.RootIndexHeader getRootIndexRecord() {
		// READING FROM $INDEX_ROOT
		NTFSMasterFileTable.RootIndexHeader ridxHeader = this.indexRoot.getRootIndexHeader();
		DbgLog.d("", ridxHeader.toString());									
		return ridxHeader;
	}	
	
		    
	public NTFSMasterFileTable.IndexHeader readIndexRecord(long vcn) {						    
		// READING FROM INDX
		
		if (indexRecordBuffer == null) {
			// Allocated once; each call overwrites the data behind any header returned earlier.
			indexRecordBuffer = new byte[bytesPerIndexRecord];
		}
		
		// The vcn counts clusters, or 512-byte blocks when a record is smaller than a cluster.
		// Example: vcn 8 with 512-byte clusters reads from offset 4096 of the stream.
		stream.read(indexRecordBuffer, vcn * (bytesPerIndexRecord >= bytesPerCluster ? bytesPerCluster : 512), bytesPerIndexRecord);
		NTFSMasterFileTable.IndexHeader indxHeader = new NTFSMasterFileTable.IndexHeader(indexRecordBuffer);
		DbgLog.d("", "INDX(" + vcn + ")" + indxHeader.toString());
		extDbgLog("READINDEXRECORD(" + vcn + ")", indxHeader);
		return indxHeader;
	}

	
	

}
