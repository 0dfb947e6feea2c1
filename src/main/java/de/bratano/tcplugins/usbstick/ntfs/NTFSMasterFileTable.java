/*
 * Reads an NTFS volume's master file table through an NTFSPartitionFS and turns its records into
 * directory listings, cluster chains, data runs and resident data. The constructor sizes one
 * shared record buffer, then parseMFT reads record 0 to keep a copy of the MFT's own data run,
 * checks record 3 for the volume name and parses record 5 as the root directory. Each public
 * lookup calls readMFTRecord, which maps a record number to a cluster through that stored run and
 * refills the buffer only when the cluster changes. The nested Struct types read fields from that
 * shared buffer, so a view obtained from one record should be used before another record read
 * replaces the buffer contents. The stream classes and LCNIterator walk data runs cluster by
 * cluster, and sparse runs read as zeros.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver.NTFSPartitionFS;
import de.bratano.tcplugins.usbstick.DiskDriver.Struct;
import de.bratano.tcplugins.usbstick.Dump;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class reads the MasterFileTable and keeps a copy of its data run,
 * which is used to locate the MFT records of all files and directories.
 */
public class NTFSMasterFileTable {


  /**
   * Copy of the run list from record 0's unnamed $DATA attribute, set by parseMFT; while it is
   * null, readMFTRecord places records contiguously from mftCluster.
   */
  private DataRun mftDataRun;
  private NTFSPartitionFS partitionFS;
  /**
   * First cluster of the MFT; record 0 is always located from here, because the run list is only
   * known after record 0 has been read.
   */
  private long mftCluster;
  private int bytesPerMFTRecord;
  private int bytesPerCluster;
  /**
   * Number of clusters loaded per buffer fill; it is 1 when a cluster holds one or more whole
   * records.
   */
  private int clustersPerMFTRecord;
  /**
   * Size of recordBuffer: the larger of the record size and the cluster size.
   */
  private int bytesPerRecordBuffer;
  /**
   * Single buffer shared by every record read; FileEntryHeader objects returned by readMFTRecord
   * read from it, so a later read that loads another cluster changes what they see.
   */
  private byte[] recordBuffer;
  /**
   * LCN currently loaded in recordBuffer; -1 means nothing is loaded yet, and it lets consecutive
   * records from the same cluster skip the disk read.
   */
  private long recordBufferStartCluster;

  /**
   * Negative markers returned in place of a cluster number: LCN_SPARSE for a VCN inside a sparse
   * run, LCN_EOF for a VCN past the last run.
   */
  public static final int LCN_SPARSE = -1;
  public static final int LCN_EOF    = -2;


  /**
   * Walks the runs from the head until the first run whose last VCN is at or above vcn, then
   * offsets into it. Example: run A covers VCN 0..7 at LCN 1000, run B covers VCN 8..11 at LCN
   * 5000; vcn 10 skips A (max 7) and returns 5000 + 10 - 8 = 5002, while vcn 12 runs off the list
   * and returns LCN_EOF.
   */
  public static long findLCN(final DataRun mftDataRun, final long vcn) {
    DataRun dr = mftDataRun;
    while (dr != null) {
      if (vcn <= dr.getMaxVCN()) {
        if (dr.isSparse()) {
          return LCN_SPARSE;
        }
        return dr.getStartLCN() + vcn - dr.getStartVCN();
      }
      dr = dr.nextDataRun();
    }
    return LCN_EOF;
  }


  /**
   * Derives the buffer geometry from record and cluster size, then parses the MFT at once.
   * Example: 1024-byte records on 4096-byte clusters give 1 cluster per read and a 4096-byte
   * buffer holding four records; 4096-byte records on 512-byte clusters give 8 clusters per read
   * and a 4096-byte buffer.
   */
  public NTFSMasterFileTable(NTFSPartitionFS partitionFS, final long mftCluster, final int bytesPerMFTRecord) {
    this.partitionFS = partitionFS;
    this.mftCluster = mftCluster;
    this.bytesPerMFTRecord = bytesPerMFTRecord;
    this.bytesPerCluster = partitionFS.getClusterSize();
    if (bytesPerMFTRecord > bytesPerCluster) {
      clustersPerMFTRecord = bytesPerMFTRecord / bytesPerCluster;
      bytesPerRecordBuffer = bytesPerMFTRecord;
    } else {
      clustersPerMFTRecord = 1;
      bytesPerRecordBuffer = bytesPerCluster;
    }
    recordBuffer = new byte[bytesPerRecordBuffer];
    // -1 matches no real LCN, so the first readMFTRecord always loads from disk.
    recordBufferStartCluster = -1;
    // Must come last, because parseMFT reads records through the buffer fields set above.
    parseMFT();
  }


  /**
   * Converts the record number to a byte offset, splits it into a buffer-sized block index and an
   * offset inside that block, and maps the block to a cluster. Example with 1024-byte records, a
   * 4096-byte buffer and 1 cluster per read: record 6 gives offset 6144, block 1, offsetInBuffer
   * 2048 and vcn 1; that vcn is then looked up in the MFT run.
   */
  private FileEntryHeader readMFTRecord(final long recordNumber) {
    long recordOffset = recordNumber * bytesPerMFTRecord;
    long offsetInBuffer;
    long vcn, lcn;

    {
      long bufferIndex;
      bufferIndex = recordOffset / bytesPerRecordBuffer;
      offsetInBuffer = recordOffset - bytesPerRecordBuffer * bufferIndex;
      vcn = bufferIndex * clustersPerMFTRecord;
    }
    // Record 0, and every record read before mftDataRun is set, is addressed as mftCluster + vcn;
    // all later records go through the stored run so a fragmented MFT is followed.
    lcn = (mftDataRun != null && recordNumber != 0) ? findLCN(mftDataRun, vcn) : mftCluster + vcn;
    if (lcn != recordBufferStartCluster) {
      // Reading here overwrites the shared buffer, which changes every header, attribute or data
      // run still pointing into it.
      partitionFS.readClusters(lcn, recordBuffer, clustersPerMFTRecord);
      recordBufferStartCluster = lcn;
    }

    // The header constructor applies the sector fixups to recordBuffer itself; re-reading a record
    // from a cached cluster is harmless because fixup zeroes the marker and then returns early on
    // the second pass.
    FileEntryHeader frec = new FileEntryHeader(recordBuffer, (int)offsetInBuffer);
    extDbgLog("MFT#" + recordNumber + " (" + lcn + ")", frec);

    return frec;
  }


  /**
   * Logs only when extended debugging is switched on, so callers can build messages without
   * checking the flag.
   */
  public static void extDbgLog(String msg) {
    if (DbgLog.extendedDebuggingIsActive()) {
      DbgLog.d("", msg);
    }
  }


  /**
   * Dumps the struct together with its class name and hex offset; a null struct is ignored, but
   * only once extended debugging is active.
   */
  public static void extDbgLog(String msg, Struct s) {
    if (DbgLog.extendedDebuggingIsActive()) {
      if (s == null) {
        return;
      }
      Dump.dump(msg + " [" + s.getClass().getName() + "," + Integer.toHexString(s.getOffset()) + "]", s);
    }
  }


