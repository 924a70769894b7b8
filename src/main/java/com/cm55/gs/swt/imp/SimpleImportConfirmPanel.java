/*
 * Shows the rows of a CustomerImportModel in a virtual table so the user can review them, see each
 * row's warnings, mark rows for reading and add furigana before import. setDataModel builds the
 * columns: three fixed ones for row number, warning and read flag, then one per display column of
 * the model. fillItem then supplies each row's texts on demand in that same order. Selecting a
 * single row lists its messages in the warning grid, and the enable and disable buttons set the
 * checked flag on every selected row. ConfirmPanelFactory hands the model in and returns the same
 * model as output.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.CustomerImportModel;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.furigana.FuriganaAction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 単純なインポートの確認パネル
 *
 * @param <M> インポートデータモデルの型
 */
public class SimpleImportConfirmPanel<M extends CustomerImportModel<?>> extends BasePanel {

  static private final Logger log = LoggerFactory.getLogger(SimpleImportConfirmPanel.class);
  
  ///////////////////////////////////////////////////////////////////////////
  //
  // UI部品
  //
  ///////////////////////////////////////////////////////////////////////////
  /**
   * 表形式にデータを表示する
   */
  @Bound
  public TablePanel.FillableTablePanel dataTable;
  
  /**
   * Enabled only while at least one table row is selected. They set the read flag on every
   * selected row.
   */
  @Bound
  public Button enableButton, disableButton; 
     
  /**
   * 警告リスト
   */
  @Bound
  public Grid warningGrid;




  ///////////////////////////////////////////////////////////////////////////
  //
  // このUIに読み込むインポートデータモデル
  //
  ///////////////////////////////////////////////////////////////////////////
  /** インポートデータモデル */
  private M dataModel;

  @Override public HelpLauncher getHelp() {
    return new HelpLauncher("window/common/SimpleImportConfirm.html");
  }
  
  /**
   * コンストラクタ
   */
  public SimpleImportConfirmPanel() {

    // The data table sits above a row of furigana and enable/disable buttons, and the warning grid
    // below shares the height with it at 80 to 20.
    Item confirmItem = new LabeledItem(null, "読込データ", new ColumnLayout(null, 
      // 表を配置する
      new FieldItem("dataTable", TablePanel.FillableTablePanel.class),
      
      // その下にボタン類を配置する
      new ActionItem(
        new ItemGroup(new Item[]{
          new ButtonItem(null, "ふりがな", "furigana"),
          new ButtonItem("enableButton", "読込有効に", "makeEnabled"),
          new ButtonItem("disableButton", "読込無効に","makeDisabled")
         })
      )));

    // 警告テーブル
    Item warningItem = new LabeledItem(null, "警告内容", new FieldItem("warningGrid", Grid.class));
    
    // 全体
    this.panelItem = new FormItem(this, new GridItem(new Item[]{ confirmItem, warningItem }, new int[]{80, 20}));
        
  }

  @Override protected void initialize() {
    // The table is filled on demand: FillItemEvent asks fillItem for each row's texts, and
    // selection changes go to dataSelection.
    dataTable.addListener(TablePanel.TableSelectionEvent.class, this, "dataSelection");
    dataTable.addListener(TablePanel.FillItemEvent.class, this, "fillItem");
    // Nothing is selected at start, so both flag buttons begin disabled.
    enableButton.setEnabled(false);
    disableButton.setEnabled(false);   
    warningGrid.setColumns(new Column[]{
      new Column("警告", null) {@Override protected String getText(int row) {
        // Reads the warnings field, which dataSelection replaces, so the grid's row count must
        // match that list's size.
        return warnings.get(row);
      }}
    });
  }
  
  /**
   * 警告リスト
   */
  private List<String> warnings = new ArrayList<>();
  
  /**
   * データモデルをセットする
   */
  public void setDataModel(M dataModel) {
    // The model is kept and returned as is by getDataModel. Columns are appended, not reset, on
    // each call.
    this.dataModel = dataModel;
    
    // 選択可能な表にする
    dataTable.setSelectionEnabled(true);
    
    // カラムは「行」「警告」「読込」+明細カラムとする
    
    // 一番左側に行番号
    dataTable.addColumn("[行]", 50, 2);
    
    // 二番目に警告
    dataTable.addColumn("[警告]", 50, 1);

    // The three fixed columns come first, and COLUMN_COUNT records that count for fillItem.
    dataTable.addColumn("[読込]", 50, 1);

    assert dataTable.getColumnCount() == COLUMN_COUNT;
    // データカラムの追加
    ImportContext ctx = new ImportContext(session);
    // Columns with no width of their own share 800 evenly. For example, four display columns get
    // 200 each.
    int defaultWidth = 800 / dataModel.getDisplayColumnCount();
    for (int col = 0; col < dataModel.getDisplayColumnCount(); col++) {
      String title = dataModel.getDisplayTitle(ctx, col);
      int width = dataModel.getColumnWidth(col);
      if (width <= 0) width = defaultWidth;
      int shift = dataModel.getColumnShift(col);
      // A model shift of 0 means left, 1 means center and any other value means right, converted
      // to the SWT alignment constants.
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
      if (log.isTraceEnabled()) log.trace("title:"+title+", width:"+width+", shift:"+shift);
      dataTable.addColumn(title, width, shift);
    }

    // Setting the item count makes the table ask for rows through fillItem as they are shown.
    dataTable.setItemCount(dataModel.getRowCount());
  }

