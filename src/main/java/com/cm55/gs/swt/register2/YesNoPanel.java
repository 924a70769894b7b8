/*
 * Asks a yes/no question: the given text is shown one line per label above a Yes/No button panel.
 * The child panel's `Result` event goes to `onAnswer`. `YesNoDialog` overrides `onAnswer` to
 * record the answer and close, and `ask` returns it.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MenuBarLayout;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.DialogMode;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * Yes, No パネル
 * <p>
 * 
 *  <pre>
 *    boolean yn = YesNoPanel.ask(parent, ...);
 *  </pre>
 * 
 */
public class YesNoPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(YesNoPanel.class);

  /** Yes,Noボタンを含むパネル */
  private YesNoPanel2 yesNoPanel;
  

  public YesNoPanel(String lines) {
    // The Yes/No panel is added as a child and its item is embedded below the text lines.
    addChildren(yesNoPanel = new YesNoPanel2());
    panelItem = new FormItem(this,
      new ColumnLayout(null,
        new LabeledItem(null, "", LineItemsFactory.createItems(lines)),
        yesNoPanel.getPanelItem()
      ));
  }
  
  @Override
  protected void initialize() {
    // The listener can be attached only here, after initialization, not in the constructor.
    yesNoPanel.addListener(YesNoPanel2.Result.class, this, "yesNoEvent");
  }
  
  @EventHandler
  protected void yesNoEvent(YesNoPanel2.Result e) {
    // Forwards the button result unchanged: true for Yes and false for No.
    if (e.value) onAnswer(true); else onAnswer(false);    
  }
  
  protected void onAnswer(boolean answer) {}
  
  
  /**
   * Returns true only when Yes was answered.
   */
  public static boolean ask(Control parentControl, String title, String lines,  Font font, Session session) {
    return new YesNoDialog(parentControl, title, lines).open(font, session);
  }
  
  public static class YesNoDialog extends BaseDialog {
    
    public YesNoPanel yesNoPanel;
    
    /**
     * Starts false, so anything but `onAnswer(true)` yields false.
     */
    protected boolean selection;
    
    public YesNoDialog(Control parentControl, String title, String lines) {
      super (parentControl, title, DialogMode.PRIMARY_MODAL, true);
      skipBounds = true;
      yesNoPanel = new YesNoPanel(lines) {
        @Override
        protected void onAnswer(boolean answer) {
          YesNoDialog.this.selection = answer;
          YesNoDialog.this.close();
        }
      };
      new DialogBuilder().applyLayout(contentArea, this, new MenuBarLayout(yesNoPanel.panelItem));
      getShell().pack();
    }
    
    public boolean open(Font font, Session session) {
      yesNoPanel.init(session, getShell());
      FontHelper.applyFont(getShell(), font);
      // Packs again after the font is applied, so the shell fits the resized text.
      getShell().pack();
      super.restoreBounds(null);
      return selection;
    }
  }
  
}