  /**
   * parse the complete MFT (just for debugging purposes)
   */
  void parseCompleteMFT() {
    // Walks records from 0 upward and logs every attribute it can decode, stopping at the first
    // record whose magic is not FILE. A failure inside one record is logged and the walk continues
    // with the next record; decoding a $VOLUME_NAME attribute also updates the partition's volume
    // name as a side effect.
    long recordNumber = 0;
    FileEntryHeader frec = readMFTRecord(recordNumber);
    DbgLog.d("", frec.toString());
    while (frec.getMagicFILE().equals("FILE")) {
      try {
        NtfsAttribute att = new NtfsAttribute(frec, frec.getAttributeOffset());
        // The attribute chain of a record ends at the attribute whose type reads as the
        // END_OF_ATTRIBUTES code (-1).
        while (att.getType() != AttributeType.END_OF_ATTRIBUTES.getCode()) {
          DbgLog.d("", " " + att.toString());

          if (att.getType() == AttributeType.FILE_NAME.getCode()) {
            AttributeFileName nam = new AttributeFileName(att, att.getRES_AttrOffset());
            DbgLog.d("", "  " + nam.toString());
          } else if (att.getType() == AttributeType.VOLUME_NAME.getCode()) {
            AttributeVolumeName vol = new AttributeVolumeName(att, att.getRES_AttrOffset(), (int)att.getRES_Length());
            DbgLog.d("", "  " + vol.toString());
            // set the Volumename
            String volumename = vol.getVolumename();
            DbgLog.d("", "VolumeName=" + volumename);
            partitionFS.setVolumeName(volumename);
          } else if (att.getType() == AttributeType.DATA.getCode()) {
            if (att.getNonResFlag() == 0) {
              AttributeData data = new AttributeData(att, att.getRES_AttrOffset(), (int)att.getRES_Length());
              DbgLog.d("", "   " + data.toString());
            } else {
              DbgLog.d("", "   RealSize=" + att.getNON_RealSize());
              // Base LCN 0 is passed because the first run's offset is absolute; nextDataRun then
              // chains the relative offsets of later runs.
              DataRun dr = new DataRun(att, att.getNON_DataRunOffset(),
                                       att.getNON_StartVCN(), att.getNON_EndVCN(),
                                       0,
                                       att.getNON_ClustersPerCompressionUnit());
              while (dr != null) {
                DbgLog.d("", "   " + dr.toString());
                showClusterStart(dr.getStartLCN());
                dr = dr.nextDataRun();
              }
            }
          } else if (att.getType() == AttributeType.INDEX_ROOT.getCode()) {
            IndexRoot irt = new IndexRoot(att, att.getRES_AttrOffset(), (int)att.getRES_Length());
            DbgLog.d("", "    " + irt.toString());
            RootIndexHeader rih = irt.getRootIndexHeader();
            DbgLog.d("", "    " + rih.toString());
            IndexEntry ie = rih.getIndexEntry();
            while (ie != null) {
              DbgLog.d("", "    " + ie.toString());
              ie = ie.nextIndexEntry();
            }
          } else if (att.getType() == AttributeType.INDEX_ALLOCATION.getCode()) {
            long realSize = att.getNON_RealSize();
            int clustersPerCompressionUnit = att.getNON_ClustersPerCompressionUnit();
            DataRun dr = new DataRun(att, att.getNON_DataRunOffset(), att.getNON_StartVCN(), att.getNON_EndVCN(), 0, clustersPerCompressionUnit);
            DbgLog.d("", "    " + dr.toString());
            SequentialNtfsStream ins = new SequentialNtfsStream(dr, realSize);
            // Only index allocations smaller than 65536 bytes are read whole into one buffer and
            // parsed; larger ones are logged by their run only.
            if (realSize < 65536) {
              byte[] buf = new byte[(int)realSize];
              ins.read(buf);
              IndexHeader ih = new IndexHeader(buf);
              DbgLog.d("", "    " + ih.toString());
              IndexEntry ie = ih.getIndexEntry();
              while (ie != null) {
                DbgLog.d("", "    " + ie.toString());
                AttributeFileName af = ie.getAttributeFileName();
                if (af != null) {
                  DbgLog.d("", "    " + af.toString());
                }
                ie = ie.nextIndexEntry();
              }
            }
          }
          // The next attribute starts exactly the current attribute's full length further on.
          att = new NtfsAttribute(att, (int)att.getFullLength());
        }
      } catch (Exception e) {
        // The error is logged with the record number, and the loop still advances to the next
        // record.
        DbgLog.e("", "mft record #" + recordNumber, e);
      }
      recordNumber++;
      frec = readMFTRecord(recordNumber);
      DbgLog.d("", frec.toString());
    }
  }


  /**
   * Reads a whole cluster into a fresh buffer but dumps only its first 48 bytes.
   */
  private void showClusterStart(final long lcn) {
    byte[] buf = new byte[bytesPerCluster];
    partitionFS.readCluster(lcn, buf);
    Dump.dump("Cluster " + lcn, buf, 0, 48);
  }


  /**
   * Formats a file reference as "record#sequence" from the low 48 bits and the top 16 bits; the
   * mask after the shift drops sign extension. Example: 0x0002000000000005 becomes "5#2".
   */
  private static String fileref2Str(long fileRef) {
    return Long.toString((fileRef & 0xffffffffffffL)) + "#" + Long.toString((fileRef >> 48) & 0xffffL);
  }


  /**
   * Order matters: record 0 is read while mftDataRun is still null, so it comes straight from
   * mftCluster; once the run is stored, records 3 and 5 are read through it.
   */
  private void parseMFT() {
    FileEntryHeader frec = readMFTRecord(0);
    DbgLog.d("", frec.toString());

    NtfsAttribute att = frec.getNtfsAttribute(AttributeType.DATA.getCode());
    // Cleared first so a record 0 without a usable $DATA attribute leaves readMFTRecord on the
    // contiguous mftCluster layout.
    mftDataRun = null;
    if (att != null) {
      DbgLog.d("", "   " + att.toString());
      if (att.getNonResFlag() == 0) {
        DbgLog.e("", "$MFT has non resident data");
      } else {
        // Base LCN 0 makes the first run's offset absolute.
        DataRun dr = new DataRun(att, att.getNON_DataRunOffset(), att.getNON_StartVCN(), att.getNON_EndVCN(), 0, att.getNON_ClustersPerCompressionUnit());
        // copy the data run, so that its memory buffer will not be overwritten by the following read methods
        mftDataRun = dr.createCopy();
        // The run walk only logs; it reads cluster starts into separate buffers, so it does not
        // disturb the copy just made.
        while (dr != null) {
          DbgLog.d("", "   MFT-DataRun: " + dr.toString());
          showClusterStart(dr.getStartLCN());
          dr = dr.nextDataRun();
        }
      }
    }
    // check Volume
    FileEntryHeader frecVolume = readMFTRecord(3);
    DbgLog.d("", frecVolume.toString());
    att = frecVolume.getNtfsAttribute(AttributeType.FILE_NAME.getCode());
    if (att == null) {
      throw new RuntimeException("Unexpected NTFS-Format (Inode 3 has no $FILE_NAME Attribute ('$Volume' expected)");
    }
    AttributeFileName afn = att.getAttributeFileName();
    if (!afn.getFilename().equals("$Volume")) {
      throw new RuntimeException("Unexpected NTFS-Format: '$Volume' expected at Inode 3, found '" + afn.getFilename() + "'");
    }
    // read Volume Name
    att = frecVolume.getNtfsAttribute(AttributeType.VOLUME_NAME.getCode());
    if (att == null) {
      throw new RuntimeException("Unexpected NTFS-Format: Inode 3 has no $VOLUME_NAME Attribute");
    }
    String volumename = att.getAttributeVolumeName().getVolumename();
    DbgLog.d("", "VolumeName=" + volumename);
    // The name from the $VOLUME_NAME attribute is handed to the partition, so it is set during
    // construction.
    this.partitionFS.setVolumeName(volumename);
    // read and check root directory
    DirectoryInfo rootDirInfo = parseDir(readMFTRecord(5));
    if (!(".".equals(rootDirInfo.dirName))) {
      DbgLog.i("", "Unexpected NTFS-Format: '.' expected at Inode 5 (rootdir), found '" + rootDirInfo.dirName + "'). Perhaps from MAC Tuxera plugin.");
    }
    showDir(rootDirInfo);
  }


  /**
   * Linear search of the sub-folder list only (file entries are not searched), returning the first
   * entry whose name matches exactly and case-sensitively, or null.
   */
  private DirectoryEntry findFolder(DirectoryInfo cwd, String filename) {
    List<DirectoryEntry> list = cwd.dirEntries;
    Iterator<DirectoryEntry> it = list.iterator();
    while (it.hasNext()) {
      DirectoryEntry el = it.next();
      if (el.name.equals(filename)) {
        return el;
      }
    }
    return null;
  }


