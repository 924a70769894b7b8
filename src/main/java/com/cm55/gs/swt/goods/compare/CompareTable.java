/*
 * Displays sales summaries for a list of goods, using two table lines per goods, and highlights
 * one focused goods. setIds loads the IDs into a GoodsSummaryModel, and the span and sort radios
 * change that model. Every change ends in reset, which rebuilds the columns and all cell text from
 * the model. FocusedRowStyle shares the focused index with reset so that both lines of the focused
 * goods are coloured, and reset scrolls them into view. The clip button copies the model's goods
 * IDs to the goods clipboard.
 */
package com.cm55.gs.swt.goods.compare;

import com.cm55.gs.bl.summary.ElementSums;
import com.cm55.gs.bl.summary.GoodsSummaryModel;
import com.cm55.gs.bl.summary.SalesRow;
import com.cm55.gs.bl.summary.SummaryItem;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowColorProvider;
import com.cm55.grid.ItemContainer.TopCenterAlign;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;

public class CompareTable extends BasePanel {

  private static final Log log = LogFactory.getLog(CompareTable.class);
  
  public CompareTable() {
    // The selected radio index is later used as a SumSpan ordinal, so the labels must be in the
    // enum's order.
    Item spanItem = new RadioOptions("spanRadios", SumSpan.labels, "spanSelection");
    Item sortItem = new RadioOptions("sortRadios", GoodsSummaryModel.SortOrder.DESCRIPTIONS, "sortSelection");
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        spanItem, 
        new FieldItem("goodsTable", SimpleTablePanel.class), 
        new Layouts.CompositeItemBuilder(new LabeledItem(null, "ソート順序", sortItem), null, new TopCenterAlign(
          new ButtonItem(null, "ｸﾘｯﾌﾟへ", "toClip"))
        )
      )  
    ); 
  }
  
  @Bound
  public RadioGroup spanRadios;
  
  @Bound
  public SimpleTablePanel goodsTable;
  
  @Bound
  public RadioGroup sortRadios;

  protected GoodsSummaryModel model;
  
  /**
   * ID of the goods to highlight. It is kept across span and sort changes, and reset looks up its
   * index again each time, so the highlight follows that goods after re-sorting.
   */
  protected Long focusedId;
  
  @Override
  protected void initialize() {
    // rowStyle and model must exist before reset runs, because reset reads both.
    rowStyle = new FocusedRowStyle();
    goodsTable.setRowColoring(rowStyle);
    model = new GoodsSummaryModel(session);
    spanRadios.select(model.getSpan().ordinal());
    sortRadios.select(model.getSortOrder().ordinal());
    reset();
  }
  
  private final void noop() {}
  
  @EventHandler
  public void spanSelection(SelectionEvent e) {
    int index = spanRadios.getSelectionIndex();
    if (log.isTraceEnabled()) log.trace("spanSelection " + index) ;
    model.setSpan(SumSpan.values()[index]);
    reset();
  }

  public void setIds(Long ids[], Long focusedId) {
    if (log.isTraceEnabled() ) log.trace("setIds " + ids.length);
    // focusedId is stored before load so that the reset which follows can find and highlight it.
    this.focusedId = focusedId;
    model.load(ids);
    reset();
  }
  
  @EventHandler
  public void sortSelection(SelectionEvent e) {
    // The selected radio's position is taken as the SortOrder ordinal, matching how initialize
    // selected the radio.
    GoodsSummaryModel.SortOrder sort = GoodsSummaryModel.SortOrder.values()[sortRadios.getSelectionIndex()];
    model.setSortOrder(sort);
    reset();;
  }
  
  @EventHandler
  public void toClip(SelectionEvent e) {
    GoodsClipboard.getInstance().addRecords(session, model.getGoodsIds());
  }
  
  protected FocusedRowStyle rowStyle;
  
  private static class FocusedRowStyle extends RowColorProvider {
    /**
     * -1 means no goods is focused, since a halved row index is never negative.
     */
    int focusedRow = -1;
    
    @Override
    public Color colorAt(int row) {
      row /= 2;
      if (row == focusedRow) return Colors.COLOR_PINK;
      return super.colorAt(row);
    }
  }
  
  protected void reset() {
    // Each line holds 7 fixed cells plus one per model column, matching the columns built below.
    // For example, 3 model columns give 10 columns and 20 strings per goods.
    int colCount = model.getColumnCount();
    
    // フォーカス表示のために、フォーカスされた商品のインデックスを取得
    int focusedIndex = model.indexOfGoods(focusedId);
    rowStyle.focusedRow = focusedIndex;
    
    // カラム作成
    ArrayList<SimpleTablePanel.ColumnDefinition> columns = new ArrayList<>();
    int cellSize = 80;
    columns.add(new SimpleTablePanel.ColumnDefinition("商品", 300, 0));
    columns.add(new SimpleTablePanel.ColumnDefinition("", 60, 0));
    columns.add(new SimpleTablePanel.ColumnDefinition("価格", cellSize, 2));
    columns.add(new SimpleTablePanel.ColumnDefinition("", 60, 0));
    columns.add(new SimpleTablePanel.ColumnDefinition("実在庫", cellSize, 2));
    columns.add(new SimpleTablePanel.ColumnDefinition("", 60, 0));
    columns.add(new SimpleTablePanel.ColumnDefinition("合計", cellSize, 2));
    for (int i = 0; i < colCount; i++) {
      String columnName = model.getColumnName(i);
      columns.add(new SimpleTablePanel.ColumnDefinition(columnName, cellSize, 2));
    }
    goodsTable.setColumns(columns.toArray(new SimpleTablePanel.ColumnDefinition[0]));
    
    // Cells are appended line by line. The first line holds the name, selling price, inventory and
    // total sales, then the sales for each column. The second holds the code, maker and JAN,
    // purchase price, quantity and customers, then the customers for each column. Adding or
    // removing a cell on one line without matching the other line and the column list shifts every
    // following cell.
    ArrayList<String> dataList = new ArrayList<>();
    for (int index = 0; index < model.size(); index++) {
      GoodsSummaryModel.GoodsSlot slot = model.getSlot(index);
      SalesRow row = slot.sumRow;
      ElementSums totalCell = row.getTotal();
      dataList.add(row.getIndentedName());
      dataList.add("売価(込)");
      dataList.add(slot.salesPrice.toString());
      dataList.add("実在庫");
      dataList.add(slot.inventory.toString(slot.goods.gds_frac_quantity));
      dataList.add("売上金額");
      dataList.add(totalCell.formatElement(SummaryItem.SALES_INCL_TAX));
      
      // 合計カラムと、集計分のカラムを追加
      for (int col = 0; col < colCount; col++) dataList.add(row.getCell(col).formatElement(SummaryItem.SALES_INCL_TAX));
      

      // ２行目
      dataList.add(
          "　" + slot.goods.gds_code + "　" + 
          slot.goods.getMakerName() + "　" +
          slot.goods.getJanString()
        );
      dataList.add("仕入(別)");
      dataList.add(slot.purchasePrice.toString());
      
      dataList.add("売上数量");
      dataList.add(totalCell.formatElement(SummaryItem.SALES_QUANTITY));

      dataList.add("客数");
      dataList.add(totalCell.formatElement(SummaryItem.CUSTOMERS));

      for (int col = 0; col < colCount; col++) dataList.add(row.getCell(col).formatElement(SummaryItem.CUSTOMERS));
    }
    goodsTable.setFlatData(dataList.toArray(new String[0]));
    
    // フォーカスがあるなら、画面内に含まれるようスクロールさせる
    if (focusedIndex >= 0) {
      int start = focusedIndex * 2;
      int end = focusedIndex * 2 + 1;
      for (int i = start; i <= end; i++) goodsTable.showRow(i);
    }
  }
}
