/*
 * Popup panel that shows the receipt simulator on a canvas, with a clear button and paper-width
 * radio buttons. initialize builds the Tmt88Simulator on the bound canvas and restores the stored
 * width index from Setting, and the index is saved again whenever the radios change. Focus is
 * handed back to an optional FocusControl shortly after the shell activates or gains focus.
 * PanelProvider keeps at most one open popup and returns its simulator as the ReceiptDevice.
 */
package com.cm55.gs.dev.rp.tmt88;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.PaintCanvas;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.dev.rp.NullReceiptDevice;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.TaskExecutor;

import java.io.Serializable;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class Tmt88Panel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(Tmt88Panel.class);

  @Bound public RadioGroup widthRadios;
  @Bound public PaintCanvas scrolledCanvas;

  private Tmt88Simulator simulator;
  private Setting setting;
  private FocusControl focusTarget;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/Simulators.html#Receipt");
  }

  /** Constructs layout. */
  public Tmt88Panel() {
    // The names "clear" and "widthChanged" bind the button and radios to the event handlers below,
    // and the radio labels come from PaperWidth.descriptions in enum order.
    Item subItem = new Layouts.CompositeItemBuilder(
      new ButtonItem(null, "クリア", "clear"),
      new RadioOptions("widthRadios", Tmt88Simulator.PaperWidth.descriptions, "widthChanged"), null);

    panelItem = new FormItem(this, new LabeledItem(null, "",
      new Layouts.ColumnLayout(null, new FieldItem("scrolledCanvas", PaintCanvas.class), subItem)
    ));
  }

  @Override
  protected void initialize() {
    simulator = new Tmt88Simulator(scrolledCanvas);
    setting = SettingsStore.getByClass(session, Setting.class);

    // Sets preference values into the widgets
    int selection = setting.widthSelection;
    // The stored index selects both the radio and PaperWidth.values()[index], so the radio order
    // and the enum order must stay the same; index 0 is WIDTH80.
    widthRadios.select(selection);
    simulator.setPaperWidth(Tmt88Simulator.PaperWidth.values()[selection]);

    // フォーカスを取り戻し戦略
    getShell().addShellListener(new ShellAdapter() {
      public void shellActivated(ShellEvent e) {
        requestFocusLater();
      }
    });
    getShell().addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        requestFocusLater();
      }
    });
  }

  /** 別スレッドで少し待ってから、UIスレッドでフォーカス対象にフォーカスを与える */
  private void requestFocusLater() {
    // With no target set, activation has no effect on focus.
    if (focusTarget == null) return;
    // The 300 ms wait runs on another thread so the UI thread is not blocked, and setFocus is then
    // queued back onto the UI thread.
    TaskExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(300);
        } catch (Exception ignored) {}
        MessageDialogs.invokeLater(new Runnable() {
          @Override
          public void run() {
            focusTarget.setFocus();
          }
        });
      }
    });
  }

  @EventHandler
  public void widthChanged(SelectionEvent event) {
    // Changes simulator's paper width. Sets value into the stored setting.
    int selection = widthRadios.getSelectionIndex();
    simulator.setPaperWidth(Tmt88Simulator.PaperWidth.values()[selection]);
    setting.widthSelection = selection;
    try {
      SettingsStore.putObject(session, setting);
    } catch (Exception e) {
      logger.error("Could not save Setting", e);
    }
  }

  @EventHandler
  public void clear(SelectionEvent e) {
    simulator.clear();
  }

  public void setFocusTarget(FocusControl forceFocus) {
    focusTarget = forceFocus;
  }

  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Index into PaperWidth.values(), in the same order as the radios.
     */
    public int widthSelection;
  }

  /**
   * Popup holding the simulator panel.
   */
  public static class PanelItem extends BasePanel.PopupPanel<Tmt88Panel> {

    public PanelItem(Control parentControl) {
      super(parentControl, "TM-T88IIIシミュレータ", new Tmt88Panel());
    }

    public com.cm55.gs.dev.rp.ReceiptDevice getPrinter() {
      // Once the popup shell is disposed, callers get a NullReceiptDevice instead of the
      // simulator.
      if (getShell().isDisposed()) {
        return new NullReceiptDevice();
      }
      return panel.simulator;
    }

    public void setFocusTarget(FocusControl forceFocus) {
      panel.setFocusTarget(forceFocus);
    }
  }

  public static class PanelProvider {
    private PanelItem panel;

    public com.cm55.gs.dev.rp.ReceiptDevice obtainPrinter(Shell shell, Session session) {
      if (panel == null) {
        // onDisposed clears the cached popup, so the next call opens a fresh one with a new
        // simulator.
        panel = new PanelItem(shell) {
          @Override
          protected void onDisposed() {
            super.onDisposed();
            PanelProvider.this.panel = null;
          }
        };
        panel.open(session);
      }
      // An open popup is reused, and the session is used only when a new one is opened.
      return panel.getPrinter();
    }
  }

}
