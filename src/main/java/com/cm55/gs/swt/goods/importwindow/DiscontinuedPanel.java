/*
 * Lets the user set one staple kind on every discontinued row held by a StapleKindUpdater, and
 * reports how many rows that covers. DiscontinuedDialog drives the flow. setInput passes the
 * updater to setRows, which stores it and shows the row count. getOutput then calls
 * applyStapleKind, which builds a confirmation message, stores the chosen kind in the updater and
 * runs the update under a progress dialog. setRows has to come before applyStapleKind, because
 * applyStapleKind reads the stored rows.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.db.goods.imp.StapleKindUpdater;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.goods.staple.StapleSelector;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 廃番の定番区分を設定する
 */
public class DiscontinuedPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(DiscontinuedPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/GoodsRegisterImport.html#Dispose");
  }
  
  /* 定番区分 */
  private StapleSelector stapleKindPanel;
  
  /* ガイドテキスト */
  @Bound
  public Label guideLabel;
  
  /* 廃番行 */
  private StapleKindUpdater rows;
  
  public DiscontinuedPanel() {
    addChildren(stapleKindPanel = new StapleSelector("廃番商品の定番区分設定"));
    
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        stapleKindPanel.getPanelItem(),
        new SpacerItem("guideLabel", ""),
        null
    ));
  }
  
  /* モデルの設定 */
  protected void setRows(StapleKindUpdater rows) {
    this.rows = rows;
    // Shows the count at input time. For example, 12 rows give "廃番数は 12 件です".
    guideLabel.setText("廃番数は " + rows.getRowCount() + " 件です");
  }  
  
  /** 定番設定の適用 */
  protected Boolean applyStapleKind() {
    Staple staple = stapleKindPanel.getValue();
    StringBuilder message = new StringBuilder();
    message.append(rows.getRowCount() + " 件の商品の定番区分を ");
    // A null selection means no kind is chosen. The message then shows "（未設定）", and the same null
    // is still handed to setStapleKind.
    if (staple == null) {
      message.append("（未設定）");
    } else {
      message.append(staple.stk_name);
    }
    message.append(" に設定します。");
    
    boolean yes = MessageDialogs.askConfirm(getShell(), 
        message.toString());
    // Cancelling returns null rather than false, so the dialog's output tells a cancel apart from
    // the true returned after applying.
    if (!yes) return null;
    // The kind must be stored before run starts, since run performs the update with whatever kind
    // the updater holds.
    rows.setStapleKind(staple);
    new ProgressDialog(getShell(), "設定中").run(new Invoker.Callback<Object>(){
      public Object execute(ProgressInfo info) {
        rows.run(info);
        return null;
      }
    });
    
    return true;
  }
  
  /** 廃番設定ダイアログ */
  public static class DiscontinuedDialog extends AbstractInputDialog<DiscontinuedPanel, StapleKindUpdater, Boolean> {
    public DiscontinuedDialog(Control parentControl) {
      super(parentControl, "廃番設定", new DiscontinuedPanel());
      packWithMinWidth(500);
      // Keeps the width that packWithMinWidth gave, at least 500, and stretches the height to the
      // full client area of the display.
      getShell().setSize(getShell().getSize().x, getShell().getDisplay().getClientArea().height);
    }
    @Override
    protected void setInput(StapleKindUpdater rows) {
      panel.setRows(rows);
    }
    @Override
    protected Boolean getOutput() {
      return panel.applyStapleKind();
    }
  }
}
