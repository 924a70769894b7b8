/*
 * Holds the import sheet, the row array and a selection flag for each row, which subclasses walk
 * in run. The flags are sized to rows and all set to true at construction. Row indexes given to
 * isSelected, setSelected and getRow must therefore lie between 0 and getRowCount()-1. Session
 * access goes through the model.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;

/**
 * 選択された行を更新していくための基本クラス。
 */
public abstract class GoodsUpdateBase {

  /** 
   * インポートモデル。
   */
  protected GoodsImportSheet model; 

  /** 対象の行配列。*/
  protected GoodsImportSheet.GoodsImportRow[] rows;

  /** 行ごとに選択フラグ。*/
  protected boolean[] selected;

  protected ClassTree.Node classNode;

  protected GoodsUpdateBase(GoodsImportSheet model, GoodsImportSheet.GoodsImportRow[] rows) {
    this.model = model;
    this.rows = rows;

    // すべての行を選択
    selected = new boolean[rows.length];
    for(int i = 0; i < selected.length; i++) selected[i] = true;
  }

  /**
   * Subclasses perform their update here; progRoot receives progress reports.
   */
  public abstract void run(ProgressInfo progRoot);

  public GoodsImportSheet getModel() {
    return model;
  }

  public Session getSession() {
    return model.getSession();
  }

  /**
   * 行数を返す。
   */
  public int getRowCount() {
    return rows.length;
  }

  /**
   * 選択されている数を返す。
   */
  public int countSelected() {
    // Counts the true flags: 5 rows with 2 deselected give 3.
    int count = 0;
    for (boolean value : selected) {
      if (value) count++;
    }
    return count;
  }

  public GoodsImportSheet.GoodsImportRow getRow(int row) {
    return rows[row];
  }

  /**
   * 行が選択されているかを返す。
   */
  public boolean isSelected(int row) {
    return selected[row];
  }

  /**
   * 行の選択状態を設定する。
   */
  public void setSelected(int row, boolean value) {
    selected[row] = value;
  }

  /**
   * GoodsUpdater overrides this to store the node in its own field.
   */
  public void setClassNode(ClassTree.Node classNode) {
    this.classNode = classNode;
  }

}
