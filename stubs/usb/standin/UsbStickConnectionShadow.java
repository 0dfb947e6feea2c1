package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's USB host stack under UsbDeviceConnection (usbfs and the bus): carries
 * control and bulk transfers to the UsbStick attached under the connection's device. Robolectric's
 * own shadow sends every bulk transfer into one pipe, so this replaces it:
 * {@code @Config(shadows = UsbStickConnectionShadow.class)}.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStickConnectionShadow {
  @RealObject private UsbDeviceConnection realConnection;

  private UsbStick stick() {
    UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
    return UsbStick.of(device);
  }//stick

  @Implementation
  protected boolean claimInterface(UsbInterface intf, boolean force) { return true; }

  @Implementation
  protected boolean releaseInterface(UsbInterface intf) { return true; }

  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
  }//controlTransfer

  /** GET MAX LUN and GET_DESCRIPTOR(device); every other request stalls (-1). */
  @Implementation
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
    byte[] answer;
    if (requestType == 0xa1 && request == 0xfe) answer = new byte[] { (byte) stick().maxLun() };
    else if (requestType == 0x80 && request == 6 && value == 0x100) answer = stick().deviceDescriptor();
    else return -1;
    int n = Math.min(length, answer.length);
    System.arraycopy(answer, 0, buffer, offset, n);
    return n;
  }//controlTransfer

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }//bulkTransfer

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    return endpoint.getDirection() == UsbConstants.USB_DIR_IN
        ? stick().bulkIn(buffer, offset, length) : stick().bulkOut(buffer, offset, length);
  }//bulkTransfer
}//class UsbStickConnectionShadow
