package de.bratano.tcplugins.usbstick.fat;

import static de.bratano.tcplugins.usbstick.TestImages.sh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.TestImages;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.usbdriver.SimUsb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FATRootFullTest {

	private NTFSFileFactoryImpl factory;

	private void copyIn(String path) throws IOException {
		try (OutputStream out = factory.createFileInstance(path).createOutputStream(new Date())) {
			out.write(new byte[5000]);
		}
	}

	/**
	 * A FAT16 fixed root of 16 entries holds a directory and five names of 3 entries each; the
	 * sixth copy fails at close and gives its clusters back, so that the next copy does not commit
	 * them, and a directory made there fails and gives its cluster back: fsck.fat finds no lost
	 * cluster.
	 */
	@Test
	public void copyIntoFullFixedRootFailsAndFreesItsClusters() throws Exception {
		File img = TestImages.emptyImage(8);
		sh("mkfs.fat -F 16 -s 1 -r 16 '" + img + "' && MTOOLS_SKIP_CHECK=1 mmd -i '" + img + "' ::/dir");
		DiskDriver diskDriver = new DiskDriver(new SimUsb(img.getPath()));
		diskDriver.init();
		factory = new NTFSFileFactoryImpl(diskDriver);
		for (int i = 0; i < 5; i++) {
			copyIn("/File with long name " + i);
		}
		try {
			copyIn("/File with long name 5");
			fail("a sixth name fitted into the full root");
		} catch (IOException expected) {
		}
		assertFalse(factory.createFileInstance("/Directory with long name").mkdir());
		copyIn("/dir/after");
		diskDriver.close();
		assertEquals(7, sh("fsck.fat -n '" + img + "' && MTOOLS_SKIP_CHECK=1 mdir -/ -b -i '" + img + "' ::/").split("::/").length - 1);
	}
}
