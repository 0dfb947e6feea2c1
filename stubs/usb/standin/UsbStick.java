package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for a USB mass-storage stick (or a card reader) plugged into the phone: its
 * descriptors as Android's UsbManager lists them, and its firmware, which speaks SCSI over
 * Bulk-Only Transport and answers every command from the LUN's disk image file. A null image is a
 * LUN without medium (an empty card slot). UsbStickConnectionShadow carries the transfers to it.
 */
public class UsbStick {
  private static final Map<String, UsbStick> sticks = new HashMap<>();

  private final UsbDevice device;
  private final File[] luns;
  private boolean ejected;
  private final ArrayDeque<ByteBuffer> inTransfers = new ArrayDeque<>(); // data-in phase and CSW
  private byte[] writeCbw; // CBW of a WRITE(10) whose data-out phase is being received
  private ByteBuffer writeData;
  private int senseKey, asc; // sense data of the last failed command

  private UsbStick(UsbDevice device, File[] luns) {
    this.device = device;
    this.luns = luns;
  }//UsbStick

  /** Attaches a mass-storage device (class 8, SCSI, bulk-only) with one LUN per image. */
  public static UsbDevice attach(String deviceName, boolean permission, File... lunImages) {
    return register(deviceName, 8, 6, 0x50, permission, lunImages);
  }//attach

  /** Attaches a device whose interface 0 is a HID (class 3), with permission. */
  public static UsbDevice attachNonMassStorage(String deviceName) {
    return register(deviceName, 3, 1, 2, true, new File[0]);
  }//attachNonMassStorage

  /** True once a START STOP UNIT with LoEj reached the device. */
  public static boolean isEjected(UsbDevice device) { return of(device).ejected; }

  public static void reset() {
    for (UsbStick s : sticks.values()) usbManager().removeUsbDevice(s.device);
    sticks.clear();
  }//reset

  static UsbStick of(UsbDevice device) { return sticks.get(device.getDeviceName()); }

  private static org.robolectric.shadows.ShadowUsbManager usbManager() {
    return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
  }//usbManager

