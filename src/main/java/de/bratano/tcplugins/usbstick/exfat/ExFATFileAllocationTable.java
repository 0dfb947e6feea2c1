package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class for reading the FAT and writing changes to the
 * memory-buffers
 *
 *
 */
public class ExFATFileAllocationTable {
	
	/**
	 * Each FAT entry is a 4-byte word, so a sector holds bytesPerSec / 4 entries. With 512-byte
	 * sectors, linksPerSecShift is 9 - 2 = 7, and linkOffsetMask is 127.
	 */
	private DiskDriver.ExFATPartitionFS exFATPartitionFS;

	private long firstFatSector;
	
	private int bytesPerSec;
	
	private int linksPerSecShift;
	
	private long linkOffsetMask;
	
	private long maxClusterNum;
	
	// caches
	private Map<Long, byte[]> fatSectorMap;
	
	// Fat Sectors which are read and modified since last commit
	private Set<Long> changedFatSectors;
	
	/**
	 * Creates a new instance of ExFATFileAllocationTable class
	 *
	 * @param exFATPartitionFS The partition context to read the FAT table
	 */
	public ExFATFileAllocationTable(DiskDriver.ExFATPartitionFS exFATPartitionFS) {
		this.exFATPartitionFS = exFATPartitionFS;
		
		firstFatSector = exFATPartitionFS.getFirstFatSector();
		bytesPerSec = (int) exFATPartitionFS.getBytesPerSec();
		linksPerSecShift = exFATPartitionFS.getBytesPerSecShift() - 2;
		linkOffsetMask = (1 << linksPerSecShift) - 1;
		// Data clusters are numbered from 2, so the valid range is 2..clusterCount+1. For example,
		// 1000 clusters gives the range 2..1001.
		maxClusterNum = exFATPartitionFS.getClusterCount() + 1L;
		fatSectorMap = new HashMap<Long, byte[]>();
		changedFatSectors = new HashSet<>();
	}
	
	/**
	 * Read a 32bit word from the FAT
	 * 
	 * @param cluster
	 * @return
	 */
	public long readFATEntry(long cluster) {
		// Returning -1 lets callers treat an out-of-range cluster the same as an end-of-chain
		// marker (any value <= 0).
		if (cluster < 2 || cluster > maxClusterNum) {
			// don't throw an exception because the this can be used to check the termination of a file
			return -1;
		}
	
		// The low bits of the cluster select the entry within its sector, and the high bits select
		// the sector. With 128 entries per sector, cluster 300 is in sector firstFatSector + 2 at
		// byte offset 44 * 4 = 176.
		int offset = (int) (linkOffsetMask & cluster) << 2;
		long sectorNumber = firstFatSector + (cluster >> linksPerSecShift);
		byte buf[] = readCachedSector(sectorNumber);
		
		// The entry is stored in little-endian byte order
		long next = (0xff & buf[offset]) + ((0xff & buf[offset+1]) << 8) + 
				((0xff & buf[offset+2]) << 16) + ((0xffL & buf[offset+3]) << 24);
		
		// If the read next entry is >=0xfffffff8, it is the last referencing cluster; extend it to a negative value
		if (next >= 0xfffffff8L) {
			// Sign-extending the end marker makes it negative, so chain walkers can stop on "<= 0"
			// or "< 0".
			next |= 0xFFFFFFFF00000000L;
		}
		// If the new cluster is not larger than the cluster we have come from, something went wrong - log but don't stop execution
		else if (cluster >= next) {
			// This also fires for a free entry (0). The value is still returned unchanged.
			DbgLog.e("", "Cluster garbled (jumping backward from "+ DiskDriver.Struct.hex8(cluster) + " to " + DiskDriver.Struct.hex8(next) + ")");
		}
		return next;
	}
	
