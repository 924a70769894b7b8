/*
 * Lists the goods flagged as interim JAN registrations in a grid backed by an InterimGoodsList.
 * Selecting a row enables the flag-off button and publishes the goods to the session's GoodsStore.
 * The buttons can open the goods editor, clear the interim flag on the selected goods, or copy
 * every listed goods id to the goods clipboard. The grid's columns read the model by row index, so
 * after any change the row count has to be set again from model.size().
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.bl.goodslist.InterimGoodsList;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * 簡易JAN登録商品
 *
 */
public class InterimGoodsWindow extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(InterimGoodsWindow.class);

  @Bound
  public Grid goodsGrid;
  
  /**
   * This is a child panel; its form item is placed into the layout next to the edit button.
   */
  private GoodsInfoButton infoButton;
  @Bound
  public Button offButton;
  
  /**
   * The model is created in initialize rather than in the constructor, because it needs the
   * session. Each grid column looks up its cell through model.get(row).
   */
  private InterimGoodsList model;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/register/InterimGoods.html");
  }

  public InterimGoodsWindow() {
    // The info button is registered as a child before its panel item is taken for the layout.
    addChildren(infoButton = new GoodsInfoButton());
    this.panelItem = new FormItem(this, new LabeledItem(null, "簡易JAN登録商品", new ColumnLayout(
        null,
        new FieldItem("goodsGrid", Grid.class),
        new CompositeItemBuilder(
            new ItemGroup(
                infoButton.getPanelItem(),
                new ButtonItem(null, "商品編集", "editGoods")
            ), null,
            new ItemGroup(
                new ButtonItem("offButton", "簡易フラグOFF", "offInterim"),
                new ButtonItem(null, "商品クリップへ", "toClip")
            )
        )
    )));
    
  }
  
  @Override
  protected void initialize() {
    model = new InterimGoodsList(session);
    goodsGrid.setRowSelect(true);
    // Columns fetch their values when a cell is drawn, so the grid's row count must never exceed
    // model.size().
    goodsGrid.setColumns(new Column[]{
        new NumberColumn("コード", "1234567890") {

          @Override
          protected Number getNumber(int row) {
            return model.get(row).goods.gds_code;
          }
          
        },
        new Column ("商品名", null) {
          @Override
          protected String getText(int row) {
            return model.get(row).goods.getFullName();
          }          
        },
        new RightTextColumn ("JANコード", "1234567890123456") {
          @Override
          protected String getText(int row) {
            return model.get(row).goods.getJanString();
          }
        },
        new RightTextColumn ("売価(込)", "1234567890") {
          @Override
          protected String getText(int row) {
            return model.get(row).getSellingPriceGross().toString();
          }
        },
        new RightTextColumn ("売価(別)", "1234567890") {
          @Override
          protected String getText(int row) {
            return model.get(row).getSellingPriceNet().toString();
          }
        }
    });
    // Selection events are routed by name to goodsSelection.
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
    goodsGrid.setRowCount(model.size());
    
    // The button stays disabled until goodsSelection reports a row of 0 or more.
    offButton.setEnabled(false);
  }

  @EventHandler
  protected void goodsSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, and in that case the store is not notified.
    offButton.setEnabled(e.row >= 0);
    if (e.row >= 0) {
      // The selected goods is passed to the GoodsStore along with this panel as the source.
      GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
      goodsStore.select(this, model.get(e.row).goods);
    }
  }
  
  @EventHandler
  public void editGoods(SelectionEvent e) {
    int index = goodsGrid.getSelectedRow();
    // The button does nothing when no row is selected.
    if (index < 0) return;
    new GoodsEditTabs.EditWindow(getShell()).edit(session, model.get(index).goods.f_id);
  }
  
  @EventHandler
  public void offInterim(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    Goods goods = model.get(row).goods;
    // If the record lock cannot be taken, the method stops before asking the user.
    if (!AccessChecker.lockRecord(getShell(), goods)) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), model.get(row).goods.getFullName() + " の簡易JANフラグをOFFにして通常商品にします。");
    if (!yes) return;
    model.get(row).releaseFromInterim();
    // If the release drops the row from the model, the selection steps back from a row that no
    // longer exists. For example, with 3 rows and row 2 selected, size becomes 2 and row becomes
    // 1. Emptying the list makes row -1.
    if (row >= model.size()) row--;
    goodsGrid.setSelection(row, 0);
    // The grid is resized to the model's new size so that no column asks for a removed row.
    goodsGrid.setRowCount(model.size());
  }
  
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Every goods id in the model is copied, not only the selected row's.
    GoodsClipboard.getInstance().addRecords(session, model.getGoodsIds());  
  }
  
  /**
   * Opens the window in a dialog titled 簡易JAN登録商品 under the given parent control.
   */
  public static class Factory extends AbstractPanelDialog<InterimGoodsWindow> {
    public Factory(Control parentControl) {
      super(parentControl, "簡易JAN登録商品", new InterimGoodsWindow());
    }
  }

}
