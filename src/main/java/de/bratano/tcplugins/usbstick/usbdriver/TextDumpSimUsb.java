/*
 * Presents a TextDumpReader as a single mass storage device with one logical unit, so code written
 * for a USB stick can run against a text hex dump. connect parses the whole dump and must precede
 * read and getBlock_size(lun). The lun argument is ignored, and failures reach the caller as
 * USBError.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

public class TextDumpSimUsb implements MassStorageInterface, DeviceMassStorageInterface {
  private TextDumpReader dumpReader;
  private String dumpFilename;
  
  
  public TextDumpSimUsb(String dumpFilename) {
    this.dumpFilename = dumpFilename;
  }//TextDumpSimUsb

  @Override
  public void connect() {
    try {
      dumpReader = new TextDumpReader();
      // Parse errors, including a conflicting duplicate sector or an unknown unit, propagate here
      // and are wrapped, so a bad file fails at connect rather than at the first read.
      dumpReader.readDump( dumpFilename );
      
    } catch (Exception e) {
      throw new UsbMassStorageReader.USBError(e);
    }
  }//connect


  @Override
  public void read(int lun, long firstBlock, int numBlock, byte[] data) {
    try {
      dumpReader.readSectors( firstBlock, numBlock, data );
    } catch (Exception e) {
      throw new UsbMassStorageReader.USBError(e);
    }
  }//read

  @Override
  public void write(int lun, long firstBlock, int numBlock, byte[] data) {
    try {
      dumpReader.writeSectors( firstBlock, numBlock, data );
    } catch (Exception e) {
      throw new UsbMassStorageReader.USBError(e);
    }
  }//write

  
  @Override
  public void close() {
    try {
      if(dumpReader != null) {
        dumpReader.close();
        dumpReader = null;
      }
    } catch (Exception e) {
      throw new UsbMassStorageReader.USBError(e);
    }

  }//close


  @Override
  public int getCountLuns() { return 1; }

  @Override
  public int getBlock_size(int lun) { return dumpReader.getBlockSize(); }//getBlock_size
  public int getBlock_size() { return 512; }//getBlock_size

  @Override
  public void eject(int lun) { eject(); }
  @Override
  public void eject() { close(); }

  @Override
  public int getCountValidDevices() { return 1; }
  @Override
  public DeviceMassStorageInterface getValidDevice(int numDev) { return this; }
  @Override
  public int getValidLun(int pos) { return 0; }
  @Override
  public int getDevNum() { return 1; }
  @Override
  public void close(int lun) {
    close();
  }
  
}//class TextDumpSimUsb
