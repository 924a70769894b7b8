/*
 * Shows the parsed rows of a goods import in a table so the user can check them before exporting.
 * loadData builds the columns from the template and the model and sets the row count; the table
 * then asks fillItem for each row's text. Selecting a single row fills the lower grid from that
 * row's error list, held in rowDetails, and, if the row matched a goods record, selects that goods
 * in the session's goods store. The next-screen button passes the same model to an export dialog,
 * and DataCheckHost is the dialog that forwards its input to loadData.
 */
package com.cm55.gs.swt.goods.imp;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.CodeColumnImport;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品インポート・エクスポートのデータ確認画面
 */
public class DataCheckPage extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(DataCheckPage.class);

  /**
   * Created by name from the FieldItem entries in the constructor, so each field name must match
   * the string given there.
   */
  @Bound
  public TablePanel.FillableTablePanel dataTable;
  @Bound
  public Grid warningGrid;
  
  /**
   * Set only by loadData; fillItem and dataSelection read both, so loadData has to run before the
   * table is filled or selected.
   */
  private CodeColumnImport dataModel;
  private ImportTemplate template;
  
  @Override
  public HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/GoodsImportExport.html#Confirm");
  }  

  public DataCheckPage() {
    // The data table and the warning grid share the area in an 80 to 20 ratio.
    LabeledItem r1 = new LabeledItem(null, "読込データ", new FormItem(this, new GridItem(new Item[]{
      new FieldItem("dataTable", TablePanel.FillableTablePanel.class),
      new FieldItem("warningGrid", Grid.class)
    }, new int[]{80, 20})));
    
    // The third ButtonItem argument names the handler method, so renaming nextScreen breaks the
    // button.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null, r1,
      new Layouts.CompositeItemBuilder(null, null,
        new ButtonItem(null, "次画面へ", "nextScreen")
      )
    ));
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {
    // Handlers are bound by method-name strings, so the compiler will not catch a renamed
    // dataSelection or fillItem.
    dataTable.addListener(TablePanel.TableSelectionEvent.class, this, "dataSelection");
    dataTable.addListener(TablePanel.FillItemEvent.class, this, "fillItem");
    warningGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("行詳細", null) {
        @Override protected String getText(int row) {
          // The row index stays in range because dataSelection replaces rowDetails before it sets
          // the grid's row count.
          return rowDetails[row];
        }
      }
    });
  }
  
  /**
   * データを読み込む
   * @param dataModel
   */
  public void loadData(CodeColumnImport dataModel) {
    
    this.dataModel = dataModel;
    this.template = dataModel.getTemplate();
    
    // まずカラムを設定する
    dataTable.resetColumns(true);
    // These fixed columns must follow the same order in which fillItem adds texts: row number,
    // then the optional code, JAN and part-number results, then the match mark.
    dataTable.addColumn("[行]", 50, 2);
    if (template.hasFunc(GoodsColumnFunc.Code.class)) {
      dataTable.addColumn("[ｺｰﾄﾞ]", 50, 1);
    }
    if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {
      dataTable.addColumn("[JAN]", 50, 1);
    }
    if (template.hasFunc(GoodsColumnFunc.SuppCode.class)) {
      dataTable.addColumn("[品番]", 50, 1);
    }
    dataTable.addColumn("[処理]", 50, 1);
    
    ImportContext ctx = new ImportContext(session);
    // The display column count must be non-zero here; with 4 display columns, any column without a
    // positive width gets 200.
    int defaultWidth = 800 / dataModel.getDisplayColumnCount();
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String title = dataModel.getDisplayTitle(ctx, i);
      int width = dataModel.getColumnWidth(i);
      if (width <= 0) width = defaultWidth;
      int shift = dataModel.getColumnShift(i);
      // The shift code becomes an SWT alignment: 0 is left, 1 is center, and any other value, such
      // as 2 or -1, is right.
      switch(shift) {
      case 0: shift = SWT.LEFT; break;
      case 1: shift = SWT.CENTER; break;
      default: shift = SWT.RIGHT; break;
      }
      if (logger.isTraceEnabled()) logger.trace(
        "title:" + title + ", width:" + width + ", shift:" + shift
      );
      dataTable.addColumn(title, width, shift);
    }    
    // Rows are not built here; the table gets their text later through fillItem.
    dataTable.setItemCount(dataModel.getRowCount());
    dataTable.redraw();
  }
  
  /**
   * データ内容が選択された
   * @param e
   */
  @EventHandler
  public void dataSelection(TablePanel.TableSelectionEvent e) {
    // Clearing the grid first means an empty or multiple selection leaves it blank.
    warningGrid.setRowCount(0);
    if (e.count != 1) return;
    List<String> list = dataModel.getRow(e.first).getErrors();
    
    // The new array is in place before the row count grows, so the grid's getText never reads past
    // it.
    rowDetails = list.toArray(new String[0]);
    warningGrid.setRowCount(rowDetails.length);
    Long goodsId = dataModel.getRow(e.first).getGoodsId();
    // A row with no matched goods only shows its errors; otherwise that goods is selected in the
    // store, with this page as the source.
    if (goodsId == null) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    goodsStore.select(this, goodsId);
  }
  private String[] rowDetails = {};
  
  
  /**
   * 表示行の内容を設定する
   * @param e
   */
  @EventHandler
  public void fillItem(TablePanel.FillItemEvent e) {
    assert e.index < dataModel.getRowCount();
    List<String> rowStr = new ArrayList<>();
    CodeColumnImport.CodeRow row = dataModel.getRow(e.index);
    // The row number is one-based, so index 0 is shown as "1".
    rowStr.add((e.index + 1) + "");
    
    if (template.hasFunc(GoodsColumnFunc.Code.class)) {
      rowStr.add(row.getCodeResult().desc);
    }
    if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {
      rowStr.add(row.getJanResult().desc);
    }
    if (template.hasFunc(GoodsColumnFunc.SuppCode.class)) {
      rowStr.add(row.getSuppResult().desc);
    }
    // ○ marks a row that matched a goods id and × marks one that did not.
    rowStr.add((row.getGoodsId() != null)?"○":"×");
    
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String val = dataModel.getRow(e.index).getCellText(i);
      // Null cell text is shown as an empty string, so setText never gets a null.
      if (val == null) val = "";
      rowStr.add(val);
    }
    e.item.setText(rowStr.toArray(new String[0]));
  }  
  
  @EventHandler
  public void nextScreen(SelectionEvent e) {
    // The export is run by GoodsImportExporter on this same model, so the export keeps the columns
    // that were read.
    new ExportDialog<>(getShell(), new GoodsExportPanel<>()).exportData(
      session, GoodsImportExporter.class, dataModel
    );
  }
  
  /**
   * Error dialog titled データ確認 that holds a new DataCheckPage and passes its input to loadData.
   */
  public static class DataCheckHost extends BasePanel.BaseErrorDialog<DataCheckPage, CodeColumnImport> {    
    public DataCheckHost(Control parent) {
      super(parent, "データ確認", new DataCheckPage());
    }
    
    @Override
    protected void setInput(CodeColumnImport importData) {
      panel.loadData(importData);
    }
  }


}
