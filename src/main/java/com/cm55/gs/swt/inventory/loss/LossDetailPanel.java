/*
 * Shows a single loss record read-only: its reason in a label and its goods lines in a grid of
 * code, name, maker, JAN, depot and quantity. setLoss supplies the record and sizes the grid. The
 * column callbacks then read the lossGoods array by row index, so they depend on setLoss having
 * run. Selecting a row passes that goods to the Goods store, and the clipboard button copies the
 * goods id of every line to GoodsClipboard. LossDetailDialog initialises the panel with a session
 * and shell, sets the loss, then opens the dialog.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Item;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bind;
import com.cm55.util.EventHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import com.cm55.grid.Label2;

public class LossDetailPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(LossDetailPanel.class);
  
  @Bind public Label2 lossReasonLabel;
  /**
   * After setLoss the row count equals lossGoods.length, so every rowIndex the columns receive is
   * a valid index into lossGoods.
   */
  @Bind public Grid goodsGrid;
  private GoodsInfoButton infoButton;
  @Bind public Button toClipButton;
  private Loss loss;
  /**
   * Lines of the current record; replaced on each non-null setLoss and left as they are when
   * setLoss gets null.
   */
  private LossGoods[] lossGoods;
  
  /**
   * The info button is added as a child before the layout takes its panel item; goodsGrid and
   * toClipButton are bound later by the names given in the layout.
   */
  public LossDetailPanel() {
    
    // ボタン
    addChildren(infoButton = new GoodsInfoButton());
   
    Item subItem = 
        new Layouts.ColumnLayout(
            null,
            new FieldItem("goodsGrid", Grid.class),
            new Layouts.CompositeItemBuilder(
               infoButton.getPanelItem(),
               null,
               new ButtonItem("toClipButton", "ｸﾘｯﾌﾟヘ", "toClip")
            ));
    
    panelItem = 
        
      new FormItem(
          this, 
          new Layouts.ColumnLayout(
            new Layouts.CompositeItemBuilder(
              new LabelItem(null, "ロス理由："),
              new LabelItem("lossReasonLabel", ""),
              null
              ),
            
            subItem,
            
            null
            ));
    
  }

  @Override
  protected void initialize() {
    // Each column reads lossGoods[rowIndex] directly and keeps no values of its own, so after
    // setLoss the grid redraws from the new array.
    goodsGrid.setColumns(new Column[] {
        new NumberColumn("コード", "1234567890") { 
          @Override
          protected Number getNumber(int rowIndex) {
            return lossGoods[rowIndex].getGoods().gds_code;
          }
        }, 
        new TextColumn("商品名", null) {
          @Override
          protected String getText(int rowIndex) {
            return lossGoods[rowIndex].getGoods().getFullName();
          }
        },
        new TextColumn("メーカー", "メーカーメーカー") {
          @Override
          protected String getText(int rowIndex) {
            return lossGoods[rowIndex].getGoods().getMakerName();
          }
        },
        new RightTextColumn("JAN", "123456789012345") {
          @Override
          protected String getText(int rowIndex) {
            return lossGoods[rowIndex].getGoods().getJanString();
          }
        },
        new TextColumn("ロスデポ", "123456789012345") {
          @Override
          protected String getText(int rowIndex) {
            LossGoods lg = lossGoods[rowIndex];
            return lg.getDepot().dpt_name;
          }
        },
        new RightTextColumn("ロス数", "1234567890") {
          @Override
          protected String getText(int rowIndex) {
            return lossGoods[rowIndex].lsg_quantity.toString();
          }
        },
      });
    // Whole-row selection, with the selection cleared at start, so no goods reaches the store
    // until a row is picked.
    goodsGrid.setRowSelect(true);
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    goodsGrid.setSelection(-1, -1);
  }
  
  /**
   * グリッドで行が選択された
   * @param e
   */
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means the selection was cleared; nothing is sent to the store then.
    if (e.row < 0) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getStore(Goods.class);    
    goodsStore.select(null, lossGoods[e.row].getGoods());
  }
  
 
  /**
   * ロスデータを与える
   * @param loss
   */
  public void setLoss(Loss loss) {
    this.loss = loss;
    // A null loss empties the grid and the label and disables the clipboard button, so toClip
    // cannot run while no record is shown.
    if (loss == null) {
      goodsGrid.setRowCount(0);
      lossReasonLabel.setText("");
      toClipButton.setEnabled(false);
      return;
    }
    // The row count is set from the new array right after it is stored, which keeps the column
    // callbacks' indices within range.
    lossGoods = loss.getLossItems();
    goodsGrid.setRowCount(lossGoods.length);
    lossReasonLabel.setText(loss.getReason().lsr_reason);  
    toClipButton.setEnabled(true);
  }
  
  @EventHandler 
  public void toClip(SelectionEvent e) {
    // Maps each loss line to its lsg_goods_id in array order; goods that appear on several lines
    // give their id several times.
    Long[] ids = (new ArrayConverter<LossGoods, Long>(Long.class) {
      @Override
      public Long convert(LossGoods input) {
        return input.lsg_goods_id;
      }
    })
    .convertArray(lossGoods);
    // The whole id array goes to the shared clipboard instance together with the session.
    GoodsClipboard.getInstance().addRecords(session, ids);
  }
  
  public static class LossDetailDialog extends BasePanel.AbstractPanelDialog<LossDetailPanel> {
    public LossDetailDialog(Control parentControl) {
      super(parentControl, "ロス詳細", new LossDetailPanel());
    }
    public void showLoss(Session session, Loss loss) {
      // init gives the panel the session and shell before setLoss fills it; the dialog is opened
      // only after the data is in place.
      panel.init(session, getShell());
      panel.setLoss(loss);
      open(session);
    }
  }
  
}
