/*
 * Tests the plugin contract end to end over a FAT32 image attached as a USB device: listing,
 * copying out and in, directory changes, HTTP streaming with ranges, thumbnails and the error
 * listing. Images are built and checked with the FAT shell tools, so the results are checked by a
 * second FAT implementation. Each test binds a fresh service and opens the gate by reflection, and
 * tearDown puts the static switches and caches back.
 */
package de.bratano.tcplugins.usbstick;

import static de.bratano.tcplugins.usbstick.TestImages.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.android.tcplugins.FileSystem.PluginService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.UsbStick;
import standin.UsbStickConnectionShadow;

/**
 * The contract as Total Commander calls it, behind the licence and trial gate: each test starts
 * where getFileFactory stands after a passed check, over the USB stick stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStickConnectionShadow.class)
public class PluginFunctionsTest {

	/** 100 KB of random bytes, the file /docs/my file.bin on the FAT32 image. */
	static final byte[] DATA = new byte[100 * 1024];
	static {
		// A fixed seed gives the same bytes in every run, so failures repeat.
		new Random(7).nextBytes(DATA);
	}

	private File img;

	@After
	public void tearDown() {
		// Back to the values the tests start from; tests here and in PluginServiceTest change both
		// switches.
		PluginFunctions.checkForGrantedDevices = false;
		PluginFunctions.isUserImageThumbnails = true;
		UsbStick.reset();
		ReflectionHelpers.setStaticField(PluginFunctions.class, "lastFileFactory", null);
		ReflectionHelpers.setStaticField(PluginFunctions.class, "lastDiskDriver", null);
	}

	public static PluginService createService() {
		return Robolectric.buildService(PluginService.class).create().get();
	}

	/** Binds PluginService with the IPluginFunctions action, as Total Commander does. */
	public static IPluginFunctions contract(PluginService service) {
		return IPluginFunctions.Stub.asInterface(service.onBind(new Intent("com.android.tcplugins.FileSystem.IPluginFunctions")));
	}

	/** The contract of a bound service as it stands after getFileFactory's check passed. */
	public static IPluginFunctions behindGate(PluginService service) {
		IPluginFunctions tc = contract(service);
		// Sets the private isAllowed flag by reflection, so the licence and trial check is skipped
		// without changing the service.
		ReflectionHelpers.setField(tc, "isAllowed", true);
		return tc;
	}

	/** A FAT32 image labelled TESTSTICK holding the directory /docs with DATA in "my file.bin". */
	public static File fat32Image() throws Exception {
		File img = TestImages.emptyImage(40);
		File data = new File(img.getParentFile(), "data.bin");
		Files.write(data.toPath(), DATA);
		// Formats the image as FAT32 with that label, makes /docs and copies DATA into it; the
		// single quotes keep each path, and the name with a space, as one shell word.
		sh("mkfs.fat -F 32 -n TESTSTICK '" + img + "' && mmd -i '" + img + "' ::/docs && mcopy -i '" + img + "' '" + data
				+ "' '::/docs/my file.bin'");
		return img;
	}

	private IPluginFunctions openFat32() throws Exception {
		img = fat32Image();
		UsbStick.attach("/dev/bus/usb/001/002", true, img);
		return behindGate(createService());
	}

	@Test
	public void listsAndCopiesOut() throws Exception {
		IPluginFunctions tc = openFat32();
		// A listing entry is tab-separated as type, size, time and name; here fields 0 and 3 of
		// the first root entry are taken.
		assertEquals("[D, docs]", Arrays.toString(fields(tc.listFiles("/")[0], 0, 3)));
		String[] entry = tc.listFiles("/docs/")[0].split("\t");
		assertEquals("F", entry[0]);
		assertEquals(String.valueOf(DATA.length), entry[1]);
		assertEquals("my file.bin", entry[3]);
		// The time field is only checked to be positive.
		assertTrue(Long.parseLong(entry[2]) > 0);
		File local = new File(img.getParentFile(), "out.bin");
		assertTrue(tc.copyToLocal("/docs/my file.bin", local.getPath()));
		assertArrayEquals(DATA, Files.readAllBytes(local.toPath()));
		// A missing file gives false and a missing directory gives null, not an exception.
		assertFalse(tc.copyToLocal("/docs/missing.bin", local.getPath()));
		assertNull(tc.listFiles("/nodir/"));
		tc.listFiles("/");
		// The volume info of a file path names the file system and label of its partition; the
		// full text is used as the failure message.
		assertTrue(tc.getVolumeInfo("/"), tc.getVolumeInfo("/docs/my file.bin").startsWith("[FAT32] 'TESTSTICK'"));
	}

	/**
	 * Picks the tab-separated fields at the given indices, in that order; for example, idx 0 and 3
	 * of "D\t0\t0\tdocs" give [D, docs].
	 */
	private static String[] fields(String entry, int... idx) {
		String[] f = entry.split("\t");
		return Arrays.stream(idx).mapToObj(i -> f[i]).toArray(String[]::new);
	}

	@Test
	public void writesThroughTheContract() throws Exception {
		IPluginFunctions tc = openFat32();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long date = fmt.parse("2020-05-17 12:34:56").getTime();
		File local = new File(img.getParentFile(), "in.txt");
		Files.write(local.toPath(), "copied in".getBytes(StandardCharsets.UTF_8));
		// The local file's time must carry over to the copy on the stick; it is checked below in
		// milliseconds and again through the directory tool.
		assertTrue(local.setLastModified(date));
		assertTrue(tc.copyFromLocal(local.getPath(), "/in.txt"));
		assertTrue(tc.mkdir("/newdir"));
		assertTrue(tc.mkdir("/gone"));
		// Moves the file across directories, which leaves /docs empty for the delete below.
		assertTrue(tc.rename("/docs/my file.bin", "/newdir/moved.bin"));
		assertTrue(tc.setTime("/newdir/moved.bin", fmt.parse("2019-01-02 03:04:06").getTime()));
		// Deleting a directory that still holds moved.bin fails, while the empty /gone and the
		// emptied /docs can be deleted.
		assertFalse(tc.delete("/newdir"));
		assertTrue(tc.delete("/gone"));
		assertTrue(tc.delete("/docs"));
		// A missing local source gives false.
		assertFalse(tc.copyFromLocal(new File(img.getParentFile(), "none").getPath(), "/none.txt"));

		String[] root = tc.listFiles("/");
		assertEquals(String.valueOf(date), fields(root[find(root, "in.txt")], 2)[0]);
		((PluginFunctions) tc).detachDevice();
		// With the device detached, fsck checks the image in no-change mode before the other shell
		// tools read it.
		sh("fsck.fat -n '" + img + "'");
		assertEquals("copied in", sh("mtype -i '" + img + "' ::/in.txt"));
		String dir = sh("mdir -i '" + img + "' ::/");
		// The directory tool shows times to the minute, so the seconds are not compared; gone and
		// docs must be absent.
		assertTrue(dir, dir.contains("2020-05-17  12:34") && dir.contains("newdir") && !dir.contains("gone") && !dir.contains("docs"));
		String moved = sh("mdir -i '" + img + "' ::/newdir");
		// Both the size and the time set through setTime, to the minute, survive the rename.
		assertTrue(moved, moved.contains(DATA.length + " 2019-01-02   3:04"));
		File back = new File(img.getParentFile(), "back.bin");
		sh("mcopy -i '" + img + "' ::/newdir/moved.bin '" + back + "'");
		assertArrayEquals(DATA, Files.readAllBytes(back.toPath()));
	}

	/**
	 * Index of the entry whose name field is name; matching on the leading tab avoids hits on
	 * longer names with the same ending.
	 */
	private static int find(String[] entries, String name) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].endsWith("\t" + name)) return i;
		}
		throw new AssertionError(name + " not in " + Arrays.toString(entries));
	}

	@Test
	public void streamsOverLoopback() throws Exception {
		IPluginFunctions tc = openFat32();
		String url = tc.getStreamUrl("/docs/my file.bin");
		// The path of the stream URL encodes the space as '+'.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/docs/my\\+file\\.bin"));
		int port = Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
		// Index 8 lies past the scheme's two slashes, so this takes everything from the slash that
		// starts the path.
		String path = url.substring(url.indexOf('/', 8));

		byte[][] full = http(port, "GET " + path + " HTTP/1.1\r\n\r\n");
		assertTrue(new String(full[0]).startsWith("HTTP/1.1 200 OK"));
		assertArrayEquals(DATA, full[1]);
		// An open-ended range answers 206 with the remaining 102400 - 50000 = 52400 bytes.
		byte[][] range = http(port, "GET " + path + " HTTP/1.1\r\nRange: bytes=50000-\r\n\r\n");
		assertTrue(new String(range[0]).startsWith("HTTP/1.1 206 Partial Content"));
		assertArrayEquals(Arrays.copyOfRange(DATA, 50000, DATA.length), range[1]);
		// Both ends are inclusive: 100-199 yields 100 bytes, and Content-Range gives the total
		// length of 102400.
		range = http(port, "GET " + path + " HTTP/1.1\r\nRange: bytes=100-199\r\n\r\n");
		assertArrayEquals(Arrays.copyOfRange(DATA, 100, 200), range[1]);
		assertTrue(new String(range[0]), new String(range[0]).contains("\r\nContent-Range: bytes 100-199/" + DATA.length));
		// Error answers use an HTTP/1.0 status line: 404 for a missing file, 400 for a path with
		// '..' and 501 for POST.
		assertTrue(new String(http(port, "GET /docs/missing.bin HTTP/1.1\r\n\r\n")[0]).startsWith("HTTP/1.0 404"));
		assertTrue(new String(http(port, "GET /docs/../docs/my+file.bin HTTP/1.1\r\n\r\n")[0]).startsWith("HTTP/1.0 400"));
		assertTrue(new String(http(port, "POST " + path + " HTTP/1.1\r\n\r\n")[0]).startsWith("HTTP/1.0 501"));
	}

	@Test
	public void streamsTwoRequestsAtOnce() throws Exception {
		img = fat32Image();
		// More than the loopback socket buffers hold, so the first answer is still being sent while
		// the second request for the same file is served.
		byte[] big = new byte[8 << 20];
		// 8 << 20 = 8388608 bytes; a fixed seed keeps them repeatable.
		new Random(3).nextBytes(big);
		File file = new File(img.getParentFile(), "big.bin");
		Files.write(file.toPath(), big);
		sh("mcopy -i '" + img + "' '" + file + "' ::/");
		UsbStick.attach("/dev/bus/usb/001/002", true, img);
		int port = Integer.parseInt(behindGate(createService()).getStreamUrl("/big.bin").replaceAll(".*:(\\d+)/.*", "$1"));
		try (Socket slow = new Socket()) {
			// Set before connect, so the small receive window applies from the start and the
			// server's sending soon blocks.
			slow.setReceiveBufferSize(4096);
			slow.connect(new InetSocketAddress("127.0.0.1", port));
			slow.getOutputStream().write("GET /big.bin HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// Reads only part of the first answer, so its sender stays stalled while the range
			// request below is answered.
			answer.write(slow.getInputStream().readNBytes(1000));
			assertArrayEquals(Arrays.copyOfRange(big, 1000, 2000), http(port, "GET /big.bin HTTP/1.1\r\nRange: bytes=1000-1999\r\n\r\n")[1]);
			slow.getInputStream().transferTo(answer);
			byte[] all = answer.toByteArray();
			// ISO-8859-1 maps each byte to one char, so the index found is a byte offset; adding 4
			// skips the blank line.
			int end = new String(all, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
			assertArrayEquals(big, Arrays.copyOfRange(all, end, all.length));
		}
	}

	/** Sends a raw request; returns the header and the body of the answer. */
	private static byte[][] http(int port, String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// Reads until the server closes the connection.
			byte[] answer = s.getInputStream().readAllBytes();
			int end = new String(answer, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
			// The header ends before the first blank line and excludes it; the body starts 4 bytes
			// later.
			return new byte[][] { Arrays.copyOf(answer, end), Arrays.copyOfRange(answer, end + 4, answer.length) };
		}
	}

	@Test
	public void thumbnailsWhileSwitchedOn() throws Exception {
		img = fat32Image();
		for (String type : new String[] { "png", "jpg" }) {
			File pic = new File(img.getParentFile(), "pic." + type);
			// The images are 200x100, so a thumbnail of size 50 keeps the 2:1 ratio and comes out
			// 50x25.
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), type, pic);
			sh("mcopy -i '" + img + "' '" + pic + "' ::/");
		}
		UsbStick.attach("/dev/bus/usb/001/002", true, img);
		IPluginFunctions tc = behindGate(createService());
		for (String name : new String[] { "/pic.png", "/pic.jpg" }) {
			BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(tc.getThumbnail(name, 50)));
			assertEquals(name, "50x25", thumb.getWidth() + "x" + thumb.getHeight());
		}
		// A file that is not an image gets null, and so does any image once thumbnails are
		// switched off.
		assertNull(tc.getThumbnail("/docs/my file.bin", 50));
		PluginFunctions.isUserImageThumbnails = false;
		assertNull(tc.getThumbnail("/pic.png", 50));
	}

	@Test
	public void listsTheErrorWithDebuginfo() throws Exception {
		// A blank image with no partition makes opening fail; the listing then shows the error, a
		// debuginfo.txt and a mail entry.
		img = TestImages.emptyImage(4);
		UsbStick.attach("/dev/bus/usb/001/002", true, img);
		PluginService service = createService();
		IPluginFunctions tc = behindGate(service);
		String[] entries = tc.listFiles("/");
		assertEquals(3, entries.length);
		assertTrue(entries[0], entries[0].startsWith("F\t0\t0\tERROR: no valid partition found"));
		File local = new File(img.getParentFile(), "debuginfo.txt");
		assertTrue(tc.copyToLocal("/debuginfo.txt", local.getPath()));
		String debuginfo = new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
		assertTrue(debuginfo, debuginfo.contains("no valid partition found") && debuginfo.contains("at de.bratano.tcplugins.usbstick.DiskDriver.init"));
		assertEquals("F\t" + local.length() + "\t0\tdebuginfo.txt", entries[1]);
		// The mail entry is listed as a directory with the same size as debuginfo.txt.
		assertEquals("D\t" + local.length() + "\t0\tsend debuginfo.txt using mail", entries[2]);

		// Entering the mail directory lists nothing but starts a chooser over a mail intent whose
		// text holds the error; it needs NEW_TASK because a service starts it.
		assertNull(tc.listFiles("/send debuginfo.txt using mail/"));
		Intent chooser = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("no valid partition found"));
	}
}
