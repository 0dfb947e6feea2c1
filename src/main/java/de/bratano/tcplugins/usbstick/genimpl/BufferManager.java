package de.bratano.tcplugins.usbstick.genimpl;

import java.lang.ref.SoftReference;

public class BufferManager {
	
	private static SoftReference<byte[]> emptyBufferRef;
	
	
	/** Das ist für empty-buffer, wenn immer der gleiche verwendet werden soll
	 * 
	 * Dabei wird ein SoftReference benutzt. (SoftReference kann man z.B. so verwenden:
	 *   SoftReference<E> ref = new SoftReference<E>(someObject);
	 *   E value = ref.get();
	 *   
	 * Die SoftReference hält in diesem Fall ein byte-Array.
	 *  
	 * Wenn es mal leer ist, oder die Größe nicht mehr reicht, dann muss ein neues erzeugt werden.  
	 */
	public static byte[] getEmptyBuffer(int minSize) {
		// The same array goes to every caller while the GC keeps it, so a buffer may be longer
		// than minSize. A caller's writes stay visible to the next caller.
		byte[] buffer = null;
		
		if (emptyBufferRef != null) {
			buffer = emptyBufferRef.get();
			
			if (buffer != null) {
				if (buffer.length < minSize) {
					buffer = null;
				}
			}
		}
		
		if (buffer == null) {
			buffer = new byte[minSize];
			// A soft reference lets the garbage collector reclaim the buffer under memory
			// pressure. A new array is then allocated here.
			emptyBufferRef = new SoftReference<byte[]>(buffer);
		}
		
		return buffer;
	}

}
