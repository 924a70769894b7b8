/*
 * Builds the customer display for the terminal tied to a session. Each of the two saved selections
 * is turned into its own display, and both are wrapped in a CustomerDisplayList. A valid
 * configuration maps to the simulator panel, a VFD2002E device or a DM-D110 printer; the last two
 * are wrapped in DmdCustomerDisplay. A missing configuration, one that reports a problem, or an
 * unknown type falls back to TraceCustomerDisplay.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.gs.dev.cd.dmd.DMD110Config;
import com.cm55.gs.dev.cd.dmd.Dmd110SimPanel;
import com.cm55.gs.dev.cd.dmd.DmdCustomerDisplay;
import com.cm55.gs.dev.cd.dmd.DmdPrinter;
import com.cm55.gs.dev.cd.vfd.VFD2002EConfig;
import com.cm55.gs.dev.cd.vfd.Vfd2002EDevice;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

public class CustomerDisplayFactory {

  public static CustomerDisplay createDisplay(Shell parentShell, Session session, FocusControl focusControl) {
    Terminal terminal = Terminal.loadCurrent(session);
    return new CustomerDisplayList( 
      selectDisplay(terminal, CustomerDisplaySelection.class, parentShell, focusControl),
      selectDisplay(terminal, CustomerDisplaySelection2.class, parentShell, focusControl)
    );
  }

  private static CustomerDisplay selectDisplay(Terminal terminal, Class<? extends PrinterOrDeviceSelection>clazz, Shell parentShell, FocusControl focusControl) {
    // The selection returned here is dereferenced directly; only its deviceConfig is checked for
    // null.
    PrinterOrDeviceSelection selection = terminal.getPref(clazz);
    
    // 選択されたデバイスコンフィギュレーション
    DeviceConfig dc = selection.deviceConfig;
    
    // コンフィギュレーションが存在しているなら
    if (dc != null && dc.findProblem() == null) {
      
      // カスタマディスプレイ・シミュレータ
      if (dc instanceof DeviceConfig.CDSimulator) {
        return Dmd110SimPanel.create(parentShell, focusControl, (DeviceConfig.CDSimulator)dc);
      }

      // VFD2002Eのデバイス
      if(dc instanceof VFD2002EConfig) {
        return new DmdCustomerDisplay(new Vfd2002EDevice((VFD2002EConfig)dc));        
      }

      // DMD110Printer
      if (dc instanceof DMD110Config) {
        // Only the printer name is stored here. The printer is looked up on the first output, and
        // if it is not found, output is then dropped without an error.
        return new DmdCustomerDisplay(new DmdPrinter(((DMD110Config) dc).printerName));
      }
    }

    // コンフィギュレーションが無いとかの場合、なんもしない
    return new TraceCustomerDisplay();
  }
}
