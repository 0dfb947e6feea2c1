/*
 * Runs the same FAT tests on FAT12, FAT16 and FAT32 images of 2, 8 and 40 MiB. Before each test a
 * shell line fills a host folder with random files and a dated long-named file, formats the image
 * with one sector per cluster, and uses mtools to make /sub and /sub/deep and copy the files in
 * with their dates. The image is then opened through DiskDriver and NTFSFileFactoryImpl. Tests
 * that write close the driver, have fsck.fat check the image and mcopy extract it, and compare the
 * host files with what was written. tearDown closes the driver and removes the host folder.
 */
package de.bratano.tcplugins.usbstick.fat;

import static de.bratano.tcplugins.usbstick.TestImages.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.TestImages;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.usbdriver.SimUsb;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * The FAT jobs through the program's own join (DiskDriver over SimUsb, then the factory's
 * FATFileImpl) on images made by mkfs.fat and mtools with 512-byte clusters, so that 16 entries
 * fill a directory cluster. FAT12 and FAT16 have the fixed root, FAT32 a cluster-chain root.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FATFileImplTest {

	private static final String LONG = "A long file name.txt";
	/** 2021-03-04 05:06:08 local time, as touch and mtools take it. */
	private static final long MTOOLS_TIME = Long.parseLong(sh("date -d '2021-03-04 05:06:08' +%s").trim()) * 1000;
	/**
	 * FAT keeps modification times in 2-second steps, so only even seconds survive the round trip
	 * exactly.
	 */
	private static final long NEW_TIME = 1262403246000L; // 2010-01-02 03:34:06 UTC, even seconds

	/**
	 * The name shows the bit count; each row is the FAT type and the image size in MiB.
	 */
	@Parameters(name = "FAT{0}")
	public static List<Object[]> fatTypes() {
		return Arrays.asList(new Object[][] { { 12, 2 }, { 16, 8 }, { 32, 40 } });
	}

	/**
	 * FAT type handed to mkfs.fat -F.
	 */
	private final int bits;
	/**
	 * Image size in MiB for TestImages.emptyImage.
	 */
	private final int mib;
	private File img;
	/**
	 * Host folder holding the originals that later reads are compared with.
	 */
	private File src;
	private DiskDriver diskDriver;
	private NTFSFileFactoryImpl factory;

	public FATFileImplTest(int bits, int mib) {
		this.bits = bits;
		this.mib = mib;
	}

	@Before
	public void makeImage() throws Exception {
		img = TestImages.emptyImage(mib);
		src = Files.createTempDirectory("fatsrc").toFile();
		// data.bin is 160000 and big.bin 480000 random bytes; echo writes "hello" plus a newline,
		// the 6 bytes checked in listsNamesSizesDatesAndKinds.
		sh("cd '" + src + "' && head -c 160000 /dev/urandom > data.bin && head -c 480000 /dev/urandom > big.bin && echo hello > '" + LONG + "'"
				+ " && touch -d '2021-03-04 05:06:08' data.bin '" + LONG + "'"
				+ " && mkfs.fat -F " + bits + " -s 1 -n STICK '" + img + "' >/dev/null"
				+ " && export MTOOLS_SKIP_CHECK=1 && mmd -i '" + img + "' ::/sub ::/sub/deep"
				+ " && mcopy -m -i '" + img + "' data.bin '" + LONG + "' ::/ && mcopy -m -i '" + img + "' data.bin ::/sub/");
		// -s 1 gives one sector per cluster, MTOOLS_SKIP_CHECK=1 stops mtools refusing the image
		// over its sanity checks, and -m keeps the touched dates.
		open();
	}

	@After
	public void close() {
		diskDriver.close();
		// Runs after the driver is closed, as it is not part of the image.
		sh("rm -rf '" + src + "'");
	}

	private void open() {
		diskDriver = new DiskDriver(new SimUsb(img.getPath()));
		// init() reads the image before the factory is built on the driver, the order every open
		// here follows.
		diskDriver.init();
		factory = new NTFSFileFactoryImpl(diskDriver);
	}

	private FileInterface file(String path) {
		return factory.createFileInstance(path);
	}

	private Set<String> names(String dir) {
		// A TreeSet sorts the names and collapses duplicates, so comparing sizes counts distinct
		// names.
		Set<String> names = new TreeSet<>();
		for (FileInterface f : file(dir).listFiles()) {
			names.add(f.getName());
		}
		return names;
	}

	private byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	private void copyIn(String path, byte[] data, long time) throws Exception {
		try (OutputStream out = file(path).createOutputStream(new Date(time))) {
			out.write(data);
		}
	}

	/**
	 * fsck.fat -n must find no error; then mtools copies the whole partition out, dates kept.
	 */
	private File checkAndExtract() throws Exception {
		// The driver lets go of the image before fsck and mcopy read it.
		diskDriver.close();
		// sh turns a non-zero exit into an AssertionError, so any error fsck reports fails the
		// test.
		sh("fsck.fat -n '" + img + "'");
		File out = Files.createTempDirectory("fatout").toFile();
		// -s copies the directories recursively and -m keeps modification times, so
		// File.lastModified can be compared with the times written.
		sh("MTOOLS_SKIP_CHECK=1 mcopy -s -m -i '" + img + "' ::/ '" + out + "'");
		return out;
	}

	private Set<String> hostNames(File dir) {
		return new TreeSet<>(Arrays.asList(dir.list()));
	}

	@Test
	public void listsNamesSizesDatesAndKinds() {
		TreeMap<String, FileInterface> root = new TreeMap<>();
		for (FileInterface f : file("/").listFiles()) {
			root.put(f.getName(), f);
		}
		assertEquals(Set.of("sub", LONG, "data.bin"), root.keySet());
		assertTrue(root.get("sub").isDirectory());
		assertTrue(root.get(LONG).isFile());
		assertEquals(6, root.get(LONG).length());
		assertEquals(160000, root.get("data.bin").length());
		assertEquals(MTOOLS_TIME, root.get(LONG).lastModified());
		// The partition name ends with the label set by mkfs.fat -n.
		assertTrue(diskDriver.getPartitionNames().get(0).endsWith("> STICK"));
		assertEquals(Set.of("data.bin", "deep"), names("/sub"));
		// Lookup ignores case, so this mixed-case path still finds /sub/data.bin.
		assertTrue(file("/SUB/Data.Bin").isFile());
		assertFalse(file("/sub/missing").exists());
	}

	@Test
	public void copiesOut() throws Exception {
		try (InputStream in = file("/sub/data.bin").createInputStream()) {
			assertArrayEquals(bytes(new File(src, "data.bin")), in.readAllBytes());
		}
	}

	@Test
	public void copiesInWithDateUntilDirectoriesGrow() throws Exception {
		// 12 names of 3 entries each need 36 entries: more than two 16-entry clusters
		byte[] data = bytes(new File(src, "data.bin"));
		byte[] big = bytes(new File(src, "big.bin"));
		copyIn("/big.bin", big, NEW_TIME); // on FAT12 its chain has entries across FAT sector ends
		// i runs 10 to 21, so each file holds 1000 to 2100 bytes and is dated NEW_TIME plus 20 to
		// 42 seconds.
		for (int i = 10; i < 22; i++) {
			copyIn("/Copied file number " + i + ".dat", Arrays.copyOf(data, 100 * i), NEW_TIME + 2000 * i);
			copyIn("/sub/Copied file number " + i + ".dat", Arrays.copyOf(data, 100 * i), NEW_TIME + 2000 * i);
		}
		// /sub had data.bin and deep, so 2 + 12 = 14 names.
		assertEquals(14, names("/sub").size());

		File out = checkAndExtract();
		for (String dir : new String[] { "", "sub/" }) {
			for (int i = 10; i < 22; i++) {
				File f = new File(out, dir + "Copied file number " + i + ".dat");
				assertArrayEquals(f.getPath(), Arrays.copyOf(data, 100 * i), bytes(f));
				assertEquals(f.getPath(), NEW_TIME + 2000 * i, f.lastModified());
			}
		}
		assertArrayEquals(big, bytes(new File(out, "big.bin")));
		// The root had sub, the long-named file and data.bin; big.bin and 12 copies give 3 + 1 +
		// 12 = 16.
		assertEquals(16, hostNames(out).size());
	}

	@Test
	public void writesAndRenamesANameOverThreeDirectoryClusters() throws Exception {
		// /sub holds 4 entries and 4 more names of 2 entries each; a name of 250 characters takes
		// 21 entries from entry 12 on, over three 16-entry clusters, two of them appended
		for (int i = 0; i < 4; i++) {
			assertTrue(file("/sub/d" + i).mkdir());
		}
		copyIn("/sub/" + "N".repeat(250), "long".getBytes(), NEW_TIME);
		// Renaming keeps the name length at 250, so the renamed name needs the same 21 entries.
		assertTrue(file("/sub/" + "N".repeat(250)).renameTo(file("/sub/" + "M".repeat(250))));

		File out = checkAndExtract();
		assertEquals(Set.of("data.bin", "deep", "d0", "d1", "d2", "d3", "M".repeat(250)), hostNames(new File(out, "sub")));
		assertArrayEquals("long".getBytes(), bytes(new File(out, "sub/" + "M".repeat(250))));
	}

	@Test
	public void makesDeletesRenamesMovesAndSetsTime() throws Exception {
		assertTrue(file("/New folder with a long name").mkdir());
		assertTrue(file("/empty").mkdir());
		assertFalse(file("/missing/new").mkdir());
		// With the parent folder missing, no stream is made and null is returned.
		assertNull(file("/missing/new.txt").createOutputStream(new Date(NEW_TIME)));
		assertEquals(0, file("/empty").listFiles().length);
		assertTrue(file("/empty").delete());
		// the first new cluster is the one /empty had; /empty made anew must not use it
		copyIn("/New folder with a long name/inside.txt", "inside".getBytes(), NEW_TIME);
		assertTrue(file("/empty").mkdir());
		copyIn("/empty/again.txt", "again".getBytes(), NEW_TIME);
		// /sub still holds data.bin and deep, so deleting it fails.
		assertFalse(file("/sub").delete());
		assertTrue(file("/data.bin").delete());
		assertTrue(file("/" + LONG).renameTo(file("/Renamed to another long name.txt")));
		// Moving into a folder that does not exist fails and leaves the source in place.
		assertFalse(file("/sub/data.bin").renameTo(file("/missing/moved.bin")));
		assertTrue(file("/sub/data.bin").renameTo(file("/sub/deep/moved.bin")));
		assertTrue(file("/sub/deep").renameTo(file("/Deep moved")));
		// moved back, the directory shows what was added to it while away
		copyIn("/Deep moved/meanwhile.txt", "meanwhile".getBytes(), NEW_TIME);
		assertTrue(file("/Deep moved").renameTo(file("/sub/deep")));
		assertEquals(Set.of("moved.bin", "meanwhile.txt"), names("/sub/deep"));
		// Moved away again, so /sub ends empty on the host and the moved file is read back from
		// Deep moved.
		assertTrue(file("/sub/deep").renameTo(file("/Deep moved")));
		FileInterface renamed = file("/Renamed to another long name.txt");
		assertTrue(renamed.setLastModified(NEW_TIME));
		// Setting the time twice checks that the second stamp replaces the first; NEW_TIME + 4000
		// is what the host sees.
		assertTrue(renamed.setLastModified(NEW_TIME + 4000));

		File out = checkAndExtract();
		// data.bin was deleted, the long name renamed and deep moved up, leaving these five root
		// names.
		assertEquals(Set.of("sub", "empty", "Deep moved", "New folder with a long name", "Renamed to another long name.txt"),
				hostNames(out));
		assertEquals(NEW_TIME + 4000, new File(out, "Renamed to another long name.txt").lastModified());
		assertArrayEquals("inside".getBytes(), bytes(new File(out, "New folder with a long name/inside.txt")));
		assertArrayEquals("again".getBytes(), bytes(new File(out, "empty/again.txt")));
		assertEquals(Set.of(), hostNames(new File(out, "sub")));
		assertArrayEquals(bytes(new File(src, "data.bin")), bytes(new File(out, "Deep moved/moved.bin")));
	}
}
