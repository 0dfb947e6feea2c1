/*
 * Lists one NTFS directory for lookups by name. The first call of getDirEntries asks the partition
 * for the directory's record, turns its folder entries and then its file entries into DirEntry
 * objects, and keeps that list. Later calls and getDirEntry reuse the list without reading the
 * disk again. Writing is refused.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One directory of an NTFS partition. Its entries (folders first, then files) are read from the
 * directory's MFT record on first use.
 */
public class NTFSDirectory {

	private static final String TAG = "TCUSBPLUGIN.NTFSDirectory";

	public static class DirEntry {
		public long fileRef;
		public String name;
		public boolean isDir;
		public boolean isCompressed;
		public long filesize;
		public Date timestamp;

		public DirEntry(long fileRef, String name, boolean isDir, boolean isCompressed, long filesize, Date timestamp) {
			this.fileRef = fileRef;
			this.name = name;
			this.isDir = isDir;
			this.isCompressed = isCompressed;
			this.filesize = filesize;
			this.timestamp = timestamp;
		}
	}

	private DiskDriver.NTFSPartitionFS partitionFS;
	private String path;
	private long fileRef;
	/**
	 * Null until getDirEntries first runs; from then on it holds the list that call built.
	 */
	private List<DirEntry> dirEntries;

	public NTFSDirectory(DiskDriver.NTFSPartitionFS partitionFS, String path, long fileRef) {
		this.partitionFS = partitionFS;
		this.path = path;
		this.fileRef = fileRef;
	}

	public String getPath() {
		return path;
	}

	public List<DirEntry> getDirEntries() {
		if (dirEntries == null) {
			// the top 16 bits of a file reference are its sequence number
			NTFSMasterFileTable.DirectoryInfo info = partitionFS.readDir(fileRef & 0x0000FFFFFFFFFFFFL);
			List<DirEntry> list = new ArrayList<DirEntry>();
			addEntries(list, info.dirEntries);
			addEntries(list, info.fileEntries);
			DbgLog.d(TAG, "read '", path, "': ", list.size(), " entries");
			dirEntries = list;
		}
		return dirEntries;
	}

	/**
	 * Appends in the given order; e.time goes to the Date constructor, so it is taken as
	 * milliseconds since the epoch.
	 */
	private void addEntries(List<DirEntry> list, List<NTFSMasterFileTable.DirectoryEntry> entries) {
		for (NTFSMasterFileTable.DirectoryEntry e : entries) {
			list.add(new DirEntry(e.fileRef, e.name, e.isFolder, e.isCompressed, e.filesize, new Date(e.time)));
		}
	}

	/**
	 * Case-sensitive linear search: the first match wins, and null means no entry of that name.
	 * Reads the directory first if it has not been read yet.
	 */
	public DirEntry getDirEntry(String name) {
		for (DirEntry de : getDirEntries()) {
			if (de.name.equals(name)) {
				return de;
			}
		}
		return null;
	}

	/**
	 * Always throws, so no entry is ever added.
	 */
	public void createDirEntry(DirEntry dirEntry) throws IOException {
		throw new IOException("write to NTFS drive is not supported.");
	}
}
