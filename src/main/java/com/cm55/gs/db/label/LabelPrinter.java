/*
 * Base class for printers: a subclass turns the Batch from a Source into printed output using the
 * shared LabelControl and LabelRenderer. A Batch pairs the template model with the number of
 * copies to print.
 */
package com.cm55.gs.db.label;

/**
 * 印刷ジョブを作成し、プリンタに出力するタスクを負う抽象クラス。
 * 
 */
public abstract class LabelPrinter {

  /**
   * ラベル制御
   */
  protected LabelControl control;

  /**
   * ラベルレンダラ
   */
  protected LabelRenderer renderer;

  /**
   * Supplies the batch to print; print receives the source and asks it for the batch.
   */
  static public interface Source {
    public Batch batch();
  }

  public static class Batch {
    public final Object model;
    public final int copies;

    public Batch(Object fmModel, int copies) {
      model = fmModel;
      this.copies = copies;
    }

  }

  /**
   * コンストラクタ
   */
  public LabelPrinter(LabelControl labelControl, LabelRenderer fmGenerator) {
    this.control = labelControl;
    this.renderer = fmGenerator;
  }

  /**
   * 印刷する. オフセットは右，下を正とする
   * 
   * @param offX x方向offset。正の値は右
   * @param offY y方向offset。正の値は下
   */
  public abstract void print(String printerName, float offX, float offY, Source source) throws Exception;

}