  /**
   * Logs the folder entries first, then the file entries, so the output order is not the on-disk
   * index order.
   */
  private void showDir(DirectoryInfo currentDir) {
    DbgLog.d("", "DIRECTORY '" + currentDir.dirName + "'");
    Iterator<DirectoryEntry> it = currentDir.dirEntries.iterator();
    while (it.hasNext()) {
      DbgLog.d("", "   " + it.next().toString());
    }
    it = currentDir.fileEntries.iterator();
    while (it.hasNext()) {
      DbgLog.d("", "   " + it.next().toString());
    }
  }


  /**
   * Builds a directory from the index root entries, then reads the index allocation sequentially
   * in fixed-size index records and adds each record's entries. The record size comes from the
   * index root: a positive value counts clusters, a negative value -n means 2^n bytes. Example: 1
   * with 4096-byte clusters gives 4096 bytes, and -10 gives 1024 bytes. Reading stops at the first
   * short read; a trailing partial record throws.
   */
  DirectoryInfo parseDirOld(FileEntryHeader frec) {
    NtfsAttribute att = frec.getNtfsAttribute(AttributeType.FILE_NAME.getCode());
    if (att == null) {
      throw new RuntimeException("Unexpected NTFS-Format: Directory (Inode " + frec.getMFTRecNumber() + ") has no $FILE_NAME Attribute.");
    }
    AttributeFileName afn = att.getAttributeFileName();
    // get the Win32 filename (skip DOS-only names)
    while ((afn.getFilenameNamespace() & 1) != 1) {
      att = new NtfsAttribute(att, (int)att.getFullLength());
      if (att.getType() != AttributeType.FILE_NAME.getCode()) {
        break;
      }
      afn = att.getAttributeFileName();
    }
    // create folder
    DirectoryInfo currentDir = new DirectoryInfo(afn.getFilename());
    att = frec.getNtfsAttribute(AttributeType.INDEX_ROOT.getCode());
    if (att == null) {
      throw new RuntimeException("Unexpected NTFS-Format: Directory (Inode " + frec.getMFTRecNumber() + ") has no $INDEX_ROOT Attribute.");
    }
    IndexRoot irt = att.getIndexRoot();
    byte clusterPerIndexRecord = irt.getClustersPerIndexRecord();
    int indexRecordSize = (clusterPerIndexRecord > 0) ? clusterPerIndexRecord * bytesPerCluster : 1 << (-clusterPerIndexRecord);
    RootIndexHeader rh = irt.getRootIndexHeader();
    IndexEntry ie = rh.getIndexEntry();
    while (ie != null) {
      currentDir.addEntry(ie);
      ie = ie.nextIndexEntry();
    }
    att = frec.getNtfsAttribute(AttributeType.INDEX_ALLOCATION.getCode());
    if (att != null) {
      SequentialNtfsStream ins = att.getStream(this);
      byte[] buf = new byte[indexRecordSize];
      int len = ins.read(buf);
      while (len == indexRecordSize) {
        IndexHeader ih = new IndexHeader(buf);
        DbgLog.d("", "    " + ih.toString());
        ie = ih.getIndexEntry();
        while (ie != null) {
          currentDir.addEntry(ie);
          ie = ie.nextIndexEntry();
        }
        len = ins.read(buf);
      }
      // A read of -1 means the stream ended cleanly; a positive short count means a partial index
      // record was left over.
      if (len > 0) {
        throw new RuntimeException("Unexpected overflow for Index Block");
      }
    }
    return currentDir;
  }


  /**
   * Picks the directory's display name from its $FILE_NAME attributes, then lets NTFSBTreeParser
   * fill the entry lists from the index root and, when present, a random-access stream over the
   * index allocation. rans stays null when the record has no $INDEX_ALLOCATION attribute. The
   * stream's data run is a view into the shared record buffer, so the parser has to finish before
   * another MFT record is read.
   */
  private DirectoryInfo parseDir(final FileEntryHeader frec) {
    NtfsAttribute att = frec.getNtfsAttribute(AttributeType.FILE_NAME.getCode());
    if (att == null) {
      throw new RuntimeException("Unexpected NTFS-Format: Directory (Inode " + frec.getMFTRecNumber() + ") has no $FILE_NAME Attribute.");
    }
    AttributeFileName afn = att.getAttributeFileName();
    // get the Win32 filename (skip DOS-only names)
    while ((afn.getFilenameNamespace() & 1) != 1) {
      att = new NtfsAttribute(att, (int)att.getFullLength());
      if (att.getType() != AttributeType.FILE_NAME.getCode()) {
        break;
      }
      afn = att.getAttributeFileName();
    }
    // create folder
    DirectoryInfo currentDir = new DirectoryInfo(afn.getFilename());
    extDbgLog("DIRNAME=" + currentDir.dirName);
    att = frec.getNtfsAttribute(AttributeType.INDEX_ROOT.getCode());
    if (att == null) {
      throw new RuntimeException("Unexpected NTFS-Format: Directory (Inode " + frec.getMFTRecNumber() + ") has no $INDEX_ROOT Attribute.");
    }
    IndexRoot irt = att.getIndexRoot();
    RandomAccessNtfsStream rans = null;
    att = frec.getNtfsAttribute(AttributeType.INDEX_ALLOCATION.getCode());
    if (att != null) {
      extDbgLog("ROOTDIRINDEXALLOCATION", att);
      rans = att.getRandomAccessStream(this);
    }
    NTFSBTreeParser btreeParser = new NTFSBTreeParser(irt, rans, bytesPerCluster);
    btreeParser.fillDirectory(currentDir);
    return currentDir;
  }


  /**
   * Reads the record and parses it as a directory; a record without $FILE_NAME or $INDEX_ROOT
   * makes parseDir throw.
   */
  public DirectoryInfo readDir(final long mftNumber) {
    DbgLog.d("", "readDir(mft#", mftNumber, ")");
    FileEntryHeader frec = readMFTRecord(mftNumber);
    DbgLog.d("", "file entry header: " + frec);
    return parseDir(frec);
  }


  /**
   * Return the LCNs of all clusters of the unnamed $DATA stream of the given MFT record,
   * or null if the data is resident or missing.
   */
  public long[] getClusterChain(final long mftNumber) {
    // Builds one array slot per VCN from 0 to endVCN by stepping an LCNIterator. Example: endVCN 3
    // yields 4 entries; a sparse run contributes LCN_SPARSE (-1) slots, and VCNs not covered by
    // any run come out as LCN_EOF (-2).
    FileEntryHeader frec = readMFTRecord(mftNumber);
    DataRun dr = parseDataRun(frec);
    if (dr == null) {
      return null;
    }
    // The chain is indexed from VCN 0, so a run starting elsewhere cannot be laid out in the
    // array.
    if (dr.getStartVCN() != 0) {
      throw new RuntimeException("Error reading datarun for mft record #" + mftNumber + ", startVCN is " + dr.getStartVCN() + ", but expected '0'!");
    }
    long endVCN = dr.getEndVCN();
    // Rejects negative values and ones too large for an int-sized array, since the array length is
    // endVCN + 1.
    if (endVCN < 0 || endVCN >= Integer.MAX_VALUE - 8) {
      throw new RuntimeException("Error reading datarun for mft record #" + mftNumber + ", invalid endVCN " + endVCN + "!");
    }
    int n = (int)endVCN + 1;
    long[] vcnList = new long[n];
    LCNIterator lcni = new LCNIterator(dr, 0);
    for (int i = 0; i < vcnList.length; i++) {
      vcnList[i] = lcni.getLCN();
      lcni.nextLCN();
    }
    return vcnList;
  }


  /**
   * The returned run reads its bytes from the shared record buffer, so it should be used before
   * another record read loads a different cluster.
   */
  public DataRun getDataRun(final long mftNumber) {
    FileEntryHeader frec = readMFTRecord(mftNumber);
    return parseDataRun(frec);
  }


  /**
   * Finds the first $DATA attribute, steps past named ones, and returns a copy of its resident
   * bytes; a missing attribute, no unnamed stream, or non-resident data all yield null.
   */
  public byte[] getResidentDataBytes(final long mftNumber) {
    FileEntryHeader frec = readMFTRecord(mftNumber);
    NtfsAttribute att = frec.getNtfsAttribute(AttributeType.DATA.getCode());
    if (att == null) {
      return null;
    }

    // Only consecutive $DATA attributes are searched; the first attribute of another type ends the
    // search with null.
    while (!att.getName().equals("")) {
      att = new NtfsAttribute(att, (int)att.getFullLength());
      if (att.getType() != AttributeType.DATA.getCode()) {
        DbgLog.d("","no unnamed $DATA stream found");
        return null;
      }
    }
    byte[] ret = null;
    if (att.getNonResFlag() == 0) {
      AttributeData data = new AttributeData(att, att.getRES_AttrOffset(), (int)att.getRES_Length());
      ret = data.getData();
    }
    return ret;
  }


