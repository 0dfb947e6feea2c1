/*
 * Serves files over HTTP to loopback clients only. A daemon thread accepts connections on the
 * given port, or on one the system picks, and hands each socket to a thread of its own.
 * handleHttpRequest parses the GET line and any Range header. sendFileAndClose then opens the file
 * through StreamCache, writes the header from createHeader and streams the body in chunks.
 * StreamCache keeps one shared open stream, so repeated range requests for the same path within 20
 * seconds skip reopening the file. createNewInstance marks the instance busy, and release frees or
 * closes it.
 */
package de.bratano.tcplugins.usbstick;

import android.util.Log;
import android.webkit.MimeTypeMap;

import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;

public class PicoServer {

	private static final String	TAG			= "TCUSBPLUGIN.PicSrv";

	/**
	 * Zero asks the system for a free port; the constructor replaces it with the bound port so
	 * that getPort returns a reachable one.
	 */
	int					port		= 0;
	ServerSocket	serverSocket = null;
	Thread	mThread;

	/**
	 * Checked once per chunk in sendFileAndClose.
	 */
	private static final long GC_INTERVAL = 2000;	// Run garbage collection every 2 seconds

	public PicoServer(final PluginFunctions pluginfunctions,int port) throws IOException {
		this.pluginFunctions = pluginfunctions;
		this.port = port;
		serverSocket = new ServerSocket(this.port);
		if (this.port == 0) {
			this.port = serverSocket.getLocalPort();
		}

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						try {
							// accept blocks until a client connects; a thread per connection keeps
							// a long transfer from stalling new requests.
							final Socket accepted = serverSocket.accept();
							new Thread(new Runnable() {
								@Override
								public void run() {
									handleHttpRequest(accepted);
								}
							}).start();
						} catch (Throwable e) {
							// stop() closes the socket, which makes accept throw; that is the only
							// exit, and any other error just retries the loop.
							if (serverSocket.isClosed()) {
								break;
							}
						}
					}
				} catch (Throwable e) {
				}
			}
		});
		// As a daemon the accept thread does not keep the process alive.
		mThread.setDaemon(true);
		mThread.start();
	}


	/*			*
	 * Running	*
	 *			*/

	private void handleHttpRequest(Socket s) {

		Log.d("PICO","START REQUEST");

		try {

			SocketAddress ra = s.getRemoteSocketAddress();
			// A peer that is not a loopback address, or whose address is unresolved, gets 403.
			boolean isLocal = ra instanceof InetSocketAddress && ((InetSocketAddress)ra).getAddress() != null &&
					((InetSocketAddress)ra).getAddress().isLoopbackAddress();

			if (!isLocal) {
				sendErrorReplyAndClose(s, "403 Forbidden");
				return;
			}

			InputStream in = s.getInputStream();

			if (in == null) {
				return;
			}

			// Only this first read of up to 8192 bytes is parsed, so header lines arriving in a
			// later packet are not seen.
			byte[] buf = new byte[8192];
			in.read(buf);
			String msg = EncodingUtils.getAsciiString(buf);
			Scanner sc = new Scanner(msg);

			msg = sc.nextLine();
			if (!msg.startsWith("GET ")) {
				sendErrorReplyAndClose(s, "501 Not Implemented");
				return;
			}

			String path = null;
			if (msg.length() >= 4) {
				// For "GET /a/b.mp3 HTTP/1.1" the space found from index 4 is at 12, giving the
				// path "/a/b.mp3".
				int idx = msg.indexOf(' ', 4);
				if (idx > 0) {
					path = msg.substring(4, idx);
				}

				// Remove '?xyz' etc
				idx = path.indexOf('?');
				if (idx >= 0) {
					path = path.substring(0, idx);
				}

				// Unescape
				byte[] unesc = new byte[msg.length()];
				idx = 0;
				for (int i = 0; i < path.length(); i++) {
					char c = path.charAt(i);
					switch (c) {
						case '+':
							unesc[idx++] = ' ';
							break;
						case '%':
							// "%C3%A4" yields the bytes 0xC3 and 0xA4, which the UTF-8 decode
							// below joins into one character; malformed hex throws and ends in
							// 400.
							String hex = path.substring(i + 1, i + 3);
							byte dec = (byte) Integer.parseInt(hex, 16);
							unesc[idx++] = dec;
							i += 2;
							break;
						default:
							unesc[idx++] = (byte) c;
					}
				}
				path = EncodingUtils.getString(unesc, 0, idx, "UTF-8");
			}

			// Rejects a segment of two or more dots between slashes, such as "/a/../b".
			if (path == null || path.length() == 0 || path.matches(".*\\/\\.{2,}\\/.*")) {
				sendErrorReplyAndClose(s, "400 Bad Request");
				return;
			}

			long startPos = 0;
			// -1 means no end given, so by default the whole file is sent.
			long endPos	= -1;

			while (true) {

				try {
					msg = sc.nextLine();
				} catch (Throwable e) {
					break;
				}
				if (msg.trim().length() == 0) break;

				int idx = msg.indexOf(':');
				if (idx <= 0) continue;

				// Header names are matched case-insensitively by prefix; the value is lowercased
				// before "bytes=" is searched.
				String key = msg.toLowerCase();
				if (!key.startsWith("range")) continue;
				key = msg.substring(idx+1).toLowerCase();

				idx = key.indexOf("bytes=");
				if (idx < 0) continue;

				// "Range: bytes=100-199" gives start 100 and end 199; "bytes=500-" keeps end -1;
				// "bytes=-300" keeps start 0 and sets end 300.
				key = key.substring(idx+6);
				idx = key.indexOf('-');
				if (idx < 0) continue;

				msg = key.substring(0, idx);
				if (msg.length() > 0) {
					try {
						startPos = Long.parseLong(msg);
					} catch (Exception e) {
						startPos = 0;
					}
				}

				key = key.substring(idx+1);
				if (key.length() > 0) {
					try {
						endPos = Long.parseLong(key);
					} catch (Exception e) {
						endPos = -1;
					}
				}
				
			}

			// sendFileAndClose closes the socket itself on every path.
			sendFileAndClose(s, path, startPos, endPos);
			in.close();

		} catch (Throwable e) {
			sendErrorReplyAndClose(s, "400 Bad Request");
		}

		Log.d("PICO","END HTTP REQUEST");

	}

	private void sendErrorReplyAndClose(Socket s, String err) {
		try {
			OutputStream out = s.getOutputStream();

			// Errors use a minimal HTTP/1.0 reply whose plain-text body repeats the status.
			String msg = "HTTP/1.0 " + err + "\r\n";
			msg += "Content-Type: text/plain\r\n\r\n";
			msg += err + "\r\n";

			out.write(EncodingUtils.getBytes(msg,"UTF-8"));
			out.flush();
			out.close();
		} catch (Throwable e) {
		}

		try {s.close();} catch (Throwable e) {}
	}

	private void sendFileAndClose(Socket s, String path, long startPos, long endPos) {
		OutputStream out = null;
		StreamCache cache = null;
		long pos = startPos;

		try {
			out = s.getOutputStream();
            Log.d("PICO", "OPEN " + (pos >> 10));
            pos = startPos;

			// The returned stream is already skipped to startPos; null means the file could not be
			// opened.
			cache = StreamCache.createNewInstance(pluginFunctions,path, startPos);
			if (cache == null) {
				sendErrorReplyAndClose(s, "404 Not Found");
				return;
			}

			Log.d("PICO", "OPENED " + (pos >> 10));
			pos = startPos;

			long fileSize = cache.length();
			long sendSize = fileSize;

			// Clamp the range to the file size; the end is inclusive. For a 1000-byte file, start
			// 200 with no end sends 800 bytes; start 200 with end 500 sends 301.
			if (pos > sendSize) pos = sendSize;
			if (endPos >= sendSize) endPos = sendSize - 1;
			if (endPos == -1) {
				sendSize = sendSize - pos;
			} else {
				sendSize = endPos - pos + 1;
			}

			// The header gets the clamped start and end, not the raw request values.
			String msg = createHeader(path, sendSize, cache.lastModified(), pos, endPos, fileSize);

			out.write(EncodingUtils.getBytes(msg,"UTF-8"));
			out.flush();

			Log.d("PICO","SENDING data");
			pos = startPos;
			long startTimeMs = System.currentTimeMillis();
			long lastGCTimeMs = 0;

			int chunkSize = 32 * 1024;
			byte chunk[] = new byte[chunkSize];
			int len;

			while (sendSize > 0) {
				// lastGCTimeMs starts at 0, so the first chunk triggers a collection, then at most
				// one every 2 seconds.
				if (System.currentTimeMillis() - lastGCTimeMs > GC_INTERVAL) {
					System.gc();
					lastGCTimeMs = System.currentTimeMillis();
				}
				// The last chunk is shrunk so no more than the announced Content-Length is read.
				if (sendSize < chunkSize) chunkSize = (int) sendSize;
				len = cache.read(chunk, 0, chunkSize);
				if (len < 0) break;
				out.write(chunk,0,len);
				sendSize -= len;
				pos += len;
			}

			out.flush();
			Log.i("PICO", "FINISHED at pos " + (pos >> 10));
		} catch (Throwable e) {
			// Transfer errors are only logged; no error reply follows, and the cleanup below still
			// runs.
			String ex = e.getMessage();
			Log.e("PICO", "BROKEN at pos " + (pos >> 10) + ": " + e.getMessage());
			if (ex == null) {
			} else if (ex.contains("ECONNRESET")) {
			} else if (ex.contains("EPIPE")) {
			}
		}
		// Releasing before closing lets the next request for the same path reuse the still-open
		// stream.
		try {if (cache != null) StreamCache.release(cache);} catch (Throwable e) {}
		try {if (out != null) out.close();} catch (Throwable e) {}
		try {s.close();} catch (Throwable e) {}
	}

	private String createHeader(String path, long size, long fileTime, long startPos, long endPos, long fileSize) {
		// English day and month names in GMT, as HTTP dates expect, e.g. "Mon, 3 Jun 2024 10:00:00
		// GMT".
		SimpleDateFormat fmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));

		String retCode = "200 OK";
		// Any given range, even start 0 with an explicit end, is answered as 206.
		if (startPos > 0 || endPos != -1) retCode = "206 Partial Content";

		String mime = null;
		int dot = path.lastIndexOf('.');
		if (dot >= 0) {
			// The extension is lowercased, so "song.MP3" looks up "mp3"; no dot or an unknown
			// extension falls back to octet-stream.
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
		}
		if (mime == null) mime = "application/octet-stream";

		String header = "HTTP/1.1 " + retCode + "\r\n";
		header += "Date: " + fmt.format(new Date()) + "\r\n";
		header += "Server: Apache/1.0 (Unix)\r\n";
		// Hashes path, modification time and size joined as one string, so the tag changes when
		// any of them changes.
		header += "ETag: \"" + Integer.toHexString((path+fileTime+size).hashCode()) + "\"\r\n";
		header += "Accept-Ranges: bytes\r\n";
		header += "Content-Length: " + size + "\r\n";
		header += "Cache-Control: max-age=604800\r\n";
		header += "Connection: close\r\n";
		header += "Content-Type: " + mime;
		// A negative time omits Last-Modified.
		if (fileTime >= 0) {
			header += "\r\nLast-Modified: " + fmt.format(new Date(fileTime));
		}
		if (startPos > 0 || endPos != -1) {
			if (endPos == -1) {
				// An open-ended range reports the last file byte, e.g. start 200 of 1000 bytes
				// gives "bytes 200-999/1000".
				header += "\r\nContent-Range: bytes " + startPos + "-" + (fileSize - 1) + "/" + fileSize;
			} else {
				header += "\r\nContent-Range: bytes " + startPos + "-" + endPos + "/" + fileSize;
			}
		}
		// The empty line ends the header; the body follows directly.
		header += "\r\n\r\n";

		return header;

	}

	public int getPort() {
		return port;
	}

	/*			*
	 * Shutdown	*
	 *			*/
	public void stop() {
		try {

			// Closing makes accept throw and the loop break; join waits for the accept thread but
			// not for request threads.
			serverSocket.close();
			mThread.join();

		} catch (Throwable e) {
		}
	}

	/*			*
	 * Stream	*
	 *			*/
	static class StreamCache {
        
		private String path;
		private FileInterface file;
		private InputStream inputStream;
		/**
		 * Time in milliseconds of the last access, read and reset by lastReadMillis.
		 */
		private long lastRead;
		// Set while a transfer reads the stream; until release() another request neither reuses
		// nor closes it.
		private boolean busy;
		/**
		 * The one shared instance; the dummy's null path never matches, so the first request
		 * always opens a new stream.
		 */
		private static StreamCache	singleton	= new StreamCache(null, null, null);	//initialize with a dummy

        
		private StreamCache(String path, FileInterface file, InputStream inputStream) {
			this.path = path;
			this.file = file;
			this.inputStream = inputStream;
		}
		/**
		 * The copy shares the same file and stream objects but starts with busy false and lastRead
		 * 0.
		 */
		private StreamCache(StreamCache inst) {
			this.path = inst.path;
			this.file = inst.file;
			this.inputStream = inst.inputStream;
		}
		
		/**
		 * Drops the references without closing the stream.
		 */
		private synchronized void clear() {
			path = null;
			file = null;
			inputStream = null;
		}

		/**
		 * Returns the milliseconds since the previous call and records now; on a fresh instance
		 * lastRead is 0, so the result is huge.
		 */
		private long lastReadMillis() {
			long res, tmp;

			tmp = System.currentTimeMillis();
			res = tmp - lastRead;
			lastRead = tmp;

			return res;
		}

		public synchronized static StreamCache createNewInstance(PluginFunctions pluginFunctions,String path, long pos) {
            
			synchronized (singleton) {
                
                try {
                    
                    StreamCache tmpCache;
                    
                    // lastReadMillis() also resets the timestamp, so this check itself restarts
                    // the 20-second window. The stream is reused only for the same path within 20
                    // seconds of the last access and when no transfer reads it; the dummy's null
                    // path never matches.
                    if ((singleton.lastReadMillis() < 20000) && path.equals(singleton.path) && !singleton.busy) {
                        
                        Log.i("PICO", "REUSE at pos " + (pos >> 10) + " for '" + path + "'");
                        tmpCache = new StreamCache(singleton);
                        // Rewinds to the mark set when the stream was opened, marks again and
                        // skips to the requested position.
                        tmpCache.inputStream.reset();
                        tmpCache.inputStream.mark(-1);
                        tmpCache.inputStream.skip(pos);
                        
                    } else {
                        
                        try {
                            
                            Log.e("PICO", "CREATE INPUT STREAM at pos " + (pos >> 10) + " for '" + path + "'");
                            // No reusable stream: the file is opened through the plugin's file
                            // factory.
                            FileInterface file = pluginFunctions.getFileFactory().createFileInstance(path);
                            InputStream inputStream = file.createInputStreamForMaxSpeed();
                            inputStream.mark(-1);
                            inputStream.skip(pos);
                            
                            tmpCache = new StreamCache(path,file,inputStream);
                            
                        } catch (Throwable e) {
                            Log.e(TAG, "CreateInputStream '" + path + "' failed: " + e.getClass() + " - " + e.getMessage());
                            return null;
                        }
                        
                        // The previous stream is closed only when a new one replaces it, and by
                        // release() when a transfer still reads it. On reuse the same stream lives
                        // on in the copy.
                        if (!singleton.busy) singleton.close();
                        
                    }
                    // Clear the old holder so that only the new singleton references the file and
                    // stream; a running transfer keeps its own.
                    if (!singleton.busy) singleton.clear();
                    // The new instance becomes the shared one whether it was reused or freshly
                    // opened.
                    singleton = tmpCache;
                    tmpCache.lastReadMillis();
                    // Busy until release() so no other request reuses or closes this stream
                    // meanwhile.
                    tmpCache.busy = true;
                    return singleton;
                    
                } catch (IOException ioe) {
                    
                    // An IOException from reset or skip closes the cached stream and opens the
                    // file anew.
                    try {singleton.close();} catch (Throwable e) {}
                    singleton.clear();
                    // clear() set the path to null, so the retry cannot match and takes the
                    // new-stream branch.
                    return createNewInstance(pluginFunctions, path, pos);
                    
                }
                
			}
		}

		/**
		 * Returns 0 once cleared.
		 */
		public synchronized long length() {
			if (file != null) {
				return file.length();
			}
			return 0;
		}

		public long lastModified() {
			if (file != null) {
				return file.lastModified();
			}
			return 0;
		}

		/**
		 * Every read counts as an access, so the 20 seconds for reuse count from a transfer's last
		 * read.
		 */
		public synchronized int read(byte[] buf, int pos, int size) throws IOException {
			lastReadMillis();
			if (inputStream != null) {
				return inputStream.read(buf, pos, size);
			}
			// Returns -1 after clear or close, which ends the send loop in sendFileAndClose.
			return -1;
		}

		public synchronized void close() throws IOException {
			if (inputStream != null) {
				inputStream.close();
			}
			// Clears as well, so later reads return -1 and length returns 0.
			clear();
		}

        /**
         * Ends a transfer: the cached instance stays open for reuse, one that a later request
         * replaced meanwhile is closed.
         */
        public synchronized static void release(StreamCache cache) throws IOException {
            if (cache == singleton) {
                cache.busy = false;
            } else {
                cache.close();
            }
        }

        public synchronized static void clearStreamCache() {
            // Forgets the shared file and stream without closing them.
            singleton.clear();
        }

	}

	/**
	 * Set in the constructor and used by StreamCache to open files through the file factory.
	 */
	private PluginFunctions pluginFunctions;

}
