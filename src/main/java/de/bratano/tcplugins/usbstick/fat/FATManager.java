/*
 * Reads and writes FAT entries for FAT12, FAT16 and FAT32 volumes, addressing sectors from
 * StartBPB. Sector reads go through an LRU cache limited by total bytes. Sectors changed by
 * writeFATEntry are also held in a write cache until commitFATChanges writes them to every FAT
 * copy, or rollbackFATChanges drops them together with the read cache. Entry values are translated
 * so callers see -1 for end of chain and -2 for a bad cluster in every FAT type.
 * fullyAllocatedClusters is a lower bound for the free-cluster search; findNextFreeCluster raises
 * it and freeing a cluster lowers it.
 */
package de.bratano.tcplugins.usbstick.fat;

import android.util.LruCache;

import de.bratano.tcplugins.usbstick.DiskDriver.FSTYPE;
import de.bratano.tcplugins.usbstick.DiskDriver.RawDiskError;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageLunReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FATManager {

	private static final String TAG = "TCUSBPLUGIN.FATManager";

	/**
	 * sizeOf counts array length, so this limit is bytes of sector data, e.g. 2048 sectors of 512
	 * bytes.
	 */
	private static final int SECTOR_CACHE_SIZE    = 1048576;
	private LruCache<Long, byte[]> sectorCache;
	/**
	 * Holds the same arrays as sectorCache for sectors touched by writeFATEntry, so edits show
	 * through both. Entries stay pending until commit or rollback even if the LRU evicts them.
	 */
	private Map<Long, byte[]> sectorWriteCache;

	private MassStorageLunReader mslr;

	private FSTYPE fat;

	private long StartBPB;
	private long BytesPerSec;
	private long RsvdSecCnt;
	private long NumFATs;
	private long FATSz;
	private long CountofClusters;

	/**
	 * Clusters up to this number are treated as used, and the search starts one above. The initial
	 * value 1 starts it at cluster 2, the first data cluster.
	 */
	private long fullyAllocatedClusters;
	/**
	 * Smallest end-of-chain value for the type; eof - 1 is the FAT bad-cluster marker.
	 */
	private long eof;

	/**
	 * Konstruktor
	 * 
	 * @param mslr            MassStorageLunReader
	 * @param fat             Dateisystem-Typ
	 * @param StartBPB        Startadresse BPB
	 * @param BytesPerSec     Bytes pro Sektor
	 * @param RsvdSecCnt      Reservierte Anzahl Sektoren
	 * @param NumFATs         Anzahl FAT
	 * @param FATSz           FAT-Größe
	 * @param CountofClusters Anzahl Cluster insgesamt
	 */
	public FATManager(MassStorageLunReader mslr, FSTYPE fat, long StartBPB, long BytesPerSec, long RsvdSecCnt,
			long NumFATs, long FATSz, long CountofClusters) {
		this.mslr = mslr;
		this.sectorCache = new LruCache<Long, byte[]>(SECTOR_CACHE_SIZE) {
			@Override
			protected int sizeOf(Long key, byte[] value) {
				return value.length;
			}
		};
		this.sectorWriteCache = new HashMap<>();
		this.fat = fat;
		this.StartBPB = StartBPB;
		this.BytesPerSec = BytesPerSec;
		this.RsvdSecCnt = RsvdSecCnt;
		this.NumFATs = NumFATs;
		this.FATSz = FATSz;
		this.CountofClusters = CountofClusters;
		this.fullyAllocatedClusters = 1;
		switch (fat) {
			case FAT12 -> this.eof = 0x00000FF8;
			case FAT16 -> this.eof = 0x0000FFF8;
			case FAT32 -> this.eof = 0x0FFFFFF8;
			default -> throw new RawDiskError("invalid FAT Type: " + fat);
		}
	}

	/**
	 * Lesen FAT-Eintrag
	 * 
	 * @param ClusterNr Cluster-Nr.
	 * @return Cluster-Nr., -1 bei Kettenende oder -2 bei defektem Cluster
	 */
	public long readFATEntry(long ClusterNr) {
		this.checkClusterNr(ClusterNr);
		long value;
		switch (this.fat) {
			case FAT12 -> {
				// FAT12 entries are 1.5 bytes each. Cluster 4 starts at byte 6 and takes the low
				// 12 bits of that word; cluster 5 starts at byte 7 and, being odd, takes the high
				// 12 bits (>> 4).
				long FATOffset = ClusterNr + ClusterNr / 2;
				long ThisFATSecNum = this.RsvdSecCnt + FATOffset / this.BytesPerSec;
				// Equals FATOffset % BytesPerSec, the entry's byte position inside its sector.
				long ThisFATEntOffset = FATOffset - (FATOffset / this.BytesPerSec) * this.BytesPerSec;
				byte[] sector = this.readCachedSector(this.StartBPB + ThisFATSecNum);
				// An entry starting on the last byte spans two sectors, e.g. with 512-byte sectors
				// cluster 341 starts at offset 511. Its high byte then comes from the next sector.
				if (ThisFATEntOffset == (this.BytesPerSec - 1)) {
					byte lowb = sector[(int) ThisFATEntOffset];
					sector = this.readCachedSector(ThisFATSecNum + this.StartBPB + 1);
					byte highb = sector[0];
					long word16 = this.getUWord(new byte[] { lowb, highb }, 0);
					if ((ClusterNr & 0x0001) == 0x0001) {
						word16 = word16 >> 4;
					} else {
						word16 = word16 & 0x0FFF;
					}
					value = word16;
				} else {
					long word16 = this.getUWord(sector, ThisFATEntOffset);
					if ((ClusterNr & 0x0001) == 0x0001) {
						word16 = word16 >> 4;
					} else {
						word16 = word16 & 0x0FFF;
					}
					value = word16;
				}
			}
			case FAT16 -> {
				long FATOffset = ClusterNr * 2;
				long ThisFATSecNum = this.RsvdSecCnt + FATOffset / this.BytesPerSec;
				long ThisFATEntOffset = FATOffset - (FATOffset / this.BytesPerSec) * this.BytesPerSec;
				byte[] sector = this.readCachedSector(ThisFATSecNum + this.StartBPB);
				value = this.getUWord(sector, ThisFATEntOffset);
			}
			case FAT32 -> {
				long FATOffset = ClusterNr * 4;
				long ThisFATSecNum = this.RsvdSecCnt + FATOffset / this.BytesPerSec;
				long ThisFATEntOffset = FATOffset - (FATOffset / this.BytesPerSec) * this.BytesPerSec;
				byte[] sector = this.readCachedSector(ThisFATSecNum + this.StartBPB);
				// The top 4 bits of a FAT32 entry are reserved and masked off.
				value = this.getUInt(sector, ThisFATEntOffset) & 0x0FFFFFFF;
			}
			default -> throw new RawDiskError("invalid FAT Type: " + this.fat);
		}
		// EOC-Marker auf -1, Bad-Cluster-Marker auf -2 abbilden
		if (value >= this.eof) {
			value = -1;
		}
		return value == this.eof - 1 ? -2 : value;
	}

	/**
	 * Schreibe FAT-Eintrag
	 * 
	 * @param ClusterNr Cluster-Nr.
	 * @param value     Wert
	 */
	public void writeFATEntry(long ClusterNr, long value) {
		this.checkClusterNr(ClusterNr);
		// EOC-Marker angleichen
		if (value == -1) {
			value = this.eof;
		} else if (value == -2) {
			value = this.eof - 1;
		}
		// ermittle Byte-Offsets
		switch (this.fat) {
			case FAT12 -> {
				long FATOffset = ClusterNr + ClusterNr / 2;
				long ThisFATSecNum = this.RsvdSecCnt + FATOffset / this.BytesPerSec;
				long ThisFATEntOffset = FATOffset - (FATOffset / this.BytesPerSec) * this.BytesPerSec;
				byte[] sector = this.readWriteCachedSector(this.StartBPB + ThisFATSecNum);
				if (ThisFATEntOffset == (this.BytesPerSec - 1)) {
					// Odd entries keep the low nibble of their first byte, which belongs to the
					// even neighbour. Even entries keep the high nibble of their second byte,
					// which belongs to the odd neighbour. Here that second byte is byte 0 of the
					// next sector.
					if ((ClusterNr & 0x0001) == 0x0001) {
						long word16fat = value << 4;
						sector[(int)(ThisFATEntOffset)] = (byte)((sector[(int)(ThisFATEntOffset)] & 0x0F) | (word16fat & 0x00F0));
						sector = this.readWriteCachedSector(ThisFATSecNum + this.StartBPB + 1);
						long nextsectorbytefat = (word16fat >> 8) & 0x000000FF;
						sector[0] = (byte)(nextsectorbytefat);
					} else {
						sector[(int)(ThisFATEntOffset)] = (byte)(value & 0x000000FF);
						sector = this.readWriteCachedSector(ThisFATSecNum + this.StartBPB + 1);
						long nextsectorbytefat = (value >> 8) & 0x0000000F;
						sector[0] = (byte)((sector[0] & 0xF0) | nextsectorbytefat);
					}
				} else {
					if ((ClusterNr & 0x0001) == 0x0001) {
						long word16fat = value << 4;
						sector[(int)(ThisFATEntOffset)] = (byte)((sector[(int)(ThisFATEntOffset)] & 0x0F) | (word16fat & 0x00F0));
						long nextsectorbytefat = (word16fat >> 8) & 0x000000FF;
						sector[(int)(ThisFATEntOffset + 1)] = (byte)(nextsectorbytefat);
					} else {
						sector[(int)(ThisFATEntOffset)] = (byte)(value & 0x000000FF);
						long nextsectorbytefat = (value >> 8) & 0x0000000F;
						sector[(int)(ThisFATEntOffset + 1)] = (byte)((sector[(int)(ThisFATEntOffset + 1)] & 0xF0) | nextsectorbytefat);
					}
				}
			}
			case FAT16 -> {
				long FATOffset = ClusterNr * 2;
				long ThisFATSecNum = this.RsvdSecCnt + FATOffset / this.BytesPerSec;
				long ThisFATEntOffset = FATOffset - (FATOffset / this.BytesPerSec) * this.BytesPerSec;
				byte[] sector = this.readWriteCachedSector(ThisFATSecNum + this.StartBPB);
				sector[(int)(ThisFATEntOffset)] = (byte)(value & 0x000000FF);
				long nextsectorbytefat = (value >> 8) & 0x000000FF;
				sector[(int)(ThisFATEntOffset + 1)] = (byte)(nextsectorbytefat);
			}
			case FAT32 -> {
				long FATOffset = ClusterNr * 4;
				long ThisFATSecNum = this.RsvdSecCnt + FATOffset / this.BytesPerSec;
				long ThisFATEntOffset = FATOffset - (FATOffset / this.BytesPerSec) * this.BytesPerSec;
				byte[] sector = this.readWriteCachedSector(ThisFATSecNum + this.StartBPB);
				sector[(int)(ThisFATEntOffset)] = (byte)(value & 0x000000FF);
				long nextsectorbytefat = (value >> 8) & 0x000000FF;
				sector[(int)(ThisFATEntOffset + 1)] = (byte)(nextsectorbytefat);
				nextsectorbytefat = (value >> 16) & 0x000000FF;
				sector[(int)(ThisFATEntOffset + 2)] = (byte)(nextsectorbytefat);
				// The reserved top 4 bits already on disk are kept.
				nextsectorbytefat = (value >> 24) & 0x0000000F;
				sector[(int)(ThisFATEntOffset + 3)] = (byte)(sector[(int)(ThisFATEntOffset + 3)] & 0xF0 | nextsectorbytefat);
			}
			default -> throw new RawDiskError("invalid FAT Type: " + this.fat);
		}
		// Lückenloser Bereich von Freien Clustern muss bei einem FreeCluster
		// berichtigt werden
		if (value == 0L) {
			// Freeing cluster n lowers the bound to n - 1 so the next search can find it. E.g. a
			// bound of 100 and freeing 40 gives 39, and the search restarts at 40.
			this.fullyAllocatedClusters = Math.min(this.fullyAllocatedClusters, ClusterNr - 1L);
		}
	}

	/**
	 * Commit der FAT-Veränderung
	 * 
	 */
	public void commitFATChanges() {
		// Keys are absolute sector numbers inside the first FAT. Each copy lies FATSz sectors
		// further, so with 2 FATs of 200 sectors, sector s is written at s and s + 200.
		List<Long> changedKeys = new ArrayList<>(this.sectorWriteCache.keySet());
		Collections.sort(changedKeys);
		for (int fatnum = 0; fatnum < this.NumFATs; fatnum++) {
			long fatOffset = fatnum * this.FATSz;
			for (Long key : changedKeys) {
				byte[] value = this.sectorWriteCache.get(key);
				this.mslr.write(key + fatOffset, 1, value);
			}
		}
		this.sectorWriteCache.clear();
	}

	/**
	 * Rollback der FAT-Veränderung
	 * 
	 */
	public void rollbackFATChanges() {
		// Pending allocations and frees are discarded, so the bound restarts at 1. The read cache
		// is cleared too, because it shares the modified arrays.
		this.fullyAllocatedClusters = 1L;
		this.sectorWriteCache.clear();
		this.sectorCache.evictAll();
	}

	/**
	 * Ermittelt freier Cluster
	 * 
	 * @return Cluster-Nummer oder -1
	 */
	public long findNextFreeCluster() {
		// The bound becomes c - 1, not c, because the caller still has to mark cluster c. A result
		// of -1 leaves the bound unchanged.
		long cluster = this.findNextFreeCluster(this.fullyAllocatedClusters + 1L);
		if (cluster >= 2L) {
			this.fullyAllocatedClusters = cluster - 1L;
		}
		return cluster;
	}

	/**
	 * Ermittelt freier Cluster
	 * 
	 * @param minCluster min. Cluster
	 * @return Cluster-Nummer oder -1
	 */
	public long findNextFreeCluster(long minCluster) {
		long next = minCluster;
		// Data clusters are numbered 2 to CountofClusters + 1.
		while (next <= this.CountofClusters + 1) {
			// Numbers from eof - 1 upward would clash with the bad-cluster and end-of-chain
			// markers.
			if (next >= this.eof - 1) {
				return -1;
			}
			if (this.readFATEntry(next) == 0L) {
				return next;
			}
			next++;
		}
		return -1;
	}

	/**
	 * Prüft, ob die Cluster-Nr. innerhalb des Dateisystems und der FAT liegt
	 * 
	 * @param ClusterNr Cluster-Nr.
	 */
	private void checkClusterNr(long ClusterNr) {
		// Offset of the entry's last byte, which must fall inside the first FATSz sectors. E.g.
		// FAT16 cluster 1000 with 512-byte sectors gives byte 2001, in sector 3.
		long lastFATByte = switch (this.fat) {
			case FAT12 -> ClusterNr + ClusterNr / 2 + 1;
			case FAT16 -> ClusterNr * 2 + 1;
			default -> ClusterNr * 4 + 3;
		};
		if (ClusterNr < 0 || ClusterNr > this.CountofClusters + 1 || lastFATByte / this.BytesPerSec >= this.FATSz) {
			throw new RawDiskError("invalid cluster number: " + ClusterNr);
		}
	}

	private long getUInt(byte buffer[], long offset) {
		int off = (int)offset;
		// Little-endian 32-bit value; each mask removes the sign extension of the shifted byte.
		return ((long)(buffer[off++]&255))
				+ ((long)(buffer[off++]<<8)&65280L)
				+ ((long)(buffer[off++]<<16)&16711680L)
				+ ((long)(buffer[off]<<24)&-16777216L);
	}

	private long getUWord(byte buffer[], long offset) {
		// little endian
		int off = (int)offset;
		return ((long)(buffer[off++]&255))
				+ ((long)(buffer[off]<<8&65280L));
	}

	/**
	 * Looks in the read cache, then the write cache, then reads the disk. The write-cache step
	 * finds pending sectors that the LRU has already evicted.
	 */
	private byte[] readCachedSector(long secnum) {
		byte[] sector = this.sectorCache.get(secnum);
		if (sector == null) {
			// im WriteCache?
			sector = this.sectorWriteCache.get(secnum);
			if (sector == null) {
				sector = new byte[(int)this.BytesPerSec];
				this.mslr.read(secnum, 1, sector);
				this.sectorCache.put(secnum, sector);
			}
		}
		return sector;
	}

	private byte[] readWriteCachedSector(long secnum) {
		// On first touch, adopts the array from readCachedSector, so later edits act on the cached
		// copy and stay pending.
		byte[] sector = this.sectorWriteCache.get(secnum);
		if (sector == null) {
			sector = this.readCachedSector(secnum);
			this.sectorWriteCache.put(secnum, sector);
		}
		return sector;
	}

	/**
	 * Ermittelt Cluster-Kette
	 * 
	 * @param ClusterNr Cluster-Nr.
	 * @return Cluster-Kette
	 */
	public long[] getClusterChain(long ClusterNr) {
		List<Long> result = new ArrayList<Long>();
		// Collects clusters in chain order and stops on any value below 2: end of chain (-1), bad
		// cluster (-2) or free (0). A start below 2 gives an empty array.
		while (ClusterNr >= 2) {
			result.add(ClusterNr);
			long nc = this.readFATEntry(ClusterNr);
			// Every cycle has at least one link to an equal or lower number, so only those links
			// need the linear contains check.
			if (nc < 2 || nc > ClusterNr) {
				// Kettenende oder Verweis nach vorn: keine Zyklus-Prüfung nötig
			} else if (result.contains(nc)) {
				throw new RuntimeException("Error: Cyclic File-Allocation-Table!");
			}
			ClusterNr = nc;
		}
		final int size = result.size();
		long[] longResult = new long[size];
		for (int i = 0; i < size; i++) {
			longResult[i] = result.get(i);
		}
		return longResult;
	}

}
