/*
 * Opens a USB device through Android's UsbManager, checks that it looks like a mass storage stick,
 * then sends one test request. connect requires prior permission, opens the device, claims
 * interface 0 and takes its first two endpoints as one IN and one OUT. It finally calls
 * initialize, which reads the device descriptor; close releases what connect acquired and also
 * runs inside connect on failure.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import de.bratano.tcplugins.usbstick.Dump;

/** Selbstbau device driver */
public class USBTest {
  private static final String       TAG = "USBTest";
  private UsbEndpoint epOut;
  private UsbEndpoint epIn;
  private UsbDevice usbDevice;
  private UsbManager usbManager;
  private UsbDeviceConnection usbConn;
  private UsbInterface intf;
  private byte[] inBuffer, outBuffer;
  
  public USBTest(UsbManager usbManager, UsbDevice usbDevice) {
    this.usbManager = usbManager;
    this.usbDevice = usbDevice;
    // Both buffers are 4096 bytes; the descriptor request uses only the first 18 bytes of
    // outBuffer.
    this.outBuffer = new byte[0x1000];
    this.inBuffer  = new byte[0x1000];
  }//USBTest

  /** @throws UsbMassStorageReader.USBError on problems sending the commands */
  public void connect() {    
    

    //Get permission to connect.
    if (!usbManager.hasPermission(usbDevice)) {
      // Thrown before anything is opened, so there is nothing to release.
      throw new UsbMassStorageReader.USBError("The plugin could not acquire access to the usb device. Disconnect and reattach the stick. "
              + "A dialog querying for access to the USB device will appear. Answer with 'OK'. USB-Device="
              + usbDevice.toString(), true);
    }

    //Open usb device 
    usbConn = usbManager.openDevice(usbDevice);
    if (usbConn == null) throw new UsbMassStorageReader.USBError("ERROR: openDevice failed for device " + usbDevice.toString());
    // A file descriptor of -1 means the connection is unusable, so it is closed before reporting;
    // intf is still unset then, so close releases no interface.
    if (usbConn.getFileDescriptor() == -1) {
      close();
      throw new UsbMassStorageReader.USBError("ERROR: open failed for device " + usbDevice.toString());
    }

    //Get endpoints, claim interface
    try {
      intf = usbDevice.getInterface(0);
      if(!usbConn.claimInterface(intf, true)) throw new UsbMassStorageReader.USBError("claim Interface failed");

      if (intf.getEndpointCount() < 2) throw new UsbMassStorageReader.USBError("Not an USB Stick: Interface has not enough Endpoints");
      // Only endpoints 0 and 1 are considered; any further endpoints are ignored.
      epOut = intf.getEndpoint(0);
      epIn = intf.getEndpoint(1);
      String in1dir, in2dir;
      in1dir =   (epIn.getDirection() & UsbConstants.USB_ENDPOINT_DIR_MASK) == UsbConstants.USB_DIR_IN ? "IN" : "OUT";
      in2dir =   (epOut.getDirection() & UsbConstants.USB_ENDPOINT_DIR_MASK) == UsbConstants.USB_DIR_IN ? "IN" : "OUT";

      //Swap the endpoints if endpoint 1 is not the IN endpoint
      if(in1dir.equals("OUT")) {
        epIn = intf.getEndpoint(0);
        epOut = intf.getEndpoint(1);
        in1dir =   (epIn.getDirection() & UsbConstants.USB_ENDPOINT_DIR_MASK) == UsbConstants.USB_DIR_IN ? "IN" : "OUT";
        in2dir =   (epOut.getDirection() & UsbConstants.USB_ENDPOINT_DIR_MASK) == UsbConstants.USB_DIR_IN ? "IN" : "OUT";
      }

      // Example: endpoint 0 IN and endpoint 1 OUT triggers the swap and passes both checks. If
      // both are OUT, the swap leaves epIn OUT and this check fails; if both are IN, epOut stays
      // IN and the next check fails.
      if(in1dir.equals("OUT")) {
        throw new UsbMassStorageReader.USBError("Not an USB Stick: Both Endpoints have direction 'OUT'.");
      }
      
      if(in2dir.equals("IN")) {
        throw new UsbMassStorageReader.USBError("Not an USB Stick: Both Endpoints have direction 'IN'.");
      }
      
      initialize();
      
    } catch(Exception e) {
      // Every failure closes the connection and is wrapped in a new USBError, including USBErrors
      // thrown above.
      close();
      throw new UsbMassStorageReader.USBError(e);  
    }
  }//connect

  /** Releases interface 0 and closes the connection. */
  public void close() {
    if (usbConn != null) {
      if (intf != null) usbConn.releaseInterface(intf);
      usbConn.close();
      usbConn = null;
    }
  }//close

  private void initialize() {
    GetDescriptorDvc();
  }//initialize

  private void GetDescriptorDvc() {
    int n;
    //GET_DESCRIPTOR request for the 18 byte device descriptor
    n = usbConn.controlTransfer(0x80, 6,     0x100, 0,    outBuffer, 18, 5000);
    // In the request above, 0x80 is a device-to-host standard request to the device, wValue 0x100
    // selects descriptor type 1 at index 0, and the timeout is 5000 ms. n is the number of bytes
    // received or negative on failure, and the reply lands in outBuffer.
    Dump.dump("GetDescriptorDvc = " + n, outBuffer, 0, 18);
    
    
  }

}//class USBTest
