/*
 * Acts as a read-only virtual directory whose children are the partition names given to the
 * constructor. listFiles turns each name into a DummyFileImpl entry. The name and canonical path
 * both return the path given to the constructor. Every changing operation reports failure, and
 * every stream is null.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.dummyimpl.DummyFileImpl;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class ExFATPartitionSelector implements FileInterface {
  private static final String TAG = "TCUSBPLUGIN.exFATPartitionSelector";
  private String path;
  private List<String> partitionNames;

  public ExFATPartitionSelector(String path, List<String> partitionNames) {
    // partitionNames must not be null here, since its size is logged.
    DbgLog.d(TAG, "NEWPARTITIONSELECTOR: "+path+" #"+partitionNames.size());
    this.path = path;
    this.partitionNames = partitionNames;
  }

  @Override
  public FileInterface[] listFiles() {
    // An empty or null list yields null rather than an empty array.
    if (partitionNames == null || partitionNames.size() == 0) {
      return null;
    }
    
    FileInterface[] files = new FileInterface[partitionNames.size()];
    int i = 0;
    for (String name : partitionNames) {
      // All children are made the same way and differ only by partition name.
      files[i] = new DummyFileImpl(null, "/", name, true);
      i++;
    }
    
    return files;
    
  }

  @Override
  public String getName() {
    return path;
  }

  @Override
  public boolean isDirectory() {
    // Always a directory, never a file, and exists() is always true.
    return true;
  }

  @Override
  public boolean isFile() {
    return false;
  }

  @Override
  public long length() {
    // Reports the number of partitions, not a byte count.
    return partitionNames.size();
  }

  @Override
  public InputStream createInputStream() throws IOException {
    // No content: this, createInputStreamForMaxSpeed and both createOutputStream methods return
    // null.
    return null;
  }

  @Override
  public String getCanonicalPath() throws IOException {
    return path;
  }

  @Override
  public boolean delete() {
    // delete, setLastModified, renameTo and mkdir all return false without changing anything.
    return false;
  }

  @Override
  public InputStream createInputStreamForMaxSpeed() throws IOException {
    return createInputStream();
  }

  @Override
  public OutputStream createOutputStream() throws IOException {
    return null;
  }

  @Override
  public String toString() {
    return path;
  }

  @Override
  public OutputStream createOutputStream(Date timestamp) throws IOException {
    return null;
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public boolean setLastModified(long timestamp) {
    return false;
  }

  @Override
  public boolean renameTo(FileInterface f) {
    return false;
  }

  @Override
  public boolean mkdir() {
    return false;
  }

  @Override
  public long lastModified() {
    return 0;
  }
  
}