  private static UsbDevice register(String name, int intfClass, int subclass, int protocol, boolean permission, File[] luns) {
    UsbInterface intf = new UsbInterface(0, 0, null, intfClass, subclass, protocol);
    intf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x02, 2, 512, 0), new UsbEndpoint(0x81, 2, 512, 0) });
    UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
    config.setInterfaces(new UsbInterface[] { intf });
    UsbDevice d = new UsbDevice.Builder(name, 0x0781, 0x5567, 0, 0, 0, "Standin", "USB Stick", "1.00",
        new UsbConfiguration[] { config }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    usbManager().addOrUpdateUsbDevice(d, permission);
    sticks.put(name, new UsbStick(d, luns));
    return d;
  }//register

  /** GET MAX LUN (class request 0xFE) */
  int maxLun() { return luns.length - 1; }

  /** The 18-byte device descriptor, built from the device's fields. */
  byte[] deviceDescriptor() {
    String[] v = device.getVersion().split("\\.");
    int bcdDevice = Integer.parseInt(v[0], 16) << 8 | Integer.parseInt(v[1], 16);
    return ByteBuffer.allocate(18).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 18).put((byte) 1)
        .putShort((short) 0x200).put((byte) device.getDeviceClass()).put((byte) device.getDeviceSubclass())
        .put((byte) device.getDeviceProtocol()).put((byte) 64).putShort((short) device.getVendorId())
        .putShort((short) device.getProductId()).putShort((short) bcdDevice).put((byte) 1).put((byte) 2)
        .put((byte) 3).put((byte) device.getConfigurationCount()).array();
  }//deviceDescriptor

  /** Bulk OUT: a CBW, or data of a WRITE(10). Returns the bytes taken, -1 for a stall. */
  int bulkOut(byte[] buf, int off, int len) {
    if (writeCbw != null) {
      writeData.put(buf, off, len);
      if (!writeData.hasRemaining()) {
        command(writeCbw, writeData.array());
        writeCbw = null;
      }
      return len;
    }
    byte[] cbw = Arrays.copyOfRange(buf, off, off + len);
    if (len != 31 || le(cbw).getInt(0) != 0x43425355) return -1;
    int transferLength = le(cbw).getInt(8);
    if ((cbw[12] & 0x80) == 0 && transferLength > 0) {
      writeCbw = cbw;
      writeData = ByteBuffer.allocate(transferLength);
    } else {
      command(cbw, null);
    }
    return len;
  }//bulkOut

  /** Bulk IN: the next part of the pending data-in phase, else the CSW; -1 when nothing is due. */
  int bulkIn(byte[] buf, int off, int len) {
    ByteBuffer t = inTransfers.peek();
    if (t == null) return -1;
    int n = Math.min(len, t.remaining());
    t.get(buf, off, n);
    if (!t.hasRemaining()) inTransfers.poll();
    return n;
  }//bulkIn

  /** Runs the CBW's command and queues its data-in phase (if any) and its CSW. */
  private void command(byte[] cbw, byte[] dataOut) {
    int transferLength = le(cbw).getInt(8);
    int lun = cbw[13] & 0x0f;
    byte[] data = null;
    try {
      data = scsi(lun < luns.length ? luns[lun] : null, Arrays.copyOfRange(cbw, 15, 15 + cbw[14]), dataOut);
    } catch (IOException e) {
      fail(3, 0x11); // MEDIUM ERROR, unrecovered read error
    }
    int sent = 0;
    if ((cbw[12] & 0x80) != 0 && transferLength > 0) {
      sent = data == null ? 0 : Math.min(data.length, transferLength);
      inTransfers.add(ByteBuffer.wrap(data == null ? new byte[0] : data, 0, sent));
    } else if (dataOut != null) {
      sent = senseKey == 0 ? dataOut.length : 0;
    }
    ByteBuffer csw = le(new byte[13]).putInt(0x53425355).putInt(le(cbw).getInt(4)).putInt(transferLength - sent);
    inTransfers.add(csw.put((byte) (senseKey == 0 ? 0 : 1)).flip());
  }//command

  /** Executes one SCSI command on a LUN's image; returns its data-in bytes (or null). */
  private byte[] scsi(File image, byte[] cdb, byte[] dataOut) throws IOException {
    int lastKey = senseKey, lastAsc = asc;
    senseKey = asc = 0;
    int op = cdb[0] & 0xff;
    if (op == 0x12) { // INQUIRY: direct-access device, removable
      byte[] d = Arrays.copyOf(new byte[] { 0, (byte) 0x80, 4, 2, 31, 0, 0, 0 }, 36);
      System.arraycopy("Standin USB Stick       1.00".getBytes(), 0, d, 8, 28);
      return Arrays.copyOf(d, Math.min(36, cdb[4] & 0xff));
    }
    if (op == 0x03) { // REQUEST SENSE: fixed format sense data of the previous command
      byte[] d = new byte[18];
      d[0] = 0x70; d[2] = (byte) lastKey; d[7] = 10; d[12] = (byte) lastAsc;
      return d;
    }
    if (op == 0x1b) { // START STOP UNIT: LoEj without Start ejects the medium
      ejected |= (cdb[4] & 3) == 2;
      return null;
    }
    if (op != 0x00 && op != 0x25 && op != 0x28 && op != 0x2a) return fail(5, 0x20); // invalid opcode
    if (image == null || ejected) return fail(2, 0x3a); // NOT READY, medium not present
    long blocks = image.length() / 512;
    if (op == 0x25) return ByteBuffer.allocate(8).putInt((int) blocks - 1).putInt(512).array(); // READ CAPACITY(10)
    if (op == 0x00) return null; // TEST UNIT READY
    ByteBuffer c = ByteBuffer.wrap(cdb);
    long lba = c.getInt(2) & 0xffffffffL;
    int count = c.getShort(7) & 0xffff;
    if (lba + count > blocks) return fail(5, 0x21); // LBA out of range
    try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
      f.seek(lba * 512);
      if (op == 0x2a) { // WRITE(10)
        f.write(dataOut, 0, count * 512);
        return null;
      }
      byte[] d = new byte[count * 512]; // READ(10)
      f.readFully(d);
      return d;
    }
  }//scsi

  private byte[] fail(int key, int code) {
    senseKey = key;
    asc = code;
    return null;
  }//fail

  private static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN); }
}//class UsbStick
