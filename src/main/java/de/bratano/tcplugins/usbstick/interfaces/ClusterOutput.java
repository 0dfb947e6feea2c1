package de.bratano.tcplugins.usbstick.interfaces;

import java.io.IOException;

/**
 * Writes a file cluster by cluster; ClusterOutputStream feeds it.
 */
public interface ClusterOutput {

	int getClusterSize();

	void writeCluster(byte[] cluster) throws IOException;

	void writeLastCluster(byte[] cluster, int len) throws IOException;

	void close() throws IOException;
}
