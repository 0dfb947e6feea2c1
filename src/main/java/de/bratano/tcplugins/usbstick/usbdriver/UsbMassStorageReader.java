package de.bratano.tcplugins.usbstick.usbdriver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import de.bratano.tcplugins.usbstick.DbgLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * USB mass-storage driver: every attached device with permission whose interface 0 is mass storage
 * (class 8) is used; it is spoken to with SCSI commands over Bulk-Only Transport (CBW, data, CSW).
 */
public class UsbMassStorageReader implements MassStorageInterface {
  private static final String TAG = "TCUSB_MSREADER";
  private static final int TIMEOUT = 5000;
  private static final int MAX_BULK = 16384;        // bytes per bulk transfer
  private static final int MAX_COMMAND = 0x10000;   // bytes per READ(10)/WRITE(10)
  private UsbManager usbManager;
  private List<UsbMassStorageDevice> validDevices = new ArrayList<>();

  public UsbMassStorageReader(UsbManager usbManager) {
    this.usbManager = usbManager;
  }//UsbMassStorageReader

  /** Opens every usable device; throws the first failure when none could be opened. */
  @Override
  public void connect() {
    close();
    USBError error = null;
    //in name order, so that the device numbers stay the same
    for (UsbDevice device : new TreeMap<>(usbManager.getDeviceList()).values()) {
      if (!usbManager.hasPermission(device)) {
        DbgLog.i(TAG, "no permission for " + device.getDeviceName());
      } else if (device.getInterfaceCount() == 0 || device.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE) {
        DbgLog.i(TAG, "not a mass storage device: " + device.getDeviceName());
      } else {
        UsbMassStorageDevice dev = new UsbMassStorageDevice(validDevices.size(), device);
        try {
          dev.connect();
        } catch (USBError e) {
          DbgLog.e(TAG, "connect " + device.getDeviceName() + " failed", e);
          dev.close();
          if (error == null) error = e;
          continue;
        }
        if (dev.getCountLuns() > 0) validDevices.add(dev); else dev.close();
      }
    }
    if (validDevices.isEmpty() && error != null) throw error;
  }//connect

  @Override
  public int getCountValidDevices() { return validDevices.size(); }

  @Override
  public DeviceMassStorageInterface getValidDevice(int numDev) { return validDevices.get(numDev); }

  @Override
  public void close() {
    for (UsbMassStorageDevice dev : validDevices) dev.close();
    validDevices.clear();
  }//close

  /** Ejects the medium of every valid LUN, then closes the devices. */
  @Override
  public void eject() {
    for (UsbMassStorageDevice dev : validDevices) {
      for (int pos = 0; pos < dev.getCountLuns(); pos++) dev.eject(dev.getValidLun(pos));
    }
    close();
  }//eject


  /** One attached mass-storage device: its connection, bulk endpoints and valid LUNs. */
  private class UsbMassStorageDevice implements DeviceMassStorageInterface {
    private final int devNum;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection usbConn;
    private UsbInterface intf;
    private UsbEndpoint epIn, epOut;
    private final List<Integer> validLuns = new ArrayList<>();
    private final Map<Integer, Integer> blockSizes = new HashMap<>();
    private final ByteBuffer cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteBuffer csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
    private int tag;
    private String lastSense;

    UsbMassStorageDevice(int devNum, UsbDevice usbDevice) {
      this.devNum = devNum;
      this.usbDevice = usbDevice;
    }//UsbMassStorageDevice

    /** Claims interface 0, takes its bulk endpoints and keeps each LUN that holds a medium. */
    void connect() {
      usbConn = usbManager.openDevice(usbDevice);
      if (usbConn == null) throw new USBError("openDevice failed for device " + usbDevice.getDeviceName());
      intf = usbDevice.getInterface(0);
      if (!usbConn.claimInterface(intf, true)) throw new USBError("claim Interface failed");
      for (int i = 0; i < intf.getEndpointCount(); i++) {
        UsbEndpoint ep = intf.getEndpoint(i);
        if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (ep.getDirection() == UsbConstants.USB_DIR_IN) epIn = ep; else epOut = ep;
      }
      if (epIn == null || epOut == null) throw new USBError("Not an USB Stick: bulk IN and OUT endpoints missing");

      //GET MAX LUN; a device with one LUN may stall it
      byte[] maxLun = new byte[1];
      int n = usbConn.controlTransfer(0xa1, 0xfe, 0, intf.getId(), maxLun, 1, TIMEOUT);
      for (int lun = 0; lun <= (n == 1 ? maxLun[0] & 0x0f : 0); lun++) {
        if (initLun(lun)) validLuns.add(lun);
      }
    }//connect

    /** INQUIRY, TEST UNIT READY and READ CAPACITY(10); false for a LUN without usable medium. */
    private boolean initLun(int lun) {
      byte[] inquiry = new byte[36];
      if (!scsi(lun, new byte[] { 0x12, 0, 0, 0, 36, 0 }, inquiry, 0, 36, true)) return false;
      int type = inquiry[0] & 0x1f;
      if (type != 0x00 && type != 0x10 && type != 0x15) {
        DbgLog.i(TAG, "LUN " + lun + ": peripheral device type " + type + " not supported");
        return false;
      }
      //the first TEST UNIT READY may report a medium change (UNIT ATTENTION)
      boolean ready = false;
      for (int i = 0; i < 3 && !ready; i++) ready = scsi(lun, new byte[6], null, 0, 0, false);
      byte[] capacity = new byte[8];
      if (!ready || !scsi(lun, cdb10(0x25, 0, 0), capacity, 0, 8, true)) {
        DbgLog.i(TAG, "LUN " + lun + ": no medium (" + lastSense + ")");
        return false;
      }
      blockSizes.put(lun, ByteBuffer.wrap(capacity).getInt(4));
      DbgLog.i(TAG, "LUN " + lun + ": " + (ByteBuffer.wrap(capacity).getInt(0) + 1L) + " blocks of " + blockSizes.get(lun));
      return true;
    }//initLun