  /**
   * Same unnamed-$DATA search as getResidentDataBytes, but returns the run list of non-resident
   * data; resident data is only logged and yields null.
   */
  private DataRun parseDataRun(final FileEntryHeader frec) {
    NtfsAttribute att = frec.getNtfsAttribute(AttributeType.DATA.getCode());
    if (att == null) {
      return null;
    }
    while (!att.getName().equals("")) {
      att = new NtfsAttribute(att, (int)att.getFullLength());
      if (att.getType() != AttributeType.DATA.getCode()) {
        DbgLog.d("","no unnamed $DATA stream found");
        return null;
      }
    }
    if (att.getNonResFlag() == 0) {
      AttributeData data = new AttributeData(att, att.getRES_AttrOffset(), (int)att.getRES_Length());
      DbgLog.d("", "DATA: " + data.toString());
      return null;
    }
    DbgLog.d("", "RealSize=" + att.getNON_RealSize());
    // Base LCN 0 because the first run's offset is absolute.
    return new DataRun(att, att.getNON_DataRunOffset(), att.getNON_StartVCN(), att.getNON_EndVCN(), 0, att.getNON_ClustersPerCompressionUnit());
  }


  /**
   * Keeps the low 48 bits of a file reference, dropping the 16-bit sequence number in the top
   * bits.
   */
  private static long fileref2MftRecNo(final long fileref) {
    return fileref & 0xffffffffffffl;
  }


  /**
   * Attribute type codes compared against NtfsAttribute.getType(); END_OF_ATTRIBUTES is -1 because
   * the terminating type is read as a signed int.
   */
  enum AttributeType {

    UNUSED(0x00),
    STANDARD_INFORMATION(0x10),
    ATTRIBUTE_LIST(0x20),
    FILE_NAME(0x30),
    OBJECT_ID(0x40),
    SECURITY_DESCRIPTOR(0x50),
    VOLUME_NAME(0x60),
    VOLUME_INFORMATION(0x70),
    DATA(0x80),
    INDEX_ROOT(0x90),
    INDEX_ALLOCATION(0xA0),
    BITMAP(0xB0),
    ReparsePoint(0xC0),
    EA_INFORMATION(0xD0),
    EA(0xE0),
    PROPERTY_SET(0xF0),
    LOGGED_UTILITY_STREAM(0x100),
    FIRST_USER_DEFINED_ATTRIBUTE(0x1000),
    END_OF_ATTRIBUTES(-1);

    private int code;


    private AttributeType(int code) {
      this.code = code;
    }


    public int getCode() {
      return code;
    }

  }

  /**
   * Structure of a NTFS-Directory (culled)
   */
  public class DirectoryInfo {

    public String                   dirName;
    /**
     * Entries flagged as folders; addEntry(DirectoryEntry) sorts every entry into this list or
     * fileEntries.
     */
    public List<DirectoryEntry>     dirEntries;
    public List<DirectoryEntry>     fileEntries;


    public DirectoryInfo(final String name) {
      dirName = name;
      dirEntries = new ArrayList<>();
      fileEntries = new ArrayList<>();
    }


    /**
     * Entries that parseIndexEntry rejects are dropped without notice.
     */
    public void addEntry(final IndexEntry ie) {
      DirectoryEntry de = parseIndexEntry(ie);
      if (de != null) {
        addEntry(de);
      }
    }


    public void addEntry(DirectoryEntry de) {
      if (de.isFolder) {
        dirEntries.add(de);
      } else {
        fileEntries.add(de);
      }
    }


    /**
     * Turns one index entry into a DirectoryEntry, or null when the entry has no file-name stream,
     * carries a DOS-only name, or points at a record below 24.
     */
    public DirectoryEntry parseIndexEntry(final IndexEntry ie) {
      AttributeFileName afn = ie.getAttributeFileName();
      if (afn == null) {
        return null;
      }
      /* SKIP DOS name */
      if ((afn.getFilenameNamespace() & 3) == 2) {
        return null;
      }
      /* SKIP system files */
      if (fileref2MftRecNo(ie.getFileRef()) < 24) {
        return null;
      }
      DirectoryEntry entry = new DirectoryEntry();
      entry.name = afn.getFilename();
      // Bit 0x10000000 of the name's flags decides folder versus file, and bit 0x800 sets
      // isCompressed.
      entry.isFolder = (afn.getFlags() & 0x10000000) != 0;
      entry.isCompressed = (afn.getFlags() & 0x800) != 0;
      entry.filesize = afn.getRealFileSize();
      // NTFS time (100ns since 1601) to Java time (ms since 1970)
      entry.time = (afn.getFileAlteredTime() / 10000) - 11644473600000L;
      entry.fileRef = ie.getFileRef();
      return entry;
    }
  }


  /**
   * Structure of a culled NTFS-Directory-Entry
   */
  public class DirectoryEntry {

    public String  name;
    public boolean isFolder;
    public boolean isCompressed;
    public long    filesize;
    /**
     * Milliseconds since 1970, converted by parseIndexEntry.
     */
    public long    time;
    /**
     * Full 64-bit reference: record number in the low 48 bits, sequence number in the top 16 bits.
     */
    public long    fileRef;


    @Override
    public String toString() {
      // Format is "FOLDER; 'name'; size; record#sequence" (or FILE), with the reference formatted
      // by fileref2Str.
      StringBuffer sb = new StringBuffer();
      if (isFolder) {
        sb.append("FOLDER; '");
      } else {
        sb.append("FILE; '");
      }
      sb.append(name);
      sb.append("'; ").append(Long.toString(filesize));
      sb.append("; ").append(fileref2Str(fileRef));
      return sb.toString();
    }

  }


  /**
   * Cluster-wise access to the clusters of a data run
   */
  public class ClusterNtfsStream {

    /**
     * Positioned at VCN 0 of the run at construction; it only moves forward.
     */
    LCNIterator lcni;

    public ClusterNtfsStream(final DataRun dr) {
      this.lcni = new LCNIterator(dr, 0);
    }


    /**
     * False once the iterator has passed the last run.
     */
    public boolean hasMoreCluster() {
      return (lcni.getLCN() != LCN_EOF);
    }


    /**
     * Sparse clusters are returned as zeros without a disk read; callers check hasMoreCluster
     * first, as SequentialNtfsStream does.
     */
    public void nextCluster(final byte[] buf) {
      if (lcni.getLCN() == LCN_SPARSE) {
        Arrays.fill(buf, (byte)0);
      } else {
        partitionFS.readCluster(lcni.getLCN(), buf);
      }
      lcni.nextLCN();
    }

  }


  /**
   * Random access to a NTFS-File
   */
  public class RandomAccessNtfsStream {

    private DataRun dataRun;
    /**
     * Real byte length of the data; reads are clamped to it.
     */
    private long    dataLen;
    /**
     * Reused by every read call to hold one cluster at a time.
     */
    private byte[]  clusterBuf;


    public RandomAccessNtfsStream(final DataRun dataRun, final long dataLen) {
      this.dataRun = dataRun;
      this.dataLen = dataLen;
      clusterBuf = new byte[bytesPerCluster];
    }


