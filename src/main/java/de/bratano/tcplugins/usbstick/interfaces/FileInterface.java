package de.bratano.tcplugins.usbstick.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A file or directory of a partition, with the java.io.File-like operations that Total Commander
 * asks of the plugin.
 */
public interface FileInterface {

	boolean isFile();

	boolean isDirectory();

	boolean exists();

	String getName();

	long length();

	long lastModified();

	boolean setLastModified(long time);

	String getCanonicalPath() throws IOException;

	FileInterface[] listFiles();

	boolean mkdir();

	boolean delete();

	boolean renameTo(FileInterface dest);

	InputStream createInputStream() throws IOException;

	InputStream createInputStreamForMaxSpeed() throws IOException;

	OutputStream createOutputStream() throws IOException;

	OutputStream createOutputStream(Date timestamp) throws IOException;
}
