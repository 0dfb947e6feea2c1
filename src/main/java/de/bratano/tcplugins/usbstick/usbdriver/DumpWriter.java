package de.bratano.tcplugins.usbstick.usbdriver;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the binary sector dump that DumpReader reads: an 8-byte block size, then for every
 * sector its 8-byte number and its blockSize bytes. Errors are only logged, so a failing dump
 * never stops the stick.
 */
public class DumpWriter {
  private static final String TAG = "TCUSB_DUMPWR";

  private OutputStream out;
  private int          blockSize;
  private LongStruct   num2bytes = new LongStruct();

  public DumpWriter(File file, int blockSize) {
    this.blockSize = blockSize;
    try {
      out = new FileOutputStream(file);
      writeNum(blockSize);
    } catch (IOException e) {
      DbgLog.e(TAG, "dump " + file + " failed", e);
      close();
    }
  }//DumpWriter

  /** Appends numBlocks sectors from data[offset...], numbered from firstBlock. */
  public synchronized void dumpBlock(long firstBlock, byte[] data, int offset, int numBlocks) {
    if (out == null) return;
    try {
      for (int i = 0; i < numBlocks; i++) {
        writeNum(firstBlock + i);
        out.write(data, offset + i * blockSize, blockSize);
      }
    } catch (IOException e) {
      DbgLog.e(TAG, "dump failed", e);
      close();
    }
  }//dumpBlock

  /** @throws IOException on disk error */
  private void writeNum(long num) throws IOException {
    num2bytes.setNum(num);
    out.write(num2bytes.getBuf());
  }//writeNum

  public synchronized void close() {
    try {
      if (out != null) out.close();
    } catch (IOException e) {
      DbgLog.e(TAG, "close dump failed", e);
    }
    out = null;
  }//close



  private static class LongStruct extends DiskDriver.Struct {
    public LongStruct() {
      super(new byte[8]);
    }//LongStruct

    public void setNum(long num) {
      setLongLong(0, num);
    }//setNum
  }//LongStruct

}//class DumpWriter
