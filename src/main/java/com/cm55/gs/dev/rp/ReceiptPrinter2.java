/*
 * Hands out the receipt writer of this terminal. createPrinter reads the terminal's receipt
 * printer selection on every call: a printer configuration gets a new instance of the realizer
 * class it names, configured with it; no selection, or the simulator, gets the simulator window,
 * which is opened on the first call and reused while it stays open. The simulator window hands
 * keyboard focus back to the FocusControl set here.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.DeviceException;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.dev.rp.tmt88.Tmt88Panel;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

public class ReceiptPrinter2 {

  private final Shell shell;
  private final Session session;
  /** シミュレータのウインドウ。閉じられるとnull */
  private Tmt88Panel.PanelItem simulator;

  /** シミュレータからのフォーカス戻し先 */
  private FocusControl focusControl;

  public ReceiptPrinter2(Shell shell, Session session) {
    this.shell = shell;
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  public void setFocusControl(FocusControl focusControl) {
    this.focusControl = focusControl;
    if (simulator != null) simulator.setFocusTarget(focusControl);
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
        realizer = printerConfig.getRealizerType().getConstructor().newInstance();
      } catch (Exception ex) {
        throw new DeviceException("レシートプリンタを作成できません：" + printerConfig.getName(), ex);
      }
      realizer.setConfig(printerConfig);
      return realizer;
    }
    if (simulator == null) {
      simulator = new Tmt88Panel.PanelItem(shell) {
        @Override
        protected void onDisposed() {
          super.onDisposed();
          simulator = null;
        }
      };
      simulator.open(session);
      simulator.setFocusTarget(focusControl);
    }
    return simulator.getPrinter();
  }
}
