package de.bratano.tcplugins.usbstick.ntfs;

import static de.bratano.tcplugins.usbstick.TestImages.emptyImage;
import static de.bratano.tcplugins.usbstick.TestImages.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.usbdriver.DeviceMassStorageInterface;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageInterface;
import de.bratano.tcplugins.usbstick.usbdriver.SimUsb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NTFS sticks made with mkntfs and filled with ntfs-3g (FUSE mount and ntfscp), opened through
 * DiskDriver over SimUsb and NTFSFileFactoryImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class NTFSFileFactoryImplTest {

	private static File src;
	private static File ntfs;
	private static File ntfs512;
	private static File mbr;
	private static File gpt;

	@BeforeClass
	public static void makeImages() {
		ntfs = emptyImage(16);
		src = new File(ntfs.getParentFile(), "src");
		String d = "cd '" + ntfs.getParent() + "' && ";
		// small.txt is resident; frag.bin is appended to in turns with sub/filler.bin, so it is
		// fragmented; c is a compressed folder and comp.txt starts with a unit of zeros (a hole)
		sh(d + "mkdir -p src m && echo hello ntfs > src/small.txt && head -c 300000 /dev/urandom > src/big.bin"
				+ " && head -c 65536 /dev/zero > src/comp.txt && seq 1 20000 >> src/comp.txt"
				+ " && mkntfs -F -Q -q -L TESTVOL stick.img && " + mounted("stick.img",
				"mkdir m/sub m/c m/many && touch $(seq -f m/many/f%g.txt 300) && setfattr -n system.ntfs_attrib_be -v 0x00000800 m/c"
				+ " && cp src/small.txt m/ && cp src/comp.txt m/c/ && cp src/big.bin m/sub/"
				+ " && for i in $(seq 10); do head -c 4096 /dev/urandom | tee -a src/frag.bin >> m/frag.bin;"
				+ " head -c 4096 /dev/zero >> m/sub/filler.bin; done"
				+ " && touch -d '2021-03-04 05:06:07 UTC' m/small.txt"));
		assertFalse(sh("ntfsinfo -v -F /frag.bin " + ntfs).contains("(fragments: 1)"));
		assertTrue(sh("ntfsinfo -v -F /c/comp.txt " + ntfs).contains("<HOLE>"));

		// 512-byte clusters: res.bin is resident and longer than a cluster; c/ is compressed. last/
		// gets index blocks for 150 long names, which are removed again; the volume is filled and f2
		// freed, so 250 files in last/ grow the MFT in one far run, wider than its first (an LCN
		// offset of 3 bytes and a length of 2), which holds the records of all files made then
		ntfs512 = new File(src.getParentFile(), "ntfs512.img");
		sh(d + "head -c 600 src/big.bin > src/res.bin && truncate -s 24M ntfs512.img && mkntfs -F -Q -q -c 512 ntfs512.img && "
				+ mounted("ntfs512.img", "mkdir m/last && touch $(seq -f m/last/%0200g 150) && rm m/last/*"
				+ " && head -c 1M /dev/zero > m/f1 && head -c 1M /dev/zero > m/f2 && { cat /dev/zero > m/f3 2>/dev/null; rm m/f2; }"
				+ " && touch $(seq -f m/last/f%g 250) && mkdir m/c && setfattr -n system.ntfs_attrib_be -v 0x00000800 m/c"
				+ " && cp src/res.bin src/comp.txt m/c/ && cp src/res.bin m/ && cp src/small.txt m/last/"));
		String[] mftLastRun = sh("ntfsinfo -v -i 0 " + ntfs512 + " | sed -n '/attribute .DATA/,/attribute .BITMAP/p'"
				+ " | awk '/^\\t\\t\\t0x/ { run = $2 \" \" $3 } END { print run }'").trim().split(" ");
		assertTrue(Arrays.toString(mftLastRun), Long.decode(mftLastRun[0]) > 0x8020 && Long.decode(mftLastRun[1]) >= 0x80);

		// MBR: FAT, NTFS, exFAT (whose boot sector gives partition offset 0, as mkfs.exfat writes it
		// into a file), and an extended partition with a logical NTFS (type 0x07) and FAT16 (0x06) partition
		mbr = emptyImage(30);
		partitions(mbr, "label: dos\nstart=2048,size=8192,type=c\nstart=10240,size=8192,type=7\n"
				+ "start=18432,size=8192,type=7\nstart=26624,size=20480,type=5\n"
				+ "start=28672,size=8192,type=7\nstart=38912,size=8192,type=6\n");
		fatPartition(mbr, "FATVOL", "", 2048);
		ntfsPartition(mbr, "PRIMVOL", 10240);
		sh("truncate -s 4M " + mbr + ".p && mkfs.exfat -L EXVOL " + mbr + ".p >/dev/null");
		putPartition(mbr, 18432);
		ntfsPartition(mbr, "LOGVOL", 28672);
		fatPartition(mbr, "LOGFAT", "-F 16 -s 1", 38912);

		gpt = emptyImage(20);
		partitions(gpt, "label: gpt\nstart=2048,size=8192,type=EBD0A0A2-B9E5-4433-87C0-68B6B72699C7\n"
				+ "start=10240,size=8192,type=EBD0A0A2-B9E5-4433-87C0-68B6B72699C7\n");
		ntfsPartition(gpt, "GPTONE", 2048);
		ntfsPartition(gpt, "GPTTWO", 10240);
	}

	/** Shell text: runs commands with img (in the current folder) mounted at m by ntfs-3g, compression on. */
	private static String mounted(String img, String commands) {
		return "{ ntfs-3g -o compression,no_detach " + img + " m >/dev/null 2>&1 & pid=$!;"
				+ " for i in $(seq 100); do mountpoint -q m && break; sleep 0.1; done;"
				+ " " + commands + "; rc=$?; umount m; wait $pid; [ $rc = 0 ]; }";
	}

	private static void partitions(File img, String table) {
		sh("printf '" + table + "' | sfdisk -q " + img);
	}

	/** A 4 MiB NTFS volume holding small.txt as p.txt, written into img at the given sector. */
	private static void ntfsPartition(File img, String name, int sector) {
		sh("truncate -s 4M " + img + ".p && mkntfs -F -Q -q -L " + name + " " + img + ".p"
				+ " && ntfscp " + img + ".p " + src + "/small.txt p.txt");
		putPartition(img, sector);
	}

	/** A 4 MiB FAT volume holding small.txt as f.txt, written into img at the given sector. */
	private static void fatPartition(File img, String name, String options, int sector) {
		sh("mkfs.fat -C " + options + " -n " + name + " " + img + ".p 4096 >/dev/null && mcopy -i " + img + ".p " + src + "/small.txt ::f.txt");
		putPartition(img, sector);
	}

	private static void putPartition(File img, int sector) {
		sh("dd if=" + img + ".p of=" + img + " bs=512 seek=" + sector + " conv=notrunc status=none && rm " + img + ".p");
	}

	private static DiskDriver disk(File img) {
		DiskDriver dd = new DiskDriver(new SimUsb(img.getPath()));
		dd.init();
		return dd;
	}

	private static FileFactory open(File img) {
		return new NTFSFileFactoryImpl(disk(img));
	}

	private static byte[] read(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	private static byte[] source(String name) throws IOException {
		return Files.readAllBytes(new File(src, name).toPath());
	}

	private static List<String> names(FileInterface[] files) {
		List<String> names = new ArrayList<String>();
		for (FileInterface f : files) {
			names.add(f.getName());
		}
		return names;
	}

	@Test
	public void listsNamesSizesDatesAndVolumeName() throws IOException {
		FileFactory ff = open(ntfs);
		FileInterface[] root = ff.createFileInstance("/").listFiles();
		assertEquals(Arrays.asList("c", "many", "sub", "frag.bin", "small.txt"), names(root));
		assertTrue(root[2].isDirectory());
		FileInterface small = root[4];
		assertTrue(small.isFile());
		assertEquals(11, small.length());
		assertEquals(1614834367000L, small.lastModified());
		FileInterface[] sub = ff.createFileInstance("/sub").listFiles();
		assertEquals(Arrays.asList("big.bin", "filler.bin"), names(sub));
		assertEquals(300000, sub[0].length());
		assertFalse(ff.createFileInstance("/sub/missing.txt").exists());
		// 300 names need a B-tree of several index blocks
		List<String> many = names(ff.createFileInstance("/many").listFiles());
		assertEquals(300, many.size());
		assertEquals(300, new HashSet<String>(many).size());
		assertTrue(many.contains("f1.txt") && many.contains("f300.txt"));

		String info = disk(ntfs).parsePath("/").partitionFS.getVolumeInfo();
		assertTrue(info, info.contains("(READONLY) 'TESTVOL'"));
	}

	@Test
	public void copiesOutResidentLargeFragmentedAndCompressedFiles() throws IOException {
		copiesOut(ntfs, "/small.txt", "/sub/big.bin", "/frag.bin", "/c/comp.txt");
		copiesOut(ntfs512, "/res.bin", "/c/res.bin", "/c/comp.txt", "/last/small.txt");
	}

	/** Each path's file read both ways equals the source file of its name. */
	private static void copiesOut(File img, String... paths) throws IOException {
		FileFactory ff = open(img);
		for (String path : paths) {
			FileInterface file = ff.createFileInstance(path);
			byte[] expected = source(path.substring(path.lastIndexOf('/') + 1));
			assertArrayEquals(path, expected, read(file.createInputStream()));
			assertArrayEquals(path, expected, read(file.createInputStreamForMaxSpeed()));
		}
	}

	@Test
	public void writingRefusesWithoutChangingTheImage() throws IOException {
		String before = sh("sha1sum " + ntfs);
		FileFactory ff = open(ntfs);
		try {
			ff.createFileInstance("/new.txt").createOutputStream();
			fail("NTFS is written");
		} catch (IOException expected) {
		}
		assertFalse(ff.createFileInstance("/newdir").mkdir());
		assertFalse(ff.createFileInstance("/small.txt").delete());
		assertFalse(ff.createFileInstance("/sub").delete());
		assertFalse(ff.createFileInstance("/small.txt").renameTo(ff.createFileInstance("/sub/small.txt")));
		assertFalse(ff.createFileInstance("/small.txt").setLastModified(0));
		assertEquals(before, sh("sha1sum " + ntfs));
	}

	@Test
	public void mbrWithExtendedPartitionListsAndReadsEachPartition() throws IOException {
		FileFactory ff = open(mbr);
		List<String> root = names(ff.createFileInstance("/").listFiles());
		assertEquals(Arrays.asList("<DV01LU00P01> FATVOL", "<DV01LU00P02> PRIMVOL", "<DV01LU00P03> EXVOL",
				"<DV01LU00P05> LOGVOL", "<DV01LU00P06> LOGFAT"), root);
		String[] files = { "<DV01LU00P01> FATVOL/f.txt", "<DV01LU00P02> PRIMVOL/p.txt", "<DV01LU00P05> LOGVOL/p.txt",
				"<DV01LU00P06> LOGFAT/f.txt" };
		for (String f : files) {
			assertArrayEquals(f, source("small.txt"), read(ff.createFileInstance("/" + f).createInputStream()));
		}
		assertEquals(Arrays.asList("p.txt"), names(ff.createFileInstance("/<DV01LU00P05> LOGVOL").listFiles()));
		assertEquals(0, ff.createFileInstance("/<DV01LU00P03> EXVOL").listFiles().length);
	}

	@Test
	public void gptListsAndReadsEachBasicDataPartition() throws IOException {
		FileFactory ff = open(gpt);
		List<String> root = names(ff.createFileInstance("/").listFiles());
		assertEquals(2, root.size());
		assertTrue(root.toString(), root.get(0).endsWith(" GPTONE") && root.get(1).endsWith(" GPTTWO"));
		for (String part : root) {
			assertArrayEquals(source("small.txt"), read(ff.createFileInstance("/" + part + "/p.txt").createInputStream()));
		}
	}

	@Test
	public void ejectReachesTheMassStorageInterface() {
		SimUsb usb = new SimUsb(ntfs.getPath());
		int[] ejects = { 0 };
		MassStorageInterface msi = new MassStorageInterface() {
			public void connect() { usb.connect(); }
			public int getCountValidDevices() { return 1; }
			public DeviceMassStorageInterface getValidDevice(int numDev) { return usb; }
			public void close() { usb.close(); }
			public void eject() { ejects[0]++; usb.eject(); }
		};
		DiskDriver dd = new DiskDriver(msi);
		dd.init();
		new NTFSFileFactoryImpl(dd).eject();
		assertEquals(1, ejects[0]);
	}
}
