/*
 * Writes clusters straight to a local file through a FileOutputStream opened in the constructor.
 * writeCluster writes the whole array, and writeLastCluster writes only its first len bytes. close
 * closes the stream and then, if a timestamp was given, sets the file's last-modified time;
 * clusterSize is only reported and is never checked against the arrays passed in.
 */
package de.bratano.tcplugins.usbstick.fileimpl;

import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class ClusterOutputFileImpl implements ClusterOutput {

	private int clusterSize;
	private File f;
	private OutputStream out;
	private Date timestamp;
	
	public ClusterOutputFileImpl(File f, int clusterSize, Date timestamp) throws IOException {
		this.clusterSize = clusterSize;
		this.f = f;
		this.timestamp = timestamp;
		this.out = new FileOutputStream(f);
	}

	@Override
	public int getClusterSize() {
		return this.clusterSize;
	}

	@Override
	public void writeCluster(byte[] cluster) throws IOException {
		out.write(cluster);
	}

	@Override
	public void writeLastCluster(byte[] cluster, int len) throws IOException {
		out.write(cluster, 0, len);
	}

	@Override
	public void close() throws IOException {
		// The stream is closed before the time is set, so no later write can change the
		// modification time.
		out.close();
		
		if (timestamp != null) {
			f.setLastModified(this.timestamp.getTime());
		}
	}

}