    /**
     * Clamps len to the bytes left before dataLen, starts an iterator at the cluster holding off,
     * and copies from a mid-cluster offset only for the first cluster. Example with 4096-byte
     * clusters: off 5000 and len 6000 give vcn 1 and offs 904, copying 3192 bytes, then 2808 bytes
     * from vcn 2. No position is kept between calls. If off lies past dataLen, the clamped len is
     * negative, nothing is copied and that value is returned.
     */
    public int read(final byte[] buf, long off, int len) {
      if (len + off > dataLen) {
        len = (int)(dataLen - off);
      }
      long vcn = off / bytesPerCluster;
      int offs = (int)(off - bytesPerCluster * vcn);
      LCNIterator lcni = new LCNIterator(dataRun, vcn);
      int n = 0;
      while (n < len) {
        long lcn = lcni.getLCN();
        if (lcn == LCN_EOF) {
          throw new RuntimeException("End of Stream reached");
        }
        if (lcn == LCN_SPARSE) {
          Arrays.fill(clusterBuf, (byte)0);
        } else {
          partitionFS.readCluster(lcn, clusterBuf);
        }
        int cpyLen = bytesPerCluster - offs;
        if (cpyLen > len - n) {
          cpyLen = len - n;
        }
        System.arraycopy(clusterBuf, offs, buf, n, cpyLen);
        n += cpyLen;
        // The iterator advances only while more bytes are needed, so it never steps beyond the
        // last cluster actually used.
        if (n < len) {
          lcni.nextLCN();
        }
        offs = 0;
      }
      return len;
    }

  }


  /**
   * Streaming access to a NTFS-File
   */
  public class SequentialNtfsStream {

    private ClusterNtfsStream clusterStream;
    private long              dataLen;
    private long              filePos;
    private byte[]            clusterBuf;
    /**
     * Index of the next unread byte in clusterBuf; starting at its length marks the buffer empty,
     * so the first read loads a cluster.
     */
    private int               clusterPos;


    public SequentialNtfsStream(final DataRun dr, final long dataLen) {
      this.clusterStream = new ClusterNtfsStream(dr);
      this.dataLen = dataLen;
      this.filePos = 0;
      clusterBuf = new byte[bytesPerCluster];
      clusterPos = clusterBuf.length;
    }


    public int read(final byte[] buf) {
      return read(buf, 0, buf.length);
    }


    /**
     * First drains bytes left in clusterBuf, then loads whole clusters until len is satisfied or
     * the run ends, and returns the count copied (possibly fewer than asked). Example with
     * 4096-byte clusters and 1000-byte reads: the first call loads a cluster and copies 1000
     * bytes; the second copies the next 1000 bytes from the buffer without touching the disk.
     */
    public int read(final byte[] buf, final int offs, int len) {
      // limit the size
      if (filePos + len > dataLen) {
        len = (int)(dataLen - filePos);
      }
      // return -1, if no more data available
      if (len <= 0) {
        return -1;
      }
      int n = 0;
      int cpyLen = bytesPerCluster - clusterPos;
      if (cpyLen > len) {
        cpyLen = len;
      }
      if (cpyLen > 0) {
        System.arraycopy(clusterBuf, clusterPos, buf, offs, cpyLen);
        clusterPos += cpyLen;
        n += cpyLen;
        len -= cpyLen;
      }
      // If the run ends before dataLen is reached, the loop exits early and the short count is
      // returned.
      while (len > 0 && clusterStream.hasMoreCluster()) {
        clusterStream.nextCluster(clusterBuf);
        clusterPos = 0;
        cpyLen = bytesPerCluster;
        if (cpyLen > len) {
          cpyLen = len;
        }
        System.arraycopy(clusterBuf, clusterPos, buf, offs + n, cpyLen);
        clusterPos += cpyLen;
        n += cpyLen;
        len -= cpyLen;
      }
      filePos += n;
      return n;
    }

  }


  /**
   * Iterate over all clusters of a datarun.
   * The methods getLCN() and nextLCN() returns LCN_EOF (-2) at the end.
   */
  public class LCNIterator {

    /**
     * Run containing the current VCN; null once the iterator has passed the last run.
     */
    private DataRun dr;
    private long    vcn;
    /**
     * Current cluster, or LCN_SPARSE / LCN_EOF.
     */
    private long    lcn;


    /**
     * Same search as findLCN, but keeps the run found so nextLCN can advance without re-walking
     * the list.
     */
    public LCNIterator(final DataRun dr, final long vcn) {
      this.dr = dr;
      this.vcn = vcn;
      while (this.dr != null) {
        if (this.vcn <= this.dr.getMaxVCN()) {
          if (this.dr.isSparse()) {
            lcn = LCN_SPARSE;
            return;
          }
          lcn = this.dr.getStartLCN() + this.vcn - this.dr.getStartVCN();
          return;
        }
        this.dr = this.dr.nextDataRun();
      }
      lcn = LCN_EOF;
    }


    public long getLCN() {
      return lcn;
    }


    /**
     * Advances one VCN: inside a normal run the LCN just increments, inside a sparse run it stays
     * LCN_SPARSE, and crossing a run's last VCN switches to the next run's start. Example: run 1
     * at LCN 100 covering VCN 0..1, then a sparse run covering VCN 2..3 with endVCN 3: the values
     * are 100, 101, -1, -1, then LCN_EOF.
     */
    public long nextLCN() {
      // At EOF dr is null, so this check is what keeps the iterator at LCN_EOF instead of
      // dereferencing it.
      if (lcn == LCN_EOF) {
        return LCN_EOF;
      }
      vcn++;
      if (lcn != LCN_SPARSE) {
        lcn++;
      }
      if (vcn > dr.getMaxVCN()) {
        dr = dr.nextDataRun();
        if (dr == null) {
          lcn = LCN_EOF;
        } else if (dr.isSparse()) {
          lcn = LCN_SPARSE;
        } else {
          lcn = dr.getStartLCN();
        }
      }
      return lcn;
    }

  }


  /**
   * structure of a MFT-record file header
   */
  public static class FileEntryHeader extends Struct {

    public FileEntryHeader(byte[] buf) {
      super(buf);
      fixup();
    }


    public FileEntryHeader(byte[] buf, int offs) {
      super(buf, offs);
      fixup();
    }


    public FileEntryHeader(Struct parent, int offs) {
      super(parent, offs);
      fixup();
    }


    /**
     * fixup the end marker in each sector
     */
    private void fixup() {
      // Restores the last word of each sector from the fixup array, with the sector size being the
      // allocated length divided by the number of fixup entries. Example: allocated length 1024
      // and fixup size 3 give 2 sectors of 512 bytes; the words at 510 and 1022 must equal the
      // marker and are replaced by the two saved words. A mismatch is logged and leaves that
      // sector unchanged, while the other sectors are still processed. Zeroing the marker
      // afterwards makes a second pass over the same buffer return early.
      if (getMagicFILE().equals("FILE")) {
        int offsetToFixupWords = getFixupOffset();
        int nrFixupWords = getFixupSize() - 1; // first word is the end marker for all sectors
        // Skips the fixup when the array is empty or would reach past this record's view.
        if (nrFixupWords <= 0 || getAllocLength() > getSize()
            || offsetToFixupWords + 2 * (nrFixupWords + 1) > getSize()) {
          DbgLog.e("", "fixup failed for mft record #" + getMFTRecNumber() + ", invalid fixup array.");
          return;
        }
        int bytesPerSector = (int)getAllocLength() / nrFixupWords;
        int endMarker = getWord(offsetToFixupWords);
        if (endMarker == 0) return;
        for (int i=0; i < nrFixupWords; i++) {
          int posEndMarker = (i+1)*bytesPerSector-2;
          int rplMarker = getWord(offsetToFixupWords+2*(i+1));
          int val = getWord(posEndMarker);
          if (val == endMarker) {
            setWord(posEndMarker, rplMarker);
          } else {
            DbgLog.e("", "fixup failed for mft record #" + getMFTRecNumber() + ", " +
                       "expected end marker '" + endMarker + "' for sector '" + i + "' but " +
                       "was '" + val + "'");
          }
        }
        setWord(offsetToFixupWords, 0);
      }
      else {
        DbgLog.e("", "fixup failed for mft record #" + getMFTRecNumber() + ", magic FILE not found.");
      }
    }


    public String getMagicFILE() {
      // Decoded with the platform default charset; it is compared against "FILE".
      return new String(buf, offset + 0, 4);
    }


    public int getFixupOffset() {
      return getWord(4);
    }


    public int getFixupSize() {
      return getWord(6);
    }


    public long getLogSeqNumber() {
      return getLongLong(8);
    }


    public int getSequence() {
      return getWord(16);
    }


