/*
 * Binds one logical unit of a mass storage device so callers need not pass the LUN. If a
 * DumpWriter is given, every block read through here is also recorded; writes are forwarded but
 * not recorded.
 */
package de.bratano.tcplugins.usbstick.usbdriver;

public class MassStorageLunReader {

  private int                      lun;
  private DeviceMassStorageInterface dmsi;
  DumpWriter                       dumpWriter;

  public MassStorageLunReader(DeviceMassStorageInterface dmsi, int lun, DumpWriter dumpWriter) {
    this.dmsi = dmsi;
    this.lun = lun;
    this.dumpWriter = dumpWriter;
  }//MassStorageLunReader


  public int getBlock_size() { return dmsi.getBlock_size(lun); }//getBlock_size

  public void read(long firstBlock, int numBlocks, byte[] data) {
    dmsi.read(lun, firstBlock, numBlocks, data);
    if (dumpWriter != null) dumpWriter.dumpBlock( firstBlock, data, 0, numBlocks );
  }//read

  public void write(long firstBlock, int numBlocks, byte[] data) {
    dmsi.write(lun, firstBlock, numBlocks, data);
  }//write


  /**
   * Closes the writer before the device; nulling both makes a second close harmless, but getDevNum
   * needs dmsi and so must be called before close.
   */
  public void close() {
    if(dumpWriter != null) {
      dumpWriter.close();
      dumpWriter = null;
    }
    if(dmsi != null) {
      dmsi.close(lun);
      dmsi = null;
    }
  }//close
  
  public int getLUN() { return lun; }
  public int getDevNum() { return dmsi.getDevNum(); }
  
}//MassStorageLunReader
