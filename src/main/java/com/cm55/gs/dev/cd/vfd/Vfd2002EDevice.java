/*
 * Drives a serial-attached text display. output converts the text to Shift_JIS bytes and hands
 * them to one daemon thread. For each message, the thread opens the port, writes a fixed command
 * prefix and then the bytes, and closes the port. Only the newest pending message is kept, so
 * strings sent faster than the port can write may overwrite each other and never appear. close
 * stops the thread, and the thread clears the display as its last act.
 */
package com.cm55.gs.dev.cd.vfd;

import com.cm55.gs.dev.cd.dmd.DmdOutput;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.furigana.ShiftJis;

import java.io.IOException;
import java.io.OutputStream;

import javax.comm.SerialPort;

public class Vfd2002EDevice implements DmdOutput {

  private static final Logger logger = LoggerFactory.getLogger(Vfd2002EDevice.class);

  protected VFD2002EConfig config;
  protected OutputThread outputThread;

  public Vfd2002EDevice(VFD2002EConfig config) {
    if (logger.isTraceEnabled()) logger.trace("VFD2002EDevice " + config);
    this.config = config;
    // The thread starts inside its own constructor, so building the device already launches the
    // worker.
    outputThread = new OutputThread();
  }

  @Override
  public void output(String s) {
    if (logger.isTraceEnabled()) logger.trace("output:" + s);
    // Returns as soon as the bytes are stored for the worker. Write failures are printed on the
    // worker thread and never reach the caller.
    outputThread.output(s);    
  }
  
  @Override
  public void close() {
    if (logger.isTraceEnabled()) logger.trace("close");
    outputThread.terminate();
  }
  
  private class OutputThread extends Thread {
    
    /**
     * A single slot guarded by this object's monitor; null means there is nothing to send.
     */
    private byte [] pendingBytes = null;

    /**
     * Marked volatile because the loop condition in run reads it outside the monitor.
     */
    private volatile boolean terminated;
    
    OutputThread() {
      setDaemon(true);
      start();
    }
    
    /**
     * notify wakes run if it is waiting so it sees the flag and exits. A message stored but not
     * yet taken is not written.
     */
    synchronized void terminate() {
      terminated = true;
      notify();
    }
    
    synchronized void output(String s) {
      // String -> バイト列に変換
      pendingBytes = ShiftJis.getBytes(s);
      // スレッドを起こす
      notify();
    }
    
    // スレッドの本体
    @Override
    public void run() {
      // Each pass either waits for data or takes the slot and clears it under the lock. The write
      // happens outside the lock, so output calls are not blocked during a slow serial write.
      while (!terminated) {
        byte[] bytes = null;
        synchronized(this) {
          if (terminated) break;
          if (pendingBytes == null) {   // 出力すべきデータが無い場合
            try {
              wait();                   // 待機する
            } catch (InterruptedException e) {}
            // After waking, the loop rechecks terminated and the slot instead of assuming data
            // arrived.
            continue;
          }
          // ここに来たということは、出力すべきデータがある
          bytes = pendingBytes;
          pendingBytes = null;
        }
        // 出力する
        try {
          writeBytes(bytes);
        } catch (Exception ex) {
          // The failure is printed and the loop continues, so one failed write does not end the
          // worker.
          ex.printStackTrace();
        }
      }
      try {
        // Runs once when the loop ends, whether termination came while waiting or after a write.
        clearDisplay();
      } catch (Exception ex) {
        ex.printStackTrace();
      }  
    }

    /**
     * These prefix arrays are written before every message in writeBytes, in the order used there.
     */
    private final byte verticalTab[] = new byte[] {(byte)0x0b};
    
    private final byte [] initCommand = new byte [] {0x1f, 0x43, 0x00};
    
    // VFD-2002-Eの文字コードページを変更するコマンド
    private final byte [] codePageCommand = new byte [] {0x1b, 0x74, 0x01};
    
    // 国別文字を日本にするコマンド
    private final byte [] countryCommand = new byte [] {0x1b, 0x52, 0x08};
    
    // -----------------------------------------------------------------------------------
    /**
     * 指定されたbyte配列を出力する
     */
    void writeBytes(byte bytes[]) throws Exception
    { 
      if (logger.isTraceEnabled()) logger.trace("internalOutput");
      // A port is opened for every message and closed in finally. IOExceptions from the writes are
      // caught and dropped inside, so the caller only sees failures from opening the port or
      // getting its stream.
      SerialPort sp = config.openPort();
      try {        
        OutputStream outputStream = sp.getOutputStream();
        try {
          outputStream.write(verticalTab);
          outputStream.write(initCommand);
          outputStream.write(countryCommand);
          outputStream.write(codePageCommand);
          outputStream.write(bytes);
        } catch (IOException e) {
        }
      } finally {
        sp.close();
      }
    }
  
    // -----------------------------------------------------------------------------------
    /**
     * 表示をクリアする
     */
    void clearDisplay() throws Exception
    {
      if (logger.isTraceEnabled()) logger.trace("internalClear");
      SerialPort sp = config.openPort();
      try {        
        OutputStream outputStream = sp.getOutputStream();
        try {
          outputStream.write(new byte [] {0x0c});
        } catch (IOException e) {
        }
      } finally {
        sp.close();
      }    
    }
  }

}
