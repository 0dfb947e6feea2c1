package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.exfat.ExFATFileImpl;
import de.bratano.tcplugins.usbstick.fat.FATFileImpl;
import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

/**
 * The files of an initialised DiskDriver. With one partition a path is a file of that partition;
 * with several the root lists the partitions and "/<DVccLUllPpp> name/..." is a file of one of them.
 */
public class NTFSFileFactoryImpl implements FileFactory {

	private static final String TAG = "TCUSBPLUGIN.NTFSFileFactory";

	private DiskDriver diskDriver;

	public NTFSFileFactoryImpl(DiskDriver diskDriver) {
		this.diskDriver = diskDriver;
	}

	@Override
	public FileInterface createFileInstance(String path) {
		DbgLog.d(TAG, "createFileInstance: ", path);
		DiskDriver.ParsedPath parsedPath = diskDriver.parsePath(path);
		DiskDriver.PartitionFS fs = parsedPath.partitionFS;
		if (fs instanceof DiskDriver.NTFSPartitionFS) {
			return new NTFSFileImpl((DiskDriver.NTFSPartitionFS) fs, parsedPath.localPath);
		} else if (fs instanceof DiskDriver.FATPartitionFS) {
			return new FATFileImpl((DiskDriver.FATPartitionFS) fs, parsedPath.localPath);
		} else if (fs instanceof DiskDriver.ExFATPartitionFS) {
			return new ExFATFileImpl((DiskDriver.ExFATPartitionFS) fs, parsedPath.localPath);
		}
		/* no partition named: the root lists the partitions */
		return new NTFSPartitionSelector(path, diskDriver.getPartitionNames());
	}

	@Override
	public void eject() {
		diskDriver.eject();
	}
}
