/*
 * Represents one path on a FAT partition as a file or directory handle. The constructor resolves
 * the path's directory entry once, and the queries answer from that cached DirEntry; a null entry
 * means the path does not exist. Directories are resolved by readDir, which walks the path from
 * the root recursively and fills the partition's directory cache as it goes. Deleting and creating
 * edit cluster chains through the partition's readFATEntry and writeFATEntry, then commit or roll
 * back those buffered FAT changes. Directory entries are edited through FATDirectory. Paths are
 * kept as an absolute parent path plus a name, and a null parent marks the root.
 */
package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver.DirectoryEntry;
import de.bratano.tcplugins.usbstick.DiskDriver.FATPartitionFS;
import de.bratano.tcplugins.usbstick.DiskDriver.RawDiskError;
import de.bratano.tcplugins.usbstick.fat.FATDirectory.DirEntry;
import de.bratano.tcplugins.usbstick.genimpl.ClusterInputStream;
import de.bratano.tcplugins.usbstick.genimpl.ClusterOutputStream;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class FATFileImpl implements FileInterface {

	private static final String TAG = "TCUSBPLUGIN.FATFileImpl";

	private String parentPath;
	private String name;

	/**
	 * Null when the path has no entry; createOutputStream replaces it with a fresh file entry.
	 */
	private DirEntry dirEntry;

	private FATPartitionFS partitionFS;

	/**
	 * Konstruktor
	 * 
	 * @param partitionFS partitionFS
	 * @param path        Pfad
	 */
	public FATFileImpl(FATPartitionFS partitionFS, String path) {
		DbgLog.d(TAG, "NEWFILE: " + path);
		// Normalizing before splitting turns e.g. "a/./b/../c" into "/a/c", giving parent "/a" and
		// name "c".
		String normalizedPath = normalize(path);
		this.partitionFS = partitionFS;
		this.parentPath = getParent(normalizedPath);
		this.name = getName(normalizedPath);
		// Must run last, because getDirEntry reads partitionFS, parentPath and name.
		this.dirEntry = getDirEntry();
	}

	/**
	 * Konstruktor
	 * 
	 * @param partitionFS partitionFS
	 * @param parent      Pfad
	 * @param dirEntry    DirEntry
	 */
	public FATFileImpl(FATPartitionFS partitionFS, String parent, DirEntry dirEntry) {
		// Takes the entry as given and does no disk lookup; listFiles builds its children this
		// way.
		DbgLog.d(TAG, "NEWFILE: " + parent + " - " + dirEntry.name);
		this.partitionFS = partitionFS;
		this.parentPath = parent;
		this.name = dirEntry.name;
		this.dirEntry = dirEntry;
	}

	/**
	 * Liefert Pfad
	 * 
	 * @return Pfad
	 */
	private String getPath() {
		// Only the root has a null parent, because getParent("/") returns null.
		if (this.parentPath == null) {
			return "/";
		}
		// Children of the root would otherwise come out as "//name".
		if (this.parentPath.equals("/")) {
			return "/" + this.name;
		}
		return this.parentPath + "/" + this.name;
	}

	/**
	 * Liefert DirEntry
	 * 
	 * @return DirEntry oder null
	 */
	private DirEntry getDirEntry() {
		if (this.parentPath == null) {
			// The root has no entry in any directory, so one is made up from the partition's first
			// root-directory cluster, with the current time.
			return new DirEntry(-1, -1, "/", "/", true, 0L, this.partitionFS.getFirstRootDirCluster(), new Date());
		}
		FATDirectory directory = this.readDir(this.parentPath);
		if (directory == null) {
			return null;
		}
		// Null when the parent directory cannot be resolved or holds no entry with this name.
		return directory.getDirEntry(this.name);
	}

	/**
	 * Liefert ob Datei
	 * 
	 * @return true gdw. Datei
	 */
	@Override
	public boolean isFile() {
		return this.dirEntry != null && !this.dirEntry.isDir;
	}

	/**
	 * Löschen
	 * 
	 * @return true gdw. erfolgreich gelöscht
	 */
	@Override
	public boolean delete() {
		// A path that is not a file, including one that does not exist, goes to deleteDir.
		if (this.isFile()) {
			return this.deleteFile();
		}
		return this.deleteDir();
	}

	/**
	 * Löschen Verzeichnis
	 * 
	 * @return true gdw. erfolgreich gelöscht
	 */
	private boolean deleteDir() {
		FATDirectory dir = this.getDir();
		if (dir == null) {
			return false;
		}
		List<DirEntry> dirEntries = dir.getDirEntries();
		// Only empty directories are deleted.
		if (dirEntries != null && dirEntries.size() > 0) {
			return false;
		}
		if (this.getPath().equals("/")) {
			// wurzelverzeichnis kann nicht gelöscht werden
			return false;
		}
		FATDirectory parent = this.readDir(this.parentPath);
		long cl = this.dirEntry.firstCluster;
		// Frees the chain cluster by cluster, reading the successor before zeroing the entry.
		// readFATEntry returns -1 at the chain end and -2 for a bad cluster, and both stop the
		// loop. A first cluster of 0 skips it.
		while (cl >= 2) {
			long ncl = this.partitionFS.readFATEntry(cl);
			this.partitionFS.writeFATEntry(cl, 0);
			cl = ncl;
		}
		try {
			// The zeroed FAT entries are still only buffered here. A failed removal rolls them
			// back, so the chain stays allocated on disk.
			parent.removeDirEntry(this.dirEntry);
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			this.partitionFS.rollbackFATChanges();
			return false;
		}
		this.partitionFS.commitFATChanges();
		return true;
	}

	/**
	 * Löschen Datei
	 * 
	 * @return true gdw. erfolgreich gelöscht
	 */
	private boolean deleteFile() {
		FATDirectory parent = this.readDir(this.parentPath);
		long cl = this.dirEntry.firstCluster;
		// Same freeing steps as deleteDir, without the emptiness check.
		while (cl >= 2) {
			long ncl = this.partitionFS.readFATEntry(cl);
			this.partitionFS.writeFATEntry(cl, 0);
			cl = ncl;
		}
		try {
			// The FAT changes are committed only after the entry is gone; on failure they are
			// rolled back.
			parent.removeDirEntry(this.dirEntry);
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			this.partitionFS.rollbackFATChanges();
			return false;
		}
		this.partitionFS.commitFATChanges();
		return true;
	}

	/**
	 * Ermittelt ob Verzeichnis
	 * 
	 * @return true gdw. Verzeichnis
	 */
	@Override
	public boolean isDirectory() {
		return this.dirEntry != null && this.dirEntry.isDir;
	}

	/**
	 * Anlegen Verzeichnis
	 * 
	 * @return true gdw. erfolgreich
	 */
	@Override
	public boolean mkdir() {
		// An existing directory counts as success, and an existing file counts as failure.
		if (this.exists()) {
			return this.isDirectory();
		}
		FATDirectory parent = this.readDir(this.parentPath);
		if (parent == null) {
			return false;
		}
		long cl = this.partitionFS.findNextFreeCluster();
		if (cl == -1L) {
			return false;
		}
		// Marks the cluster as a one-cluster chain (-1 becomes the end-of-chain value) and commits
		// at once, so it is reserved before its data is written.
		this.partitionFS.writeFATEntry(cl, -1);
		this.partitionFS.commitFATChanges();
		// The new cluster gets "." pointing to itself and ".." pointing to the parent (0 if the
		// parent is the root).
		byte[] data = this.createNewDirCluster(cl, this.dotDotCluster(parent));
		this.partitionFS.writeCluster(cl, data);
		DirEntry newDirEntry = new DirEntry(-1, -1, this.name, null, true, 0L, cl, new Date());
		try {
			parent.createDirEntry(newDirEntry);
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			// Frees the reserved cluster again, so a failed entry creation does not leave it
			// allocated.
			this.partitionFS.writeFATEntry(cl, 0);
			this.partitionFS.commitFATChanges();
			return false;
		}
		return true;
	}

	/**
	 * Ermittelt Verzeichnis-Daten
	 * 
	 * @param clusterNr       Cluster-Nr. des neuen Verzeichnisses
	 * @param parentClusterNr Cluster-Nr. des Parent-Verzeichnisses
	 * @return Verzeichnis-Daten
	 */
	private byte[] createNewDirCluster(long clusterNr, long parentClusterNr) {
		// Starts zero-filled; a zero first byte in a FAT directory slot marks the end of the
		// entries, so all slots after the two dot entries read as unused.
		byte[] data = new byte[this.partitionFS.getClusterSize()];
		// "."-Eintrag
		DirectoryEntry dotdir = new DirectoryEntry(data, 0);
		// Names are 11 bytes in 8.3 form padded with spaces. Attribute 0x10 is the FAT directory
		// flag.
		dotdir.setDIR_Name(".          ");
		dotdir.setDIR_NTRes(0);
		dotdir.setDIR_Attr(0x10);
		dotdir.setDIR_FileSize(0);
		dotdir.setFstClus(clusterNr);
		dotdir.setWrtDateTime(new Date());
		dotdir.setDIR_CrtTimeTenth(0);
		// Creation and last-access stamps are copied from the write stamp just set, so all three
		// agree.
		dotdir.setDIR_CrtDate(dotdir.getDIR_WrtDate());
		dotdir.setDIR_CrtTime(dotdir.getDIR_WrtTime());
		dotdir.setDIR_LastAccDate(dotdir.getDIR_WrtDate());
		// ".."-Eintrag
		DirectoryEntry doubleDotDir = new DirectoryEntry(data, 0x20);
		doubleDotDir.setDIR_Name("..         ");
		doubleDotDir.setDIR_NTRes(0);
		doubleDotDir.setDIR_Attr(0x10);
		doubleDotDir.setDIR_FileSize(0);
		doubleDotDir.setFstClus(parentClusterNr);
		doubleDotDir.setWrtDateTime(new Date());
		doubleDotDir.setDIR_CrtTimeTenth(0);
		doubleDotDir.setDIR_CrtDate(doubleDotDir.getDIR_WrtDate());
		doubleDotDir.setDIR_CrtTime(doubleDotDir.getDIR_WrtTime());
		doubleDotDir.setDIR_LastAccDate(doubleDotDir.getDIR_WrtDate());
		return data;
	}

	/** The cluster that ".." of a directory in dir holds: 0 for the root, on FAT32 too */
	private long dotDotCluster(FATDirectory dir) {
		return dir.getPath().equals("/") ? 0L : dir.getStartCluster();
	}

	/**
	 * Ermittelt Liste von Dateien
	 * 
	 */
	@Override
	public FileInterface[] listFiles() {
		FATDirectory dir = this.getDir();
		if (dir == null) {
			return null;
		}
		// Each child gets dir.getPath() as its parent, so its own getPath is that path plus its
		// name.
		List<DirEntry> dirEntries = dir.getDirEntries();
		int max = dirEntries.size();
		FileInterface[] fiList = new FileInterface[max];
		for (int i = 0; i < max; i++) {
			DirEntry entry = dirEntries.get(i);
			fiList[i] = new FATFileImpl(this.partitionFS, dir.getPath(), entry);
		}
		return fiList;
	}

	/**
	 * Liefert Datei-Namen
	 * 
	 * @return Datei-Name
	 */
	@Override
	public String getName() {
		// Prefers the name stored on disk and falls back to the name taken from the path.
		return this.dirEntry != null ? this.dirEntry.name : this.name;
	}

	/**
	 * Ermittelt zuletzt aktualisiert
	 * 
	 * @return zuletzt aktualisiert
	 */
	@Override
	public long lastModified() {
		// Requires an existing entry (exists()).
		return this.dirEntry.timestamp.getTime();
	}

	/**
	 * Ermittelt Länge der Datei
	 * 
	 * @return Länge der Datei
	 */
	@Override
	public long length() {
		// Requires an existing entry; for a directory this is the stored size, 0 for entries built
		// here.
		return this.dirEntry.filesize;
	}

	/**
	 * Ermittelt ob Dateieintrag existiert
	 * 
	 * @return true gdw. Dateieintrag existiert
	 */
	@Override
	public boolean exists() {
		return this.dirEntry != null;
	}

	/**
	 * Ermittelt den Absoluten Pfad
	 * 
	 * @return absoluter Pfad
	 */
	@Override
	public String getCanonicalPath() throws IOException {
		// Runs getPath's result through normalize, which also covers parents passed in through the
		// second constructor.
		return normalize(this.getPath());
	}

	/**
	 * Setzt zuletzt aktualisiert
	 * 
	 * @return true gdw. erfolgreich
	 */
	@Override
	public boolean setLastModified(long time) {
		if (!this.exists()) {
			return false;
		}
		FATDirectory dir = readDir(this.parentPath);
		try {
			// The stored entry is updated by removing it and creating it again with the new
			// timestamp; the same DirEntry object is reused.
			dir.removeDirEntry(this.dirEntry);
			this.dirEntry.timestamp = new Date(time);
			dir.createDirEntry(this.dirEntry);
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Umbenennen
	 * 
	 * @param renTo Umbenennen zu
	 * @return true gdw. erfolgreich
	 */
	@Override
	public boolean renameTo(FileInterface renTo) {
		// Moves or renames by removing the entry from the source directory and creating it under
		// the target's name in the target directory. The first cluster is kept, so no data is
		// copied. Targets of any other type throw RawDiskError through notyetimplemented.
		if (renTo instanceof FATFileImpl fileImpl) {
			FATDirectory toDir = readDir(fileImpl.parentPath);
			FATDirectory fromDir = readDir(this.parentPath);
			if (toDir == null) {
				return false;
			}
			try {
				fromDir.removeDirEntry(this.dirEntry);
				// KOPIE von DirEntry?!??
				this.dirEntry.name = fileImpl.name;
				toDir.createDirEntry(this.dirEntry);
				if (this.dirEntry.isDir) {
					// ".." of a moved directory names its new parent
					byte[] data = new byte[this.partitionFS.getClusterSize()];
					// Reads the directory's first cluster, rewrites the ".." slot at offset 0x20,
					// and writes it back. Moving to the root stores 0.
					this.partitionFS.readCluster(this.dirEntry.firstCluster, data);
					new DirectoryEntry(data, 0x20).setFstClus(this.dotDotCluster(toDir));
					this.partitionFS.writeCluster(this.dirEntry.firstCluster, data);
				}
			} catch (IOException e) {
				DbgLog.i(TAG, e.getMessage(), e);
				return false;
			}
			return true;
		}
		this.notyetimplemented();
		return false;
	}

	/**
	 * Liefert Eingabestream
	 * 
	 * @return Eingabestream
	 */
	@Override
	public InputStream createInputStreamForMaxSpeed() throws IOException {
		return this.createInputStream();
	}

	/**
	 * Liefert Eingabestream
	 * 
	 * @return Eingabestream
	 */
	@Override
	public InputStream createInputStream() throws IOException {
		// Requires an existing entry. The stream reads filesize bytes along the chain that starts
		// at firstCluster.
		return new ClusterInputStream(
				new FATClusterInputImpl(this.partitionFS, this.dirEntry.firstCluster, this.dirEntry.filesize));
	}

	/**
	 * Liefert Ausgabestream
	 * 
	 * @return Ausgabestream
	 */
	@Override
	public OutputStream createOutputStream() throws IOException {
		return this.createOutputStream(new Date());
	}

	/**
	 * Liefert Ausgabestream
	 * 
	 * @param timestamp Zeitstempel
	 * @return Ausgabestream oder null, wenn das Verzeichnis fehlt
	 */
	@Override
	public OutputStream createOutputStream(Date timestamp) throws IOException {
		FATDirectory dir = this.readDir(this.parentPath);
		if (dir == null) {
			return null;
		}
		// Replaces any existing entry with a file entry of size 0 and first cluster 0. That entry
		// is not written here; it is handed to FATClusterOutputImpl together with the parent
		// directory.
		this.dirEntry = new DirEntry(-1, -1, this.name, null, false, 0L, 0L, timestamp);
		return new ClusterOutputStream(new FATClusterOutputImpl(this.partitionFS, this.dirEntry, dir));
	}

	private FATDirectory getDir() {
		return this.readDir(this.getPath());
	}

	/**
	 * Cache first, otherwise resolve the parent recursively and look this name up in it. For
	 * "/a/b" the calls go readDir("/a"), then readDir("/"), which loads and caches the root; then
	 * "a" and then "b" must each be directory entries, and each resolved level is cached.
	 */
	private FATDirectory readDir(String directoryPath) {
		FATDirectory directory = this.partitionFS.getCachedDir(directoryPath);
		if (directory != null) {
			return directory;
		}
		String parentPath = getParent(directoryPath);
		String name = getName(directoryPath);
		// Reached for "/" and for paths without any slash, both of which map to the root.
		if (parentPath == null) {
			directory = this.partitionFS.getCachedDir("/");
			if (directory != null) {
				return directory;
			}
			directory = this.partitionFS.getRootDir();
			this.partitionFS.addDirToCache(directory);
			return directory;
		}
		FATDirectory parentDir = readDir(parentPath);
		if (parentDir == null) {
			return null;
		}
		DirEntry dir = parentDir.getDirEntry(name);
		// A name that is missing or names a file gives null, so callers see the path as no
		// directory.
		if (dir == null || !dir.isDir) {
			return null;
		}
		directory = new FATDirectory(this.partitionFS, directoryPath, dir.firstCluster);
		this.partitionFS.addDirToCache(directory);
		return directory;
	}

	/**
	 * "/" gives null, "/a" gives "/", "/a/b" gives "/a", and "a" gives null.
	 */
	private String getParent(String path) {
		if (path.equals("/")) {
			return null;
		}
		int index = path.lastIndexOf('/');
		if (index == -1) {
			return null;
		}
		if (index == 0) {
			return "/";
		}
		return path.substring(0, index);
	}

	/**
	 * "/a/b" gives "b", "a" gives "a", and "/" gives an empty string.
	 */
	private String getName(String path) {
		int index = path.lastIndexOf('/');
		if (index == -1) {
			return path;
		}
		return path.substring(index + 1);
	}

	private String normalize(String path) {
		if (path.equals("/")) {
			return path;
		}
		// Wrapping in slashes makes the first and last segments end in '/', so all patterns below
		// also match at the ends.
		path = "/" + path + "/";
		// The lookahead leaves the following slash in place, so runs like "/././" lose every "/."
		// segment.
		String before = path.replaceAll("/[.](?=/)", "");
		String resolved = before;
		// each pass resolves the "name/.." pairs it finds, until none is left
		do {
			before = resolved;
			// E.g. "/a/./b/../c/" becomes "/a/b/../c/" after the step above, then "/a/c/" here;
			// the next pass finds no pair and ends the loop.
			resolved = before.replaceAll("/[^/]+/[.][.]/", "/");
		} while (!resolved.equals(before));
		String collapsed = resolved.replaceAll("//+", "/");
		// Drops the trailing slash added above, e.g. "/a/c/" becomes "/a/c".
		return collapsed.substring(0, collapsed.length() - 1);
	}

	@Override
	public String toString() {
		// Joins the stored fields directly, without getPath's special cases for the root.
		return this.parentPath + "/" + this.name;
	}

	/**
	 * Zeigt, daß die Funktion noch nicht implementiert ist
	 */
	private void notyetimplemented() {
		// Throws an unchecked exception, so callers do not return normally after calling this.
		throw new RawDiskError("not yet implemented!");
	}
}