    public int getHardLinks() {
      return getWord(18);
    }


    public int getAttributeOffset() {
      return getWord(20);
    }


    public int getFlags() {
      return getWord(22);
    }


    public long getRecLength() {
      return getUInt(24);
    }


    public long getAllocLength() {
      return getUInt(28);
    }


    public long getBaseMftRec() {
      return getLongLong(32);
    }


    public int getNextAttrID() {
      return getWord(40);
    }


    public long getMFTRecNumber() {
      return getUInt(44);
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("FileEntryHeader[");
      sb.append("MagicFILE=").append("" + getMagicFILE());
      sb.append(";MFTRecNumber=").append("" + getMFTRecNumber());
      sb.append(";AttributeOffset=").append("" + getAttributeOffset());
      sb.append(";BaseMftRec=").append("" + getBaseMftRec());
      sb.append(";Sequence=").append("" + getSequence());
      sb.append(";HardLinks=").append("" + getHardLinks());
      sb.append(";Flags=").append("" + getFlags());
      sb.append(";RecLength=").append("" + getRecLength());
      sb.append(";AllocLength=").append("" + getAllocLength());
      sb.append(";NextAttrID=").append("" + getNextAttrID());
      sb.append(";offset=").append("" + offset);
      sb.append(";size=").append("" + size);
      sb.append("]");
      return sb.toString();
    }


    /**
     * Walks attributes from the header's attribute offset and returns only the first one of the
     * requested type; callers step onward themselves for later ones. Null is returned at the
     * terminator or when an attribute's length is zero or negative, which stops an endless loop on
     * a damaged record.
     */
    public NtfsAttribute getNtfsAttribute(final int type) {
      NtfsAttribute att = new NtfsAttribute(this, getAttributeOffset());
      DbgLog.d("", "search code ", Integer.toHexString(type));
      DbgLog.d("", att);
      while (att.getType() != AttributeType.END_OF_ATTRIBUTES.getCode()) {
        if (att.getType() == type) {
          return att;
        }
        int length = (int)att.getFullLength();
        DbgLog.d("", "length=", length);
        if (length <= 0) {
          break;
        }
        att = new NtfsAttribute(att, (int)att.getFullLength());
        DbgLog.d("", att);
      }
      return null;
    }

  }


  /**
   * structure of a NTFS-Attribute (resident or non-resident)
   */
  public static class NtfsAttribute extends Struct {

    public NtfsAttribute(Struct parent, int offs) {
      super(parent, offs);
    }


    public int getType() {
      return getInt(0x00);
    }


    public long getFullLength() {
      return getUInt(0x04);
    }


    public int getNonResFlag() {
      return getUByte(0x08); // Res=0, NonRes=1
    }


    public int getNameLength() {
      return getUByte(0x09);
    }


    public int getNameOffset() {
      return getWord(0x0A);
    }


    public int getFlags() {
      return getWord(0x0C);
    }


    public int getID() {
      return getWord(0x0E);
    }


    /**
     * The RES_ and NON_ getters read overlapping offsets from 0x10 on, so getNonResFlag decides
     * which set is meaningful.
     */
    public long getRES_Length() {
      return getUInt(0x10);
    }


    public int getRES_AttrOffset() {
      return getWord(0x14);
    }


    public int getRES_IndexTag() {
      return getUByte(0x18);
    }


    public int getRES_Padding() {
      return getUByte(0x19);
    }


    public long getNON_StartVCN() {
      return getLongLong(0x10);
    }


    public long getNON_EndVCN() {
      return getLongLong(0x18);
    }


    public int getNON_DataRunOffset() {
      return getWord(0x20);
    }


    public int getNON_CompressionUnitSize() {
      return getWord(0x22);
    }


    public Struct getNON_Padding() {
      return new Struct(this, 0x24, 4);
    }


    public long getNON_AllocSize() {
      return getLongLong(0x28);
    }


    public long getNON_RealSize() {
      return getLongLong(0x30);
    }


    public long getNON_StreamSize() {
      return getLongLong(0x38);
    }


    /**
     * The stored value is a power of two. Example: 4 gives 16 clusters per compression unit, and 0
     * gives 1.
     */
    public int getNON_ClustersPerCompressionUnit() {
      return 1 << getNON_CompressionUnitSize();
    }


    /**
     * The name length counts UTF-16 characters, so twice that many bytes are decoded from the name
     * offset; UTF-16LE is a charset every Java platform supports.
     */
    public String getName() {
      int nameOff = getNameOffset();
      int nameLen = getNameLength();
      String s = null;
      try {
        s = new String(buf, offset + nameOff, nameLen * 2, "UTF-16le");
      } catch (UnsupportedEncodingException e) {
        ;
      }
      return s;
    }


    /**
     * Null for non-resident attributes; otherwise the file-name structure starts at the resident
     * content offset.
     */
    public AttributeFileName getAttributeFileName() {
      if (getNonResFlag() != 0) {
        return null;
      }
      return new AttributeFileName(this, getRES_AttrOffset());
    }


    public AttributeVolumeName getAttributeVolumeName() {
      if (getNonResFlag() != 0) {
        return null;
      }
      return new AttributeVolumeName(this, getRES_AttrOffset(), (int)getRES_Length());
    }


    /**
     * Null for non-resident attributes; the view is sized by the resident content length.
     */
    public IndexRoot getIndexRoot() {
      if (getNonResFlag() != 0) {
        return null;
      }
      return new IndexRoot(this, getRES_AttrOffset(), (int)getRES_Length());
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      int type = getType();
      sb.append("NTFSAttr[");
      sb.append("TYPE=").append(Long.toHexString(getType()));
      if (type != AttributeType.END_OF_ATTRIBUTES.getCode()) {
        sb.append(";FullLength=").append(Long.toHexString(getFullLength()));
        sb.append(";NONRES=").append("" + getNonResFlag());
        sb.append(";NAME=").append("" + getName());
        if (getNonResFlag() == 0) {
          sb.append(";RES[");
          sb.append("AttrOffset=").append("" + getRES_AttrOffset());
          sb.append(";IndexTag=").append("" + getRES_IndexTag());
          sb.append(";Length=").append("" + getRES_Length());
          sb.append("]");
        } else {
          sb.append(";NONRES[");
          sb.append("AllocSize=").append("" + getNON_AllocSize());
          sb.append(";CompressionUnitSize=").append("" + getNON_CompressionUnitSize());
          sb.append(";DataRunOffset=").append("" + getNON_DataRunOffset());
          sb.append(";EndVCN=").append("" + getNON_EndVCN());
          sb.append(";RealSize=").append("" + getNON_RealSize());
          sb.append(";StartVCN=").append("" + getNON_StartVCN());
          sb.append(";StreamSize=").append("" + getNON_StreamSize());
          sb.append("]");
        }
      }
      sb.append(";offset=").append("" + offset);
      sb.append(";size=").append("" + size);
      sb.append("]");
      return sb.toString();
    }


    /**
     * Decodes the run with base LCN 0 and wraps it in a sequential stream bounded by the real
     * size; the stream is an inner class, so it uses the given table's partition and cluster size.
     */
    public SequentialNtfsStream getStream(final NTFSMasterFileTable mft) {
      long realSize = getNON_RealSize();
      int clustersPerCompressionUnit = getNON_ClustersPerCompressionUnit();
      DataRun dr = new DataRun(this, getNON_DataRunOffset(), getNON_StartVCN(), getNON_EndVCN(), 0, clustersPerCompressionUnit);
      return mft.new SequentialNtfsStream(dr, realSize);
    }


    /**
     * Same run decoding as getStream, wrapped for random access; the run still reads from the
     * buffer holding this attribute.
     */
    public RandomAccessNtfsStream getRandomAccessStream(final NTFSMasterFileTable mft) {
      long realSize = getNON_RealSize();
      int clustersPerCompressionUnit = getNON_ClustersPerCompressionUnit();
      DataRun dr = new DataRun(this, getNON_DataRunOffset(), getNON_StartVCN(), getNON_EndVCN(), 0, clustersPerCompressionUnit);
      return mft.new RandomAccessNtfsStream(dr, realSize);
    }

  }


