/*
 * Shows the rows of an import sheet in a virtual table and lets the user mark rows enabled or
 * disabled, set makers, fill in name readings, choose a category and toggle forced codes before
 * registering the enabled rows as new goods. The constructor builds the layout, initialize hooks
 * table events onto the bound widgets, and setRowsModel must then receive a GoodsImporter, because
 * every handler reads rowsModel and template. Table rows are painted on demand by fillItem from
 * the model. After each change the table is redrawn, and reset also refreshes the summary label.
 * ImportDialog feeds the importer in through setInput and collects registerGoods as its output.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.GridItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.FormItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Grid;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsImportSheet;
import com.cm55.gs.db.goods.imp.GoodsImporter;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.furigana.FuriganaAction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.goods.importwindow.CategorySelector.CategorySelectorPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品マスタに追加する。
 */
public class GoodsImportWindow extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(GoodsImportWindow.class);
  
  /**
   * Lists the warnings of one selected row, and is empty otherwise.
   */
  @Bound public FillableTablePanel dataTable;
  @Bound public Grid warningGrid;
  @Bound public Label2 statusLabel;
  private CategorySelectorPanel nodeSelector;
  @Bound public Button enableButton;
  @Bound public Button disableButton;
  @Bound public Button furiganaButton;
  @Bound public Button forceCodeCheck;

  /**
   * Null until setRowsModel runs. Every handler and fillItem use it.
   */
  private GoodsImporter rowsModel;
  private ImportTemplate template;
  /**
   * Backing array for the single warningGrid column. It starts empty and is replaced in
   * dataSelection before the grid row count is set, so getText never reads past its end.
   */
  private String [] warnings = new String[]{};

  /**
   * Number of fixed leading columns (row number, warning, enabled, maker) that come before the
   * sheet's data columns. setRowsModel and fillItem assert against it.
   */
  private static final int COLUMN_COUNT = 4;
  
  @Override
  public HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/GoodsRegisterImport.html#Append");
  }
  
  /**
   * nodeSelector is created and added as a child first, because its panel item is placed inside
   * the layout built below.
   */
  public GoodsImportWindow() {
    addChildren(nodeSelector = new CategorySelectorPanel(true));

    // データ一覧
    Item mainItem = new LabeledItem(null, "読込データ", new FormItem(this, 
      new GridItem(new Item[] {
          new FieldItem("dataTable", FillableTablePanel.class),
          new FieldItem("warningGrid", Grid.class)
      }, 
      new int[]{80, 20})
    ));
    
    // The third argument of each ButtonItem matches the name of a handler method in this class.
    Item selRowsItem = new LabeledItem(null, "選択行対象", new ItemGroup(new Item[] {
        new ButtonItem("enableButton", "有効にする", "makeRowsEnabled"),
        new ButtonItem("disableButton", "無効にする", "makeRowsDisabled"),
      }  
    ));
    
    Item allRowsItem = new LabeledItem(null, "全行対象", new ItemGroup(new Item[] {
        new ButtonItem(null, "メーカー設定", "makerCheck"),
        new ButtonItem("furiganaButton", "商品名ふりがな", "furigana"),
    }));
    
    Item altItem = new LabeledItem(null, "移行時のみ", 
        new ButtonItem2("forceCodeCheck", "商品コード強制", "changeForceCode")
    );
    
    // The table item comes first, then the status label and a composite row with the category
    // selector and the three button groups.
    panelItem = new FormItem(this, 
        new ColumnLayout(null, 
            mainItem, 
            new ItemList(new Item[] {
                       new LabelItem("statusLabel", ""), 
                       new CompositeItemBuilder(null, 
                           new LabeledItem(null, "分類選択", nodeSelector.getPanelItem()),
                           new CompositeItemBuilder(
                               selRowsItem, allRowsItem, altItem
                           )
                       )
            })
    ));
    
  }
  
  @Override
  protected void initialize() {
    dataTable.addListener(TableSelectionEvent.class, this, "dataSelection");
    dataTable.addListener(FillItemEvent.class, this, "fillItem");
    // The warning column reads straight from warnings, so the row count set in dataSelection must
    // not exceed its length.
    warningGrid.setColumns(new Column[] {
        new Column("警告", null) {
          @Override
          protected String getText(int row) {return warnings[row];}          
        }
    });
    
    // Row buttons stay disabled until dataSelection sees a non-empty selection.
    enableButton.setEnabled(false);
    disableButton.setEnabled(false);
  }
  
  /**
   * Adds the four fixed columns, then one column per display column of the sheet, sizes the
   * virtual table to the row count, and enables the controls that depend on the template's
   * columns.
   */
  public void setRowsModel(GoodsImporter rowsModel) {
    if (logger.isTraceEnabled()) logger.trace("setInput "+rowsModel.getRowCount());
    this.rowsModel = rowsModel;
    GoodsImportSheet dataModel = rowsModel.getModel();
    this.template = rowsModel.getModel().getTemplate();

    dataTable.setHeaderVisible(true);
    // 行番号
    dataTable.addColumn("[行]", 50, 2);
    // 警告
    dataTable.addColumn("[警告]", 50, 1);
    // 有効
    dataTable.addColumn("[有効]", 50, 1);
    // メーカー
    dataTable.addColumn("[メーカー設定]", 100, 0);

    assert COLUMN_COUNT == dataTable.getColumnCount();
      
    ImportContext ctx = new ImportContext(session);
    // Integer division. For example, 16 display columns give 50 each. With no display columns the
    // division throws ArithmeticException.
    int defaultWidth = 800 / dataModel.getDisplayColumnCount();
    // テーブルのカラムを作成する
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String  title     = dataModel.getDisplayTitle(ctx, i);
      int     width     = dataModel.getColumnWidth(i);
      if (width <= 0) width = defaultWidth;
      int     shift     = dataModel.getColumnShift(i);
      // Maps the sheet's shift code to SWT alignment: 0 is left, 1 is center, and any other value,
      // including negatives, is right.
      switch (shift) {
      case 0:
        shift = SWT.LEFT;
        break;
      case 1:
        shift = SWT.CENTER;
        break;
      default:
        shift = SWT.RIGHT;
        break;
      }
      if (logger.isTraceEnabled()) logger.trace("title:"+title+", width:"+width+", shift:"+shift);
      dataTable.addColumn(title, width, shift);
    }
    
    // Setting the item count makes the virtual table request each visible row through fillItem.
    dataTable.setItemCount(rowsModel.getRowCount());

    // The category can only be chosen when the template has a Class1 column. registerGoods demands
    // a selection in exactly that case.
    nodeSelector.setEnabled(
        template.hasFunc(GoodsColumnFunc.Class1.class)
    );
    
    furiganaButton.setEnabled(template.hasFunc(GoodsColumnFunc.Yomi.class));
    
    // Without a Code column the checkbox is disabled and its selection is left untouched.
    if (template.hasFunc(GoodsColumnFunc.Code.class)) {
      forceCodeCheck.setEnabled(true);
      forceCodeCheck.setSelection(rowsModel.isCodeForced());
    } else {
      forceCodeCheck.setEnabled(false);
    }
    
    reset();
    
  }

  @EventHandler
  public void dataSelection(TableSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("dataSelection "+e.count);
    warningGrid.setRowCount(0);
    if (e.count == 1) {
      List<String> list = rowsModel.getRowWarnings(e.first);
      warnings = list.toArray(new String[0]);
      warningGrid.setRowCount(warnings.length);
    }
    enableButton.setEnabled(e.count > 0);
    disableButton.setEnabled(e.count > 0);
  }
  
  @EventHandler
  public void fillItem(FillItemEvent e) {
    assert e.index < rowsModel.getRowCount();

    List<String> rowStr = new ArrayList<>();

    GoodsImportSheet.GoodsImportRow row = rowsModel.getRow(e.index);
    
    // 行番号
    rowStr.add(""+(e.index+1));
    // 警告
    rowStr.add(rowsModel.getRowWarnings(e.index).size() > 0 ? "あり": "");
    // 有効
    rowStr.add(rowsModel.isSelected(e.index) ? "○" : "");
    // メーカー
    if (row.getMakerId() != null) {
      // The maker is looked up by id each time the row is painted.
      Maker maker = session.getById(row.getMakerId());
      rowStr.add(maker.getName());
    } else {
      rowStr.add("");
    }
    
    assert rowStr.size() == COLUMN_COUNT;
    
    // 読込データの列分。
    GoodsImportSheet dataModel = rowsModel.getModel();
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String s = rowsModel.getRow(e.index).getCellText(i);
      if (s == null) s = "";
      rowStr.add(s);
    }
    e.item.setText(rowStr.toArray(new String[0]));
  }

  public void reset() {
    dataTable.redraw();
    statusLabel.setText(rowsModel.createSummary().toString());
  }
  
  @EventHandler
  public void makerCheck(SelectionEvent e) {
    new MakerCheckWindow.MakerCheckDialog(getShell()).loadContent(session, rowsModel);
    dataTable.redraw();
  }

  /**
   * ふりがなをつける
   */
  @EventHandler
  public void furigana(SelectionEvent e) {
    // Readings are written into the Yomi column, so both the Name column and the Yomi column must
    // exist.
    if (
        !(template.hasFunc(GoodsColumnFunc.Name.class) && template.hasFunc(GoodsColumnFunc.Yomi.class))) {
      MessageDialogs.showInfo(getShell(), "商品名称列か商品名よみ列が指定されていません。");
      return;
    }
    
    FuriganaAction flistExec = new FuriganaAction(session); 
    // Collects the name of every row, not only the selected ones. result is indexed by the same
    // row numbers.
    String [] names = new String[rowsModel.getRowCount()];
    for (int i = 0; i < rowsModel.getRowCount(); i++) {
      names[i] = rowsModel.getRow(i).getStringValueByClass(GoodsColumnFunc.Name.class);
    }
    
    String [] result = flistExec.convertNames(getShell(), names); 
    // A null result returns without touching any row.
    if (result == null) return;
    
    for (int i = 0; i < rowsModel.getRowCount(); i++) {
      rowsModel.getRow(i).setStringValue(GoodsColumnFunc.Yomi.class, result[i]);
    }

    dataTable.redraw();
    
  }
  
  @EventHandler
  public void makeRowsEnabled(SelectionEvent e) {
    // The model's selected flag is what fillItem shows as "○" in the enabled column. reset then
    // refreshes the table and the summary counts.
    for (int index: dataTable.getSelectionIndices()) {
      rowsModel.setSelected(index, true);
    }
    reset();
  }
  
  @EventHandler
  public void makeRowsDisabled(SelectionEvent e) {
    for (int index: dataTable.getSelectionIndices()) {
      rowsModel.setSelected(index, false);
    }
    reset();
  }

  @EventHandler
  public void changeForceCode(SelectionEvent e) {
    // Copies the checkbox state into the model, refreshes the table and summary, and then clears
    // the table selection.
    rowsModel.setCodeForced(forceCodeCheck.getSelection());
    reset();
    dataTable.clearSelection();
  }
  
  /**
   * Wraps the window as a dialog taking a GoodsImporter. Its output is true after registration, or
   * null when a check fails or the user declines.
   */
  public static class ImportDialog extends AbstractInputDialog<GoodsImportWindow, GoodsImporter, Boolean> {
    public ImportDialog(Control control) {
      super(control, "新規登録処理", new GoodsImportWindow());
    }

    @Override
    protected void setInput(GoodsImporter input) {
      panel.setRowsModel(input);
    }

    @Override
    protected Boolean getOutput() {
      return panel.registerGoods();
    }
  }

  /**
   * Checks run in order: there must be at least one enabled row, a category must be chosen when a
   * Class1 column exists, and the user must confirm with the enabled row count. Each failure
   * returns null.
   */
  public Boolean registerGoods() {

    // 登録する前提条件を満たしているか

    // 有効状態の行が存在するか
    GoodsImporter.Summary status = rowsModel.createSummary();
    if (status.enabledRows == 0) {
      MessageDialogs.showInfo(getShell(), "有効行がありません");
      return null;
    }
    
    // 分類項目が指定されているか
    if (template.hasFunc(GoodsColumnFunc.Class1.class) && nodeSelector.getSelection() == null) {
      MessageDialogs.showInfo(getShell(), "分類項目を選択してください");
      return null;
    }
    
    // 登録処理をするが良いか
    boolean yes = MessageDialogs.askConfirm(getShell(), ""+status.enabledRows+" 行分の商品を新規登録しますか？");    
    if (!yes) return null;
    
    // The selection may be null here when the template has no Class1 column.
    rowsModel.setClassNode(nodeSelector.getSelection());
    
    new ProgressDialog(getShell(), "処理中").run(
      new Callback<Object>() {
        public Object execute(ProgressInfo monitor) {
          // The importer does the registration inside the progress dialog's callback. The method
          // returns true once run comes back.
          rowsModel.run(monitor);
          return null;
        }
      }
    );
    
    return true;
  }
  
}
