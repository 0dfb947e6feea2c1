/*
 * Represents one path on an exFAT partition as a FileInterface: the path is normalized, split into
 * parent path and name, and the matching directory entry is looked up in the parent directory and
 * held in dirEntry, which then decides existence, type, size and timestamp. Directories are
 * resolved from the root downwards through the partition's directory cache, and each directory
 * built on the way is added to that cache. Changing operations edit entries of the parent
 * directory, free or allocate clusters through the partition and then commit or roll back the FAT
 * changes. Streams are built from the entry's first cluster, chain flag and size.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.genimpl.ClusterInputStream;
import de.bratano.tcplugins.usbstick.genimpl.ClusterOutputStream;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class ExFATFileImpl implements FileInterface {

	/**
	 * Passed to ExFATClusterInputImpl as its buffer size; createInputStreamForMaxSpeed uses this
	 * value and createInputStream uses the streaming size, otherwise both streams are built the
	 * same way.
	 */
	private static final int MAX_SPEED_READ_BUFFER_SIZE = 65536;

	private static final int STREAMING_READ_BUFFER_SIZE = 4096;

	private static final String TAG = "TCUSBPLUGIN.exFATFileImpl";

	private DiskDriver.ExFATPartitionFS partitionFS;

	private String parentPath;

	/**
	 * Null means the path has no entry yet; mkdir and createOutputStream fill it in, and exists,
	 * isFile and isDirectory read only this field.
	 */
	private ExFATDirectory.DirEntry dirEntry;

	private String name;

	private ExFATDirectory getDir() {
		return readDir(getPath());
	}

	/**
	 * A cache hit is returned at once; otherwise the parent is resolved recursively and this name
	 * is looked up in it. For "/a/b" the calls go "/a/b", "/a", "/", and each directory found is
	 * cached. Null comes back when a component is missing or is a file rather than a directory.
	 */
	private ExFATDirectory readDir(String path) {
		ExFATDirectory dir = partitionFS.getCachedDir(path);
		if (dir != null) {
			return dir;
		}
		String parentPath = getParent(path);
		String name = getName(path);
		if (parentPath == null) {
			dir = partitionFS.getCachedDir("/");
			if (dir != null) {
				return dir;
			} else {
				dir = partitionFS.getRootDir();
				partitionFS.addDirToCache(dir);
				return dir;
			}
		}
		ExFATDirectory parentDir = readDir(parentPath);
		if (parentDir == null) {
			return null;
		}
		ExFATDirectory.DirEntry entry = parentDir.getDirEntry(name);
		if (entry != null && entry.isDir) {
			dir = new ExFATDirectory(partitionFS, path, entry);
			partitionFS.addDirToCache(dir);
			return dir;
		}
		return null;
	}

	/**
	 * Rebuilds the full path without doubling the slash after the root: parent "/" with name "a"
	 * gives "/a", parent "/a" with name "b" gives "/a/b".
	 */
	private String getPath() {
		if (parentPath == null) {
			return "/";
		} else if (parentPath.equals("/")) {
			return "/" + name;
		} else {
			return parentPath + "/" + name;
		}
	}

	/**
	 * The root has no entry in any parent, so a directory entry is made up for it from the root
	 * cluster, with the chain flag set, size 0 and the current date.
	 */
	private ExFATDirectory.DirEntry getDirEntry() {
		if (parentPath == null) {
			return new ExFATDirectory.DirEntry(partitionFS.getRootDirectoryCluster(), true, "/", -1, true,
				0, new Date(), -1);
		}
		ExFATDirectory dir = readDir(parentPath);
		if (dir == null) {
			return null;
		}
		return dir.getDirEntry(name);
	}

	/**
	 * For example "/a/b" gives "/a", "/a" gives "/", and "/" gives null, which marks the root
	 * throughout this class.
	 */
	private String getParent(String path) {
		if (path.equals("/")) {
			return null;
		}
		int pos = path.lastIndexOf('/');
		if (pos == -1) {
			return null;
		} else if (pos == 0) {
			return "/";
		} else {
			return path.substring(0, pos);
		}
	}

	private String getName(String path) {
		int pos = path.lastIndexOf('/');
		if (pos == -1) {
			return path;
		}
		return path.substring(pos + 1);
	}

	private String normalize(String path) {
		if (path.equals("/")) {
			return path;
		}
		// Wrapping the path in slashes lets each pattern see delimiters at both ends. For example,
		// "a/./b/../c" becomes "/a/b/../c/", then "/a/c/", and is returned as "/a/c".
		// A match takes the slash that the next one starts with, and removing "x/.." can bring the
		// next pair together, so the patterns repeat until nothing changes.
		String np = ("/" + path + "/");
		String prev;
		do {
			prev = np;
			np = np.replaceAll("/[.]/", "/");
			np = np.replaceAll("/[^/]+/[.][.]/", "/");
		} while (!np.equals(prev));
		// Empty segments such as those from "a//b" collapse here, and the final substring drops
		// the trailing slash added before the loop.
		np = np.replaceAll("//+", "/");
		return np.substring(0, np.length() - 1);
	}

	public ExFATFileImpl(DiskDriver.ExFATPartitionFS partitionFS, String path) {
		DbgLog.d(TAG, "NEWFILE: " + path);
		// Normalizing first lets "." and ".." parts vanish before the path is split into parent
		// and name; the entry is looked up once here and kept.
		path = normalize(path);
		this.partitionFS = partitionFS;
		this.parentPath = getParent(path);
		this.name = getName(path);
		this.dirEntry = getDirEntry();
	}

	/**
	 * Used by listFiles, which already has the entry, so no directory lookup is made.
	 */
	public ExFATFileImpl(DiskDriver.ExFATPartitionFS partitionFS, String parentPath,
		ExFATDirectory.DirEntry dirEntry) {
		DbgLog.d(TAG, "NEWFILE: " + parentPath + " - " + dirEntry.name);
		this.partitionFS = partitionFS;
		this.parentPath = parentPath;
		this.name = dirEntry.name;
		this.dirEntry = dirEntry;
	}

	@Override
	public boolean isFile() {
		return dirEntry != null && !dirEntry.isDir;
	}

	@Override
	public boolean delete() {
		if (isFile())
			return deleteFile();
		else
			return deleteDir();
	}

	/**
	 * A missing entry counts as success. The entry is removed from the parent before any cluster
	 * is freed, so a failed removal returns false and leaves the clusters allocated.
	 */
	private boolean deleteDir() {
		DbgLog.i("", "RmDir '" + name + "'");
		if (dirEntry == null) {
			return true;
		}
		ExFATDirectory parentDir = readDir(parentPath);
		try {
			parentDir.removeDirEntry(dirEntry);
		} catch (IOException e) {
			DbgLog.e(TAG, "rmdir '" + name + "' failed: " + e.getMessage(), e);
			return false;
		}
		// free clusters
		if (dirEntry.filesize > 0) {
			// The chain is taken from the entry's first cluster, chain flag and size, and each of
			// its clusters is freed before one commit writes the FAT.
			int clusters[] = partitionFS.getClusterChain(dirEntry.clusterNum, dirEntry.hasFATChain, dirEntry.filesize);
			for (int cluster : clusters) {
				partitionFS.freeCluster(cluster);
			}
			partitionFS.commitFATChanges();
		}
		return true;
	}

	private boolean deleteFile() {
		DbgLog.i("", "del '" + name + "'");
		if (dirEntry == null) {
			return true;
		}
		ExFATDirectory parentDir = readDir(parentPath);
		try {
			parentDir.removeDirEntry(dirEntry);
		} catch (IOException e) {
			DbgLog.e(TAG, "del '" + name + "' failed: " + e.getMessage(), e);
			return false;
		}
		// free clusters
		if (dirEntry.filesize > 0) {
			int clusters[] = partitionFS.getClusterChain(dirEntry.clusterNum, dirEntry.hasFATChain, dirEntry.filesize);
			for (int cluster : clusters) {
				partitionFS.freeCluster(cluster);
			}
			partitionFS.commitFATChanges();
		}
		return true;
	}

	@Override
	public boolean isDirectory() {
		return dirEntry != null && dirEntry.isDir;
	}

	@Override
	public boolean mkdir() {
		DbgLog.i("", "MkDir '" + name + "'");
		// An existing file or directory at this path makes mkdir fail.
		if (dirEntry != null) {
			return false;
		}
		long clusterNr = partitionFS.findNextFreeCluster();
		// Cluster numbers below 2 are not data clusters, so such a result is read as no free
		// cluster.
		if (clusterNr < 2) {
			DbgLog.e("", "Can not create directory '" + name + "', no free cluster found!");
			return false;
		}
		partitionFS.allocateEmptyCluster(clusterNr);
		ExFATDirectory parentDir = readDir(parentPath);
		if (parentDir == null) {
			// no parent directory: the cluster is given back
			partitionFS.rollbackFATChanges();
			return false;
		}
		// The new directory occupies exactly one cluster, has the chain flag false and reports one
		// cluster size as its length.
		dirEntry = new ExFATDirectory.DirEntry(clusterNr, false, name, -1, true, partitionFS.getClusterSize(), new Date(), -1);
		// The cluster allocation is committed before the parent entry is written; if writing the
		// entry fails, the cluster is freed again and that change is committed too.
		partitionFS.commitFATChanges();
		try {
			parentDir.createDirEntry(dirEntry);
			partitionFS.commitFATChanges();
			return true;
		} catch (IOException e) {
			DbgLog.e("", "MkDir '" + name + "' failed: " + e.getMessage());
			dirEntry = null;
			partitionFS.freeCluster(clusterNr);
			partitionFS.commitFATChanges();
			return false;
		}
	}

	@Override
	public FileInterface[] listFiles() {
		// Null when this path does not resolve to a directory. Each child is wrapped with this
		// directory's path as parent and its own entry, so no further lookups run.
		ExFATDirectory currentDir = getDir();		
		if (currentDir == null) {
			return null;
		}
		List<ExFATDirectory.DirEntry> dirEntries = currentDir.getDirEntries();
		FileInterface[] fis = new FileInterface[dirEntries.size()];
		for (int f = 0, size = dirEntries.size(); f < size; f++) {
			ExFATDirectory.DirEntry dirEntry = dirEntries.get(f);
			fis[f] = new ExFATFileImpl(partitionFS, currentDir.getPath(), dirEntry);
		}
		return fis;
	}

	@Override
	public String getName() {
		return dirEntry != null ? dirEntry.name : name;
	}

	@Override
	public long lastModified() {
		return dirEntry.timestamp.getTime();
	}

	@Override
	public long length() {
		return dirEntry.filesize;
	}

	@Override
	public boolean exists() {
		return dirEntry != null;
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return normalize(getPath());
	}

	@Override
	public boolean setLastModified(long time) {
		if (dirEntry == null) {
			return false;
		}
		ExFATDirectory parentDir = readDir(parentPath);		
		// The held entry is changed in place and then written back through the parent directory; a
		// failed write returns false while the object keeps the new time.
		dirEntry.timestamp = new Date(time);
		try {
			parentDir.updateDirEntry(dirEntry);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean renameTo(FileInterface dest) {
		if (dirEntry == null) {
			return false;
		}
		if (!(dest instanceof ExFATFileImpl)) {
			return false;
		}
		ExFATFileImpl destFile = (ExFATFileImpl) dest;
		if (destFile.getDirEntry() != null) {
			return false;
		}
		ExFATDirectory srcParent = readDir(parentPath);
		ExFATDirectory destParent = destFile.readDir(destFile.parentPath);
		if (destParent == null) {
			return false;
		}
		try {
			srcParent.removeDirEntry(dirEntry);
		} catch (IOException e) {
			return false;
		}

		try {
			destParent.createDirEntry(new ExFATDirectory.DirEntry(dirEntry.clusterNum, dirEntry.hasFATChain, destFile.name, -1,
				dirEntry.isDir, dirEntry.filesize, dirEntry.timestamp, -1));
			partitionFS.commitFATChanges();
			return true;
		} catch (IOException e) {
			partitionFS.rollbackFATChanges();
			try {
				srcParent.createDirEntry(dirEntry);
			} catch (IOException ie) {
			}
			return false;
		}

	}

	@Override
	public InputStream createInputStreamForMaxSpeed() throws IOException {		
		ExFATClusterInputImpl impl = new ExFATClusterInputImpl(partitionFS, dirEntry.clusterNum, dirEntry.hasFATChain, dirEntry.filesize, MAX_SPEED_READ_BUFFER_SIZE);
		return new ClusterInputStream(impl);
	}

	@Override
	public InputStream createInputStream() throws IOException {
		ExFATClusterInputImpl impl = new ExFATClusterInputImpl(partitionFS, dirEntry.clusterNum, dirEntry.hasFATChain, dirEntry.filesize, STREAMING_READ_BUFFER_SIZE);
		return new ClusterInputStream(impl);
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return createOutputStream(new Date());
	}

	@Override
	public OutputStream createOutputStream(Date creationTime) throws IOException {
		ExFATDirectory parentDir = readDir(parentPath);
		// Replaces any held entry with a new empty file entry: cluster 0, chain flag true, size 0
		// and the given creation time; this entry and the parent directory are handed to the
		// output implementation.
		dirEntry = new ExFATDirectory.DirEntry(0, true, name, -1, false, 0, creationTime, -1);
		return new ClusterOutputStream(new ExFATClusterOutputImpl(partitionFS, dirEntry, parentDir));

	}

	@Override
	public String toString() {
		return parentPath+'/'+name;
	}

}
