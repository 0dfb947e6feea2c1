package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.util.HashSet;
import java.util.Set;

/**
 * The volume's allocation bitmap, held in memory: bit n (bit n%8 of byte n/8) is set when cluster
 * n+2 is in use. Changes stay in memory until commitChanges() writes the changed sectors;
 * rollbackChanges() reads them back from the volume.
 */
public class ExFATAllocationBitmap {

	private static final String TAG = "TCUSBPLUGIN.exFATAllocationBitmap";

	private DiskDriver.ExFATPartitionFS exFATPartitionFS;

	// first sector of the bitmap (it lies in consecutive clusters from firstCluster on)
	private long firstSector;

	private int bytesPerSec;

	// number of valid bits, one for each cluster of the cluster heap
	private long bitCount;

	// the bitmap, rounded up to whole clusters
	private byte[] bitmap;

	// indexes (relative to firstSector) of the sectors changed since the last commit
	private Set<Integer> changedSectors;

	private long exactFreeClusters;

	// no bit below this one is free
	private long searchStart;

	/**
	 * Reads the bitmap of size bytes from firstCluster on. Like the up-case table, it is read as a
	 * run of consecutive clusters: the FAT is not open yet when ExFATManager.init finds it.
	 */
	public ExFATAllocationBitmap(DiskDriver.ExFATPartitionFS exFATPartitionFS, long firstCluster, long size) {
		this.exFATPartitionFS = exFATPartitionFS;
		this.bytesPerSec = (int) exFATPartitionFS.getBytesPerSec();
		this.firstSector = exFATPartitionFS.getCluster0Sector() + firstCluster * exFATPartitionFS.getSecPerClus();
		this.bitCount = Math.min(exFATPartitionFS.getClusterCount(), size * 8);
		int clusterSize = exFATPartitionFS.getClusterSize();
		int clusters = (int) ((size + clusterSize - 1) / clusterSize);
		this.bitmap = new byte[clusters * clusterSize];
		exFATPartitionFS.readClusters(firstCluster, bitmap, clusters);
		this.changedSectors = new HashSet<>();
		this.searchStart = 0;
	}

	/**
	 * Counts the clear bits of the whole bitmap.
	 */
	public void calcExactFreeClusters() {
		exactFreeClusters = countFree(0, bitCount);
		DbgLog.d(TAG, "free clusters: " + exactFreeClusters + " of " + bitCount);
	}

	public long getExactFreeClusters() {
		return exactFreeClusters;
	}

	/**
	 * The lowest clear bit, or -1 when every cluster is in use.
	 */
	public long getNextFreeBit() {
		long bit = searchStart;
		while (bit < bitCount) {
			int b = bitmap[(int) (bit >> 3)] & 0xFF;
			// whole bytes in use are skipped
			if (b == 0xFF && (bit & 7) == 0) {
				bit += 8;
				continue;
			}
			if ((b & (1 << (bit & 7))) == 0) {
				searchStart = bit;
				return bit;
			}
			bit++;
		}
		searchStart = bitCount;
		return -1;
	}

	/**
	 * Bits outside the cluster heap are never free.
	 */
	public boolean isFree(long bit) {
		if (bit < 0 || bit >= bitCount) {
			return false;
		}
		return (bitmap[(int) (bit >> 3)] & (1 << (bit & 7))) == 0;
	}

	public void setUsed(long bit) {
		if (isFree(bit)) {
			bitmap[(int) (bit >> 3)] |= (byte) (1 << (bit & 7));
			exactFreeClusters--;
			changedSectors.add((int) ((bit >> 3) / bytesPerSec));
		}
	}

	public void setFree(long bit) {
		if (bit >= 0 && bit < bitCount && !isFree(bit)) {
			bitmap[(int) (bit >> 3)] &= (byte) ~(1 << (bit & 7));
			exactFreeClusters++;
			changedSectors.add((int) ((bit >> 3) / bytesPerSec));
			searchStart = Math.min(searchStart, bit);
		}
	}

	/**
	 * Writes the changed sectors to the volume.
	 */
	public void commitChanges() {
		byte[] sectorBuf = new byte[bytesPerSec];
		for (int sector : changedSectors) {
			System.arraycopy(bitmap, sector * bytesPerSec, sectorBuf, 0, bytesPerSec);
			exFATPartitionFS.writeSector(firstSector + sector, sectorBuf);
		}
		changedSectors.clear();
	}

	/**
	 * Forgets the uncommitted changes: the changed sectors are read again from the volume and the
	 * free count follows.
	 */
	public void rollbackChanges() {
		byte[] sectorBuf = new byte[bytesPerSec];
		for (int sector : changedSectors) {
			long firstBit = (long) sector * bytesPerSec * 8;
			long endBit = Math.min(firstBit + bytesPerSec * 8L, bitCount);
			exactFreeClusters -= countFree(firstBit, endBit);
			exFATPartitionFS.readSector(firstSector + sector, sectorBuf);
			System.arraycopy(sectorBuf, 0, bitmap, sector * bytesPerSec, bytesPerSec);
			exactFreeClusters += countFree(firstBit, endBit);
		}
		changedSectors.clear();
		searchStart = 0;
	}

	private long countFree(long fromBit, long toBit) {
		long free = 0;
		for (long bit = fromBit; bit < toBit; bit++) {
			if ((bitmap[(int) (bit >> 3)] & (1 << (bit & 7))) == 0) {
				free++;
			}
		}
		return free;
	}
}
