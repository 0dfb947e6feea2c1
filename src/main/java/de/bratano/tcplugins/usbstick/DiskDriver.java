/*
 * Finds the partitions on every LUN of every attached mass-storage device and mounts each one as
 * an NTFS, exFAT or FAT file-system object. init connects the storage interface and reads sector 1
 * to choose between a GUID partition table and an MBR or bare boot sector. For each usable
 * partition it calls readBPB, which picks the file-system class from the boot sector and registers
 * it under a name of the form <DVaaLUbbPcc>. The shared collections partitionNames and
 * partitionNameMap hold those registrations, and parsePath, getPartitionNames and close depend on
 * init having filled them. The nested Struct classes are little-endian views onto sector buffers
 * and decode the on-disk records.
 */
package de.bratano.tcplugins.usbstick;

import de.bratano.tcplugins.usbstick.exfat.ExFATDirectory;
import de.bratano.tcplugins.usbstick.exfat.ExFATDirectoryCache;
import de.bratano.tcplugins.usbstick.exfat.ExFATFileAllocationTable;
import de.bratano.tcplugins.usbstick.exfat.ExFATManager;
import de.bratano.tcplugins.usbstick.fat.FATDirectory;
import de.bratano.tcplugins.usbstick.fat.FATDirectoryCache;
import de.bratano.tcplugins.usbstick.fat.FATManager;
import de.bratano.tcplugins.usbstick.genimpl.BufferManager;
import de.bratano.tcplugins.usbstick.ntfs.NTFSDirectory;
import de.bratano.tcplugins.usbstick.ntfs.NTFSDirectoryCache;
import de.bratano.tcplugins.usbstick.ntfs.NTFSManager;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable;
import de.bratano.tcplugins.usbstick.usbdriver.DeviceMassStorageInterface;
import de.bratano.tcplugins.usbstick.usbdriver.DumpWriter;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageInterface;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageLunReader;
import de.bratano.tcplugins.usbstick.usbdriver.UsbMassStorageReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one MassStorageInterface. init must run before parsePath, getPartitionNames
 * or close, because those read the collections that init creates.
 */
public class DiskDriver {

	/**
	 * Type GUID, in the text form produced by Struct.getGUID, that marks the only GPT entries
	 * readGUIDPart probes for a boot sector.
	 */
	private static final String GPT_GUID_BASIC_DATA = "ebd0a0a2-b9e5-4433-87c0-68b6b72699c7";

	/**
	 * An all-zero type GUID marks an unused GPT slot, which readGUIDPart skips without logging.
	 */
	private static final String GPT_GUID_EMPTY = "00000000-0000-0000-0000-000000000000";

	/**
	 * Log tag for the DbgLog calls that pass it; some calls in readGUIDPart and the NTFS code log
	 * with an empty tag instead.
	 */
	private static final String TAG = "TCUSBPLUGIN.NTFSDriver";

	/**
	 * Unchecked error for malformed or unsupported on-disk data. readMBR and readGUIDPart catch
	 * exactly this type for each partition entry, which is why readBPB converts other runtime
	 * exceptions into it.
	 */
	public static class RawDiskError extends RuntimeException {

		private static final long serialVersionUID = 4793150825928951496L;

		public RawDiskError(String message) {
			super(message);
		}

		public RawDiskError(Throwable cause) {
			// The message is built from the cause's class and message, e.g. "class
			// java.io.IOException: text".
			super(cause.getClass() + ": " + cause.getMessage(), cause);
		}

		public RawDiskError(String message, Throwable cause) {
			// The message becomes "<message>: <cause class> - <cause message>".
			super(message + ": " + cause.getClass() + " - " + cause.getMessage(), cause);
		}
	}

	/**
	 * NTFS and EXFAT are set directly by their init methods; FATPartitionFS.init chooses among the
	 * three FAT variants from the cluster count.
	 */
	public enum FSTYPE {
		UNKNOWN, NTFS, EXFAT, FAT12, FAT16, FAT32
	}


	/**
	 * Storage backend. It is connected in init and closed in close, after every partition reader.
	 */
	private MassStorageInterface msi;

	/**
	 * Lookup from partition name to file system, used by parsePath, getPartitionNames and close;
	 * each call to init replaces it with a new empty map.
	 */
	private Map<String, PartitionFS> partitionNameMap;

	/*
	 * für jede gefundene Partition wird ein Eintrag in dieser Liste vorgenommen
	 * Name der Partition ist z.B. <DV00LU00P01>
	 */
	private List<String> partitionNames;

	/**
	 * Only stores the interface; no device access happens until init.
	 */
	public DiskDriver(MassStorageInterface msi) {
		this.msi = msi;
	}

	/**
	 * Tries every LUN of every valid device and keeps going past failures: each LUN's exception is
	 * appended to errorMsgs, and the first one is kept as the cause. init fails only when, at the
	 * end, no partition at all was registered; the exception then carries all collected messages.
	 */
	public void init() {
		msi.connect();
		// Fresh collections, so a repeated init rebuilds the partition list instead of appending
		// to the previous one.
		partitionNameMap = new HashMap<String, PartitionFS>();
		partitionNames = new ArrayList<String>();

		StringBuffer errorMsgs = new StringBuffer();
		RuntimeException error = null;

		for (int devNum = 0; devNum < msi.getCountValidDevices(); devNum++) {
			/* durchlaufe alle angesteckten USB Massenspeichergeräte */
			DeviceMassStorageInterface dmsi = msi.getValidDevice(devNum);

			// pos indexes the list of valid LUNs. The actual LUN number comes from getValidLun,
			// and that number goes into the partition names.
			for (int pos = 0; pos < dmsi.getCountLuns(); pos++) {
				int lun = dmsi.getValidLun(pos);
				DbgLog.i(TAG, "DeviceNum=" + devNum + ", LUN=" + lun);

				try {
					DumpWriter dumper = null;
					// A read dump is written only for the first LUN of a device, only when dumping
					// is switched on, and only for a UsbMassStorageReader backend.
					if (pos == 0 && DbgLog.dumpAllReadAccessActive() && (msi instanceof UsbMassStorageReader)) {
						dumper = new DumpWriter(PluginFunctions.getDownloadFile("usbstick.dump"), dmsi.getBlock_size(lun));
					}
					// Every partition found on this LUN receives this one reader and closes it
					// through PartitionFS.close.
					MassStorageLunReader mslr = new MassStorageLunReader(dmsi, lun, dumper);
					/* Bootsektor lesen */
					byte[] buf = new byte[mslr.getBlock_size()];

					/*
					 * Im 1. Sektor steht entweder die Signatur für GPT (EFI PART) oder der MBR
					 */
					readSectors(mslr, 1, buf);
					// A GPT header starts with the 8-byte magic "EFI PART" in sector 1. Only when
					// that magic is absent is sector 0 examined as an MBR or a boot sector.
					if ("EFI PART".equals(new GPT(buf).getEfiMagic())) {
						// buf is exactly one block long, which readGUIDPart relies on because it
						// reads the header into the same buffer again.
						readGUIDPart(mslr, buf);
					} else {
						/* Bootsektor ist im Sektor 0 */
						readMBRorBPB(mslr, 0);
					}

				} catch (UsbMassStorageReader.USBError u) {
					// Device errors are recorded with their message alone; other runtime errors
					// are recorded with class and message.
					String errMsg = u.getMessage();
					errorMsgs.append(errMsg).append("; ");
					DbgLog.i(TAG, errMsg);
					// Only the first failure becomes the cause of the final exception; later
					// failures survive only as text in errorMsgs.
					if (error==null) { error = u; }
				} catch (RuntimeException r) {
					String errMsg = r.getClass() + " - " + r.getMessage();
					errorMsgs.append(errMsg).append("; ");
					DbgLog.i(TAG, errMsg, r);
					if (error==null) { error = r; }
				}

			}
		}

		// partitionNames spans all devices and LUNs, so one good partition anywhere lets init
		// succeed even if other LUNs failed.
		if (partitionNames.size() == 0) {
			if (error!=null) {
				throw new RuntimeException("no valid partition found: "+errorMsgs.toString(), error);
			} else {
				// Reached when no LUN threw but none held a usable partition, including the case
				// of no valid device or LUN at all.
				throw new UsbMassStorageReader.USBError("no valid partition found");
			}
		}

	}

	/**
	 * Picks the largest unit whose value is at least 1 and formats it with at most one decimal.
	 * size is divided by 1024 in long arithmetic first, so kb holds whole kilobytes. For example,
	 * 5368709120 gives kb 5242880, mb 5120, gb 5.0 and tb below 1, so the result is "5GB". Sizes
	 * under 1024 come out as, e.g., "700 Bytes".
	 */
	public String readableSize(long size) {
		float kb = (float) (size / 1024);
		float mb = kb / 1024;
		float gb = mb / 1024;
		NumberFormat formatter = new DecimalFormat("#.#");
		float tb = gb / 1024;
		if (tb >= 1) {
			return formatter.format(tb) + "TB";
		}
		if (gb >= 1) {
			return formatter.format(gb) + "GB";
		}
		if (mb >= 1) {
			return formatter.format(mb) + "MB";
		}
		if (kb >= 1) {
			return formatter.format(kb) + "KB";
		}
		return formatter.format(size) + " Bytes";
	}

	/**
	 * A first byte of 0xE9 or 0xEB makes the sector count as the boot sector of an unpartitioned
	 * medium, named as partition 1; any other sector is parsed as an MBR. If reading it as a boot
	 * sector fails, it is retried as an MBR.
	 */
	private void readMBRorBPB(MassStorageLunReader mslr, long sector) {
		byte[] buf = new byte[mslr.getBlock_size()];
		readSectors(mslr, sector, buf);

		if (buf[0] == (byte) 0xE9 || buf[0] == (byte) 0xEB) {
			/* Bootsektor gefunden */
			try {
				readBPB(mslr, sector, getPartitionName(mslr.getDevNum(), mslr.getLUN(), 1));
			} catch (RuntimeException r) {
				try {
					readMBR(mslr, sector);
				} catch (RuntimeException r2) {
					// r2 is discarded, so the caller sees the boot-sector error r.
					throw r;
				}
			}
		} else {
			readMBR(mslr, sector);
		}
	}

