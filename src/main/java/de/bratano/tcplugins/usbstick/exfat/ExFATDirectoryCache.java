package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The directories used last, by absolute path. A cached directory counts only while its parent
 * still lists the very entry it was opened from; a directory deleted, renamed or moved since (or
 * one whose parent has left the cache) is dropped, and the caller opens it again.
 */
public class ExFATDirectoryCache {

	private static final String TAG = "TCUSBPLUGIN.exFATDirectoryCache";

	private static class CachedDir {
		ExFATDirectory dir;
		// the parent's entry for this directory when it was added; null for the root
		ExFATDirectory.DirEntry dirEntry;

		CachedDir(ExFATDirectory dir, ExFATDirectory.DirEntry dirEntry) {
			this.dir = dir;
			this.dirEntry = dirEntry;
		}
	}

	private Map<String, CachedDir> dirs;

	public ExFATDirectoryCache(final int size) {
		// in access order, so the entry used longest ago goes first
		dirs = new LinkedHashMap<String, CachedDir>(size + 1, 1f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CachedDir> eldest) {
				return size() > size;
			}
		};
	}

	public ExFATDirectory getDir(String path) {
		CachedDir cached = dirs.get(path);
		if (cached == null) {
			return null;
		}
		if (cached.dirEntry != null && cached.dirEntry != findInParent(path)) {
			DbgLog.d(TAG, "dropped '" + path + "'");
			dirs.remove(path);
			return null;
		}
		return cached.dir;
	}

	/**
	 * The parent must be in the cache (callers open it first); otherwise the directory is not kept.
	 */
	public void addDir(ExFATDirectory dir) {
		String path = dir.getPath();
		ExFATDirectory.DirEntry dirEntry = null;
		if (!path.equals("/")) {
			dirEntry = findInParent(path);
			if (dirEntry == null) {
				return;
			}
		}
		dirs.put(path, new CachedDir(dir, dirEntry));
	}

	// the entry the cached parent lists under the last name of path, or null
	private ExFATDirectory.DirEntry findInParent(String path) {
		int pos = path.lastIndexOf('/');
		ExFATDirectory parent = getDir(pos <= 0 ? "/" : path.substring(0, pos));
		return parent == null ? null : parent.getDirEntry(path.substring(pos + 1));
	}
}
