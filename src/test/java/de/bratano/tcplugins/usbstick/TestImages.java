package de.bratano.tcplugins.usbstick;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Makes disk images for the tests with Debian's tools (mkfs.fat, mtools, mkfs.exfat, mkntfs,
 * sfdisk ...) through bash.
 */
public class TestImages {

	/** Runs a bash command line; fails when it exits non-zero. Returns what it printed. */
	public static String sh(String command) {
		try {
			Process p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int rc = p.waitFor();
			if (rc != 0) {
				throw new AssertionError("'" + command + "' exited " + rc + ":\n" + out);
			}
			return out;
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(command, e);
		}
	}

	/** A new empty image file of the given size in MiB, in a fresh temporary folder. */
	public static File emptyImage(int mib) {
		try {
			File dir = Files.createTempDirectory("usbstick").toFile();
			dir.deleteOnExit();
			File img = new File(dir, "stick.img");
			sh("truncate -s " + mib + "M '" + img + "'");
			img.deleteOnExit();
			return img;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