	/**
	 * Write a 32bit word to the FAT
	 * 
	 * @param cluster
	 * @param value
	 */	
	public void writeFATEntry(long cluster, long value) throws IOException {
		// Writes, unlike reads, reject out-of-range clusters because a bad index would corrupt an
		// unrelated FAT sector.
		if (cluster < 2 || cluster > maxClusterNum) {
			throw new IOException("invalid cluster '" + cluster + "'");
		}
		
		int offset = (int) (linkOffsetMask & cluster) << 2;
		long sectorNumber = firstFatSector + (cluster >> linksPerSecShift);
		byte buf[] = readCachedSector(sectorNumber);
		
		// The entry is stored in little-endian byte order
		buf[offset] = (byte) (value & 0xFF);
		buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
		buf[offset + 2] = (byte) ((value >> 16) & 0xFF);		
		buf[offset + 3] = (byte) ((value >> 24) & 0xFF);
		
		changedFatSectors.add(sectorNumber);
	}
	
	private byte[] readCachedSector(long sectorNumber) {
		byte buf[] = fatSectorMap.get(sectorNumber);
		if (buf == null) {
			cleanupMap();
			buf = new byte[bytesPerSec];
			exFATPartitionFS.readSector(sectorNumber, buf);
			fatSectorMap.put(sectorNumber, buf);
		}		
		return buf;
	}
	
	private void cleanupMap() {
		if (fatSectorMap.size() > (changedFatSectors.size()+32)) {
			return;
		}
		// With nothing pending, every cached sector can be reread from disk, so the whole cache
		// can go.
		if (changedFatSectors.isEmpty()) {
			fatSectorMap.clear();
			return;
		}
		Object[] keysArray = fatSectorMap.keySet().toArray();
		// Only unchanged sectors are evicted. Dirty ones must stay until commit or their edits
		// would be lost.
		for (Object key : keysArray) {
			if (!changedFatSectors.contains(key)) {
				fatSectorMap.remove(key);
			}
		}
	}
	
	/**
	 * Writes every dirty sector and then drops the whole cache, so later reads come from disk
	 * again.
	 */
	public void commitChanges() {
		for (Long sectorNumber : changedFatSectors) {
			byte[] buf = fatSectorMap.get(sectorNumber);
			exFATPartitionFS.writeSector(sectorNumber, buf);			
		}
		changedFatSectors.clear();
		fatSectorMap.clear();
	}
	
	/**
	 * Discards uncommitted edits by forgetting the cached sectors. The next access rereads the
	 * on-disk state.
	 */
	public void rollbackChanges() {
		changedFatSectors.clear();
		fatSectorMap.clear();
	}
	
	/**
	 * A very simple cluster data stream
	 * 
	 * 
	 */
	public static class SimpleStream {
		private SimpleClusterStream strm;
		private long dataLen;
		private byte[] clusterBuf;
		private long currentPos;
		private int clusterOffset;
		
		/**
		 * Creates a new instance of SimpleStream class
		 *
		 * @param strm
		 * @param dataLen
		 */
		public SimpleStream(SimpleClusterStream strm, long dataLen) {
			this.strm = strm;
			this.dataLen = dataLen;
			clusterBuf = strm.getFirstCluster();
			currentPos = 0;
			clusterOffset = 0;
		}

		
		
		/**
		 * Get the current position within the stream
		 *
		 * @return the currentPos
		 */
		public long getCurrentPos() {
			return currentPos;
		}



		/**
		 * Get the data len of this stream
		 *
		 * @return the dataLen
		 */
		public long getDataLen() {
			return dataLen;
		}



		/**
		 * returns true if eof reached
		 *
		 * @return
		 */
		public boolean eof() {
			return currentPos >= dataLen;
		}
		
		
		
		
		/**
		 * Read the next word from the stream
		 *
		 * @return
		 */
		public int readNextWord() {
			if (clusterOffset >= clusterBuf.length) {
				clusterBuf = strm.getNextCluster();
				clusterOffset = 0;
			}
			int val = (0xff & readNextByte());
			val += ((0xff & readNextByte()) << 8);
			return val;
		}
		
		/**
		 * Read the next byte from the stream
		 *
		 * @return
		 */
		public byte readNextByte() {
			// The buffer may be the same array the cluster stream reuses, so its old contents are
			// overwritten when the next cluster loads.
			if (clusterOffset >= clusterBuf.length) {
				clusterBuf = strm.getNextCluster();
				clusterOffset = 0;
			}
			byte b = clusterBuf[clusterOffset++];
			currentPos++;
			return b;
		}
	}
	
