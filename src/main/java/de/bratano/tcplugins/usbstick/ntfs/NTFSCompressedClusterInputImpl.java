package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;
import java.util.Arrays;

/**
 * Implementation of a ClusterInput interface for exactly 1 file in an ntfs
 * filesystem, supporting compression. Compression units are read from the
 * cluster chain of the file and decompressed into an internal buffer, from
 * which the clusters are handed out.
 */
public class NTFSCompressedClusterInputImpl implements ClusterInput {


	private DiskDriver.NTFSPartitionFS partitionFS;
	private int clusterSize;
	private long len;
	private byte[] data;
	private int clustersPerCompressionUnit;
	private long[] clusterChain;
	private byte[] buffer;
	private byte[] compressedBuffer;
	private int loadedUnit;

	/**
	 * Constructor
	 * 
	 * @param partitionFS The partition providing access to the low level disk
	 * @param fileRef     The reference number of the mft record defining the file
	 * @param len         The number of bytes in the file
	 * @throws IOException if the partition cannot be read
	 */
	public NTFSCompressedClusterInputImpl(DiskDriver.NTFSPartitionFS partitionFS, long fileRef, long len)
			throws IOException {
		this.partitionFS = partitionFS;
		clusterSize = this.partitionFS.getClusterSize();
		this.len = len;
		NTFSMasterFileTable.DataRun dataRun = this.partitionFS.getDataRun(fileRef2MFTRecordNum(fileRef));
		if (dataRun == null) { // wow.. inline data
			data = this.partitionFS.getResidentDataBytes(fileRef2MFTRecordNum(fileRef));
			if (data == null) {
				throw new RuntimeException("No DATA Stream found for mft record #" + fileRef2MFTRecordNum(fileRef));
			}
			this.len = data.length; // the resident data defines the real length
		} else {
			clustersPerCompressionUnit = dataRun.getClustersPerCompressionUnit();
			// prepare the data run info
			this.clusterChain = this.partitionFS.getClusterChain(fileRef2MFTRecordNum(fileRef));
			// prepare the buffers
			buffer = new byte[clustersPerCompressionUnit * clusterSize];
			compressedBuffer = new byte[clustersPerCompressionUnit * clusterSize];
			loadedUnit = -1; // We have nothing cached so far
		}
	}


	/**
	 * @see ClusterInput#getLength()
	 */
	@Override
	public long getLength() {
		return len;
	}

	/**
	 * @see ClusterInput#getClusterSize()
	 */
	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	/**
	 * @see ClusterInput#readCluster(long)
	 */
	@Override
	public ClusterInput.ReadResult readCluster(long relcidx) throws IOException {
		if (clusterChain == null) {
			int cs = clusterSize;
			cs = Math.min(cs, (int) (len - (int) relcidx * cs));
			if (cs <= 0) {
				throw new IOException("read over end of file");
			}
			return new ReadResult(data, (int) relcidx * clusterSize, cs);
		}
		int unitIdx = (int) (relcidx / clustersPerCompressionUnit);
		ensureUnitLoaded(unitIdx);
		int bpos = clusterSize;
		if ((1 + relcidx) * clusterSize > len) {
			// take care of the last block (the lacking bytes
			// will be simply chopped)
			bpos = (int) (len - bpos * relcidx);
		}
		if (bpos < 0) {
			throw new IOException("read over end of file");
		}
		int idxInUnit = (int) (relcidx - unitIdx * clustersPerCompressionUnit);
		return new ReadResult(buffer, idxInUnit * clusterSize, bpos);
	}

	/**
	 * Ensures the buffer holds the content of the compression unit with the
	 * relative number unitIdx
	 * 
	 * @param unitIdx The relative compression unit number of CompressionUnit, which
	 *                content has to be in buffer
	 */
	private void ensureUnitLoaded(int unitIdx) {
		if (loadedUnit == unitIdx) {
			return;
		}
		int firstClusterIdx = clustersPerCompressionUnit * unitIdx; // index of the unit's first cluster in the chain
		if (firstClusterIdx >= clusterChain.length) {
			// the rest of the compression unit does not have any data (?)
			return;
		}
		if (clusterChain[firstClusterIdx] == NTFSMasterFileTable.LCN_SPARSE) {
			// the first block in this unit is not allocated, so the unit is empty
			Arrays.fill(buffer, (byte) 0);
			loadedUnit = unitIdx;
			return;
		}
		if (clusterChain.length < firstClusterIdx + clustersPerCompressionUnit) {
			// the unit is cut off by the end of the cluster chain, its clusters are
			// stored uncompressed
			readRawUnit(buffer, compressedBuffer, firstClusterIdx, clusterChain.length - firstClusterIdx);
			loadedUnit = unitIdx;
			return;
		}
		if (clusterChain[firstClusterIdx + clustersPerCompressionUnit - 1] == NTFSMasterFileTable.LCN_SPARSE) {
			// The unit ends with unallocated clusters, so it is stored compressed
			// in the allocated ones
			int compLen = 1;
			while (clusterChain[firstClusterIdx + compLen] != NTFSMasterFileTable.LCN_SPARSE) {
				compLen++;
			}
			readRawUnit(compressedBuffer, buffer, firstClusterIdx, compLen);
			decompress(buffer, compressedBuffer);
			loadedUnit = unitIdx;
			return;
		}
		readRawUnit(buffer, compressedBuffer, firstClusterIdx, clustersPerCompressionUnit);
		loadedUnit = unitIdx;
	}

	// reads len clusters starting at chain index firstClusterIdx into dest, using buf as cluster buffer
	private void readRawUnit(byte[] dest, byte[] buf, int firstClusterIdx, int len) {
		for (int i = 0; i < len; i++) {
			partitionFS.readCluster(clusterChain[firstClusterIdx+i],buf);
			System.arraycopy(buf,0,dest,i*clusterSize,clusterSize);
		}
	}

	/**
	 * release the resources acquired by this input
	 * 
	 */
	@Override
	public void close() throws IOException {
		partitionFS = null;
		buffer = null;
		compressedBuffer = null;
		clusterChain = null;
		data = null;
		clusterSize = 0;
		len = 0;
		clustersPerCompressionUnit = 0;
		loadedUnit = -1;
	}

	/** Decompress the data present in the enc buffer and store it in dec
	 * 
	 * @param decb the decompressed buffer
	 * @param encb the compressed buffer
	 */
	private void decompress(byte[] decb, byte[] encb) {
		new NTFSDecompressor(decb,encb).decompress();
	}


	private long fileRef2MFTRecordNum(long fr) {
		return fr & 0xffff_ffff_ffffL;
	}


	@Override
	public void reset() {
		// this type of object has nothing to reset.
	}
}