  /**
   * attribute file name structure
   */
  public static class AttributeFileName extends Struct {

    public AttributeFileName(Struct parent, int offs) {
      super(parent, offs);
    }


    public AttributeFileName(Struct parent, int offs, int size) {
      super(parent, offs, size);
    }


    public long getFileRefToParentDir() {
      return getLongLong(0x00);
    }


    public long getFileCreationTime() {
      return getLongLong(0x08);
    }


    public long getFileAlteredTime() {
      return getLongLong(0x10);
    }


    public long getMFTChangedTime() {
      return getLongLong(0x18);
    }


    public long getFileReadTime() {
      return getLongLong(0x20);
    }


    public long getAllocatedFileSize() {
      return getLongLong(0x28);
    }


    public long getRealFileSize() {
      return getLongLong(0x30);
    }


    public int getFlags() {
      return getInt(0x38);
    }


    public int getEAandReparse() {
      return getInt(0x3C);
    }


    public int getFilenameLength() {
      return getUByte(0x40);
    }


    public int getFilenameNamespace() {
      return getUByte(0x41);
    }


    /**
     * The name starts at 0x42 and its length counts UTF-16 characters, giving twice that many
     * bytes.
     */
    public String getFilename() {
      int nameLen = getFilenameLength();
      String s = null;
      try {
        s = new String(buf, offset + 0x42, nameLen * 2, "UTF-16le");
      } catch (UnsupportedEncodingException e) {
        ;
      }
      return s;
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("AttributeFileName[");
      sb.append("FileName=").append("" + getFilename());
      sb.append(";RealFileSize=").append("" + getRealFileSize());
      sb.append(";Flags=0x").append(Integer.toHexString(getFlags()));
      sb.append(";FileCreationTime=").append("" + getFileCreationTime());
      sb.append(";FileRefToParentDir=").append("" + getFileRefToParentDir());
      sb.append(";FilenameNamespace=").append("" + getFilenameNamespace());
      sb.append(";FilenameLength=").append("" + getFilenameLength());
      sb.append("]");
      return sb.toString();
    }

  }


  public static class AttributeVolumeName extends Struct {

    public AttributeVolumeName(Struct parent, int offs, int size) {
      super(parent, offs, size);
    }


    /**
     * Decodes the whole view as UTF-16LE; the size is the resident content length in bytes.
     */
    public String getVolumename() {
      String s = null;
      try {
        s = new String(buf, offset, size, "UTF-16le");
      } catch (UnsupportedEncodingException e) {
        ;
      }
      return s;
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("AttributeVolumeName[");
      sb.append(getVolumename());
      sb.append("]");
      return sb.toString();
    }

  }


  public static class AttributeData extends Struct {

    public AttributeData(Struct parent, int offs, int size) {
      super(parent, offs, size);
    }
    

    /**
     * Returns a copy, so the bytes stay valid after the shared record buffer is reused.
     */
    public byte[] getData() {
      byte[] buffer = new byte[size];
      System.arraycopy(buf,offset,buffer,0,size);
      return buffer;
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("AttributeData[");
      sb.append("len=").append("" + size);
      sb.append(";hex=").append(Dump.dumpToHex(buf,offset,size));
      sb.append(";asc=").append(Dump.dumpToString(buf,offset,size));
      sb.append("]");
      return sb.toString();
    }

  }


  /**
   * NTFS-Directory -Index-Root structure
   */
  public static class IndexRoot extends Struct {

    public IndexRoot(Struct parent, int offs, int size) {
      super(parent, offs, size);
    }


    public IndexRoot(byte[] buf) {
      super(buf);
    }


    public int getType() {
      return getInt(0);
    }


    public int getCollationRule() {
      return getInt(4);
    }


    public int getSizeOfIndexAllocationEntry() {
      return getInt(8);
    }


    /**
     * Signed byte: parseDirOld treats positive values as clusters and negative values as a
     * power-of-two byte count.
     */
    public byte getClustersPerIndexRecord() {
      return getByte(12);
    }


    public RootIndexHeader getRootIndexHeader() {
      return new RootIndexHeader(this, 16);
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("IndexRoot[");
      sb.append("Type=").append("" + getType());
      sb.append(";CollationRule=").append("" + getCollationRule());
      sb.append(";SizeOfIndexAllocationEntry=").append("" + getSizeOfIndexAllocationEntry());
      sb.append(";ClustersPerIndexRecord=").append("" + getClustersPerIndexRecord());
      sb.append("]");
      return sb.toString();
    }

  }


  /**
   * NTFS-Directory -Index-Root-Header structure
   */
  public static class RootIndexHeader extends Struct {

    public RootIndexHeader(Struct parent, int offs) {
      super(parent, offs);
    }


    public int getOffsetFirstEntry() {
      return getInt(0);
    }


    public int getTotalSizeEntries() {
      return getInt(4);
    }


    public int getAllocatedSizeEntries() {
      return getInt(8);
    }


    public byte getFlags() {
      return getByte(12);
    }


    /**
     * The first entry's offset is relative to this header, and the entry view is sized by the
     * total size of all entries.
     */
    public IndexEntry getIndexEntry() {
      return new IndexEntry(this, getOffsetFirstEntry(), getTotalSizeEntries());
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("RootIndexHeader[");
      sb.append("OffsetFirstEntry=").append("" + getOffsetFirstEntry());
      sb.append(";TotalSizeEntries=").append("" + getTotalSizeEntries());
      sb.append(";AllocatedSizeEntries=").append("" + getAllocatedSizeEntries());
      sb.append(";getFlags=").append("" + Integer.toHexString(getFlags() & 0xff));
      sb.append("]");
      return sb.toString();
    }

  }


  /**
   * NTFS-Directory -Index-Entry structure
   */
  public static class IndexEntry extends Struct {

    public IndexEntry(Struct parent, int offs) {
      super(parent, offs);
    }


    public IndexEntry(Struct parent, int offs, int size) {
      super(parent, offs, size);
    }


    /**
     * the file reference (MFT number and sequence) of the file
     */
    public long getFileRef() {
      return getLongLong(0);
    }


    /**
     * Length of the whole entry in bytes; nextIndexEntry uses it to find the following entry.
     */
    public int getL() {
      return getWord(8);
    }


    /**
     * Length of the key stream starting at byte 16, which holds the file-name structure.
     */
    public int getM() {
      return getWord(10);
    }


    public byte getFlags() {
      return getByte(12);
    }


    public boolean hasSubnodeVCN() {
      return (getFlags() & 1) != 0;
    }


    public boolean isLastEntry() {
      return (getFlags() & 2) != 0;
    }


    public Struct getStream() {
      return new Struct(this, 16, getM());
    }


    public String getName() {
      String s = null;
      try {
        s = new String(buf, offset + 16, getM(), "UTF-16le");
      } catch (UnsupportedEncodingException e) {
        ;
      }
      return s;
    }


    public long getSubnodeVCN() {
      // the subnode VCN is stored in the last 8 bytes of the index entry
      return getLongLong(getL() - 8);
    }


    /**
     * Stops at the entry flagged as last, and at a zero length, which would otherwise return the
     * same entry again.
     */
    public IndexEntry nextIndexEntry() {
      if (isLastEntry()) {
        return null;
      }
      if (getL() == 0) {
        DbgLog.i("", "indexentry has length 0");
        return null;
      }
      return new IndexEntry(this, getL());
    }


    public AttributeFileName getAttributeFileName() {
      // only entries whose stream is large enough to hold a filename attribute
      if (getM() > 64) {
        return new AttributeFileName(this, 16, getM());
      }
      return null;
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("IndexEntry[");
      sb.append("FileRef=").append(fileref2Str(getFileRef()));
      sb.append(";L=").append("" + getL());
      sb.append(";M=").append("" + getM());
      sb.append(";getFlags=").append("" + Integer.toHexString(getFlags() & 0xff));
      if (isLastEntry()) {
        sb.append("(LastEntry)");
      }
      if (hasSubnodeVCN()) {
        sb.append(";SubnodeVCN=").append("" + getSubnodeVCN());
      }
      sb.append("]");
      return sb.toString();
    }

  }


  /**
   * NTFS-Directory -Index-Header
   */
  public static class IndexHeader extends Struct {

