package de.bratano.tcplugins.usbstick.usbdriver;

/**
 * One mass-storage device with its valid LUNs; blocks are read and written per LUN.
 */
public interface DeviceMassStorageInterface {

  int getCountLuns();

  int getValidLun(int pos);

  int getBlock_size(int lun);

  void read(int lun, long firstBlock, int numBlocks, byte[] data);

  void write(int lun, long firstBlock, int numBlocks, byte[] data);

  void close(int lun);

  void eject(int lun);

  int getDevNum();
}//DeviceMassStorageInterface
