/*
 * Serves a disk image file as one device with one LUN and 512-byte blocks, so code written for a
 * USB stick can run against a file. connect opens the image for reading and writing, creating it
 * if absent, and must precede read and write. I/O failures in these calls reach the caller as
 * USBError.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SimUsb implements MassStorageInterface, DeviceMassStorageInterface {
  private RandomAccessFile diskAccess;
  private String diskImageFilename;
  
  
  public SimUsb(String diskImageFilename) {
    super();
    this.diskImageFilename = diskImageFilename;
  }//SimUsb

  @Override
  synchronized public void connect() {
    try {
      File diskImageFile = new File(diskImageFilename);
      diskAccess = new RandomAccessFile(diskImageFile, "rw");
    } catch (FileNotFoundException e) {
      throw new UsbMassStorageReader.USBError(e);
    } 
  }//connect


  @Override
  synchronized public void read(int lun, long firstBlock, int numBlock, byte[] data) {
    try {
      // Block 3 starts at byte 3 * 512 = 1536. If the image ends before numBlock blocks, readFully
      // throws an EOFException, which is wrapped as USBError.
      diskAccess.seek(firstBlock * getBlock_size(lun));
      diskAccess.readFully(data, 0, numBlock * getBlock_size(lun));
    } catch (IOException e) {
      throw new UsbMassStorageReader.USBError(e);
    }
    
  }//read

  @Override
  synchronized public void write(int lun, long firstBlock, int numBlock, byte[] data) {
    try {
      diskAccess.seek(firstBlock * getBlock_size(lun));
      // Writing past the current end of the image lengthens the file.
      diskAccess.write(data, 0, numBlock * getBlock_size(lun));
    } catch (IOException e) {
      throw new UsbMassStorageReader.USBError(e);
    }
  }//write

  
  
  @Override
  public void close(int lun) { close(); }
  
  @Override
  synchronized public void close() {
    try {
      if(diskAccess != null) {
        diskAccess.close();
        diskAccess = null;
      }
    } catch (IOException e) {
      throw new UsbMassStorageReader.USBError(e);
    }

  }//close


  @Override
  public int getCountValidDevices() { return 1; }
  @Override
  public DeviceMassStorageInterface getValidDevice(int numDev) { return this; }
  @Override
  public int getCountLuns() { return 1; }
  @Override
  public int getValidLun(int pos) { return 0; }
  @Override
  public int getBlock_size(int lun) { return 512; }
  @Override
  public void eject(int lun) { eject(); }
  @Override
  public int getDevNum() { return 1; }
  @Override
  public void eject() { close(); }
}//class SimUsb
