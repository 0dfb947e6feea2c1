package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;

import java.util.Arrays;

/**
 * helper class used by NTFSCompressedClusterInputImpl to decompress data from a compressed datastream
 */
public class NTFSDecompressor {


	private static Split[] splitTable;

	private static final int CHUNK_SIZE = 0x1000; // each block decompresses to 4 KiB, whatever the cluster size


	static {
		calcSplitTable();
	}

	static class Split {
		int maxDecPos;
		int lmask;
		int dshift;
		Split(int maxDecPos, int lmask, int dshift) {
			this.maxDecPos = maxDecPos;
			this.lmask = lmask;
			this.dshift = dshift;
		}
	}
	
	private byte[] encBuf;
	private byte[] decBuf;
	
	private int encPos;
	private int decPos;
	
	
	public NTFSDecompressor(byte[] decBuf, byte[] encBuf) {
		this.encBuf = encBuf;
		this.decBuf = decBuf;
		encPos = 0;
		decPos = 0;
	}

	/**
	 * Decompress the data present in the enc buffer and store it in dec
	 */
	public void decompress() {
		while (decPos < decBuf.length) {
			DbgLog.i("","decPos="+Integer.toHexString(decPos));
			if (encPos + 2 > encBuf.length) {
				fillRest();
				break;
			}
			int blLen = readWord();
			int blocksize = (blLen & 0xFFF);
			if (blocksize == CHUNK_SIZE - 1) { // check, if it is the custom compressed block format for uncompressed blocks
				store(CHUNK_SIZE);
			} else { // actually the default format (lz with lookup table)
				decode(CHUNK_SIZE);
			}
		}	
	}

	private int readWord() {
		int ret = ((encBuf[encPos] & 0xFF) | ((encBuf[encPos+1]&0xFF) << 8)); // get the header of the block
		encPos += 2; // increase the read position
		return ret;
    }

    private void store(int num) {
    	if (encPos + num > encBuf.length || decPos + num > decBuf.length) {
    		fillRest();
    		return;
    	}
    	System.arraycopy(encBuf,encPos,decBuf,decPos,num);
        decPos += num; // increase the written position
        encPos += num; // increase the read position
	}

    private void decode(int cs) {
        int unCmprEnd = decPos + cs - 1; // the end of the decompressed content
        int beginOfDec = decPos; // the Begin of the decompressed chunk
        while (decPos <= unCmprEnd) { // check, if blocksize is still not reached
            if (encPos >= encBuf.length) {
                fillRest();
                return;
            }
            int token = encBuf[encPos] & 0xFF;
            encPos++; // read the first tokenVal Byte
            if (decPos == 65520) {
            	DbgLog.i("","decPos=" + decPos);
            }
            // iterate over the bits in tokenVal to decide,
            // if the next bytes are a (compressed) token
            // or a literal byte
            for (int mask = 0x1; mask < 0x100; mask <<= 1) {
                if ((token & mask) == 0) { // if this bit is not
                    // set, the next byte in source
                    // is a literal and not a
                    // compressed tag
                    // so copy the byte to dest and increase both positions
                	if (encPos >= encBuf.length || decPos >= decBuf.length) {
                		fillRest();
                		return;
                	}
                	decBuf[decPos] = encBuf[encPos];
                    decPos++;
                    encPos++;
                    if (decPos > unCmprEnd) {
                        break; // the blocksize is reached
                    }
                } else { // if this bit is set, the next bytes are a compressed token
                    Split s = getSplit(decPos - beginOfDec); // seperator between offset and size is dependent on decompressed value
                    if (s == null || encPos + 2 > encBuf.length) {
                        fillRest();
                        return;
                    }
                    // read the tag, low byte followed by high byte - number is little endian
                    int tag = (encBuf[encPos] & 0xFF) | ((encBuf[encPos + 1] & 0xFF) << 8);
                    encPos += 2; // skip the 2 tag bytes
                    int astPart = tag & s.lmask; // lower bits are length of cmp Data minus 3
                    int splAddr = tag >> s.dshift; // higher bits are the back offset minus 1
                    int len = 3 + astPart; // get the length of compressed part
                    int decIdx = decPos + (~splAddr);
                    if (decIdx < 0) {
                        fillRest();
                        return;
                    }
                    len = Math.min(len, decBuf.length - decPos);
                    // copy the needed bytes
                    for (int loop = 0; loop < len; ++loop) {
                    	decBuf[decPos + loop] = decBuf[decIdx + loop];
                    }
                    decPos += len;
                    if (decPos > unCmprEnd) { // if we are finished, escape the block.
                        break;
                    }
                }
            }
        }
    }

    // zero the remaining decompressed content and stop reading the compressed data
    private void fillRest() {
        Arrays.fill(decBuf, Math.min(decPos, decBuf.length), decBuf.length, (byte) 0);
        decPos = decBuf.length;
        encPos = encBuf.length;
    }

    private Split getSplit(int decPos) {
		for (Split s : splitTable) {
			if (decPos <= s.maxDecPos) {
				return s;
			}
		}
		return null; // Error case, because decPos too big (should never happen)
	}


	private static void calcSplitTable() {
		splitTable = new Split[] { null, null, null, null, null, null, null, null, null };
		int idx = 0;
		int maxDecPos = 0x10;
		int lmask = 0xFFF;
		int dshift = 12;
		while (maxDecPos <= 0x1000) {
			splitTable[idx++] = new Split(maxDecPos, lmask, dshift);
			System.out.println(Integer.toHexString(maxDecPos)+", lmask="+Integer.toHexString(lmask)+" dshift="+Integer.toHexString(dshift));
			maxDecPos <<= 1;
			lmask >>= 1;
			dshift--;
		}
	}
}
