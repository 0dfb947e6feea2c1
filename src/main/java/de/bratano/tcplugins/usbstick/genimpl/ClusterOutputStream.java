/*
 * Collects bytes in one cluster-sized array and hands it to a ClusterOutput each time it fills.
 * Every write method ends in write(byte[],int,int). flush only logs, so data reaches the output
 * only as whole clusters or at close. close passes any partial cluster through writeLastCluster
 * and then closes the output.
 */
package de.bratano.tcplugins.usbstick.genimpl;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;
import java.io.OutputStream;

public class ClusterOutputStream extends OutputStream {
	private static final String TAG = "TCUSBPLUGIN.ClusOutStr";

	private ClusterOutput clusterOutput;
	private int clusterSize;
	private int clusterPos;
	private byte[] cluster;
	private byte[] byteBuf = null;
	
	
	
	public ClusterOutputStream(ClusterOutput clusterOutput) {
		this.clusterOutput = clusterOutput;
		this.clusterSize = clusterOutput.getClusterSize();
		this.clusterPos = 0;
		this.cluster = new byte[clusterSize];
	}


	@Override
	public void write(int b) throws IOException {
		// A one-byte array is created on first use and reused for every single-byte write.
		if (byteBuf == null) {
			byteBuf = new byte[1];
		}
		
		byteBuf[0] = (byte) b;
		
		write(byteBuf);
	}

	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int bufferPos = 0;

		// fill up and write out complete clusters
		while (len - bufferPos >= (clusterSize - clusterPos)) {
			
			// Example: clusterSize 512, clusterPos 100 and len 1000 copy 412 bytes and then 512,
			// leaving 76 for the tail step, which sets clusterPos to 76.
			int lenUsable = clusterSize - clusterPos;
			
			System.arraycopy(b, off + bufferPos, cluster, clusterPos, lenUsable);
			// The same array is passed each time and refilled afterwards, so the output must use
			// its contents before returning.
			clusterOutput.writeCluster(cluster);

			clusterPos = 0;
			
			bufferPos += lenUsable;
		}
		if (len - bufferPos > 0) {
			
			int lenUsable = len - bufferPos;

			System.arraycopy(b, off + bufferPos, cluster, clusterPos, lenUsable);
			clusterPos += lenUsable;			
		}
	}

	
	@Override
	public void flush() throws IOException {
		DbgLog.d(TAG, "flush() not supported by " + getClass().getSimpleName());		
	}


	@Override
	public void close() throws IOException {
		// When the data ended exactly on a cluster boundary, clusterPos is 0 and only writeCluster
		// calls were made.
		if (clusterPos > 0) {
			clusterOutput.writeLastCluster(cluster, clusterPos);
		}
		
		clusterOutput.close();
	}
	
	

}
