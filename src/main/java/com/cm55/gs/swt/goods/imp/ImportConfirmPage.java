/*
 * Lets the user review loaded goods sheet rows and switch each one between enabled and disabled
 * before import, for any GoodsLoadSheetBase subtype. loadData builds the columns from the template
 * and the model and shows the model's summary. fillItem supplies each row's text, including its
 * load state. The two buttons set the state of every selected row, redraw the table and refresh
 * the summary. ImportConfirmHost returns the model as its output only when at least one row is
 * enabled.
 */
package com.cm55.gs.swt.goods.imp;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsLoadSheetBase;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.help.HelpLauncher;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * インポートデータの確認画面
 */
public class ImportConfirmPage<T extends GoodsLoadSheetBase<?>> extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(ImportConfirmPage.class);

  @Bound
  public TablePanel.FillableTablePanel dataTable;
  @Bound
  public Button enableButton, disableButton;
  @Bound
  public Grid warningGrid;
  @Bound
  public Label2 statusLabel;

  private T dataModel;
  private ImportTemplate template;

  @Override
  public HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsImportConfirm.html");
  }

  public ImportConfirmPage() {
    // The table sits above a row holding the status label and the two buttons; each button's third
    // argument names its handler method.
    LabeledItem r1 = new LabeledItem(null, "読込データ", new Layouts.ColumnLayout(null,
      new FieldItem("dataTable", TablePanel.FillableTablePanel.class),
      new Layouts.CompositeItemBuilder(null, 
        new LabelItem("statusLabel", ""),
        new ItemGroup(new Item[]{
          new ButtonItem("enableButton", "読込有効に", "makeEnabled"),
          new ButtonItem("disableButton", "読込無効に", "makeDisabled")
        })
      )));
    LabeledItem r2 = new LabeledItem(null, "警告内容", new FieldItem("warningGrid", Grid.class));
    // The data section and the warning section share the area in an 80 to 20 ratio.
    panelItem = new FormItem(this, new GridItem(new Item[] {r1, r2}, new int[] {80,20}));
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {
    dataTable.addListener(TablePanel.TableSelectionEvent.class, this, "dataSelection");
    dataTable.addListener(TablePanel.FillItemEvent.class, this, "fillItem");
    // Disabled at start, because no rows are selected yet.
    enableButton.setEnabled(false);
    disableButton.setEnabled(false);
    warningGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("警告", null) {
        @Override protected String getText(int row) {
          return rowDetails[row];
        }
      }
    });
  }

  /**
   * データを読み込む
   * @param dataModel
   */
  public void loadData(T dataModel) {

    this.dataModel = dataModel;
    this.template = dataModel.getTemplate();

    // まずカラムを設定する
    dataTable.resetColumns(true);
    // These fixed columns must follow the order in which fillItem adds texts: row number, the
    // optional code, JAN and part-number results, then the load state.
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

    // This column shows each row's load-state description, which the enable and disable buttons
    // change.
    dataTable.addColumn("[読込]", 50, 1);
    ImportContext ctx = new ImportContext(session);
    // The display column count must be non-zero; with 5 display columns, any column without a
    // positive width gets 160.
    int defaultWidth = 800 /dataModel.getDisplayColumnCount();
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String title = dataModel.getDisplayTitle(ctx, i);
      int width = dataModel.getColumnWidth(i);
      if (width <= 0) width = defaultWidth;
      int shift = dataModel.getColumnShift(i);
      // 0 maps to left, 1 to center, and any other value, such as 3, to right.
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
    dataTable.setItemCount(dataModel.getRowCount());
    // The summary is shown once the columns are set and is refreshed after each state change.
    statusLabel.setText(dataModel.summarize());
  }

  /**
   * データ内容が選択された
   * @param e
   */
  @EventHandler
  public void dataSelection(TablePanel.TableSelectionEvent e) {
    // Each selection clears the warning grid.
    warningGrid.setRowCount(0);
    int count = e.count;
    // Any selection of one or more rows enables both buttons, and an empty selection disables them
    // again.
    enableButton.setEnabled(count > 0);
    disableButton.setEnabled(count > 0);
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
    GoodsLoadSheetBase.GoodsLoadRowBase<?> row = dataModel.getRow(e.index);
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
    // This text changes after makeEnabled or makeDisabled, which redraw the table so it is shown
    // again.
    rowStr.add(row.getState().desc);

    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String val = dataModel.getRow(e.index).getCellText(i);
      if (val == null) val = "";
      rowStr.add(val);
    }
    e.item.setText(rowStr.toArray(new String[0]));
  }

  @EventHandler
  public void makeEnabled(SelectionEvent e) {
    // Every selected index is updated in one pass, so a multiple selection is switched together.
    int[] indexies = dataTable.getSelectionIndices();
    for (int index: indexies) {
      dataModel.getRow(index).setState(GoodsLoadSheetBase.LoadState.ENABLED);
    }
    // Redrawing refreshes the 読込 column, and the summary is rebuilt from the new states.
    dataTable.redraw();
    statusLabel.setText(dataModel.summarize());
  }

  @EventHandler
  public void makeDisabled(SelectionEvent e) {
    int[] indexies = dataTable.getSelectionIndices();
    for (int index: indexies) {
      dataModel.getRow(index).setState(GoodsLoadSheetBase.LoadState.DISABLED);
    }
    dataTable.redraw();
    statusLabel.setText(dataModel.summarize());
  }

  public T getValidModel() {
    // With no enabled rows the user is told so and null is returned, so the host dialog gives no
    // model.
    if (dataModel.countEnabled() == 0) {
      MessageDialogs.showInfo(getShell(), "有効行がありません");
      return null;
    }
    return dataModel;
  }

  /**
   * Editor dialog titled インポート確認; setInput passes its input to loadData, and getOutput returns
   * getValidModel's result.
   */
  public static class ImportConfirmHost<T extends GoodsLoadSheetBase<?>> extends BasePanel.BaseEditorDialog<ImportConfirmPage<T>, T> {
    public ImportConfirmHost(Control parent) {
      super(parent, "インポート確認", new ImportConfirmPage<T>());
    }
    @Override
    protected void setInput(T dataModel) {
      panel.loadData(dataModel);
    }
    @Override
    protected T getOutput() {
      return panel.getValidModel();
    }
  }



}
