package de.bratano.tcplugins.usbstick;

import android.content.Intent;

import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.android.tcplugins.FileSystem.PluginService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.UsbStick;
import standin.UsbStickConnectionShadow;

/**
 * Total Commander's part: the USB stick stand-in holds the disk image given by -Dimage; PluginService
 * is bound with the IPluginFunctions action, as Total Commander binds it, and the path given by
 * -Dpath (default "/") is listed through the contract. The licence and trial gate stays in force,
 * so this prints what a user without a licence sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStickConnectionShadow.class)
public class TotalCommanderExample {

	@Test
	public void listThroughTheContract() throws Exception {
		File image = new File(System.getProperty("image", "stick.img"));
		String path = System.getProperty("path", "/");
		UsbStick.attach("/dev/bus/usb/001/002", true, image);

		Intent bind = new Intent("com.android.tcplugins.FileSystem.IPluginFunctions");
		PluginService service = Robolectric.buildService(PluginService.class, bind).create().get();
		IPluginFunctions plugin = IPluginFunctions.Stub.asInterface(service.onBind(bind));

		String[] entries = plugin.listFiles(path);
		System.out.println("listing of " + path + " on " + image + " (kind, size, date, name):");
		if (entries == null) {
			System.out.println("  <cannot be listed>");
			return;
		}
		for (String entry : entries) {
			System.out.println("  " + entry);
		}
	}
}