	/**
	 * Decodes the four primary entries at offset 446 and mounts every supported one, following the
	 * chain of extended boot records for types 0x05 and 0x0F. Errors from single entries are
	 * logged, and only the first is kept. The method throws only if partitionNames is still empty
	 * afterwards; that list is shared across LUNs, so it also counts partitions from earlier LUNs.
	 */
	private void readMBR(MassStorageLunReader mslr, long sector) {
		byte[] buf = new byte[mslr.getBlock_size()];
		readSectors(mslr, sector, buf);

		MBR mbr = new MBR(buf);
		dump("MBR", mbr);

		/* das Kennzeichen im MBR prüfen */
		if (mbr.getMBRSignatur() != 0xAA55) {
			// hexWord gives four hex digits, e.g. a blank sector reports '0000'.
			throw new RawDiskError("MBR has wrong magic number '" + hexWord(mbr.getMBRSignatur()) + "'");
		}

		RawDiskError error = null;

		/* durchlaufe alle 4 Partitionseinträge */
		Partitionstabelle pt = mbr.getPartitionstabelle();

		// Each entry is handled in its own try block, so one bad entry does not stop the others.
		for (int i = 0; i < 4; i++) {
			try {
				Partitionseintrag entry = pt.getPartitionseintrag(i);
				dump("Partitionseintrag", entry);
				int type = entry.getType();
				DbgLog.i(TAG, "FILETYPE=" + Integer.toHexString(type));
				if (type == 0) {
					/* unbenutzt */
					DbgLog.i(TAG, "read " + getPartitionName(mslr.getDevNum(), mslr.getLUN(), i+1) + "> unused");
				} else if (type == 0x05 || type == 0x0F) {
					/* Extended */
					DbgLog.i(TAG, "read " + getPartitionName(mslr.getDevNum(), mslr.getLUN(), i+1) + "> extended");
					/* Partitiontabelle beginnt im ersten Sektor */
					long extendedStart = entry.getStartsektor();
					// extendedStart stays the start of the whole extended partition, while
					// extStart moves to each extended boot record in turn.
					long extStart = extendedStart;
					/*
					 * in jedem Partitionseintrag zeigt das 'next-Feld' auf den nächsten Eintrag
					 */
					byte[] ebuf = new byte[mslr.getBlock_size()];
					// Logical partitions are numbered from 5 upward, after the four primary slots.
					int pid = 5;
					// In each record, entry 0 describes one logical partition and entry 1 links to
					// the next record. The loop ends when entry 1 is not another extended type, or
					// after P99.
					while (true) {
						readSectors(mslr, extStart, ebuf);
						Partitionstabelle ept = new MBR(ebuf).getPartitionstabelle();

						try {
							/* LOGPART Eintrag */
							entry = ept.getPartitionseintrag(0);
							/* FAT-Typ */
							int entryType = entry.getType();
							// Only the same type codes accepted for primary entries are mounted;
							// any other logical type is skipped without an error.
							if (entryType == 0x01 || entryType == 0x04 || entryType == 0x06 || entryType == 0x07 || entryType == 0x0B || entryType == 0x0C || entryType == 0x0E) {
								// Entry 0's start is relative to the current record. For example,
								// a record at sector 10000 with start 63 puts the partition at
								// 10063.
								long start = extStart + entry.getStartsektor();
								long num = entry.getAnzahlSektoren();
								DbgLog.d(TAG, "LOGPART type=" + type + ", start=" + start + ", num=" + num);
								readBPB(mslr, start, getPartitionName(mslr.getDevNum(), mslr.getLUN(), pid));
							}
						} catch (RawDiskError r) {
							// A failed logical partition is logged and remembered, and the walk
							// continues with the next record.
							DbgLog.e(TAG, "read " + getPartitionName(mslr.getDevNum(), mslr.getLUN(), pid) + " failed: " + r.getMessage());
							if (error == null) { error = r; }
						}

						/* Eintrag auf nächsten Eintrag */
						entry = ept.getPartitionseintrag(1);
						int entryType = entry.getType();
						if (entryType == 0x05 || entryType == 0x0F) {
							// Entry 1's start is relative to the whole extended partition, not to
							// the current record. With the extended partition at 8000 and a link
							// of 5000, the next record is read at 13000.
							extStart = extendedStart + entry.getStartsektor();
							pid++;
							// Beyond 99 the number would also need three digits, which the fixed
							// 13-character name cut in parsePath does not fit.
							if (pid > 99) break; // Schutz gegen Endlosschleife
						} else {
							/* letzter Eintrag erreicht */
							break;
						}
					}
				} else if (type == 0xEE && i == 0) {
					/* GUID Partition Table */
					readGUIDPart(mslr, buf);
					// A protective entry in slot 0 hands the whole disk to the GPT reader, and the
					// remaining MBR entries are not examined.
					break;
				} else if (type == 0x01 || type == 0x04 || type == 0x06 || type == 0x07 || type == 0x0B || type == 0x0C || type == 0x0E) {
					// Primary entries hold absolute start sectors, so the boot sector is read
					// directly at that sector.
					long start = entry.getStartsektor();
					DbgLog.d(TAG, "MBR type=" + type + ", start=" + start + ", num=" + entry.getAnzahlSektoren());
					readBPB(mslr, start, getPartitionName(mslr.getDevNum(), mslr.getLUN(), i+1));
				} else {
					// Unknown types become a RawDiskError, so the catch below logs the entry and
					// may keep it as the cause.
					throw new RawDiskError("unsupported filetype " + Integer.toHexString(type));
				}
			} catch (RawDiskError errEntry) {
				DbgLog.e(TAG, "read " + getPartitionName(mslr.getDevNum(), mslr.getLUN(), i+1) + " failed: " + errEntry.getMessage());
				if (error==null) { error = errEntry; }
			}
		}

		if (partitionNames.size() == 0) {
			if (error != null) {
				throw error;
			} else {
				throw new RawDiskError("no valid Partition found");
			}
		}
	}

	/**
	 * Reads the GPT header from sector 1, reads the whole entry array from the LBA it names, and
	 * mounts each entry whose type GUID equals GPT_GUID_BASIC_DATA. Entries are walked with
	 * nextGPTPartitionEntry, which steps by the header's entry size. Partitions are named by the
	 * zero-based table index, so the first entry becomes P00. The first per-entry RawDiskError is
	 * thrown if no partition exists afterwards.
	 */
	private void readGUIDPart(MassStorageLunReader mslr, byte[] buf) {
		DbgLog.d("", "readGUIDPart");

		/* GPT-Header im Sektor 1 */
		readSectors(mslr, 1, buf);

		GPT gpt = new GPT(buf);
		dump("GPT", gpt);

		String efiMagic = gpt.getEfiMagic();
		if (!"EFI PART".equals(efiMagic)) {
			throw new RawDiskError("GUID Partition Table has wrong Magic '" + efiMagic + "', expected: 'EFI PART'");
		}

		long fs = gpt.getPartitiontableStartLBA(); /* Startsektor */
		int anz = gpt.getNumPartitionentries(); /* Anzahl der Eintraege */
		int len = gpt.getPartitionentrySize(); /* Laenge eines Eintrages */
		DbgLog.d("", "start=" + fs + ", anz=" + anz + ", size=" + len);

		RawDiskError error = null;

		/* Partitiontabelle, Alignment beachten! */
		int bs = mslr.getBlock_size();
		// Rejects a negative count, entries shorter than the 128 bytes the entry getters span, and
		// arrays so large that the rounded-up buffer would not fit in an int.
		if (anz < 0 || len < 128 || (long) anz * len > (long) Integer.MAX_VALUE - bs) {
			throw new RawDiskError("GUID Partition Table has invalid entry count " + anz + " or entry size " + len);
		}
		// Rounds the array up to whole blocks. For example, 128 entries of 128 bytes with 512-byte
		// blocks give ((16384-1)/512)+1 = 32 blocks. A count of 0 still gives one block, because
		// (0-1)/512 truncates to 0.
		byte[] buft = new byte[bs * (((anz * len - 1) / bs) + 1)];
		readSectors(mslr, fs, buft);

		GPTPartitionEntry entry = new GPTPartitionEntry(buft, len);
		Dump.dump("PEntry", entry);

		for (int i = 0; i < anz; i++) {
			try {
				// Zero-GUID slots are skipped silently; non-empty entries of other types are only
				// logged.
				if (!GPT_GUID_EMPTY.equals(entry.getPartitionTypeGUID())) {
					DbgLog.d("", entry.toString());
					if (GPT_GUID_BASIC_DATA.equals(entry.getPartitionTypeGUID())) {
						readBPB(mslr, entry.getStartLBA(), getPartitionName(mslr.getDevNum(), mslr.getLUN(), i));
					}
				}
			} catch (RawDiskError errEntry) {
				if (error==null)  { error = errEntry; }
			}
			// Each step makes a new view len bytes further into buft, sharing the same array.
			entry = entry.nextGPTPartitionEntry();
		}

		if (partitionNames.size() == 0) {
			if (error != null) {
				throw error;
			} else {
				throw new RawDiskError("no valid Partition found");
			}
		}
	}

	/**
	 * Chooses the file-system class from the boot sector at sectorStart, initialises it and
	 * registers it. A zero FAT count means NTFS or exFAT, told apart by the 64-bit total-sector
	 * field at offset 40, which is zero for exFAT; any other count means FAT. The partition is
	 * registered only after init returns normally.
	 */
	private void readBPB(MassStorageLunReader mslr, long sectorStart, String partName) {
		try {
			byte[] buf = new byte[mslr.getBlock_size()];
			readSectors(mslr, sectorStart, buf);

			BPB bpb = new BPB(buf);
			int numFats = bpb.getBPB_NumFATs();
			DbgLog.d("", "### NUMFATS=" + numFats);
			DbgLog.d("", "### TOTSEC=" + bpb.getEBPB_TotSec());
			PartitionFS  fs = null;
			if(numFats == 0) {
				if(bpb.getEBPB_TotSec() == 0) {
					// probably ExFAT
					fs = new ExFATPartitionFS(mslr);
				} else {
					fs = new NTFSPartitionFS(mslr);
				}
			} else {
				fs = new FATPartitionFS(mslr);
			}
			fs.init(sectorStart, partName);
			partitionNames.add(fs.getName());
			// The key is fs.getName(); for exFAT that name comes from the class's own override.
			partitionNameMap.put(fs.getName(), fs); // Name wird in init() gesetzt
		} catch (RawDiskError e) {
			// RawDiskError passes through unchanged. Every other runtime exception is turned into
			// one, so the per-entry catch blocks in readMBR and readGUIDPart handle it.
			throw e;
		} catch (RuntimeException errEntry) {
			String fehlermeldung = "internal error read " + partName + " failed: " + errEntry.getClass() + " - " + errEntry.getMessage();
			DbgLog.e(TAG, fehlermeldung, errEntry);
			throw new RawDiskError(fehlermeldung);
		}
	}

	/*
	 * Der PartitionName wird zusammengesetzt. Form: <DVAALUBBPCC>
	 * dabei ist AA die Devicenummer, BB die Lun im Device und CC die Nummer der Partition
	 * in diesem LUN
	 */
	private String getPartitionName(int devNum, int lun, int pos) {
		// For example, device 0, LUN 0 and partition 1 give "<DV00LU00P01>", 13 characters: the
		// length parsePath cuts from a path.
		return "<DV" + num2(devNum) + "LU" + num2(lun) + "P" + num2(pos) + ">";
	}

	/**
	 * Pads values 0 to 9 to two digits; 100 and above yield three digits and a longer name.
	 */
	private String num2(int wert) {
		if (wert < 10) { return "0" + Integer.toString(wert); }
		return Integer.toString(wert);
	}

	private void readSectors(MassStorageLunReader mslr, long sector, byte[] buf) {
		// Reads as many whole blocks as buf holds.
		readSectors(mslr,sector, buf.length, buf);
	}

	private void readSectors(MassStorageLunReader mslr, long sector, int length, byte[] buf) {
		// The block count is length divided by the LUN block size, rounded down. For example, 4096
		// bytes with 512-byte blocks read 8 blocks, and any remainder is ignored.
		mslr.read(sector, length / mslr.getBlock_size(), buf);
	}

	private void writeSectors(MassStorageLunReader mslr, long sector, int length, byte[] buf) {
		// Same block arithmetic as readSectors, used for writing.
		mslr.write(sector, length / mslr.getBlock_size(), buf);
	}

	void dump(String prefix, Struct s) {
		// Dumps the view's own size bytes, starting at its offset.
		dump(prefix, s.buf, s.offset, s.size);
	}

	void dump(String prefix, Struct s, int len) {
		dump(prefix, s.buf, s.offset, len);
	}

	void dump(String prefix, Struct s, int offset, int lenght) {
		// offset is relative to the view, so s.offset is added to it.
		dump(prefix, s.buf, offset + s.offset, lenght);
	}

	void dump(String prefix, byte[] buf) {
		dump(prefix, buf, 0, buf.length);
	}

