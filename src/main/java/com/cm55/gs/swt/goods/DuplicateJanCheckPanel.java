/*
 * Finds goods that share a JAN code, lets the user mark which codes to repair and which goods to
 * keep, then runs the repair. Pressing the check button builds a DuplicateJanList from the session
 * and fills the left grid with one row per JAN. Selecting a row there sets selectedDuplicate and
 * fills the right grid with that entry's goods. Both grids read every cell directly from
 * duplicateList and selectedDuplicate, so those fields must be set before any row count is raised.
 * Clicks in the mark columns toggle flags on the entries, and refreshTotals redraws both grids and
 * the summary label.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.SingleItem;
import com.cm55.gs.bl.goodslist.DuplicateJanList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * JAN重複チェックを行う画面
 */
public class DuplicateJanCheckPanel extends BasePanel {
  private static final Logger log = LoggerFactory.getLogger(DuplicateJanCheckPanel.class);


  /**
   * The name matches the item name "janCodeGrid" given to the FieldItem in the constructor's
   * layout.
   */
  @Bound
  public Grid janCodeGrid;
  @Bound
  public Label janCountLabel;
  
  @Bound
  public Grid goodsGrid;
  /**
   * Child panel added in the constructor; its panel item sits in the bottom row next to the edit
   * button.
   */
  private GoodsInfoButton infoButton;

