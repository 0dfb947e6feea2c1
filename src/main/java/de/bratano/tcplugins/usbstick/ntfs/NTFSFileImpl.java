/*
 * Represents one file or directory on an NTFS partition, built either from an absolute path, which
 * is normalized, split into parent path and name and then looked up in the parent directory, or
 * from a directory entry already in hand. Directories are resolved by readDir, which walks up the
 * path recursively and reuses and fills the partition's directory cache. Reading picks a cluster
 * input from the entry: compressed entries get the compressed input, others the plain one with a
 * buffer size chosen by the kind of stream. Delete, rename, mkdir and setLastModified return
 * false, and opening an output stream throws an IOException.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.genimpl.ClusterInputStream;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class NTFSFileImpl implements FileInterface {

	/**
	 * Buffer size handed to the plain cluster input for the max-speed stream; the streaming size
	 * below is used for ordinary streams.
	 */
	private static final int MAX_SPEED_READ_BUFFER_SIZE = 64*1024;

	private static final int STREAMING_READ_BUFFER_SIZE = 4*1024;

	private static final String TAG = "TCUSBPLUGIN.NTFSFileImpl";
	
	private String parentPath;
	private String name;
	/**
	 * Null when the path could not be resolved; getName, length, lastModified and the stream
	 * methods dereference it, so exists() is the check to make first.
	 */
	private NTFSDirectory.DirEntry dirEntry;
	private DiskDriver.NTFSPartitionFS partitionFS;

	
	public NTFSFileImpl(DiskDriver.NTFSPartitionFS partitionFS, String absolutePath) {
		DbgLog.d(TAG,"NEWFILE: "+absolutePath);
		String fname = normalize(absolutePath);
		this.partitionFS = partitionFS;
		parentPath = getParent(fname);	
		name = getName(fname);
		dirEntry = getDirEntry();
	}
	
	public NTFSFileImpl(DiskDriver.NTFSPartitionFS partitionFS,String parentpath,NTFSDirectory.DirEntry direntry) {
		DbgLog.d(TAG,"NEWFILE: "+parentpath+" - "+direntry.name);
		this.partitionFS = partitionFS;
		parentPath = parentpath;
		name = direntry.name;
		dirEntry = direntry;
	}
	
	/**
	 * Looks the name up in the parent directory; a null parentPath only arises for "/", which gets
	 * a built-in root entry with record number 5 and the current time as timestamp.
	 */
	private NTFSDirectory.DirEntry getDirEntry() {
		if (parentPath==null) {
			return new NTFSDirectory.DirEntry(5,"/",true,false,0,new Date());
		}
		NTFSDirectory dir = readDir(parentPath);
		if (dir==null) {
			return null;
		}
		return dir.getDirEntry(name);
	}

	@Override
	public boolean isFile() {
		return (dirEntry!=null && !dirEntry.isDir); 
	}

	@Override
	public boolean delete() {
		if (isFile()) {
			return deleteFile();
		} else {
			return deleteDir();
		}
	}

	@Override
	public boolean isDirectory() {
		return dirEntry!=null && dirEntry.isDir;
	}

	@Override
	public FileInterface[] listFiles() {
		NTFSDirectory dir = getDir();
		if (dir==null) {
			return null;
		}
		List<NTFSDirectory.DirEntry> list = dir.getDirEntries();
		FileInterface[] ret = new FileInterface[list.size()];
		for (int idx=0; idx<ret.length; ++idx) {
			NTFSDirectory.DirEntry d = list.get(idx);
			ret[idx] = new NTFSFileImpl(partitionFS,dir.getPath(),d);
		}
		return ret;
	}

	@Override
	public String getName() {
		return dirEntry.name;
	}

	@Override
	public long lastModified() {
		return dirEntry.timestamp.getTime();
	}

	@Override
	public boolean renameTo(FileInterface file) {
		return false;
	}

	@Override
	public boolean setLastModified(long param) {
		return false;
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public long length() {
		return dirEntry.filesize;
	}

	@Override
	public boolean exists() {
		return (dirEntry != null);
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return normalize(getPath());
	}

	@Override
	public InputStream createInputStreamForMaxSpeed() throws IOException {
		ClusterInput input;
		if (dirEntry.isCompressed) {
			input = new NTFSCompressedClusterInputImpl(partitionFS, dirEntry.fileRef, dirEntry.filesize);	
		} else {
			input = new NTFSClusterInputImpl(partitionFS, dirEntry.fileRef, dirEntry.filesize, MAX_SPEED_READ_BUFFER_SIZE);
		}
		return new ClusterInputStream(input);
	}

	@Override
	public InputStream createInputStream() throws IOException {
		// Compressed files share the max-speed path, since there is no streaming variant of the
		// compressed input.
		if (dirEntry.isCompressed) {
			return createInputStreamForMaxSpeed();
		}
		return new ClusterInputStream(
				new NTFSClusterInputImpl(partitionFS, dirEntry.fileRef, dirEntry.filesize, STREAMING_READ_BUFFER_SIZE));
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return createOutputStream(new Date());
	}

	@Override
	public OutputStream createOutputStream(Date date) throws IOException {
		notyetimplemented();
		return null;
	}

	/**
	 * Avoids a double slash under the root: parent "/" with name "a" gives "/a", parent "/x" with
	 * name "a" gives "/x/a".
	 */
	private String getPath() {
		if (parentPath == null) {
			return "/";
		}
		if (parentPath.equals("/")) {
			return "/" + name;
		} else {
			return parentPath + "/" + name;
		}
	}

	private NTFSDirectory getDir() {
		return readDir(getPath());
	}

	/**
	 * The cache is checked first; the root comes from getRootDir; otherwise the parent is resolved
	 * recursively and the last name must be a directory entry in it, e.g. "/a/b" resolves "/a",
	 * then looks up "b". Each newly read directory is added to the cache.
	 */
	private NTFSDirectory readDir(String path) {
		NTFSDirectory cachedDir = partitionFS.getCachedDir(path);
		if (cachedDir!=null) {
			return cachedDir;
		}
		String ppath = getParent(path);
		String pname = getName(path);
		if (ppath == null) {
			cachedDir = partitionFS.getCachedDir("/");
			if (cachedDir!=null) {
				return cachedDir;
			}
			NTFSDirectory dir = partitionFS.getRootDir();
			partitionFS.addDirToCache(dir);
			return dir;
		}
		NTFSDirectory dir = readDir(ppath);
		if (dir == null) {
			return null;
		}
		NTFSDirectory.DirEntry direntry = dir.getDirEntry(pname);
		if (direntry == null || !direntry.isDir) {
			return null;
		}
		NTFSDirectory newDir = new NTFSDirectory(partitionFS,path,direntry.fileRef);
		partitionFS.addDirToCache(newDir);
		return newDir;
	}

	/**
	 * "/a" gives "/", "/a/b" gives "/a", and a string without a slash gives null.
	 */
	private String getParent(String name) {
		if (name.equals("/")) {
			return null;
		}
		int lastslash = name.lastIndexOf('/');
		if (lastslash == -1) {
			return null;
		}
		if (lastslash == 0) {
			return "/";
		}
		return name.substring(0,lastslash);
	}

	private String getName(String name) {
		int lastslash = name.lastIndexOf('/');
		if (lastslash == -1) {
			return name;
		}
		return name.substring(lastslash+1);
	}

	private String normalize(String absolutePath) { // resolve "." and ".." parts and collapse repeated slashes
		if (absolutePath.equals("/")) {
			return absolutePath;
		}
		// Example: "a/./b/../c" becomes "/a/./b/../c/", then "/a/b/../c/" here, "/a/c/" after the
		// loop, and "/a/c" once the trailing slash is cut.
		String s = ("/"+absolutePath+"/").replaceAll("/[.]/", "/");
		String prev;
		do { // repeated, as one pass leaves a ".." that follows another
			prev = s;
			s = s.replaceAll("/[^/]+/[.][.]/","/");
		} while (!s.equals(prev));
		s = s.replaceAll("//+", "/");
		return s.substring(0,s.length()-1);
	}

	@Override
	public String toString() {
		return parentPath+"/"+name;
	}
	
	private void notyetimplemented() throws IOException {
		throw new IOException("not yet implemented!");
	}

	private boolean deleteDir() {
		return false;
	}

	private boolean deleteFile() {
		return false;
	}
}
