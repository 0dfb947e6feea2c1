/*
 * Drives the launcher activity under Robolectric with the two USB shadows from @Config, which
 * supply the simulated sticks and record permission requests. The tests check that its check boxes
 * and spinner load from, and write back to, the shared preferences and the static flags on
 * PluginFunctions. They also cover its buttons: starting the target app or its store page,
 * requesting USB permission, ejecting, mailing a problem report and handling license commands.
 * Several statics outlive a single activity, so setUp and tearDown clear them around each test.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.usbdriver.UsbMassStorageReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.UsbStick;
import standin.UsbPermissionShadow;
import standin.UsbStickConnectionShadow;

/** The launcher screen's jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStickConnectionShadow.class, UsbPermissionShadow.class})
public class TCStarterTest {

	private final Application app = RuntimeEnvironment.getApplication();
	// The activity reads and writes this preferences file, so a test commits values here before
	// start() to choose the state the screen opens with.
	private final SharedPreferences prefs = app.getSharedPreferences("TCUSBSTICKPLUGIN", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request list is static, so without clearing it the entries from an earlier test
		// would spoil counts such as the 2 expected after a USB change.
		UsbPermissionShadow.requested.clear();
	}

	@After
	public void tearDown() {
		UsbStick.reset();
		// lastFileFactory is private static; ejectOnlyWhileTheSticksFactoryIsOpen sets it, and a
		// leftover factory would enable the eject button in later tests.
		ReflectionHelpers.setStaticField(PluginFunctions.class, "lastFileFactory", null);
		// startsTotalCommanderElseTheStorePage turns this flag on through the start button, and
		// nothing else turns it off.
		PluginFunctions.checkForGrantedDevices = false;
		DbgLog.clearDebuginfo();
	}

	private TCStarter start(Intent intent) {
		// setup() runs the lifecycle through resume, so the views are inflated and filled from the
		// preferences before the test reads them; a null intent is a plain launch.
		return Robolectric.buildActivity(TCStarter.class, intent).setup().get();
	}

	private static Intent usbChanged() {
		// Marks the launch as following a USB change, the case in which the activity requests
		// permission and may autostart on its own.
		return new Intent().putExtra("de.bratano.tcplugins.usbstick.USB_CHANGED", true);
	}

	private Intent nextStarted() {
		// Pops the next recorded launch, or returns null when none is queued, so assertNull means
		// nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	private static File fat32Image() {
		File img = TestImages.emptyImage(40);
		// A FAT32 image with one small file, copied in by mtools from a fixed host path.
		TestImages.sh("mkfs.fat -F 32 '" + img + "' && echo hi > /tmp/tcstarter.txt && mcopy -i '" + img + "' /tmp/tcstarter.txt ::/");
		return img;
	}

	@Test
	public void opensWithStoredSettingsAndStoresEachChange() {
		// commit() writes synchronously, so these values are stored before the activity reads them
		// in start().
		prefs.edit().putBoolean("DebugMode", true).putBoolean("ImageThumbnails", false)
				.putBoolean("AutostartTC", false).putInt("AutostartDelayIndex", 5).commit();
		TCStarter a = start(null);
		CheckBox debug = a.findViewById(R.id.cbDebugMode);
		CheckBox extended = a.findViewById(R.id.cbExtendedDebugMode);
		CheckBox dump = a.findViewById(R.id.cbDumpAllReadAccess);
		CheckBox thumbs = a.findViewById(R.id.cbImageThumbnails);
		CheckBox autostart = a.findViewById(R.id.cbAutostartTC);
		Spinner delay = a.findViewById(R.id.spAutostartDelay);
		assertTrue(debug.isChecked() && extended.isEnabled() && PluginFunctions.isUserDebugMode);
		// Autostart off keeps the delay spinner disabled, although its stored index 5 is still
		// selected.
		assertFalse(thumbs.isChecked() || PluginFunctions.isUserImageThumbnails || autostart.isChecked() || delay.isEnabled());
		assertEquals(5, delay.getSelectedItemPosition());

		thumbs.performClick();
		assertTrue(prefs.getBoolean("ImageThumbnails", false) && PluginFunctions.isUserImageThumbnails);
		autostart.performClick();
		assertTrue(prefs.getBoolean("AutostartTC", false) && delay.isEnabled());
		delay.setSelection(1);
		// The spinner's selection callback is posted to the main looper; idling runs it before the
		// preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, prefs.getInt("AutostartDelayIndex", -1));
		dump.performClick();
		assertTrue(prefs.getBoolean("DumpAllReadAccess", false) && PluginFunctions.isUserDumpAllReadAccess);
		debug.performClick();
		// Switching debug mode off needs no confirmation and disables the extended debug box
		// again.
		assertFalse(prefs.getBoolean("DebugMode", true) || PluginFunctions.isUserDebugMode || extended.isEnabled());
	}

	@Test
	public void debugModeAsksFirst() {
		TCStarter a = start(null);
		CheckBox debug = a.findViewById(R.id.cbDebugMode);
		debug.performClick();
		// From the unchecked state the click only opens a confirmation dialog; neither the box nor
		// the preference changes yet.
		assertFalse(debug.isChecked() || prefs.getBoolean("DebugMode", false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(debug.isChecked() && prefs.getBoolean("DebugMode", false) && PluginFunctions.isUserDebugMode);
		// tearDown does not reset this flag, so the test clears it itself.
		PluginFunctions.isUserDebugMode = false;
	}

	@Test
	public void startsTotalCommanderElseTheStorePage() {
		TCStarter a = start(null);
		a.findViewById(R.id.btStartTC).performClick();
		Intent tc = nextStarted();
		// By default Robolectric records the launch without checking that the app is installed, so
		// the first click counts as starting it.
		assertEquals("com.ghisler.android.TotalCommander/.TotalCommander", tc.getComponent().flattenToShortString());
		assertTrue(PluginFunctions.checkForGrantedDevices);

		// From here an intent that resolves to no activity makes startActivity throw; only the
		// store intent registered next resolves, so the second click must end on the store page.
		shadowOf(app).checkActivities(true);
		Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.ghisler.android.TotalCommander"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new android.content.pm.ResolveInfo());
		a.findViewById(R.id.btStartTC).performClick();
		assertEquals(store.getData(), nextStarted().getData());
	}

	@Test
	public void grantPermissionsAndAutostartAfterUsbChange() {
		File img = fat32Image();
		UsbStick.attach("/dev/bus/usb/001/002", false, img);
		TCStarter a = start(null);
		Button permissions = a.findViewById(R.id.btPermissions);
		// The stick is attached without permission, so the button is enabled to request it.
		assertTrue(permissions.isEnabled());
		permissions.performClick();
		assertEquals(java.util.List.of("/dev/bus/usb/001/002"), UsbPermissionShadow.requested);
		start(usbChanged());
		// A launch after a USB change requests permission for the stick again, giving 2 recorded
		// requests, and starts nothing while no stick is granted.
		assertEquals(2, UsbPermissionShadow.requested.size());
		assertNull(nextStarted());

		UsbStick.reset();
		UsbStick.attach("/dev/bus/usb/001/003", true, img);
		prefs.edit().putInt("AutostartDelayIndex", 1).commit();
		start(usbChanged());
		// With a granted stick and delay index 1, the app is not started at once but within 250 ms
		// of looper time.
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
		assertEquals("com.ghisler.android.TotalCommander", nextStarted().getComponent().getPackageName());
		start(null);
		// A plain launch with the stick already granted does not autostart.
		assertNull(nextStarted());
	}

	@Test
	public void ejectOnlyWhileTheSticksFactoryIsOpen() {
		File img = fat32Image();
		android.hardware.usb.UsbDevice stick = UsbStick.attach("/dev/bus/usb/001/002", true, img);
		TCStarter a = start(null);
		Button eject = a.findViewById(R.id.btEject);
		// A granted stick alone leaves eject disabled while no file factory is open.
		assertFalse(eject.isEnabled());

		DiskDriver diskDriver = new DiskDriver(new UsbMassStorageReader((UsbManager) app.getSystemService(Context.USB_SERVICE)));
		diskDriver.init();
		// Opens the stick with the real reader and puts its factory into the static field the
		// activity checks.
		ReflectionHelpers.setStaticField(PluginFunctions.class, "lastFileFactory", new NTFSFileFactoryImpl(diskDriver));
		// A fresh activity is started because the button state is read when the screen starts.
		a = start(null);
		eject = a.findViewById(R.id.btEject);
		assertTrue(eject.isEnabled());
		eject.performClick();
		assertTrue(UsbStick.isEjected(stick));
		assertFalse(eject.isEnabled());
	}

	@Test
	public void problemReportGoesOutAsMailWithLongBodyAttached() {
		PluginFunctions.isUserDebugMode = true;
		DbgLog.debuginfo(new String(new char[40000]).replace('\0', 'x'));
		// Debug mode is on only while the 40000-character entry is logged, so the activity starts
		// with it off.
		PluginFunctions.isUserDebugMode = false;
		TCStarter a = start(null);
		// as the platform does for apps targeting API 24 and later
		ReflectionHelpers.callStaticMethod(android.os.StrictMode.class, "enableDeathOnFileUriExposure");
		a.findViewById(R.id.btMailProblem).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail text is cut and ends with this marker; the full log, over 40000 bytes, goes in
		// the attachment.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("...more in attachment"));
		File attachment = new File(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(attachment.length() > 40000);
	}

	@Test
	public void queryLicenseShowsAnIdAndAWrongKeyStoresNoLicence() {
		TCStarter a = start(null);
		EditText info = a.findViewById(R.id.etInfoText);
		info.setText("QUERYLICENSE");
		a.findViewById(R.id.btStartTC).performClick();
		// The command is replaced in the field by itself plus a 12-digit hex id, and the start
		// button launches nothing.
		assertTrue(info.getText().toString().matches("QUERYLICENSE: [0-9A-F]{12}"));
		assertNull(nextStarted());

		info.setText("SETLICENSE 0123456789AB");
		a.findViewById(R.id.btStartTC).performClick();
		assertEquals("SETLICENSE 0123456789AB", info.getText().toString());
		// A wrong key leaves the text unchanged and the stored value "t" at its default of 0.
		assertEquals(0L, app.getSharedPreferences(de.bratano.tcplugin.ConstData.PERSIST_NAME_LICENSE_INFO, 0).getLong("t", 0));
	}
}
