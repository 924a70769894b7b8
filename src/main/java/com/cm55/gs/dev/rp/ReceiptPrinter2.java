/*
 * Hands out the receipt writer of this terminal. createPrinter reads the terminal's receipt
 * printer selection on every call: a printer configuration gets a new instance of the realizer
 * class it names, configured with it; no selection, or the simulator, gets the simulator window,
 * which is opened on the first call and reused while it stays open.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.DeviceException;
import com.cm55.gs.dev.rp.tmt88.Tmt88Panel;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

public class ReceiptPrinter2 {

  private final Shell shell;
  private final Session session;
  private final Tmt88Panel.PanelProvider simulatorProvider = new Tmt88Panel.PanelProvider();

  public ReceiptPrinter2(Shell shell, Session session) {
    this.shell = shell;
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  /** 選択されたレシートプリンタへの出力を作成する */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ReceiptWriter createPrinter() {
    ReceiptPrinterSelection selection = Terminal.loadCurrent(session).getPref(ReceiptPrinterSelection.class);
    DeviceConfig config = selection.deviceConfig;
    if (config instanceof DeviceConfig.PrinterName) {
      DeviceConfig.PrinterName printerConfig = (DeviceConfig.PrinterName)config;
      RpRealizer realizer;
      try {
        realizer = (RpRealizer)printerConfig.getRealizerType().getConstructor().newInstance();
      } catch (Exception ex) {
        throw new DeviceException("レシートプリンタを作成できません：" + printerConfig.getName(), ex);
      }
      realizer.setConfig(printerConfig);
      return realizer;
    }
    return simulatorProvider.obtainPrinter(shell, session);
  }
}
