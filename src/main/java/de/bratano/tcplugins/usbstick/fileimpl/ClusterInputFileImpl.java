/*
 * Reads a local file in fixed-size clusters for the cluster stream layer. The file is opened
 * read-only once in the constructor, and its length is taken at that moment. readCluster seeks to
 * the cluster's byte offset and fills one shared buffer, so each result holds valid data only
 * until the next readCluster call. reset does nothing here, and close releases the file.
 */
package de.bratano.tcplugins.usbstick.fileimpl;

import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ClusterInputFileImpl implements ClusterInput {

	private int clusterSize;
	private RandomAccessFile raf;
	private byte[] cluster;
	private long len;
	
	public ClusterInputFileImpl(File f, int clusterSize) throws IOException {
		this.clusterSize = clusterSize;
		raf  = new RandomAccessFile(f, "r");
		// This one buffer is reused by every readCluster call and handed out inside each
		// ReadResult.
		cluster  = new byte[clusterSize];
		len = raf.length();
	}
	

	@Override
	public long getLength() {
		return len;
	}
	
	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	@Override
	public ReadResult readCluster(long clusterNum) throws IOException {
		// The multiplication is done in long because clusterNum is long; cluster 3 of 4096 bytes
		// starts at byte 12288.
		long offset = clusterNum * clusterSize;

		raf.seek (offset);
		int nread = readFully(cluster);
		// readFully gives -1 only when the offset is at or past the end of the file; a short last
		// cluster still returns its partial count.
		if (nread < 0) {
			throw new IOException("read over end of file");
		}
		
		return new ReadResult(cluster, 0, nread);

	}
	
	@Override
	public void reset() {
		
	}

	private int readFully(byte[] buf) throws IOException {
		int len = buf.length;
        // Loops because read may return fewer bytes than asked, and stops at end of file, so the
        // total falls short of buf.length only at the file's last cluster. A first read returning
        // -1 is passed straight back as end of file.
        int n = raf.read(buf);
        if (n <= 0)
            return n;
        int total = n;
        while (total < len) {
            n = raf.read(buf, total, len - total);
            if (n <= 0)
                break;
            total += n;
        }
		return total;	
	}


	@Override
	public void close() throws IOException {
		raf.close();
		raf = null;
		clusterSize = 0;
		cluster = null;
	}

}
