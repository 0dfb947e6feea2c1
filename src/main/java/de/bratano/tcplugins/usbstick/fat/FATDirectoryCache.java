package de.bratano.tcplugins.usbstick.fat;

import java.util.HashMap;
import java.util.Map;

/**
 * The directories of one FAT partition read so far, by their absolute path.
 */
public class FATDirectoryCache {

  private Map<String, FATDirectory> dirs = new HashMap<String, FATDirectory>();

  /**
   * The cached directory, or null. One that its parent no longer lists there with the same start
   * cluster (deleted, moved, or made anew) is dropped.
   */
  public FATDirectory getDir(String path) {
    FATDirectory dir = dirs.get(path);
    if (dir == null || path.equals("/")) {
      return dir;
    }
    int slash = path.lastIndexOf('/');
    FATDirectory parent = getDir(slash == 0 ? "/" : path.substring(0, slash));
    FATDirectory.DirEntry entry = parent == null ? null : parent.getDirEntry(path.substring(slash + 1));
    if (entry == null || !entry.isDir || entry.firstCluster != dir.getStartCluster()) {
      dirs.remove(path);
      return null;
    }
    return dir;
  }

  /**
   * Drops any other path cached for the same start cluster: the directory was moved from there,
   * and that copy's entries would go stale.
   */
  public void addDir(FATDirectory dir) {
    dirs.values().removeIf(cached -> cached.getStartCluster() == dir.getStartCluster());
    dirs.put(dir.getPath(), dir);
  }
}
