/*
 * Supplies placeholder file entries for when no real storage is available. Listing a root-like
 * instance gives a message entry and, if debug text exists, a readable debuginfo.txt entry plus a
 * directory entry for mailing it. Child entries share the parent's plugin functions, debug log and
 * debug info. The report text is built at most once per instance. Listing the mail directory path
 * opens a share chooser instead of returning entries. Write, rename, delete and timestamp calls
 * return false or null.
 */
package de.bratano.tcplugins.usbstick.dummyimpl;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.PluginFunctions;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class DummyFileImpl implements FileInterface {

	private PluginFunctions pluginFunctions;
	private String path;
	private String name;
	private String msg;
	private String debuglog;
	private String debuginfo;
	private boolean isDir;
	private String fullDebugText;

	private final static String TAG = "TCUSBSTICK.DmmyFile";

	public DummyFileImpl(PluginFunctions pluginFunctions, String path, String name, boolean isDir) {
		// Casting null to String selects the constructor that takes debug info text rather than
		// the Throwable one, which would otherwise be ambiguous.
		this(pluginFunctions, path, name, isDir, "waiting for USB Stick to be attached...", null, (String)null);
	}

	public DummyFileImpl(PluginFunctions pluginFunctions, String path, String name, boolean isDir, String msg, String debuglog,
			Throwable e) {
		// A null Throwable gives null debug info, so listing this entry shows only the message.
		this(pluginFunctions, path, name, isDir, msg, debuglog, exceptionToString(msg, e));
	}

	public DummyFileImpl(PluginFunctions pluginFunctions, String path, String name, boolean isDir, String msg, String debuglog,
			String debuginfo) {
		DbgLog.i(TAG, "NEW FILE " + path + " - " + name);
		this.pluginFunctions = pluginFunctions;
		this.path = path;
		this.name = name;
		this.isDir = isDir;
		this.msg = msg;
		this.debuglog = debuglog;
		this.debuginfo = debuginfo;
		this.fullDebugText = null; // create later on demand
	}

	/**
	 * Prints the full stack trace into an in-memory buffer, and closing the writer flushes it
	 * before the buffer is read; a given message becomes the first line.
	 */
	private static String exceptionToString(String msg, Throwable e) {
		if (e == null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		e.printStackTrace(pw);
		pw.close();
		String exceptionTrace = baos.toString();
		if (msg != null) {
			return msg + "\n" + exceptionTrace;
		} else {
			return exceptionTrace;
		}
	}

	@Override
	public boolean isDirectory() {
		return this.isDir;
	}

	@Override
	public FileInterface[] listFiles() {
		// Only an instance whose name is null or empty can be listed; named entries are leaves and
		// give null.
		if (name != null && name.length() > 0) return null;
		if ("/send debuginfo.txt using mail/".equals(path)) {
			sendDebuginfoUsingMail();
			return null;
		} else if (debuginfo != null) {
			// With debug info present, the root shows three entries: the message, debuginfo.txt
			// and the mail directory.
			return new FileInterface[] {
					new DummyFileImpl(pluginFunctions, "/", msg, false),
					new DummyFileImpl(pluginFunctions, "/", "debuginfo.txt", false, null, debuglog, debuginfo),
					new DummyFileImpl(pluginFunctions, "/", "send debuginfo.txt using mail", true, "SENDMAIL", debuglog, debuginfo)
			};
		} else {
			return new FileInterface[] {
					new DummyFileImpl(pluginFunctions, "/", msg, false) };
		}
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public boolean isFile() {
		return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long length() {
		// Length in bytes of the cached full text as createInputStream delivers it. It is 0 when
		// there is no debuginfo.
		if (debuginfo == null) {
			return 0;
		} else {
			return getFullDebugText().getBytes().length;
		}
	}

	@Override
	public boolean renameTo(FileInterface toFile) {
		return false;
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return null;
	}

	@Override
	public InputStream createInputStreamForMaxSpeed() throws IOException {
		return createInputStream();
	}

	@Override
	public InputStream createInputStream() throws IOException {
		// Entries without debug info, such as the message entry, have no content to stream.
		if (debuginfo == null)
			return null;
		String fullStr = getFullDebugText();
		return new ByteArrayInputStream(fullStr.getBytes());
	}

	@Override
	public String toString() {
		return path;
	}

	private void sendDebuginfoUsingMail() {
		final String version = pluginFunctions.getVersion();
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, "debuginfo: USB-Stick Plugin (TRIAL) " + version);
		String fullStr = getFullDebugText();
		// Text over 32000 characters is cut for the mail body. For example, 40000 characters give
		// a body of the first 32000 plus a note. The whole text is written to a file on external
		// storage and attached as a stream.
		if (fullStr.length() > 32000) {
			String bodyStr = fullStr.substring(0, 32000) + "...more in attachment";
			try {
				File sdcard = Environment.getExternalStorageDirectory();
				File file = new File(sdcard, "usbstick_debuginfo.txt");
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(fullStr.getBytes());
				} finally {
					fos.close();
				}
				Uri uri = Uri.fromFile(file);
				i.putExtra(Intent.EXTRA_STREAM, uri);
			} catch (Exception e) {
				Log.e(TAG, "creating attachment failed", e);
			}
			fullStr = bodyStr;
		}
		i.putExtra(Intent.EXTRA_TEXT, fullStr);
		Intent startintent = Intent.createChooser(i, "Send DebugInfo from USB-Stick Plugin");
		// Android requires this flag when an activity is started from a context that is not itself
		// an activity.
		startintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pluginFunctions.startActivity(startintent);
	}

	private String getFullDebugText() {
		// Built once and reused, so length and createInputStream report the same bytes; debuginfo
		// and debuglog are never reassigned, which keeps the cache valid.
		if (fullDebugText == null) {
			StringBuffer buf = new StringBuffer();
			buf.append("add here your short description what happened: ...................................\n\n");
			if (debuginfo != null) {
				buf.append(debuginfo).append("\n\n");
			}
			if (debuglog != null) {
				buf.append(debuglog).append("\n\n");
			}
			fullDebugText = buf.toString();
		}
		return fullDebugText;
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return null;
	}

	@Override
	public OutputStream createOutputStream(Date fileDateToSet) throws IOException {
		return null;
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	/* unsupported */

	@Override
	public boolean setLastModified(long fileTimeToSet) {
		return false;
	}

}
