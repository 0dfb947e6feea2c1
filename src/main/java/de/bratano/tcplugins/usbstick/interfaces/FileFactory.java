package de.bratano.tcplugins.usbstick.interfaces;

/**
 * Creates the files of an opened stick by path and ejects the stick.
 */
public interface FileFactory {

	FileInterface createFileInstance(String path);

	void eject();
}
