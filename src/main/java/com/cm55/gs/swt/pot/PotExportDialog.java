/*
 * Asks for the title of a new handheld master and collects the goods it covers: every goods
 * record. The Builder returns the title and the goods ids, or null when cancelled or when no title
 * was given.
 */
package com.cm55.gs.swt.pot;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * PHL用マスタの出力指定
 */
public class PotExportDialog extends BasePanel {

  /** 指定結果 */
  public static class Output {
    public String title;
    public Set<Long> ids;
  }

  @Bound public TextEdit titleEdit;

  public PotExportDialog() {
    panelItem = new FormItem(this, new LabeledItem(null, "タイトル", new FieldItem("titleEdit", TextEdit.class)));
  }

  /** タイトルがなければnull */
  protected Output getOutput() {
    String title = titleEdit.getText().trim();
    if (title.length() == 0) {
      MessageDialogs.showWarning(getShell(), "タイトルを入力してください");
      return null;
    }
    Output output = new Output();
    output.title = title;
    output.ids = new HashSet<Long>(Arrays.asList(session.queryArray(Long.class, "select f_id from gs_goods")));
    return output;
  }

  public static class Builder extends BasePanel.AbstractOutputDialog<PotExportDialog, Output> {
    public Builder(Control parent) {
      super(parent, "PHL用マスタ作成", new PotExportDialog());
      getShell().pack();
    }

    @Override protected Output getOutput() {
      return panel.getOutput();
    }
  }
}
