package de.bratano.tcplugins.usbstick.exfat;

import static de.bratano.tcplugins.usbstick.TestImages.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.TestImages;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.usbdriver.SimUsb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The exFAT jobs through the program's own join (DiskDriver over SimUsb, then the factory's
 * ExFATFileImpl) on an image made by mkfs.exfat with 512-byte clusters, so that 16 entries fill a
 * directory cluster. exfatprogs has no copy tool: the files are written by the plugin, fsck.exfat
 * checks the volume, and a fresh DiskDriver reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExFATFileImplTest {

	private static final String LONG = "A file name longer than 15 chars.bin";
	private static final String SUB = "/Sub folder with a long name";
	private static final long TIME = 1262403246000L; // 2010-01-02 03:34:06 UTC, even seconds

	private File img;
	private DiskDriver diskDriver;
	private NTFSFileFactoryImpl factory;

	@Before
	public void makeImage() {
		img = TestImages.emptyImage(8);
		sh("mkfs.exfat -c 512 -L STICK '" + img + "'");
		open();
	}

	@After
	public void close() {
		diskDriver.close();
	}

	private void open() {
		diskDriver = new DiskDriver(new SimUsb(img.getPath()));
		diskDriver.init();
		factory = new NTFSFileFactoryImpl(diskDriver);
	}

	private FileInterface file(String path) {
		return factory.createFileInstance(path);
	}

	private DiskDriver.ExFATPartitionFS fs() {
		return (DiskDriver.ExFATPartitionFS) diskDriver.parsePath("/").partitionFS;
	}

	private Map<String, FileInterface> list(String dir) {
		Map<String, FileInterface> files = new TreeMap<>();
		for (FileInterface f : file(dir).listFiles()) {
			files.put(f.getName(), f);
		}
		return files;
	}

	private static byte[] data(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	private void copyIn(String path, int size, long time) throws IOException {
		try (OutputStream out = file(path).createOutputStream(new Date(time))) {
			out.write(data(size));
		}
	}

	private byte[] copyOut(String path) throws IOException {
		try (InputStream in = file(path).createInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reopens the image: fsck.exfat finds no error (with -n it exits 0 even when it reports one),
	 * and the free space shown (as the plugin counts it in the bitmap) is what dump.exfat counts
	 * there.
	 */
	private void checkAndReopen() {
		diskDriver.close();
		String fsck = sh("fsck.exfat -n '" + img + "'");
		assertFalse(fsck, fsck.contains("ERROR"));
		String free = sh("dump.exfat '" + img + "' | sed -n 's/^Free Clusters: *//p'").trim();
		open();
		assertEquals(Long.parseLong(free) * 512, fs().getVolumeFreeBytes());
		String info = diskDriver.parsePath("/").partitionFS.getVolumeInfo();
		assertTrue(info, info.contains("'STICK'") && info.contains(diskDriver.readableSize(fs().getVolumeFreeBytes()) + " free"));
	}

	@Test
	public void copiesInFragmentedListsAndCopiesOut() throws Exception {
		copyIn("/a.bin", 2000, TIME);
		copyIn("/gap.bin", 1500, TIME);
		copyIn("/c.bin", 10, TIME);
		assertTrue(file("/gap.bin").delete());
		assertEquals("gap.bin", file("/gap.bin").getName());
		// 10 clusters into the 3-cluster gap and on after c.bin; the odd second is dropped
		copyIn("/" + LONG, 5000, TIME + 1000);
		assertTrue(fs().getRootDir().getDirEntry(LONG).hasFATChain);

		checkAndReopen();
		Map<String, FileInterface> root = list("/");
		assertEquals("[" + LONG + ", a.bin, c.bin]", root.keySet().toString());
		assertEquals(5000, root.get(LONG).length());
		assertEquals(TIME, root.get(LONG).lastModified());
		assertEquals(10, root.get("c.bin").length());
		assertArrayEquals(data(5000), copyOut("/" + LONG));
		assertArrayEquals(data(2000), copyOut("/A.BIN"));
	}

	@Test
	public void makesDeletesRenamesMovesAndSetsTime() throws Exception {
		assertTrue(file(SUB).mkdir());
		// 6 empty files (18 entries) grow the folder into the free cluster beside it; "deep" takes
		// the next one, so 4 more files (33 entries) turn the folder into a cluster chain
		for (int i = 0; i < 10; i++) {
			assertTrue(i != 6 || file(SUB + "/deep").mkdir());
			copyIn(SUB + "/file " + i + ".txt", i < 6 ? 0 : 700, TIME);
		}
		copyIn("/Ärger.txt", 10, TIME);
		assertFalse(file(SUB.toUpperCase()).mkdir());
		assertFalse(file("/missing/new").mkdir());
		assertThrows(IOException.class, () -> copyIn("/äRGER.TXT", 10, TIME));
		assertFalse(file(SUB + "/file 1.txt").renameTo(file(SUB + "/FILE 2.TXT")));

		assertTrue(file(SUB + "/file 9.txt").renameTo(file(SUB + "/deep/moved with a long name.txt")));
		assertTrue(file(SUB + "/deep").renameTo(file("/deeper")));
		assertTrue(file(SUB + "/deep").mkdir());
		assertEquals(0, file(SUB + "/deep").listFiles().length);
		assertTrue(file("/deeper/moved with a long name.txt").setLastModified(TIME + 4000));
		assertTrue(file(SUB + "/file 1.txt").delete());
		assertTrue(file(SUB + "/deep").delete());
		assertTrue(file("/empty").mkdir());
		assertTrue(file("/empty").delete());

		checkAndReopen();
		assertEquals("[" + SUB.substring(1) + ", deeper, Ärger.txt]", list("/").keySet().toString());
		assertEquals("[file 0.txt, file 2.txt, file 3.txt, file 4.txt, file 5.txt, file 6.txt, file 7.txt, file 8.txt]",
			list(SUB).keySet().toString());
		FileInterface moved = list("/deeper").get("moved with a long name.txt");
		assertEquals(TIME + 4000, moved.lastModified());
		assertArrayEquals(data(700), copyOut("/deeper/moved with a long name.txt"));
	}

	@Test
	public void newEntriesLeaveTheEntriesBehindAFreedSetAlone() throws Exception {
		// the root (16 slots a cluster) holds 3 volume entries, a.bin, this name's 4 slots and c.bin;
		// each reopen reads the freed slots again, and no new entry set may run over c.bin
		copyIn("/a.bin", 10, TIME);
		copyIn("/b with a longer name.bin", 20, TIME);
		copyIn("/c.bin", 30, TIME);
		assertTrue(file("/b with a longer name.bin").delete());
		checkAndReopen();
		copyIn("/d.bin", 40, TIME);
		copyIn("/e.bin", 50, TIME);
		checkAndReopen();
		copyIn("/f.bin", 60, TIME);

		checkAndReopen();
		assertEquals("[a.bin, c.bin, d.bin, e.bin, f.bin]", list("/").keySet().toString());
		assertArrayEquals(data(30), copyOut("/c.bin"));
		assertArrayEquals(data(60), copyOut("/f.bin"));
	}

	@Test
	public void upCasesThroughTheVolumesCompressedTable() {
		// mkfs.exfat's table skips identity runs from 0x0587 on; these letters lie in and past them
		assertEquals("ÄΩḀᾈ中Ａ", fs().toUpCaseName("äωḁᾀ中ａ"));
	}

	@Test
	public void copyInThatDoesNotFitLeavesTheVolumeAsItWas() throws Exception {
		long free = fs().getVolumeFreeBytes();
		assertThrows(IOException.class, () -> copyIn("/big.bin", (int) free + 1, TIME));
		assertEquals(free, fs().getVolumeFreeBytes());
		copyIn("/fits.bin", (int) free, TIME);
		assertEquals(0, fs().getVolumeFreeBytes());
		checkAndReopen();
		assertEquals("[fits.bin]", list("/").keySet().toString());
	}
}