	/**
	 * Logs 16 bytes per line as hex, plus a text column in which bytes 0x00 to 0x1F show as '.'.
	 * The row label is the row number, not the byte offset, and it is cast to a byte, so it
	 * repeats after 256 rows. A final partial row is flushed after the loop.
	 */
	void dump(String prefix, byte[] buf, int offset, int lenght) {
		DbgLog.d(TAG, prefix);
		DbgLog.d(TAG, "      0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F");
		StringBuffer zeile1 = new StringBuffer();
		StringBuffer zeile2 = new StringBuffer();
		int pos = 0;
		int cnt = 0;
		int end = offset + lenght;
		for (; offset < end; offset++) {
			zeile1.append(hex(buf[offset])).append(" ");
			if (buf[offset] >= 0 && buf[offset] <= 0x1F) {
				zeile2.append(".");
			} else {
				zeile2.append((char) buf[offset]);
			}
			cnt++;
			if (cnt == 16) {
				DbgLog.d(TAG, hex((byte) pos) + " - " + zeile1.toString() + "   " + zeile2.toString());
				pos++;
				zeile1.setLength(0);
				zeile2.setLength(0);
				cnt = 0;
			}
		}
		if (cnt > 0) {
			DbgLog.d(TAG, hex((byte) pos) + " - " + zeile1.toString() + "   " + zeile2.toString());
		}
	}

	/**
	 * Two lowercase hex digits. Values 0 to 15 get a leading zero, e.g. 0x0A gives "0a". All
	 * others, negatives included, are masked to 0..255, e.g. (byte) 0xE5 gives "e5".
	 */
	public String hex(byte b) {
		if ((b & 0xF0) == 0) {
			return "0" + Integer.toString(b, 16);
		} else {
			return Integer.toString(b & 0xFF, 16);
		}
	}

	private String hexWord(int value) {
		// Low 16 bits as four hex digits. The prefix "000".substring(len-1) supplies 3, 2 or 1
		// zeros, e.g. 0x55 gives "0055".
		String tmp = Integer.toString(value & 0xFFFF, 16);
		if (tmp.length() < 4) {
			return ("000".substring(tmp.length() - 1)) + tmp;
		}
		return tmp;
	}

	public void close() {
		// Closes the reader of every registered partition before the backend; it relies on init
		// having created partitionNames.
		for (String name : partitionNames) {
			partitionNameMap.get(name).close();
		}
		msi.close();
	}

	/**
	 * A window onto a byte array. offset marks where the structure starts, and every index passed
	 * to the accessors is relative to it. Views made from another Struct share its array, so a
	 * write through any view changes the same sector buffer. Multi-byte values are little-endian.
	 * size only bounds dump and derived views; the accessors do not check it.
	 */
	public static class Struct {
		protected byte[] buf;
		protected int offset;
		protected int size;

		public Struct(int size) {
			this(new byte[size]);
		}

		public Struct(byte[] buf) {
			this(buf, 0);
		}

		public Struct(byte[] buf, int offset) {
			// The size defaults to the rest of the array after offset.
			this(buf, offset, buf.length - offset);
		}

		public Struct(byte[] buf, int offset, int size) {
			this.buf = buf;
			this.offset = offset;
			this.size = size;
		}

		/**
		 * Takes the parent's array and offset, but the size becomes the rest of the array, not the
		 * parent's size.
		 */
		public Struct(Struct old) {
			this(old.buf, old.offset);
		}

		public Struct(Struct old, int offset) {
			// offset is relative to the parent view, and the size is what is left of the parent.
			this(old, offset, old.size - offset);
		}

		public Struct(Struct old, int offset, int size) {
			this.buf = old.buf;
			// Offsets stack. For example, a table at 446 in a sector and an entry 16 bytes into it
			// read from array index 462.
			this.offset = old.offset + offset;
			this.size = size;
		}

		public int getSize() {
			return size;
		}

		public byte[] getBuf() {
			return buf;
		}

		public int getOffset() {
			return offset;
		}

		protected byte getByte(int index) {
			// Signed byte, -128 to 127.
			return buf[index + offset];
		}

		protected void setByte(int index, byte b) {
			buf[index + offset] = b;
		}

		protected int getUByte(int index) {
			// Unsigned byte, 0 to 255.
			index += offset;
			return buf[index] & 0xFF;
		}

		protected void setUByte(int index, int value) {
			index += offset;
			buf[index] = (byte) value;
		}

		protected int getInt(int index) {
			index += offset;
			// Signed 32-bit little-endian value. The top byte is shifted without a mask, so its
			// sign carries into the result; bytes 00 00 00 80 give Integer.MIN_VALUE.
			return ((buf[index++] & 0xFF)
			      | ((buf[index++] << 8) & 0xFF00)
			      | ((buf[index++] << 16) & 0xFF0000)
			      | (buf[index] << 24));
		}

		protected void setInt(int index, int value) {
			index += offset;
			buf[index++] = (byte) (value & 0xFF);
			buf[index++] = (byte) ((value >> 8) & 0xFF);
			buf[index++] = (byte) ((value >> 16) & 0xFF);
			buf[index++] = (byte) ((value >> 24) & 0xFF);
		}

		protected long getUInt(int index) {
			index += offset;
			// Unsigned 32-bit little-endian value as a long in 0..4294967295; the same bytes 00 00
			// 00 80 give 2147483648.
			return ((buf[index++] & 0xFF)
			      | ((buf[index++] << 8) & 0xFF00l)
			      | ((buf[index++] << 16) & 0xFF0000l)
			      | ((buf[index] & 0xFFl) << 24));
		}

		protected void setUInt(int index, long value) {
			// Writes the low 32 bits of value, lowest byte first.
			index += offset;
			buf[index++] = (byte) (value & 0xFFl);
			buf[index++] = (byte) ((value >> 8) & 0xFFl);
			buf[index++] = (byte) ((value >> 16) & 0xFFl);
			buf[index++] = (byte) ((value >> 24) & 0xFFl);
		}

		protected int getWord(int index) {
			index += offset;
			// Unsigned 16-bit little-endian value. Bytes 55 AA give 0xAA55, the value the
			// signature checks compare against.
			return ((buf[index] & 0xFF) | ((buf[index + 1] << 8) & 0xFF00));
		}

		protected void setWord(int index, int value) {
			index += offset;
			buf[index] = (byte) (value & 0xFF);
			buf[index + 1] = (byte) ((value >> 8) & 0xFF);
		}

		protected long getLongLong(int index) {
			// Two unsigned 32-bit halves, the second shifted up by 32 bits; a low half of 1 and a
			// high half of 2 give 8589934593.
			return getUInt(index) + (getUInt(index + 4) << 32);
		}

		protected void setLongLong(int index, long value) {
			// Splits value into its low and high 32 bits. The high half comes from an arithmetic
			// shift and is then masked to 32 bits.
			setUInt(index, value & 0xFFFFFFFFL);
			setUInt(index + 4, (value >> 32) & 0xFFFFFFFFL);
		}

		protected String getHexByte(int pos) {
			// Two lowercase hex digits of the unsigned byte at pos.
			int val = getUByte(pos);
			String hex = Integer.toHexString(val);
			if (val < 16) { hex = "0" + hex; }
			return hex;
		}

		protected String getHexWordBE(int pos) {
			// BE here means the byte at pos+1 is printed first, which turns a stored little-endian
			// word into its numeric reading.
			return getHexByte(pos + 1) + getHexByte(pos);
		}

		protected String getHexWordLE(int pos) {
			return getHexByte(pos) + getHexByte(pos + 1);
		}

		protected String getHexDWordBE(int pos) {
			// Reverses the order of both words and the bytes within each, so the four bytes print
			// from pos+3 down to pos.
			return getHexWordBE(pos + 2) + getHexWordBE(pos);
		}

		protected String getHexDWordLE(int pos) {
			return getHexWordLE(pos) + getHexWordLE(pos + 2);
		}

		protected String getGUID(int pos) {
			// GUID text form: the first three groups (4, 2 and 2 bytes) print byte-reversed, and
			// the last 8 bytes print in storage order, split 2-6 by a hyphen.
			return    getHexDWordBE(pos) + "-" +
					getHexWordBE(pos + 4) + "-" +
					getHexWordBE(pos + 6) + "-" +
					getHexWordLE(pos + 8) + "-" +
					getHexWordLE(pos + 10) +
					getHexWordLE(pos + 12) +
					getHexWordLE(pos + 14);

		}

		protected String getUnicodeString(int pos, int len) {
			try {
				// len counts bytes, giving len/2 UTF-16 characters. Every Java platform supports
				// this charset, so the catch only satisfies the checked exception.
				return new String(buf, offset + pos, len, "UTF-16le");
			} catch (UnsupportedEncodingException u) {
				throw new RawDiskError(u);
			}
		}


		/**
		 * speichert einen String als UTF-16le (javas char); bleibender Platz wird mit
		 * FFh
		 * gefuellt
		 */
		protected void setUnicodeString(int pos, int len, String s) {
			try {
				int slen = 0;
				if (s != null) {
					byte[] byteName = s.getBytes("UTF-16le");
					// Copies at most len bytes, so a longer name is cut off; a null string leaves
					// the whole field filled with 0xFF.
					slen = Math.min(byteName.length, len);
					System.arraycopy(byteName, 0, buf, offset + pos, slen);
				}
				if (len > slen) {
					Arrays.fill(buf, offset + pos + slen, offset + pos + len, (byte) 0xFF);
				}
			} catch (UnsupportedEncodingException u) {
				throw new RawDiskError(u);
			}
		}

		protected String getString(int pos, int len) {
			try {
				return new String(buf, offset + pos, len, "UTF-8");
			} catch (UnsupportedEncodingException u) {
				throw new RawDiskError(u);
			}
		}


		/**
		 * speichert einen String in UTF-8; bleibender Platz wird mit \0 gefuellt
		 */
		protected void setString(int pos, int len, String s) {
			try {
				byte[] byteName = s.getBytes("UTF-8");
				// A longer string is cut at len bytes, which can split a multi-byte UTF-8
				// character.
				int slen = Math.min(byteName.length, len);
				System.arraycopy(byteName, 0, buf, offset + pos, slen);
				if (len > slen) {
					Arrays.fill(buf, offset + pos + slen, offset + pos + len, (byte) 0);
				}
			} catch (UnsupportedEncodingException u) {
				throw new RawDiskError(u);
			}
		}


		/**
		 * Byte an Index im Puffer als 2 stellige Hex-Zahl (mit führender Null)
		 */
		protected String getHex2(int offset) {
			return hex2(buf[offset]);
		}


		/**
		 * Byte als 2 stellige Hex-Zahl (mit führender Null)
		 */
		static public String hex2(byte b) {
			return hex2(b & 0xFF);
		}


		/**
		 * unteres Byte eines int als 2 stellige Hex-Zahl (mit führender Null)
		 */
		static public String hex2(int b) {
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				return '0' + hex;
			} else {
				return hex;
			}
		}


		/**
		 * untere 16 Bit eines int als 4 stellige Hex-Zahl (low byte zuerst)
		 */
		static public String hex4LE(int d) {
			// Low byte first, e.g. 0x1234 gives "3412".
			return hex2(d) + hex2(d >> 8);
		}

		/**
		 * untere 32 Bit eines long als 8 stellige Hex-Zahl (low byte zuerst)
		 */
		static public String hex8LE(long l) {
			return hex8LE((int) (l & 0xFFFFFFFF));
		}


		/**
		 * int als 8 stellige Hex-Zahl (low byte zuerst)
		 */
		static public String hex8LE(int w) {
			// For example, 0x12345678 gives "78563412".
			return hex4LE(w) + hex4LE(w >> 16);
		}

		/**
		 * long als 16 stellige Hex-Zahl (low byte zuerst)
		 */
		static public String hex16LE(long q) {
			// The low 32 bits come first, each half itself in low-byte-first order.
			return hex8LE(q) + hex8LE((int) (q >> 32));
		}

		/**
		 * untere 16 Bit eines int als 4 stellige Hex-Zahl (high byte zuerst)
		 */
		static public String hex4(int d) {
			// High byte first, e.g. 0x1234 gives "1234". Bits above 16 are ignored, because hex2
			// masks each byte.
			return hex2(d >> 8) + hex2(d);
		}

		/**
		 * untere 32 Bit eines long als 8 stellige Hex-Zahl (ohne führende 0x)
		 */
		static public String hex8(long l) {
			return hex8((int) (l & 0xFFFFFFFF));
		}


