/*
 * Presents a ClusterInput as a byte InputStream. A file-wide position pos decides which cluster is
 * needed. ensureClusterLoaded fetches that cluster only when its number changes and computes the
 * offset inside it. The read methods then copy at most up to the end of that cluster or of the
 * file, so a bulk read can return fewer bytes than asked. mark and reset save and restore pos, and
 * skip moves pos without reading anything.
 */
package de.bratano.tcplugins.usbstick.genimpl;

import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;
import java.io.InputStream;

public class ClusterInputStream extends InputStream {
	private static final String TAG = "TCUSBPLUGIN";

	private ClusterInput clusterInput;
	private int clusterSize;
	private long len;
	private long pos;
	private int clusterPos;
	private ClusterInput.ReadResult readResult;
	private long clusterNum;
	private long mark;
	
	
	public ClusterInputStream(ClusterInput input) {
		this.clusterInput = input;
		this.clusterSize = clusterInput.getClusterSize();
		this.len = clusterInput.getLength();
		this.pos = 0;
		this.clusterPos = -1;
		this.mark = 0;
		
		readResult = null;
		clusterNum = -1;
	}
	
	@Override
	public int read() throws IOException {
		if (pos >= len) return -1;
		
		ensureClusterLoaded();

		pos++;
		
		// The index adds the result's own offset, because a ReadResult may point into a larger
		// shared buffer.
		int b = readResult.buf[readResult.offset + clusterPos];
		// Masking maps the signed bytes -128..-1 to 128..255, so -1 is returned only at end of
		// file.
		b = b & 255;
		return b;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		if (pos >= len) return -1;
		
		ensureClusterLoaded();

		// An empty b yields 0 and leaves pos unchanged.
		int numBytes = getNextReadBytes(b.length);
		
		if (numBytes > 0) {
		
			System.arraycopy(readResult.buf, readResult.offset + clusterPos, b, 0, numBytes);
			
			pos += numBytes;
		}
		
		return numBytes;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (pos >= this.len) return -1;
		
		ensureClusterLoaded();

		int numBytes = getNextReadBytes(len);
		
		if (numBytes > 0) {
		
			System.arraycopy(readResult.buf, readResult.offset + clusterPos, b, off, numBytes);
			
			pos += numBytes;
		}
		
		return numBytes;
	}
	
	
	/**
	 * Example: clusterSize 4096 and pos 10000 give clusterPos 1808, so at most 2288 bytes are
	 * returned, and fewer if the file ends sooner.
	 */
	private int getNextReadBytes(int len) {
		int available = clusterSize - clusterPos;
		available = (int) Math.min(available, this.len - pos);
		len = Math.min(len, available);
		return len;
	}


	@Override
	public synchronized void reset() throws IOException {
		// The cached cluster is kept, and the next read reloads only if the restored pos lies in a
		// different cluster.
		clusterInput.reset();
		pos = mark;
	}


	@Override
	public void mark(int readlimit) {
		// readlimit is ignored, because reset only restores the saved position and can go back any
		// distance.
		mark = pos;
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}


	@Override
	public int available() throws IOException {
		if (pos >= len) return 0;
		
		ensureClusterLoaded();
		// Reports only the bytes left in the current cluster, not in the whole file.
		return getNextReadBytes(clusterSize);
	}


	@Override
	public long skip(long len) throws IOException {
		// Capped at the bytes left, so pos never passes len; no cluster is loaded until the next
		// read.
		len = Math.min(this.len - pos, len);
		pos += len;
		return len;
	}


	@Override
	public void close() throws IOException {
		clusterInput.close();
	}

	
	private void ensureClusterLoaded() throws IOException {
		// Example: pos 10000 with 4096-byte clusters gives cluster 2, starting at byte 8192.
		long clusNum = pos / clusterSize;
		if (clusNum != clusterNum) {
			clusterNum = clusNum;
			readResult = clusterInput.readCluster(clusterNum);
		}
		clusterPos = (int) (pos - (clusterNum * clusterSize));
	}

	
	
}