    public IndexHeader(byte[] buf) {
      super(buf);
      fixup();
    }


    /**
     * Same fixup scheme as FileEntryHeader, but the sector size comes from the whole buffer size.
     * Example: a 4096-byte buffer with fixup size 9 gives 8 sectors of 512 bytes. Zeroing the
     * marker at the end makes a repeated pass return early.
     */
    private void fixup() {
      if (getMagicINDX().equals("INDX")) {
        int offsetToFixupWords = getFixupOffset();
        int nrFixupWords = getFixupSize() - 1; // first word is the end marker for all sectors
        if (nrFixupWords <= 0 || offsetToFixupWords + 2 * (nrFixupWords + 1) > getSize()) {
          DbgLog.e("", "fixup failed for IndexHeader #" + getVCN() + ", invalid fixup array.");
          return;
        }
        int bytesPerSector = getSize() / nrFixupWords;
        int endMarker = getWord(offsetToFixupWords);
        if (endMarker == 0) return;
        for (int i=0; i < nrFixupWords; i++) {
          int posEndMarker = (i+1)*bytesPerSector-2;
          int rplMarker = getWord(offsetToFixupWords+2*(i+1));
          int val = getWord(posEndMarker);
          if (val == endMarker) {
            setWord(posEndMarker, rplMarker);
          } else {
            DbgLog.e("", "fixup failed for IndexHeader #" + getVCN() + ", " +
                "expected end marker '" + endMarker + "' for sector '" + i + "' but " +
                "was '" + val + "'");
          }
        }
        setWord(offsetToFixupWords, 0);
      }
      else {
        DbgLog.e("", "fixup failed for IndexHeader #" + getVCN() + ", magic INDX not found.");
      }
    }


    public String getMagicINDX() {
      return new String(buf, offset + 0, 4);
    }


    public int getFixupOffset() {
      return getWord(4);
    }


    public int getFixupSize() {
      return getWord(6);
    }


    public long getVCN() {
      return getLongLong(16);
    }


    /**
     * The stored offset counts from byte 24 of the header. Example: a stored 40 means the first
     * entry is at byte 64.
     */
    public int getOffsetFirstEntry() {
      return getInt(24) + 24;
    }


    public int getSizeEntries() {
      return getInt(28);
    }


    public int getAllocatedSizeEntries() {
      return getInt(32);
    }


    public byte getFlags() {
      return getByte(36);
    }


    /**
     * Compares the whole flag byte to 1, so any other bit being set makes this false.
     */
    public boolean isNotLeafNode() {
      return getFlags() == 0x01;
    }


    public IndexEntry getIndexEntry() {
      return new IndexEntry(this, getOffsetFirstEntry(), getSizeEntries());
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("IndexHeader[");
      sb.append("OffsetFirstEntry=").append("" + getOffsetFirstEntry());
      sb.append(";SizeEntries=").append("" + getSizeEntries());
      sb.append(";AllocatedSizeEntries=").append("" + getAllocatedSizeEntries());
      sb.append(";Flags=").append("" + Integer.toHexString(getFlags() & 0xff));
      if (isNotLeafNode()) {
        sb.append("(isNotLeafNode)");
      }
      sb.append("]");
      return sb.toString();
    }

  }


  /**
   * Structure of a NTFS data run
   */
  public static class DataRun extends Struct {

    /**
     * First VCN covered by this run.
     */
    private long    startVCN;
    /**
     * Last VCN of the whole attribute, not of this run; nextDataRun stops once it is passed.
     */
    private long    endVCN;
    /**
     * Start LCN of the previous run (0 for the first), to which this run's signed offset is added.
     */
    private long    baseLCN;
    private int     clustersPerCompressionUnit;
    /**
     * Low nibble of the header byte: size in bytes of the length field. The high nibble, in f, is
     * the size of the offset field.
     */
    private int     l; // len
    private int     f; // addr


    /**
     * Splits the header byte. Example: 0x31 gives a 1-byte length field and a 3-byte offset field.
     */
    public DataRun(Struct parent, int offs, long startVCN, long endVCN, long baseLCN, int clustersPerCompressionUnit) {
      super(parent, offs);
      this.startVCN = startVCN;
      this.endVCN = endVCN;
      this.baseLCN = baseLCN;
      this.clustersPerCompressionUnit = clustersPerCompressionUnit;
      l = getUByte(0);
      f = l >> 4;
      l = l & 0xf;
    }


    public int getF() {
      return f;
    }


    public int getL() {
      return l;
    }


    /**
     * Reads the l length bytes that follow the header as a little-endian number. Example: header
     * 0x31 followed by 0x08 gives length 8.
     */
    public int getLength() {
      int len = 0;
      int n = getL();
      for (int i = n; i > 0; i--) {
        len = (len << 8) + getUByte(i);
      }
      return len;
    }


    /**
     * offset to LCN (may be signed if less than 4 bytes)
     */
    public int getOffsetLcn() {
      // Reads the f offset bytes after the length field as a little-endian number. Example: after
      // 0x31 0x08, the bytes 0x00 0x10 0x00 give 0x001000 = 4096.
      int lcn = 0;
      int off = getL();
      int n = getF();
      for (int i = off + n; i > off; i--) {
        lcn = (lcn << 8) + getUByte(i);
      }
      // check for signed LCN
      if (f != 4) {
        int signMask = 1 << (n * 8 - 1);
        if ((lcn & signMask) != 0) {
          lcn -= 1 << (n * 8);
        }
      }
      return lcn;
    }


    public long getStartLCN() {
      return baseLCN + getOffsetLcn();
    }


    /**
     * A zero offset counts as sparse; a header with f = 0 reads no offset bytes and so always
     * yields 0.
     */
    public boolean isSparse() {
      return getOffsetLcn() == 0;
    }


    public long getStartVCN() {
      return startVCN;
    }


    public long getEndVCN() {
      return endVCN;
    }


    /**
     * Last VCN of this run alone. Example: startVCN 8 and length 4 give 11.
     */
    public long getMaxVCN() {
      return startVCN + getLength() - 1;
    }


    public int getClustersPerCompressionUnit() {
      return clustersPerCompressionUnit;
    }


    /**
     * The next header follows this one after 1 + l + f bytes, and its base is this run's start
     * LCN, so offsets chain. Example: a run starting at LCN 4096 followed by offset -16 starts at
     * 4080. A sparse run passes its base through unchanged. The list ends when the next VCN passes
     * endVCN, not at a terminator byte.
     */
    public DataRun nextDataRun() {
      long nextVCN = startVCN + getLength();
      if (nextVCN > endVCN) {
        return null;
      }
      return new DataRun(this, getL() + 1 + getF(), nextVCN, endVCN, getStartLCN(), clustersPerCompressionUnit);
    }


    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("DataRun[");
      sb.append("F=").append(getF() + "");
      sb.append(";L=").append(getL() + "");
      sb.append(";len=").append(getLength() + "");
      sb.append(";offLcn=").append(getOffsetLcn() + "");
      sb.append(";startLCN=").append(getStartLCN() + "");
      sb.append(";startVcn=").append(startVCN + "");
      sb.append(";endVcn=").append(endVCN + "");
      sb.append("]");
      return sb.toString();
    }


    /**
     * Walks to the last run, copies every byte from this run's header up to one byte past the last
     * run into a fresh buffer, and rebuilds the head run at offset 0 with the same VCN range and
     * base. The following runs are then decoded from the copy, so the result no longer depends on
     * the shared record buffer.
     */
    public DataRun createCopy() {
      int startOff = getOffset();
      DataRun dr = this;
      DataRun lastDr = dr;
      while (dr != null) {
        lastDr = dr;
        dr = dr.nextDataRun();
      }
      // Offset of the last run plus its header, length and offset bytes, plus one more byte after
      // the last run.
      int len = lastDr.getOffset() + 1 + lastDr.getL() + lastDr.getF() + 1;
      byte[] buf = new byte[len - startOff];
      System.arraycopy(this.buf, startOff, buf, 0, buf.length);
      return new DataRun(new Struct(buf), 0, startVCN, endVCN, baseLCN, clustersPerCompressionUnit);
    }

  }

}
