package de.bratano.tcplugins.usbstick;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;

import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.android.tcplugins.FileSystem.PluginService;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.usbstick.dummyimpl.DummyFileImpl;
import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageInterface;
import de.bratano.tcplugins.usbstick.usbdriver.UsbMassStorageReader;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What Total Commander calls through IPluginFunctions: the files of the opened stick, served once
 * the trial date and the licence allow it.
 */
public class PluginFunctions extends IPluginFunctions.Stub {

	private static final String TAG = "TCUSBSTICK.PlgFnc";

	/* the user's settings, as TCStarter stores them */
	public static boolean isUserDebugMode = false;
	public static boolean isUserExtendedDebugMode = false;
	public static boolean isUserDumpAllReadAccess = false;
	public static boolean isUserImageThumbnails = true;

	/* set when the stick must be opened again on the next call */
	public static boolean checkForGrantedDevices = false;

	/* the file factory kept for later calls: the opened stick, the waiting or the error entry */
	private static FileFactory lastFileFactory = null;
	private static DiskDriver lastDiskDriver = null;

	private PluginService service;
	private PendingIntent permissionIntent;
	private UsbManager usbManager;
	/* true once the trial date and the licence have allowed the stick */
	private boolean isAllowed = false;
	private PicoServer picoServer = null;

	public PluginFunctions(PluginService service, PendingIntent permissionIntent) {
		this.service = service;
		this.permissionIntent = permissionIntent;
		this.usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
		SimplePersistence persistence = new SimplePersistence(service, "TCUSBSTICKPLUGIN");
		isUserDebugMode = persistence.getBoolean("DebugMode", false);
		isUserExtendedDebugMode = persistence.getBoolean("ExtendedDebugMode", false);
		isUserDumpAllReadAccess = persistence.getBoolean("DumpAllReadAccess", false);
		isUserImageThumbnails = persistence.getBoolean("ImageThumbnails", true);
	}

	public static FileFactory getLastFileFactory() {
		return lastFileFactory;
	}

