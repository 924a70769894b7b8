/*
 * Provides a two-button panel that prints the current sum model or writes it to an Excel file. The
 * model is injected with setModel and only read when a button is pressed. The Excel path first
 * shows a popup asking whether items go on separate sheets, then asks for a target file, then
 * hands both choices to the model.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.sum.SumModel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.sum.print.SalesSumSheet;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 集計結果の印刷・Excel出力を行うパネル
 */
public class SalesSumPanel<T extends SumModel> extends BasePanel
{
  private static final Logger log = LoggerFactory.getLogger(SalesSumPanel.class);

  // ////////////////////////////////////////////////////////////
  // テーブルモデル

  private T model;

  /**
   * Only stores the reference; nothing is redrawn or read until a button handler runs.
   */
  public void setModel(T sumModel)
  {
    this.model = sumModel;
  }

  /**
   * Bound by the name "excelButton" given to the second ButtonItem, and used as the anchor for the
   * split popup in toExcel.
   */
  @Bound
  public Button excelButton;

  public SalesSumPanel()
  {

    // The third ButtonItem argument matches the name of the @EventHandler method below that
    // handles the press.
    panelItem = new FormItem(this, new ItemGroup(new Item[] {

      new ButtonItem(null, "表印刷", "print"),

      new ButtonItem("excelButton", "excel出力", "toExcel")

    }));
  }

  @Override
  protected void initialize()
  {
    // The option order matters: toExcel treats index 1 (the second entry) as "split items into
    // sheets" and any other index as no split.
    splitDialog = new PopupMenu(getShell(), new String[] { "項目を分離しない", "項目をシートに分離" });
  }

  private final void doNothing()
  {

  }

  @EventHandler
  public void print(SelectionEvent e)
  {

    // Printing with no model set is silently ignored.
    if (model == null) {
      return;
    }
    try {
      SalesSumSheet.printSheet(getShell(), session, model);
    } catch (OutOfMemoryError e1) {
      MessageDialogs.showError(getShell(), "実行するためのメモリが足りません");
      return;
    }

  }

  /** Excel出力時に項目をシートに分離するかを選ぶポップアップ */
  private PopupMenu splitDialog;

  @EventHandler
  public void toExcel(SelectionEvent e)
  {

    // The popup opens below the Excel button, and the callback receives the chosen option's index.
    splitDialog.show(excelButton, SWT.DOWN, new SelectionCallback<Integer>()
    {

      @Override
      public void accept(Integer index)
      {

        // A null file means the save dialog was cancelled, so nothing is written.
        File file = FileDialogs.saveFileInDir(getShell(), "書き込み先Excelファイルの指定", "xls", null, true);
        if (file == null) {
          return;
        }

        try {
          // "index == 1" selects sheet splitting; for example choosing "項目をシートに分離" gives index 1,
          // so true is passed.
          model.writeExcel(true, index == 1, file);
        } catch (IOException ex) {
          MessageDialogs.showError(getShell(), "書き込みできません：" + ex.getMessage());
          return;
        }

      }

    });
  }

}