  @Bound
  public Label2 totalLabel;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/JanDupCheck.html");
  }

  
  /**
   * Null until a check has run, and null again after clearAll; the janCodeGrid cell callbacks
   * dereference it for each row they draw.
   */
  private DuplicateJanList duplicateList;
  /**
   * The entry whose goods fill goodsGrid; janCodeSelection sets it to null when no JAN row is
   * selected.
   */
  private DuplicateJanList.Entry selectedDuplicate;
  
  public DuplicateJanCheckPanel() {
    // The info button must exist before the layout below is built, because its getPanelItem result
    // is placed in the bottom row.
    addChildren(infoButton = new GoodsInfoButton());
        
    // The third argument names the handler method as a string, so "duplicatedCheck" must stay in
    // step with the method of that name below.
    Item methodButtons = new ItemGroup(new Item[] {
        new ButtonItem(null, "チェック実行", "duplicatedCheck")});
    
    Item ctrlButtons = new ItemGroup(new Item[] {
        new ButtonItem(null, "修正実行","doRepair")});
    
    // The two weights in the int array pair with the two items: the JAN column with its count
    // label, and goodsGrid.
    Item gridsItem = new LabeledItem(null, "重複商品リスト", 
        new HorizontalLayout(
            new Item[] {
                new Layouts.ColumnLayout(
                  null,
                  new FieldItem("janCodeGrid", Grid.class),
                  new SpacerItem("janCountLabel", "")
                ),
                new FieldItem("goodsGrid", Grid.class)
            },
            new int []{20, 80}
        )
    );
            
    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(
            new LabeledItem(null, "チェック項目", new SingleItem(methodButtons)),
            gridsItem,
            new Layouts.CompositeItemBuilder(
                new ItemGroup(new Item[] {
                    infoButton.getPanelItem(),
                    new ButtonItem(null, "商品編集", "editGoods")
                }),
                new LabelItem("totalLabel", ""),
                ctrlButtons
            )
        )
    );
  }

  @Override
  protected void initialize() {

    janCodeGrid.setRowSelect(true);
    janCodeGrid.setColumns(
        new TextColumn[] {
        new TextColumn("修正対象", "修正対象＊"){
          @Override
          protected String getText(int row) {
            // Rows are only requested below the row count set in duplicatedCheck, so duplicateList
            // is already set whenever this runs.
            return duplicateList.get(row).isRepairTarget() ? "○": "";
          }
          @Override
          protected void onClick(int row) {            
            // After the flag is toggled, refreshTotals updates the summary and redraws the grid so
            // the mark appears.
            duplicateList.get(row).toggleRepairTarget();
            refreshTotals();
          }
          @Override
          protected boolean isEditable(int row) {
            return true;
          }
        },
        new TextColumn("JAN", null) {
          @Override
          public String getText(int row) {
            return duplicateList.get(row).janCode;
          }
        }
    });
    // The listener is found by method name, so "janCodeSelection" must match the handler below.
    janCodeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "janCodeSelection");
    
    goodsGrid.setRowSelect(true);
    goodsGrid.setColumns(
        new Column[] {
        new TextColumn("保持商品", "代替選択＊"){
          @Override
          protected String getText(int row) {
            // goodsGrid has rows only after janCodeSelection has set selectedDuplicate, so this
            // never reads a cleared entry.
            return selectedDuplicate.get(row).getSelection() ? "○": "";
          }
          @Override
          protected void onClick(int row) {
            // Toggles whether this goods is kept for its JAN, then updates the summary and redraws
            // both grids.
            selectedDuplicate.get(row).toggleSelection();
            refreshTotals();
          }
          @Override
          protected boolean isEditable(int row) {
            return true;
          }
        },
        new NumberColumn("コード", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return selectedDuplicate.get(row).getGoods().gds_code;
          }
        },
        new TextColumn("商品名", null) {
          @Override
          protected String getText(int row) {
            return selectedDuplicate.get(row).getGoods().getFullName();
          }
        },
        new TextColumn("メーカー", "メーカーメーカーメーカー") {
          @Override
          protected String getText(int row) {
            return selectedDuplicate.get(row).getGoods().getMakerName();
          }          
        },
        new RightTextColumn("総数量", "123456789") {
          @Override
          protected String getText(int row) {
            return selectedDuplicate.get(row).getQuantity().toString();
          }
        }
    });
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
    
    totalLabel.setAlignment(SWT.RIGHT);
    
    // No list exists yet at this point, so this clears the total label and redraws the empty
    // grids.
    refreshTotals();
  }
  
  protected void clearAll() {
    duplicateList = null;
    // Both row counts drop to zero, so neither grid asks for cells from the now-null list.
    janCodeGrid.setRowCount(0);
    
    janCountLabel.setText("");
    goodsGrid.setRowCount(0);
    totalLabel.setText("");
  }
  
  private final void doNothing() {}
  
  /**
   * JAN一致チェックしてJAN重複情報を作成する
   * @param e
   */
  @EventHandler
  public void duplicatedCheck(SelectionEvent e) {
    // The wait cursor is disposed in finally, so it is removed even if building the list throws.
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      duplicateList = new DuplicateJanList(session);
    } finally {
      cursor.dispose();
    }
    // Row counts are set only after the new list exists, because the cell callbacks read it.
    janCodeGrid.setRowCount(duplicateList.size());
    janCountLabel.setText("JAN数:" + duplicateList.size());
    // The goods grid is emptied because its rows came from an entry of the previous list.
    goodsGrid.setRowCount(0);    
  }
  
  /**
   * JANコードのリストが選択された
   * @param e
   */
  @EventHandler
  public void janCodeSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, so the goods grid is emptied.
    if (e.row < 0) {
      selectedDuplicate = null;
      
      goodsGrid.setRowCount(0);
      return;
    }
    
    selectedDuplicate = duplicateList.get(e.row);
    goodsGrid.setRowCount(selectedDuplicate.size());
    // Clears any goods row selection carried over from the previous JAN entry.
    goodsGrid.setSelection(-1, -1);
  }
  
  /**
   * 商品リストが選択された
   * @param e
   */
  @EventHandler
  public void goodsSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means no goods row is selected; otherwise the goods is passed to the
    // session's GoodsStore.select with this panel as the first argument.
    if (e.row < 0) return;
    Goods.GoodsStore store = (Goods.GoodsStore) session.getStore(Goods.class);
    store.select(this, selectedDuplicate.get(e.row).getGoods());
  }
  
  @EventHandler
  public void editGoods(SelectionEvent e) {
    // Editing needs both a selected JAN entry and a selected goods row; if either is missing the
    // call does nothing.
    if (selectedDuplicate == null) return;
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    Goods goods = selectedDuplicate.get(row).getGoods();
    // The edit window is opened with the goods' f_id rather than the Goods object.
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
  }
  
  protected void refreshTotals() {
    // The summary comes from duplicateList.getSummary; with no list the label is blanked.
    if (duplicateList == null) totalLabel.setText("");
    else totalLabel.setText(duplicateList.getSummary());
    
    janCodeGrid.redraw();
    goodsGrid.redraw();
  }
  
  @EventHandler
  public void doRepair(SelectionEvent e) {
    // Repair is refused, with an error dialog, when no check has run or no entry is marked as a
    // repair target.
    if (duplicateList == null || duplicateList.getTargetCount() == 0) {
      MessageDialogs.showError(getShell(), "修正対象がありません");
      return;
    }
    boolean yes = MessageDialogs.askConfirm(getShell(),
        duplicateList.getSummary()
        + "\n"
        + "\n"
        + "※削除された商品を復活させることはできません。十分注意してください。\n"
        + "\n"
        + "※メーカーによっては別の商品に同じバーコードをつけている場合があります。\n"
        + "\n"
        + "※この操作は業務中には行わないでください。\n"
        + "\n"
        + "※既に使用されている商品を削除することはできません。\n"
        + "\n" 
        + "修正を実行しますか？"
        );
    if (!yes) return;
    // repair returns an error message, or null on success.
    String error = duplicateList.repair();
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
    } else {
      MessageDialogs.showInfo((Control)getShell(), "処理が終了しました");
    }
    // Runs after both success and error, so the user must run the check again before any further
    // repair.
    clearAll();
  }
  
  /**
   * Dialog titled "JAN重複チェック" that hosts a new DuplicateJanCheckPanel.
   */
  public static class DuplicateJanCheckWindow extends BasePanel.AbstractPanelDialog<DuplicateJanCheckPanel>{
    public DuplicateJanCheckWindow(Control control) {
      super(control, "JAN重複チェック", new DuplicateJanCheckPanel());
    }
  }
}
