/*
 * Presents a DumpReader as a single mass storage device with one logical unit, so code written for
 * a USB stick can run against a dump file. connect loads the dump and must precede read, write and
 * getBlock_size(lun). The lun argument is ignored, and exceptions from the reader reach the caller
 * wrapped as USBError.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

public class DumpSimUsb implements MassStorageInterface, DeviceMassStorageInterface {
  private DumpReader dumpReader;
  private String dumpFilename;
  
  
  public DumpSimUsb(String dumpFilename) {
    this.dumpFilename = dumpFilename;
  }//DumpSimUsb

  @Override
  public void connect() {
    try {
      dumpReader = new DumpReader();
      // readDump logs its own errors instead of throwing, so a bad file surfaces later, as a
      // missing-sector USBError on read.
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
  /**
   * Unlike getBlock_size(lun), this ignores the dump and always answers 512.
   */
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
  
}//class DumpSimUsb
