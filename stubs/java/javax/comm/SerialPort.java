// Stand-in for the Java Communications API: a serial port whose bytes go to the file or pipe
// that CommPortIdentifier names; the line settings are kept, not applied. Written from the
// project's callers.
package javax.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialPort extends CommPort {

  private final File file;
  private OutputStream output;
  private int baudRate, dataBits, stopBits, parity;

  SerialPort(File file) {
    this.file = file;
  }

  public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
    this.baudRate = baudRate;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    if (output == null) output = new FileOutputStream(file, true);
    return output;
  }

  @Override
  public void close() {
    try {
      if (output != null) output.close();
    } catch (IOException ex) {
    }
    output = null;
  }

  @Override
  public String toString() {
    return file + ":" + baudRate + "," + dataBits + "," + stopBits + "," + parity;
  }
}