	/**
	 * A simple cluster stream to read data from the FAT chain
	 * 
	 */
	public static class SimpleClusterStream {
		private DiskDriver.ExFATPartitionFS exFATPartitionFS;
		private ClusterChain chain;
		private byte[] clusterBuf;
		private long lastClusterNumber;
		private long previousClusterNumber;
		
		/**
		 * Creates a new instance of SimpleClusterStream class
		 *
		 * @param exFATPartitionFS
		 * @param chain
		 */
		public SimpleClusterStream(DiskDriver.ExFATPartitionFS exFATPartitionFS, ClusterChain chain) {
			this.exFATPartitionFS = exFATPartitionFS;
			this.chain = chain;
			clusterBuf = null;
			lastClusterNumber = -1;
			previousClusterNumber = -1;
		}
		
		/**
		 * Get the very first cluster
		 *
		 * @return
		 */
		public byte[] getFirstCluster() {
			previousClusterNumber = -1;
			lastClusterNumber = chain.getFirstCluster();
			// A non-positive first cluster means the chain holds no clusters, so null is returned
			// and nothing is read.
			if (lastClusterNumber <= 0) {
				return null;
			}
			
			if (clusterBuf == null) {
				clusterBuf = new byte[exFATPartitionFS.getClusterSize()];
			}
			exFATPartitionFS.readCluster(lastClusterNumber, clusterBuf);
			return clusterBuf;
		}

		/**
		 * Start reading at the requested cluster index.
		 * 
		 * @param clusterIndex
		 * @return
		 */
		public byte[] getIndexCluster(int clusterIndex) {
			// The cluster reached by skipping is not tracked as a predecessor.
			previousClusterNumber = -1;
			chain.getFirstCluster();
			chain.skip(clusterIndex);
			lastClusterNumber = chain.getCurrentCluster();
			if (lastClusterNumber <= 0) {
				return null;
			}
			
			if (clusterBuf == null) {
				clusterBuf = new byte[exFATPartitionFS.getClusterSize()];
			}
			exFATPartitionFS.readCluster(lastClusterNumber, clusterBuf);
			return clusterBuf;
		}
			
		
		
		/**
		 * Get the very next cluster
		 *
		 * @return
		 */
		public byte[] getNextCluster() {
			previousClusterNumber = lastClusterNumber;
			
			lastClusterNumber = chain.getNextCluster();
			if (lastClusterNumber <= 0) {
				return null;
			}
			if (clusterBuf == null) {
				clusterBuf = new byte[exFATPartitionFS.getClusterSize()];
			}
			exFATPartitionFS.readCluster(lastClusterNumber, clusterBuf);
			
			return clusterBuf;
		}
		
		/**
		 * Get the very next cluster in a newly allocated buffer
		 *
		 * @return
		 */
		public byte[] getNextNewCluster() {
			previousClusterNumber = lastClusterNumber;
			
			lastClusterNumber = chain.getNextCluster();
			if (lastClusterNumber <= 0) {
				return null;
			}
			clusterBuf = new byte[exFATPartitionFS.getClusterSize()];
			exFATPartitionFS.readCluster(lastClusterNumber, clusterBuf);	
			return clusterBuf;
		}
		


		public long getLastClusterNumber() {
			return lastClusterNumber;
		}

		public long getPreviousClusterNumber() {
			return previousClusterNumber;
		}

		public int getClusterSize() {
			return exFATPartitionFS.getClusterSize();
		}

		public boolean isLastCluster() {
			return chain.isLastCluster();
		}

	}

	/**
	 * Helper interface
	 * 
	 * 
	 */	
	public interface ClusterChain {
		public long getFirstCluster();
		public long getNextCluster();
		public long getLastCluster();
		public boolean isLastCluster();
		public long getCurrentCluster();
		public long getCurrentClusterIndex();
		public void skip(long skips);

	}
	
	/**
	 * Helper class
	 * 
	 * 
	 */
	public static class FATClusterChain implements ClusterChain {
		private DiskDriver.ExFATPartitionFS exFATPartitionFS;
		private long firstCluster;
		private long currentCluster;
		private long currentClusterIndex;
		private long nextCluster;
		
