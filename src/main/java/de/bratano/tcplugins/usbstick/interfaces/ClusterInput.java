package de.bratano.tcplugins.usbstick.interfaces;

import java.io.IOException;

/**
 * Reads a file cluster by cluster; ClusterInputStream turns it into an InputStream.
 */
public interface ClusterInput {

	/** The bytes of one cluster: len bytes in buf from offset on. */
	class ReadResult {
		public byte[] buf;
		public int offset;
		public int len;

		public ReadResult(byte[] buf, int offset, int len) {
			this.buf = buf;
			this.offset = offset;
			this.len = len;
		}
	}

	long getLength();

	int getClusterSize();

	ReadResult readCluster(long clusterNum) throws IOException;

	void reset();

	void close() throws IOException;
}
