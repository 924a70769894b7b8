/*
 * Maintains goods registered for lending: an upper grid lists those goods, a lower table shows the
 * individual units of the selected goods, and a bottom search box finds a unit by its code or a
 * scanned JAN. The constructor declares the layout, whose named items fill the @Bound fields, and
 * initialize() wires grid, table and keys to handler methods. Grid rows are read on demand from
 * lendGoodsList and table rows from selectedLendGoods. Selecting a goods row sets
 * selectedLendGoods, which the unit handlers and fillIndivTable read. After changing the model,
 * handlers reset item counts and redraw so the views read it again.
 */
package com.cm55.gs.swt.lendgoods;

import com.cm55.gs.bl.lending.LendGoodsList;
import com.cm55.gs.bl.lending.LendGoodsList.LendGoodsEntry;
import com.cm55.gs.bl.lending.LendGoodsList.LendGoodsSlot;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.lending.LendHistory;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.db.lending.LendIndiv.LendIndivMapper;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsPicker.GoodsPickerDialog;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.label.LendGoodsLabelPrint;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.TextEdit;
import com.cm55.grid.TextEdit.KeyInputEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Window for managing lendable goods.
 *
 */
public class LendGoodsPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(LendGoodsPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/LendGoods.html");
  }
  
  public LendGoodsPanel() {
    
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());
    
    //============================================================
    
    Item goodsEntry = new LabeledItem(null, "貸出品一覧",
        new ColumnLayout(null, 
            new FieldItem("goodsGrid", Grid.class),
            new CompositeItemBuilder(
                infoButton.getPanelItem(),
                selectPanel.getPanelItem(),
               new ItemGroup(
                    new ButtonItem(null, "新規", "addGoods")
                )
            )
        )
    );

    //============================================================
    
    Item indivTable = new LabeledItem(null, "個体一覧",
        new ColumnLayout(null, 
            new FieldItem("indivTable", FillableTablePanel.class),
            new ActionItem(
                new ItemGroup(
                    new ButtonItem("addIndivButton", "追加", "addIndiv"),
                    new ButtonItem("delIndivButton", "削除", "delIndiv"),
                    new ButtonItem("disposeIndivButton", "廃棄", "disposeIndiv"),
                    new ButtonItem("printLabelButton", "ラベル印刷", "printLabel")
                )
            )
       )
    );

    Item search = new LabeledItem(null, "個体検索",
        new CompositeItemBuilder(
            new LabelItem(null, "ｺｰﾄﾞまたはｽｷｬﾝJAN："), 
            new ItemGroup(
                new FieldItem("searchText", TextEdit.class),
                new LabelItem("warningLabel", "")
            ),
            null)
    );
    
    // Both list sections share one grid row with equal 50/50 weights, and the search section sits
    // in the column beneath them.
    panelItem = new FormItem(this, new ColumnLayout(null, new GridItem(new Item[] {goodsEntry, indivTable}, new int[] {50, 50}), search));
  }
  
  /**
   * 商品情報押しボタン
   */
  private GoodsInfoButton infoButton;
  
  /**
   * 商品選択パネル。
   */
  private GoodsSelectPanel selectPanel;
  
  /**
   * 商品一覧表。
   */
  @Bound public Grid goodsGrid;
  
  /**
   * 個体一覧表。
   */
  @Bound public FillableTablePanel indivTable;

  /**
   * 個体追加ボタン。
   */
  @Bound public Button addIndivButton;
  
  /**
   * 個体削除ボタン。
   */
  @Bound public Button delIndivButton;
  
  /**
   * 個体廃棄ボタン。
   */
  @Bound public Button disposeIndivButton;
  
  /**
   * ラベル印刷ボタン。
   */
  @Bound public Button printLabelButton;
  
  /**
   * 貸出品一覧。
   */
  private LendGoodsList lendGoodsList;
  
  /**
   * 現在選択中の貸出品の在庫。
   */
  private LendGoodsEntry selectedLendGoods;
    
  /**
   * 検索テキスト。
   */
  @Bound public TextEdit searchText;
  
  /** 警告ラベル */
  @Bound public Label2 warningLabel;
  
  
  
  
  @Override
  protected void initialize() {
        
    // goodsGridの初期化
    goodsGrid.setRowSelect(true);
    // Every column reads lendGoodsList by row index, so setRowCount must always match
    // lendGoodsList.size(), or a getter would be asked for a row the list does not have.
    goodsGrid.setColumns(new Column[]{
        new NumberColumn("コード", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return lendGoodsList.getEntry(row).getGoods().gds_code;
          }
        },
        new Column("商品", null) {
          @Override
          protected String getText(int row) {
            return lendGoodsList.getEntry(row).getGoods().getFullName();
          }
        },
        new Column("商品JAN", "123456789012345") {
          @Override
          protected String getText(int row) {
            return lendGoodsList.getEntry(row).getGoods().getJanString();
          }
        },
        new NumberColumn("個体数", "12345678") {
          @Override
          protected Number getNumber(int row) {
            // This count changes when units are added or deleted, which is why those handlers call
            // goodsGrid.redraw().
            return lendGoodsList.getEntry(row).getCount();
          }
        }
    });
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
    // The list is built from the session before setRowCount, since the column getters read it as
    // soon as rows exist.
    lendGoodsList = new LendGoodsList(session);
    goodsGrid.setRowCount(lendGoodsList.size());
    
    // selectPanelの初期化
    selectPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
    
    
    // 貸出品個体テーブルの初期化
    indivTable
      .addColumn("個体ｺｰﾄﾞ", 100, 2)
      .addColumn("登録日", 100, 0)
      .addColumn("廃棄日", 100, 0)
      .addColumn("備考", 250, 0)
      .addColumn("貸出中顧客", 300, 0);
    // Multi-select lets delete, dispose and print act on several units in one action.
    indivTable.setMultiSelect(true);
    // Table rows are filled on request: each FillItemEvent asks fillIndivTable for one row by its
    // index.
    indivTable.addListener(FillItemEvent.class, this, "fillIndivTable");
    indivTable.addListener(TableSelectionEvent.class, this, "indivSelection");
    
    // 個体操作ボタン
    addIndivButton.setEnabled(false);
    // The unit buttons stay disabled until a goods row is selected (add) or units are selected
    // (the others).
    delIndivButton.setEnabled(false);
    disposeIndivButton.setEnabled(false);
    printLabelButton.setEnabled(false);
    
    // テキスト検索
    searchText.setTabTraversal(false);
    // Tab traversal is turned off and keys are routed to keyPressed, so Enter runs a search
    // instead of leaving the field.
    searchText.addListener(KeyInputEvent.class, this, "keyPressed");
    focusSearchText();
    
    // Resolves scanned JANs to unit codes in keyPressed. It is loaded once here from the session's
    // in-store JAN settings.
    janResolver = InstoreJan.load(session).getLendingHeadAccessor();
  }
  
  
  
  @EventHandler
  public void goodsSelection(GridSelectionEvent event) {

    // とりあえず個体ボタン類を無効にする
    addIndivButton.setEnabled(false);
    delIndivButton.setEnabled(false);
    disposeIndivButton.setEnabled(false);
    printLabelButton.setEnabled(false);
    
    // 現在選択した貸出品商品在庫と、それに対応するテーブルをまず空にする
    selectedLendGoods = null;
    // The table is emptied before the early return, so deselecting goods leaves no rows from the
    // previous goods.
    indivTable.setItemCount(0);
    // 商品非選択なら何もしない 
    if (event.row < 0) return;
    
    // 現在選択した貸出品の在庫とテーブルを更新する
    selectedLendGoods = lendGoodsList.getEntry(event.row);
    indivTable.setItemCount(selectedLendGoods.getCount());
    // Only the add button is enabled here; delete, dispose and print wait for a unit selection
    // through updateIndivButtons.
    indivTable.setSelection(-1, -1);
    addIndivButton.setEnabled(true);

    // 選択パネルの商品も更新する
    GoodsStore goodsStore = session.getStore(Goods.class);
    // Passes the goods to the shared goods store with this panel as the caller, keeping other
    // goods views in step with the grid.
    goodsStore.select(this, selectedLendGoods.getGoods());
  }
  
  @EventHandler
  public void goodsEntry(GoodsSelectEvent event) {
    // Goods chosen elsewhere that are not registered for lending are ignored. Registered goods
    // have their grid row selected.
    if (event.goods == null) return;
    int index = lendGoodsList.findRow(event.goods.f_id);
    if (index < 0) return;    
    goodsGrid.setSelection(index, 0);
  }
  
  /**
   * 貸出品を新しく追加する。
   */
  @EventHandler
  public void addGoods(SelectionEvent event) {    
    // The finally block puts focus back on the search box on every exit, including cancel and the
    // duplicate case.
    try {
      Goods goods = new GoodsPickerDialog(getShell()).execute(session);
      if (goods == null) return;
      
      // 既に登録済み商品かチェック
      int row = lendGoodsList.findRow(goods.f_id);
      // Goods that are already registered are not added again. The existing row is selected and
      // the user is told.
      if (row >= 0) {
        goodsGrid.setSelection(row, 0);
        MessageDialogs.showInfo((Control)getShell(), "既に存在します");
        return;
      }

      // 追加するか確認
      boolean yes =
          MessageDialogs.askConfirm(
              getShell(), 
              goods.gds_code+"："+goods.getFullName()+"："+goods.getJanString()+"\n"+
              "を貸出品として登録しますか？"
          );
      if (!yes) return;
      
      // 追加する
      lendGoodsList.add(goods);
      goodsGrid.setRowCount(lendGoodsList.size());
      // New entries are appended, so the last row is the new one. For example, 3 entries become 4
      // and row 3 is selected.
      goodsGrid.setSelection(lendGoodsList.size()-1, 0);
    } finally {
      focusSearchText();
    }
  }
  
  @EventHandler
  public void removeGoods(SelectionEvent event) {    
    try {
      int row = goodsGrid.getSelectedRow();
      if (row < 0) return;

      boolean yes =
          MessageDialogs.askConfirm(getShell(),
              "この商品の、貸出品としての登録を削除します。\n"
          + "同時に貸出品個体番号の登録も削除され、その履歴も削除されます。\n"
          + "この処理は通常は必要ありません。主にテスト用に作成した登録を削除するためのものです。\n\n"

          + "削除を実行しますか？");
      if (!yes) return;

      try {
        // 削除する
        lendGoodsList.removeAt(row);
      } catch (DbException ex) {
        // A DbException from the removal is reported and nothing else changes on screen.
        MessageDialogs.showError(getShell(), "削除できません");
        return;
      }

    } finally {
      focusSearchText();
    }
  }
  
  /**
   * 個体のテーブル
   */
  @EventHandler
  public void fillIndivTable(FillItemEvent event) {

    // Runs only for indexes below the item count. The count is zero while selectedLendGoods is
    // null, so the field is set whenever this runs.
    LendGoodsSlot slot = selectedLendGoods.getSlot(event.index);
    LendIndiv lendIndiv = slot.getLendIndiv();
    LendHistory lendHist = lendIndiv.getLendHistory();
    
    // The values follow the column order set in initialize. A missing disposal date or remark
    // shows as empty, and the customer is shown only while a lending history exists.
    String[] values = new String[] {
        ""+lendIndiv.ldi_code,    // 個体ｺｰﾄﾞ
        lendIndiv.ldi_registered_date.toString(),    // 登録日
        lendIndiv.ldi_disposed_date == null ? "" : lendIndiv.ldi_disposed_date.toString(),    // 廃棄日
        lendIndiv.ldi_remarks == null ? "" : lendIndiv.ldi_remarks,    // 備考
        lendHist == null ? "" : lendHist.getLending().getCustomer().getName()  // 貸出中顧客
    };
    event.item.setText(values);
  }
  
  /**
   * 個体に対するボタンの有効・無効を更新する
   */
  private void updateIndivButtons() {
    int[] indivIndices = indivTable.getSelectionIndices();
    // Any selected unit enables the three unit-level buttons, and no selection disables them. The
    // add button is left as it is.
    boolean enabled = indivIndices.length > 0;
    delIndivButton.setEnabled(enabled);
    disposeIndivButton.setEnabled(enabled);
    printLabelButton.setEnabled(enabled);
  }
  
  /**
   * 個体テーブルの選択
   */
  @EventHandler
  public void indivSelection(TableSelectionEvent event) {
    updateIndivButtons();
  }
  
  @EventHandler
  public void addIndiv(SelectionEvent event) {    
    if (selectedLendGoods == null) return;
    Integer count = 
        new PriceInputDialog(getShell(), "追加する個体数").open();
    if (count == null || count <= 0) return;
    boolean yes = MessageDialogs.askConfirm(
        getShell(), selectedLendGoods.getGoods().getFullName()+" の "+count+" 個の個体を追加します"
    );
    if (!yes) return;
    // The old count is where the new units begin. For example, 5 units plus 3 added gives count 8,
    // and rows 5 to 7 (the new units) are selected.
    int start = selectedLendGoods.getCount();
    selectedLendGoods.addIndivs(count);
    indivTable.setItemCount(selectedLendGoods.getCount());
    indivTable.setSelection(start, selectedLendGoods.getCount()-1);
    goodsGrid.redraw();
    
    updateIndivButtons();
  }
  
  @EventHandler
  public void delIndiv(SelectionEvent event) {
    int[] indices = indivTable.getSelectionIndices();
    if (indices.length == 0) return;
    // The selected units' records are locked first, and the delete stops if locking does not
    // succeed.
    if (!confirmIndivIds(indices)) return;
    
    boolean yes = MessageDialogs.askConfirm(getShell(), 
        "これらの個体を削除しますか？\n"
        + "※既に使用されている場合は削除できません"
    );
    if (!yes) return;
    boolean error = false;
    // Removing from the highest index down keeps the lower indexes valid. For example, with [1, 3]
    // selected, row 3 goes first and row 1 still points at the same unit.
    for (int i = indices.length - 1; i >= 0; i--) {
      try {
        selectedLendGoods.removeIndiv(indices[i]);
      } catch (DbException ex) {
        // One failed unit does not stop the others, and a single error message follows the loop.
        error = true;
      }
    }
    if (error)  {
      MessageDialogs.showError(getShell(), "削除できない個体がありました");
    }
    // The count is read again from the model because only some removals may have succeeded.
    indivTable.setItemCount(selectedLendGoods.getCount());
    indivTable.clearSelection();
    goodsGrid.redraw();
    
    updateIndivButtons();
  }
  
  @EventHandler
  public void disposeIndiv(SelectionEvent event) {
    int[] indices = indivTable.getSelectionIndices();
    if (indices.length == 0) return;
    if (!confirmIndivIds(indices)) return;
    
    boolean yes = MessageDialogs.askConfirm(getShell(),
        "これらの個体を廃棄しますか？\n"
        + "※貸出中の個体も廃棄します"
        );
    if (!yes) return;
    
    boolean error = false;
    // Disposal keeps rows in place, so order does not matter and only a redraw is needed to show
    // the disposal date.
    for (int i = 0; i < indices.length; i++) {
      try {
        selectedLendGoods.dispose(indices[i]);
      } catch (DbException ex) {
        error = true;
        continue;
      }
    }
    if (error)  {
      MessageDialogs.showError(getShell(), "廃棄できない個体がありました");
    }
    indivTable.redraw();
    goodsGrid.redraw();
  }
  
  /**
   * Collects the record ids of the selected units into a set and returns whether AccessChecker
   * managed to lock them for this session.
   */
  private boolean confirmIndivIds(int[] indices) {
    Set<Long >ids = new HashSet<>();
    for (int index:indices) {
      LendGoodsSlot slot = selectedLendGoods.getSlot(index);
      ids.add(slot.getLendIndiv().f_id);
    }
    return AccessChecker.lockRecordIds(getShell(), session, ids);
  }
  
  @EventHandler
  public void printLabel(SelectionEvent event) {
    if (selectedLendGoods == null) return;
    int[] indices = indivTable.getSelectionIndices();
    if (indices.length == 0) return;
    // Ids follow the selection order, and labels are printed for exactly those units.
    Long[] ids = new Long[indices.length];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = selectedLendGoods.getSlot(indices[i]).getLendIndiv().f_id;
    }
    new LendGoodsLabelPrint.Window2(getShell(), true).printByIds(session, ids);
  }
 
  @EventHandler
  public void keyPressed(KeyInputEvent event) {
    // Logs the raw key code in hex only when trace logging is on.
    if (log.isTraceEnabled()) log.trace("keyPressed "+Integer.toHexString(event.keyEvent.keyCode));
    switch (event.keyEvent.keyCode) {
    // Only the main and keypad Enter keys run a search, and all other keys fall through.
    case SWT.CR:
    case SWT.KEYPAD_CR:
    {
      String jan = searchText.getText();
      // The labeled block lets each failed step set a warning and jump to finally with break.
      searchPerson:
      try {
        
        // The text is first resolved as a lending JAN. If that yields null, it is parsed as a
        // plain numeric code, so "123" becomes 123.
        Integer code = janResolver.parseCode(jan);
        if (code == null) {
          try { code = Integer.parseInt(jan); }
          catch (Exception ex) {
            warningLabel.setText("数字ではありません");
            break searchPerson;
          }
        }
        LendIndivMapper indivStore = session.getStore(LendIndiv.class);        
        LendIndiv indiv = indivStore.findByCode(code);
        if (indiv == null) {
          warningLabel.setText("そのような貸出品はありません");
          break searchPerson;
        }
        
        // 商品を選択する
        int goodsRow = lendGoodsList.findRow(indiv.ldi_goods_id);
        // The unit exists, but its goods are not in the lending list.
        if (goodsRow < 0) {
          warningLabel.setText("見つかりません");
          break searchPerson;
        }
        // The next step reads selectedLendGoods, so this selection must run goodsSelection to load
        // the matching goods' units.
        goodsGrid.setSelection(goodsRow, 0);
        
        // つぎに該当行をtableで選択する
        int indivRow = selectedLendGoods.findIndivRow(indiv.f_id);
        if (indivRow < 0) {
          warningLabel.setText("見つかりません");
          break searchPerson;
        }
        indivTable.setSelection(indivRow);
        // A successful search clears any earlier warning.
        warningLabel.setText("");
        // 見つかった！
        break searchPerson;
      } finally {
        // Success or failure, the field is refocused and emptied so the next scan starts clean.
        focusSearchText();
        searchText.setText("");        
      }
    }
    }    
  }
  private void focusSearchText() {
    searchText.setFocus();    
  }
  /**
   * Set in initialize() and used only by keyPressed.
   */
  private InstoreJan.HeadField janResolver;
  /**
   * Opens a new LendGoodsPanel inside a dialog with the title 貸出品登録.
   */
  public static class PanelFactory extends AbstractPanelDialog<LendGoodsPanel> {
    public PanelFactory(Control parent) {
      super(parent, "貸出品登録", new LendGoodsPanel());
    }    
  }
}