    @Override
    public void read(int lun, long firstBlock, int numBlocks, byte[] data) { transferBlocks(0x28, lun, firstBlock, numBlocks, data); }

    @Override
    public void write(int lun, long firstBlock, int numBlocks, byte[] data) { transferBlocks(0x2a, lun, firstBlock, numBlocks, data); }

    /** READ(10) or WRITE(10) in commands of at most MAX_COMMAND bytes. */
    private void transferBlocks(int op, int lun, long firstBlock, int numBlocks, byte[] data) {
      int blockSize = getBlock_size(lun);
      int maxBlocks = Math.max(1, MAX_COMMAND / blockSize);
      for (int done = 0; done < numBlocks; done += maxBlocks) {
        int count = Math.min(numBlocks - done, maxBlocks);
        if (!scsi(lun, cdb10(op, firstBlock + done, count), data, done * blockSize, count * blockSize, op == 0x28)) {
          throw new USBError((op == 0x28 ? "READ" : "WRITE") + " of block " + (firstBlock + done) + " failed: " + lastSense);
        }
      }
    }//transferBlocks

    /** A 10-byte CDB with a block address and a block count. */
    private byte[] cdb10(int op, long lba, int count) {
      return ByteBuffer.allocate(10).put((byte) op).put((byte) 0).putInt((int) lba).put((byte) 0).putShort((short) count).array();
    }//cdb10

    /**
     * One SCSI command over Bulk-Only Transport: CBW, data phase, CSW. Returns false when the
     * device reports a failed command; its sense data is then in lastSense.
     */
    private synchronized boolean scsi(int lun, byte[] cdb, byte[] data, int offset, int length, boolean in) {
      if (usbConn == null) throw new USBError("device " + usbDevice.getDeviceName() + " is closed");
      Arrays.fill(cbw.array(), (byte) 0);
      cbw.clear();
      cbw.putInt(0x43425355).putInt(++tag).putInt(length).put((byte) (in ? 0x80 : 0)).put((byte) lun).put((byte) cdb.length).put(cdb);
      transfer(epOut, cbw.array(), 0, 31);
      if (length > 0) transfer(in ? epIn : epOut, data, offset, length);
      int n = usbConn.bulkTransfer(epIn, csw.array(), 13, TIMEOUT);
      if (n != 13 || csw.getInt(0) != 0x53425355 || csw.getInt(4) != tag) {
        throw new USBError("invalid CSW for command " + Integer.toHexString(cdb[0] & 0xff) + " (" + n + " bytes)");
      }
      int status = csw.get(12);
      if (status == 0) return true;
      if (status != 1) throw new USBError("phase error in command " + Integer.toHexString(cdb[0] & 0xff));
      if (cdb[0] != 0x03) {
        byte[] sense = new byte[18];
        lastSense = scsi(lun, new byte[] { 0x03, 0, 0, 0, 18, 0 }, sense, 0, 18, true)
            ? String.format("sense key %x, ASC %02x, ASCQ %02x", sense[2] & 0x0f, sense[12], sense[13])
            : "REQUEST SENSE failed";
      }
      return false;
    }//scsi

    /** Bulk transfer in chunks of at most MAX_BULK bytes; a short IN transfer ends the data phase. */
    private void transfer(UsbEndpoint ep, byte[] buf, int off, int len) {
      for (int done = 0; done < len; ) {
        int chunk = Math.min(len - done, MAX_BULK);
        int n = usbConn.bulkTransfer(ep, buf, off + done, chunk, TIMEOUT);
        if (n < 0 || (n < chunk && ep == epOut)) throw new USBError("bulk transfer failed: " + n + " of " + chunk + " bytes");
        done += n;
        if (n < chunk) return;
      }
    }//transfer

    /** START STOP UNIT with LoEj: the medium is ejected. */
    @Override
    public void eject(int lun) {
      if (!scsi(lun, new byte[] { 0x1b, 0, 0, 0, 0x02, 0 }, null, 0, 0, false)) DbgLog.e(TAG, "eject LUN " + lun + " failed: " + lastSense);
    }//eject

    /** Closing a LUN closes the whole device, as in SimUsb. */
    @Override
    public void close(int lun) { close(); }

    synchronized void close() {
      if (usbConn != null) {
        usbConn.releaseInterface(intf);
        usbConn.close();
        usbConn = null;
      }
    }//close

    @Override
    public int getCountLuns() { return validLuns.size(); }
    @Override
    public int getValidLun(int pos) { return validLuns.get(pos); }
    @Override
    public int getBlock_size(int lun) { return blockSizes.get(lun); }
    @Override
    public int getDevNum() { return devNum; }
  }//UsbMassStorageDevice


  /** Failure talking to a USB device. */
  public static class USBError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public USBError(String msg) { super(msg); }
    public USBError(Throwable cause) { super(cause); }
    public USBError(String msg, Throwable cause) { super(msg, cause); }
    /** noPermission: the app may not access the device; the message tells the user what to do. */
    public USBError(String msg, boolean noPermission) { super(msg); }
  }//USBError
}//class UsbMassStorageReader
