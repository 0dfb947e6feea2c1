package de.bratano.tcplugins.usbstick.ntfs;

import java.util.HashMap;
import java.util.Map;

/**
 * The directories of one NTFS partition already read, by their absolute path. NTFS is read only,
 * so a cached directory never gets stale.
 */
public class NTFSDirectoryCache {

	private Map<String, NTFSDirectory> dirs = new HashMap<String, NTFSDirectory>();

	public NTFSDirectory getDir(String path) {
		return dirs.get(path);
	}

	public void addDir(NTFSDirectory dir) {
		dirs.put(dir.getPath(), dir);
	}
}
