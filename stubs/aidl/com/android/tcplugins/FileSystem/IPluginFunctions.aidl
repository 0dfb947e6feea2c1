/*
 * Stand-in for Total Commander's plugin interface (com.android.tcplugins.FileSystem.IPluginFunctions),
 * which cannot be had here. It holds one method per job that Total Commander asks of the plugin,
 * nothing more. Paths are absolute under the plugin's root ("/" is the stick). A missing file or
 * a refused operation comes back as a failure value (null or false), never as an exception.
 */
package com.android.tcplugins.FileSystem;

interface IPluginFunctions {

	/* Lists a directory: one entry per file, "D" or "F", size, last-modified millis and name,
	   separated by tabs; null when the directory cannot be listed. */
	String[] listFiles(String path);

	/* Copies a file of the stick to a local path. */
	boolean copyToLocal(String path, String localPath);

	/* Copies a local file onto the stick, with the local file's date. */
	boolean copyFromLocal(String localPath, String path);

	/* Makes a directory. */
	boolean mkdir(String path);

	/* Deletes a file or an empty directory. */
	boolean delete(String path);

	/* Renames or moves a file or directory. */
	boolean rename(String fromPath, String toPath);

	/* Sets a file's last-modified time (millis). */
	boolean setTime(String path, long time);

	/* The volume info of the path's partition; null when there is none. */
	String getVolumeInfo(String path);

	/* A loopback URL that streams the file; null when there is none. */
	String getStreamUrl(String path);

	/* A PNG thumbnail of a JPG or PNG file, scaled to fit size x size; null when there is none. */
	byte[] getThumbnail(String path, int size);
}
