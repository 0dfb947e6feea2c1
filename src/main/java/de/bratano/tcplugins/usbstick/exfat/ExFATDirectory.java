/*
 * Reads and writes one exFAT directory, stored as a run of 32-byte entry slots across the clusters
 * of its own cluster chain. getDirEntries parses the slots once into a list of DirEntry objects,
 * one per file entry set, plus a list of Gap records for free slots. Those two cached lists are
 * then kept in step by createDirEntry and removeDirEntry, which edit entry sets in cluster buffers
 * and write those clusters back through the partition object. When a new set does not fit, the
 * directory grows by one cluster, and the parent directory, found through the shared directory
 * cache by path, has its entry for this directory rewritten with the new size and chain flag.
 * removeDirEntry edits the cached lists directly, so it expects getDirEntries to have run first.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ExFATDirectory {

    /**
     * Partition access used for cluster reads and writes, FAT edits, upcase conversion and the
     * directory cache shared by readDir.
     */
    private DiskDriver.ExFATPartitionFS exFATPartitionFS;
    /**
     * Slash-separated path, "/" for the root; getParentDir derives the parent's path from it.
     */
    private String path;
    /**
     * Runs of free slots found by parseDir; a gap with count 0 marks the end-marker slot, meaning
     * free space from there to the end of the directory. Null until the directory is parsed.
     */
    private List<Gap> gapList;
    /**
     * The entry describing this directory in its parent; its clusterNum, hasFATChain and filesize
     * decide which cluster chain getOwnClusterChain builds.
     */
    private DirEntry ownDirEntry;
    /**
     * One DirEntry per file entry set, in slot order; null until getDirEntries first parses the
     * directory.
     */
    private List<DirEntry> direntries;

    public ExFATDirectory(DiskDriver.ExFATPartitionFS exFATPartitionFS, String path, DirEntry ownDirEntry) {
        this.exFATPartitionFS = exFATPartitionFS;
        this.path = path;
        this.ownDirEntry = ownDirEntry;
        this.direntries = null;
        this.gapList = null;
        // Runs before any parsing so that filesize, which sizes a contiguous chain and bounds new
        // entries, is known.
        fixRootFilesize();
    }

    /**
     * A filesize of 0 means no size was recorded, so the chain is walked to its end and the size
     * set to whole clusters; for example 3 clusters of 4096 bytes give 12288.
     */
    private void fixRootFilesize() {
        if (ownDirEntry.filesize == 0) {
            ExFATFileAllocationTable.ClusterChain clusterChain = getOwnClusterChain();
            // getLastCluster moves the chain to its end, so the current index is the zero-based
            // index of the last cluster, hence the +1.
            clusterChain.getLastCluster();
            long clusterCount = clusterChain.getCurrentClusterIndex() + 1;
            ownDirEntry.filesize = clusterCount * exFATPartitionFS.getClusterSize();
        }
    }

    public DirEntry getDirEntry(String name) {
        return findDirEntryByName(name);
    }

    public List<DirEntry> getDirEntries() {
        if (direntries == null) {
            parseDir();
        }
        return direntries;
    }

    /**
     * Walks slots in order with entryIndex counting 32-byte slots from the directory's start,
     * collecting file entry sets and runs of unused slots. Example: slots 0 and 1 used, 2 and 3
     * unused, 4 used, 5 end marker give gaps [2,2] and [5,0].
     */
    private void parseDir() {
        direntries = new ArrayList<>();
        gapList = new ArrayList<>();
        ExFATFileAllocationTable.SimpleClusterStream strm =
            new ExFATFileAllocationTable.SimpleClusterStream(exFATPartitionFS, getOwnClusterChain());
        ExFATDirectory.DirectoryEntryIterator direntryIterator = new ExFATDirectory.DirectoryEntryIterator(strm);
        GenericDirectoryEntry genericDirEntry = direntryIterator.getNextDirEntry();
        int entryIndex = 0;
        Gap gap = null;
        while (genericDirEntry != null) {
            DbgLog.d("", genericDirEntry.toString());
            // The end marker closes any open gap and adds a count-0 gap at its own index, which
            // findGap uses as its fallback; nothing after the marker is read.
            if (genericDirEntry.isEndMarker()) {

                if (gap != null) {
                    gap.numEmptyDirEntries = entryIndex - gap.dirEntryIndex;
                    gapList.add(gap);
                    gap = null;
                }

                gapList.add(new Gap(entryIndex, 0));
                break;
            }

            // An in-use slot closes the open run; its length is the distance from where the run
            // began, e.g. start 2 and current 4 give 2.
            if (genericDirEntry.isInUse()) {
                if (gap != null) {
                    gap.numEmptyDirEntries = entryIndex - gap.dirEntryIndex;
                    gapList.add(gap);
                    gap = null;
                }
            } else {
                if (gap == null) {
                    // The count 1 is only a placeholder; the real length is set when the run is
                    // closed.
                    gap = new Gap(entryIndex, 1);
                }
            }

            // A file entry consumes its secondary entries from the same iterator, advancing
            // entryIndex with each one so the slot count stays aligned with the outer loop.
            if (genericDirEntry.entryFile()) {
                // Attribute bit 0x10 marks a directory; fillDirEntry sets the same bit when
                // writing.
                boolean isDir = (genericDirEntry.getFIL_FileAttributes() & 0x10) != 0;
                int timestamp = genericDirEntry.getFIL_LastModifiedTimestamp();
                StringBuffer name = new StringBuffer();

                long firstCluster = -1;
                long validDataLength = -1;
                boolean hasFATChain = false;
                int nameLength = -1;
                int nameHash = -1;

                // Slot index of the primary entry; writeDirEntry and removeDirEntry later start
                // their walk from this slot.
                int dirEntryIndex = genericDirEntry.getEntryIndex();
                // The secondary count covers the stream extension entry and all name entries that
                // follow it.
                int numStreamExDirEntries = genericDirEntry.getFIL_SecondaryCount();

                for (int i = 0; i < numStreamExDirEntries; i++) {
                    genericDirEntry = direntryIterator.getNextDirEntry();
                    entryIndex++;
                    // The stream ran out before the set was complete, so parsing stops with an
                    // exception instead of producing a partial entry.
                    if (genericDirEntry == null) {
                        throw new RuntimeException("missing name entries at index " + entryIndex + " for folder " + ownDirEntry.name);
                    }
                    DbgLog.d("", " " + genericDirEntry.toString());

                    // The stream extension supplies the data cluster, valid length, name length in
                    // characters, stored name hash and chain flag.
                    if (genericDirEntry.entryStreamExtension()) {
                        validDataLength = genericDirEntry.getSTRM_ValidDataLength();
                        firstCluster = genericDirEntry.getFirstCluster();
                        nameLength = genericDirEntry.getSTRM_NameLength();
                        hasFATChain = genericDirEntry.isFATChain();
                        nameHash = genericDirEntry.getSTRM_NameHash();
                    } else {
                        // nameLength counts characters still to take; each name entry adds up to
                        // its full text and the last is cut short. Example: nameLength 20 takes 15
                        // from the first entry, leaving 5, then 5 from the second, leaving 0.
                        if (genericDirEntry.entryFileName() && nameLength > 0) {
                            String fname = genericDirEntry.getFNAM_FileName();
                            if (nameLength >= fname.length()) {
                                name.append(fname);
                                nameLength -= fname.length();
                            } else {
                                name.append(fname.substring(0, nameLength));
                                nameLength = 0;
                            }
                        }
                    }
                }

                // A missing stream extension or missing name characters is only logged; the entry
                // is still added with what was read.
                if (firstCluster == -1 || nameLength != 0) {
                    DbgLog.e("", "corrupt directory entry '" + name.toString() + "', missing filename chars: " + nameLength);
                }

                Date date = ExFATUtil.dateFromTimestamp(timestamp);
                DirEntry direntry =
                    new DirEntry(firstCluster, hasFATChain, name.toString(), nameHash, isDir, validDataLength, date, dirEntryIndex);
                direntries.add(direntry);
            }

            // For a file entry this advances from its last secondary slot, so the next loop pass
            // sees the slot after the whole set.
            genericDirEntry = direntryIterator.getNextDirEntry();
            entryIndex++;
        }

        // Reached when the stream ends without an end marker; a trailing run of unused slots is
        // closed at the total slot count.
        if (gap != null) {
            gap.numEmptyDirEntries = entryIndex - gap.dirEntryIndex;
            gapList.add(gap);
        }
    }

    /**
     * Clears the in-use bit of every slot in the entry's set, starting at its primary slot, then
     * drops it from the cached list and records its slots as a gap. The set size comes from the
     * name length, e.g. a 20-character name gives 4 slots. The new gap is added on its own and not
     * merged with neighbouring gaps.
     */
    public void removeDirEntry(DirEntry dirEntry) throws IOException {
        DirectoryEntryIterator dirEntryIterator = getDirectoryEntryIterator(dirEntry);
        GenericDirectoryEntry genericDirEntry = dirEntryIterator.getCurrentDirEntry();
        Gap gap = new Gap(dirEntry.entryIndex, calcTotalNumDirEntries(dirEntry));

        for (int i = 0; i < gap.numEmptyDirEntries; i++) {
            if (i > 0) {
                // Moving past the last slot of a cluster loads another cluster buffer, so the
                // edited buffer must be written first or its changes would be lost.
                if (dirEntryIterator.isLastEntryInCluster()) {
                    exFATPartitionFS.writeCluster(dirEntryIterator.getCurrentClusterNumber(), genericDirEntry.getBuf());
                }
                genericDirEntry = dirEntryIterator.getNextDirEntry();
            }

            int etype = genericDirEntry.getEntryType();
            // Masking with 0x7F clears only the in-use bit, e.g. 0x85 becomes 0x05 and 0xC1
            // becomes 0x41, so parseDir later treats these slots as unused rather than as an end
            // marker.
            etype &= 0x7F;
            genericDirEntry.setEntryType(etype);
        }
        // Writes the cluster holding the last edited slot, which the loop never writes itself.
        exFATPartitionFS.writeCluster(dirEntryIterator.getCurrentClusterNumber(), genericDirEntry.getBuf());

        removeEntry(dirEntry);
        addGap(gap);
    }

    /**
     * Matches by slot index, which is unique per set, and stops right after removing, so the
     * for-each loop never continues over the modified list.
     */
    private void removeEntry(DirEntry dirEntry) {
        for (DirEntry direntry : direntries) {
            if (direntry.entryIndex == dirEntry.entryIndex) {
                direntries.remove(direntry);
                break;
            }
        }
    }

    /**
     * Places a new entry set: the conflict check parses the directory if needed, findGap picks
     * free slots, and a null result starts the set at the current end after growing the directory
     * by a cluster. A count-0 gap is moved past the new set and kept unless it now lies exactly at
     * the directory's end.
     */
    public void createDirEntry(DirEntry dirEntry) throws IOException {
        checkForConflictingDirEntries(dirEntry);

        int totalNumDirEntries = calcTotalNumDirEntries(dirEntry);

        Gap gap = findGap(totalNumDirEntries);
        if (gap == null) { // we need to enlarge the directory
            // No usable gap, so the set starts at the first slot past the current size, e.g.
            // filesize 8192 gives slot 256, the first slot of the cluster enlargeDirectory adds.
            gap = new Gap((int) (ownDirEntry.filesize / 32), 0);
            enlargeDirectory();
        } else {
            gapList.remove(gap);
        }

        // The index must be set before writing because getDirectoryEntryIterator positions the
        // iterator by it.
        dirEntry.entryIndex = gap.dirEntryIndex;
        writeDirEntry(dirEntry);

        direntries.add(dirEntry);

        // Example: end gap at slot 100 with 128 slots in a 4096-byte directory and a 3-slot set;
        // the gap moves to 103, and since 103*32 = 3296 differs from 4096 it is kept.
        if (gap.numEmptyDirEntries == 0) {
            gap.dirEntryIndex = dirEntry.entryIndex + totalNumDirEntries;
            if (ownDirEntry.filesize != gap.dirEntryIndex * 32) {
                gapList.add(gap);
            }
        }
    }

    /**
     * Throws an IOException naming the existing entry and whether it is a file or folder; returns
     * normally when no name clash exists.
     */
    public void checkForConflictingDirEntries(DirEntry dirEntry) throws IOException {
        DirEntry conflictingDirenry = findConflictingDirEntry(dirEntry);
        if (conflictingDirenry != null) {
            String msg = (conflictingDirenry.isDir ? "Folder" : "File") + " with same name '" + conflictingDirenry.name +
                "' already exists in Folder '" + ownDirEntry.name + "'!";
            DbgLog.e("", msg);
            throw new IOException(msg);
        }

    }

    /**
     * Fills the candidate's hash first so the lookup can compare hashes before comparing names.
     */
    public DirEntry findConflictingDirEntry(DirEntry dirEntry) {
        fillNameHash(dirEntry);
        return findDirEntryByName(dirEntry.name, dirEntry.nameHash);
    }

    public DirEntry findDirEntryByName(String name) {
        return findDirEntryByName(name, calcNameHash(name));
    }

    /**
     * The 16-bit hash is a cheap filter; equal upcased names confirm the match, since different
     * names can share a hash. The search name is upcased only once, on the first hash hit.
     */
    private DirEntry findDirEntryByName(String name, int nameHash) {
        List<DirEntry> direntries = getDirEntries();
        String uppercaseName = null;

        for (DirEntry direntry : direntries) {
            // Entries built elsewhere may carry -1, so their hash is computed on first use and
            // kept.
            fillNameHash(direntry);
            if (direntry.nameHash == nameHash) {
                if (uppercaseName == null) {
                    uppercaseName = exFATPartitionFS.toUpCaseName(name);
                }
                if (uppercaseName.equals(exFATPartitionFS.toUpCaseName(direntry.name))) {
                    return direntry;
                }
            }
        }

        return null;
    }

    /**
     * -1 means not yet computed; real hashes lie in 0..0xFFFF, so -1 never collides with one.
     */
    private void fillNameHash(DirEntry dirEntry) {
        if (dirEntry.nameHash == -1) {
            dirEntry.nameHash = calcNameHash(dirEntry.name);
        }
    }

    /**
     * Writes the entry set at dirEntry.entryIndex slot by slot, then stores the set checksum in
     * the primary slot. The first cluster's buffer is written last because it holds the primary
     * slot whose checksum is only known at the end.
     */
    private void writeDirEntry(DirEntry dirEntry) throws IOException {
        int totalNumDirEntries = calcTotalNumDirEntries(dirEntry);
        DirectoryEntryIterator entryIterator = getDirectoryEntryIterator(dirEntry);
        GenericDirectoryEntry genericDirEntry = entryIterator.getCurrentDirEntry();

        // Starting at the end marker, the set may run past the directory's size; e.g. slot 126
        // with 4 slots in 4096 bytes needs 130*32 = 4160 bytes, so the directory grows to 8192 and
        // the write restarts with an iterator over the grown chain.
        if (genericDirEntry.isEndMarker()) {
            long lastOffset = (dirEntry.entryIndex + totalNumDirEntries) * 32;
            if (lastOffset > ownDirEntry.filesize) {
                while (lastOffset > ownDirEntry.filesize) {
                    enlargeDirectory();
                }
                writeDirEntry(dirEntry);
                return;
            }
        }

        // A one-element array lets fillDirEntry carry the running checksum from one slot to the
        // next.
        int setChecksum[] = new int[1];

        // Keeps the primary slot and its buffer so the checksum can be stored there after all
        // slots are filled.
        GenericDirectoryEntry firstDirEntry = genericDirEntry;
        byte[] buf = genericDirEntry.getBuf();
        long firstClusterNumber = entryIterator.getCurrentClusterNumber();
        for (int i = 0; i < totalNumDirEntries; i++) {
            if (i > 0) {
                byte[] oldbuf = genericDirEntry.getBuf();
                long oldClusterNumber = entryIterator.getCurrentClusterNumber();
                genericDirEntry = entryIterator.getNextNewDirEntry();
                // Writes the previous cluster only when the step crossed into a new cluster and
                // the previous one is not the first, which is written at the end.
                if (oldClusterNumber != firstClusterNumber && oldClusterNumber != entryIterator.getCurrentClusterNumber()) {
                    exFATPartitionFS.writeCluster(oldClusterNumber, oldbuf);
                }
            }
            fillDirEntry(dirEntry, genericDirEntry, i, setChecksum);
        }
        byte[] lastbuf = genericDirEntry.getBuf();
        long lastClusterNumber = entryIterator.getCurrentClusterNumber();
        // When the whole set fits in one cluster this is skipped, and the single write below
        // covers every slot.
        if (lastClusterNumber != firstClusterNumber) {
            exFATPartitionFS.writeCluster(lastClusterNumber, lastbuf);
        }

        // The checksum covers every slot of the set, so it can only be stored after the last slot
        // is filled.
        firstDirEntry.setPRIM_SetChecksum(setChecksum[0]);
        DbgLog.d("", "with checksum: " + firstDirEntry.toString());

        exFATPartitionFS.writeCluster(firstClusterNumber, buf);
    }

    /**
     * Adds one cluster to the directory. A contiguous chain is extended in place if the next
     * cluster is free; otherwise its clusters get FAT entries, the entry is switched to a FAT
     * chain, and any free cluster is linked after the last one. Both paths add one cluster to
     * filesize and rewrite this directory's entry in its parent; the root has no parent, so
     * nothing is rewritten.
     */
    private void enlargeDirectory() throws IOException {
        ExFATFileAllocationTable.ClusterChain ownClusterChain = getOwnClusterChain();
        // The chain is built from the size before growth, so this is the current last cluster.
        long lastClusterNumber = ownClusterChain.getLastCluster();
        long newClusterNumber;

        if (ownClusterChain instanceof ExFATFileAllocationTable.ContinousClusterChain) {
            // Extending in place keeps the data contiguous, so no FAT entries are written for this
            // case.
            if (exFATPartitionFS.isClusterFree(lastClusterNumber + 1)) {
                newClusterNumber = lastClusterNumber + 1;
                exFATPartitionFS.allocateEmptyCluster(newClusterNumber);
                // FAT changes are committed before the parent entry is rewritten.
                exFATPartitionFS.commitFATChanges();

                ownDirEntry.filesize += exFATPartitionFS.getClusterSize();
                ExFATDirectory parentDir = getParentDir();
                if (parentDir != null) {
                    parentDir.updateDirEntry(ownDirEntry);
                }
                return;
            }

            // A contiguous chain has no FAT entries, so they must exist before a non-adjacent
            // cluster can be linked after the last one.
            createFATEntries(ownClusterChain);
            ownDirEntry.hasFATChain = true;
        }

        newClusterNumber = exFATPartitionFS.findNextFreeCluster();
        exFATPartitionFS.allocateEmptyCluster(newClusterNumber);
        exFATPartitionFS.writeFATEntry(lastClusterNumber, newClusterNumber);
        // The new cluster becomes the end of the chain, marked with the exFAT end-of-chain value.
        exFATPartitionFS.writeFATEntry(newClusterNumber, 0xFFFFFFFF);
        exFATPartitionFS.commitFATChanges();

        ownDirEntry.filesize += exFATPartitionFS.getClusterSize();
        ExFATDirectory parentDir = getParentDir();
        if (parentDir != null) {
            parentDir.updateDirEntry(ownDirEntry);
        }
    }

    /**
     * Rewrites the whole entry set at the entry's stored slot; the set size comes from the name
     * length, so the name length must match the set already on disk.
     */
    public void updateDirEntry(DirEntry dirEntry) throws IOException {
        writeDirEntry(dirEntry);
    }

    /**
     * Writes each cluster's successor while walking the chain; the loop ends when getNextCluster
     * yields a value not above 0, which is written for the last cluster and then replaced by
     * enlargeDirectory's link to the new cluster.
     */
    private void createFATEntries(ExFATFileAllocationTable.ClusterChain ownClusterChain) throws IOException {
        long curClusterNumber = ownClusterChain.getFirstCluster();
        while (curClusterNumber > 0) {
            long nextClusterNumber = ownClusterChain.getNextCluster();
            exFATPartitionFS.writeFATEntry(curClusterNumber, nextClusterNumber);
            curClusterNumber = nextClusterNumber;
        }
    }

    /**
     * Returns null for the root; otherwise resolves the parent through readDir and the shared
     * cache.
     */
    private ExFATDirectory getParentDir() {
        String parentPath = getParent(path);
        if (parentPath == null) {
            return null;
        }

        return readDir(parentPath);
    }

    /**
     * Fills one slot of an entry set: slot 0 is the file entry (0x85), slot 1 the stream extension
     * (0xC0), and later slots name entries (0xC1). Each slot's bytes are added to the running
     * checksum after its fields are set.
     */
    private void fillDirEntry(DirEntry dirEntry, GenericDirectoryEntry genericDirEntry, int dirEntryIndex, int setChecksum[]) {
        genericDirEntry.clear();
        byte[] buf = genericDirEntry.getBuf();
        int offset = genericDirEntry.getOffset();
        if (dirEntryIndex == 0) {
            genericDirEntry.setEntryType(0x85);
            int fattr = 0;
            if (dirEntry.isDir) {
                fattr |= 0x10;
            }
            int numDirEntries = calcTotalNumDirEntries(dirEntry);
            // Example: a 20-character name needs 4 slots, so 2 are name entries and the secondary
            // count is 3 including the stream extension.
            int numStrmNameDirEntries = numDirEntries - 2;
            genericDirEntry.setFIL_FileAttributes(fattr);
            genericDirEntry.setFIL_SecondaryCount(numStrmNameDirEntries + 1);
            genericDirEntry.setFIL_CreateTimestamp(dirEntry.timestamp);
            genericDirEntry.setFIL_LastModifiedTimestamp(dirEntry.timestamp);
            genericDirEntry.setFIL_LastAccessedTimestamp(dirEntry.timestamp);
            genericDirEntry.setFIL_Create10msIncrement(0);
            genericDirEntry.setFIL_LastModified10msIncrement(0);
            genericDirEntry.setFIL_CreateTimezoneOffset(ExFATUtil.getCurrentTZOffset());
            genericDirEntry.setFIL_LastModifiedTimezoneOffset(ExFATUtil.getCurrentTZOffset());
            genericDirEntry.setFIL_LastAccessedTimezoneOffset(ExFATUtil.getCurrentTZOffset());
            // The three-argument checksum skips the primary's own checksum field, which
            // setPRIM_SetChecksum fills later.
            setChecksum[0] = calcChecksum(buf, offset, 32);
            DbgLog.d("", "mkdir: " + genericDirEntry.toString());
        } else if (dirEntryIndex == 1) {
            genericDirEntry.clear();
            genericDirEntry.setEntryType(0xC0);
            genericDirEntry.setSTRM_NameLength(dirEntry.name.length());
            genericDirEntry.setSTRM_ValidDataLength(dirEntry.filesize);
            // Bit 0 means allocation is possible and bit 1 means no FAT chain, so 3 marks
            // contiguous data and 1 a FAT chain, matching SEC_isFATChain.
            int dataflags = !dirEntry.hasFATChain ? 3 : 1;
            genericDirEntry.setSEC_GeneralSecondaryFlags(dataflags);
            genericDirEntry.setFirstCluster(dirEntry.clusterNum);
            // Valid data length and data length are both set to filesize.
            genericDirEntry.setDataLength(dirEntry.filesize);
            genericDirEntry.setSTRM_NameHash(calcNameHash(dirEntry.name));
            setChecksum[0] = calcChecksum(buf, offset, 32, setChecksum[0]);
            DbgLog.d("", "mkdir: " + genericDirEntry.toString());
        } else {
            genericDirEntry.clear();
            genericDirEntry.setEntryType(0xC1);
            // Each name slot holds 15 characters: slot 2 takes characters 0 to 14 and slot 3
            // characters 15 to 29; a shorter last chunk is padded with NUL characters to fill 30
            // bytes.
            String name = dirEntry.name.substring((dirEntryIndex - 2) * 15);
            if (name.length() > 15) {
                name = name.substring(0, 15);
            }
            while (name.length() < 15) {
                name += '\0';
            }
            genericDirEntry.setFNAM_FileName(name);
            setChecksum[0] = calcChecksum(buf, offset, 32, setChecksum[0]);
            DbgLog.d("", "mkdir: " + genericDirEntry.toString());
        }
    }

    private void addGap(Gap gap) {
        gapList.add(gap);
    }

    /**
     * Returns an iterator positioned at the entry's primary slot, so getCurrentDirEntry gives that
     * slot. A negative index means the entry was never placed and is rejected.
     */
    public DirectoryEntryIterator getDirectoryEntryIterator(DirEntry dirEntry) throws IOException {
        if (dirEntry.entryIndex < 0) {
            throw new IOException("DirEntry has no index???");
        }
        ExFATFileAllocationTable.ClusterChain clusterChain = getOwnClusterChain();
        ExFATFileAllocationTable.SimpleClusterStream strm =
            new ExFATFileAllocationTable.SimpleClusterStream(exFATPartitionFS, clusterChain);
        ExFATDirectory.DirectoryEntryIterator direntryIterator = new ExFATDirectory.DirectoryEntryIterator(strm);
        GenericDirectoryEntry genericDirEntry = direntryIterator.getIndexedDirEntry(dirEntry.entryIndex);
        if (genericDirEntry == null) {
            throw new IOException("index " + dirEntry.entryIndex + " for entry '" + dirEntry.name + "' in folder '" + ownDirEntry.name
                + "' not found???");
        }
        return direntryIterator;
    }

    /**
     * Builds a fresh chain on each call from the current flag and size; a contiguous chain spans
     * ceil(filesize / clusterSize) clusters, e.g. 5000 bytes with 4096-byte clusters gives 2.
     */
    private ExFATFileAllocationTable.ClusterChain getOwnClusterChain() {
        if (ownDirEntry.hasFATChain) {
            return new ExFATFileAllocationTable.FATClusterChain(exFATPartitionFS, ownDirEntry.clusterNum);
        } else {
            return new ExFATFileAllocationTable.ContinousClusterChain(ownDirEntry.clusterNum,
                (ownDirEntry.filesize + exFATPartitionFS.getClusterSize() - 1) / exFATPartitionFS.getClusterSize());
        }
    }

    /**
     * Prefers an exact-size gap, then the first gap larger than need + 2, then a count-0 end gap
     * seen before any such larger gap; returns null when none qualifies. Example: need 3 with gaps
     * [2,4] and [20,0]: 4 is not above 5, so [20,0] is returned.
     */
    private Gap findGap(int totalNumDirEntries) {
        Gap bestOverSize = null;
        Gap fallbackGap = null;
        for (Gap gap : gapList) {
            if (gap.numEmptyDirEntries == totalNumDirEntries) {
                return gap;
            }
            if (bestOverSize == null) {
                if (gap.numEmptyDirEntries > totalNumDirEntries + 2) {
                    bestOverSize = gap;
                }
                if (gap.numEmptyDirEntries == 0) {
                    fallbackGap = gap;
                }
            }
        }
        if (bestOverSize != null) {
            return bestOverSize;
        }

        return fallbackGap; // ExFATDirectory enlargement needed
    }

    /**
     * One file entry, one stream extension and one name slot per 15 characters, rounded up: 5
     * characters give 3 slots, 15 give 3, 16 give 4.
     */
    private int calcTotalNumDirEntries(DirEntry dirEntry) {
        return (dirEntry.name.length() + 14) / 15 + 2;
    }

    /**
     * Hashing the upcased name makes the hash the same for names that differ only in case.
     */
    private int calcNameHash(String name) {
        return calcNameHashAlreadyUpCase(exFATPartitionFS.toUpCaseName(name));
    }

    /**
     * Each UTF-16LE byte, two per character, is added after rotating the 16-bit hash right by one.
     */
    private int calcNameHashAlreadyUpCase(String name) {
        byte[] utf16leName;
        try {
            utf16leName = name.getBytes("UTF-16le");
        } catch (UnsupportedEncodingException e) {
            DbgLog.e("", "missing encoding 'UTF-16le'", e);
            throw new RuntimeException("missing encoding 'UTF-16le'");
        }
        int hash = 0;
        for (int i = 0; i < utf16leName.length; i++) {
            int r = ubyte(utf16leName[i]);
            hash = (((hash >> 1) | (hash << 15)) + r) & 0xFFFF;
        }

        return hash;
    }

    /**
     * Copies bytes 0 and 1 over bytes 2 and 3, then sums from byte 2, so the sum covers bytes 0, 1
     * and 4 to 31 in order, leaving out the checksum field; bytes 2 and 3 are later overwritten by
     * setPRIM_SetChecksum.
     */
    private int calcChecksum(byte[] buf, int offset, int length) {
        buf[offset + 2] = buf[offset + 0];
        buf[offset + 3] = buf[offset + 1];

        return calcChecksum(buf, offset + 2, length - 2, 0);
    }

    /**
     * Rotate-right-by-one-then-add over 16 bits; the mask drops bits shifted above bit 15. The
     * incoming value continues the sum from earlier slots.
     */
    private int calcChecksum(byte[] buf, int offset, int length, int setChecksum) {
        for (int i = offset; i < offset + length; i++) {
            int r = ubyte(buf[i]);
            setChecksum = (((setChecksum >> 1) | (setChecksum << 15)) + r) & 0xFFFF;
        }
        return setChecksum;
    }

    public String getPath() {
        return path;
    }

    /**
     * Resolves a path through the cache, reading each missing ancestor recursively. The root is
     * taken from the partition; any other path must name an existing directory entry in its
     * parent, else null. New directories are cached.
     */
    private ExFATDirectory readDir(String path) {
        ExFATDirectory directory = exFATPartitionFS.getCachedDir(path);
        if (directory != null) {
            return directory;
        }

        String parentPath = getParent(path);
        String dirName = getName(path);

        if (parentPath == null) {
            directory = exFATPartitionFS.getCachedDir("/");
            if (directory != null) {
                return directory;
            }

            directory = exFATPartitionFS.getRootDir();
            exFATPartitionFS.addDirToCache(directory);
            return directory;
        }

        ExFATDirectory parentDir = readDir(parentPath);
        if (parentDir == null) {
            return null;
        }

        DirEntry dirEntry = parentDir.getDirEntry(dirName);
        if (dirEntry == null || !dirEntry.isDir) {
            return null;
        }

        directory = new ExFATDirectory(exFATPartitionFS, path, dirEntry);

        exFATPartitionFS.addDirToCache(directory);
        return directory;
    }

    /**
     * "/a/b" gives "/a", "/a" gives "/", and "/" or a path with no slash gives null.
     */
    private String getParent(String path) {
        if (path.equals("/")) {
            return null;
        }
        int sepId = path.lastIndexOf('/');
        if (sepId == -1) {
            return null;
        }
        if (sepId == 0) {
            return "/";
        }
        return path.substring(0, sepId);
    }

    /**
     * Returns the text after the last slash, e.g. "/a/b" gives "b", or the whole path if there is
     * no slash.
     */
    private String getName(String path) {
        int sepId = path.lastIndexOf('/');
        if (sepId == -1) {
            return path;
        } else {
            return path.substring(sepId + 1);
        }

    }

    /**
     * Turns a signed byte into 0..255 so sums and hashes add positive values.
     */
    private int ubyte(byte b) {
        return b & 0xFF;
    }

    /**
     * Steps through a directory's 32-byte slots over the cluster buffers of a SimpleClusterStream.
     * Each returned entry is a view into the current buffer, and entryIndex counts slots from the
     * directory's start. Once the stream is exhausted it is set to null and later calls return
     * null.
     */
    public static class DirectoryEntryIterator {
        private ExFATFileAllocationTable.SimpleClusterStream strm;
        private int entryIndex;
        private GenericDirectoryEntry currentDirEntry;

        public DirectoryEntryIterator(ExFATFileAllocationTable.SimpleClusterStream strm) {
            this.strm = strm;
            this.currentDirEntry = null;
            this.entryIndex = -1;
        }

        /**
         * With clusterSize 4096 there are 128 slots per cluster; slot 130 is in cluster 1 at
         * offset 130*32 - 4096 = 64. Later next calls continue from this slot.
         */
        public GenericDirectoryEntry getIndexedDirEntry(int index) {
            if (strm == null) {
                return null;
            }

            int clusterIndex = index / (strm.getClusterSize() / 32);
            byte[] buf = strm.getIndexCluster(clusterIndex);
            if (buf == null) {
                return null;
            }
            int offset = index * 32 - clusterIndex * strm.getClusterSize();
            entryIndex = index;

            currentDirEntry = new GenericDirectoryEntry(buf, offset, entryIndex);

            return currentDirEntry;
        }

        /**
         * The first call loads the first cluster; later calls step 32 bytes and load the next
         * cluster when the current buffer ends.
         */
        public GenericDirectoryEntry getNextDirEntry() {
            if (currentDirEntry == null) {
                if (strm == null) {
                    return null;
                }
                byte[] buf = strm.getFirstCluster();

                if (buf == null) {
                    currentDirEntry = null;
                    return null;
                }

                entryIndex = 0;
                currentDirEntry = new GenericDirectoryEntry(buf, 0, entryIndex);
            } else {
                entryIndex++;
                currentDirEntry = currentDirEntry.next();
                if (currentDirEntry == null) {
                    byte[] buf = strm.getNextCluster();

                    if (buf == null) {
                        currentDirEntry = null;
                        strm = null;
                        return null;
                    }

                    currentDirEntry = new GenericDirectoryEntry(buf, 0, entryIndex);
                }
            }

            return currentDirEntry;
        }

        /**
         * Like getNextDirEntry, but crossing a cluster boundary asks the stream for a new cluster,
         * letting writeDirEntry step past the current end.
         */
        public GenericDirectoryEntry getNextNewDirEntry() {
            if (currentDirEntry == null) {
                if (strm == null) {
                    return null;
                }
                byte[] buf = strm.getFirstCluster();

                if (buf == null) {
                    currentDirEntry = null;
                    return null;
                }

                entryIndex = 0;
                currentDirEntry = new GenericDirectoryEntry(buf, 0);
            } else {
                entryIndex++;
                currentDirEntry = currentDirEntry.next();
                if (currentDirEntry == null) {
                    byte[] buf = strm.getNextNewCluster();

                    if (buf == null) {
                        currentDirEntry = null;
                        strm = null;
                        return null;
                    }

                    currentDirEntry = new GenericDirectoryEntry(buf, 0, entryIndex);
                }
            }

            return currentDirEntry;
        }

        /**
         * True at the last slot of a buffer, e.g. offset 4064 with 4096-byte clusters; false once
         * the stream or current entry is null.
         */
        public boolean isLastEntryInCluster() {
            return strm != null && currentDirEntry != null ? currentDirEntry.getOffset() == strm.getClusterSize() - 32 : false;
        }

        public boolean isLastCluster() {
            return strm != null && currentDirEntry != null ? strm.isLastCluster() : false;
        }

        public GenericDirectoryEntry getCurrentDirEntry() {
            return currentDirEntry;
        }

        /**
         * Cluster number of the buffer the stream loaded last, which holds the current slot; it
         * relies on the stream still being set.
         */
        public long getCurrentClusterNumber() {
            return strm.getLastClusterNumber();
        }
    }

    /**
     * A 32-byte view at an offset in a cluster buffer. Setters change that shared buffer only, so
     * the change reaches disk only when the caller writes the cluster.
     */
    public static class GenericDirectoryEntry extends DiskDriver.Struct {

        protected int entryIndex;

        public GenericDirectoryEntry(byte[] buf, int offset) {
            this(buf, offset, -1);
        }

        public GenericDirectoryEntry(byte[] buf, int offset, int entryIndex) {
            super(buf, offset, 32);
            this.entryIndex = entryIndex;
        }

        /**
         * Returns a view of the next slot in the same buffer, or null when it would start past the
         * buffer's end.
         */
        GenericDirectoryEntry next() {
            int newOffset = offset + 32;
            if (newOffset >= buf.length) {
                return null;
            } else {
                return new GenericDirectoryEntry(buf, newOffset, entryIndex + 1);
            }
        }

        public int getEntryType() {
            return getUByte(0);
        }

        public void setEntryType(int entryType) {
            setUByte(0, entryType);
        }

        /**
         * Zeroes only this slot's 32 bytes, not the rest of the buffer.
         */
        public void clear() {
            Arrays.fill(buf, offset, offset + 32, (byte) 0);
        }

        public long getFirstCluster() {
            return getUInt(20);
        }

        public void setFirstCluster(long firstCluster) {
            setUInt(20, firstCluster);
        }

        public long getDataLength() {
            return getLongLong(24);
        }

        public void setDataLength(long dataLength) {
            setLongLong(24, dataLength);
        }

        /**
         * Entry type bits: 0x80 marks in use, 0x40 a secondary entry, 0x20 a benign entry.
         */
        public boolean isCritical() {
            return (getEntryType() & 0x20) == 0;
        }

        public boolean isBenign() {
            return !isCritical();
        }

        public boolean isPrimary() {
            return (getEntryType() & 0x40) == 0;
        }

        public boolean isSecondary() {
            return !isPrimary();
        }

        public boolean isInUse() {
            return (getEntryType() & 0x80) != 0;
        }

        /**
         * Only type 0 ends the directory; a removed entry keeps its other type bits and is just
         * not in use.
         */
        public boolean isEndMarker() {
            return getEntryType() == 0x00;
        }

        public int getPRIM_SecondaryCount() {
            return getUByte(1);
        }

        public int getPRIM_SetChecksum() {
            return getWord(2);
        }

        public void setPRIM_SetChecksum(int setChecksum) {
            setWord(2, setChecksum);
        }

        public int getPRIM_GeneralPrimaryFlags() {
            return getWord(4);
        }

        public boolean PRIM_isAllocationPossible() {
            return (getPRIM_GeneralPrimaryFlags() & 0x01) != 0;
        }

        /**
         * Flag bit 1 set means no FAT chain, so a cleared bit means the data follows the FAT.
         */
        public boolean PRIM_isFATChain() {
            return (getPRIM_GeneralPrimaryFlags() & 0x02) == 0;
        }

        public boolean PRIM_isContigousData() {
            return !PRIM_isFATChain();
        }

        public int getSEC_GeneralSecondaryFlags() {
            return getUByte(1);
        }

        public void setSEC_GeneralSecondaryFlags(int flags) {
            setUByte(1, flags);
        }

        public boolean SEC_isAllocationPossible() {
            return (getSEC_GeneralSecondaryFlags() & 0x01) != 0;
        }

        public boolean SEC_isFATChain() {
            return (getSEC_GeneralSecondaryFlags() & 0x02) == 0;
        }

        public boolean SEC_isContigousData() {
            return !SEC_isFATChain();
        }

        public boolean isAllocationPossible() {
            if (isPrimary()) {
                return PRIM_isAllocationPossible();
            } else {
                return SEC_isAllocationPossible();
            }
        }

        public boolean isFATChain() {
            if (isPrimary()) {
                return PRIM_isFATChain();
            } else {
                return SEC_isFATChain();
            }
        }

        public boolean isContigousData() {
            return !isFATChain();
        }

        public boolean entryAllocationBitmap() {
            return getEntryType() == 0x81;
        }

        public boolean entryUpcaseTable() {
            return getEntryType() == 0x82;
        }

        public boolean entryVolumeLabel() {
            return getEntryType() == 0x83;
        }

        public boolean entryFile() {
            return getEntryType() == 0x85;
        }

        public boolean entryVolumeGUID() {
            return getEntryType() == 0xA0;
        }

        public boolean entryTexFATPadding() {
            return getEntryType() == 0xA1;
        }

        public boolean entryWindowsCEAccessControlTable() {
            return getEntryType() == 0xA2;
        }

        public boolean entryStreamExtension() {
            return getEntryType() == 0xC0;
        }

        public boolean entryFileName() {
            return getEntryType() == 0xC1;
        }

        public int getUC_TableChecksum() {
            return getInt(4);
        }

        public int getVL_CharacterCount() {
            return getUByte(1);
        }

        public String getVL_VolumeLabel() {
            return getUnicodeString(2, getVL_CharacterCount() * 2);
        }

        public int getFIL_SecondaryCount() {
            return getUByte(1);
        }

        public void setFIL_SecondaryCount(int secondaryCount) {
            setUByte(1, secondaryCount);
        }

        public int getFIL_SetChecksum() {
            return getWord(2);
        }

        public int getFIL_FileAttributes() {
            return getWord(4);
        }

        public void setFIL_FileAttributes(int fattr) {
            setUByte(4, fattr);
        }

        public int getFIL_CreateTimestamp() {
            return getInt(8);
        }

        public void setFIL_CreateTimestamp(Date date) {
            setFIL_CreateTimestamp(ExFATUtil.timestampFromDate(date));
        }

        public void setFIL_CreateTimestamp(int timestamp) {
            setInt(8, timestamp);
        }

        public int getFIL_LastModifiedTimestamp() {
            return getInt(12);
        }

        public void setFIL_LastModifiedTimestamp(Date date) {
            setFIL_LastModifiedTimestamp(ExFATUtil.timestampFromDate(date));
        }

        public void setFIL_LastModifiedTimestamp(int timestamp) {
            setInt(12, timestamp);
        }

        public int getFIL_LastAccessedTimestamp() {
            return getInt(16);
        }

        public void setFIL_LastAccessedTimestamp(Date date) {
            setFIL_LastAccessedTimestamp(ExFATUtil.timestampFromDate(date));
        }

        public void setFIL_LastAccessedTimestamp(int timestamp) {
            setInt(16, timestamp);
        }

        public int getFIL_Create10msIncrement() {
            return getUByte(20);
        }

        public void setFIL_Create10msIncrement(int inc) {
            setUByte(20, inc);
        }

        public int getFIL_LastModified10msIncrement() {
            return getUByte(21);
        }

        public void setFIL_LastModified10msIncrement(int inc) {
            setUByte(21, inc);
        }

        public int getFIL_CreateTimezoneOffset() {
            return getUByte(22);
        }

        public void setFIL_CreateTimezoneOffset(int tzoff) {
            setUByte(22, tzoff);
        }

        public int getFIL_LastModifiedTimezoneOffset() {
            return getUByte(23);
        }

        public void setFIL_LastModifiedTimezoneOffset(int tzoff) {
            setUByte(23, tzoff);
        }

        public int getFIL_LastAccessedTimezoneOffset() {
            return getUByte(24);
        }

        public void setFIL_LastAccessedTimezoneOffset(int tzoff) {
            setUByte(24, tzoff);
        }

        public String getGUID_VolumeGuid() {
            return getGUID(6);
        }

        public int getSTRM_NameLength() {
            return getUByte(3);
        }

        public void setSTRM_NameLength(int length) {
            setUByte(3, length);
        }

        public int getSTRM_NameHash() {
            return getWord(4);
        }

        public void setSTRM_NameHash(int hash) {
            setWord(4, hash);
        }

        public long getSTRM_ValidDataLength() {
            return getLongLong(8);
        }

        public void setSTRM_ValidDataLength(long length) {
            setLongLong(8, length);
        }

        /**
         * Reads the 15 UTF-16 characters stored in bytes 2 to 31.
         */
        public String getFNAM_FileName() {
            return getUnicodeString(2, 30);
        }

        public void setFNAM_FileName(String name) {
            setUnicodeString(2, 30, name);
        }

        /**
         * Builds a one-line debug summary; fields are chosen by entry type and in-use state.
         */
        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append("GDE[");
            if (entryIndex >= 0) {
                result.append("#").append(Integer.toString(entryIndex) + ",");
            }
            if (!isInUse()) {
                if (getEntryType() == 0) {
                    result.append("0x").append(hex2(getEntryType())).append("-EndMarker");
                } else {
                    result.append("0x").append(hex2(getEntryType())).append("-unused");
                }
            } else {
                switch (getEntryType()) {
                case 0x85:
                    result.append("0x85-File");
                    result.append(",fattr=").append(hex4(getFIL_FileAttributes()));
                    result.append(",lmod=").append(hex8(getFIL_LastModifiedTimestamp()));
                    break;
                case 0xC0:
                    result.append("0xC0-StreamExtension");
                    result.append(",nlen=").append(hex2(getSTRM_NameLength()));
                    result.append(",nhash=").append(hex4(getSTRM_NameHash()));
                    result.append(",vdlen=").append(hex16(getSTRM_ValidDataLength()));
                    break;
                case 0xC1:
                    result.append("0xC1-FileName");
                    result.append(",fname=").append(getFNAM_FileName());
                    break;
                case 0x81:
                    result.append("0x81-AllocationBitmap");
                    break;
                case 0x82:
                    result.append("0x82-UpCaseTable");
                    result.append(",tabchk=").append(hex8(getUC_TableChecksum()));
                    break;
                case 0x83:
                    result.append("0x83-VolumeLabel");
                    result.append(",label=").append(getVL_VolumeLabel());
                    break;
                case 0xA0:
                    result.append("0xA0-VolumeGUID");
                    result.append(",guid=").append(getGUID_VolumeGuid());
                    break;
                case 0xA1:
                    result.append("0xA1-TexFATPadding");
                    break;
                case 0xA2:
                    result.append("0xA2-WindowsCEAccessControlTable");
                    break;
                default:
                    result.append("0x").append(hex2(getEntryType())).append("-unknown");
                }

                if (isPrimary()) {
                    if (entryFile()) {
                        result.append(",#sec=").append(hex2(getFIL_SecondaryCount()));
                        result.append(",chk=").append(hex4(getFIL_SetChecksum()));
                    } else {
                        result.append(",#sec=").append(hex2(getPRIM_SecondaryCount()));
                        result.append(",chk=").append(hex4(getPRIM_SetChecksum()));
                    }
                }

                if (isAllocationPossible()) {
                    result.append(",alloc");
                }
                if (isFATChain()) {
                    result.append(",FAT");
                }
                if (getFirstCluster() == 0) {
                    result.append(",nocluster");
                } else {
                    result.append(",clus=").append(hex8(getFirstCluster()));
                    result.append(",len=").append(hex16(getDataLength()));
                }
            }
            result.append("]");

            return result.toString();
        }

        public int getEntryIndex() {
            return entryIndex;
        }

        public void setEntryIndex(int entryIndex) {
            this.entryIndex = entryIndex;
        }
    }

    /**
     * In-memory form of a file entry set. nameHash -1 means not yet computed; entryIndex is the
     * primary slot, and a negative value means the entry has no slot yet.
     */
    public static class DirEntry {
        long clusterNum;
        boolean hasFATChain;
        String name;
        int nameHash;
        boolean isDir;
        long filesize;
        Date timestamp;
        int entryIndex;

        public DirEntry(long clusterNum, boolean hasFATChain, String name, int nameHash, boolean isDir, long filesize, Date timestamp,
            int entryIndex) {
            this.clusterNum = clusterNum;
            this.hasFATChain = hasFATChain;
            this.name = name;
            this.nameHash = nameHash;
            this.isDir = isDir;
            this.filesize = filesize;
            this.timestamp = timestamp;
            this.entryIndex = entryIndex;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("DIR['").append(name).append("',#").append(clusterNum).append(",").append(hasFATChain ? "FAT," : "")
                .append(isDir ? "DIR," : "").append("size=").append(filesize).append(",idx=").append(entryIndex).append(",nh=")
                .append(nameHash).append("]");
            return sb.toString();
        }
    }

    /**
     * Pairs a cluster number with a byte offset inside that cluster.
     */
    public static class DirEntryPosition {
        public long cluster;
        public int offset;

        public DirEntryPosition(long cluster, int offset) {
            this.cluster = cluster;
            this.offset = offset;
        }
    }

    /**
     * A run of free slots starting at dirEntryIndex; a count of 0 marks the end-marker slot, with
     * free space to the directory's end.
     */
    private static class Gap {
        public int dirEntryIndex;
        public int numEmptyDirEntries;

        public Gap(int dirEntryIndex, int numEmptyDirEntries) {
            this.dirEntryIndex = dirEntryIndex;
            this.numEmptyDirEntries = numEmptyDirEntries;
        }

        @Override
        public String toString() {
            return "GAP[" + dirEntryIndex + "," + numEmptyDirEntries + "]";
        }
    }
}
