/*
 * Shows a two-line customer display simulator on a canvas. Text arrives through setData, or
 * through the DmdOutput returned by createOutput; it replaces the stored data string and triggers
 * a redraw. paint draws the first 20 characters on one line and the rest on a second line. create
 * builds the popup dialog around a new panel, loads it without a session, and wraps the panel's
 * output in a DmdCustomerDisplay. Whenever the dialog's shell is activated or gains focus, focus
 * is handed back to the supplied FocusControl after a short delay.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.PaintCanvas2;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.cd.FocusControl;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.TaskExecutor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * DM-D110のシミュレータ。
 */
public class Dmd110SimPanel extends BasePanel {
  
  private static final Logger logger = LoggerFactory.getLogger(Dmd110SimPanel.class);
  
  /**
   * Supplies the font size that initialize uses to build the display font, so it must be set
   * before initialize runs.
   */
  DeviceConfig.CDSimulator cdSimulator;  
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/Simulators.html#Display");
  }
  
  // =====================================================================================
  /**
   * コンストラクタ
   */
  public Dmd110SimPanel(FocusControl focusControl, DeviceConfig.CDSimulator config) {
    this.focusControl = focusControl;
    this.cdSimulator = config;
    // The layout declares a PaintCanvas2 field named "canvas", which fills the @Bound canvas field
    // below; initialize depends on that binding having happened.
    panelItem = new FormItem(this, new LabeledItem(null, "DM-D110", new FieldItem("canvas", PaintCanvas2.class)));
  }
  
  @Bound
  public PaintCanvas2 canvas;

  protected Font font;

  /**
   * Twenty characters, the same length at which paint splits the data. Its measured width centres
   * the text block, so a shorter line is still placed as if it were 20 characters wide.
   */
  private static final String measureText = "01234567890123456789";
     
  /**
   * Sample text shown until setData is first called. It is 40 characters long, so paint shows it
   * as two 20-character lines.
   */
  protected String data = "ﾃｽﾄﾃﾞｰﾀ      0123210ｺﾞｳｹｲ           0123";

  private FocusControl focusControl;

  // =====================================================================================
  /**
   * 初期化
   */
  @Override
  protected void initialize() {
    // Connects canvas paint events to the paint method by its name, so renaming paint breaks this
    // link.
    canvas.addListener(PaintCanvas2.PaintInfo.class, this, "paint");

    // フォントを作成
    font = new Font(canvas.getControl().getDisplay(), "ＭＳ ゴシック", cdSimulator.getFontSize(), SWT.NORMAL);
    canvas.getControl().addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        if (font != null && !font.isDisposed()) font.dispose();
      }
    });

    // ActivateListenerをセット
    getShell().addShellListener(new ShellAdapter() {
      @Override
      public void shellActivated(ShellEvent e) {
        // Activation and focus gain both go through restoreFocus, so either event returns focus to
        // focusControl.
        restoreFocus();
      }
    });
    // FocusGainedListenerをセット
    getShell().addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        restoreFocus();
      }
    });
  }

  /**
   * フォーカスを復元する。
   */
  private void restoreFocus() {
    // The wait runs on a TaskExecutor thread so the UI thread is not blocked. The focus call is
    // posted back with MessageDialogs.invokeLater because SWT widgets must be used on the UI
    // thread.
    TaskExecutor.submit(new Runnable() {
      @Override
      public void run() {
        // 少し待ってからフォーカスをセットしなおす
        try {
          // The delay is 300 ms. If the sleep is interrupted or throws, the wait just ends early
          // and focus is still restored.
          Thread.sleep(300);
        } catch (Exception e) {}
        MessageDialogs.invokeLater(new Runnable() {
          @Override
          public void run() {
            focusControl.setFocus();
          }
        });
      }
    });
  }

  // =====================================================================================
  /**
   * paint
   */
  @EventHandler
  public void paint(PaintCanvas2.PaintInfo e) {
    e.gc.setBackground(Colors.COLOR_BLACK);
    e.gc.fillRectangle(e.clientArea);
    e.gc.setForeground(Colors.COLOR_LIGHT_GREEN);
    e.gc.setFont(font);
    // One line's height comes from the measure string, and textHeight doubles it for two lines.
    // Example: a 200-pixel-wide area with 160-pixel text gives startX = 20. If the text is wider
    // than the area, Math.max clamps startX to 0.
    Point extent = e.gc.stringExtent(measureText);
    int textWidth = extent.x;
    int textHeight = extent.y * 2;
    int startX = Math.max(0, (e.clientArea.width - textWidth) / 2);
    int startY = Math.max(0, (e.clientArea.height - textHeight) / 2);
    String line1 = data;
    String line2 = null;
    // Only data longer than 20 characters gets a second line, and line2 holds everything after
    // index 20 uncut. A 12-character string draws one line; the 40-character default draws two
    // lines of 20.
    if (line1.length() > 20) {
      line1 = data.substring(0, 20);
      line2 = data.substring(20);
    }
    // Passing true draws the text without a background box, so the black fill shows through.
    e.gc.drawString(line1, startX, startY, true);
    if (line2 != null)
      e.gc.drawString(line2, startX, startY + extent.y, true);
  }

  // =====================================================================================
  /**
   * dataを書き換え、再描画する
   */
  public void setData(String data) {
    // The assert only runs when assertions are enabled; otherwise a null value reaches paint,
    // which calls length() on it.
    assert data != null;
    this.data = data;
    if (logger.isTraceEnabled())
      logger.trace(isDisposed() + ":setData " + data);
    // After the panel is disposed, the new data is still stored but no redraw is requested.
    if (!isDisposed())
      canvas.redraw();
  }  

  /**
   * Each call returns a new adapter that forwards to setData. Its close does nothing, so closing
   * the output leaves the panel open.
   */
  public DmdOutput createOutput() {
    return new DmdOutput() {
      @Override
      public void output(String s) {
        setData(s);
      }
      @Override
      public void close() {

      }
    };
  }
  
  public static DmdCustomerDisplay create(Shell shell, FocusControl focusControl, DeviceConfig.CDSimulator config) {
    if (logger.isTraceEnabled()) logger.trace("DMD110SimPanel.getGlobalFormatter");
    Dmd110Dialog dialog = new Dmd110Dialog(shell, focusControl, config);
    // Content is loaded with a null Session.
    dialog.loadContent((Session) null);
    return new DmdCustomerDisplay(dialog.createOutput());
  }
  
  /**
   * Popup dialog that creates its own panel instance and exposes that panel's output through the
   * panel field inherited from PopupPanel.
   */
  public static class Dmd110Dialog extends PopupPanel<Dmd110SimPanel> {

    public Dmd110Dialog(Control parentControl, FocusControl focusControl, DeviceConfig.CDSimulator config) {
      super(parentControl, "DM-D110シミュレータ", new Dmd110SimPanel(focusControl, config));
    }
    
    public DmdOutput createOutput() {
      return panel.createOutput();
    }
    
  }
  
}
