/*
 * Shows and confirms the settlement of a customer return. The constructor reads the adjusted
 * refund and the cancelled receivable from the RefundCalculator and picks one of three cases: both
 * zero, a positive refund that gets a per-method grid for splitting it, or a receivable that
 * stays. initialize fills the grid from the refund plan slots and loads the return reasons; ok
 * checks that the slot amounts add up to the refund, that the calculator's total agrees, and that
 * a reason is chosen, then stores the reason and calls close(true). ReturnDialog overrides close
 * to record the result, and show returns it.
 */
package com.cm55.gs.swt.register.returns;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ObjectCombo;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.closing.RefundCalculator;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.ReturnReason;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.FontHelper;
import com.cm55.gs.swt.register2.LineItemsFactory;
import com.cm55.gs.swt.register2.TextInputPanel;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ReturnPanel2 extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(ReturnPanel2.class);

  private Font font;
  protected RefundCalculator returnModel;
  
  @Bound public Grid methodGrid;
  @Bound public Label restLabel;
  private RefundCalculator.RefundPlan refundPlan;
  @Bound public ObjectCombo<ReturnReason> reasonCombo;
  
  
  public ReturnPanel2(CustomerTrade custTrade, RefundCalculator returnModel) {
    this.returnModel = returnModel;

    // 現金返金の場合の金種設定Item
    Item methodItem = null;
    
    // 返金金額、売掛キャンセル金額を取り出す
    GsMoney refundingMoney = returnModel.getAdjustedAmount();
    // The refund amount and the cancel amount decide which of the three cases below is built.
    GsMoney receivableMoney = returnModel.getCancelAmount();
    
    // 取引内容に対するコメント
    StringBuilder msg = new StringBuilder();
    
    // どちらもゼロであれば特別。精算不要。対象取引の売掛は無くなる。
    if (refundingMoney.isZero() && receivableMoney.isZero()) {
      // With both amounts zero there is no refund grid; only the message, the reason and the
      // buttons appear.
      msg.append("売掛残高と返金額が同額ですので精算は不要です。\n");
      msg.append("返品により、この取引の売掛はなくなります。\n");
      
    } else if (refundingMoney.isPositive()) {
      // The refund case expects the cancel amount to be zero; it is the only case that sets
      // refundPlan and the grid item.
      assert receivableMoney.isZero();
      
      // 返金の場合

      // 返金する、という情報を表示
      msg.append("返金額は " + refundingMoney.toString() +" 円です。\n");
      // 金種設定を取得
      refundPlan = returnModel.getRefundPlan();
      // 現金返金設定Item
      methodItem = new LabeledItem(null, "返金方法", new Layouts.ColumnLayout(null, 
          new FieldItem("methodGrid", Grid.class),
          new SpacerItem("restLabel","")
          ));
      
    // 現金返金をせず売掛に...
    } else {
      // Otherwise the receivable must stay positive and no refund is made.
      assert receivableMoney.isPositive();
      assert refundingMoney.isZero();
      msg.append("返品後も売掛は残ります。返金はありません。\n");
      msg.append("売掛残額は " + receivableMoney.toString()+" 円となります。\n");
    }

    // コメント
    var labelItems=LineItemsFactory.createItems(msg.toString());
    
    // 返品理由
    var reasonItem = new Layouts.CompositeItemBuilder(
        new SpacerItem(null, "返品理由："), 
        new FieldItem("reasonCombo", ObjectCombo.class), 
        null);
    
    // ボタン
    var actions = new ItemGroup(new Item[] {
        new ButtonItem(null, "ＯＫ", "ok"),
        new ButtonItem(null, "キャンセル", "cancel")
        });
    
    // methodItem is null outside the refund case, so methodGrid and restLabel then stay null,
    // which initialize and updateRestLabel check.
    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(
            new LabeledItem(null, "返品精算", labelItems), 
            methodItem,
            new ItemList(new Item[] { reasonItem, new ActionItem(actions) })
            ));
  }
  
  @Override
  protected void initialize() {
    
    // restLabel is bound only in the refund case.
    if (restLabel != null) {
      restLabel.setAlignment(SWT.RIGHT);
    }
    
    // The grid exists only when refundPlan was set in the constructor, so the columns below may
    // read refundPlan.slots.
    if (methodGrid != null) {
      methodGrid.setRowSelect(true);
      methodGrid.setColumns(new Column[] {
          new Column("方法", "＊＊＊＊＊＊＊＊") {
            @Override
            protected String getText(int row) {
              // Each row shows one slot of the refund plan: its method name, the most it can take,
              // and the amount given to it.
              return refundPlan.slots[row].method.cpm_name;
            }
          },
          new RightTextColumn("可能金額", null) {
            @Override
            protected String getText(int row) {
              return refundPlan.slots[row].maxAvail.toString(); 
            }
          },
          new RightTextColumn("返金金額", null) {
            @Override
            protected String getText(int row) {
              return refundPlan.slots[row].refund.toString();
            }
            @Override
            protected boolean isEditable(int row) {
              return true;
            }
            @Override
            protected void onClick(int row) {
              // askText returns null when the input is cancelled; font is the one stored by
              // ReturnDialog.show.
              var strValue = TextInputPanel.askText(
                  methodGrid.getControl(), "金額", "金額を入力してください", 
                  font, session, false);
              if (strValue == null) return;
              try {
                // Input that is not a number is caught and ignored, and negative amounts are
                // dropped, so the slot keeps its old refund; example: typing 500 sets this slot's
                // refund to 500.
                var newRefund = new GsMoney(Integer.parseInt(strValue));
                if (newRefund.isNegative()) return;
                var slot = refundPlan.slots[row];
                slot.refund = newRefund;
                invalidateRow(row);
              } catch (Exception e) {}
              // Runs even when the input was rejected, so the remaining amount is always
              // recalculated.
              updateRestLabel();
            }
          }
          });
      // One grid row per refund slot.
      methodGrid.setRowCount(refundPlan.slots.length);
    }
    
    updateRestLabel();

    var reasonStore = (ReturnReason.CustomerReturnReasonStore)session.getRelated(ReturnReason.class);
    // The reasons come sorted from the store; ok refuses to finish until one is chosen.
    reasonCombo.setItems(reasonStore.findAllSorted());
  }
  
  private void updateRestLabel() {
    // No label exists outside the refund case, so there is nothing to update.
    if (restLabel == null) return;
    
    var refundingMoney = returnModel.getAdjustedAmount();
    if (refundingMoney.isZero()) {
      restLabel.setText("");
    }
    
    // Example: a refund of 1000 with slots of 600 and 300 totals 900 and shows 残額：100, while slots
    // of 700 and 400 total 1100 and show the too-much warning.
    GsMoney total = GsMoney.ZERO;
    for (RefundCalculator.RefundSlot slot : refundPlan.slots) {
      total = total.add(slot.refund);
    }
    if (refundingMoney.compareTo(total)  < 0) {
      restLabel.setText("返金額が多すぎます");
      return;
    }
    
    restLabel.setText("残額：" + refundingMoney.subtract(total));
  }
  
  @EventHandler
  public void ok(SelectionEvent e) {
    // The amount checks apply only when a refund is owed; both other cases go straight to the
    // reason check.
    GsMoney refundingMoney = returnModel.getAdjustedAmount();
    
    // 返金もしくは売掛の変更が必要ない場合は常OK
    if (refundingMoney.isNonZero()) {
      
      // 返金と返金額が一致しなければエラー
      GsMoney total = GsMoney.ZERO;
      for (RefundCalculator.RefundSlot slot: refundPlan.slots) total = total.add(slot.refund);
      // The slot amounts must add up to the refund amount, so a split that is short or too large
      // is refused.
      if (!refundingMoney.hasSameSignificant(total)) {
        MessageDialogs.showWarning(getShell(), "返金方法と金額の指定が不十分です");
        return;
      }

      // The calculator's own total refund must also equal the adjusted amount before the dialog
      // may close.
      if (!returnModel.getTotalRefund().hasSameSignificant(refundingMoney)) {
        MessageDialogs.showWarning(getShell(), "内部エラーが起こりました");
        return;
      }
    }
      
    // 返品理由
    var reason = reasonCombo.getSelectedItem();
    // A reason is needed in every case, including when no money moves.
    if (reason ==  null) {
      MessageDialogs.showWarning(getShell(), "返品理由を指定してください");
      return;
    }
    returnModel.setReason(reason);
  
    // 終了
    close(true);
  }
  
  @EventHandler
  public void cancel(SelectionEvent e) {
    close(false);
  }
  
  /**
   * Does nothing here; ReturnDialog overrides it to store the result and close the dialog.
   */
  protected void close(boolean result) {}
  
  public static class ReturnDialog extends BaseDialog {
    public ReturnPanel2 returnPanel;
    protected boolean result;
    
    public ReturnDialog(Control parentControl, CustomerTrade custTrade, RefundCalculator returnModel) {
      super(parentControl, "返品確定", DialogMode.PRIMARY_MODAL, true);

      // The anonymous subclass links the panel's close to this dialog, storing the result first.
      returnPanel = new ReturnPanel2(custTrade, returnModel) {
        @Override
        protected void close(boolean result) {
          ReturnDialog.this.result = result;
          ReturnDialog.this.close();
        }
      };
      
      // The panel's item tree becomes the dialog content inside a margin layout.
      new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(returnPanel.panelItem));
    }
    
    /**
     * 
     * @param session
     * @return  OKの場合はtrue,キャンセルの場合がfalse
     */
    public boolean show(Font font, Session session) {
      // The panel is initialized with the session before the font is applied; the stored font is
      // later used by the amount input.
      returnPanel.init(session, getShell());
      if (font != null) {
        FontHelper.applyFont(getShell(), font);
        returnPanel.font = font;
      }
      // 文字フォントサイズにあわせる
      getShell().pack();
      // result is read after restoreBounds returns and stays false unless ok reached close(true).
      super.restoreBounds(null);
      return result;
    }
  }
  
  /**
   * @return OKの場合True、キャンセルの場合False
   */
  public static boolean showReturnDialog(Control parentControl, Font font, Session session, CustomerTrade custTrade, RefundCalculator returnModel) {
    // Returns true for OK and false for cancel or when the dialog closes without OK.
    return new ReturnDialog(parentControl, custTrade, returnModel).show(font, session);
  }

}