  @EventHandler
  public void dataSelection(TablePanel.TableSelectionEvent e1) {

    // 警告データに設定
    warningGrid.setRowCount(0);
    // Messages are shown only when exactly one row is selected. For none or several, the grid
    // stays empty after the reset above.
    if (e1.count == 1) {
      warnings = dataModel.getRowMessages(e1.first);    
      warningGrid.setRowCount(warnings.size());
    }

    // 一個以上選択されているときのみ、読込無効と読込有効ボタンは有効化
    enableButton.setEnabled(e1.count > 0);
    disableButton.setEnabled(e1.count > 0);   
  }

  @EventHandler
  public void fillItem(TablePanel.FillItemEvent e1) {
    // Each row is built in column order: a 1-based row number (index 0 shows 1), あり when the row
    // is blocked, ○ when it is checked for reading, then the display cells.
    assert e1.index < dataModel.getRowCount();
    List<String> rowStr = new ArrayList<>();
    
    // データ周り
    dataModel.getRow(e1.index);
    rowStr.add(""+(e1.index + 1));
    rowStr.add(dataModel.isRowBlocked(e1.index) ? "あり" : "");
    rowStr.add(dataModel.isRowChecked(e1.index) ? "○" : "");

    assert rowStr.size() == COLUMN_COUNT;
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String s = dataModel.getRow(e1.index).getCellText(i);
      // A null cell becomes an empty string, so the text array has no null entries.
      if (s == null) s = "";
      rowStr.add(s);
    }
    // The array's length equals the table's column count, three fixed columns plus one per display
    // column.
    e1.item.setText(rowStr.toArray(new String[0]));
  }
  
  /**
   * Number of fixed leading columns, added first in setDataModel and filled first in fillItem.
   * Both asserts compare against it.
   */
  private static final int COLUMN_COUNT = 3;

  /**
   * ふりがなを付ける
   */
  @EventHandler
  public void furigana(SelectionEvent e1) {

    // ふりがな対象名称取得
    CustomerImportModel.ValidationResult data = dataModel.createValidation();
    // A validation error stops furigana before anything is changed.
    if (data.getError() != null) { 
      MessageDialogs.showError(getShell(), data.getError());
      return; 
    }
    
    // 不正なデータの警告メッセージ
    String[] warnings = data.getWarningLines();
    // Warnings are shown one per line and the user may cancel. With no warnings this step is
    // skipped.
    if (warnings != null 
      && warnings.length > 0
      && !MessageDialogs.askConfirm(getShell(), 
        StringUtil.join(warnings, "\n") + "\n"
        + "よろしいですか？")) return;
    
    // ふりがなを付ける
    FuriganaAction furigana = new FuriganaAction(session); 
    
    // 名前を変換
    String[] furiganas = furigana.convertNames(getShell(), data.getErrorLines()); 
    
    // A null result means the conversion was cancelled, and the data stays as it was.
    if (furiganas == null) {
      if (log.isTraceEnabled()) log.trace("中止");
      return;
    }
    
    // データをセットして再表示
    data.setWarningLines(furiganas);
    // The results are stored in the validation object, and the table is redrawn to show them.
    dataTable.redraw();
  }
  
  @EventHandler
  public void makeEnabled(SelectionEvent e) {
    // Each selected row gets its read flag set, and the redraw updates the ○ column.
    for (int row: dataTable.getSelectionIndices()) {
      dataModel.setRowChecked(row, true);
    }
    dataTable.redraw();
  }

  @EventHandler
  public void makeDisabled(SelectionEvent e) {
    // Same as makeEnabled, but clears the flag on each selected row.
    for (int row: dataTable.getSelectionIndices()) {
      dataModel.setRowChecked(row, false);
    }
    dataTable.redraw();
  }
  
  public M getDataModel() {return dataModel;}
  
  /**
   * Dialog wrapper: setInput gives the model to the panel, and getOutput returns that same model
   * with any read flags changed in place.
   */
  public static class ConfirmPanelFactory<M extends CustomerImportModel<?>> 
  extends BaseEditorDialog<SimpleImportConfirmPanel<M>, M> {

    public ConfirmPanelFactory(Control control) {
      super(control, "インポート確認", new SimpleImportConfirmPanel<M>());
    }

    @Override protected void setInput(M dataModel) {
      panel.setDataModel(dataModel);
    }
    
    @Override protected M getOutput() {
      return panel.getDataModel();
    }
    
  }
}
