/*
 * Persistent device settings. Each subclass supplies a display name and a findProblem check that
 * returns null when the device is usable, or otherwise a message explaining why it is not. The
 * simulators never report a problem. PrinterName checks its name against the SWT printer list.
 * RS232C keeps serial parameters as enum ordinals, opens the port through javax.comm, and checks
 * itself by opening the port and closing it again.
 */
package com.cm55.gs.dev;

import com.cm55.gs.dev.SerialSettingTypes.DataBits;
import com.cm55.gs.dev.SerialSettingTypes.Parity;
import com.cm55.gs.dev.SerialSettingTypes.StopBits;
import com.cm55.gs.dev.rp.RpRealizer;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.sun.comm.Win32Driver;

import java.io.Serializable;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

/**
 * デバイス設定パラメータ
 */
@Persistent
public abstract class DeviceConfig implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(DeviceConfig.class);

  public abstract String getName();

  /**
   * Returns null when the settings are usable, otherwise a user-facing message.
   */
  public abstract String findProblem();

  /**
   * シミュレータ
   */
  @Persistent
  public static class RPSimulator extends DeviceConfig {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
      return "シミュレータ";
    }

    @Override
    public String findProblem() {
      return null;
    }
  }

  /**
   * フォントサイズ指定可能なシミュレータ
   */
  @Persistent
  public static class CDSimulator extends DeviceConfig {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed so that an unset value reads as null. getFontSize stores and returns 12 the first time
     * it sees null.
     */
    private Integer fontSize;

    @Override
    public String getName() {
      return "シミュレータ";
    }

    public int getFontSize() {
      if (fontSize == null) fontSize = 12;
      return fontSize;
    }

    public void setFontSize(int size) {
      fontSize = size;
    }

    @Override
    public String findProblem() {
      return null;
    }
  }

  /**
   * プリンタ名指定のデバイス設定
   */
  @Persistent
  public static abstract class PrinterName extends DeviceConfig {
    private static final long serialVersionUID = 1L;

    public String printerName;

    @Override
    public String toString() {
      return "DeviceConfig.PrinterName:"+printerName;
    }

    @Override
    public String findProblem() {
      // A missing name is reported before the printer lookup, so the lookup always receives a
      // non-null name.
      if (printerName == null) return "プリンタ名が指定されていません";
      if (PrinterUtils.findPrinter(printerName) == null)
        return "プリンタが存在しません："+printerName;
      return null;
    }
    
    public abstract <T extends RpRealizer> Class<T> getRealizerType();

  }

  /**
   * ＯＳプリンタ フォント、基本ポイント、マージン指定可能
   */
  @Persistent
  public static abstract class PrintSetting extends PrinterName {
    private static final long serialVersionUID = 1L;

    /** フォント名 */ public String fontName = "ＭＳ ゴシック";
    
    /**
     * Base point size for text. All four margins default to 0.
     */
    public float basicPoint = 10;
    
    public float topMargin;
    public float leftMargin;
    public float bottomMargin;
    public float rightMargin;
    
    @Override
    public String toString() {
      return "DeviceConfig.OSPrinter:"+printerName+", "+basicPoint
          +", "+topMargin+", "+leftMargin+", "+bottomMargin+", "+rightMargin;
    }

  }

  /**
   * シリアルポート接続のデバイス設定
   */
  @Persistent
  public static abstract class RS232C extends DeviceConfig {
    private static final long serialVersionUID = 1L;

    public String port = "COM1";

    public int speed = 9600;

    /**
     * These three fields are stored as enum ordinals, and the getters index values() with them.
     * Reordering the enum constants would therefore change the meaning of already stored settings.
     */
    private int dataBits = DataBits.BITS8.ordinal();

    private int stopBits = StopBits.BITS1.ordinal();

    private int parity = Parity.NONE.ordinal();

    static {
      // Runs once, when RS232C is first initialized, so that the Win32 driver is registered before
      // any port lookup. A failure here is only printed and does not stop class loading.
      try {
        CommDriver driver;
        driver = new Win32Driver();
        driver.initialize();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    public DataBits getDataBits() {
      return DataBits.values()[dataBits];
    }

    public StopBits getStopBits() {
      return StopBits.values()[stopBits];
    }

    public Parity getParity() {
      return Parity.values()[parity];
    }

    public void setDataBits(DataBits db) {
      dataBits = db.ordinal();
    }

    public void setStopBits(StopBits sb) {
      stopBits = sb.ordinal();
    }

    public void setParity(Parity p) {
      parity = p.ordinal();
    }

    @Override
    public String toString() {
      return "DeviceConfig.RS232C:"+port+","+speed+","+
          getDataBits()+","+getStopBits()+","+getParity();
    }

    public SerialPort openPort() throws Exception {
      if (LOG.isTraceEnabled()) LOG.trace("open "+toString());
      CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(this.port);
      // Opens the port under the owner name "GS", waiting up to 2000 ms if it is busy.
      SerialPort port = (SerialPort)portId.open("GS", 2000);
      try {
        port.setSerialPortParams(speed, getDataBits().commValue, getStopBits().commValue, getParity().commValue);
      } catch (Exception ex) {
        // Closes the port before rethrowing, so a failed parameter setting does not leave the port
        // held open.
        port.close();
        throw ex;
      }
      return port;
    }
    
    @Override
    public String findProblem() {
      try {

        // Opens the port and closes it at once, purely to prove it can be opened with these
        // settings.
        SerialPort port = openPort();
        port.close();
        return null;

      } catch (NoSuchPortException e) {
        System.err.println("NoSuchPortException");
        return "指定されたポートは存在しません："+port;
      }
      catch (PortInUseException e) {
        return "ポートは他のデバイスによって使用中です："+port;
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return "ポートがオープンできません："+ex.getMessage();
      }
    }
  }
}