		/**
		 * int als 8 stellige Hex-Zahl (ohne führende 0x)
		 */
		static public String hex8(int w) {
			// High half first, e.g. 0x12345678 gives "12345678".
			return hex4(w >> 16) + hex4(w);
		}

		/**
		 * long als 16 stellige Hex-Zahl (ohne führende 0x)
		 */
		static public String hex16(long q) {
			// The high 32 bits print first, giving the plain 16-digit hex form.
			return hex8((int) (q >> 32)) + hex8(q);
		}
	}

	/**
	 * View of sector 0. The partition table starts at byte 446, and the signature word sits at
	 * 510.
	 */
	public static class MBR extends Struct {
		public MBR(byte[] buf) {
			super(buf);
		}

		public Partitionstabelle getPartitionstabelle() {
			// Four 16-byte entries follow from byte 446 and end just before the signature at 510.
			return new Partitionstabelle(this, 446);
		}

		public int getMBRSignatur() {
			return getWord(510);
		}
	}

	/**
	 * Boot-sector view shared by FAT and NTFS. Offsets up to 31 are common; from 32 on the FAT and
	 * NTFS layouts differ, so callers use whichever getters fit the layout. readBPB also reads the
	 * NTFS total-sector field to recognise exFAT.
	 */
	public static class BPB extends Struct {
		public BPB(byte[] buf) {
			super(buf);
		}

		public Struct getBS_jmpBoot() {
			return new Struct(this, 0, 3);
		}

		public String getBS_OEMName() {
			// The 8 name bytes are decoded with the platform default charset.
			return new String(buf, offset + 3, 8);
		}

		public int getBPB_BytesPerSec() {
			return getWord(11);
		}

		public int getBPB_SecPerClus() {
			return getUByte(13);
		}

		public int getBPB_RsvdSecCnt() {
			return getWord(14);
		}

		public Struct getBPB_always0() {
			return new Struct(this, 16, 3);
		}

		public int getBPB_NumFATs() {
			return getUByte(16);
		}

		public int getBPB_RootEntCnt() {
			return getWord(17);
		}

		public int getBPB_unused() {
			// Reads the same bytes as getBPB_TotSec16.
			return getWord(19);
		}

		public int getBPB_TotSec16() {
			return getWord(19);
		}

		public byte getBPB_mediaDescriptor() {
			return getByte(21);
		}

		public int getBPB_always0_2() {
			// Reads the same bytes as getBPB_FATSz16; NTFS init requires them to be zero.
			return getWord(22);
		}

		public int getBPB_FATSz16() {
			return getWord(22);
		}

		public int getBPB_SecPerTrk() {
			return getWord(24);
		}

		public int getBPB_NumHds() {
			return getWord(26);
		}

		public long getBPB_HiddSec() {
			return getUInt(28);
		}


		/*
		 * ab hier unterschiedliche Belegung:
		 * fuer FAT32: BPB_TotSec32
		 * fuer NTFS: EBPB
		 */

		public long getBPB_unused_2() {
			// Signed read widened to long, unlike getBPB_TotSec32, which reads the same bytes
			// unsigned.
			return getInt(32);
		}

		public long getEBPB_unused() {
			return getInt(36);
		}

		public long getBPB_TotSec32() {
			return getUInt(32);
		}

		public long getEBPB_TotSec() {
			// NTFS 64-bit total-sector count at offset 40. readBPB also treats a zero value here
			// as the sign of exFAT.
			return getLongLong(40);
		}

		public long getEBPB_SMFTCluster() {
			return getLongLong(48);
		}

		public long getEBPB_SMFTMirrorCluster() {
			return getLongLong(56);
		}

		public byte getEBPB_ClusterPerFileRecordSegment() {
			// Signed. A positive value counts clusters per MFT record; a negative value gives the
			// record size as a power of two in bytes, decoded in NTFSPartitionFS.init.
			return getByte(64);
		}

		public byte getEBPB_ClusterPerIndexBuffer() {
			return getByte(68);
		}

		public long getEBPB_VolSerialNr() {
			return getLongLong(72);
		}

		public long getEBPB_Checksum() {
			return getUInt(80);
		}

		public int getEndOfSectorMarker() {
			return getWord(510);
		}
	}

	/**
	 * FAT32 extension read from the same buffer. FATPartitionFS.init reads FATSz32 and TotSec32
	 * from it only when the 16-bit fields are zero, and reads RootClus and FSInfo only for FAT32.
	 */
	public static class BPB32 extends BPB {

		public BPB32(byte[] buf) {
			super(buf);
		}

		public long getBPB_FATSz32() {
			return getUInt(36);
		}

		public int getBPB_ExtFlags() {
			return getWord(40);
		}

		public int getBPB_FSVer() {
			return getWord(42);
		}

		public long getBPB_RootClus() {
			return getUInt(44);
		}

		public int getBPB_FSInfo() {
			return getWord(48);
		}

		public int getBPB_BkBootSec() {
			return getWord(50);
		}

		public Struct getBS_Reserved() {
			return new Struct(this, 52, 12);
		}

		public int getBS_DrvNum() {
			return getUByte(64);
		}

		public int getBS_Reserved1() {
			return getUByte(65);
		}

		public int getBS_BootSig() {
			return getUByte(66);
		}

		public int getBS_VolId() {
			return getInt(67);
		}

		public String getBS_VolLab() {
			// 11-byte label at offset 71, decoded with the platform default charset and not
			// trimmed.
			return new String(buf, offset + 71, 11);
		}

		public String getBS_FilSysType() {
			return new String(buf, offset + 82, 8);
		}
	}

	public static class Partitionstabelle extends Struct {
		public Partitionstabelle(Struct s, int offset) {
			super(s, offset);
		}

		public Partitionseintrag getPartitionseintrag(int idx) {
			// Entry idx starts 16*idx bytes into the table, e.g. entry 2 at sector byte 446+32 =
			// 478.
			return new Partitionseintrag(this, idx * 8 * 2);
		}
	}

	/**
	 * One 16-byte MBR entry: type byte at 4, 32-bit start sector at 8, 32-bit sector count at 12.
	 */
	public static class Partitionseintrag extends Struct {
		public Partitionseintrag(Struct s, int offset) {
			super(s, offset);
		}

		public int getType() {
			return getUByte(4);
		}

		public long getStartsektor() {
			return getUInt(8);
		}

		public long getAnzahlSektoren() {
			return getUInt(12);
		}
	}

	/**
	 * GPT header: 8-byte magic at 0, entry-array LBA at 72, entry count at 80 and entry size at
	 * 84.
	 */
	public static class GPT extends Struct {

		public GPT(byte[] buf) {
			super(buf);
		}


		public String getEfiMagic() {
			return getString(0, 8);
		}

		public long getPartitiontableStartLBA() {
			return getLongLong(72);
		}

		public int getNumPartitionentries() {
			// Read as signed, so readGUIDPart rejects a negative count before sizing its buffer.
			return getInt(80);
		}

		public int getPartitionentrySize() {
			return getInt(84);
		}


		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("GPT[magic='").append(getEfiMagic());
			sb.append("',start=").append(Long.toString(getPartitiontableStartLBA()));
			sb.append(",anz=").append(Integer.toString(getNumPartitionentries()));
			sb.append(",size=").append(Integer.toString(getPartitionentrySize()));
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * One entry of the GPT array. partEntrySize is the header's entry length and sets the step to
	 * the next entry, so entries longer than the fields read here are still walked correctly.
	 */
	public static class GPTPartitionEntry extends Struct {

		private int partEntrySize;

		public GPTPartitionEntry(byte[] buf, int partSize) {
			super(buf);
			partEntrySize = partSize;
		}

		public GPTPartitionEntry(Struct old, int offset, int partSize) {
			super(old, offset);
			partEntrySize = partSize;
		}

		public String getPartitionTypeGUID() {
			return getGUID(0);
		}

		public String getUniquePartitionGUID() {
			return getGUID(16);
		}

		public long getStartLBA() {
			return getLongLong(32);
		}

		public long getLastLBA() {
			return getLongLong(40);
		}

		public long getAttributes() {
			return getLongLong(48);
		}

		public String getPartitionName() {
			// 72 bytes of UTF-16LE, i.e. 36 characters; trailing zero characters are kept in the
			// string.
			return getUnicodeString(56, 72);
		}

		public GPTPartitionEntry nextGPTPartitionEntry() {
			// The new view starts partEntrySize bytes after this one and keeps the same step size.
			return new GPTPartitionEntry(this, partEntrySize, partEntrySize);
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("PART[type=").append(getPartitionTypeGUID());
			sb.append(",id=").append(getUniquePartitionGUID());
			sb.append(",start=").append(Long.toString(getStartLBA()));
			sb.append(",last=").append(Long.toString(getLastLBA()));
			sb.append(",attr=").append(Long.toHexString(getAttributes()));
			sb.append(",name='").append(getPartitionName());
			sb.append("']");
			return sb.toString();
		}
	}
	
	/**
	 * exFAT boot-sector view; ExFATPartitionFS.init reads its geometry from it.
	 */
	public static class ExFATBootSector extends Struct {
		public ExFATBootSector(byte[] buf) {
			super(buf);
		}

		public Struct getjmpBoot() {
			return new Struct(this, 0, 3);
		}

		public String getFileSystemName() {
			// init accepts the sector only if these 8 bytes read "EXFAT   ", with three trailing
			// spaces.
			return new String(buf, offset + 3, 8);
		}
		
		public long getPartitionOffsetInSectors() {
			return getLongLong(64);
		}
		
		public long getVolumeLengthInSectors() {
			return getLongLong(72);
		}
		
		public long getFATOffsetInSectors() {
			return getUInt(80);
		}
		
		public long getFATLengthInSectors() {
			return getUInt(84);
		}

		public long getClusterHeapOffsetInSectors() {
			return getUInt(88);
		}
		
		public long getClusterCount() {
			return getUInt(92);
		}
		
		public long getRootDirCluster() {
			return getUInt(96);
		}

		public int getVolumeSerialNumber() {
			return getInt(100);
		}

		public int getFileSystemRevision() {
			return getWord(104);
		}

		public int getVolumeFlags() {
			return getWord(106);
		}

		public int getBytesPerSectorShift() {
			return getUByte(108);
		}

		public int getSectorsPerClusterShift() {
			return getUByte(109);
		}

		public int getNumberOfFATs() {
			return getUByte(110);
		}

		public int getDriveSelect() {
			return getUByte(111);
		}
		
		public byte getPercentInUse() {
			return getByte(112);
		}
		
		public int getBootSignature() {
			return getWord(510);
		}
		
		public boolean isSecondFATActive() {
			// Bit 0 of VolumeFlags.
			return (getVolumeFlags() & 0x0001) != 0;
		}

		public int getBytesPerSector() {
			// Sizes are stored as powers of two: a shift of 9 gives 512 bytes per sector, and a
			// cluster shift of 3 gives 8 sectors.
			return 1 << getBytesPerSectorShift();
		}
		public int getSectorsPerCluster() {
			return 1 << getSectorsPerClusterShift();
		}

	}

	/**
	 * struct DirectoryEntry {
	 * byte[11] DIR_Name; // 00 8.3 Name
	 * byte DIR_Attr; // 0B Attribute
	 * byte DIR_NTRes; // 0C Reserved
	 * byte DIR_CrtTimeTenth; // 0D millisecond stamp 00..c7
	 * word DIR_CrtTime; // 0E hhhhhmmmmmmsssss, s*2
	 * word DIR_CrtDate; // 10 yyyyyyymmmmddddd, yy=y-80
	 * word DIR_LastAccDate; // 12 yyyyyyymmmmddddd, yy=y-80
	 * word DIR_FstClusHI; // 14 High word, first cluster number
	 * word DIR_WrtTime; // 16 hhhhhmmmmmmsssss, s*2
	 * word DIR_WrtDate; // 18 yyyyyyymmmmddddd, yy=y-80
	 * word DIR_FstClusLO; // 1A Low word, first cluster number
	 * dword DIR_FileSize; // 1C Size in bytes
	 * }
	 */
	public static class DirectoryEntry extends Struct {
		/**
		 * Fixed 32-byte view at offset in a directory buffer; changes go straight into that
		 * buffer.
		 */
		public DirectoryEntry(byte[] buf, int offset) {
			super(buf, offset, 32);
		}

		public boolean isFree() {
			// A first name byte of 0xE5 marks a deleted entry and 0 an unused one. Both count as
			// free, and 0 also marks the end of the directory, as isEndMarker reports.
			return buf[offset] == (byte) 0xE5 || buf[offset] == 0;
		}

		public void setFree() {
			// Only the first byte changes; the rest of the entry stays in the buffer.
			buf[offset] = (byte) 0xE5;
		}

		public boolean isEndMarker() {
			return buf[offset] == 0;
		}

		public boolean isDirectory() {
			return (getDIR_Attr() & 0x10) == 0x10;
		}

		public boolean isVolumeID() {
			return (getDIR_Attr() & 0x08) == 0x08;
		}

		public boolean isLongName() {
			// All four low attribute bits set (0x0F) marks a long-name entry. isVolumeID tests
			// only bit 0x08, so a long-name entry also passes isVolumeID.
			return (getDIR_Attr() & 0x0F) == 0x0F;
		}

		public long getFstClus() {
			// The high word is shifted up by 16, so HI 1 and LO 2 give cluster 65538.
			return (((long) getDIR_FstClusHI()) << 16) | getDIR_FstClusLO();
		}

		public String getDIR_Name() {
			// Builds the display form of the 11-byte 8.3 name. Files get "NAME.EXT", with a
			// trailing dot removed when the extension is blank, so "README     " becomes "README".
			// Directories and volume labels get a dot only if the trimmed base is shorter than 8
			// characters and an extension exists, so the 11-character label "DATA_DRIVE1" reads
			// back unbroken. Flag 0x08 in the reserved byte lowercases the result.
			String dir_name;
			if (isDirectory() || isVolumeID()) {
				String name = new String(buf, offset, 8).trim();
				String ext = new String(buf, offset + 8, 3).trim();
				if (name.length() < 8 && !ext.isEmpty()) {
					dir_name = name + "." + ext;
				} else {
					dir_name = name + ext;
				}
			} else {
				dir_name = new String(buf, offset, 8).trim() + "." + new String(buf, offset + 8, 3).trim();
				if (dir_name.endsWith(".")) dir_name = dir_name.substring(0, dir_name.length() - 1);
			}
			if ((getDIR_NTRes() & 0x08) == 0x08) {
				/*
				 * Kennzeichen, dass der Name in Kleinbuchstaben angezeigt werden soll
				 */

				dir_name = dir_name.toLowerCase();
			}
			return dir_name;
		}

		public int getDIR_Attr() {
			return getUByte(11);
		}

		public byte getDIR_NTRes() {
			return getByte(12);
		}

		public int getDIR_CrtTimeTenth() {
			return getUByte(13);
		}

		public int getDIR_CrtTime() {
			return getWord(14);
		}

		public int getDIR_CrtDate() {
			return getWord(16);
		}

		public int getDIR_LastAccDate() {
			return getWord(18);
		}

		public int getDIR_FstClusHI() {
			return getWord(20);
		}

		public int getDIR_WrtTime() {
			return getWord(22);
		}

		public int getDIR_WrtDate() {
			return getWord(24);
		}

		public int getDIR_FstClusLO() {
			return getWord(26);
		}

		public long getDIR_FileSize() {
			return getUInt(28);
		}

		public void setDIR_Attr(int attr) {
			setUByte(11, attr);
		}

		public void setDIR_Name(String name) {
			setString(0, 11, name);
		}

		public void setDIR_NTRes(int ntres) {
			setUByte(12, ntres);
		}

		public void setDIR_CrtTimeTenth(int crtTimeTenth) {
			setUByte(13, crtTimeTenth);
		}

		public void setDIR_CrtTime(int crtTime) {
			setWord(14, crtTime);
		}

		public void setDIR_CrtDate(int crtDate) {
			setWord(16, crtDate);
		}

		public void setDIR_LastAccDate(int lastAccDate) {
			setWord(18, lastAccDate);
		}

		public void setFstClus(long fstClus) {
			// Splits the cluster into LO and HI words; bits above 32 are dropped.
			setDIR_FstClusLO((int) (fstClus & 0xFFFF));
			setDIR_FstClusHI((int) ((fstClus >> 16) & 0xFFFF));
		}

		public Date getWrtDateTime()
		{
			// Unpacks the FAT date (years since 1980 in bits 9-15, month in 4 bits, day in 5 bits)
			// and time (hours in 5 bits, minutes in 6, halved seconds in 5). The deprecated Date
			// constructor counts years from 1900 and months from 0 in the local time zone, hence
			// 80 + year and month - 1. A time word of 29661 decodes to 14:30:58.
			int dirWrtDate = getDIR_WrtDate();
			int dirWrtTime = getDIR_WrtTime();
			return new Date(80+(dirWrtDate>>9),(dirWrtDate>>5&0xF) -1, dirWrtDate&0x1F,dirWrtTime>>11, (dirWrtTime>>5&0x3F), (dirWrtTime&0x1F)*2);
		}

		public void setWrtDateTime(Date time)
		{
			// Reverse of getWrtDateTime in local time: years from 1900 become years from 1980, and
			// months become 1-based.
			@SuppressWarnings("deprecation")
			int year = time.getYear()-80;
			@SuppressWarnings("deprecation")
			int month = time.getMonth()+1;
			@SuppressWarnings("deprecation")
			int day = time.getDate();
			@SuppressWarnings("deprecation")
			int hours = time.getHours();
			@SuppressWarnings("deprecation")
			int minutes = time.getMinutes();
			@SuppressWarnings("deprecation")
			int seconds = time.getSeconds();
			setWrtDate(year, month, day);
			setWrtTime(hours, minutes, seconds);
		}

		public void setWrtTime(int hours,int minutes, int seconds)
		{
			// For example, 14:30:58 packs to 14<<11 | 30<<5 | 29 = 29661, so an odd second loses
			// one. The fields are combined without masking, so callers must pass in-range values.
			this.setDIR_WrtTime(hours<<11|minutes<<5|seconds>>1);
		}

		public void setWrtDate(int year,int month, int day)
		{
			// year counts from 1980. As in setWrtTime, the fields are combined without masking.
			this.setDIR_WrtDate(year<<9|month<<5|day);
		}


		public void setDIR_FstClusHI(int fstClusHI) {
			setWord(20, fstClusHI);
		}

		public void setDIR_WrtTime(int wrtTime) {
			setWord( 22, wrtTime);
		}

		public void setDIR_WrtDate(int wrtDate) {
			setWord(24, wrtDate);
		}

		public void setDIR_FstClusLO(int fstClusLO) {
			setWord( 26, fstClusLO);
		}

		public void setDIR_FileSize(long fileSize) {
			setUInt(28, fileSize);
		}

		public LongDirectoryEntry getLongDirectoryEntry() {
			// Reinterprets the same 32 bytes as a long-name entry.
			return new LongDirectoryEntry(this);
		}

	}

	/**
	 * Long-name view of a 32-byte directory slot. Each slot stores 13 UTF-16 characters, split
	 * over fields of 5, 6 and 2 characters at offsets 1, 14 and 28.
	 */
	public static class LongDirectoryEntry extends Struct {
		public LongDirectoryEntry(Struct old) {
			// The size becomes the rest of the array, not 32, because Struct(Struct) takes its
			// size from the array length.
			super(old);
		}

		public LongDirectoryEntry(byte[] buf, int offset) {
			super(buf, offset, 32);
		}

		public boolean isFree() {
			return buf[offset] == (byte) 0xE5 || buf[offset] == 0;
		}

		public boolean isEndMarker() {
			return buf[offset] == 0;
		}

		public boolean isLongName() {
			return (getLDIR_Attr() & 0x0F) == 0x0F;
		}

		public boolean isFirstLongName() {
			// Bit 0x40 in the order byte marks the entry that begins a long-name sequence as
			// stored in the directory.
			return isLongName() && (getLDIR_Ord() & 0x40) == 0x40;
		}

		public int getLDIR_Ord() {
			return getUByte(0x00);
		}


		public String getLDIR_Name1() {
			return getUnicodeString(1, 10);
		}

		public int getLDIR_Attr() {
			return getUByte(11);
		}

		public int getLDIR_Type() {
			return getUByte(12);
		}

		public int getLDIR_Chksum() {
			return getUByte(13);
		}

		public String getLDIR_Name2() {
			return getUnicodeString(14, 12);
		}


		public int getLDIR_FstClusLO() {
			return getWord(26);
		}


		public String getLDIR_Name3() {
			return getUnicodeString(28, 4);
		}

		public void setLDIR_Ord(int ldir_ord) {
			setUByte(0x00, ldir_ord);
		}

		public void setLDIR_Attr(int ldir_attr) {
			setUByte( 11, ldir_attr);
		}

		public void setLDIR_Type(int ldir_type) {
			setUByte( 12, ldir_type);
		}

		public void setLDIR_Chksum(int ldir_chksum) {
			setUByte( 13, ldir_chksum);
		}

		public void setLDIR_FstClusLO(int ldir_fstClusLO) {
			setWord( 26, ldir_fstClusLO);
		}

		public void setLDIR_Name1(String ldir_name1) {
			// The setters pad unused bytes of each field with 0xFF; a null part leaves the whole
			// field 0xFF.
			setUnicodeString( 1, 10, ldir_name1);
		}

		public void setLDIR_Name2(String ldir_name2) {
			setUnicodeString( 14, 12, ldir_name2);
		}

		public void setLDIR_Name3(String ldir_name3) {
			setUnicodeString( 28, 4, ldir_name3);
		}

	}

	/**
	 * Result of parsePath: partitionFS is null when the path names no known partition, and
	 * localPath is the path inside the partition.
	 */
	static public class ParsedPath {
		public PartitionFS partitionFS;
		public String localPath;

		public ParsedPath(PartitionFS partitionFS, String localPath) {
			this.partitionFS = partitionFS;
			this.localPath = localPath;
		}
	}

	/**
	 * /<DVccLUllPpp>/path
	 * cc ist die Nummer des Devices
	 * ll ist die Lun des Devices
	 * pp ist die Nummer der Partition/FS
	 */
	public ParsedPath parsePath(String vfsRelativePath) {
		// With exactly one partition, the whole path belongs to it. Otherwise the path must hold
		// "/" and the 13-character name at indices 1 to 13, and any text after it up to the next
		// "/" is skipped. For example, "/<DV00LU00P02> DATA/docs/a.txt" yields "<DV00LU00P02>" and
		// "/docs/a.txt", while "/<DV00LU00P02> DATA" yields "/".
		PartitionFS fs = null;
		String path;
		if (partitionNameMap.size() == 1) {
			/* If only one partition named */
			fs = partitionNameMap.values().iterator().next();
			path = vfsRelativePath;
		} else {
			// A path under 14 characters cannot hold a name, so fs stays null and the path is
			// passed back unchanged.
			if (vfsRelativePath.length() >= 14) {
				final String partitionPrefix = vfsRelativePath.substring(1, 14);
				int slashPos = vfsRelativePath.indexOf('/', 14);
				if (slashPos == -1) {
					/* Root Dir */
					path = "/";
				} else {
					/* Verzeichnis auf der Partition */
					path = vfsRelativePath.substring(slashPos);
				}
				// An unknown prefix also leaves fs null.
				fs = partitionNameMap.get(partitionPrefix);
			} else {
				path = vfsRelativePath;
			}
		}

		return new ParsedPath(fs, path);
	}

	/**
	 * Returns the registered names in discovery order, each followed by a space and its volume
	 * label when one is known. Slashes in the label become '_' because parsePath looks for the
	 * next '/' after the name to find where the local path begins.
	 */
	public List<String> getPartitionNames() {
		List<String> dirNames = new ArrayList<String>(partitionNames.size());

		for (String name : partitionNames) {
			String volumeName = partitionNameMap.get(name).getVolumeName();
			if (volumeName != null) {
				dirNames.add(name + " " + volumeName.replace('/', '_'));
			} else {
				dirNames.add(name);
			}
		}
		return dirNames;
	}

	/* Eject USB Drive */
	public void eject() {
		// Delegates to the storage interface; the partition readers are not closed here.
		msi.eject();
	}


	/**
	 * Returns nullValue for null, e.g. the "<unnamed>" shown by getVolumeInfo.
	 */
	public String NVL(String s, String nullValue) {
		return (s == null) ? nullValue : s;
	}


	/**
	 * Base of the three file-system kinds; as an inner class it uses DiskDriver's readSectors,
	 * dump, hexWord, NVL and readableSize. init must set the name, because readBPB registers the
	 * object under getName() afterwards. The NTFS and FAT init methods fill BytesPerSec,
	 * SecPerClus, RsvdSecCnt and TotSec. exFAT declares its own fields with some of these names,
	 * so the base fields stay 0 there.
	 */
	public abstract class PartitionFS {
		protected MassStorageLunReader mslr;
		protected long BytesPerSec;
		protected long SecPerClus;
		protected long RsvdSecCnt;
		protected long TotSec;
		private String name;
		private String volumeName;

		public PartitionFS(MassStorageLunReader mslr) {
			this.mslr = mslr;
		}

		public abstract String getVolumeInfo();

		public abstract void init(long startSector, String partName);

		public int getClusterSize() {
			// For example, 512 bytes times 8 sectors gives 4096.
			return (int) (BytesPerSec * SecPerClus);
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setVolumeName(String volumeName) {
			this.volumeName = volumeName;
		}

		public String getVolumeName() {
			return volumeName;
		}

		public void close() {
			// Closes the LUN reader, which all partitions found on the same LUN share.
			mslr.close();
		}
	}

	/**
	 * Read-only NTFS partition. init validates the boot sector and hands the MFT location to
	 * NTFSManager, which answers the directory, data-run and allocation queries. The root-area
	 * methods throw and writeCluster refuses writes.
	 */
	public class NTFSPartitionFS extends PartitionFS {
		private long FirstSector;
		private long MFTLcn;
		private int BytesPerMFTRecord;
		private long MFTMirrorLcn;
		private NTFSManager ntfsMgr;
		private NTFSDirectoryCache ntfsDirCache;
		private FSTYPE fsType;

		public NTFSPartitionFS(MassStorageLunReader mslr) {
			super(mslr);
		}

		/**
		 * Each check throws RawDiskError, so a boot sector that only resembles NTFS is rejected
		 * before NTFSManager reads the MFT.
		 */
		public void init(long sectorStart, String partName) {

			setName(partName);

			byte[] buf = new byte[mslr.getBlock_size()];
			readSectors(mslr, sectorStart, buf);

			BPB bpb = new BPB(buf);
			dump("BPB", bpb);

			/* das Kennzeichen im BPB prüfen */
			if (bpb.getEndOfSectorMarker() != 0xAA55) {
				throw new RawDiskError("BPB has wrong magic number '" +
						              hexWord(bpb.getEndOfSectorMarker()) + "'");
			}

			BytesPerSec = bpb.getBPB_BytesPerSec(); /* (in Bytes) 512 1024 2048 4096 */
			DbgLog.d(TAG, "BytesPerSec=" + BytesPerSec);

			if (BytesPerSec != 512 && BytesPerSec != 1024 && BytesPerSec != 2048 && BytesPerSec != 4096) {
				throw new RawDiskError("Invalid Format, bytes-per-sector has invalid value '" + BytesPerSec + "'");
			}

			SecPerClus = bpb.getBPB_SecPerClus(); /* 1 2 4 8 16 32 64 128 */
			DbgLog.d(TAG, "SecPerClus=" + SecPerClus);

			if (SecPerClus != 1 && SecPerClus != 2 && SecPerClus != 4 && SecPerClus != 8 && SecPerClus != 16 && SecPerClus != 32 && SecPerClus != 64 && SecPerClus != 128) {
				throw new RawDiskError("Invalid Format, sectors-per-cluster has invalid value '" + SecPerClus + "'");
			}

			RsvdSecCnt = bpb.getBPB_RsvdSecCnt(); /* Anzahl der reservierten Sektoren */
			DbgLog.d(TAG, "RsvdSecCnt=" + RsvdSecCnt);

			if (RsvdSecCnt != 0) {
				/* RsvdSecCnt muss 0 sein, ist aber ein anderer Wert */
				throw new RawDiskError("Not NTFS formatted: Reserved Sectors is " + RsvdSecCnt + ", but must be 0.");
			}

			/* 14 ist in NTFS nicht genutzter Platz eines FAT-Dateisystems, nicht genutzt */
			checkZero(bpb, 14, 7);
			/* 22 ist in NTFS nicht genutzter Platz eines FAT-Dateisystems, muss 0 sein */
			checkZero(bpb, 22, 2);
			/* 32 ist in NTFS nicht genutzter Platz eines FAT-Dateisystems, nicht genutzt */
			checkZero(bpb, 32, 4);

			TotSec = bpb.getEBPB_TotSec(); /* Anzahl der Sektoren im Volume */
			DbgLog.d(TAG, "TotCnt=" + TotSec);

			int mediaDescriptor = bpb.getBPB_mediaDescriptor();
			DbgLog.d(TAG, "MediaDescriptor = 0x" + Integer.toHexString(mediaDescriptor & 0xFF));

			long volumeSerial = bpb.getEBPB_VolSerialNr();
			DbgLog.d(TAG, "Volume Serial Number= 0x" + Long.toHexString(volumeSerial));

			MFTLcn = bpb.getEBPB_SMFTCluster();
			DbgLog.d(TAG, "MFTLogicalClusterNumber=" + MFTLcn);

			byte bpmfrs = bpb.getEBPB_ClusterPerFileRecordSegment();
			// A positive byte counts clusters per record, e.g. 1 with 4096-byte clusters gives
			// 4096. The product is replaced when the byte is negative.
			BytesPerMFTRecord = bpmfrs * getClusterSize(); /* positive: clusters per record */
			if (bpmfrs < 0) {
				BytesPerMFTRecord = 1;
				// A negative byte -n means 2^n bytes: -10 doubles 1 ten times to 1024, and the
				// shift comparison below confirms that result.
				for (int i = 1; i <= (-bpmfrs); i++) {
					BytesPerMFTRecord = BytesPerMFTRecord * 2;
				}
				if ((1 << (-bpb.getEBPB_ClusterPerFileRecordSegment())) != BytesPerMFTRecord) {
					throw new RuntimeException("CHECKFAILED for " + ((int) bpb.getEBPB_ClusterPerFileRecordSegment()));
				}
			}
			DbgLog.d("", "ClusterPerFileRecordSegment=" + bpb.getEBPB_ClusterPerFileRecordSegment());
			DbgLog.d("", "BytesPerMFTRecord=" + BytesPerMFTRecord);
			MFTMirrorLcn = bpb.getEBPB_SMFTMirrorCluster();
			DbgLog.d(TAG, "MFTMirrorLogicalClusterNumber=" + MFTMirrorLcn);

			fsType = FSTYPE.NTFS;
			DbgLog.d(TAG, "fsType=" + fsType);

			// A zero or negative total is rejected, including a 64-bit value with the top bit set.
			if (TotSec <= 0) {
				throw new RawDiskError("Invalid NTFS Format");
			}

			// readCluster and readClusters add this first sector to each cluster offset.
			FirstSector = sectorStart;
			try {
				// Any failure while NTFSManager reads the MFT is rethrown as a RawDiskError naming
				// the partition, so readBPB passes it on unchanged.
				ntfsMgr = new NTFSManager(this, MFTLcn, BytesPerMFTRecord);
			} catch (RuntimeException r) {
				throw new RawDiskError("Read partition " + partName + " Probably not NTFS formatted: " + r.getMessage(), r);
			}

			ntfsDirCache = new NTFSDirectoryCache();
		}

		/**
		 * Requires bytes idx to idx+ln-1 to be zero; for example, (14, 7) covers offsets 14 to 20.
		 */
		private void checkZero(Struct struct, int idx, int ln) {
			for (int i = idx; i < idx + ln; i++) {
				if (struct.getUByte(i) != 0) {
					throw new RawDiskError("invalid NTFS format: BPB index " + i + " is " + struct.getUByte(i) + ", expected 0.");
				}
			}
		}

		public NTFSMasterFileTable.DirectoryInfo readDir(long mftEntryNo) {
			return ntfsMgr.readDir(mftEntryNo);
		}

		public byte[] getRootDirBlocks() {
			// NTFS has no fixed root area here, so both root-block methods throw.
			throw new RawDiskError("wrong format " + fsType);
		}

		public void writeRootDirBlocks(byte[] blocks) {
			throw new RawDiskError("wrong format " + fsType);
		}

		public void readCluster(long cluster, byte[] buf) {
			// For example, with FirstSector 2048 and 8 sectors per cluster, cluster 4 starts at
			// sector 2080.
			long sector = FirstSector + cluster * SecPerClus;
			readSectors(mslr, sector, (int) (SecPerClus * BytesPerSec), buf);
		}

		public void readClusters(long cluster, byte[] buf, int count) {
			long sector = FirstSector + cluster * SecPerClus;
			// count clusters are read in one request; count*SecPerClus*BytesPerSec must fit in an
			// int.
			readSectors(mslr, sector, (int) (count * SecPerClus * BytesPerSec), buf);
		}

		public void writeCluster(long cluster, byte[] buf)
		      throws IOException {
			throw new IOException("write to NTFS drive is not supported.");
		}

		public long readFATEntry(long cluster) {
			return ntfsMgr.readFATEntry(cluster);
		}

		@Override
		public int getClusterSize() {
			return (int) (BytesPerSec * SecPerClus);
		}

		public boolean isNTFS() {
			return fsType == FSTYPE.NTFS;
		}

		public long findNextFreeCluster(long nextToCluster) {
			return ntfsMgr.findNextFreeCluster(nextToCluster);
		}

		public long findNextFreeCluster() {
			return ntfsMgr.findNextFreeCluster();
		}

		public void writeNTFSEntry(long i, long value) {
			ntfsMgr.writeFATEntry(i, value);
		}

		public void commitNTFSChanges() {
			ntfsMgr.commitFATChanges();
		}

		public void rollbackNTFSChanges() {
			ntfsMgr.rollbackFATChanges();
		}

		public long[] getClusterChain(long firstCluster) {
			return ntfsMgr.getClusterChain(firstCluster);
		}

		public NTFSMasterFileTable.DataRun getDataRun(long firstCluster) {
			return ntfsMgr.getDataRun(firstCluster);
		}

		public byte[] getResidentDataBytes(long mftRecordNo) {
			return ntfsMgr.getResidentDataBytes(mftRecordNo);
		}

		public NTFSDirectory getCachedDir(String absolutePath) {
			return ntfsDirCache.getDir(absolutePath);
		}

		public void addDirToCache(NTFSDirectory dir) {
			ntfsDirCache.addDir(dir);
		}

		public NTFSDirectory getRootDir() {
			return new NTFSDirectory(this, "/", 5); // MFT-Eintrag 5 ist das Root-Verzeichnis
		}

		public long getVolumeSize() {
			// Total sectors times sector size.
			return TotSec * BytesPerSec;
		}

		@Override
		public String getVolumeInfo() {
			return ("[NTFS] (READONLY) '" + NVL(getVolumeName(), "<unnamed>") + "', size: " + readableSize(getVolumeSize()));
		}
	}


	/**
	 * exFAT partition with read and write access. init turns the boot sector into absolute sector
	 * positions, ExFATManager handles the FAT and cluster allocation, and cluster I/O maps cluster
	 * numbers through Cluster0Sector. The private BytesPerSec, SecPerClus, name and volumeName
	 * hide the base fields, so getClusterSize, getName and the volume-name methods are overridden
	 * to use them.
	 */
	public class ExFATPartitionFS extends PartitionFS {

		private long PartitionOffsetInSectors;
		private long ClusterHeapOffsetInSectors;
		private long FatOffsetInSectors;
		private long FatLengthInSectors;
		private long VolumeLengthInSectors;
		private long BytesPerSec;
		private int BytesPerSecShift;
		private long SecPerClus;
		private long ClusterCount;
		private long RootDirectoryCluster;
		private long Cluster0Sector;
		private FSTYPE fsType;
		private ExFATDirectoryCache exfatDirCache;
		private ExFATManager exfatMgr;
		private String name;
		private String volumeName;
		private byte[] emptyCluster;


		public ExFATPartitionFS(MassStorageLunReader mslr) {
			super(mslr);
		}


		/**
		 * Checks the signature, file-system name and revision before deriving the geometry. Every
		 * later sector number is made absolute by adding startSector.
		 */
		@Override
		public void init(long startSector, String partName) {

			this.name = partName;
			byte[] buf = new byte[mslr.getBlock_size()];
			readSectors(mslr, startSector, buf);

			ExFATBootSector bootSector = new ExFATBootSector(buf);
			dump("Boot-Sector", bootSector);

			/* das Kennzeichen im Boot-Sektor prüfen */
			if (bootSector.getBootSignature() != 0xAA55) {
				throw new RawDiskError("Boot-Sector has wrong magic number '" + hexWord(bootSector.getBootSignature()) + "'");
			}

			String fsName = bootSector.getFileSystemName();
			if (!"EXFAT   ".equals(fsName)) {
				throw new RawDiskError("Boot-Sector has wrong FileSystemName '" + fsName + "'");
			}
			int fsRevision = bootSector.getFileSystemRevision();
			// Only revision 0x0100 is accepted; any other value is reported as four hex digits.
			if (fsRevision != 0x0100) {
				throw new RawDiskError("Boot-Sector has wrong FileSystemRevision '" + hexWord(fsRevision) + "'");
			}

			/* the boot sector's partition offset may be 0: the partition starts where its boot sector was read */
			PartitionOffsetInSectors = startSector;
			DbgLog.d(TAG, "PartitionOffsetInSectors=" + PartitionOffsetInSectors);

			VolumeLengthInSectors = bootSector.getVolumeLengthInSectors();
			DbgLog.d(TAG, "VolumeLengthInSectors=" + VolumeLengthInSectors);

			FatOffsetInSectors = bootSector.getFATOffsetInSectors();
			DbgLog.d(TAG, "FatOffsetInSectors=" + FatOffsetInSectors);

			FatLengthInSectors = bootSector.getFATLengthInSectors();
			DbgLog.d(TAG, "FatLengthInSectors=" + FatLengthInSectors);

			ClusterHeapOffsetInSectors = bootSector.getClusterHeapOffsetInSectors();
			DbgLog.d(TAG, "ClusterHeapOffsetInSectors=" + ClusterHeapOffsetInSectors);

			ClusterCount = bootSector.getClusterCount();
			DbgLog.d(TAG, "ClusterCount=" + ClusterCount);

			RootDirectoryCluster = bootSector.getRootDirCluster();
			DbgLog.d(TAG, "RootDirectoryCluster=" + RootDirectoryCluster);

			BytesPerSecShift = bootSector.getBytesPerSectorShift(); /* (in Bytes) 512 1024 2048 */
			BytesPerSec = bootSector.getBytesPerSector();
			DbgLog.d(TAG, "BytesPerSec=" + BytesPerSec);

			SecPerClus = bootSector.getSectorsPerCluster(); /* 1 2 4 8 16 32 64 128 */
			DbgLog.d(TAG, "SecPerClus=" + SecPerClus);

			/* Standardwert, falls kein FAT-Offset eingetragen ist */
			if (FatOffsetInSectors == 0) FatOffsetInSectors = 0x18;

			int driveSelect = bootSector.getDriveSelect();
			DbgLog.d(TAG, "DriveSelect = 0x" + Integer.toHexString(driveSelect));

			int volumeSerial = bootSector.getVolumeSerialNumber();
			DbgLog.d(TAG, "Volume Serial Number= 0x" + Integer.toHexString(volumeSerial));

			/* die Cluster-Nummerierung im Cluster-Heap beginnt bei 2 */
			Cluster0Sector = ClusterHeapOffsetInSectors - (SecPerClus * 2) + PartitionOffsetInSectors;
			// For example, a heap offset of 2048, 8 sectors per cluster and a partition at 32768
			// give Cluster0Sector 34800, so cluster 2 maps to 34816, the first heap sector.
			DbgLog.d(TAG, "Cluster0Sector = " + Cluster0Sector);

			fsType = FSTYPE.EXFAT;
			DbgLog.d(TAG, "fsType=" + fsType);

			try {
				// Any failure during ExFATManager setup becomes a USBError that carries the cause.
				exfatMgr = new ExFATManager(this);
				exfatMgr.init();
			} catch (RuntimeException r) {
				throw new UsbMassStorageReader.USBError("Probably not ExFAT formatted: " + r.getMessage(), r);
			}
			exfatDirCache = new ExFATDirectoryCache(5);
		}

		@Override
		public String getName() {
			return name;
		}

		public void readCluster(long cluster, byte[] buf) {
			// Valid heap clusters run from 2 to ClusterCount+1, e.g. 2 to 1001 for 1000 clusters.
			if (cluster < 2 || cluster > ClusterCount + 1) {
				throw new RawDiskError("invalid cluster number " + cluster);
			}
			long sector = Cluster0Sector + (cluster * SecPerClus);
			readSectors(mslr, sector, (int) (SecPerClus * BytesPerSec), buf);
		}

		public void readClusters(long cluster, byte[] buf, long count) {
			// The last cluster read, cluster+count-1, must also lie in that range.
			if (cluster < 2 || (cluster + count - 1) > (ClusterCount + 1)) {
				throw new RawDiskError("invalid cluster number " + cluster);
			}
			long sector = Cluster0Sector + (cluster * SecPerClus);
			readSectors(mslr, sector, (int) (count * SecPerClus * BytesPerSec), buf);
		}

		public void writeCluster(long cluster, byte[] buf) {
			// Uses the same mapping as readCluster and writes one cluster's bytes.
			long sector = Cluster0Sector + (cluster * SecPerClus);
			writeSectors(mslr, sector, (int) (SecPerClus * BytesPerSec), buf);
		}

		public long readFATEntry(long cluster) {
			return exfatMgr.readFATEntry(cluster);
		}

		@Override
		public int getClusterSize() {
			return (int) (BytesPerSec * SecPerClus);
		}

		public boolean isExFAT() {
			return fsType == FSTYPE.EXFAT;
		}

		public ExFATDirectory getCachedDir(String absolutePath) {
			return exfatDirCache.getDir(absolutePath);
		}

		public void addDirToCache(ExFATDirectory dir) {
			exfatDirCache.addDir(dir);
		}

		public ExFATDirectory getRootDir() {
			/* Dummy Entry */
			ExFATDirectory.DirEntry de = new ExFATDirectory.DirEntry(RootDirectoryCluster, true, "/", -1, true, 0, new Date(), -1);
			return new ExFATDirectory(this, "/", de);
		}

		public long getRootDirectoryCluster() {
			return RootDirectoryCluster;
		}

		@Override
		public void setVolumeName(String volumeName) {
			this.volumeName = volumeName;
		}

		@Override
		public String getVolumeName() {
			return volumeName;
		}

		public long getFatOffsetInSectors() {
			return FatOffsetInSectors;
		}

		public long getFirstFatSector() {
			return FatOffsetInSectors + PartitionOffsetInSectors;
		}

		public long getClusterCount() {
			return ClusterCount;
		}

		public long getCluster0Sector() {
			return Cluster0Sector;
		}

		public long getBytesPerSec() {
			return BytesPerSec;
		}

		public int getBytesPerSecShift() {
			return BytesPerSecShift;
		}

		public long getSecPerClus() {
			return SecPerClus;
		}

		public void readSector(long sector, byte[] buf) {
			// Sector numbers here are absolute on the LUN, not relative to the partition.
			readSectors(mslr, sector, (int) BytesPerSec, buf);
		}

		public void writeSector(long sector, byte[] buf) {
			writeSectors(mslr, sector, (int) BytesPerSec, buf);
		}

		public int[] getClusterChain(long startCLuster, boolean useFatChain, long size) {
			// Number of clusters covering size bytes, at least 1. For example, 10000 bytes with 8
			// sectors of 512 bytes give ((9999/8)/512)+1 = 3.
			int clusterCount = (int) (size == 0 ? 1 : (((size - 1) / SecPerClus) / BytesPerSec) + 1);
			int[] clusterChain = new int[clusterCount];
			ExFATFileAllocationTable.ClusterChain cc;
			// useFatChain selects between the two ClusterChain kinds; only clusterCount values are
			// taken from either.
			if (useFatChain) {
				cc = new ExFATFileAllocationTable.FATClusterChain(this, startCLuster);
			} else {
				cc = new ExFATFileAllocationTable.ContinousClusterChain(startCLuster, clusterCount);
			}
			clusterChain[0] = uint2int(cc.getFirstCluster());
			for (int i = 1; i < clusterCount; i++) {
				clusterChain[i] = uint2int(cc.getNextCluster());
			}
			return clusterChain;
		}


		private int uint2int(long u) {
			// Keeps the low 32 bits, so cluster numbers from 2^31 up come out negative.
			return (int) u;
		}


		public void commitFATChanges() {
			exfatMgr.commitFATChanges();
		}

		public void rollbackFATChanges() {
			exfatMgr.rollbackFATChanges();
		}

		public long getVolumeSize() {
			// Size of the cluster heap: ClusterCount times the cluster size.
			return ClusterCount * getClusterSize();
		}

		public long getVolumeFreeBytes() {
			return exfatMgr.getVolumeFreeBytes();
		}

		@Override
		public String getVolumeInfo() {
			return ("EXPERIMENTAL! [exFAT] '" + NVL(getVolumeName(), "<unnamed>")
			        + "', " + readableSize(getVolumeSize())
			        + " (" + readableSize(getVolumeFreeBytes()) + " free)");
		}

		public long findNextFreeCluster() {
			return exfatMgr.findNextFreeCluster();
		}

		public boolean isClusterFree(long cluster) {
			return exfatMgr.isClusterFree(cluster);
		}

		public void allocateCluster(long cluster) {
			exfatMgr.allocateCluster(cluster);
		}


		public void allocateEmptyCluster(long cluster) {
			// Marks the cluster allocated before zero-filling it on disk.
			allocateCluster(cluster);
			writeCluster(cluster, getEmptyCluster());
		}


		public void freeCluster(long cluster) {
			exfatMgr.freeCluster(cluster);
		}

		public byte[] getEmptyCluster() {
			// A zero-filled buffer the size of one cluster, obtained from BufferManager.
			return BufferManager.getEmptyBuffer(getClusterSize());
		}


		public void writeFATEntry(long n, long nextEntry) throws IOException {
			exfatMgr.writeFATEntry(n, nextEntry);
		}


		public String toUpCaseName(String dir_name) {
			return exfatMgr.toUpCaseName(dir_name);
		}

	}


	/**
	 * FAT12/16/32 partition. init derives the layout from the boot sector, decides the FAT type
	 * from the cluster count and creates FATManager, which reads and writes FAT entries;
	 * commitFATChanges and rollbackFATChanges finish or undo those writes. Cluster 2 starts at
	 * FirstDataSector. FAT12 and FAT16 keep the root in the fixed area read by getRootDirBlocks,
	 * while FAT32 roots it at FirstRootDirCluster.
	 */
	public class FATPartitionFS extends PartitionFS {
		private long NumFATs;
		private long FATSz; /* FATSz32 oder FATSz16 */
		private long RootDirSectors;
		private long FirstRootDirSector;
		private long FirstRootDirCluster;
		private long DataSec;
		private long FirstDataSector;
		private long CountofClusters;
		private FSTYPE fat;
		private FATManager fatMgr;
		private FATDirectoryCache fatDirCache;
		private long FSInfoSector = -1; /* FAT32: Sektor der FSInfo-Struktur */

		public FATPartitionFS(MassStorageLunReader mslr) {
			super(mslr);
		}


		/**
		 * Derives every absolute sector position from sectorStart. For example, 1048576 total
		 * sectors, 4 reserved, 2 FATs of 256 sectors, 512 root entries and 32 sectors per cluster
		 * give 32 root sectors, 1048576-(4+512+32) = 1048028 data sectors and 32750 clusters,
		 * hence FAT16.
		 */
		public void init(long sectorStart, String partName) {

			setName(partName);

			byte[] buf = new byte[mslr.getBlock_size()];
			readSectors(mslr, sectorStart, buf);

			BPB bpb = new BPB(buf);
			dump("BPB", bpb);

			/* das Kennzeichen im BPB prüfen */
			if (bpb.getEndOfSectorMarker() != 0xAA55) {
				throw new RawDiskError("BPB has wrong magic number '" +
						              hexWord(bpb.getEndOfSectorMarker()) + "'");
			}

			BPB32 bpb32 = new BPB32(buf);

			BytesPerSec = bpb.getBPB_BytesPerSec(); /* (in Bytes) 512 1024 2048 4096 */
			DbgLog.d(TAG, "BytesPerSec=" + BytesPerSec);

			if (BytesPerSec != 512 && BytesPerSec != 1024 && BytesPerSec != 2048 && BytesPerSec != 4096) {
				throw new RawDiskError("Invalid FAT Format, bytes-per-sector has invalid value '" + BytesPerSec + "'");
			}

			SecPerClus = bpb.getBPB_SecPerClus(); /* 1 2 4 8 16 32 64 128 */
			DbgLog.d(TAG, "SecPerClus=" + SecPerClus);

			if (SecPerClus != 1 && SecPerClus != 2 && SecPerClus != 4 && SecPerClus != 8 && SecPerClus != 16 && SecPerClus != 32 && SecPerClus != 64 && SecPerClus != 128) {
				throw new RawDiskError("Invalid FAT Format, sectors-per-cluster has invalid value '" + SecPerClus + "'");
			}

			// The fixed root area is rounded up to whole sectors: 512 entries of 32 bytes on
			// 512-byte sectors give 32. FAT32 has 0 entries and so 0 sectors.
			RootDirSectors = ((bpb.getBPB_RootEntCnt() * 32) + (BytesPerSec - 1)) / BytesPerSec;
			DbgLog.d(TAG, "RootDirSectors=" + RootDirSectors);

			// A nonzero 16-bit FAT size is used; only a zero value defers to the FAT32 field.
			if (bpb.getBPB_FATSz16() != 0) {
				FATSz = bpb.getBPB_FATSz16();
				DbgLog.d(TAG, "FATSz16=" + FATSz);
			} else {
				FATSz = bpb32.getBPB_FATSz32();
				DbgLog.d(TAG, "FATSz32=" + FATSz);
			}

			NumFATs = bpb.getBPB_NumFATs();
			DbgLog.d(TAG, "NumFATs=" + NumFATs);

			if (NumFATs < 1) {
				throw new RawDiskError("Invalid FAT Format, num-FATs has invalid value '" + NumFATs + "'");
			}


			if (bpb.getBPB_TotSec16() != 0) {
				TotSec = bpb.getBPB_TotSec16();
				DbgLog.d(TAG, "TotSec16=" + TotSec);
			} else {
				TotSec = bpb32.getBPB_TotSec32();
				DbgLog.d(TAG, "TotSec32=" + TotSec);
			}

			RsvdSecCnt = bpb.getBPB_RsvdSecCnt(); /* Anzahl der reservierten Sektoren */
			DbgLog.d(TAG, "RsvdSecCnt=" + RsvdSecCnt);


			DataSec = TotSec - (RsvdSecCnt + (bpb.getBPB_NumFATs() * FATSz) + RootDirSectors);
			DbgLog.d(TAG, "DataSec=" + DataSec);

			CountofClusters = DataSec / SecPerClus;
			DbgLog.d(TAG, "CountofClusters=" + CountofClusters);

			// The type follows only from the cluster count: under 4085 is FAT12, under 65525 is
			// FAT16, and anything else is FAT32.
			if (CountofClusters < 4085) {
				/* Volume is FAT12 */
				fat = FSTYPE.FAT12;
			} else if (CountofClusters < 65525) {
				/* Volume is FAT16 */
				fat = FSTYPE.FAT16;
			} else {
				/* Volume is FAT32 */
				fat = FSTYPE.FAT32;
			}

			DbgLog.d(TAG, "fat=" + fat);

			// The type is chosen before this check, so a non-positive count is first labelled
			// FAT12 and then rejected here.
			if (CountofClusters <= 0 || TotSec <= 0) {
				throw new RawDiskError("Invalid FAT Format");
			}

			// An absolute position: with the partition at 2048, the example above puts the root
			// area at 2048+4+512 = 2564 and the data area at 2596.
			FirstRootDirSector = RsvdSecCnt + (bpb.getBPB_NumFATs() * FATSz) + sectorStart;
			DbgLog.d(TAG, "FirstRootDirSector=" + FirstRootDirSector);

			if (fat == FSTYPE.FAT32) {
				// FAT12 and FAT16 leave FirstRootDirCluster at 0, the value getRootDir then passes
				// on.
				FirstRootDirCluster = bpb32.getBPB_RootClus();
				DbgLog.d(TAG, "FirstRootDirCluster" + FirstRootDirCluster);
			}

			FirstDataSector = FirstRootDirSector + RootDirSectors;
			DbgLog.d(TAG, "FirstDataSector=" + FirstDataSector);

			// The FSInfo sector is used only when it lies inside the reserved area after the boot
			// sector.
			if (fat == FSTYPE.FAT32 && bpb32.getBPB_FSInfo() > 0 && bpb32.getBPB_FSInfo() < RsvdSecCnt) {
				FSInfoSector = sectorStart + bpb32.getBPB_FSInfo();
			}

			fatMgr = new FATManager(mslr, fat, sectorStart, BytesPerSec, RsvdSecCnt, NumFATs, FATSz, CountofClusters);
			// The root is read after fatMgr and the cache exist. Any failure there propagates out
			// of init, so readBPB never registers the partition.
			fatDirCache = new FATDirectoryCache();
			/* the root's volume label names the partition */
			getRootDir().getDirEntries();
		}

		/* für das Root Verzeichnis im FAT Dateisystem FAT12 und FAT16 */
		public byte[] getRootDirBlocks() {
			// Only FAT12 and FAT16 have the fixed area. For example, 32 root sectors of 512 bytes
			// come back as 16384 bytes.
			if (fat != FSTYPE.FAT12 && fat != FSTYPE.FAT16) {
				throw new RawDiskError("wrong FAT format " + fat + " (expected FAT12/FAT16)");
			}
			byte[] buf = new byte[(int) (RootDirSectors * BytesPerSec)];
			readSectors(mslr, FirstRootDirSector, buf.length, buf);
			return buf;
		}

		public void writeRootDirBlocks(byte[] blocks) {
			if (fat != FSTYPE.FAT12 && fat != FSTYPE.FAT16) {
				throw new RawDiskError("wrong FAT format " + fat + " (expected FAT12/FAT16)");
			}
			// The block count comes from blocks.length; a buffer from getRootDirBlocks covers
			// exactly the root area.
			writeSectors(mslr, FirstRootDirSector, blocks.length, blocks);
		}

		public void readCluster(long cluster, byte[] buf) {
			// Cluster 2 is the first data cluster. With FirstDataSector 2596 and 32 sectors per
			// cluster, cluster 3 starts at 2628.
			long sector = (((cluster - 2) * SecPerClus) + FirstDataSector);
			readSectors(mslr, sector, (int) (SecPerClus * BytesPerSec), buf);
		}

		public void writeCluster(long cluster, byte[] buf) {
			long sector = (((cluster - 2) * SecPerClus) + FirstDataSector);
			writeSectors(mslr, sector, (int) (SecPerClus * BytesPerSec), buf);
		}


		public long readFATEntry(long cluster) {
			return fatMgr.readFATEntry(cluster);
		}

		public boolean isFAT12() {
			return fat == FSTYPE.FAT12;
		}

		public boolean isFAT16() {
			return fat == FSTYPE.FAT16;
		}

		public boolean isFAT32() {
			return fat == FSTYPE.FAT32;
		}

		public long getFirstRootDirCluster() {
			return FirstRootDirCluster;
		}


		public long findNextFreeCluster(long nextToCluster) {
			return fatMgr.findNextFreeCluster(nextToCluster);
		}

		public long findNextFreeCluster() {
			return fatMgr.findNextFreeCluster();
		}


		public void writeFATEntry(long n, long nextEntry) {
			fatMgr.writeFATEntry(n, nextEntry);
		}


		public void commitFATChanges() {
			fatMgr.commitFATChanges();
			// After the FAT is committed, the FSInfo free-cluster field (bytes 488 to 491) is set
			// to all ones. FSInfoSector then becomes -1, so this read-modify-write happens only on
			// the first commit after init.
			if (FSInfoSector >= 0) {
				/* the free-cluster count kept in FSInfo is now unknown (0xFFFFFFFF) */
				byte[] buf = new byte[(int) BytesPerSec];
				readSectors(mslr, FSInfoSector, buf.length, buf);
				Arrays.fill(buf, 488, 492, (byte) 0xFF);
				writeSectors(mslr, FSInfoSector, buf.length, buf);
				FSInfoSector = -1;
			}
		}

		public void rollbackFATChanges() {
			fatMgr.rollbackFATChanges();
		}


		public long[] getClusterChain(long firstCluster) {
			return fatMgr.getClusterChain(firstCluster);
		}

		/* appends a free cluster, zeroed, as the new end of the chain behind lastCluster */
		public void appendEmptyCluster(long lastCluster) throws IOException {
			// Searches from the old tail; a result under 2 means no free cluster is left.
			long cluster = fatMgr.findNextFreeCluster(lastCluster);
			if (cluster < 2) {
				throw new IOException("out of disk space");
			}
			// The new cluster is marked as chain end (-1) before the old tail is linked to it. It
			// is then zeroed on disk, and the FAT is committed last.
			fatMgr.writeFATEntry(cluster, -1);
			fatMgr.writeFATEntry(lastCluster, cluster);
			writeCluster(cluster, BufferManager.getEmptyBuffer(getClusterSize()));
			commitFATChanges();
		}

		public FATDirectory getCachedDir(String absolutePath) {
			return fatDirCache.getDir(absolutePath);
		}

		public void addDirToCache(FATDirectory dir) {
			fatDirCache.addDir(dir);
		}

		public FATDirectory getRootDir() {
			// Built from FirstRootDirCluster, which is 0 unless the volume is FAT32.
			return new FATDirectory(this, "/", FirstRootDirCluster);
		}


		public long getVolumeSize() {
			// Size of the data area, CountofClusters times the cluster size; reserved, FAT and
			// root sectors are not counted.
			return CountofClusters * getClusterSize();
		}

		@Override
		public String getVolumeInfo() {
			return "[" + fat + "] '" + NVL(getVolumeName(), "<unnamed>") + "', size=" + readableSize(getVolumeSize());
		}
	}
}
