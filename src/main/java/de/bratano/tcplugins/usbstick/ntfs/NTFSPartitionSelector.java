/*
 * Presents a fixed list of partition names as a virtual directory whose children are directory
 * placeholders named after each partition under "/". It always exists and is a directory, reports
 * its display name as name, path and string form, and gives the partition count as its length.
 * Streams are null, and every modifying call returns false.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.dummyimpl.DummyFileImpl;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class NTFSPartitionSelector implements FileInterface {

	private static final String TAG = "TCUSBPLUGIN.NTFSPartitionSelector";

	private String path;
	private List<String> partitionNames;

	public NTFSPartitionSelector(String displayname, List<String> partitionNames) {
		DbgLog.d(TAG,"NEWPARTITIONSELECTOR: "+displayname+" #"+partitionNames.size());
		this.path = displayname;
		this.partitionNames = partitionNames;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public FileInterface[] listFiles() {
		// A missing or empty name list yields null, not an empty array.
		if (partitionNames==null || partitionNames.size() == 0) {
			return null;
		}
		FileInterface[] ret = new FileInterface[partitionNames.size()];
		int idx = 0;
		for (String pname : partitionNames) {
			// Each entry is a placeholder directory with no underlying file, placed under "/" with
			// the partition name.
			ret[idx] = new DummyFileImpl(null,"/",pname,true);
			idx++;
		}
		return ret;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public long lastModified() {
		return 0;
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

	/**
	 * Length is the number of partitions, not a size in bytes.
	 */
	@Override
	public long length() {
		return partitionNames.size();
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return path;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		// Null, as the selector has no content to read; the max-speed variant delegates here.
		return null;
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
	public OutputStream createOutputStream(Date date) throws IOException {
		return null;
	}

	@Override
	public String toString() {
		return path;
	}
}
