/*
 * Runs the USB layer end to end against UsbStick devices registered in Robolectric's UsbManager,
 * whose transfers UsbStickConnectionShadow carries to a disk image file. Most tests build a FAT
 * image with mkfs.fat and mtools, attach it as a stick, open it through DiskDriver and
 * NTFSFileFactoryImpl, and check the sorted root listing or the bytes read and written. Others
 * drive UsbMassStorageReader directly for LUN selection, block placement and sense data, or replay
 * captured dumps. UsbStick devices and the PluginFunctions debug flags are static, so tearDown
 * clears both after each test.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

import static de.bratano.tcplugins.usbstick.TestImages.emptyImage;
import static de.bratano.tcplugins.usbstick.TestImages.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.Dump;
import de.bratano.tcplugins.usbstick.PluginFunctions;
import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.UsbStick;
import standin.UsbStickConnectionShadow;

/** The USB layer against the USB stick stand-in and the simulated sticks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStickConnectionShadow.class)
public class UsbMassStorageReaderTest {
  /**
   * Sorted root listing of every fatImage, as names() prints it; "Photos" sorts before "Read
   * me.txt".
   */
  private static final String ROOT = "[Photos, Read me.txt]";

  private final UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

  @After
  public void tearDown() {
    // Removes the sticks from the UsbManager and forgets them, so a later test does not see
    // devices attached here.
    UsbStick.reset();
    PluginFunctions.isUserDebugMode = PluginFunctions.isUserDumpAllReadAccess = false;
  }

  /** A FAT image (partition from sector start, none for 0) holding "Read me.txt" and "Photos". */
  private static File fatImage(int mib, int start, String fat) {
    File img = emptyImage(mib);
    // mtools' @@ suffix gives the file system's byte offset in the image: start 2048 gives
    // 1048576, the 1M used when copying out below.
    String m = " -i " + img + "@@" + start * 512;
    // A partition table is written only when start is above 0; with start 0 the FAT volume fills
    // the image from sector 0.
    sh((start > 0 ? "echo 'start=" + start + ", type=c' | sfdisk -q " + img + " && " : "") + "mkfs.fat " + fat
        + " --offset " + start + " " + img + " && echo 'hello stick' > " + img + ".txt && mcopy" + m + " "
        + img + ".txt '::/Read me.txt' && mmd" + m + " ::/Photos");
    return img;
  }

  private static File fat32Image() { return fatImage(40, 2048, "-F 32 -s 1"); }

  private static String names(FileInterface dir) {
    // Sorting makes the result independent of the order the directory entries are stored in.
    String[] names = Arrays.stream(dir.listFiles()).map(FileInterface::getName).sorted().toArray(String[]::new);
    return Arrays.toString(names);
  }

  /**
   * Each call opens its own DiskDriver and closes it, so one MassStorageInterface is used for a
   * single listing.
   */
  private static String root(MassStorageInterface msi) {
    DiskDriver dd = new DiskDriver(msi);
    dd.init();
    String names = names(new NTFSFileFactoryImpl(dd).createFileInstance("/"));
    dd.close();
    return names;
  }

  @Test
  public void fat32StickListsCopiesOutAndInAndEjects() throws Exception {
    File img = fat32Image();
    UsbDevice stick = UsbStick.attach("/dev/bus/usb/001/002", true, img);
    DiskDriver dd = new DiskDriver(new UsbMassStorageReader(usbManager));
    dd.init();
    FileFactory ff = new NTFSFileFactoryImpl(dd);
    assertEquals(ROOT, names(ff.createFileInstance("/")));
    try (InputStream in = ff.createFileInstance("/Read me.txt").createInputStream()) {
      assertEquals("hello stick\n", new String(in.readAllBytes()));
    }
    // Fixed seed keeps the data the same on each run; 70000 bytes take 137 clusters of 512 bytes
    // with -s 1.
    byte[] data = new byte[70000];
    new java.util.Random(6).nextBytes(data);
    try (OutputStream out = ff.createFileInstance("/Photos/big.bin").createOutputStream(new Date())) {
      out.write(data);
    }
    // UsbStick records the eject only if a START STOP UNIT with LoEj and without Start arrives.
    ff.eject();
    assertTrue(UsbStick.isEjected(stick));
    // The file is copied out with mtools, and the partition from 1M onward is cut out so fsck.fat
    // -n checks the file system alone.
    sh("mcopy -n -i " + img + "@@1M ::/Photos/big.bin " + img + ".out && dd status=none if=" + img
        + " of=" + img + ".part bs=1M skip=1");
    sh("fsck.fat -n " + img + ".part");
    assertArrayEquals(data, Files.readAllBytes(new File(img + ".out").toPath()));
  }

  @Test
  public void onlyPermittedMassStorageLunsWithMediumAreUsed() {
    // Three devices: a HID, a stick without permission, and a permitted stick whose LUN 0 has no
    // medium and LUN 1 holds the image; only the last device and its LUN 1 may be chosen.
    File img = emptyImage(1);
    UsbStick.attachNonMassStorage("/dev/bus/usb/001/002");
    UsbStick.attach("/dev/bus/usb/001/003", false, img);
    UsbStick.attach("/dev/bus/usb/001/004", true, null, img);
    UsbMassStorageReader usb = new UsbMassStorageReader(usbManager);
    usb.connect();
    assertEquals(1, usb.getCountValidDevices());
    DeviceMassStorageInterface dev = usb.getValidDevice(0);
    assertEquals(1, dev.getCountLuns());
    assertEquals(1, dev.getValidLun(0));
    // UsbStick answers READ CAPACITY with 512-byte blocks.
    assertEquals(512, dev.getBlock_size(1));
    usb.close();
  }

  /** Reads and writes longer than one command and one bulk transfer; a read past the end fails with its sense. */
  @Test
  public void blocksGoToTheRightPlaceAndErrorsCarryTheSense() throws Exception {
    File img = emptyImage(1);
    sh("head -c 1M /dev/urandom > " + img);
    UsbStick.attach("/dev/bus/usb/001/002", true, img);
    UsbMassStorageReader usb = new UsbMassStorageReader(usbManager);
    usb.connect();
    DeviceMassStorageInterface dev = usb.getValidDevice(0);
    byte[] image = Files.readAllBytes(img.toPath());
    byte[] buf = new byte[300 * 512];
    dev.read(0, 5, 300, buf);
    assertArrayEquals(Arrays.copyOfRange(image, 5 * 512, 305 * 512), buf);
    Arrays.fill(buf, (byte) 7);
    // Writes start at block 1000, so the check re-reads the file and compares bytes 512000 to
    // 665600.
    dev.write(0, 1000, 300, buf);
    assertArrayEquals(buf, Arrays.copyOfRange(Files.readAllBytes(img.toPath()), 1000 * 512, 1300 * 512));
    // The 1 MiB image has 2048 blocks; reading 2 from 2047 reaches 2049, so UsbStick fails the
    // command with key 5 and ASC 0x21.
    UsbMassStorageReader.USBError e = assertThrows(UsbMassStorageReader.USBError.class, () -> dev.read(0, 2047, 2, new byte[1024]));
    assertTrue(e.getMessage(), e.getMessage().contains("sense key 5, ASC 21"));
    usb.close();
  }

  @Test
  public void dumpAllReadAccessReplaysThroughDumpSimUsb() {
    // Both flags are needed to have every read written to usbstick.dump in the download folder.
    PluginFunctions.isUserDebugMode = PluginFunctions.isUserDumpAllReadAccess = true;
    File dump = PluginFunctions.getDownloadFile("usbstick.dump");
    // The dump file cannot be created unless its folder exists.
    dump.getParentFile().mkdirs();
    UsbStick.attach("/dev/bus/usb/001/002", true, fat32Image());
    assertEquals(ROOT, root(new UsbMassStorageReader(usbManager)));
    // The second listing reads only the dump, so it matches only if every sector the listing needs
    // was recorded.
    assertEquals(ROOT, root(new DumpSimUsb(dump.getPath())));
  }

  /** A text dump of every sector (runs of data sectors as BYTE blocks, zero sectors as EMPTYSECTOR) and the image itself. */
  @Test
  public void textDumpAndImageReplay() throws Exception {
    // FAT12 without a partition table, in a 1 MiB image of 2048 sectors.
    File img = fatImage(1, 0, "-F 12");
    byte[] image = Files.readAllBytes(img.toPath());
    File text = new File(img + ".dump");
    try (PrintWriter w = new PrintWriter(text)) {
      boolean inRun = false;
      for (int s = 0; s < image.length / 512; s++) {
        boolean empty = Arrays.equals(Arrays.copyOfRange(image, s * 512, s * 512 + 512), new byte[512]);
        if (empty) {
          // An all-zero sector is written as one line holding its sector number in hex.
          w.printf("xx BEGINDUMP(EMPTYSECTOR,%x)%n", s);
        } else if (!inRun) {
          // A BYTE block header holds the byte offset, not the sector, and is written only at the
          // first data sector after an empty one, so consecutive data sectors share one block.
          w.printf("BEGINDUMP(BYTE,%x)%n      0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F%n", s * 512L);
        }
        // 32 lines of 16 bytes cover the 512 bytes of one sector.
        for (int l = 0; !empty && l < 32; l++) {
          w.printf("%s - %s  text%n", Dump.hex((byte) l), Dump.dumpToHex(image, s * 512 + l * 16, 16));
        }
        // An empty sector ends the run, so the next data sector opens a new BYTE block.
        inRun = !empty;
      }
    }
    assertEquals(ROOT, root(new TextDumpSimUsb(text.getPath())));
    assertEquals(ROOT, root(new SimUsb(img.getPath())));
  }

  @Test
  public void usbTestReadsTheDeviceDescriptor() {
    // Debug mode must be on for USBTest's descriptor dump to reach DbgLog, which is cleared first
    // so only this connection's output is checked.
    PluginFunctions.isUserDebugMode = true;
    DbgLog.clearDebuginfo();
    new USBTest(usbManager, UsbStick.attach("/dev/bus/usb/001/002", true, emptyImage(1))).connect();
    assertTrue(DbgLog.getDebuginfo(), DbgLog.getDebuginfo().contains("GetDescriptorDvc = 18\n"
        + "DEBUG:       0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F\nDEBUG: 00 - 12 01 00 02 00 00 00 40 81 07 67 55 00 01 01 02 "));
  }

  /** Counts the connections closed. */
  @Implements(UsbDeviceConnection.class)
  public static class CountingCloses extends UsbStickConnectionShadow {
    /**
     * Static, so it is set to 0 before the test that reads it.
     */
    static int closed;

    /**
     * Replaces the connection's close, counting it without closing anything.
     */
    @Implementation
    protected void close() { closed++; }
  }//CountingCloses

  @Test
  @Config(shadows = CountingCloses.class)
  public void usbTestClosesTheConnectionToANonStick() {
    UsbInterface intf = new UsbInterface(0, 0, null, 3, 1, 1); //a keyboard: one interrupt IN endpoint
    intf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 3, 8, 10) });
    UsbConfiguration config = new UsbConfiguration(1, null, 0xa0, 50);
    config.setInterfaces(new UsbInterface[] { intf });
    UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x046d, 0xc31c, 0, 0, 0, "Standin", "Keyboard", "1.00",
        new UsbConfiguration[] { config }, "0", false, false, false, false, false).build(new IUsbSerialReader.Default());
    shadowOf(usbManager).addOrUpdateUsbDevice(keyboard, true);
    CountingCloses.closed = 0;
    // Connecting to a device that is not mass storage throws, and the count then requires that its
    // connection was closed exactly once.
    assertThrows(UsbMassStorageReader.USBError.class, () -> new USBTest(usbManager, keyboard).connect());
    assertEquals(1, CountingCloses.closed);
  }
}
