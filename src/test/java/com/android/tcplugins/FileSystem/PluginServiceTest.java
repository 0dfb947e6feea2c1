/*
 * Drives PluginService through its bound contract and through broadcasts sent to the app. One test
 * binds without opening the gate and checks the refusal text. The others open the gate by
 * reflection, attach a stick image, grant permission or send attach and detach broadcasts, then
 * check the listing, the activity started and the cached file factory.
 */
package com.android.tcplugins.FileSystem;

import static de.bratano.tcplugins.usbstick.PluginFunctionsTest.behindGate;
import static de.bratano.tcplugins.usbstick.PluginFunctionsTest.contract;
import static de.bratano.tcplugins.usbstick.PluginFunctionsTest.createService;
import static de.bratano.tcplugins.usbstick.PluginFunctionsTest.fat32Image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import de.bratano.tcplugins.usbstick.PluginFunctions;
import de.bratano.tcplugins.usbstick.TCStarter;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.UsbStick;
import standin.UsbStickConnectionShadow;

/**
 * PluginService as Total Commander binds it: the licence and trial gate, and the USB broadcasts
 * its receiver gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStickConnectionShadow.class)
public class PluginServiceTest {

	private static final String STICK = "/dev/bus/usb/001/002";
	/**
	 * The single listing entry shown while no usable stick is open.
	 */
	private static final String[] WAITING = { "F\t0\t0\twaiting for USB Stick to be attached..." };

	/**
	 * PluginFunctions keeps the last factory and driver in static fields, which would otherwise
	 * carry an open stick into the next test.
	 */
	@After
	public void tearDown() {
		UsbStick.reset();
		ReflectionHelpers.setStaticField(PluginFunctions.class, "lastFileFactory", null);
		ReflectionHelpers.setStaticField(PluginFunctions.class, "lastDiskDriver", null);
	}

	/**
	 * Delivery runs on the main looper; idling it makes the receiver finish before the next line
	 * runs.
	 */
	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listingSaysWhyTheTrialRefuses() throws Exception {
		UsbStick.attach(STICK, true, fat32Image());
		PluginService service = createService();
		// The IOtherFunctions action yields no binder. Without behindGate the gate's refusal is
		// listed as one file entry, and neither volume info nor a file factory comes into being.
		assertNull(service.onBind(new Intent("com.android.tcplugins.FileSystem.IOtherFunctions")));
		IPluginFunctions tc = contract(service);
		assertArrayEquals(new String[] { "F\t0\t0\ttrial period ended on 2021-12-31" }, tc.listFiles("/"));
		assertNull(tc.getVolumeInfo("/"));
		assertNull(PluginFunctions.getLastFileFactory());
	}

	@Test
	public void waitsUntilPermissionIsGranted() throws Exception {
		IPluginFunctions tc = behindGate(createService());
		assertArrayEquals(WAITING, tc.listFiles("/"));

		File img = fat32Image();
		UsbStick.attachNonMassStorage("/dev/bus/usb/001/003");
		UsbDevice stick = UsbStick.attach(STICK, false, img);
		// The stick is attached but not yet permitted, and the other device is not mass storage,
		// so even with the granted-device check switched on the listing still waits.
		PluginFunctions.checkForGrantedDevices = true;
		assertArrayEquals(WAITING, tc.listFiles("/"));

		UsbStick.attach(STICK, true, img);
		// Permission is now granted, and its result broadcast carries the device; after it, the
		// next listing opens the stick.
		broadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, stick)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		assertTrue(tc.listFiles("/")[0].endsWith("\tdocs"));
	}

	@Test
	public void receiverHandlesAttachAndDetach() throws Exception {
		UsbStick.attach(STICK, true, fat32Image());
		PluginService service = createService();
		// before any client has bound
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		IPluginFunctions tc = behindGate(service);
		assertTrue(tc.listFiles("/")[0].endsWith("\tdocs"));

		// A second attach while a client is bound starts TCStarter flagged as a USB change;
		// NEW_TASK is needed because the start comes from a service, not an activity.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		Intent started = shadowOf(service).getNextStartedActivity();
		assertEquals(TCStarter.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("de.bratano.tcplugins.usbstick.USB_CHANGED", false));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Detaching drops the cached file factory.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertNull(PluginFunctions.getLastFileFactory());
	}
}
