package de.bratano.tcplugins.usbstick.usbdriver;

/**
 * All attached mass-storage devices that may be used.
 */
public interface MassStorageInterface {

  void connect();

  int getCountValidDevices();

  DeviceMassStorageInterface getValidDevice(int numDev);

  void close();

  void eject();
}//MassStorageInterface