	/**
	 * The file of that name in the public Download folder.
	 */
	public static File getDownloadFile(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	public String getVersion() {
		try {
			PackageInfo pi = service.getPackageManager().getPackageInfo(service.getPackageName(), PackageManager.GET_META_DATA);
			return "v" + pi.versionName;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getClass()) + " - " + e.getMessage(), e);
			return "?";
		}
	}

	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
	}

	/**
	 * The files Total Commander sees: a single entry saying why while the trial or the licence
	 * refuses; otherwise the kept factory, opened again when checkForGrantedDevices is set.
	 */
	public synchronized FileFactory getFileFactory() {
		if (!isAllowed) {
			String refusal = checkLicense();
			if (refusal != null) {
				DbgLog.i(TAG, refusal);
				return dummyFileFactory(refusal, null, null);
			}
			isAllowed = true;
		}
		if (lastFileFactory == null || checkForGrantedDevices) {
			checkForGrantedDevices = false;
			openStick();
		}
		return lastFileFactory;
	}

	/**
	 * Returns why the stick may not be opened, or null when it may.
	 */
	private String checkLicense() {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		if (today.compareTo(ConstData.EXPIRATION_DATE) > 0) {
			return "trial period ended on " + ConstData.EXPIRATION_DATE;
		}
		LicenseCheckResult licenseCheckResult = service.getLicenseCheckResult();
		if (!licenseCheckResult.checkForAllow(service)) {
			return "no valid license (" + licenseCheckResult.getMessage() + ")";
		}
		return null;
	}

	/**
	 * Opens the permitted sticks; with none, asks permission for each mass-storage device and
	 * keeps the waiting entry; when opening fails, keeps the error entries.
	 */
	private void openStick() {
		closeStick();
		boolean isAnyPermitted = false;
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (!"ok".equals(TCStarter.checkMassStorageDevice(device))) {
				continue;
			}
			if (usbManager.hasPermission(device)) {
				isAnyPermitted = true;
			} else {
				DbgLog.i(TAG, "request permission for " + device.getDeviceName());
				usbManager.requestPermission(device, permissionIntent);
			}
		}
		if (!isAnyPermitted) {
			lastFileFactory = dummyFileFactory(null, null, null);
			return;
		}
		DbgLog.clearDebuginfo();
		MassStorageInterface msi = new UsbMassStorageReader(usbManager);
		try {
			DiskDriver diskDriver = new DiskDriver(msi);
			diskDriver.init();
			lastDiskDriver = diskDriver;
			lastFileFactory = new NTFSFileFactoryImpl(diskDriver);
		} catch (RuntimeException e) {
			Log.e(TAG, "opening USB stick failed", e);
			DbgLog.setException(e);
			msi.close();
			lastFileFactory = dummyFileFactory("ERROR: " + e.getMessage(), DbgLog.getDebuginfo(), e);
		}
	}

	private static void closeStick() {
		if (lastDiskDriver != null) {
			try {
				lastDiskDriver.close();
			} catch (RuntimeException e) {
				Log.e(TAG, "closing USB stick failed", e);
			}
		}
		lastDiskDriver = null;
		lastFileFactory = null;
	}

	/**
	 * A factory whose files list DummyFileImpl's entries: the waiting entry when msg is null, else
	 * msg and, with an exception, debuginfo.txt and the mail folder.
	 */
	private FileFactory dummyFileFactory(final String msg, final String debuglog, final Throwable e) {
		return new FileFactory() {
			@Override
			public FileInterface createFileInstance(String path) {
				if (msg == null) {
					return new DummyFileImpl(PluginFunctions.this, path, null, true);
				}
				return new DummyFileImpl(PluginFunctions.this, path, null, true, msg, debuglog, e);
			}

			@Override
			public void eject() {
			}
		};
	}

	public void permissionGranted(UsbManager usbManager) {
		this.usbManager = usbManager;
		checkForGrantedDevices = true;
	}

	/**
	 * A USB device came: TCStarter autostarts Total Commander or asks for permission.
	 */
	public void attachDevice() {
		Intent intent = new Intent(service, TCStarter.class);
		intent.putExtra("de.bratano.tcplugins.usbstick.USB_CHANGED", true);
		startActivity(intent);
	}

	/**
	 * A USB device went: the stick is closed and forgotten.
	 */
	public synchronized void detachDevice() {
		closeStick();
	}

	private FileInterface file(String path) {
		return getFileFactory().createFileInstance(path);
	}

	/* The contract: every failure comes back as null or false. */

	@Override
	public String[] listFiles(String path) {
		try {
			FileInterface[] files = file(path).listFiles();
			if (files == null) {
				return null;
			}
			String[] entries = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				FileInterface f = files[i];
				entries[i] = (f.isDirectory() ? "D" : "F") + "\t" + f.length() + "\t" + f.lastModified() + "\t" + f.getName();
			}
			return entries;
		} catch (RuntimeException e) {
			DbgLog.e(TAG, "listFiles " + path + " failed", e);
			return null;
		}
	}

	@Override
	public boolean copyToLocal(String path, String localPath) {
		try (InputStream in = file(path).createInputStream()) {
			if (in == null) {
				return false;
			}
			try (OutputStream out = new FileOutputStream(localPath)) {
				copy(in, out);
			}
			return true;
		} catch (IOException | RuntimeException e) {
			DbgLog.e(TAG, "copyToLocal " + path + " failed", e);
			return false;
		}
	}

	@Override
	public boolean copyFromLocal(String localPath, String path) {
		File localFile = new File(localPath);
		try (InputStream in = new FileInputStream(localFile);
				OutputStream out = file(path).createOutputStream(new Date(localFile.lastModified()))) {
			if (out == null) {
				return false;
			}
			copy(in, out);
			return true;
		} catch (IOException | RuntimeException e) {
			DbgLog.e(TAG, "copyFromLocal " + path + " failed", e);
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[64 * 1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	@Override
	public boolean mkdir(String path) {
		try {
			return file(path).mkdir();
		} catch (RuntimeException e) {
			DbgLog.e(TAG, "mkdir " + path + " failed", e);
			return false;
		}
	}

	@Override
	public boolean delete(String path) {
		try {
			return file(path).delete();
		} catch (RuntimeException e) {
			DbgLog.e(TAG, "delete " + path + " failed", e);
			return false;
		}
	}

	@Override
	public boolean rename(String fromPath, String toPath) {
		try {
			return file(fromPath).renameTo(file(toPath));
		} catch (RuntimeException e) {
			DbgLog.e(TAG, "rename " + fromPath + " failed", e);
			return false;
		}
	}

	@Override
	public boolean setTime(String path, long time) {
		try {
			return file(path).setLastModified(time);
		} catch (RuntimeException e) {
			DbgLog.e(TAG, "setTime " + path + " failed", e);
			return false;
		}
	}

	@Override
	public String getVolumeInfo(String path) {
		if (!(getFileFactory() instanceof NTFSFileFactoryImpl)) {
			return null;
		}
		DiskDriver.PartitionFS fs = lastDiskDriver.parsePath(path).partitionFS;
		return fs == null ? null : fs.getVolumeInfo();
	}

	/**
	 * "http://127.0.0.1:<port>" and the URL-encoded path; PicoServer starts on first use.
	 */
	@Override
	public synchronized String getStreamUrl(String path) {
		try {
			if (picoServer == null) {
				picoServer = new PicoServer(this, 0);
			}
			StringBuilder url = new StringBuilder("http://127.0.0.1:").append(picoServer.getPort());
			for (String part : path.split("/", -1)) {
				if (part.length() > 0) {
					url.append('/').append(URLEncoder.encode(part, "UTF-8"));
				}
			}
			return url.toString();
		} catch (IOException e) {
			DbgLog.e(TAG, "getStreamUrl " + path + " failed", e);
			return null;
		}
	}

	/**
	 * A PNG of a JPG or PNG file scaled to fit size x size, while thumbnails are on.
	 */
	@Override
	public byte[] getThumbnail(String path, int size) {
		String lowerPath = path.toLowerCase(Locale.US);
		if (!isUserImageThumbnails || !(lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".png"))) {
			return null;
		}
		try (InputStream in = file(path).createInputStream()) {
			Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				return null;
			}
			float scale = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
			Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			DbgLog.e(TAG, "getThumbnail " + path + " failed", e);
			return null;
		}
	}
}