		/**
		 * Creates a new instance of FATClusterChain class
		 *
		 * @param exFATPartitionFS
		 * @param firstCluster
		 */
		public FATClusterChain(DiskDriver.ExFATPartitionFS exFATPartitionFS, long firstCluster) {
			this.exFATPartitionFS = exFATPartitionFS;
			this.firstCluster = firstCluster;
			this.currentCluster = firstCluster;
			this.currentClusterIndex = 0;
			this.nextCluster = 0;
		}
	
		@Override
		public long getFirstCluster() {
			currentCluster = firstCluster;
			currentClusterIndex = 0;
			nextCluster = 0;
			return currentCluster;
		}
		
		@Override
		public long getNextCluster() {
			// Once the chain has ended it stays ended. Repeated calls keep returning the same
			// non-positive value.
			if (currentCluster <= 0) {
				return currentCluster;				
			}
			if (nextCluster != 0) {
				currentCluster = nextCluster;
				currentClusterIndex++;
				nextCluster = 0;
				return currentCluster;
			}
			currentCluster = exFATPartitionFS.readFATEntry(currentCluster);
			currentClusterIndex++;
			return currentCluster;
		}
		
		@Override
		public long getLastCluster() {	
			currentCluster = firstCluster;
			currentClusterIndex = 0;
			nextCluster = exFATPartitionFS.readFATEntry(firstCluster);
			while (nextCluster > 0) {
				currentCluster = nextCluster;
				currentClusterIndex++;
				nextCluster = exFATPartitionFS.readFATEntry(nextCluster);
			}
			return currentCluster;
		}
		
		
		
		@Override
		public boolean isLastCluster() {
			// call exFATPartitionFS only if needed - weakness: the following calls can not differ between 
			// eof and bad-/free-cluster 
			if (nextCluster == 0) {
				nextCluster = exFATPartitionFS.readFATEntry(currentCluster);
			}
			// The value is negative for an end marker and also for the -1 returned for
			// out-of-range clusters.
			return nextCluster < 0;
		}

		@Override
		public long getCurrentCluster() {
			return currentCluster;
		}

		@Override
		public long getCurrentClusterIndex() {
			return currentClusterIndex;
		}		
		
		@Override
		public void skip(long skips) {
			for (int s=0;s<skips;s++) {
				getNextCluster();
			}
		}

		@Override
		public String toString() {
			return "FATCHAIN["+firstCluster+"]";
		}

	}
	
	/**
	 * Helper class
	 * 
	 * 
	 */
	public static class ContinousClusterChain implements ClusterChain {
		
		private long firstCluster;
		private long lastCluster;
		private long currentCluster;
		
		/**
		 * Creates a new instance of ContinousClusterChain class
		 *
		 * @param firstCluster
		 * @param clusterCount
		 */
		public ContinousClusterChain(long firstCluster, long clusterCount) {
			this.firstCluster = firstCluster;
			this.lastCluster = firstCluster + clusterCount - 1;
			this.currentCluster = firstCluster;
		}

		@Override
		public long getFirstCluster() {
			currentCluster = firstCluster;
			return currentCluster;
		}
		
		@Override
		public long getNextCluster() {
			if (currentCluster > 0) {
				currentCluster++;
				if (currentCluster > lastCluster) {
					// Moving past the last cluster gives -1 and stays there, matching the FAT
					// chain's end convention.
					currentCluster = -1;
				}
			}
			return currentCluster;
		}
		
		@Override
		public long getLastCluster() {		
			currentCluster = lastCluster;
			return currentCluster;
		}
		
		@Override
		public boolean isLastCluster() {
			return currentCluster == lastCluster;
		}

		@Override
		public long getCurrentCluster() {
			return currentCluster; }

		@Override
		public long getCurrentClusterIndex() {
			return currentCluster - firstCluster;
		}

		@Override
		public void skip(long skips) {
			currentCluster += skips;
			if (currentCluster > lastCluster) {
				currentCluster = -1;
			}	
		}
		
		@Override
		public String toString() {
			return "CHAIN["+firstCluster+"-"+lastCluster+"]";
		}

	}
}
